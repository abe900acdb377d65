package com.torrazo.entity.gen.cache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base class for writing VHDL and Verilog selection files.
 */
abstract class AbstractSelectionFileWriter {
  private File dbDirectory = null;
  private ElementClassCache cache = null;
  private Map<String, CachedParameterStatic> paramStaticMap = null;
  private Collection<ElementClassCache.CacheEntry> variations = null;

  /**
   * Construct a new selection file writer.
   *
   * @param dbDirectory The location where the file is to be written.
   * @param cache The source of the information for the selection file.
   * @param variations A list of accurate variation information for this entity stored by instantiation.
   */
  protected AbstractSelectionFileWriter(File dbDirectory, ElementClassCache cache, Collection<ElementClassCache.CacheEntry> variations) {
    this.dbDirectory = dbDirectory;
    this.cache = cache;
    this.variations = variations;
  }

  /**
   * Obtain the name of the selection file.
   *
   * @param dbDirectory The database directory in which the file would appear.
   * @param entityName The entity name of the selection file.
   * @return The absolute file name of the selection file.
   */
  protected abstract File getSelectionFileName(File dbDirectory, String entityName);

  /**
   * Write the selection file in the case where a superset of ports is to be provided.
   *
   * @param writer An opened and ready-to-write writer.
   * @param ports The port supersets that are to be provided.
   * @param visibleToQuartus Specifies if the file should be readable by Quartus.
   */
  protected abstract void writeSelectionFileSuperSetPortCase(PrintWriter writer, Collection<CachedPort> ports, boolean visibleToQuartus);

  /**
   * Write the selection file in the case of an error, for example when no ports exist.
   *
   * @param writer An opened and ready-to-write writer.
   */
  protected abstract void writeSelectionFileErrorCase(PrintWriter writer);

  /**
   * Return the variations for this entity type.
   */
  protected Collection<ElementClassCache.CacheEntry> getVariations() {
    return variations;
  }

  /**
   * Write the selection file for the entity.
   *
   * @param visibleToQuartus Specifies if the file should be readable by Quartus.
   *
   * @return The newly created selection file.
   */
  public File writeSelectionFile(boolean visibleToQuartus) throws CacheException
  {
    // The name is chosen before the writer is opened, so it is what gets returned.
    File selectionFile = getSelectionFileName(dbDirectory, cache.getEntityName());
    // Closing flushes the buffered writer, and happens whatever the cache lookups below throw.
    try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(selectionFile)))) {
      Collection<CachedParameterStatic> params = cache.getParameterStatics();

      // With no parameters there is only one instantiation, so the first entry's ports are written
      // as they are.
      if (params.isEmpty())
      {
        // If there are no parameters then isSuperset() is not a relevant condition, since there is
        // only 1 instantiation.
        Collection<CachedPort> ports = cache.first().getPorts();
        writeSelectionFileSuperSetPortCase(writer, ports, visibleToQuartus);
      }
      else
      {
        // With parameters, ports are written only when the cache reports a superset; otherwise the
        // error variant of the file is written.
        if (cache.isSuperset())
        {
          // The entity should have parameter-unique params
          Collection<CachedPort> ports = cache.getSupersetPorts();
          writeSelectionFileSuperSetPortCase(writer, ports, visibleToQuartus);
        }
        else
        {
          // Internal error: the instantiations are not parameter-unique.
          writeSelectionFileErrorCase(writer);
        }
      }
    } catch (IOException e) {
      throw new CacheException("Unable to write " + selectionFile + ": " + e.getMessage());
    }
    return selectionFile;
  }

  /** Return the entity name in the cache. */
  protected String getEntityName() {
    return cache.getEntityName();
  }

  /** Return the parameter map to which the String is the uppercase version of the parameter name. */
  protected Map<String, CachedParameterStatic> getParameterStaticMap() {
    // The map is built once, on first use, and kept. Later changes to the cache's parameter
    // statics do not show up in it.
    if (paramStaticMap == null) {
      paramStaticMap = new HashMap<>();
      for (CachedParameterStatic param : cache.getParameterStatics()) {
        // Keys are uppercased, so callers must uppercase names before looking them up. Two names
        // that differ only in case share one key, and the last one wins.
        paramStaticMap.put(param.getName().toUpperCase(), param);
      }
    }
    return paramStaticMap;
  }
}
