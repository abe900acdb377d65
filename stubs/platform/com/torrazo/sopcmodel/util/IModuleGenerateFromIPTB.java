// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL;

import java.io.File;

public interface IModuleGenerateFromIPTB extends IModuleGenerateHDL {
  void setSimulationOutput(boolean forSimulation, HDLLanguage language);
  void setQuartusRootdir(File rootDir);
}
