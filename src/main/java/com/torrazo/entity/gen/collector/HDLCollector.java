package com.torrazo.entity.gen.collector;

import com.torrazo.entity.gen.cache.CacheManager;
import com.torrazo.entity.gen.cache.ElementClassCache;
import com.torrazo.entity.gen.cache.Instance;
import com.torrazo.entity.gen.util.Message;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.IVersion;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Walks the instantiation hierarchy from one top-level instance, handing each distinct instance to
 * a walker exactly once.
 */
public class HDLCollector {
  
  private File dbDirectory;
  private CacheManager cacheManager;
  
  /**
   * Exception thrown if a cache entry is not found.
   */
  public static class CacheEntryNotFound extends Exception {
    private static final long serialVersionUID = 3699397862309812601L;
    private Instance instance;
    
    public CacheEntryNotFound(Instance instance) {
      this.instance = instance;
    }
    
    public Instance getInstance() {
      return this.instance;
    }
    
    @Override
    public String getMessage() {
      return "JVGen cache entry not found for instance " + instance;
    }
    
  }
  
  /**
   * Interface used to walk the instantiation hierarchy.
   */
  public interface HDLTreeWalker {
    
    /**
     * Call for each node in the tree when it is encountered.
     * 
     * @return the entities instantiated by this node, or null if there are none,
     *         or this node should not be traversed.
     * @throws CacheEntryNotFound
     *           Thrown if the cache entry for this element is not found. The caller can handle
     *           this and continue as appropriate.
     *           
     */
    public Collection<Instance> visitNode(Instance instance, ElementClassCache cache, IMessageLogger logger) throws CacheEntryNotFound;
  }
  
  /**
   * Get the cache entry for the given entity name, version and generics.
   * 
   * @param entityname
   *          to get an instance of.
   * @param version
   *          the version of the instance.
   * @param generics
   *          to the instance.
   * @return an initialized instance if an exact match was located, or null if not found.
   */
  public Instance getInstanceFromCache(
    String entityname, IVersion version, Map<String, String> generics) {
    
    // The family is passed as null, so the lookup is by entity name only.
    ElementClassCache elementCache = this.getCacheForElementClass(entityname, null);
    // Lookup uses the caller's generics merged with the element's defaults, not the map as given.
    Map<String, String> genericsWithDefaults = elementCache.getGenericsWithDefaults(generics);
    
    ElementClassCache.CacheEntry entry = elementCache.find(version, genericsWithDefaults);
    
    if (entry == null) {
      return null;
    }
    
    String instancename = entry.getDecoratedName();
    
    // An entry without a decorated name is reported the same way as no entry at all.
    if (instancename == null) {
      return null;
    }
    
    return new Instance(entityname, instancename);
    
  }
  
  /**
   * Start the traversal of the HDL tree, using a TreeWalker implementation to handle callbacks as
   * the files are traversed.
   * 
   * @param dbDirectory
   *          the cache directory the HDL files are located in.
   * @param walker
   *          the walker.
   * @param toplevel
   *          the instance to start at
   * @param logger
   *          the logger to log to.
   * @throws CacheEntryNotFound
   */
  public static void startWalker(
    File dbDirectory, HDLTreeWalker walker, Instance toplevel, IMessageLogger logger) throws CacheEntryNotFound {
    
    HDLCollector collector = new HDLCollector(dbDirectory);
    collector.start(walker, toplevel, logger);
  }
  
  /**
   * Package-private, so outside this package the collector is built only through startWalker.
   */
  HDLCollector(File dbDirectory) {
    this.dbDirectory = dbDirectory;
    this.cacheManager = CacheManager.create(dbDirectory);
  }
  
  private void start(HDLTreeWalker walker, Instance toplevel, IMessageLogger logger) throws CacheEntryNotFound {
    debugMessage(logger, "Starting traversal for " + toplevel);
    
    // Records every instance already handed to the walker, so shared children and cycles are
    // visited once and the loop ends.
    Set<Instance> visited = new HashSet<Instance>();
    // Insertion order makes this a FIFO queue, giving breadth-first order. Re-adding a queued
    // instance keeps its original position.
    Set<Instance> toVisit = new LinkedHashSet<Instance>();
    toVisit.add(toplevel);
    
    while (!toVisit.isEmpty()) {
      // Takes the oldest queued instance first.
      Instance instance = toVisit.iterator().next();
      toVisit.remove(instance);
      
      // Skip anything we've already visited.
      if (visited.contains(instance)) {
        continue;
      }
      visited.add(instance);
      
      ElementClassCache elementCache = this.getCacheForElementClass(instance.getName(), null);
      
      debugMessage(logger, "Visiting " + instance);
      
      // A CacheEntryNotFound from the walker is not caught here, so it stops the whole traversal
      // and reaches startWalker's caller.
      Collection<Instance> children = walker.visitNode(instance, elementCache, logger);
      
      // Null means the node has no children or should not be descended into.
      if (children != null) {
        toVisit.addAll(children);
      }
    }
    
  }
  
  /**
   * Get the cache for the given element class (specified by name and family).
   * 
   * @param entityname
   *          the entity name.
   * @param family
   *          the family name.
   * @return the cache.
   */
  public ElementClassCache getCacheForElementClass(String entityname, String family) {
    return this.cacheManager.find(entityname, family);
  }
  
  private static void debugMessage(IMessageLogger logger, String message) {
    logger.receiveMessage(Message.createMessage(EMessageLevel.Debug, message));
  }
  
}
