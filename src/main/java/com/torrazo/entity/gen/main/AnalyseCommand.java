/*
 * Runs the analyse step on the single operand and returns QuartusSynthLink's status.
 */
package com.torrazo.entity.gen.main;

import com.torrazo.entity.gen.QuartusSynthLink;

/**
 * Implements the analyse command.
 * 
 */
public class AnalyseCommand implements IJvgenCommand {
  
  public AnalyseCommand() {
  }
  
  @Override
  public int runCommand(String[] args, JvgenQuartusMain jqm, QuartusSynthLink qsl) {
    
    // args[0] is the command word, so one operand means length 2, and 12 reports misuse.
    if (args.length != 2) {
      System.out.println("ERROR: Analyse command takes one argument");
      return 12;
    }
    return qsl.analyse(args[1]);
    
  }
  
}
