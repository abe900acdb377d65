/*
 * Declares the analysis of a file and the elaboration of an entity.
 */
package com.torrazo.entity.gen;

public interface IJvgenGenerate {
  public int analyse(String filename);
  
  public int elaborate(String entityname, String[] generic,  String outputdir, String xmlFile, String basedir);  
}
