package com.torrazo.entity.gen.main;

import com.torrazo.entity.gen.QuartusSynthLink;

/**
 * Implements the elaborate command.
 */
public class ElaborateCommand implements IJvgenCommand {
  
  public ElaborateCommand() {
  }
  
  @Override
  public int runCommand(String[] args, JvgenQuartusMain jqm, QuartusSynthLink qsl) {
    
    // Four operands are required; without them the stored generics are kept and 12 signals a
    // usage error.
    if (args.length < 5) {
      System.out.println("ERROR: Elaborate command takes four arguments");
      return 12;
    }
    
    // Stored generics are consumed by one elaborate and cleared. With none stored, an empty array
    // is passed.
    String[] generics = jqm.getGenerics();
    jqm.storeGenerics(null);
    
    if (generics == null) {
      generics = new String[0];
    }
    
    // Expects args as command name, entity, family, output dir, report dir. elaborate takes the
    // report dir before the output dir.
    String entityName = args[1];
    String family = args[2];
    String outputDir = args[3];
    String reportDir = args[4];
    
    return qsl.elaborate(entityName, generics, family, reportDir, outputDir);
  }
  
}
