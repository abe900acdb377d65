// Stand-in for the platform API, which no registry serves: called members only.
package com.torrazo.entityinterfaces.parameterext;

public interface IParameterHDLType {
  enum VHDLGenericType {
    STRING, INTEGER, NATURAL, POSITIVE, BOOLEAN, REAL;

    /** True for types whose VHDL literals are written in double quotes. */
    public boolean isQuotedType() {
      return this == STRING;
    }
  }

  VHDLGenericType getParameterHDLType();
}
