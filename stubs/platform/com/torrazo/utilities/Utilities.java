// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.utilities;

import java.util.Collection;
import java.util.Collections;

public class Utilities {
  /** Reads a null collection as an empty one. */
  public static <T> Collection<T> nonNull(Collection<T> collection) {
    return collection != null ? collection : Collections.<T>emptyList();
  }
}
