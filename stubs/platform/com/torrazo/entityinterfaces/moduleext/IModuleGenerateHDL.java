// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces.moduleext;

import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.io.File;

public interface IModuleGenerateHDL {
  enum HDLLanguage { VHDL, VERILOG }

  void setDestinationPaths(File reportDir, File hdlDir);
  void setGenerationLanguage(HDLLanguage language);
  void generateHDL(String outputName, IMessageLogger logger, Object context);
}
