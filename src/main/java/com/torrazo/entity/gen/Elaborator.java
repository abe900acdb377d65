/*
 * Drives HDL generation for a top-level entity and for each child entity it queues, and reports
 * the results through a Quartus link. elaborate runs elaborateInternal for the named entity first,
 * then for each instance in the shared work queue, which is fed through notifyChildRequest.
 * elaborateInternal looks up the element class and applies generics. If the cache says nothing
 * changed, it reuses the earlier result. Otherwise it validates the instance, picks the best file
 * set, generates the module and any legacy children, records the result in the cache and writes a
 * selection file. On both paths the decorated name, HDL files and ports are then registered with
 * the link.
 */
package com.torrazo.entity.gen;

import com.torrazo.entity.gen.JVGenGenerateCallBacks.NamedModule;
import com.torrazo.entity.gen.cache.CacheException;
import com.torrazo.entity.gen.cache.CacheManager;
import com.torrazo.entity.gen.cache.CachedPort;
import com.torrazo.entity.gen.cache.ElementClassCache;
import com.torrazo.entity.gen.cache.ElementClassCache.CacheEntry;
import com.torrazo.entity.gen.cache.Instance;
import com.torrazo.entity.gen.util.Message;
import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.elementclassext.IElementClassCoreInfo;
import com.torrazo.entityinterfaces.elementclassext.IElementClassCoreInfo.DeviceSupportInfo;
import com.torrazo.entityinterfaces.elementclassext.IElementClassCoreInfo.DeviceSupportInfo.ESupportTypes;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily.EDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.EFilesetPurpose;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets.IFileSet;
import com.torrazo.entityinterfaces.moduleext.ISetDeviceFamily;
import com.torrazo.librarianinterfaces.IVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class Elaborator {
  /**
   * File extensions whose leftover outputs are deleted before a fresh generation; only these three
   * are cleaned.
   */
  private static final String[] hdlExts = { ".v", ".vhd", ".vhdl" };
  /**
   * Used when the constructor receives a null or empty family.
   */
  private static final String DEFAULT_FAMILY = "Cyclone";
  private JVGenLibrarian librarian;
  private final File quartusRootDir;
  private final File baseReportFolder;
  private final File donatedDir;
  private final File outputDir;
  private final EFilesetPurpose purpose;
  private final String family;
  /**
   * When set, cache entries are marked temporary and the element classes used during generation
   * are added to the librarian as local cards.
   */
  private final boolean liveGenerate;
  /**
   * Shared by every elaborate call on this object and filled through notifyChildRequest, both from
   * the callbacks and from the cache-hit path.
   */
  private final TodoWorkManager workQueue;
  private CacheManager cacheManager;
    
  public Elaborator(File quartusRootDir, File outputDir, File baseReportFolder, File donatedDir,
                    EFilesetPurpose purpose, String family, boolean liveGenerate,
                    JVGenLibrarian librarian) {
    this.librarian = librarian;
    this.quartusRootDir = quartusRootDir;
    this.baseReportFolder = baseReportFolder;
    this.donatedDir = donatedDir;
    this.outputDir = outputDir;
    this.purpose = purpose;
    if (family == null || family.length() == 0) {
      family = DEFAULT_FAMILY;
    }
    this.family = family;
    // The result of mkdirs is not checked here; elaborate checks isDirectory again and returns -1
    // if the folder is still missing.
    if (!outputDir.exists()) {
      outputDir.mkdirs();
    }
    this.liveGenerate = liveGenerate;
    workQueue = new TodoWorkManager();
    cacheManager = CacheManager.create(this.outputDir);
  }
    
  /**
   * Returns 0 on success and -1 on a bad output directory or any Throwable. Otherwise it returns
   * the first non-zero result of elaborateInternal, which may be a positive error count. The top
   * entity runs first; queued children follow, and rc keeps the first failure while later children
   * still run.
   */
  public int elaborate(String entityName, Map<String, String> genericMap, IQuartusLink baseLink, IMessageLogger logger,
                       boolean forceFullRecursion) {
    try {
      if (!outputDir.isDirectory()) {
        logger.receiveMessage(Message.createMessage(EMessageLevel.Error,
            "Unable to generate entity \"" + entityName + "\" - invalid output directory specified", null, null, "", 0));
        return -1;
      }
      ElaboratorCallbacks elabLink = new ElaboratorCallbacks(workQueue, baseLink, forceFullRecursion);
      // The top-level entity forwards its registration callbacks to Quartus.
      elabLink.setIsWritingRecursively(false);
      int rc = elaborateInternal(entityName, null, genericMap, elabLink, logger);

      // Registration callbacks of the queued children are not forwarded.
      elabLink.setIsWritingRecursively(true);
      // Elaborations run inside this loop can add further children to the same queue through
      // notifyChildRequest.
      for (EntityInstance instance : workQueue) {
        entityName = instance.entityName;
        int newRc = elaborateInternal(entityName, instance.getVersion(), instance.generics, elabLink, logger);
        if (rc == 0) {
          rc = newRc;
        }
      }
      return rc;
    } catch (Throwable e) {
      QuartusMessageLogger.logException(baseLink, "Exception during elaboration of " + entityName, e, null);
      return -1;
    }
  }

  /**
   * Returns 0 when the entity was generated or reused from the cache. Returns -1 on a lookup,
   * validation, generator or selection-file failure. Otherwise it returns the number of errors
   * logged during generation.
   */
  int elaborateInternal(String entityName, IVersion version, Map<String, String> generics, IElaboratorCallbacks link,
                               IMessageLogger logger) {
    IElementClass<IModule> entity = librarian.findElementClass(entityName, version, logger);
    if (entity == null) {
      return -1;
    }

    IModule instance = entity.newInstance();

    // Apply generics
    applyGenerics(instance, generics, logger);
    
    // Record instance name
    instance.setName("!instance_name_should_not_be_used_during_generation!");

    Collection<File> sources = QuartusSynthLink.getGenerationSourceFiles(entity);
    ElementClassCache decorator = cacheManager.find(entity, family, sources);
    if (liveGenerate) {
      decorator.setTemporary();
    }
    CacheEntry cacheEntry = decorator.getDecoratedNameCache(instance);

    // On a cache hit nothing is generated, but the children recorded by the earlier generation are
    // registered again. They are also requeued with recursion forced on, so their own work still
    // happens. Children without a cache entry are registered but not queued.
    if (!decorator.needToGenerate(instance)) {
      if (!link.isWritingRecursively()) {
        logger.receiveMessage(Message.createMessage(EMessageLevel.Info,
            "Skipped generation of entity \"" + entityName + "\" as its source files have not changed", null, null,
            "", 0));
      }
      // Even if the entity no longer needs to be generated, register its children.
      Set<Instance> children = cacheEntry.getInstantiatedChildren();
      for (Instance child : children) {
        ElementClassCache childDec = cacheManager.find(child.getName(), family);
        ElementClassCache.CacheEntry childEntry = childDec.find(child.getDecoratedName());
        link.registerChildEntity(child.getName(), child.getDecoratedName());
        // Queue the child so that it is processed as well.
        if (childEntry != null) {
          workQueue.notifyChildRequest(child.getName(), childEntry.getVersion(), childEntry.getGenerics(), true);
        }
      }
      registerInstanceWithQuartus(instance, decorator, link, outputDir);
      return 0;
    }

    String outputName = cacheEntry.getDecoratedName();
           
    // Counts the errors that validate reports while still passing them on, so a validate that
    // returns true but logs any error still fails.
    ErrorCountingLogger vecl = new ErrorCountingLogger(logger);
    boolean validated = instance.validate(vecl);

    if (!validated || vecl.getErrors() > 0) {
      logger.receiveMessage(Message.createMessage(EMessageLevel.Error,
          "Unable to generate entity \"" + entityName + "\" - parameters are invalid", null, null, "", 0));
      return -1;
    }

    // Before starting, clean up any previous files that might be left around with this name
    // from previous attempted generations.
    for (String ext : hdlExts) {
      // delete returns false for a file that does not exist; that result is ignored, so absent
      // files are fine.
      File possibleOutput = new File(outputDir, outputName + ext);
      possibleOutput.delete();
    }
    
    JvgenDeviceFamily deviceFamily = new JvgenDeviceFamily(family, logger);

    // An unsupported family only produces a warning; generation continues.
    if (!isSupportedDeviceFamily(entity, deviceFamily)) {
      logger.receiveMessage(Message.createMessage(EMessageLevel.Warning,
          "Entity \"" + entityName + "\" may not support the device " + family, null, null, "", 0));
    }

    // Set device family on instance, if possible
    ISetDeviceFamily instanceNotify = (ISetDeviceFamily) instance.getExtension(ISetDeviceFamily.class);
    if (instanceNotify != null) {
      instanceNotify.setDeviceFamily(deviceFamily);
    }
    // Chosen with the original purpose, so a simulation request can still select a simulation file
    // set.
    IFileSet generator = getGenerator(instance, purpose);

    if (generator == null) {
      logger.receiveMessage(Message.createMessage(EMessageLevel.Error, "Unable to generate entity \"" + entityName
          + "\" - does not support HDL generation", null, null, "", 0));
      return -1;
    }
    File reportDir = new File(baseReportFolder, entityName);
    // Simulation purposes become the matching synthesis language, which is used for the legacy
    // children and for the selection file. Legacy children are also built with forSim false.
    EFilesetPurpose language = synthesisPurpose(purpose);
    boolean forSim = false;
    JVGenGenerateCallBacks callbacks = new JVGenGenerateCallBacks(link, family, outputDir, cacheManager, reportDir,
        donatedDir);
    ErrorCountingLogger ecl = new ErrorCountingLogger(logger);
    // Generates the legacy child modules collected by the callbacks.
    LegacyChildGenerator legacyGen = new LegacyChildGenerator(callbacks, ecl, language, forSim, quartusRootDir);
    // Stays -1 only if generate or a legacy child throws. The finally block still flushes, and the
    // exception reaches the catch in elaborate, which returns -1.
    int errors = -1;
    try {
      callbacks.setOutputName(outputName);
      generator.generate(outputName, ecl, callbacks);
      callbacks.flush();
      NamedModule legacy;
      // Legacy modules collected by the callbacks are drained one at a time, each with its own
      // output name and flush.
      while ((legacy = callbacks.getLegacyModule()) != null) {
        callbacks.setOutputName(legacy.getName());
        legacyGen.generateChild(legacy.getName(), legacy.getModule());
        callbacks.flush();
      }
      // Errors from the main module and from every legacy child are counted together, since all of
      // them log through ecl.
      errors = ecl.getErrors();
    } finally {
      callbacks.flush();
    }
    // On any error, the count is returned without renaming outputs, updating the cache or
    // registering anything with Quartus.
    if (errors != 0) {
      return errors;
    }

    // At this point the instance has been generated successfully.
    callbacks.renameIntoPlace();

    if (liveGenerate) {
      Collection<IElementClass<IModule>> ecs = callbacks.getElementClassesUsed();
      for (IElementClass<IModule> ec : ecs) {
        librarian.addLocalCard(ec);
      }
    }
    HashSet<Instance> children = callbacks.getInstantiatedDecoratedChildren();
    Map<FileType, List<String>> generatedFiles = callbacks.getGeneratedFiles();
    // Stores the children and generated files in the cache entry; registerInstanceWithQuartus and
    // later cache hits read them back from there.
    decorator.recordGenerationInformation(instance, children, generatedFiles);

    try {
      // Receives the current recursion flag, which is false for the top entity and true for queued
      // children.
      decorator.writeSelectionFile(outputDir, language, link.isWritingRecursively());
    } catch (CacheException e) {
      logger.receiveMessage(Message.createMessage(EMessageLevel.Error, "Unable to write a selection file for entity \""
          + entityName + "\" - " + e.getMessage(), null, null, "", 0));
      return -1;
    }

    registerInstanceWithQuartus(instance, decorator, link, outputDir);
    return 0;
  }

  /**
   * Maps SIM_VERILOG to SYNTH_VERILOG and SIM_VHDL to SYNTH_VHDL; every other purpose is returned
   * unchanged.
   */
  private EFilesetPurpose synthesisPurpose(EFilesetPurpose filesetPurpose) {
    switch (filesetPurpose) {
    case SIM_VERILOG:
      return EFilesetPurpose.SYNTH_VERILOG;
    case SIM_VHDL:
      return EFilesetPurpose.SYNTH_VHDL;
    default:
      return filesetPurpose;
    }
  }

  /**
   * Wraps a logger, counts messages at Error severity or above, and forwards every message
   * unchanged.
   */
  private static class ErrorCountingLogger implements IMessageLogger {
    private static int errorSeverity = EMessageLevel.Error.getSeverity();
    private IMessageLogger parent;
    private int errors = 0;

    public ErrorCountingLogger(IMessageLogger logger) {
      parent = logger;
    }

    public int getErrors() {
      return errors;
    }

    @Override
    public void receiveMessage(IMessage message) {
      if (message.getLevel().getSeverity() >= errorSeverity) {
        errors += 1;
      }
      parent.receiveMessage(message);
    }
  }

  /**
   * Returns true when the entity has no core info or lists no families. Otherwise the first listed
   * entry for the current family decides: false for NOSUPPORT, true for any other type. A family
   * that is not listed gives false; for example, a list naming only another family triggers the
   * warning for Cyclone.
   */
  private boolean isSupportedDeviceFamily(IElementClass<IModule> entity, JvgenDeviceFamily deviceFamily) {

    if (!entity.hasExtension(IElementClassCoreInfo.class)) {
      return true;
    }

    IElementClassCoreInfo info = (IElementClassCoreInfo) entity.getExtension(IElementClassCoreInfo.class);

    if (info == null) {
      return true;
    }

    Collection<DeviceSupportInfo> supported = info.getSupportedDeviceFamilies();

    if (supported == null || supported.isEmpty()) {
      return true;
    }

    // Look for explicit support for current device.  If it is found, then return
    // whether or not it is explicitly supported.
    for (DeviceSupportInfo support : supported) {
      IDeviceFamily supDevFamily = support.getDeviceFamily();
      EDeviceFamily supEDevFamily = supDevFamily.getDeviceFamily();
      if (deviceFamily.getDeviceFamily() == supEDevFamily) {
        if (support.getSupportType() == ESupportTypes.NOSUPPORT) {
          return false;
        } else {
          return true;
        }
      }
    }

    // At this point, we are here because we didn't find an explicit rule for the current
    // device.  The entity doesn't declare support for the current device, and doesn't
    // opt out of support for the device, so return false.
    return false;
  }

  /**
   * Scores each purpose of each file set against the requested one and keeps the highest. A later
   * set must score strictly higher to win, so ties keep the earlier set. A score of 0 never wins,
   * so null means there is no exact or cross-language synthesis match, or no file-set extension.
   * Example: requesting SYNTH_VHDL from sets offering SYNTH_VERILOG and then SYNTH_VHDL gives
   * scores of 500 and 1000, so the second set wins.
   */
  public static IFileSet getGenerator(IModule instance, EFilesetPurpose purpose) {
    if (instance.hasExtension(IModuleGenerateFileSets.class)) {
      IModuleGenerateFileSets gens = (IModuleGenerateFileSets) instance.getExtension(IModuleGenerateFileSets.class);
      int highScore = 0;
      IFileSet best = null;
      for (IFileSet fileset : gens.getAvailableFilesets()) {
        Collection<EFilesetPurpose> purposes = fileset.getPurpose();
        if (purposes == null) {
          continue;
        }
        for (EFilesetPurpose avail : purposes) {
          int score = getScore(purpose, avail);
          if (score > highScore) {
            highScore = score;
            best = fileset;
          }
        }
      }
      return best;
    }
    return null;
  }

  /**
   * An exact match scores 1000, synthesis in the other HDL scores 500, and anything else scores 0.
   */
  private static int getScore(EFilesetPurpose desired, EFilesetPurpose avail) {
    if (avail == desired) {
      return 1000;
    }
    if (desired == EFilesetPurpose.SYNTH_VHDL && avail == EFilesetPurpose.SYNTH_VERILOG) {
      return 500;
    }
    if (desired == EFilesetPurpose.SYNTH_VERILOG && avail == EFilesetPurpose.SYNTH_VHDL) {
      return 500;
    }
    return 0;
  }

  /**
   * Only these HDL file types, plain or encrypted, are passed to registerFiles; all other
   * generated files are skipped.
   */
  private static Set<FileType> typesToRegister = EnumSet.noneOf(FileType.class);
  static {
    typesToRegister.add(FileType.VHDL);
    typesToRegister.add(FileType.VHDL_ENCRYPT);
    typesToRegister.add(FileType.VERILOG);
    typesToRegister.add(FileType.VERILOG_ENCRYPT);
    typesToRegister.add(FileType.SYSTEM_VERILOG);
    typesToRegister.add(FileType.SYSTEM_VERILOG_ENCRYPT);
  }

  /**
   * Reads everything from the cache entry rather than from the generation callbacks, so it serves
   * both the fresh-generation and the cache-hit paths.
   */
  private static void registerInstanceWithQuartus(IModule instance, ElementClassCache cache,
      IElaboratorCallbacks link, File outputDir) {
    CacheEntry entry = cache.getDecoratedNameCache(instance);
    link.registerDecoratedName(entry.getDecoratedName());

    // Register all of the files created during the 
    // generation process.
    Map<FileType, List<String>> generatedFiles = entry.getGeneratedFiles();
    for (Entry<FileType, List<String>> gfe : generatedFiles.entrySet()) {

      // JVGen can create a lot of files that Quartus doesn't care about.
      // Be selective about which files we register
      if (!typesToRegister.contains(gfe.getKey())) {
        continue;
      }
      List<String> files = gfe.getValue();
      ArrayList<String> absoluteFiles = new ArrayList<String>(files.size());
      for (String file : gfe.getValue()) {
        // Cached file names are resolved against outputDir before they are registered.
        absoluteFiles.add(new File(outputDir, file).getAbsolutePath());
      }
      link.registerFiles(absoluteFiles.toArray(new String[files.size()]));
    }

    // Map the ports used by this instance by name
    Collection<CachedPort> ports = entry.getPorts();
    Map<String, CachedPort> usedPorts = new HashMap<String, CachedPort>();
    for (CachedPort usedPort : ports) {
      usedPorts.put(usedPort.getName(), usedPort);
    }
    // Record all of the ports in the module. Determine port properties either by using actual parameter
    // values (used ports), or by looking at the superset of all ports used in all instances of the entity.
    Collection<CachedPort> superset = cache.getSupersetPorts();
    // Falls back to the instance's own ports when no superset has been recorded.
    if (superset == null || superset.isEmpty()) {
      superset = ports;
    }
    for (CachedPort port : superset) {
      String portName = port.getName();
      IQuartusLink.PortDirection dir;
      // Output and Bidir map directly; every other direction is registered as an input.
      switch (port.getDirection()) {
      case Output:
        dir = IQuartusLink.PortDirection.PORT_OUT;
        break;
      case Bidir:
        dir = IQuartusLink.PortDirection.PORT_INOUT;
        break;
      default:
        dir = IQuartusLink.PortDirection.PORT_IN;
        break;
      }
      boolean portUsed = usedPorts.containsKey(portName);
      // Superset ports that this instance does not use are registered with width 0 and used false,
      // but keep the superset port's lower bound.
      int width = portUsed ? usedPorts.get(portName).getWidth() : 0;
      link.registerPort(portName, dir, width, port.getLowerBound(), portUsed);
    }
  }

  /**
   * Matches generic names to parameters ignoring case, and sets the value under the parameter's
   * declared spelling. An unknown name is reported as an error but the other generics are still
   * applied. Because this logger is not a counting one, that error does not by itself stop
   * generation. If two parameters differ only by case, the later descriptor wins.
   */
  private static void applyGenerics(IModule instance, Map<String, String> generics, IMessageLogger logger) {
    if (generics.isEmpty()) {
      return;
    }
    // Make a map of the parameter names keyed by the uppercase name so generics can
    // be matched up ignoring case.
    Map<String, String> caseMap = new HashMap<String, String>();
    for (IParameterDescriptor param : instance.getParameterDescriptors()) {
      String paramName = param.getName();
      caseMap.put(paramName.toUpperCase(), paramName);
    }

    // Apply the generics to the instance
    for (Entry<String, String> entry : generics.entrySet()) {
      String paramValue = entry.getValue();
      String gKey = entry.getKey();
      String paramname = caseMap.get(gKey.toUpperCase());
      if (paramname == null) {
        logger.receiveMessage(Message.createMessage(EMessageLevel.Error,
            "Unable to set generic \"" + gKey + "\" on entity \"" + instance.getElementClass().getName()
                + "\"- the parameter cannot be found on the entity", null, null, "", 0));
      } else {
        // Use the real name for the parameter
        instance.setValueString(paramname, paramValue);
      }
    }
  }
}
