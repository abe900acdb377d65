package com.torrazo.entity.gen.cache;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache manager is an object managing all the {@link ElementClassCache} for one database directory.
 * Only one cache manager should be constructed for each database directory.
 * The manager should be constructed using the static factory, not the constructor.
 * 
 * This class is functional but not thread safe.
 */
public final class CacheManager {

  /** Make a new CacheManager, this is the only (static) way to create it.
   *  @param dbDir the xml database directory relative to which the cache files will be stored.
   * */
  public static CacheManager create(File dbDir) {
    // The constructor is private, so this factory is the only way to get an instance.
    return new CacheManager(dbDir);
  }

  /**
   * Finds all the cache objects for an IElementClass. This is the main
   * method of this class. <b>Public, for external use.
   * 
   * @param elementClass
   *          the class for which the cache file is required.
   */
  public ElementClassCache find(IElementClass<IModule> elementClass, String family)
  {
    return find(elementClass, family, null);
  }

  /**
   * Finds all the cache objects for an IElementClass. This is the main
   * method of this class. Optional source files can also be set into cache
   * for virtual sources. <b>Public only, for external use.
   * 
   * @param elementClass
   *          the class for which the cache file is required.
   * @param sourceFiles
   *          the list of source files for this element class, null if not known.
   */
  public ElementClassCache find(IElementClass<IModule> elementClass, String family, Collection<File> sourceFiles)
  {
    return find(elementClass.getName(), family, sourceFiles);
  }

  /**
   * Finds all the cache objects for an string representation of an IElementClass. 
   * This is the main method of this class. Used where elementClass has been 
   * serialised to a string.
   * 
   * @param typeName
   *          the class for which the cache file is required.
   * @param family
   *          the family for which a processed file is being requested
   */
  public ElementClassCache find(String typeName, String family)
  {
    return find(typeName, family, null);
  }

  /**
   * Finds all the cache objects for an string representation of an IElementClass. Optional source files can also be set into 
   * cache for virtual sources.
   * This is the main method of this class. Used where elementClass has been 
   * serialised to a string.
   * 
   * @param typeName
   *          the class for which the cache file is required.
   * @param family
   *          the family for which a processed file is being requested
   * @param sourceFiles
   */
  public ElementClassCache find(String typeName, String family, Collection<File> sourceFiles)
  {
    // The map is keyed by type name only. The family is not part of the key.
    ElementClassCache dec = existing.get(typeName);
    // A null family never counts as a change, so it reuses whatever cache is stored. A different
    // non-null family triggers a new cache.
    boolean differentFamilyRequested = (dec != null && family != null && !family.equals(dec.getFamily())); 
    if (dec==null || differentFamilyRequested)
    {
      // The new cache replaces the stored entry, so only one family per type name is held at a
      // time.
      dec = ElementClassCache.create(cacheInternalFileName(dbDir,typeName), typeName, family);
      existing.put(typeName, dec);
    }
    // Null leaves any source files set earlier in place. A non-null collection replaces them, even
    // on a reused cache.
    if (sourceFiles!=null)
    {
      dec.setSourceFiles(sourceFiles);
    }
    return dec;
  }
  
  /**
   * Constructs the full file path to a file used for an internal cache.
   * 
   * @param dbDir directory where the caches are stored
   * @param typeName element class name whose cache we're creating
   * @return full path to a file used for an internal cache.
   */
  public static File cacheInternalFileName(File dbDir, String typeName) {
    // The type name is used directly as the file name. For example, type "foo" in directory "db"
    // gives "db/foo.jvgen_cache.xml".
    return new File(dbDir, typeName + ".jvgen_cache.xml");
  }

  private CacheManager(File dbDir) {
    this.dbDir = dbDir;
  }

  /** the list of all ElementClassCaches that have been found. Not complete, just caches we have used. */
  private Map<String, ElementClassCache> existing = new HashMap<String, ElementClassCache>();
  
  /** The location for which the cache files are stored. */
  private File dbDir = null;
}
