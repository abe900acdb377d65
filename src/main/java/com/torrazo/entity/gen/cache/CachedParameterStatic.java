package com.torrazo.entity.gen.cache;

import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;

/**
 * This is the standard type of simple custom parameter that you can have in your RTL.
 */
public class CachedParameterStatic {
  
  /**
   * No argument is checked. A null name fails later when the selection writer uppercases it for
   * its map key.
   */
  public CachedParameterStatic(String name, String defaultValue, IParameterHDLType.VHDLGenericType type)
  {
    this.name = name;
    this.defaultValue = defaultValue;
    this.type = type;
  }

  public CachedParameterStatic(String name, String defaultValue)
  {
    // The type defaults to STRING when none is given.
    this(name, defaultValue, IParameterHDLType.VHDLGenericType.STRING);
  }
  
  /** Returns the value to assign to the custom parameter in case the user does not specify any value */
  public String getDefaultValue()
  {
    return this.defaultValue;
  }
  
  /** Returns the name of the parameter */
  public String getName()
  {
    return this.name;
  }
  
  public IParameterHDLType.VHDLGenericType getType()
  {
    return this.type;
  }

  private String name;
  private String defaultValue;
  private IParameterHDLType.VHDLGenericType type;
}
