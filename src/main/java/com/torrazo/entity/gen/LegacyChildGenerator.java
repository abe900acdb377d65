package com.torrazo.entity.gen;

import com.torrazo.entity.gen.util.Message;
import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL;
import com.torrazo.sopcmodel.util.IModuleGenerateFromIPTB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Title: LegacyChildGenerator</p>
 * <p>Description: Support module generation via the classic (non-incremental API).
 */
public class LegacyChildGenerator
{
   // Logger of messages for synthesis tool.
   private IMessageLogger logger;

   // Mapping used to translate file extensions to file types that
   // the Altera generation software recognizes.
   private final static Map<String, FileType> fileTypeMap;

   // Used for generation into temporary directories.
   private static File tmpDir;

   // Link back to the synthesis tool front-end.
   private IGenerateCallbacks link;

   /**
    * Only SYNTH_VERILOG selects Verilog output; every other purpose produces VHDL.
    */
   private IModuleGenerateFileSets.EFilesetPurpose language;
   /**
    * Passed only to generators that have the IModuleGenerateFromIPTB extension.
    */
   private boolean forSim;
   private final File quartusRootDir;

   static {
      // Build a mapping from file extensions to file types that the
      // software knows about.
      fileTypeMap = new HashMap<String, FileType>();
      // Keys must be lower case because getFileType lowercases the extension before the lookup, so
      // a key with capitals would never match.
      fileTypeMap.put("v", FileType.VERILOG);
      fileTypeMap.put("sv", FileType.SYSTEM_VERILOG);
      fileTypeMap.put("vhd", FileType.VHDL);
      fileTypeMap.put("vhdl", FileType.VHDL);
      fileTypeMap.put("mif", FileType.MIF);
      fileTypeMap.put("hex", FileType.HEX);
      fileTypeMap.put("ocp", FileType.OCP);
      fileTypeMap.put("sdc", FileType.SDC);
      fileTypeMap.put("bsf", FileType.BSF);
   }


   /**
    * Get a temporary directory for use during generation of a module.
    *
    * @return A File pointing to the temporary directory, or null if not available.
    */
   static File getTmpDir()
   {
      // The directory is cached in a static field, so every instance shares it for the life of the
      // JVM. Each generation wipes it before and after use.
      if ( tmpDir == null )
      {
         try
         {
            // Use temporary file support to get a temporary file name;
            // then tweak the file name to generate the directory name.
            File tmpFile = File.createTempFile("sopctemp", ".tmp");
            // The placeholder .tmp file is kept until exit, so its base name stays taken and later
            // createTempFile calls cannot return it.
            tmpFile.deleteOnExit();
            String tmpFileName = tmpFile.getPath();
            // Drops the four characters of ".tmp", so "/tmp/sopctemp123.tmp" gives
            // "/tmp/sopctemp123.gen".
            tmpDir = new File(tmpFileName.substring(0, tmpFileName.length() - 4) + ".gen");

            // Create the directory so we can start using it.
            tmpDir.mkdir();
            // deleteOnExit removes a directory only if it is empty at exit, which is why
            // generateChild clears the contents after each run.
            tmpDir.deleteOnExit();
         }
         catch (IOException e)
         {
         }
      }
      // Null only when createTempFile threw, and every later call retries.
      return tmpDir;
   }


   /**
    * Constructor. Use this to initialize an object before calling
    * generateChild().
    */
   public LegacyChildGenerator(
      IGenerateCallbacks link,
      IMessageLogger logger,
      IModuleGenerateFileSets.EFilesetPurpose language,
      boolean forSim,
      File quartusRootDir)
   {
      this.link = link;

      this.logger = logger;

      this.language = language;
      this.forSim = forSim;
      this.quartusRootDir = quartusRootDir;
   }

   /**
    * Generates a child using the classic generation flow.
    *
    * @param outputName The name to be used for this module's output file(s).
    * @param child The IModule for the child to be generated.
    */
   public void generateChild(String outputName, IModule child)
   {
      // Any exception from the generator, including a ClassCastException from the casts below, is
      // logged as an error and not rethrown.
      try
      {
         // Send a message indicating what is being done.
         logMessage(EMessageLevel.Info, "Generating " + child.getElementClass().getName() +
               " using non-incremental API");

         // Locate the best module generation extension available.
         IModuleGenerateHDL gen = (IModuleGenerateHDL) child.getExtension(
               IModuleGenerateFromIPTB.class);
         // Order of preference: the IPTB extension, then the plain HDL extension, then the
         // module's own generator.
         if ( gen == null ) {
            gen = (IModuleGenerateHDL) child.getExtension(
               IModuleGenerateHDL.class);
         }
         if ( gen == null ) {
            gen = child.getGenerator();
         }

         // If no extension is found, then we cannot generate this module.
         if (gen == null)
         {
            logMessage(EMessageLevel.Warning, "Unable to generate " + child.getElementClass().getName()
                  + " because it does not support any generation mechanisms");
            return;
         }

         // Module generation always takes place in a temporary directory.
         File genDir = getTmpDir();
         // Files left by an earlier run would otherwise be sent to the link as this child's
         // output.
         if (genDir == null)
         {
            // We are unable to generate a temporary directory.
            logError("Unable to generate " + child.getElementClass().getName()
                  + " because no temporary directory is available");
            return;
         }

         // Delete any files left over from a previous generation.
         deleteFilesInDirectory(genDir);

         // Create subdirectory to hold the generated files.
         File hdlDir = new File(genDir, "hdl");
         hdlDir.mkdir();
         File reportDir = new File(genDir, "report");
         reportDir.mkdir();
         // Argument order is report directory first, then HDL directory.
         gen.setDestinationPaths(reportDir, hdlDir);

         // Set up the appropriate HDL language.
         IModuleGenerateHDL.HDLLanguage hdlLanguage = IModuleGenerateHDL.HDLLanguage.VHDL;
         // Only SYNTH_VERILOG maps to Verilog; every other purpose gets VHDL.
         switch (language)
         {
            case SYNTH_VERILOG:
               hdlLanguage = IModuleGenerateHDL.HDLLanguage.VERILOG;
               break;

           default:
              hdlLanguage = IModuleGenerateHDL.HDLLanguage.VHDL;
              break;
         }
         gen.setGenerationLanguage(hdlLanguage);
         // Runs after the language is chosen so that setSimulationOutput receives the same
         // language the generator was given.
         IModuleGenerateFromIPTB iptbGen = (IModuleGenerateFromIPTB)child.getExtension(
                 IModuleGenerateFromIPTB.class);
         if ( iptbGen != null ) {
            iptbGen.setSimulationOutput(forSim, hdlLanguage);
            iptbGen.setQuartusRootdir(quartusRootDir);
         }

         // Generate the child module.
         gen.generateHDL(outputName, logger, null);

         // Get the generated module files, and send to link.
         sendOutputFiles(hdlDir, IGenerateCallbacks.FileCategory.FILESET);
         // Both directories must be sent before the cleanup below deletes their contents.
         sendOutputFiles(reportDir, IGenerateCallbacks.FileCategory.REPORT);

         // Delete any generated files left over.
         deleteFilesInDirectory(genDir);
      }
      catch (Exception e)
      {
         logError("Exception while generating " + child.getElementClass().getName()
               + ": " + e.getMessage());
         return;
      }
   }


   /**
    * Deletes any files in a directory, including files in subdirectories.
    * Subdirectories that cannot be deleted remain.
    * @param file A File that is expected to be a directory.
    */
   private void deleteFilesInDirectory(File file)
   {
      // A non-directory argument is ignored. Subdirectories are emptied first because File.delete
      // fails on a non-empty directory.
      if (file.isDirectory())
      {
         File[] files = file.listFiles();
         if (files != null)
         {
            for (File childFile : files)
            {
               if ( childFile.isDirectory() ) {
                  // Remove leftover files in this subdirectory.
                  deleteFilesInDirectory( childFile );
               }
               // A failed delete is not reported; the file stays and is wiped on the next run.
               childFile.delete();
            }
         }
      }
   }


   /**
    * Does a recursive copy of files from a directory out to the link.
    * @param dir A File object representing a directory whose contents (and
    *    subdirectory contents) are to be sent to the link. If this argument
    *    is not a directory then nothing is sent.
    */
   private void sendOutputFiles(File dir, IGenerateCallbacks.FileCategory category)
   {
      // An empty prefix sends top-level files under their bare names.
      sendOutputFiles(dir, "", category);
   }


   /**
    * Sends files to the link, including files in subdirectories.
    * @param dir A File pointing to a directory whose contents are to be
    *    sent to the link (along with subdirectory contents).
    * @param prefix A prefix to be applied to the names of files in this
    *    directory; this is used in recursive calls, to handle the names
    *    for files in subdirectories.
    */
   private void sendOutputFiles(File dir, String prefix, IGenerateCallbacks.FileCategory category)
   {
      // Locate all the files in the directory, and loop through them.
      File[] files = dir.listFiles();
      // listFiles returns null for a non-directory or on an I/O error, and then nothing is sent.
      if (files == null) {
         return;
      }
      for (File file : files)
      {
         // Extract information about this file.
         String name = file.getName();
         // The prefix always uses "/" as the separator, so hdl/sub/a.v is sent as "sub/a.v" on
         // every platform.
         if ( file.isDirectory() )
         {
            // Recursively call ourselves to process files in this subdirectory.
            sendOutputFiles(file, prefix + name + "/", category);
         }
         else
         {
            // Get information about this generated file.
            FileType type = getFileType(name);

            // If the file is encrypted, then we need to report it as such,
            // even though it has an HDL extension.
            if ( type == FileType.VHDL && fileIsEncrypted(file) ) {
               // A type has only one value, so at most one of these three checks reads the file.
               type = FileType.VHDL_ENCRYPT;
            }
            if ( type == FileType.VERILOG && fileIsEncrypted(file)) {
               type = FileType.VERILOG_ENCRYPT;
            }
            if ( type == FileType.SYSTEM_VERILOG && fileIsEncrypted(file)) {
               type = FileType.SYSTEM_VERILOG_ENCRYPT;
            }

            // Send this file to the link.
            sendSingleFile(file, prefix + name, type, category);
         }
      }
   }


   /**
    * Copy a single file from a temporary directory out to the link.
    * @param file A File pointing to a file in a temporary directory.
    * @param leafName The name to be used for the file when copying it out.
    *    This is the file's name, relative to the generation directory.
    * @param type The file type to be declared for the copied file, as
    *    specified by the Altera generation software.
    */
   private void sendSingleFile(File file,
                               String leafName,
                               FileType type,
                               IGenerateCallbacks.FileCategory category)
   {
      InputStream is = null;
      OutputStream os = null;

      try
      {
         // Create input and output streams.
         is = new FileInputStream(file);
         // The name is relative to the hdl or report directory and carries any subdirectory
         // prefix.
         os = link.getOutputStream(leafName, type, category);

         // Copy the file to output.
         byte data[] = new byte[4096];
         int n;
         // read returns -1 at end of file. It cannot return 0 here because the buffer is never
         // empty.
         while( (n = is.read(data, 0, data.length)) > 0 ) {
            os.write(data, 0, n);
         }

         // Close streams (so we detect I/O exceptions).
         is.close();
         is = null;
         // Closing inside the try reports a failed final flush as a copy error. Setting the stream
         // to null keeps the cleanup below from closing it again.
         os.close();
         os = null;
      }
      catch (IOException e)
      {
         // A failed copy is logged and the remaining files are still sent.
         logError("Unable to copy " + leafName + ": " + e.getMessage());
      }


      // Close files (moot if no exception).
      if (is != null)
      {
         try {
            is.close();
         }
         catch (IOException e) {
         }
      }
      if (os != null)
      {
         try {
            os.close();
         }
         catch (IOException e) {
         }
      }
   }


   /**
    * Determines the Altera FileType for a file with a specified name.
    *
    * @param leafName The name of the file; this is usually only used to
    *    look for an extension.
    * @return The best file type we can find, or FileType.OTHER if no valid
    *    match can be found.
    */
   private FileType getFileType(String leafName)
   {
      // Locate the extension on the file.
      int dotIndex = leafName.lastIndexOf('.');
      // With no dot the type is OTHER. Only the last extension counts, so "a.tar.v" maps to
      // VERILOG. "TOP.V" also maps to VERILOG after lowercasing, and a trailing dot yields OTHER.
      if (dotIndex < 0)
      {
         // File doesn't have a file extension.
         return FileType.OTHER;
      }

      // See if we can find a matching file extension in the map.
      FileType type = fileTypeMap.get(leafName.substring(dotIndex + 1).toLowerCase());
      return type != null ? type : FileType.OTHER;
   }


   /**
    * Determines whether a generated module is encrypted.
    * @param file The generated file to check.
    * @return True if the module shows patterns we recognize as obfuscated; false otherwise.
    */
   private boolean fileIsEncrypted(File file)
   {
      // If we can read the first few bytes from the file, then we keep
      // going; otherwise we assume that it isn't encrypted.
      boolean isEncrypted = false;
      FileInputStream istream = null;
      try {
         istream = new FileInputStream(file);
         byte[] magic = new byte[4];
         // A single read is used; if it returns fewer than four bytes, the file is treated as not
         // encrypted.
         if (istream.read(magic) == 4) {

            // See if we see an encrypted pattern starting 046B13.
            if (magic[0] == 0x04 && magic[1] == 'k' && magic[2] == 0x13)  {
               isEncrypted = true;
            }
            else if ( ( magic[0] & 0xFF ) == 0x8B &&
                       magic[1]           == 0x13 &&
                     ( magic[2] & 0xFF )  == 0x9C &&
                       magic[3]           == 0x2F )
            {
               // See if we see an encrypted pattern 8B139C2F.
                isEncrypted = true;
            }
         }
         istream.close();
      }
      catch (IOException e) {
         // Do nothing, because we will assume it is not encrypted.
      }

      // Close the file if we opened it.
      if ( istream != null ) {
         try {
            istream.close();
         }
         catch (IOException e) {
         }
      }

      // Any IOException leaves the result false.
      return isEncrypted;
   }


   /**
    * Logs an error to the message manager.
    * @param text The string to be logged to the message manager.
    */
   private void logError(String text)
   {
      logMessage(EMessageLevel.Error, text);
   }


   /**
    * Logs a message to the message manager.
    * @param level The level of the message.
    * @param text The string to be logged to the message manager.
    */
   private void logMessage(EMessageLevel level, String text)
   {
      IMessage message = Message.createMessage(level, text);
      // The logger must be non-null; every message is forwarded without filtering here.
      logger.receiveMessage(message);
   }
}
