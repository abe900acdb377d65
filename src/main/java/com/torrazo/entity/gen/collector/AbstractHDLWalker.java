package com.torrazo.entity.gen.collector;

import com.torrazo.entity.gen.cache.CacheManager;
import com.torrazo.entity.gen.cache.ElementClassCache;
import com.torrazo.entity.gen.cache.Instance;
import com.torrazo.entity.gen.util.Message;
import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gathers HDL files by type and the instances that need wrappers while the tree is walked.
 * Afterwards it copies the files and writes one selection file per wrapped entity.
 */
public abstract class AbstractHDLWalker implements HDLCollector.HDLTreeWalker {
    /**
     * A java.io.File representing the db directory where Quartus puts its cache files.
     */
    private final File dbDirectory;
    /**
     * Looks up the caches of the entities in the db directory
     */
    private final CacheManager cacheManager;

    /**
     * Collected files, grouped by file type
     */
    private Map<FileType, Set<File>> files = new EnumMap<FileType, Set<File>>(FileType.class);


    /**
     * For each entity name, the list of every instance of that entity which needs a wrapper
     */
    private Map<String, List<Instance>> wrappersRequired = new HashMap<String, List<Instance>>();


    /**
     * Copy A to B using the file channels of the two files.
     *
     * @param in             a java.io.File pointing to an existing HDL file, the source of the copy
     * @param out            the java.io.File for the destination file, created or truncated
     * @param messageLogger
     * @throws java.io.IOException
     */
    protected static void copyFile(File in, File out, IMessageLogger messageLogger) throws IOException {
        messageLogger.receiveMessage(Message.debugMessage("Copying " + in.getPath() + " to " + out.getPath()));
        // Copies the whole source from offset 0. FileOutputStream creates the destination or
        // truncates an existing one. Both channels are closed even when the copy fails.
        try (FileChannel sourceChannel = new FileInputStream(in).getChannel();
             FileChannel destinationChannel = new FileOutputStream(out).getChannel()) {
            sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
        }
    }

    protected AbstractHDLWalker(File dbDirectory) {
        this.dbDirectory = dbDirectory;
        this.cacheManager = CacheManager.create(dbDirectory);
    }

    protected Map<FileType, Set<File>> getFileMap() {
        return files;
    }

    /**
     * LinkedHashSet drops repeated files and keeps insertion order, which becomes the copy order
     * within each type.
     */
    protected void addFile(FileType type, File f) {
        if (!files.containsKey(type)) {
            files.put(type, new LinkedHashSet<File>());
        }
        files.get(type).add(f);
    }

    protected File getCacheDirectory() {
        return dbDirectory;
    }


    /**
     * Null-safe check whether the Map files contains any file of a given FileType.
     *
     * @param type  The key of the specific type of file we are looking for
     * @param files A Map of all files in the class sorted by the Filetype enum
     * @return true iff there are files of this type
     */
    protected static boolean containsFiles(FileType type, Map<FileType, List<String>> files) {
        List<String> list = files.get(type);
        return list != null && !list.isEmpty();
    }


    /**
     * Copy the files we have collected to the File destinationDirectory
     *
     * @param destinationDirectory - A java.io.File representing the directory to put the HDL files in.
     *                             this API will generate this directory for you if it does not yet exist.
     * @throws java.io.IOException
     */
    protected void copyCollectedFiles(File destinationDirectory, IMessageLogger messageLogger) throws IOException {
        if (!destinationDirectory.exists()) {
            destinationDirectory.mkdirs();
        }
        copyHDLFiles(destinationDirectory, messageLogger);
    }

    private void copyHDLFiles(File destinationDirectory, IMessageLogger messageLogger) throws IOException {
        for (Map.Entry<FileType, Set<File>> fileentry : files.entrySet()) {
            for (File source : fileentry.getValue()) {
                // All files land in one directory under their base name, so a later source with
                // the same name replaces an earlier copy.
                File dest = new File(destinationDirectory, source.getName());
                copyFile(source, dest, messageLogger);
            }
        }
    }


    /**
     * Records that the given instance needs a wrapper
     *
     * @param instance
     * @param cache
     */
    protected void addNeedsWrapper(Instance instance, ElementClassCache cache) {
        // Instances are grouped by entity name. The contains check relies on Instance.equals, so
        // an equal instance recorded twice is kept once.
        String entityname = instance.getName();
        if (!wrappersRequired.containsKey(entityname)) {
            wrappersRequired.put(entityname, new LinkedList<Instance>());
        }
        List<Instance> instances = wrappersRequired.get(entityname);
        if (!instances.contains(instance)) {
            instances.add(instance);
        }
    }

    /**
     * Writes one synthesis VHDL selection file per entity name, covering all instances recorded
     * for it. HashMap iteration means the order of the returned files is not fixed.
     */
    protected List<File> writeWrappers(File dest, IMessageLogger messageLogger) {
        List<File> wrappers = new LinkedList<File>();
        for (Map.Entry<String, List<Instance>> entry : wrappersRequired.entrySet()) {
            ElementClassCache cache = cacheManager.find(entry.getKey(), null);
            File wrapper = cache.writeSelectionFile(dest, IModuleGenerateFileSets.EFilesetPurpose.SYNTH_VHDL, true, entry.getValue());
            wrappers.add(wrapper);
        }
        return wrappers;
    }

}
