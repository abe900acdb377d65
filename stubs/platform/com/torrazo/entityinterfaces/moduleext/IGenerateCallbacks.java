// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces.moduleext;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IModule;

import java.io.IOException;
import java.io.OutputStream;

/**
 * What a file set's generator calls while it writes its files.
 */
public interface IGenerateCallbacks {
  enum FileCategory { FILESET, REPORT, DEFAULT_DONATED }

  interface IInstantiationInfo {
    String getChildModuleName();
  }

  OutputStream getOutputStream(String leafName, FileType type, FileCategory category) throws IOException;

  /** Returns the name under which the generated HDL instantiates the child. */
  IInstantiationInfo triggerChildInstantiation(IModule module, FileType language);
}
