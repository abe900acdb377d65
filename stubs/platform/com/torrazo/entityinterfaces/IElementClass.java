// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces;

import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.IVersion;

import java.util.Collection;

/**
 * A class of elements; it is also its own catalog card.
 */
public interface IElementClass<T> extends ICatalogCard {
  T newInstance();
  Collection<IParameterStatics> getParameterStatics();
  IVersion getVersion();
  boolean hasExtension(Class<?> extension);
  Object getExtension(Class<?> extension);
}
