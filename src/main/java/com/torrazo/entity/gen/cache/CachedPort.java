package com.torrazo.entity.gen.cache;

import com.torrazo.entityinterfaces.IPort;

/**
 * A cache representation of a port.
 */
public class CachedPort {
  
  /**
   * Construct with no lowerbound and width
   */
  CachedPort(String name, String dir, String vhdlType) {
    // -1 for width and lower bound marks them as unknown.
    this(name, dir, vhdlType, -1, -1);
  }
  
  /**
   * Constructor with width & lowerbound.
   */
  CachedPort(String name, String dir, String vhdlType, int width, int lowerbound) {
    this.name = name;
    // valueOf needs the exact, case-sensitive name of a Direction constant. Any other name throws
    // IllegalArgumentException, and null throws NullPointerException.
    this.dir = IPort.Direction.valueOf(dir);
    this.vhdlType = vhdlType;
    this.width = width;
    this.lowerbound = lowerbound;
  }

  /**
   * Construct from an IPort.
   */
  public CachedPort(IPort port, boolean isSuperset) {
    name = port.getName();
    dir = port.getDirection();
    
    switch (port.getVhdlType()) {
    
    case STD_LOGIC:
      vhdlType = "std_logic";
      width = 1;
      lowerbound = 0;
      defaultValue = "'0'";
      break;
      
    case STD_LOGIC_VECTOR:
      
      /* 
         A port of std_logic_vector.  All std_logic vectors are of the following
         form [...,...,...]:
  
          [std_logic_vector(n downto 1), std_logic_vector(31 downto 0)]
  
          where the lowerbound => 1 upperbound => n
  
          NB. The upperbound in terms of the rtl float: to work this out use
          actualwidth+(lower-1)
      */

      lowerbound = port.getLowerBound();
      width = port.getWidth();
      // The upper bound is written as width plus (lower - 1). With width 8: lower 0 gives "8-1
      // downto 0", lower 1 gives "8 downto 1", and lower 4 gives "8+3 downto 4".
      int upperAdjust = lowerbound - 1;
      StringBuffer type = new StringBuffer();
      type.append("std_logic_vector(");

      if (isSuperset) {
        // With an expression such as "mem_width" and lower 0, the result is
        // "std_logic_vector(mem_width-1 downto 0)".
        type.append(port.getVhdlWidthExpression());  // this can be an expession like mem_width-1 
      } else {
        type.append(port.getWidth()); 
      }

      if (upperAdjust < 0) {
        // A negative adjustment prints its own minus sign, so no operator is added.
        type.append(upperAdjust);
      } else if (upperAdjust > 0) {
        type.append("+" + upperAdjust);
      }
      // ... else, there is no upperAdjust;  lowerbound is already 0

      type.append(" downto ");
      type.append(lowerbound).append(")");

      vhdlType = type.toString();
      defaultValue = "(others=>'0')";
      break;

    // Unsupported types leave the type and default null, the width 0 and the lower bound -1.
    default:
      // Do nothing, this port is a non supported type, such as void
      break;

    }
  }
  
  public String getName() { return name; }
  public IPort.Direction getDirection() { return dir; }
  public String getVhdlType() { return vhdlType; }
  public String getVhdlDefault() { return defaultValue; }
  public int getWidth() { return width; }
  public int getLowerBound() { return lowerbound; }

  /** lower bound for this port */
  int lowerbound = -1;
  /** width for this port */
  int width;
  /** vhdl type for this port */
  String vhdlType = null;
  /** default value as vhdl */
  String defaultValue = null;
  /** name of the port */
  String name = null;
  /** direction of the port */
  IPort.Direction dir = null;
}
