// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.librarianinterfaces;

public interface IVersion {
  int[] getNumbers();
}
