// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces;

public interface IParameterStatics<T> {
  String getName();
  String getDefaultValueString();
  boolean hasExtension(Class<?> extension);
  Object getExtension(Class<?> extension);
}
