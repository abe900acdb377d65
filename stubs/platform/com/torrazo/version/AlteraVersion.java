// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.version;

public class AlteraVersion {
  /** The product version handed to the librarian. */
  public static final String VERSION = "9.0";
}
