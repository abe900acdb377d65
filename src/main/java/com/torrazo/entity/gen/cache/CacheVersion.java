package com.torrazo.entity.gen.cache;

import com.torrazo.librarianinterfaces.IVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A class for IP core versions. Currently this is only used by caching.
 */
class CacheVersion implements IVersion {

  /** For serialising to a string. Null version is represented by latest */
  private static final String LATEST = "latest";
  
  /** A static object that compares two IVersions in this system. */
  private static final Comparator<IVersion> comparator = new VersionComparator();
  
  /** components of this version */
  private int[] numbers = null;
  
  /** Convert an IVersion to a String for serialisation. Can be reversed by {@link #deserialiseIVersion(String)}. */
  public static String serialiseIVersion(IVersion v) {
    // Null is written as "latest", and deserialiseIVersion turns "latest" back into null.
    if (v==null) return LATEST; 
    CacheVersion version = new CacheVersion(v);
    return version.toString();
  }
  
  /** Create a new CacheVersion by deserialising from a string. */
  public static IVersion deserialiseIVersion(String s) {
    // s must be non-null. Any other text must be dot-separated integers, or parseInt throws
    // NumberFormatException.
    if (s.equals(LATEST)) return null;
    
    return new CacheVersion(s);
  }

  
  /** Private constructor used by serialiseIVersion(). */
  private CacheVersion(IVersion v) {
    if (v!=null) numbers = v.getNumbers();
    else numbers = new int[0];
  }
  
  /** Private constructor used by deserialiseIVersion(). */
  private CacheVersion(String vString) {
    // StringTokenizer skips empty tokens, so "1..2" gives [1, 2] and an empty string gives no
    // numbers.
    StringTokenizer t = new StringTokenizer(vString, ".");
    List<Integer> numList = new ArrayList<Integer>();
    while (t.hasMoreTokens()) {
      String i = t.nextToken();
      numList.add(Integer.parseInt(i));
    }
    numbers = new int[numList.size()];
    for (int i = 0; i < numbers.length; i++)
      numbers[i] = numList.get(i);
  }

  
  public Date getDate() {
    return null;
  }
  
  public String getLongString() {
    return toString();
  }

  @Override
  public int[] getNumbers() {
    return numbers;
  }

  public String getShortString() {
    return toString();
  }

  /** Returns LATEST if there are no numbers, otherwise the numbers separated by dots. */
  @Override
  public String toString() {
    // Only a null array gives LATEST. An empty array gives an empty string.
    if (getNumbers()==null) return LATEST;
    StringBuilder b = new StringBuilder();
    for (int i : getNumbers()) {
      b.append(i+".");
    }
    // Removes the trailing dot, so [1, 2, 3] gives "1.2.3".
    if (getNumbers().length>0) b.deleteCharAt(b.length()-1);
    return b.toString();
  }
  
  /**
   * Are two versions equal?
   */
  public static boolean equals(IVersion v1, IVersion v2) {
    // Two nulls are equal; a null and a non-null are not.
    if (v1==null || v2==null) {
      if (v1==null && v2==null) return true;
      else return false;
    }
    int[] n1 = v1.getNumbers();
    int[] n2 = v2.getNumbers();
    if (n1==null || n2==null) {
      if (n1==null && n2==null) return true;
      else return false;
    }
    return Arrays.equals(v1.getNumbers(), v2.getNumbers());
  }

  /**
   * @return  static VersionComparator that orders IVersions. For use in a SortedSet
   */
  public static Comparator<IVersion> getComparator() {  
    return comparator;
  }
  
  /** The comparator to use to sort IVersions in this system. */
  private static class VersionComparator implements Comparator<IVersion>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(IVersion v1, IVersion v2) {
      // Unlike equals(), this rejects a null version with NullPointerException.
      int BEFORE = -1, EQUAL = 0, AFTER = 1;
      if (v1!=null && v2!=null) {

        int[] n1 = v1.getNumbers();
        int[] n2 = v2.getNumbers();
        // Components are compared left to right. On an equal prefix the shorter version comes
        // first, so 1.2 sorts before 1.2.0, and the two are never equal.
        for (int i = 0; i < n1.length && i < n2.length; i++) {
          if (n1[i] != n2[i])
            return (n1[i] < n2[i]) ? BEFORE : AFTER;
        }
        if (n1.length==n2.length) return EQUAL;
        else return (n1.length < n2.length) ? BEFORE : AFTER;
      }
      else throw new NullPointerException();
    }

  }
  

}
