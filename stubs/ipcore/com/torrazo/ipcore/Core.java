// Small stand-in IP core for trying the program; it is built into target/ipcore.jar.
package com.torrazo.ipcore;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IParameterStatics;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.librarianinterfaces.IVersion;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A component, version 1.0, with one integer generic WIDTH and one file set that writes
 * "<output name>.vhd". The element class is its own catalog card.
 */
abstract class Core implements IElementClass<IModule> {
  static final String WIDTH = "WIDTH";
  private static final IVersion VERSION = () -> new int[] { 1, 0 };
  private static final Width WIDTH_STATICS = new Width();

  private final String name;

  Core(String name) {
    this.name = name;
  }

  /** The ports of an instance; superset ports give WIDTH as their width expression. */
  abstract List<IPort> ports(int width);

  /** Writes the architecture of the generated entity. */
  abstract void writeArchitecture(PrintWriter out, String outputName, IModule module, IGenerateCallbacks callbacks);

  static IPort port(String name, IPort.Direction direction, String widthExpression, int width) {
    return new IPort() {
      public String getName() {
        return name;
      }

      public Direction getDirection() {
        return direction;
      }

      public VhdlType getVhdlType() {
        return widthExpression.equals("1") ? VhdlType.STD_LOGIC : VhdlType.STD_LOGIC_VECTOR;
      }

      public int getWidth() {
        return width;
      }

      public int getLowerBound() {
        return 0;
      }

      public String getVhdlWidthExpression() {
        return widthExpression;
      }
    };
  }

  static IMessage error(String text) {
    return new IMessage() {
      public EMessageLevel getLevel() {
        return EMessageLevel.Error;
      }

      public String getProblemDescription() {
        return text;
      }
    };
  }

  static String vhdlType(IPort port) {
    return port.getVhdlType() == IPort.VhdlType.STD_LOGIC ? "std_logic"
        : "std_logic_vector(" + port.getVhdlWidthExpression() + "-1 downto 0)";
  }

  public String getName() {
    return name;
  }

  public Class<?> getType() {
    return IElementClass.class;
  }

  public Class<?> getSubtype() {
    return IModule.class;
  }

  public Object getObject(Class<?> type) {
    return this;
  }

  /** The jar this class was loaded from. */
  public Collection<File> getSourceFiles() {
    try {
      return Collections.singletonList(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()));
    } catch (URISyntaxException e) {
      return Collections.emptyList();
    }
  }

  public IModule newInstance() {
    return new Module();
  }

  public Collection<IParameterStatics> getParameterStatics() {
    return Collections.<IParameterStatics>singletonList(WIDTH_STATICS);
  }

  public IVersion getVersion() {
    return VERSION;
  }

  public boolean hasExtension(Class<?> extension) {
    return getExtension(extension) != null;
  }

  public Object getExtension(Class<?> extension) {
    return null;
  }

  /** WIDTH: an integer, default 8, present on the child HDL, and it affects the generated files. */
  private static class Width implements IParameterStatics<Integer>, IParameterDescriptor<Integer>,
      IParameterHDLPresence, IParameterHDLType {
    public String getName() {
      return WIDTH;
    }

    public String getDefaultValueString() {
      return "8";
    }

    public boolean hasExtension(Class<?> extension) {
      return getExtension(extension) != null;
    }

    public Object getExtension(Class<?> extension) {
      return extension.isInstance(this) ? this : null;
    }

    public boolean isExistsOnChildHdl() {
      return true;
    }

    public boolean isAffectsGeneratedFiles() {
      return true;
    }

    public VHDLGenericType getParameterHDLType() {
      return VHDLGenericType.INTEGER;
    }
  }

  /** An instance, which is also its own file set extension and its one SYNTH_VHDL file set. */
  private class Module implements IModule, IModuleGenerateFileSets, IModuleGenerateFileSets.IFileSet {
    private String instanceName;
    private final Map<String, String> values = new HashMap<String, String>();

    Module() {
      values.put(WIDTH, WIDTH_STATICS.getDefaultValueString());
    }

    public IElementClass<IModule> getElementClass() {
      return Core.this;
    }

    public String getName() {
      return instanceName;
    }

    public void setName(String name) {
      instanceName = name;
    }

    public String getValueString(String parameterName) {
      return values.get(parameterName);
    }

    public void setValueString(String parameterName, String value) {
      values.put(parameterName, value);
    }

    public Collection<IParameterDescriptor<?>> getParameterDescriptors() {
      return Collections.<IParameterDescriptor<?>>singletonList(WIDTH_STATICS);
    }

    private int width() {
      try {
        return Integer.parseInt(values.get(WIDTH));
      } catch (NumberFormatException e) {
        return 0;
      }
    }

    public Collection<IConnectionPoint> getConnectionPoints() {
      List<IPort> ports = ports(width());
      return Collections.<IConnectionPoint>singletonList(() -> ports);
    }

    public boolean validate(IMessageLogger logger) {
      if (width() >= 1) {
        return true;
      }
      logger.receiveMessage(error("WIDTH of " + name + " must be a whole number of at least 1, not " + values.get(WIDTH)));
      return false;
    }

    public IModuleGenerateHDL getGenerator() {
      return null;
    }

    public boolean hasExtension(Class<?> extension) {
      return getExtension(extension) != null;
    }

    public Object getExtension(Class<?> extension) {
      return extension == IModuleGenerateFileSets.class ? this : null;
    }

    public Collection<IFileSet> getAvailableFilesets() {
      return Collections.<IFileSet>singletonList(this);
    }

    public Collection<EFilesetPurpose> getPurpose() {
      return Collections.singletonList(EFilesetPurpose.SYNTH_VHDL);
    }

    public void generate(String outputName, IMessageLogger logger, IGenerateCallbacks callbacks) {
      try (PrintWriter out = new PrintWriter(new OutputStreamWriter(
          callbacks.getOutputStream(outputName + ".vhd", FileType.VHDL, IGenerateCallbacks.FileCategory.FILESET),
          StandardCharsets.UTF_8))) {
        out.println("library IEEE;");
        out.println("use IEEE.std_logic_1164.all;");
        out.println("use IEEE.numeric_std.all;");
        out.println();
        out.println("entity " + outputName + " is");
        out.println("\tgeneric (WIDTH : integer := " + width() + ");");
        out.println("\tport (");
        List<String> declarations = new ArrayList<String>();
        for (IPort port : ports(width())) {
          String direction = port.getDirection() == IPort.Direction.Output ? "out" : "in";
          declarations.add("\t\t" + port.getName() + " : " + direction + " " + vhdlType(port));
        }
        out.println(String.join(";\n", declarations));
        out.println("\t);");
        out.println("end entity " + outputName + ";");
        out.println();
        writeArchitecture(out, outputName, this, callbacks);
      } catch (IOException e) {
        logger.receiveMessage(error("Unable to write " + outputName + ".vhd: " + e.getMessage()));
      }
    }
  }
}
