package com.torrazo.entity.gen;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleclassext.IModuleClassGetChildDependencies;
import com.torrazo.entityinterfaces.moduleclassext.IModuleClassLocationInfo;
import com.torrazo.entityinterfaces.moduleclassext.IModuleClassSuperset;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopclibrary.conan.Conan;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcplatform.librarian.LibrarianUtils;
import com.torrazo.version.AlteraVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Implementation of IJvgenGenerate that interfaces to a Quartus synthesis tool.
 */
public class QuartusSynthLink implements IJvgenGenerate
{
   /**
    * Null when the librarian could not be built; analyse then reports whyNoLibrarian, or a generic
    * message when that is null.
    */
   private final JVGenLibrarian jvgenLibrarian;
   private Throwable whyNoLibrarian;
   private final File quartusRootDir;
   private final File projectDir;
   private final IQuartusLink baseLink;
   /**
    * Passed to each new Elaborator on every elaborate call.
    */
   private boolean forceFullRecursion = false;
   /**
    * True only for the constructor that takes a priming card.
    */
   private final boolean liveGeneration;

   /**
    * Create a new instance.
    *
    */
   public QuartusSynthLink(String quartusRootdir, File projectFile, IQuartusLinkPlus baseLink)
   {
      // A null root directory is passed on unchanged to generators and elaborators.
      this.quartusRootDir = quartusRootdir != null ? new File(quartusRootdir) : null;
      this.projectDir = projectFile != null ? projectFile.getParentFile() : null;

      // Create a librarian to be used for the lifetime of this object.
      Conan conan;
      try {
         String productVersion = AlteraVersion.VERSION.toString();
         IMessageLogger logger = MessageLogger.create();
         // A null projectFile, or one without a parent, makes projectDir null. The resulting
         // exception is stored in whyNoLibrarian instead of escaping the constructor.
         conan = LibrarianUtils.createLibrarian90(logger, productVersion, projectDir.getPath(), new String[0]);
      } catch (Exception e) {
         conan = null;
         whyNoLibrarian = e;
      }
      // Assumes the Conan instance also implements ILibrarian.
      jvgenLibrarian = conan != null ? new JVGenLibrarian((ILibrarian) conan) : null;

      this.baseLink = baseLink;
      this.liveGeneration = false;
   }

   /**
    * Create a new instance using an existing librarian.
    *
    */
   QuartusSynthLink(ILibrarian librarian, IQuartusLink baselink)
   {
      this.baseLink = baselink;
      quartusRootDir = null;
      projectDir = null;
      // A null librarian leaves whyNoLibrarian null, so analyse logs the "returned null" message.
      jvgenLibrarian = librarian != null ? new JVGenLibrarian(librarian) : null;
      liveGeneration = false;
   }

   public QuartusSynthLink(File projectDir, ILibrarian librarian, ICatalogCard primingCard, IQuartusLink baselink)
   {
      this.projectDir = projectDir;
      this.quartusRootDir = null;
      this.baseLink = baselink;
      this.jvgenLibrarian = new JVGenLibrarian(librarian);
      // The priming card is registered before any analysis, so it can be found during elaboration.
      if ( primingCard != null ) {
         this.jvgenLibrarian.addLocalCard(primingCard);
      }
      this.liveGeneration = true;
   }

   public QuartusSynthLink(File projectDir, ILibrarian librarian, IQuartusLink baselink)
   {
      this.projectDir = projectDir;
      this.quartusRootDir = null;
      this.baseLink = baselink;
      this.jvgenLibrarian = new JVGenLibrarian(librarian);
      this.liveGeneration = false;
   }

   /**
    * Requires a librarian; with a null jvgenLibrarian this throws NullPointerException.
    */
   public void addPrimingCard(ICatalogCard card) {
      jvgenLibrarian.addLocalCard(card);
   }

   /**
    * Analyse a file and add contained modules to the catalog.
    * @param fileName The name of the file to be analysed.
    * @return 0 on success, or -1 if the analysis failed.
    */
   @Override
   public int analyse(String fileName)
   {
      // If a librarian could not be created, then log that problem.
      if ( jvgenLibrarian == null )
      {
         if ( whyNoLibrarian != null ) {
            QuartusMessageLogger.logException(baseLink, "Failed to create librarian", whyNoLibrarian, fileName);
         }
         else {
            baseLink.logString('E', "Failed to create librarian (LibrarianFactory returned null)", fileName, 0);
         }
         return -1;
      }

      // A new logger is created per call and forwards to baseLink.
      IMessageLogger logger = new QuartusMessageLogger(baseLink);

      try
      {
         // Throwable is caught, so Errors also become -1 with a logged stack trace.
         return analyse(new File(fileName), logger);
      }
      catch (Throwable e)
      {
         QuartusMessageLogger.logException(baseLink, "Exception during analysis", e, fileName);
         return -1;
      }
   }


   /**
    * Analyse a file and add contained modules to the catalog.
    * This version takes the logger to be used, so that messages can be
    * sent somewhere other than the Quartus link.
    * @param file The file to be analysed.
    * @param logger The logger receiving analysis messages.
    * @return 0.
    */
   public int analyse(File file, IMessageLogger logger)
   {
      // Analyse the file.
      Collection<ICatalogCard> cards = jvgenLibrarian.getLibrarian().analyse(file, false, logger);
      // A null result counts as nothing found and still returns 0.
      if ( cards == null ) {
         return 0;
      }

      // Process all the catalog cards reported.
      for ( ICatalogCard card : cards )
      {
         // See if this card contains a module.
         if ( card.getType() != IElementClass.class ||
              card.getSubtype() != IModule.class )
         {
            continue;
         }
         IElementClass<IModule> ec = (IElementClass<IModule>) card.getObject(IElementClass.class);
         if ( ec == null ) {
            continue;
         }

         // Determine the location of the representation of this element.
         String locFile = file.getPath();
         int locLine= 0;
         IModuleClassLocationInfo locationInfo = (IModuleClassLocationInfo)
               ec.getExtension(IModuleClassLocationInfo.class);
         // Location info, when present, replaces the analysed file and line 0.
         if ( locationInfo != null ) {
            locFile = locationInfo.getLocationFile().getAbsolutePath();
            locLine = locationInfo.getLocationLine();
         }

         // Build a list of all the source file names for this module.
         Collection<File> genSourceFiles = getGenerationSourceFiles(ec);
         // Order follows getGenerationSourceFiles: top level first, then children.
         Collection<String> sourceFiles = new ArrayList<String>(genSourceFiles.size());
         for (File name : genSourceFiles) {
            sourceFiles.add(name.getAbsolutePath() );
         }

         // The list of source files from the module may not include the
         // file where the module is defined, so we must add it if it isn't
         // already on the list.
         if ( !sourceFiles.contains(file.getAbsolutePath()) ) {
            sourceFiles.add(file.getAbsolutePath());
         }

         // Send information about this module back to the Quartus link.
         String[] entitySources = sourceFiles.toArray( new String[sourceFiles.size()]);
         // The entity is registered with the link before its card is added locally.
         baseLink.registerEntity(card.getName(), locFile, locLine, entitySources);

         // Add this module to the previous analysis information, so that
         // we can generate the module later.
         jvgenLibrarian.addLocalCard(card);
      }

      // Always 0; per-card problems are skipped, not reported as failure.
      return 0;
   }


   /**
    * Collects the source files for all modules and other items found in a file.
    * @param file The file to be analysed.
    * @return The source files, or an empty collection if analysis found nothing.
    */
   public Collection<File> getQipSources(File file)
   {
      // Analyse the file, and reject it if it doesn't contain what we expect.
      IMessageLogger logger = new QuartusMessageLogger(baseLink);
      // Requires a librarian, because there is no null check here.
      Collection<ICatalogCard> cards = jvgenLibrarian.getLibrarian().analyse(file, false, logger);
      if ( cards == null ) {
         return Collections.emptyList();
      }

      // Collect all the source files needed for all modules.
      Set<File> allSources = new TreeSet<File>();

      // Search through the analysis results for modules, because those
      // represent actual hardware.
      for ( ICatalogCard card : cards )
      {
         // See if this card contains a module.
         if ( card.getType() == IElementClass.class &&
              card.getSubtype() == IModule.class )
         {
            IElementClass<IModule> ec = (IElementClass<IModule>) card.getObject(IElementClass.class);
            if ( ec != null )
            {
               // For a module, the element class and its child dependencies supply the files in
               // place of the card's own list.
               addChildSourceFiles( allSources, ec );
               continue;
            }
         }

         // If the card is not a module, then get any source file information
         // directly from it.
         Collection<File> s = card.getSourceFiles();
         // The TreeSet removes duplicates and sorts by path, so the result is in path order rather
         // than hierarchy order.
         if ( s != null ) {
            allSources.addAll(s);
         }
      }

      return allSources;
   }

   /**
    * Get a list of all the source files representing a Quartus module.
    * @param ec The element class whose source files are needed.
    * @return A collection of the files representing the entity.
    */
   public static Collection<File> getGenerationSourceFiles( IElementClass<IModule> ec ) {
      // The LinkedHashSet keeps the first occurrence. Top-level files come before child files, and
      // files shared by several children appear once.
      Set<File> sources = new LinkedHashSet<File>();
      addChildSourceFiles(sources, ec);
      return sources;
   }


   /**
    * Adds any source files for a child to the set of source files required
    * to build the top level.
    * @param sources The collection to which we add any source files required
    *    by children. This should also already be initialized with source files
    *    needed for the top-level.
    * @param ec The element class being processed.
    */
   private static void addChildSourceFiles( Set<File> sources, IElementClass<IModule> ec ) {
      // Top-level files come first and lower level files later.
      Collection<File> s = ec.getSourceFiles();
      if ( s != null ) {
         sources.addAll(s);
      }

      // If the module implements the getChildDependencies method, then it may
      // have children that also must generate.
      IModuleClassGetChildDependencies getChildDeps = (IModuleClassGetChildDependencies)
         ec.getExtension( IModuleClassGetChildDependencies.class );
      // Child dependencies must not form a cycle, since this recursion stops only at a class that
      // has no children.
      if ( getChildDeps != null )
      {
         Collection<IElementClass> childDeps = getChildDeps.getChildDependencies();
         if ( childDeps != null )
         {
            // The raw collection is used as IElementClass<IModule> without any check.
            for ( IElementClass<IModule> child : childDeps ) {
               addChildSourceFiles( sources, child );
            }
         }
      }
   }


   /**
    * Returns the parameters and superset of signals for an entity. If the
    * entity declares superset ports, then those are returned. Otherwise, the
    * ports of a new instance of the entity are returned.
    * @param ipgen The link to which the results are returned.
    * @param entityName The name of the entity whose information is requested.
    * @return 0 if the ports were returned, 1 if the entity has parameters but
    *    no superset, or -1 if the entity cannot be found or an error occurs.
    */
   public int superset(IQuartusLinkPlus ipgen, String entityName)
   {
      try
      {
         // Search the catalog for the requested entity.
         IMessageLogger logger = new QuartusMessageLogger(baseLink);
         // The null version argument is passed on to findElementClass unchanged.
         IElementClass<IModule> elementClass = jvgenLibrarian.findElementClass(entityName, null, logger);
         if ( elementClass == null ) {
            return -1;
         }

         // Return any parameters (statics) of the entity.
         List<JVGenInstantiationInfo.Parameter> hdlParameters =
               JVGenInstantiationInfo.getHDLParameters( elementClass.getParameterStatics(), null, null );
         for ( JVGenInstantiationInfo.Parameter p : hdlParameters ) {
            ipgen.returnResult("PARAMETER", p.getName(), p.getValue(), p.getType().name());
         }
         // PARAMETER results are already sent before any return below, including the return of 1.
         boolean hasParams = !hdlParameters.isEmpty();

         // Return the superset of signals, if they are available. If we cannot find a superset,
         // then return the ports of a new instance instead.
         boolean superset = true;
         Collection<IPort> ports = getSupersetPortList(elementClass);
         if ( ports == null )
         {
            // Returns 1 with parameters sent but no ports. Instance ports are used only for an
            // entity that has no parameters.
            if ( hasParams ) {
               return 1;
            }
            superset = false;

            // We do not have superset information available, so we must
            // build a collection of all signals.
            IModule module = elementClass.newInstance();
            // The TreeMap returns ports sorted by name. A name found in two connection points
            // keeps the last port seen.
            Map<String, IPort> portMap = new TreeMap<String, IPort>();
            for ( IConnectionPoint cp : module.getConnectionPoints() )
            {
               Collection<IPort> cpPorts = cp.getPorts();
               if ( cpPorts == null ) {
                  continue;
               }

               for ( IPort port : cpPorts ) {
                  portMap.put(port.getName(), port);
               }
            }

            // Set up the list of ports to be returned to the synthesis tool.
            ports = portMap.values();
         }


         for ( IPort port  : ports )
         {
            // The direction enum name is upper-cased, e.g. "INPUT".
            String dir  = port.getDirection().name().toUpperCase();
            String width;       // The width is passed as a string.
            // Superset ports give a width expression; instance ports give a number, so a width of
            // 8 is sent as "8".
            if (superset) {
               width = port.getVhdlWidthExpression();
            } else {
               width = Integer.toString(port.getWidth());
            }
            String lowerBound = Integer.toString(port.getLowerBound());
            String vhdlType = port.getVhdlType().name();
            ipgen.returnResult("SUPERSET_PORT", port.getName(), dir, width, lowerBound, vhdlType);
         }

         return 0;
      }
      catch (Throwable e)
      {
         QuartusMessageLogger.logException(baseLink, "Exception getting superset of " + entityName, e, null);
         return -1;
      }
   }


   /**
    * Elaborate an entity, generating VHDL for the entity and all
    * children.
    * @param entityName The name of the entity to be elaborated.
    * @param generics The generics to be applied to the entity, in
    *    name followed by value form, so that generics[i] is the name
    *    of a generic and generics[i+1] is its value. A trailing
    *    unpaired element is ignored.
    * @param family The Altera device family name for which the entity
    *    should be generated.
    * @param reportDir Not used.
    * @param outputDir The directory where the VHDL files for the entity
    *    are to be written.
    *
    * @return The result of the elaboration.
    */
   @Override
   public int elaborate(String entityName,
                         String[] generics,
                         String family,
                         String reportDir,
                         String outputDir)
   {
      // Process the generics from the array passed to us into the map used
      // internally.
      Map<String, String> genericMap = new HashMap<String, String>();
      if ( generics != null ) {
         // The bound of length - 1 drops a trailing unpaired name: with 5 entries, pairs (0,1) and
         // (2,3) are used and entry 4 is ignored. A repeated name keeps its last value.
         for ( int i = 0; i < generics.length - 1; i += 2 ) {
            genericMap.put(generics[i], generics[i+1]);
         }
      }

      // Generate any entity for the name passed.
      File outputDirFile = new File(outputDir);
      return elaborate(entityName,
                       genericMap,
                       IModuleGenerateFileSets.EFilesetPurpose.SYNTH_VHDL,
                       family,
                       outputDirFile);
   }


   /**
    * Elaborate an entity, generating files for the entity and all
    * children.
    * @param entityName The name of the entity to be elaborated.
    * @param genericMap The generics to be applied to the entity.
    * @param purpose Specifies the purpose for which the file set is generated.
    * @param family The Altera device family name for which the entity
    *    should be generated.
    * @param outputDirFile The directory where the files for the entity
    *    are to be written.
    *
    * @return The result of the elaboration.
    */
   public int elaborate(String entityName,
         Map<String, String> genericMap,
         IModuleGenerateFileSets.EFilesetPurpose purpose,
         String family,
         File outputDirFile)
   {
      // Compute the base directory for reports.
      File baseReportDir = new File(projectDir, "reports");

      // Messages are sent to the Quartus link.
      IMessageLogger logger = new QuartusMessageLogger(baseLink);

      // Generate the entity and all children.
      Elaborator elab = new Elaborator(quartusRootDir,
                                       outputDirFile,
                                       baseReportDir,
                                       projectDir,
                                       purpose,
                                       family,
                                       liveGeneration,
                                       jvgenLibrarian);
      // The flag is read at call time, so forceFullRecursion(boolean) affects only later
      // elaborations.
      return elab.elaborate(entityName,
                            genericMap,
                            baseLink,
                            logger,
                            forceFullRecursion);
   }


   /**
    * Gets the superset port list declared by the entity, if any.
    * @param elementClass The entity catalog card.
    * @return The superset ports, or null if the entity declares no superset.
    */
   static Collection<IPort> getSupersetPortList(IElementClass<IModule> elementClass)
   {
      IModuleClassSuperset superset = (IModuleClassSuperset)
            elementClass.getExtension(IModuleClassSuperset.class);
      if ( superset == null ) {
         return null;
      }
      // The extension may still return null, which superset treats the same as having no superset.
      return superset.getSupersetPorts();
   }

   /**
    * Sets the value of the forceFullRecursion flag.
    * @param forceFullRecursion The new value.
    */
   public void forceFullRecursion(boolean forceFullRecursion) {
      this.forceFullRecursion = forceFullRecursion;
   }

}
