// Small stand-in IP core for trying the program; it is built into target/ipcore.jar.
package com.torrazo.ipcore;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

/**
 * A free-running WIDTH-bit counter, the child of pwm.
 */
public class PwmCounter extends Core {

  public PwmCounter() {
    super("pwm_counter");
  }

  @Override
  List<IPort> ports(int width) {
    return Arrays.asList(port("clk", IPort.Direction.Input, "1", 1), port("q", IPort.Direction.Output, WIDTH, width));
  }

  @Override
  void writeArchitecture(PrintWriter out, String outputName, IModule module, IGenerateCallbacks callbacks) {
    out.println("architecture rtl of " + outputName + " is");
    out.println("\tsignal count : unsigned(WIDTH-1 downto 0) := (others => '0');");
    out.println("begin");
    out.println("\tprocess (clk)");
    out.println("\tbegin");
    out.println("\t\tif rising_edge(clk) then");
    out.println("\t\t\tcount <= count + 1;");
    out.println("\t\tend if;");
    out.println("\tend process;");
    out.println("\tq <= std_logic_vector(count);");
    out.println("end architecture rtl;");
  }
}
