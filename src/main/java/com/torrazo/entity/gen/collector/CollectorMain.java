/*
 * Turns command-line arguments into an entity name, db directory, output directory, generics, log
 * level and collect mode, then looks up the top-level instance in the cache and passes it to the
 * simulation or the synthesis collector. mainWithReturnCode does all the work and returns an exit
 * code; main only hands that code to System.exit. An option argument sets a pending type that the
 * next argument fills, and bare arguments fill entity, db and output in that order. Parse errors
 * are gathered so that a single usage line is printed, and runtime failures go to the filtered
 * logger.
 */
package com.torrazo.entity.gen.collector;

import com.torrazo.entity.gen.cache.Instance;
import com.torrazo.entity.gen.simulation.SimulationCollector;
import com.torrazo.entity.gen.util.Message;
import com.torrazo.entity.gen.util.MessageLoggerFilter;
import com.torrazo.entity.gen.util.PrintStreamMessageLogger;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Main collector to generate Modelsim simulation files or a synthesis fileset.
 * <p/>
 * CollectorMain --entity myEntityName --db dbDir -o outputDir --generic HSSIMode=true
 *
 * <p/>
 * More complicated parameter values can be set inside quotes to avoid shell escaping:
 * CollectorMain --entity myEntityName -g 'GXBLoopBack=myLoopBack,gxb184g'
 * Comma separated lists of parameters are allowed.
 */
public class CollectorMain {
    /**
     * Return codes to pass back to shell
     * on EXIT
     */
    public final static int FAIL = -1;
    /**
     * OK is returned after a collector finishes; FAIL covers a missing db directory, a missing
     * top-level cache or any exception; ILLEGALARGS covers any parse error.
     */
    public final static int OK = 0;
    public final static int ILLEGALARGS = -16;
    /**
     * Filled with the entity name and then the generics map's toString, so an empty map prints as
     * {}.
     */
    public final static String TOPLEVEL_NOT_FOUND = "Cache for toplevel '%s' cannot be found with generics '%s' please run Quartus analysis and elaboration first.";


    /**
     * Kind of value the next command-line argument supplies.
     */
    private enum ArgType {
        FILE,
        DB,
        OUTPUTDIR,
        ENTITY,
        GENERIC,
        LOGLEVEL,
        COLLECTMODE
    }

    /**
     * Matched against the --mode value after upper-casing, so "synthesis" and "Synthesis" both
     * select SYNTHESIS.
     */
    private enum CollectMode {
        SIMULATION,
        SYNTHESIS,

    }


    /**
     * A map to convert command line arguments into ENUM style enumerated types
     * for a switch case
     */
    static Map<String, ArgType> argMap = new HashMap<String, ArgType>();

    /**
     * Static block to populate the string/argType mapping above
     * for parameter recognition
     */
    static {
        // Several spellings map to one type; any argument starting with '-' that is not a key here
        // makes the arguments illegal.
        argMap.put("--db", ArgType.DB);
        argMap.put("-f", ArgType.FILE);
        argMap.put("--file", ArgType.FILE);
        argMap.put("--build", ArgType.FILE);
        argMap.put("-o", ArgType.OUTPUTDIR);
        argMap.put("-outputdir", ArgType.OUTPUTDIR);
        argMap.put("-e", ArgType.ENTITY);
        argMap.put("--entity", ArgType.ENTITY);
        argMap.put("--generic", ArgType.GENERIC);
        argMap.put("-g", ArgType.GENERIC);
        argMap.put("-l", ArgType.LOGLEVEL);
        argMap.put("--loglevel", ArgType.LOGLEVEL);
        argMap.put("--mode", ArgType.COLLECTMODE);
        argMap.put("-m", ArgType.COLLECTMODE);
    }

    public static void main(String[] args) {
        int exitcode = mainWithReturnCode(args,null);
        System.exit(exitcode);
    }

    /**
     * @param args
     * @param logger the logger to report to, or null to print to System.out
     */
    public static int mainWithReturnCode(String[] args, IMessageLogger logger) {
        String entityName = null;
        Map<String, String> generics = new HashMap<String, String>();
        String outputDir = null;
        String dbDir = null;
        // Defaults used when --mode or --loglevel is absent.
        CollectMode mode = CollectMode.SIMULATION;
        EMessageLevel debug_level = EMessageLevel.Info;
        // Non-null only while an option is waiting for its value.
        ArgType type = null;
        boolean illegalArgs = false;
        for (String arg : args) {
            if (type != null) {
                switch (type) {
                    case ENTITY:
                        entityName = arg;
                        break;
                    case GENERIC:
                        if (!setGeneric(generics, arg)) {
                            illegalArgs = true;
                        }
                        break;
                    case DB:
                        dbDir = arg;
                        break;
                    case OUTPUTDIR:
                        outputDir = arg;
                        break;
                    case LOGLEVEL:
                        try {
                            // valueOf is case-sensitive here, so the level must match the enum
                            // constant exactly, unlike the mode.
                            debug_level = EMessageLevel.valueOf(arg);
                        } catch (IllegalArgumentException e) {
                            System.err.println(arg + " is not a valid message log level.");
                            illegalArgs = true;
                        }
                        break;
                    case COLLECTMODE:
                        String simulationModeStr = arg.toUpperCase();
                        try {
                            mode = CollectMode.valueOf(simulationModeStr);
                        } catch (IllegalArgumentException e) {
                            System.err.println(arg + " is not a valid mode. Expected SIMULATION or SYNTHESIS.");
                            illegalArgs = true;
                        }
                        break;
                }
                // Cleared after each value, so the next argument is parsed as an option or a
                // positional again; a value that starts with '-' is still taken as a value.
                type = null;
            } else {
                // An empty argument is looked up like an option, finds no entry and marks the
                // arguments illegal.
                if (arg.isEmpty() || arg.charAt(0) == '-') {
                    type = argMap.get(arg);
                    if (type == null) {
                        illegalArgs = true;
                    }
                } else if (entityName == null) {
                    entityName = arg;
                } else if (dbDir == null) {
                    dbDir = arg;
                } else if (outputDir == null) {
                    outputDir = arg;
                } else {
                    illegalArgs = true;
                }

            }
        }
        // All three are required, whether given positionally or by option, and a last option
        // needs its value.
        if (type != null || outputDir == null || dbDir == null || entityName == null) {
            illegalArgs = true;
        }
        if (illegalArgs) {
            System.err.println("Syntax: java -cp jvgen.jar com.torrazo.entity.simulation.SimulationCollectorMain [--entity] <entity> [--db] <dbDir> [-o] <output directory> [[-g] <generics>] [[-l] Debug|Info|Warning|Error] [--mode simulation|synthesis]");
            return ILLEGALARGS;
        }

        // A null logger means output goes to System.out, which is how main calls this method.
        if (logger == null){
            logger = new PrintStreamMessageLogger(System.out);
        }
        // Messages below debug_level are dropped by this filter before they reach the logger.
        IMessageLogger filteredMessageLogger = new MessageLoggerFilter(logger, debug_level);
        File dbDirectory = new File(dbDir);
        if (!dbDirectory.exists()) {
            String err = String.format("Quartus db directory '%s' not found.", dbDirectory.getPath());
            filteredMessageLogger.receiveMessage(Message.createMessage(EMessageLevel.Error, err));
            return FAIL;
        }
        File outDirectory = new File(outputDir);
        try {
            Instance toplevel = new HDLCollector(dbDirectory).getInstanceFromCache(entityName,null, generics);
            // No cache matched this entity and these generics.
            if (toplevel == null) {
                filteredMessageLogger.receiveMessage(Message.createMessage(EMessageLevel.Error, String.format(TOPLEVEL_NOT_FOUND, entityName, generics.toString())));
                return FAIL;
            }

            switch (mode) {
                case SIMULATION:
                    SimulationCollector.createModelSimSimulation(dbDirectory, toplevel, filteredMessageLogger, outDirectory);
                    break;
                case SYNTHESIS:
                    SynthesisHDLCollector.createSynthesisFileset(dbDirectory, toplevel, filteredMessageLogger, outDirectory);
                    break;
            }
            return OK;
        } catch (Exception e) {
            filteredMessageLogger.receiveMessage(Message.createMessage(EMessageLevel.Error, e.getMessage()));
            return FAIL;
        }
    }

    /**
     * Splits on ',' and then on '='. Example: "A=1,B=x" stores A→1 and B→x. "A", "A=" and "A=1=2"
     * each give false, but the valid pairs are still stored, and a repeated name keeps its last
     * value.
     */
    static boolean setGeneric(Map<String, String> genericMap, String argument) {
        boolean result = true;
        for (String csvPair : argument.split(",")) {
            String[] genericPairs = csvPair.split("=");
            if (genericPairs.length == 2) {
                genericMap.put(genericPairs[0], genericPairs[1]);
            } else {
                result = false;
            }
        }
        return result;
    }
}
