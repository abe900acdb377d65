/*
 * Static entry point that hands generation requests to GenMan: generate elaborates an entity named
 * by a string with generic values, while generateLive elaborates the module supplied along with a
 * librarian. Both read their directories, fileset purpose and other settings from an Options
 * instance built beforehand.
 */
package com.torrazo.genman;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.genman.internal.GenMan;
import com.torrazo.librarianinterfaces.ILibrarian;

import java.io.File;
import java.util.List;
import java.util.Map;

public class GenerationManager {
  
  // Private constructor as this is a pure static class.
  private GenerationManager() {}
  
  
  /**
   * The constructor fixes the root directory and defaults the purpose to SYNTH_VHDL;
   * setProjectFile must be called before either generate method, since GenMan takes the project
   * file's parent directory.
   */
  public static class Options {
    public Options(File quartusRootdir) {
      this.quartusRootdir = quartusRootdir;
      this.purpose = IModuleGenerateFileSets.EFilesetPurpose.SYNTH_VHDL; 
    }

    private File quartusRootdir;
    private File projectFile;
    private IModuleGenerateFileSets.EFilesetPurpose purpose;
    /**
     * May be left null; GenMan passes it through Utilities.nonNull before analysing each file, and
     * only generate reads it.
     */
    private List<File> extraSources;
    private boolean alwaysGenerate;

    public File getQuartusRootdir() {
      return quartusRootdir;
    }
    
    public void setProjectFile(File projectFile) {
      this.projectFile = projectFile;
    }
    
    public File getProjectFile() {
      return projectFile;
    }
    
    public void setPurpose(IModuleGenerateFileSets.EFilesetPurpose purpose) {
      this.purpose = purpose;
    }
    
    public IModuleGenerateFileSets.EFilesetPurpose getPurpose() {
      return purpose;
    }
    
    public void setAlwaysGenerate(boolean alwaysGenerate) {
      this.alwaysGenerate = alwaysGenerate;
    }

    public boolean isAlwaysGenerate() {
      return alwaysGenerate;
    }
    
    public void setExtraSources(List<File> extraSources) {
      this.extraSources = extraSources;
    }

    public List<File> getExtraSources() {
      return extraSources;
    }
    
  }
 
  public static void generate(String entityName, Map<String,String> generics, Options options, IMessageLogger logger) {
    GenMan.generate(entityName, generics, options, logger);
  }

  public static void generateLive(ILibrarian librarian, IModule module, Options options, IMessageLogger logger) {
    GenMan.generateLive(librarian, module, options, logger);
  }
}
