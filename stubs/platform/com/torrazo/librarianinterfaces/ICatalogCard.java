// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.librarianinterfaces;

import java.io.File;
import java.util.Collection;

public interface ICatalogCard {
  String getName();
  Class<?> getType();
  Class<?> getSubtype();
  Object getObject(Class<?> type);
  Collection<File> getSourceFiles();
}
