// Small stand-in IP core for trying the program; it is built into target/ipcore.jar.
package com.torrazo.ipcore;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.moduleclassext.IModuleClassSuperset;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

/**
 * A PWM generator: pwm_out is high while a free-running pwm_counter is below duty.
 */
public class Pwm extends Core {

  public Pwm() {
    super("pwm");
  }

  @Override
  List<IPort> ports(int width) {
    return Arrays.asList(port("clk", IPort.Direction.Input, "1", 1),
        port("duty", IPort.Direction.Input, WIDTH, width),
        port("pwm_out", IPort.Direction.Output, "1", 1));
  }

  @Override
  public Object getExtension(Class<?> extension) {
    if (extension == IModuleClassSuperset.class) {
      return (IModuleClassSuperset) () -> ports(0);
    }
    return super.getExtension(extension);
  }

  @Override
  void writeArchitecture(PrintWriter out, String outputName, IModule module, IGenerateCallbacks callbacks) {
    IModule counter = new PwmCounter().newInstance();
    counter.setValueString(WIDTH, module.getValueString(WIDTH));
    String counterName = callbacks.triggerChildInstantiation(counter, FileType.VHDL).getChildModuleName();

    out.println("architecture rtl of " + outputName + " is");
    out.println("\tcomponent " + counterName + " is");
    out.println("\t\tgeneric (WIDTH : integer);");
    out.println("\t\tport (clk : in std_logic; q : out std_logic_vector(WIDTH-1 downto 0));");
    out.println("\tend component " + counterName + ";");
    out.println("\tsignal count : std_logic_vector(WIDTH-1 downto 0);");
    out.println("begin");
    out.println("\tcounter : " + counterName);
    out.println("\t\tgeneric map (WIDTH => WIDTH)");
    out.println("\t\tport map (clk => clk, q => count);");
    out.println("\tpwm_out <= '1' when unsigned(count) < unsigned(duty) else '0';");
    out.println("end architecture rtl;");
  }
}
