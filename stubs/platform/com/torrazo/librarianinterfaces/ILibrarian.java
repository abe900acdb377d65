// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.librarianinterfaces;

import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.io.File;
import java.util.Collection;

public interface ILibrarian {
  Collection<ICatalogCard> analyse(File file, boolean force, IMessageLogger logger);
  ICatalogCard findCatalogCard(Class<?> type, Class<?> subtype, String name, IVersion version, IMessageLogger logger);
}
