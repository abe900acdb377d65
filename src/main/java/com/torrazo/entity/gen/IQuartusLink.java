/*
 * Receives elaboration results: log strings, entity and decorated-name registrations, port
 * details, child entities, names with source locations, and generated HDL file paths.
 */
package com.torrazo.entity.gen;

public interface IQuartusLink {
  /**
   * Direction reported for each registered port; Elaborator maps Output and Bidir directly and
   * treats any other direction as input.
   */
  public enum PortDirection {
    PORT_IN, PORT_OUT, PORT_INOUT
  }

  public void logString(char level, String msgString, String filename, int line);

  public void registerEntity(String name, String locFile, int locLine, String[] entitySources);

  public void registerDecoratedName(String decoratedName);

  public void registerPort(String name, PortDirection dir, int width, int lowerbound, boolean used);

  public void registerChildEntity(String childName, String decoratedChildName);

  public void registerName(String hdlName, String instName, String absolutePath, int line);

  public void registerFiles(String[] hdlFiles);

}
