/*
 * Holds one queued elaboration request: the entity name, version numbers and generics. Equality
 * compares the name, every version number in order and every generic value, while the hash uses
 * only the name, so equal objects always hash alike. getVersion builds an IVersion that exposes
 * only the stored numbers.
 */
package com.torrazo.entity.gen;

import com.torrazo.librarianinterfaces.IVersion;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

class EntityInstance {
  final String entityName;
  private int[] verNums;
  final Map<String, String> generics;
  
  public EntityInstance(String entityName, IVersion version, Map<String, String> generics) {
    this.entityName = entityName;
    // A null version, or one with null numbers, is stored as an empty array, which equals only
    // other empty arrays.
    int[] verNums = null;
    if (version != null) {
      verNums = version.getNumbers();
    }
    if (verNums == null) {
      verNums = new int[0];
    }
    this.verNums = verNums;
    if (generics == null) {
      generics = Collections.emptyMap();
    } else {
      // Kept as a read-only view; a null map becomes an empty one.
      generics = Collections.unmodifiableMap(generics);
    }
    this.generics = generics;

  }
  
  IVersion getVersion() {
    return new Version(); 
  }
  
  @Override
  public int hashCode() {
    return entityName.hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    if (o == null || !o.getClass().equals(this.getClass())) {
      return false;
    }
    EntityInstance other = (EntityInstance) o;
    if (!entityName.equals(other.entityName)) {
      return false;
    }
    if (verNums.length != other.verNums.length) {
      return false;
    }
    for (int i = 0 ; i < verNums.length ; ++i) {
      if (verNums[i] != other.verNums[i]) {
        return false;
      }
    }
    if (generics.size() != other.generics.size()) {
      return false;
    }
    for (String generic : generics.keySet()) {
      if (other.generics.get(generic) == null) {
        return false;
      }
      if (!generics.get(generic).equals(other.generics.get(generic))) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Reads the enclosing object's verNums; the date and all strings are null.
   */
  private class Version implements IVersion {

    public Date getDate() {
      return null;
    }

    public String getLongString() {
      return null;
    }

    @Override
    public int[] getNumbers() {
      return verNums;
    }

    public String getShortString() {
      return null;
    }
    
  }

}
