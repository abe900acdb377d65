// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces;

public enum FileType {
  VERILOG, VERILOG_ENCRYPT, SYSTEM_VERILOG, SYSTEM_VERILOG_ENCRYPT, VHDL, VHDL_ENCRYPT, HEX, MIF, OCP, SDC, BSF, OTHER
}
