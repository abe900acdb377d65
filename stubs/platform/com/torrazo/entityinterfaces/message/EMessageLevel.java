// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces.message;

/** Declared in order of rising severity. */
public enum EMessageLevel {
  Debug, Info, Warning, Error;

  public int getSeverity() {
    return ordinal();
  }
}
