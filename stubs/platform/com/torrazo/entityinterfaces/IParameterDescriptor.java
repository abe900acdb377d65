// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces;

public interface IParameterDescriptor<T> {
  String getName();
}
