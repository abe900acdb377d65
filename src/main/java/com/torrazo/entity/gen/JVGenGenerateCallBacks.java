package com.torrazo.entity.gen;

import com.torrazo.entity.gen.cache.CacheManager;
import com.torrazo.entity.gen.cache.ElementClassCache;
import com.torrazo.entity.gen.cache.Instance;
import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IParameterStatics;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IGetFixedHdlName;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the callbacks from IGenerate to the QuartusSynthLink class (which simply passes the callbacks to Java).
 * 
 * This manages the output streams - in particular moving the generated file to the correct location only if generation succeeds. 
 * 
 */
public class JVGenGenerateCallBacks implements IGenerateCallbacks {

    /**
     * Link that receives registered names, files, child entities and child requests.
     */
    private final IElaboratorCallbacks baseLink;
    private final File filesetDir;
    private final CacheManager cacheManager;
    private String outputName;
    /**
     * Only FILESET outputs are recorded, as leaf names keyed by file type; a null type is filed
     * under OTHER.
     */
    private Map<FileType, List<String>> generatedFiles;
    private List<OutputStream> streamsToClose;
    /**
     * Maps each temporary .gen_tmp file to the final path it replaces in renameIntoPlace().
     */
    private Map<File, File> filesToRename;
    final private File reportDir;
    final private File donatedDir;
    /**
     * Built as a LinkedHashSet, so iteration follows the order in which children were first
     * requested.
     */
    private HashSet<IElementClass<IModule>> elementClassesUsed;
    private HashSet<Instance> instantiatedDecoratedChildren;
    /**
     * A module that calls getGeneratedModuleName(IModule) is sometimes calling
     * on a module that does not exist in the librarian. This could occur when
     * the generate() method is first called on the module or when a generate()
     * method proactively calls this method on a module it desires to
     * instantiate but that is not built into the DUT.
     */
    private Set<NamedModule> legacyChildren;
    private String deviceFamily;

	public void setOutputName(String outputName) {
        this.outputName = outputName;
    }
    

    public JVGenGenerateCallBacks(IElaboratorCallbacks baselink, String deviceFamily, File filesetDir, CacheManager cacheManager, File reportDir, File donatedDir) {
        baseLink = baselink;
        this.filesetDir = filesetDir;
        this.cacheManager = cacheManager;
        this.reportDir = reportDir;
        this.donatedDir = donatedDir;
        generatedFiles = new HashMap<FileType, List<String>>();
        this.deviceFamily = deviceFamily;
        
        streamsToClose = new LinkedList<OutputStream>();
        filesToRename = new HashMap<File, File>();
        elementClassesUsed = new LinkedHashSet<IElementClass<IModule>>();
        instantiatedDecoratedChildren = new LinkedHashSet<Instance>();
        legacyChildren = new LinkedHashSet<NamedModule>();
	}

    /**
     * Do not rename any completed files - called by the caller if the
     * generation has not been completed successfully. 
     * 
     */
    public void flush()
    {
        // Close all streams.
        for (OutputStream os: streamsToClose)
        {
            // A failed close is ignored so that the remaining streams still get closed.
            try
            {
                os.close();
            } catch (IOException e)
            {
            }
        }
        streamsToClose.clear();
    }

    /**
     * 
     * Move the files into place after completion of a successful generation
     * 
     */
    public void renameIntoPlace()
    {
        // Keys are the temporary files; the final paths were already deleted when their streams
        // were opened.
        for (File fromFile : filesToRename.keySet())
        {
            fromFile.renameTo(filesToRename.get(fromFile));
        }
        filesToRename.clear();
    }

    @Override
    public OutputStream getOutputStream(String leafName, FileType type, FileCategory category) throws IOException
    {
        File dir;
        // Categories other than these three get a stream that discards every byte, so callers can
        // write without checking the category.
        switch (category)
        {
        case FILESET:
            dir = filesetDir;
            break;
        case REPORT:
            dir = reportDir;
            break;
        case DEFAULT_DONATED:
            dir = donatedDir;
            break;
        default:
            // We do not handle other categories
            return new NullOutputStream();
        }
        File file = new File(dir, leafName);

        if (type == null)
            type = FileType.OTHER;
        if (category == FileCategory.FILESET)
        {
            // The name is recorded as soon as the stream is opened, while the content still sits
            // in the temporary file.
            if (!generatedFiles.containsKey(type))
                generatedFiles.put(type, new ArrayList<String>());
            generatedFiles.get(type).add(leafName);
        }

        if (category == FileCategory.DEFAULT_DONATED && file.exists())
        {
            // We'll use the donated one instead.
            return new NullOutputStream();
        }

        // Write fileset files to a .gen_tmp file; they are moved into place by renameIntoPlace().
        if (category == FileCategory.FILESET)
        {
            // The old output is removed first, so a generation that is never renamed into place
            // leaves no stale file. For example, "top.v" is written as "top.v.gen_tmp".
            file.delete();
            File tmpFile = new File(dir, leafName + ".gen_tmp");
            filesToRename.put(tmpFile, file);
            file = tmpFile;
        }
        // Creates the target directory, including any subdirectories that leafName itself
        // contains.
        file.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(file);
        // Kept so that flush() can close it.
        streamsToClose.add(os);
        return os;

    }

	public void registerFiles(Collection<File> hdlFiles)
	{
		List<String> names = new ArrayList<String>(hdlFiles.size());
		for (File file: hdlFiles)
		{
			names.add(file.getAbsolutePath());
		}
		baseLink.registerFiles(names.toArray(new String[names.size()]));
	}

    public void registerName(String hdlName, String instName, File file, int line)
    {
        baseLink.registerName(hdlName, instName, file.getAbsolutePath(), line);
    }
    
    public IInstantiationInfo triggerChildInstantiation(IModule module,
            FileType language) {

        // Computing the name has side effects: it records the element class, and it may register
        // the child with the link.
        String decoratedName = getChildTypeName(module);
        return new JVGenInstantiationInfo(decoratedName, module);
    }

    /**
     * Return the HDL name to use for the child module.
     */
    private String getChildTypeName(IModule instance) {
        //3 possible ways we have arrived here:
        // Case A.
        //   If this child has no extensions, then we'll have to get its name from QuartusLink.
        // Case B.
        //   If this child has an IModuleGenerateFileSets, then we will have to decorate the name.
        //   This has some legacy implications since there was a way of translating the HDL name
        //   of a child's suport files which may get in the way of the decorator, when that is present.
        //   In this case we store the module for some legacy support.
        // Case C.
        //   If the generate method is generating a proxy entity to proactively instantiate,
        //   a component that is built into a DUT, then the instance name must be shared.
        //   In this case we can use the getFixedHdlName method while still 
        //   supporting generics on the instantiation.

        //Set for return
        String decoratedChildName;

        IElementClass<IModule> elementClass = instance.getElementClass();
        String childName = elementClass.getName();
        
        decoratedChildName = childName;
        // Recorded for every child, including those that return early through the legacy path.
        elementClassesUsed.add(elementClass);
        
        //Determine which case we are dealing with.
        boolean needDecorate = true;
        boolean  storeAsChildEntity = true; //Used to sync with the Cases above.

        //Does the child's factory have a fixed name? (i.e. not decorated)
        boolean hasFixedName = false;
        // A non-null fixed name replaces decoration entirely.
        IGetFixedHdlName getFixed = (IGetFixedHdlName) instance.getExtension(IGetFixedHdlName.class);
        if (getFixed != null) {
            String fixedName = getFixed.getFixedHdlName();
            if (fixedName != null) {
                //Case C: Yes, the name is fixed
                decoratedChildName = fixedName;
                needDecorate = false;
                storeAsChildEntity = true; //This instance name is known to Quartus.
                hasFixedName = true;
            }
        }

        // Does this child's factory create entities that have file sets?
        boolean hasFileSets = instance.hasExtension(IModuleGenerateFileSets.class);

        //   !hasFixedName   : Case A
        //   !hasFileSets    : Case B
        if (!hasFileSets && !hasFixedName) {
            //We have to support getGeneratedModuleName.
            decoratedChildName = outputName + "_" + instance.getName();
            //Save for other client methods (legacy support):
            legacyChildren.add(new NamedModule(decoratedChildName, instance));
            // Legacy children skip the cache, child-entity registration and notifyChildRequest.
            // For example, output "top" and instance "u0" give "top_u0".
            return decoratedChildName;
        }

        // True only when every source file is a jar. A class with no source files also counts as
        // true.
        boolean librarianLookup = needsLibrarianLookup(elementClass);

        //If we will send this to the librarian and elaborate from there, Quartus will 
        //know the final name regardless of needDecorate.  However, if we don't we don't.
        //
        // Support optimizing out decoration if the named module 
        // 1) accepts no parameters and
        // 2) has no ports that depend on parameters.         
        if (!librarianLookup) {
            // Decoration is dropped when the class takes no parameters or has a superset port
            // list, because then every instance shares one HDL entity.
            if (needDecorate
                    && elementClass.getParameterStatics().isEmpty()) {
                needDecorate = false;
            }

            if (needDecorate
                    && QuartusSynthLink
                            .getSupersetPortList(elementClass) != null) {
                needDecorate = false;
            }
        }

        // The decorated name is looked up even when it is not returned, because it is stored in
        // instantiatedDecoratedChildren.
        ElementClassCache decorate = cacheManager.find(elementClass,deviceFamily);
        String childDecoratedName = decorate.getDecoratedNameCache(instance)
                .getDecoratedName();

        if (needDecorate) {
            //Register the decorated name so it can be recognized when elaboration is forced.
            decoratedChildName = childDecoratedName;
            baseLink.registerChildEntity(childName, decoratedChildName);
        }
        // storeAsChildEntity is never set to false, so every child reaching here is stored with
        // its decorated name, even if the returned name is fixed or undecorated.
        if (storeAsChildEntity) {
            instantiatedDecoratedChildren.add(new Instance(childName,
                    childDecoratedName));
        }

        // Collect generics.
        Map<String, String> allGenerics = new HashMap<String, String>();
        // Keys are upper-cased so that the lookup below ignores case; "width" and "WIDTH" map to
        // one entry.
        for (IParameterDescriptor<?> param : nonNull(instance.getParameterDescriptors())) {
            allGenerics.put(param.getName().toUpperCase(), instance
                    .getValueString(param.getName()));
        }

        // Filter generics to the ones that actually affect generation.
        // IParameterHDLPresence presenceExt.isAffectsGeneratedFiles()
        Map<String, String> genericsAffect = new HashMap<String, String>();
        // A parameter without IParameterHDLPresence counts as affecting generation. One with no
        // value on the instance is left out. The kept keys use the class's own spelling.
        for (IParameterStatics<?> param : nonNull(elementClass.getParameterStatics())) {
            boolean affectsGeneration = true;
            IParameterHDLPresence presenceExt = (IParameterHDLPresence) param
                    .getExtension(IParameterHDLPresence.class);
            if (presenceExt != null) {
                affectsGeneration = presenceExt.isAffectsGeneratedFiles();
            }
            if (affectsGeneration) {
                String paramName = param.getName();
                String value = allGenerics.get(paramName.toUpperCase());
                if (value != null) {
                    genericsAffect.put(paramName, value);
                }
            }
        }

        // The last argument is true when the child will be elaborated by name, either through the
        // librarian or under its decorated name.
        baseLink.notifyChildRequest(childName, elementClass.getVersion(),
                genericsAffect, librarianLookup || needDecorate);
        
        return decoratedChildName;
       
    }

    /**
     * Treats a null collection as empty.
     */
    private <T> Collection<T> nonNull(Collection<T> collection) {
        if (collection != null) {
            return collection;
        }
        return Collections.emptyList();
    }


    /**
     * Returns the live set, not a copy.
     */
    public HashSet<Instance> getInstantiatedDecoratedChildren() {
        return instantiatedDecoratedChildren;
    }


    public Map<FileType, List<String>> getGeneratedFiles() {
        return generatedFiles;
    }

    /**
     * Returns a list if the element classes requested through the
     * getChildTypeName call.
     */
    public Collection<IElementClass<IModule>> getElementClassesUsed() {
        return elementClassesUsed;
    }

    /**
     * If all jars then return true.  Jar files get requested throuh the Librarian.
     */
    private boolean needsLibrarianLookup(IElementClass<IModule> elementClass) {
        Collection<File> sourceFiles = elementClass.getSourceFiles();
        if (sourceFiles == null) {
            sourceFiles = Collections.emptyList();
        }

        for (File sourceFile : sourceFiles) {
            if (!sourceFile.getPath().toLowerCase().endsWith(".jar")) {
                // One file is not a jar
                return false;
            }
        }
        return true;
    }


    /**
     * Accepts and discards all output.
     */
    private static class NullOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
        }
    }

    /**
     * A module and a name.  Easier than a two tuple.
     */
    public class NamedModule {
        private final String name;
        private final IModule module;
        
        public NamedModule(String name, IModule module) {
            // Rejects nulls here, so name is never null afterwards.
            if (name == null || module == null) {
                throw new NullPointerException();
            }
            this.name = name;
            this.module = module;
        }
        
        public String getName() {
            return name;
        }
        
        public IModule getModule() {
            return module;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            NamedModule other = (NamedModule) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }
        
        
    }

    /**
     * Get a legacy module.
     * 
     * A legacy module is a module that getGeneratedModuleName was called on.
     * This probably only happens when a generate() method calls this on a child
     * element. If the child element never calls its own generate() method then
     * the element class will not be defined and this will be a local component.
     * Otherwise, it will be something about to be put in the Librarian or it
     * will already exist in the Librarian.
     * 
     * @return - null if no module exists.
     */
    public NamedModule getLegacyModule() {
       // Removes and returns entries in insertion order, so repeated calls drain the set first in,
       // first out.
       if (legacyChildren.isEmpty()) {
            return null;
        } else {
            NamedModule first = legacyChildren.iterator().next();
            legacyChildren.remove(first);
            return first;
        }
    }

}
