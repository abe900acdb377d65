/*
 * Provides an in-memory element class whose modules write one-line VHDL files, so generation tests
 * can see which generate path ran and in what order. Module is an inner class, so each instance
 * reads the outer name, outputType and legacyChild. The output type alone decides whether a module
 * offers the file-set extension or the legacy HDL one. On the file-set path, generate has the
 * callbacks instantiate the child before writing a line that names it. On the legacy path,
 * generateHDL writes straight into the hdlDir given by setDestinationPaths, so that call must come
 * first.
 */
package com.torrazo.entity.gen;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IParameterStatics;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.elementclassext.IElementClassCoreInfo;
import com.torrazo.entityinterfaces.elementclassext.IElementClassCoreInfo.DeviceSupportInfo;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily.EDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL;
import com.torrazo.librarianinterfaces.IVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

/**
 * A test component without parameters and with one input port, clk. It supports no device family
 * but Stratix IV. With an output type, its file set writes "<output name>.vhd" declared as that
 * type and can instantiate a legacy child; without one, it has no file sets and generates through
 * IModuleGenerateHDL only.
 */
public class TestCore implements IElementClass<IModule> {
  private final String name;
  /**
   * Null selects the legacy IModuleGenerateHDL path; otherwise it is the file type under which
   * generate declares its output.
   */
  private final FileType outputType;
  /**
   * Null means no child, and the written line then ends with an empty child name.
   */
  private final TestCore legacyChild;

  public TestCore(String name, FileType outputType, TestCore legacyChild) {
    this.name = name;
    this.outputType = outputType;
    this.legacyChild = legacyChild;
  }

  @Override public String getName() { return name; }
  @Override public Class<?> getType() { return IElementClass.class; }
  @Override public Class<?> getSubtype() { return IModule.class; }
  /**
   * Returns itself whatever type is asked for; the argument is ignored.
   */
  @Override public Object getObject(Class<?> type) { return this; }
  @Override public Collection<File> getSourceFiles() { return Collections.emptyList(); }
  @Override public IModule newInstance() { return new Module(); }
  @Override public Collection<IParameterStatics> getParameterStatics() { return Collections.emptyList(); }
  /**
   * A lambda for IVersion's single method, giving the one-component version 1.
   */
  @Override public IVersion getVersion() { return () -> new int[] { 1 }; }
  @Override public boolean hasExtension(Class<?> extension) { return getExtension(extension) != null; }

  @Override
  public Object getExtension(Class<?> extension) {
    // Only the core-info extension exists, so hasExtension is true for it alone.
    if (extension != IElementClassCoreInfo.class) {
      return null;
    }
    // The only support entry is full support for Stratix IV, so any other family, such as Cyclone
    // in ElaboratorTest, is unsupported.
    return (IElementClassCoreInfo) () -> Collections.singletonList(
        new DeviceSupportInfo(() -> EDeviceFamily.STRATIXIV, DeviceSupportInfo.ESupportTypes.FULL));
  }

  /**
   * Takes ownership of the stream and closes it after writing the UTF-8 bytes; both generate paths
   * pass in a freshly opened stream.
   */
  private static void write(OutputStream out, String text) throws IOException {
    try (OutputStream stream = out) {
      stream.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * One object serves as the module, the file-set provider, its only file set and the legacy
   * generator, so each extension lookup can return this.
   */
  private class Module implements IModule, IModuleGenerateFileSets, IModuleGenerateFileSets.IFileSet,
      IModuleGenerateHDL {
    private String instanceName = "u0";
    /**
     * Set only by setDestinationPaths. If it is still null, new File(null, name) resolves the
     * legacy output against the working directory.
     */
    private File hdlDir;

    @Override public IElementClass<IModule> getElementClass() { return TestCore.this; }
    @Override public String getName() { return instanceName; }
    @Override public void setName(String name) { instanceName = name; }
    @Override public String getValueString(String parameterName) { return null; }
    @Override public void setValueString(String parameterName, String value) { }
    @Override public Collection<IParameterDescriptor<?>> getParameterDescriptors() { return Collections.emptyList(); }
    @Override public boolean validate(IMessageLogger logger) { return true; }
    @Override public IModuleGenerateHDL getGenerator() { return null; }
    @Override public boolean hasExtension(Class<?> extension) { return getExtension(extension) != null; }
    /**
     * The module is its own single file set, and that set is declared for VHDL synthesis.
     */
    @Override public Collection<IFileSet> getAvailableFilesets() { return Collections.<IFileSet>singletonList(this); }
    @Override public Collection<EFilesetPurpose> getPurpose() { return Collections.singletonList(EFilesetPurpose.SYNTH_VHDL); }
    @Override public void setDestinationPaths(File reportDir, File hdlDir) { this.hdlDir = hdlDir; }
    @Override public void setGenerationLanguage(HDLLanguage language) { }

    @Override
    public Collection<IConnectionPoint> getConnectionPoints() {
      IPort clk = new IPort() {
        @Override public String getName() { return "clk"; }
        @Override public Direction getDirection() { return Direction.Input; }
        @Override public VhdlType getVhdlType() { return VhdlType.STD_LOGIC; }
        @Override public int getWidth() { return 1; }
        @Override public int getLowerBound() { return 0; }
        @Override public String getVhdlWidthExpression() { return "1"; }
      };
      // A single connection point, written as a lambda that returns its port list, which holds
      // just clk.
      return Collections.<IConnectionPoint>singletonList(() -> Collections.singletonList(clk));
    }

    @Override
    public Object getExtension(Class<?> extension) {
      boolean fileSets = outputType != null;
      // Exactly one generate extension is offered: file sets when an output type was given, plain
      // HDL generation when it is null. Each && binds before the ||.
      if (extension == IModuleGenerateFileSets.class && fileSets || extension == IModuleGenerateHDL.class && !fileSets) {
        return this;
      }
      return null;
    }

    @Override
    public void generate(String outputName, IMessageLogger logger, IGenerateCallbacks callbacks) {
      // Stays empty without a child, giving a line like "-- top_GN instantiates \n".
      String child = "";
      if (legacyChild != null) {
        // The child is instantiated as VHDL through the callbacks, and its returned module name,
        // for example top_GN_u0, goes into the written line.
        child = callbacks.triggerChildInstantiation(legacyChild.newInstance(), FileType.VHDL).getChildModuleName();
      }
      try {
        // The file is declared under the constructor's output type, for example VHDL_ENCRYPT in
        // CollectorMainTest, and in the FILESET category.
        write(callbacks.getOutputStream(outputName + ".vhd", outputType, IGenerateCallbacks.FileCategory.FILESET),
            "-- " + outputName + " instantiates " + child + "\n");
      } catch (IOException e) {
        // generate declares no checked exception, so write failures leave as
        // IllegalStateException.
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void generateHDL(String outputName, IMessageLogger logger, Object context) {
      try {
        // Bypasses the callbacks and writes directly into hdlDir under the name given, for example
        // top_GN_u0.vhd in ElaboratorTest.
        write(new FileOutputStream(new File(hdlDir, outputName + ".vhd")), "-- legacy " + outputName + "\n");
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
