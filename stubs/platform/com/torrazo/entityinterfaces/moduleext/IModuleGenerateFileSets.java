// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces.moduleext;

import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.util.Collection;

public interface IModuleGenerateFileSets {
  enum EFilesetPurpose { SYNTH_VHDL, SYNTH_VERILOG, SIM_VHDL, SIM_VERILOG }

  interface IFileSet {
    Collection<EFilesetPurpose> getPurpose();
    void generate(String outputName, IMessageLogger logger, IGenerateCallbacks callbacks);
  }

  Collection<IFileSet> getAvailableFilesets();
}
