// Small working replacement for the platform's librarian factory, which no registry serves.
package com.torrazo.sopcplatform.librarian;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopclibrary.conan.Conan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LibrarianUtils {
  /**
   * Creates a librarian that finds components in the jars of the project directory and of the
   * search paths, as well as in the files it is asked to analyse.
   */
  public static Conan createLibrarian90(IMessageLogger logger, String productVersion, String projectDir, String[] searchPaths) {
    List<File> searchDirs = new ArrayList<File>();
    searchDirs.add(new File(projectDir));
    for (String path : searchPaths) {
      searchDirs.add(new File(path));
    }
    return new Conan(searchDirs);
  }
}
