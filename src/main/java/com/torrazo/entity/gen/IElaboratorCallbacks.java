/*
 * Callbacks a generation run uses to register the resulting entity's decorated name, ports,
 * children, names and files, and to queue child elaborations. isWritingRecursively tells whether
 * the current entity is a queued child rather than the top entity.
 */
package com.torrazo.entity.gen;

import com.torrazo.librarianinterfaces.IVersion;

import java.util.Map;

public interface IElaboratorCallbacks {
  public void registerDecoratedName(String decoratedName);
  public void registerPort(String name, IQuartusLink.PortDirection dir, int width, int lowerbound, boolean used);
  public void registerChildEntity(String childName, String decoratedChildName);
  public void registerName(String hdlName, String instName, String absolutePath, int line);
  public void registerFiles(String[] hdlFiles);
  public void notifyChildRequest(String childName, IVersion version, Map<String, String> childGenerics, boolean recurseIntoChild);
  public boolean isWritingRecursively();
}
