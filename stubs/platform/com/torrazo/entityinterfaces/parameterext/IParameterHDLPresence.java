// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces.parameterext;

public interface IParameterHDLPresence {
  boolean isExistsOnChildHdl();
  boolean isAffectsGeneratedFiles();
}
