/*
 * Drives a QuartusSynthLink for both generation paths, giving it a BaseLink that converts its log
 * callbacks into messages for the caller's logger and sending output to a db directory beside the
 * project file. generate analyses every extra source in list order and then elaborates the named
 * entity with the given generics; generateLive builds the link from a librarian and the module's
 * element class and elaborates under that class's name. BaseLink discards all registration,
 * child-request and result callbacks.
 */
package com.torrazo.genman.internal;

import com.torrazo.entity.gen.IQuartusLink;
import com.torrazo.entity.gen.IQuartusLinkPlus;
import com.torrazo.entity.gen.QuartusSynthLink;
import com.torrazo.entity.gen.util.Message;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.genman.GenerationManager;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.utilities.Utilities;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class GenMan {

  public static void generate(String entityName, Map<String, String> generics,
      GenerationManager.Options options, IMessageLogger logger) {
    File quartusRootDir = options.getQuartusRootdir();
    File projectFile     = options.getProjectFile();
    
    QuartusSynthLink qsl = new QuartusSynthLink(quartusRootDir.getPath(), projectFile,
        new BaseLink(logger));
    // Output goes beside the project file: for /work/top.qpf the parent is /work, so outputDir
    // becomes /work/db.
    File projectDir = projectFile.getParentFile();
    // A null generics map becomes an immutable empty map so elaborate never receives null.
    if (generics==null) {
      generics = Collections.emptyMap();
    }
    IModuleGenerateFileSets.EFilesetPurpose purpose= options.getPurpose();
    // analyse the extra sources before elaborating the toplevel
    for (File extraSource : Utilities.nonNull(options.getExtraSources())) {
      qsl.analyse(extraSource, logger);
    }
    File outputDir = new File(projectDir, "db");
    qsl.elaborate(entityName, generics, purpose, 
                    null, 
                  outputDir);
    
  }
  
  public static void generateLive(ILibrarian librarian, IModule module, GenerationManager.Options options, IMessageLogger logger) {
    File projectFile = options.getProjectFile();
    File projectDir  = projectFile.getParentFile();
    
    // The element class is handed to the link, and its name becomes the entity that is elaborated.
    IElementClass<IModule> ec = module.getElementClass();
    QuartusSynthLink qsl = new QuartusSynthLink(projectDir,
        librarian, ec, new BaseLink(logger));
    
    // no generics used
    Map<String,String> generics = Collections.emptyMap();
    IModuleGenerateFileSets.EFilesetPurpose purpose= options.getPurpose();
    File outputDir = new File(projectDir, "db");
    String entityName = ec.getName();
    qsl.elaborate(entityName, generics, purpose, null, outputDir);
  }


  /**
   * Only logString reaches the wrapped logger; every register method has an empty body, so entity,
   * name, file and port information reported by the link is dropped.
   */
  private static class BaseLink implements IQuartusLinkPlus {
    public BaseLink(IMessageLogger logger) {
      this.logger = logger;
    }
    
    private IMessageLogger logger;
    
    @Override public void registerEntity(String name, String locFile, int locLine, String[] entitySources) {}
    @Override public void registerName(String hdlName, String instName, String absolutePath, int line) {}
    @Override public void registerDecoratedName(String decoratedName) {}
    @Override public void registerFiles(String[] hdlFiles) {}
    @Override public void registerChildEntity(String childName, String decoratedChildName) {}
    @Override public void registerPort(String name, IQuartusLink.PortDirection dir,
        int width, int lowerbound, boolean used) {}
    
    
    @Override public void logString(char levelChar, String msgString,
                                    String filename, int line) {
      // Any exception from creating or delivering the message is caught and dropped, so a failing
      // logger never propagates back into the link.
      try {
        EMessageLevel level;
        // 'D', 'I' and 'W' map to their levels, and any other character becomes Error. The
        // file name and line are discarded.
        switch (levelChar) {
        // Matching is case-sensitive: 'w' or 'i' falls to the default and is logged as Error.
        case 'D':
          level = EMessageLevel.Debug;
          break;
        case 'I':
          level = EMessageLevel.Info;
          break;
        case 'W':
          level = EMessageLevel.Warning;
          break;
        default:
          level = EMessageLevel.Error;
        }
        logger.receiveMessage(Message.createMessage(level, msgString));
      } catch ( Exception ex) {
        // Ignore
      }
    }

    @Override
    public void notifyChildRequest(String entityName, IVersion version, Map<String, String> generics,
                                   boolean recurseIntoChild) {
      // ignored
    }


    @Override
    public void returnResult(String ...result ) {
      // ignored
      
    }
  }
}
