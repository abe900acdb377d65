// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces;

public interface IPort {
  /** Spelt as the cache file stores it. */
  enum Direction { Input, Output, Bidir }

  enum VhdlType { STD_LOGIC, STD_LOGIC_VECTOR }

  String getName();
  Direction getDirection();
  VhdlType getVhdlType();
  int getWidth();
  int getLowerBound();
  /** The width as a VHDL expression, such as "WIDTH". */
  String getVhdlWidthExpression();
}
