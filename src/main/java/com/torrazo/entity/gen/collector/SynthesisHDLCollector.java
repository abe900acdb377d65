/*
 * Builds a synthesis-only fileset for a top-level instance. It walks the instantiation hierarchy
 * in the cache directory and gathers each visited instance's generated files by file type, then
 * copies them, writes wrappers and writes a .qip that lists every collected file and wrapper.
 * visitNode is the callback HDLCollector.startWalker drives, and it records files and wrapper
 * needs in inherited state that the later steps read, so the walk must finish before copying and
 * writing.
 */
package com.torrazo.entity.gen.collector;

import com.torrazo.entity.gen.cache.ElementClassCache;
import com.torrazo.entity.gen.cache.Instance;
import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SynthesisHDLCollector extends AbstractHDLWalker {
  
  
  public static void createSynthesisFileset(
    File dbDirectory, Instance toplevel, IMessageLogger logger, File outDirectory) throws HDLCollector.CacheEntryNotFound, IOException {
    
    SynthesisHDLCollector collector = new SynthesisHDLCollector(dbDirectory);
    // HDLCollector skips instances it has already visited, so shared children are collected once;
    // a missing cache entry propagates CacheEntryNotFound and ends the whole fileset.
    HDLCollector.startWalker(dbDirectory, collector, toplevel, logger);
    collector.copyCollectedFiles(outDirectory, logger);
    
    List<File> wrappers = collector.writeWrappers(outDirectory, logger);
    // The wrapper list may hold null entries, which writeQIP skips.
    collector.writeQIP(toplevel, outDirectory, wrappers, logger);
  }
  
  // Write out the QIP for the synthesis only fileset
  private void writeQIP(Instance toplevel, File outDirectory, List<File> wrappers, IMessageLogger logger) throws FileNotFoundException {
    
    File qip = new File(outDirectory, toplevel.getName() + ".qip");
    // FileOutputStream truncates any existing file of that name.
    PrintStream ps = new PrintStream(new FileOutputStream(qip));
    
    Map<FileType, Set<File>> files = this.getFileMap();
    
    for (Map.Entry<FileType, Set<File>> entry : files.entrySet()) {
      Set<File> fileset = entry.getValue();
      for (File file : fileset) {
        ps.println(writeQIPAssignment(entry.getKey(), file));
      }
    }
    
    for (File wrapper : wrappers) {
      if (wrapper != null) {
        // Wrappers are always assigned as VHDL, whatever their contents.
        ps.println(writeQIPAssignment(FileType.VHDL, wrapper));
      }
    }
    
    ps.close();
  }
  
  private String writeQIPAssignment(FileType type, File file) {
    
    // Write the correct language assignment for the type
    String qiiFileType = null;
    
    switch (type) {
    case VERILOG:
    case VERILOG_ENCRYPT:
    case SYSTEM_VERILOG:
    case SYSTEM_VERILOG_ENCRYPT:
      qiiFileType = "VERILOG_FILE";
      break;
    case VHDL:
    case VHDL_ENCRYPT:
      qiiFileType = "VHDL_FILE";
      break;
    default:
      // Handle as something else
      qiiFileType = "MISC_FILE";
      break;
    }
    
    
    // Only the base name fills %s, and Quartus resolves it against the .qip's own location, so,
    // for example, a VERILOG file at cache/x/foo.v becomes set_global_assignment -name
    // "VERILOG_FILE" [file join $::quartus(qip_path)  "foo.v" ].
    String assignment = "set_global_assignment -name \"" + qiiFileType + "\" [file join $::quartus(qip_path)  \"%s\" ]" ; 
    
    // Don't write the full path of the file.
    return String.format(assignment, file.getName());
  }
  
  protected SynthesisHDLCollector(File dbDirectory) {
    super(dbDirectory);
  }

  @Override
  public Collection<Instance> visitNode(Instance instance, ElementClassCache cache,
      IMessageLogger logger) throws HDLCollector.CacheEntryNotFound {
    // The entry is found by the instance's decorated name; null means nothing is cached for it.
    ElementClassCache.CacheEntry entry = cache.find(instance.getDecoratedName());
    
    if (entry == null) {
      throw new HDLCollector.CacheEntryNotFound(instance);
    }
    
    // A superset cache needs a wrapper for this instance
    if (cache.isSuperset()) {
      addNeedsWrapper(instance, cache);
    }

    
    Map<FileType, List<String>> generatedFiles = entry.getGeneratedFiles();
    for (Map.Entry<FileType, List<String>> mapentry : generatedFiles.entrySet()) {
      for (String relativePath : mapentry.getValue()) {
        // Generated paths are stored relative to the cache directory.
        addFile(mapentry.getKey(), new File(this.getCacheDirectory(), relativePath));
      }
    }
    
    // HDLCollector queues these children for visiting, and null means there are none.
    return entry.getInstantiatedChildren();
  }
  
}
