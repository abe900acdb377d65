package com.torrazo.entity.gen.cache;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterStatics;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.moduleclassext.IModuleClassSuperset;
import com.torrazo.entityinterfaces.moduleext.IGetFixedHdlName;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.librarianinterfaces.IVersion;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Cache of entity information to maintain data on what the entity hierarchy looks like and what each entity's 
 * port list looks like.
 */
public class ElementClassCache {
    
    
    enum Style {
        SUPERSET, COMPLEX
    };

    private File file;
    private String typeName;
    private String family;
    Map<String, CacheEntry> cache;

    private Map<File, Long> sourceFiles;
    private Map<String, CachedPort> supersetports = null;
    private Collection<CachedParameterStatic> paramStatics;

    private boolean isSuperset;
    private boolean hasFixedHdlName;


    
    /**
     * Create a new cache based on the data in the cache file
     * @param file The element cache XML file
     * @param typeName Type name of the entity
     * @param family The device family we are generating for
     * @return A new cache mirror of the data
     */
    static ElementClassCache create(File file, String typeName, String family) {
        ElementCacheXML.ElementCacheXMLData data = ElementCacheXML.read(file, typeName,
                family);
        // The family kept is the one from the file data, not the family argument.
        return new ElementClassCache(file, typeName, data.family, data.isSuperSet,
                data.hasFixedHdlName, data.cache, data.sourceFiles, data.supersetports,
                data.paramStatics);
    }

    /**
     * Instead use {@link #create(File, String, String)} method
     */
    private ElementClassCache(File file, String typeName, String family,
            boolean isSuperSet, boolean hasFixedHdlName, Map<String, CacheEntry> cache,
            Map<File, Long> sourceFiles, Map<String, CachedPort> supersetports,
            Collection<CachedParameterStatic> paramStatics) {
        this.file = file;
        this.typeName = typeName;
        this.isSuperset = isSuperSet;
        this.hasFixedHdlName = hasFixedHdlName;
        // Maps are kept by reference, so changes made through values() or find alter what write
        // persists.
        this.cache = cache;
        this.family = family;
        this.sourceFiles = sourceFiles;
        this.supersetports = supersetports;
        this.paramStatics = paramStatics;
    }

    void setSourceFiles(Collection<File> newSourceFiles) {
        invalidateIfChanged(newSourceFiles);
    }

    /**
     * Set the cache element ports
     * @param ports The new ports
     */
    void setSupersetPorts(Collection<CachedPort> ports) {
        // null is stored as an empty map, which getSupersetPorts reports as null. Ports are keyed
        // by name, and a later port with the same name replaces the earlier one.
        if(ports == null) {
            supersetports = Collections.emptyMap();
        } else {
            supersetports = new HashMap<>();
            for (CachedPort port : ports) {
                supersetports.put(port.getName(), port);
            }
        }
    }

    void setParameterStatics(Collection<CachedParameterStatic> params) {
        // null is replaced by an empty list so getGenericsWithDefaults can iterate without a
        // check.
        if(params == null) {
            paramStatics = Collections.<CachedParameterStatic>emptyList();
        } else {
            paramStatics = params;
        }
    }

    void setIsSuperset(boolean isSuperset) {
        this.isSuperset = isSuperset;
    }

    /**
     * @return List of all parameter statics associated with the entity
     */
    public Collection<CachedParameterStatic> getParameterStatics() {
        return paramStatics;
    }

    /**
     * @return All supersets ports for the entity
     */
    public Collection<CachedPort> getSupersetPorts() {
        // Both an unset and an empty port map are reported as null, never as an empty collection.
        if(supersetports == null || supersetports.isEmpty()) {
            return null;
        }
        return supersetports.values();
    }
    
    public boolean isSuperset() {
        return isSuperset;
    }

    /**
     * @return Return the family associated with the cache file, which you can only set one.
     */
    public String getFamily() {
        return family;
    }

    /**
     * One or more of the file in the newFiles collection has changed invalidate this cache
     * @param newFiles
     */
    private void invalidateIfChanged(Collection<File> newFiles) {

        // The cache stays valid only if the file count is unchanged and every new file already has
        // a recorded stamp equal to its current one. A file missing from disk reads as stamp 0, so
        // it counts as changed.
        boolean valid = newFiles.size() == sourceFiles.size();
        Map<File, Long> newSourceFiles = new LinkedHashMap<>();
        for (File file : newFiles) {
            long stamp = file.lastModified();
            newSourceFiles.put(file, stamp);
            Long oldStamp = sourceFiles.get(file);
            // oldStamp is unboxed here, so this compares values rather than Long identity.
            // Example: recorded {a=100, b=200} and b now reads 250, so the whole cache is
            // invalidated.
            if (oldStamp != null && oldStamp == stamp) {
                continue;
            }
            valid = false;
        }
        if (!valid) {
            // Stored stamps are replaced only on invalidation. When nothing changed, the previous
            // map is kept as it was.
            sourceFiles = newSourceFiles;

            // Emptying the ports is how an entry is marked stale: isValid and needToGenerate both
            // depend only on an empty port list. Generated files and children are left as they
            // were.
            for (CacheEntry entry : cache.values()) {
                entry.setPorts(Collections.<CachedPort>emptySet());
            }
        }
    }

    /** 
     * Write the single cache file for the entity
     */
    public void write() {
        ElementCacheXML.ElementCacheXMLData data = new ElementCacheXML.ElementCacheXMLData();
        data.cache = cache;
        data.family = family;
        data.isSuperSet = isSuperset;
        data.hasFixedHdlName = hasFixedHdlName;
        data.paramStatics = paramStatics;
        data.sourceFiles = sourceFiles;
        data.supersetports = supersetports;
        data.typename = typeName;
        // Serialises the whole state, every entry included, to the one cache file.
        ElementCacheXML.write(file, data);
    }

    /**
     * Mark this cache as temporary, so its file is not kept for later runs.
     */
    public void setTemporary() {
        file.deleteOnExit();
    }

    /**
     * Find a cache entry that matches the given version and generics in the cache
     * @param version Version matching rules need to match to get a match
     * @param generics Generics value need to match those in the cache
     * @return The cache entry that matches the given information
     */
    public CacheEntry find(IVersion version, Map<String, String> generics) {

        // With no version, the matching entry with the highest version is returned. Otherwise the
        // first matching entry in map iteration order is returned.
        if (version == null) {
            return findLatest(generics);
        }
        for (CacheEntry entry : cache.values()) {
            if (entry.match(version, generics)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Modify the given generics list so that any undefined generics a value their default value.
     * @param generics Generics names and values
     * @return the Generics that have a value for all parameter statics
     */
    public Map<String, String> getGenericsWithDefaults(Map<String, String> generics) {
        Map<String, String> genericsWithDefaults = new HashMap<>();
        for (Map.Entry<String, String> genericEntry : generics.entrySet()) {
            // Caller keys are upper-cased. A caller value always wins, and defaults fill in only
            // names the caller did not give.
            genericsWithDefaults.put(genericEntry.getKey().toUpperCase(), genericEntry.getValue());
        }

        for (CachedParameterStatic staticParam : getParameterStatics()) {
            String name = staticParam.getName().toUpperCase();

            if (!genericsWithDefaults.containsKey(name)) {
                genericsWithDefaults.put(name, staticParam.getDefaultValue());
            }
        }
        return genericsWithDefaults;
    }

    /**
     * Find the entry that matches the generics and is the highest version.
     * @param generics Generic values to match
     * @return The highest version of the cache entry or null of not found.
     */
    private CacheEntry findLatest(Map<String, String> generics) {
        List<CacheEntry> matches = new LinkedList<>();
        for (CacheEntry entry : cache.values()) {
            if (entry.match(null, generics)) {
                matches.add(entry);
            }
        }
        if (matches.isEmpty()) {
            return null;
        }

        // Only entries whose generics match are compared, ordered by CacheVersion's comparator.
        final Comparator<IVersion> compareVersion = CacheVersion.getComparator();
        return Collections.max(matches, new Comparator<CacheEntry>() {
            @Override
            public int compare(CacheEntry o1, CacheEntry o2) {
                return compareVersion.compare(o1.getVersion(), o2.getVersion());
            }
        });
    }

    /**
     * Find a cache entry with the specific decorated name
     * @param decoratedName
     * @return Return the cache entry for the decorated name
     */
    public CacheEntry find(String decoratedName) {
        return cache.get(decoratedName);
    }

    /**
     * @return All cache entries
     */
    public Collection<CacheEntry> values() {
        return cache.values();
    }

    /**
     * @return the first cache entry in the cache
     */
    public CacheEntry first() {
        // Requires at least one entry; on an empty cache the iterator throws
        // NoSuchElementException.
        return cache.values().iterator().next();
    }

    /**
     * Add a cache entry
     * @param version
     * @param generics
     * @param decoratedName
     * @return The new cache entry
     */
    public CacheEntry add(IVersion version, Map<String, String> generics,
            String decoratedName) {
        // New entries start with no ports, so they read as invalid and needToGenerate is true
        // until recordGenerationInformation fills them in.
        CacheEntry entry = new CacheEntry(version, decoratedName, generics, Collections
                .<CachedPort> emptyList(), Collections.<FileType, List<String>> emptyMap(),
                Collections.<Instance> emptySet());
        cache.put(decoratedName, entry);
        return entry;
    }

    /**
     * Check to see if the given instance needs to generate files, which is the case when its
     * cache entry has no ports.
     * @param instance
     * @return true if the instance generation region needs to execute.
     */
    public boolean needToGenerate(IModule instance) {
        // True for a new entry, or for one emptied because source or generated files changed.
        return getDecoratedNameCache(instance).getPorts().isEmpty();
    }

    /**
     * A specific cache entry for a given decorated name, version and generics list matches this
     * entry.
     */
    public static class CacheEntry {
        private IVersion version;
        private String decoratedName;
        private Map<String, String> generics;
        private Collection<CachedPort> ports;
        private Map<FileType, List<String>> generatedFiles;
        private Set<Instance> instantiatedDecoratedChildren;

        /**
         * Create a new cache entry with the values.
         * @param version
         * @param decoratedName
         * @param generics
         * @param ports
         * @param generatedFiles
         * @param instantiatedDecoratedChildren
         */
        public CacheEntry(IVersion version, String decoratedName,
                Map<String, String> generics, Collection<CachedPort> ports,
                Map<FileType, List<String>> generatedFiles,
                Set<Instance> instantiatedDecoratedChildren) {
            this.version = version;
            this.decoratedName = decoratedName;
            // Keys are stored in upper case so lookups by name ignore case, and insertion order is
            // kept.
            this.generics = new LinkedHashMap<>(generics.size());
            for (Map.Entry<String, String> entry : generics.entrySet()) {
                this.generics.put(entry.getKey().toUpperCase(), entry.getValue());
            }
            this.ports = ports;
            this.generatedFiles = generatedFiles;
            this.instantiatedDecoratedChildren = instantiatedDecoratedChildren;
        }

        /**
         * @param otherVersion Version to match with this entry
         * @param otherGenerics Generics list to use for the match
         * @return True of the entry matches the version and generics.
         */
        public boolean match(IVersion otherVersion, Map<String, String> otherGenerics) {
            // A null version matches any version; findLatest depends on this.
            if ((otherVersion != null) && !CacheVersion.equals(version, otherVersion)) {
                return false;
            }
            // Equal sizes plus every other key being present means the key sets are equal. Names
            // match without regard to case because stored keys are upper case. Values must match
            // exactly, including case.
            if (generics.size() != otherGenerics.size()) {
                return false;
            }
            for (Map.Entry<String, String> entry : otherGenerics.entrySet()) {
                String genericName = entry.getKey();
                if (!generics.containsKey(genericName.toUpperCase())) {
                    return false;
                }
                String value = generics.get(genericName.toUpperCase());
                String otherValue = entry.getValue();
                if (!value.equals(otherValue)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Mark the cache invalid if we can't find one of the generated files.
         * @param dbDir Directory to generate files into.
         */
        public void invalidateIfDeleted(File dbDir) {
            boolean valid = true;

            for (Map.Entry<FileType, List<String>> entry : generatedFiles.entrySet()) {
                for (String name : entry.getValue()) {
                    File file = new File(dbDir, name);

                    // Every listed file is checked relative to dbDir, and one missing file is
                    // enough to invalidate. An entry with no generated files stays valid.
                    if (!file.isFile()) {
                        valid = false;
                    }
                }
            }

            if (!valid) {
                setPorts(Collections.<CachedPort>emptySet());
            }
        }

        public String getDecoratedName() {
            return decoratedName;
        }

        /**
         * @return true if the cache entry is valid
         */
        public boolean isValid() {
            // Validity is defined solely by a non-empty port list. Emptying the ports is the
            // invalidation mechanism used throughout this class.
            return !ports.isEmpty();
        }

        public Map<String, String> getGenerics() {
            return generics;
        }

        void setPorts(Set<CachedPort> ports) {
            this.ports = ports;
        }

        public Collection<CachedPort> getPorts() {
            return ports;
        }

        public void setGeneratedFiles(Map<FileType, List<String>> generatedFiles) {
            this.generatedFiles = generatedFiles;
        }

        public Map<FileType, List<String>> getGeneratedFiles() {
            return generatedFiles;
        }

        public void setInstantiatedChildren(Set<Instance> instantiatedDecoratedChildren) {
            this.instantiatedDecoratedChildren = instantiatedDecoratedChildren;
        }

        public Set<Instance> getInstantiatedChildren() {
            return instantiatedDecoratedChildren;
        }

        public IVersion getVersion() {
            return version;
        }
    }

    public String getEntityName() {
        return typeName;
    }


    /**
     * Given a specific instance find matching cache element entry matching the version and generics value
     * and retrieve the decorated name. If no cache entry exists and one is created.
     * @param instance
     * @return the cache entry for a instance.
     */
    public CacheEntry getDecoratedNameCache(IModule instance) {

        IElementClass<IModule> elementClass = instance.getElementClass();

        Collection<IParameterStatics> parameters = elementClass.getParameterStatics();

        Map<String, String> generics = new LinkedHashMap<>(parameters.size());
        for (IParameterStatics<?> param : parameters) {
            String paramName = param.getName();
            IParameterHDLPresence presenceExt =
                    (IParameterHDLPresence) param
                            .getExtension(IParameterHDLPresence.class);
            // A parameter without the presence extension is always included. One that declares it
            // does not affect generated files is left out, so instances that differ only in such
            // values share one entry.
            if (presenceExt != null && !presenceExt.isAffectsGeneratedFiles()) {
                continue;
            }
            generics.put(paramName.toUpperCase(), instance.getValueString(paramName));

        }

        // Once any instance reports a fixed HDL name, the flag stays true here and is persisted by
        // write. It then suppresses the all-variations selection file.
        if (instanceHasFixedHdlName(instance)) {
            hasFixedHdlName = true;
        }

        IVersion version = elementClass.getVersion();
        CacheEntry entry = find(version, generics);
        if (entry == null) {
            String entityName = elementClass.getName();
            String decoratedName = generateUniqueEntityName(entityName, generics);
            entry = add(version, generics, decoratedName);

            // Persist the new entry.
            write();
        } else {
            // Existing entries are re-checked against generated files in the cache file's
            // directory. If any file is gone the entry is emptied and needToGenerate becomes true.
            entry.invalidateIfDeleted(file.getParentFile());
        }
        return entry;
    }

    /**
     * Does the instance have the IGetFixedHdlName extension
     * @param instance
     * @return true if we have that extension and a non null HDL name
     */
    private static boolean instanceHasFixedHdlName(IModule instance) {
        IGetFixedHdlName fixedExt =
                (IGetFixedHdlName) instance.getExtension(IGetFixedHdlName.class);
        if (fixedExt == null) {
            return false;
        }

        String fixedName = fixedExt.getFixedHdlName();
        if (fixedName == null) {
            return false;
        }
        return true;
    }

    /**
     * Generate a decorated name that is unique for a entity, version and generics.
     * @param entityName Name of the entity
     * @param generics A list of generic names and values
     * @return The decorated name
     */
    private String generateUniqueEntityName(String entityName,
            Map<String, String> generics) {
        // With no generics the name is entityName + "_GN" and carries no hash or clash suffix.
        if (generics.isEmpty()) {
            return entityName + "_GN";
        }

        String baseDecoratedName = entityName + "_GN" + generateMD5(entityName, generics);

        // Make sure no name clashes exist
        String decoratedName = baseDecoratedName;
        // Tries the base name, then base_0, base_1 and so on, until no entry already uses that
        // decorated name.
        for (int i = 0; find(decoratedName) != null; decoratedName =
                baseDecoratedName + "_" + i++)
            ;
        return decoratedName;
    }

    /**
     * @param entityName
     * @param generics
     * @return the MD5 hash value
     */
    static String generateMD5(String entityName, Map<String, String> generics) {
        // The hash input is the entity name followed by Map.toString of the generics, so entry
        // order matters. "fifo" with {WIDTH=8, DEPTH=16} hashes "fifo{WIDTH=8, DEPTH=16}", which
        // differs from the same pairs in the other order. Callers build the map in parameter
        // statics order.
        String internalName = entityName + generics.toString();
        return Base32Encoder.base32MD5(internalName);
    }

    /**
     * Record information about a specific version of a entity that is generated
     * @param instance Instance that is being used for the generation
     */
    public void recordGenerationInformation(IModule instance,
            Set<Instance> instantiatedChildren, Map<FileType, List<String>> generatedFiles) {

        // get the cache entry.
        CacheEntry entry = getDecoratedNameCache(instance);
        entry.setInstantiatedChildren(instantiatedChildren);
        entry.setGeneratedFiles(generatedFiles);

        Collection<IPort> ports = getModulePortList(instance);
        // Instance ports are recorded as non-superset ports, sorted and unique by name.
        entry.setPorts(convertPortList(ports, false));

        IElementClass<IModule> elementClass = instance.getElementClass();

        // recordEntityInformation() will alter the cache update occurred but does not update the
        // cache so do that again. Although it might be better to move this inside record entity
        // information.
        recordEntityInformation(elementClass);
        // Persists the entry's ports, files and children together with the refreshed superset
        // ports and parameter statics.
        write();
    }

    /**
     * Given the IPSElementClass verify the superset information for this class matches.
     * @param entity The element associated with this cache
     */
    private void recordEntityInformation(IElementClass<IModule> entity) {
        Collection<CachedPort> ports = null;

        // Only reached after getDecoratedNameCache has found or added an entry, so first() has
        // something to return. With no parameters, that entry's ports serve as the superset.
        if (entity.getParameterStatics().isEmpty()) {
            // no generics mean port list is the same for all instances
            ports = first().getPorts();
        } else {
            // generics mean that each instance can have a different list of ports so we would want
            // to use this
            // method to find the superset ports if possible
            IModuleClassSuperset superset =
                    (IModuleClassSuperset) entity
                            .getExtension(IModuleClassSuperset.class);
            if (superset != null) {
                Collection<IPort> supersetPorts = superset.getSupersetPorts();
                if (supersetPorts != null) {
                    ports = convertPortList(supersetPorts, true);
                }
            }
        }

        // When no superset ports are found, the flag is cleared but previously stored superset
        // ports stay in place.
        if (ports != null) {
            setIsSuperset(true);
            setSupersetPorts(ports);
        } else {
            setIsSuperset(false);
        }

        // retrieve the parameters for the class that will be used for generation and determining
        // variation.
        Collection<CachedParameterStatic> params = new LinkedList<>();
        Collection<IParameterStatics> entityParameters = entity.getParameterStatics();
        for (IParameterStatics<?> param : entityParameters) {
            // Names are stored in upper case to line up with the upper-cased generics keys.
            String name = param.getName().toUpperCase();
            String defaultValue = param.getDefaultValueString();
            // Parameters without the HDL type extension are recorded as STRING generics.
            IParameterHDLType.VHDLGenericType type = IParameterHDLType.VHDLGenericType.STRING;
            if (param.hasExtension(IParameterHDLType.class)) {
                IParameterHDLType paramTypeExt =
                        (IParameterHDLType) param.getExtension(IParameterHDLType.class);
                type = paramTypeExt.getParameterHDLType();
            }
            params.add(new CachedParameterStatic(name, defaultValue, type));
        }
        setParameterStatics(params);
    }

    /**
     * Convert the ports for a element class into a set of cached ports.
     * @param portList The port list to convert.
     * @param isSuperset Indicates this port list is a superset.
     * @return A set of cache ports that is unique based on naming and is sorted.
     */
    static Set<CachedPort> convertPortList(Collection<IPort> portList, boolean isSuperset) {
        // Ordered and deduplicated by port name only. When two ports share a name, the first one
        // added is kept and later ones are dropped.
        TreeSet<CachedPort> ports = new TreeSet<>(new Comparator<CachedPort>() {
            @Override
            public int compare(CachedPort o1, CachedPort o2) {
                return o1.getName().compareTo(o2.getName());
            }});

        for (IPort port : portList) {
            ports.add(new CachedPort(port, isSuperset));
        }
        return ports;
    }

    /**
     * Get a non-conditional list of ports for the instance.
     * @param instance the instance whose ports are collected.
     * @return A collection of ports for the instance. 
     */
    static Collection<IPort> getModulePortList(IModule instance) {
        Collection<IConnectionPoint> cps = instance.getConnectionPoints();
        // A null or empty connection point list yields an empty collection, never null.
        if (cps == null || cps.isEmpty()) {
            return Collections.<IPort> emptySet();
        }
        // Keyed by port name, so a same-named port from a later connection point replaces an
        // earlier one. The result comes out sorted by name.
        Map<String, IPort> portList = new TreeMap<>();
        for (IConnectionPoint cp : cps) {
            Collection<IPort> ports = cp.getPorts();
            if (ports != null) {
                for (IPort port : ports) {
                    portList.put(port.getName(), port);
                }
            }
        }
        return portList.values();
    }

    /**
     * Write the selection file for the given variations.
     */
    public File writeSelectionFile(File dbDirectory,
            IModuleGenerateFileSets.EFilesetPurpose purpose, boolean visibleToQuartus,
            Collection<Instance> variations) {
        Collection<CacheEntry> variationsCache = new LinkedList<>();
        for (Instance instance : variations) {
            variationsCache.add(find(instance.getDecoratedName()));
        }

        return writeSelectionFileInternal(dbDirectory, purpose, visibleToQuartus,
                variationsCache);
    }

    /**
     * Write the selection file for the specific variations.
     * @param dbDirectory
     * @param purpose
     * @param visibleToQuartus
     * @param variations
     * @return the written selection file.
     */
    private File writeSelectionFileInternal(File dbDirectory,
            IModuleGenerateFileSets.EFilesetPurpose purpose, boolean visibleToQuartus,
            Collection<CacheEntry> variations) {
        AbstractSelectionFileWriter selectionFileWriter =
                new VHDLSelectionFileWriter(dbDirectory, this, variations);

        return selectionFileWriter.writeSelectionFile(visibleToQuartus);
    }

    /**
     * Write a selection file that encodes all of the cached variations for the entity.
     *
     * @param dbDirectory The directory to compute the selection file
     * @param purpose     Are the files used for synthesis or simulation
     * @param visibleToQuartus Should quartus be aware of the files. If not only the HDL simulator knows
     */
    public void writeSelectionFile(File dbDirectory,
            IModuleGenerateFileSets.EFilesetPurpose purpose, boolean visibleToQuartus) {

        /**
         * No selection file is written for entities with a fixed HDL name.
         */
        if (hasFixedHdlName) {
            return;
        }
        writeSelectionFileInternal(dbDirectory, purpose, visibleToQuartus, values());
    }

    /**
     * Return the decorated name for the specific instance.
     * @param instance
     * @return Decorated name for the specific instance
     */
    public String getDecoratedName(IModule instance) {
        return getDecoratedNameCache(instance).getDecoratedName();
    }

}
