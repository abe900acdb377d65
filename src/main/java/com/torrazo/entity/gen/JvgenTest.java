/*
 * Command-line driver that parses flags and positional arguments, then runs analysis and
 * elaboration through QuartusSynthLink with a link that logs messages and records entity names.
 * main validates the arguments, builds a filtered logger that tracks errors, and exits with status
 * 16 on bad syntax or when any error was logged. analyseAndElaborate analyses the source file when
 * one is given, picks the entity to elaborate and passes the generics as a flat array.
 * TestQuartusLink is an inner class so its registerEntity can fill the entities set that the
 * chooser reads.
 */
package com.torrazo.entity.gen;

import com.torrazo.entity.gen.util.Message;
import com.torrazo.entity.gen.util.MessageLoggerErrorTracker;
import com.torrazo.entity.gen.util.MessageLoggerFilter;
import com.torrazo.entity.gen.util.PrintStreamMessageLogger;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.IVersion;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JvgenTest 
{
	/**
	 * Filled only by TestQuartusLink.registerEntity; read after analysis to pick a default entity
	 * when exactly one name was registered.
	 */
	Set<String> entities = new HashSet<String>();
	private enum ArgType {FILE, PROJECT, OUTPUT, ENTITY, FAMILY, GENERIC, LOGLEVEL}; 
	/**
	 * Maps each accepted flag spelling to its kind; an argument starting with '-' that is not a
	 * key here is a syntax error.
	 */
	static Map<String, ArgType> argMap = new HashMap<String, JvgenTest.ArgType>();
	static {
		argMap.put("-p", ArgType.PROJECT);
		argMap.put("--project", ArgType.PROJECT);
		argMap.put("-f", ArgType.FILE);
		argMap.put("--file", ArgType.FILE);
		argMap.put("--build", ArgType.FILE);
		argMap.put("-o", ArgType.OUTPUT);
		argMap.put("-e", ArgType.ENTITY);
		argMap.put("--entity", ArgType.ENTITY);
		argMap.put("--family", ArgType.FAMILY);
		argMap.put("--generic", ArgType.GENERIC);
		argMap.put("-g",ArgType.GENERIC);
		argMap.put("-l",ArgType.LOGLEVEL);
		argMap.put("--loglevel",ArgType.LOGLEVEL);
	}
	
	
	private IMessageLogger logger;
	private String quartusRootDir;
	private File quartusProject;
	private QuartusSynthLink qsl;
    private String outputDir;

	public static void main(String args[]){

	    boolean illegalArgs = false;

		File quartusProject=null;
		File sourceFile=null;
		String entityName = null;
        String familyName = null;
		String output = null;
        Map<String,String> generics = new HashMap<String,String>();
		EMessageLevel debug_level = EMessageLevel.Debug;

		// Holds the flag awaiting its value; while non-null the next argument is taken as that
		// value even if it begins with '-', so "-o -x" sets the output to "-x".
		ArgType type = null;
		for (String arg : args)
		{
            if (type != null)
            {
                switch(type)
                {
                case PROJECT:
                    quartusProject = new File(arg);
                    break;
                case FILE:
                    sourceFile = new File(arg);
                    break;
                case ENTITY:
                    entityName = arg;
                    break;
                case FAMILY:
                    familyName = arg;
                    break;
                case GENERIC:
                    // Several generic flags accumulate into one map, and a later value for the
                    // same name overwrites an earlier one.
                    if (!setGeneric(generics, arg))
                    {
                        illegalArgs = true; // Failed
                    }
                    break;
                case OUTPUT:
                    output = arg;
                    break;
                case LOGLEVEL:
                    try {
                        // valueOf is case-sensitive, so "Debug" is accepted but "debug" is
                        // rejected.
                        debug_level = EMessageLevel.valueOf(arg);
                    } catch (IllegalArgumentException e) {
                        System.err.println(arg + " is not a valid message log level.");
                        illegalArgs = true;
                    }
                    break;
                }
                type = null;
            }
            else
            {
                // Any argument starting with '-' must be a known flag, otherwise the syntax is
                // rejected. So is an empty argument.
                if (arg.isEmpty() || arg.charAt(0) == '-')
                {
                    type = argMap.get(arg);
                    if (type == null)
                    {
                        illegalArgs = true;
                    }
                }
                else
                {
                    // Bare arguments fill the first free slot, source file before entity name; a
                    // value already set by -f or -e is kept, and a bare argument with both slots
                    // filled is an error.
                    if (sourceFile == null)
                    {
                        sourceFile = new File(arg);
                    }
                    else if (entityName == null)
                    {
                        entityName = arg;
                    }
                    else
                    {
                        illegalArgs = true;
                    }
                }
            }
		}
		
		// At least one of a source file or an entity name is required, and a last flag needs its
		// value.
		if (type != null || (sourceFile == null && entityName == null))
		{
		    illegalArgs = true;
		}
		if (illegalArgs)
		{
        	System.err.println("Syntax: java -jar generate.jar [-f] <inputfile> [[-e] <entity>] [[-g] <generic>] [[-o] <output directory>] [[-l] Debug|Info|Warning|Error]");
        	System.exit(16);
		}

		// The error tracker sits outermost so hasErrorOccurred can be checked after elaboration to
		// choose the exit status.
		final MessageLoggerErrorTracker logger = new MessageLoggerErrorTracker(new MessageLoggerFilter(new PrintStreamMessageLogger(System.out), debug_level));
		
		String quartusRootDir = System.getenv("QUARTUS_ROOTDIR");
		if (quartusRootDir == null)
		{
			quartusRootDir = "c:\\workspace"; //just for testing
		}
		
		JvgenTest test = new JvgenTest(logger, quartusRootDir, quartusProject, output);
		test.analyseAndElaborate(sourceFile,entityName,familyName,generics);

		if (logger.hasErrorOccurred())
		{
			System.exit(16);
		}
	}
	
	public JvgenTest(IMessageLogger logger, String quartusRootDir, File quartusProject, String outputDir)
	{
	    this.logger = logger;
	    this.quartusRootDir = quartusRootDir;
	    this.quartusProject = quartusProject;
        this.outputDir = outputDir;
	}
	
	public void analyseAndElaborate(File sourceFile, String entityName, String familyName, Map<String,String> generics)
	{

	    qsl = new QuartusSynthLink(quartusRootDir, quartusProject, new TestQuartusLink());
		
	    if (sourceFile != null)
	        qsl.analyse(sourceFile, logger);
	    
	    // if no entity name is provided and only 1 module is found in the source file
		// assume this must be the module to elaborate
	    if (entityName != null && entityName.length() == 0)
            entityName = null;
		// An empty entity name counts as missing; it falls back to the single registered entity
		// only when exactly one exists, otherwise an error is logged and nothing is elaborated.
		if (entityName == null && entities.size() == 1)
			entityName = entities.iterator().next();

        if (entityName == null)
        {
        	logger.receiveMessage(Message.createMessage(EMessageLevel.Error, "Don't know which entity to elaborate"));
        }
        else
		{
		    // Generics are flattened into alternating name and value slots, so a map holding W=8
		    // and D=4 becomes four entries in map iteration order, such as W, 8, D, 4.
		    String[] childgenerics = new String[generics.size() * 2];
		    int i = 0;
		    for (Map.Entry<String, String> childGeneric : generics.entrySet())
		    {
		        childgenerics[i++] = childGeneric.getKey();
		        childgenerics[i++] = childGeneric.getValue();
		    }
		    qsl.forceFullRecursion(true);
		    // The same directory is passed for both output arguments; it is null when no -o value
		    // was given.
		    qsl.elaborate(entityName, childgenerics, familyName, outputDir, outputDir);
		}
	}

    private static boolean setGeneric(Map<String, String> genericMap,
            String argument)
    {
        boolean result = true;
        // Each comma-separated piece must split into exactly one name and one value: "A=1,B=2"
        // adds two entries, while "A=1=2" or "A" makes the result false. Pieces that do parse are
        // still added when another piece fails.
        for (String csvPair : argument.split(","))
        {
            String[] genericPairs = csvPair.split("=");
            if (genericPairs.length == 2)
            {
                genericMap.put(genericPairs[0], genericPairs[1]);
            }
            else
            {
                result = false;
            }
        }
        return result;
    }
	
	class TestQuartusLink implements IQuartusLinkPlus
	{
		
		@Override
		public void logString(char level, String msgString, String filename,
				int line) 
		{
			EMessageLevel mLevel = null;
			// Only 'E' and 'W' map to error and warning; any other code is logged as info, and the
			// file name and line are not passed on.
			switch (level)
			{
			case 'E': mLevel = EMessageLevel.Error;
						break;
			case 'W' : mLevel = EMessageLevel.Warning;
						break;
			default: mLevel = EMessageLevel.Info;
			}
			
			logger.receiveMessage(Message.createMessage(mLevel,msgString));
			
		}

		@Override
		public void registerEntity(String name, String locFile, int locLine, String[] entitySources) 
		{
			entities.add(name);
		}

		/**
		 * The remaining callbacks do nothing, so this link only reports messages and collects
		 * entity names.
		 */
		@Override
		public void registerDecoratedName(String decoratedName) {
		}

		@Override
		public void registerPort(String name, IQuartusLink.PortDirection dir, int width,
				int lowerbound, boolean used) {
		}

		@Override
		public void registerChildEntity(String childName,
				String childDecoratedName) {
		}

        @Override
        public void registerName(String hdlName, String instName,
                String absolutePath, int line)
        {
        }

        @Override
        public void registerFiles(String[] hdlFiles)
        {
        }

        @Override
        public void notifyChildRequest(String childEntityName,
                IVersion version, Map<String, String> childGenerics,
                boolean recurseIntoChild)
        {
        }

        @Override
        public void returnResult(String... result)
        {
        }
	}
	
}
