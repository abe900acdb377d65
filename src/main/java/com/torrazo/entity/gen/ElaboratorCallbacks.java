/*
 * Adapts the generation callbacks onto an IQuartusLink, with a single writingRecursively flag, set
 * by Elaborator, deciding which calls reach the link. Decorated names, ports, child entities and
 * instance names are forwarded only while the flag is false, that is, for the top entity. Files,
 * log strings and entity registrations are always forwarded. Child requests go to the shared work
 * manager instead of the link.
 */
package com.torrazo.entity.gen;

import com.torrazo.librarianinterfaces.IVersion;

import java.util.Map;

class ElaboratorCallbacks implements IElaboratorCallbacks {

  private final TodoWorkManager workManager;
  private IQuartusLink baseLink;
  private boolean writingRecursively;
  private boolean forceFullRecursion;

  /**
   * Starts non-recursive, so registrations are forwarded until setIsWritingRecursively(true) is
   * called.
   */
  public ElaboratorCallbacks(TodoWorkManager workManager, IQuartusLink baseLink, boolean forceFullRecursion) {
    this.workManager = workManager;
    this.baseLink = baseLink;
    this.writingRecursively = false;
    this.forceFullRecursion = forceFullRecursion;
  }

  @Override
  public boolean isWritingRecursively() {
    return writingRecursively;
  }

  public void setIsWritingRecursively(boolean writingRecursively) {
    this.writingRecursively = writingRecursively;
  }

  @Override
  public void notifyChildRequest(String childName, IVersion version, Map<String, String> childGenerics,
      boolean recurseIntoChild) {
    // forceFullRecursion turns every child request into a recursive one.
    boolean recurs = forceFullRecursion || recurseIntoChild;
    workManager.notifyChildRequest(childName, version, childGenerics, recurs);
  }

  @Override
  public void registerFiles(String[] hdlFiles) {
    // Forwarded even while writing recursively, so the HDL files of children are registered
    // alongside those of the top entity.
    baseLink.registerFiles(hdlFiles);
  }

  @Override
  public void registerChildEntity(String childName, String decoratedChildName) {
    if (!writingRecursively) {
      baseLink.registerChildEntity(childName, decoratedChildName);
    }
  }

  @Override
  public void registerName(String hdlName, String instName, String absolutePath, int line) {
    if (!writingRecursively) {
      baseLink.registerName(hdlName, instName, absolutePath, line);
    }
  }

  public void logString(char level, String msgString, String filename, int line) {
    baseLink.logString(level, msgString, filename, line);
  }

  @Override
  public void registerDecoratedName(String decoratedName) {
    if (!writingRecursively) {
      baseLink.registerDecoratedName(decoratedName);
    }
  }

  public void registerEntity(String name, String locFile, int locLine, String[] entitySources) {
    baseLink.registerEntity(name, locFile, locLine, entitySources);
  }

  @Override
  public void registerPort(String name, IQuartusLink.PortDirection dir, int width, int lowerbound, boolean used) {
    if (!writingRecursively) {
      baseLink.registerPort(name, dir, width, lowerbound, used);
    }
  }
}
