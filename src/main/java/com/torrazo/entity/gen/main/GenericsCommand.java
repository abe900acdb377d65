/*
 * Stores every argument after the command word as generics, which a later elaborate command reads
 * and then clears; it always returns 0.
 */
package com.torrazo.entity.gen.main;

import com.torrazo.entity.gen.QuartusSynthLink;

/**
 * Implements the generics command.
 */
public class GenericsCommand implements IJvgenCommand {
  
  public GenericsCommand() {
  }
  
  @Override
  public int runCommand(String[] args, JvgenQuartusMain jqm, QuartusSynthLink qsl) {
    
    // With only the command word, an empty array is stored.
    String[] generics = new String[args.length - 1];
    System.arraycopy(args, 1, generics, 0, generics.length);
    
    jqm.storeGenerics(generics);
    
    return 0;
  }
  
}
