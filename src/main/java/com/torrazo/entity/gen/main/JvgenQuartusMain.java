/*
 * Runs a line-based request and response protocol for Quartus module generation. runApp reads
 * options and any commands given on the command line, then processCommandStream swaps System.out
 * and System.err for streams that turn printed text into INFO results. processCommandsInternal
 * sends OK before each command, takes the next queued command (or waits for CommandReader to queue
 * one) and runs it through the IJvgenCommand class named by its first token. Every result and
 * every link callback is written through returnResult as quoted, escaped tokens, and is also
 * copied with a "<<< " prefix to an optional log. The commands list and commandClosed are shared
 * with the reader thread under the commandAvail monitor.
 */
package com.torrazo.entity.gen.main;

import com.torrazo.entity.gen.IQuartusLink;
import com.torrazo.entity.gen.IQuartusLinkPlus;
import com.torrazo.entity.gen.QuartusSynthLink;
import com.torrazo.entity.gen.qip.WriteQipCommand;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.librarianinterfaces.IVersion;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class JvgenQuartusMain implements IQuartusLinkPlus {

    private static final String UTF_8_ENCODING = "UTF-8";

    private enum ArgType
    {
        HELP(false),
        QUARTUSROOTDIR(true),
        PROJECTFILE(true),
        TIMEOUT(true),
        COMMAND(true);

        boolean hasValue;

        private ArgType(boolean hasValue)
        {
            this.hasValue = hasValue;
        }

        boolean hasValue()
        {
            return hasValue;
        }
    }

    /**
     * Short and long spellings map to the same kind, and lookup is exact, so a joined form such as
     * "-q/opt" is unknown and makes the arguments illegal.
     */
    private static final Map<String, ArgType> argMap  = new HashMap<String, ArgType>();

    static {
        argMap.put("-h",ArgType.HELP);
        argMap.put("--help",ArgType.HELP);
        argMap.put("-q",ArgType.QUARTUSROOTDIR);
        argMap.put("--quartus-rootdir",ArgType.QUARTUSROOTDIR);
        argMap.put("-p",ArgType.PROJECTFILE);
        argMap.put("--project-file",ArgType.PROJECTFILE);
        argMap.put("-t",ArgType.TIMEOUT);
        argMap.put("--timeout",ArgType.TIMEOUT);
        argMap.put("-c",ArgType.COMMAND);
        argMap.put("--command",ArgType.COMMAND);
    }

    /**
     * Keys must be lowercase because the name is lowercased before lookup; each command gets a
     * fresh instance made through the class's no-argument constructor.
     */
    private static final Map<String, Class<? extends IJvgenCommand>> commandMap;

    static {
        commandMap = new HashMap<String, Class<? extends IJvgenCommand>>();
        commandMap.put("analyse",AnalyseCommand.class);
        commandMap.put("superset",SupersetCommand.class);
        commandMap.put("generics",GenericsCommand.class);
        commandMap.put("elaborate",ElaborateCommand.class);
        commandMap.put("write_qip",WriteQipCommand.class);
    }

    public static void main(String[] args)
    {
        // Taken before runApp replaces System.out, so an uncaught error is printed to the
        // process's real standard output as ERROR lines.
        PrintStream realSystemOut = System.out;

        try {
            JvgenQuartusMain app = new JvgenQuartusMain();
            int rc = app.runApp(args);
            System.exit(rc);
        } catch (Throwable e) {
            realSystemOut.println("ERROR \"Uncaught exception "+e.getMessage()+"\"");
            StackTraceElement[] stack = e.getStackTrace();
            for (StackTraceElement element : stack) {
                realSystemOut.println("ERROR \""+element.toString()+"\"");
            }
            // Exit codes seen here: 20 for an uncaught throwable, 16 for help or bad arguments, 4
            // for a timeout or interrupt, 0 for a normal end.
            System.exit(20);
        }
    }

    /**
     * Set by processCommandsInternal so CommandReader can interrupt the waiting loop once input
     * has ended.
     */
    private Thread mainThread;

    private PrintStream logWriter = null;

    /**
     * Starts with no permits; the main loop releases one after each OK and the reader takes one
     * before each readLine, so at most one line is read per prompt.
     */
    private Semaphore commandNeededSem = new Semaphore(0);
    /**
     * Monitor that guards commands and commandClosed; the reader notifies on it after queueing a
     * command or closing.
     */
    private Object commandAvail = new Object();
    private boolean commandClosed = false;
    private List<Command> commands = new LinkedList<Command>();

    private PrintStream responseWriter;

    /**
     * type holds the option still waiting for its value, so "-p top.qpf -t 30" sets projectFile to
     * top.qpf and timeout to 30; a bare word or unknown option prints the usage text and returns
     * 16.
     */
    private int runApp(String[] args)
    {
        boolean illegalArgs = false;
        boolean helpMode = false;
        String quartusRootdir = null;
        File projectFile = null;
        int timeout = 60;

        ArgType type = null;
        for (String arg : args) {
           if (type != null) {
               switch (type) {
               case QUARTUSROOTDIR:
                   quartusRootdir = arg;
                   break;
               case PROJECTFILE:
                   projectFile = new File(arg);
                   break;
               case TIMEOUT:
                   try {
                       timeout = Integer.parseInt(arg);
                   } catch (IllegalArgumentException e) {
                       timeout = 0;
                   }
                   break;
               case COMMAND:
                   // parseCommand returns null only for a blank string; a malformed command is
                   // still queued and is reported as a syntax error when its turn comes.
                   Command cmnd = parseCommand(arg);
                   if (cmnd != null) {
                       commands.add(cmnd);
                   }
                   break;
               default:
                   break;
               }
               type = null;
           } else  if (arg.startsWith("-")) {
               ArgType aType = argMap.get(arg);
               if (aType == null) {
                   illegalArgs = true;
               }
               else {
               switch (aType) {
               case QUARTUSROOTDIR:
               case PROJECTFILE:
               case TIMEOUT:
               case COMMAND:
                   type = aType;
                   break;
               case HELP:
                   helpMode = true;
                   break;
               default:
                   break;
                   }
               }
           } else {
               illegalArgs = true;
           }
       }


       if (helpMode || illegalArgs) {
           System.out.println("Please do not use this application directly.  To generate modules within a project");
           System.out.println("you should use the quartus_map command.  For example:");
           System.out.println();
           System.out.println("        quartus_map <project-name>");
           return 16;
        }

       try {
           // If the file named by QUARTUS_JVGEN_LOGFILE cannot be opened, logWriter stays null and
           // no log is written.
           if (System.getenv("QUARTUS_JVGEN_LOGFILE") != null) {
            logWriter = new PrintStream(new FileOutputStream(new File(System.getenv("QUARTUS_JVGEN_LOGFILE"))),true);
           }
       } catch (FileNotFoundException e1) {
       }

       // Commands on the command line mean batch mode: timeout 0 starts no stdin reader and ends
       // the run once the queue is empty; otherwise the wait per command is at least 1 second.
       if (!commands.isEmpty()) {
           timeout = 0;
       } else if (timeout <=0) {
           timeout = 1;
       }

       // Taken before processCommandStream redirects System.out, so protocol results keep going to
       // the real standard output.
       responseWriter = System.out;

       // Falls back to the QUARTUS_ROOTDIR environment variable, which may also be absent, leaving
       // null.
       if (quartusRootdir == null) {
           quartusRootdir = System.getenv("QUARTUS_ROOTDIR");
       }
       QuartusSynthLink qsl = new QuartusSynthLink(quartusRootdir,projectFile,this);
       return processCommandStream(qsl, timeout);
    }

     /**
      * Runs the given command strings in batch mode against a project directory and librarian, and
      * returns the text of the log, where each result line starts with "<<< "; the response stream
      * itself is thrown away.
      */
     public String processCommandsForTest(
        String projectDir,
        ILibrarian librarian,
        List<String> commands)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        logWriter = new PrintStream(bos);

        OutputStream sink = new OutputStream() {
            public void write(int b) throws IOException
            {
                // Discard the characters
            }
        };

        responseWriter = new PrintStream(sink);

        for (String command : commands) {
            Command cmnd = parseCommand(command);
            if (cmnd != null) {
                this.commands.add(cmnd);
            }
        }
        QuartusSynthLink qsl = new QuartusSynthLink(new File(projectDir),librarian,this);

        processCommandStream(qsl, 0);
        logWriter.flush();

        return bos.toString();
    }

    /**
     * While commands run, anything printed to System.out or System.err becomes an INFO result
     * instead of raw text in the protocol stream; the finally block restores both streams even if
     * processing throws.
     */
    private int processCommandStream(QuartusSynthLink qsl, int timeout) {
        PrintStream origStdout = System.out;
        PrintStream origStderr = System.err;

        try {
            System.setOut(new PrintStream(new RedirectStream("stdout"),false,UTF_8_ENCODING));
            System.setErr(new PrintStream(new RedirectStream("stderr"),false,UTF_8_ENCODING));
        } catch (UnsupportedEncodingException e) {
            // IF UTF-8 not supported then just use local default
        }

        try {
            return processCommandsInternal(qsl, timeout);
        } finally {
            System.setOut(origStdout);
            System.setErr(origStderr);
        }
    }

    private int processCommandsInternal(QuartusSynthLink qsl , int timeout)
    {
        // Recorded so CommandReader can interrupt this thread after input ends.
        mainThread = Thread.currentThread();

        // The reader is started only in interactive mode; as a daemon it does not keep the JVM
        // alive while blocked in readLine.
        if (timeout > 0) {
            Thread readerThread = new Thread(new CommandReader(System.in),"Command reader");
            readerThread.setDaemon(true);
            readerThread.start();
        }

        File cwd = new File(".").getAbsoluteFile();
        logDebugMessage("Current directory is "+cwd.toString());

        // In batch mode the loop ends when the queue is empty; in interactive mode it runs until
        // exit, a timeout, closed input or an interrupt.
        while (!commands.isEmpty() || (timeout > 0)) {
            // Each OK tells the peer a new command may be sent, and the permit released next lets
            // the reader take exactly one line.
            returnResult("OK");

            commandNeededSem.release();

            Command command;
            synchronized (commandAvail) {
                long now = System.currentTimeMillis();
                // timeout is in seconds, so 60 gives a deadline 60000 ms ahead; in batch mode the
                // queue is not empty here, so no wait happens.
                long waitEnd = now + timeout * 1000;
                while (commands.isEmpty()) {
                    try {
                        // Object.wait(0) would wait forever, so a wait with no time left is
                        // skipped, and so is one after input has closed, whose notify is gone.
                        if (waitEnd - now > 0 && !commandClosed) {
                            commandAvail.wait(waitEnd - now);
                        }
                    } catch (InterruptedException e) {
                        // The interrupt comes from CommandReader, which sends it one second after
                        // it stops reading.
                        returnResult("ERROR","Thread interrupted");
                        return 4;
                    }

                    // Checked before the deadline, so closed input ends with code 0 rather than a
                    // timeout.
                    if (commandClosed) {
                        returnResult("INFO","Exiting because input stream closed");
                        return 0;
                    }
                    now = System.currentTimeMillis();
                    if (waitEnd - now <= 0) {
                        returnResult("WARNING","Timed out");
                        return 4;
                    }
                }
                // Removed under the monitor because the reader adds to the same list.
                command = commands.remove(0);
            }

            // A syntax error is reported with ERROR only, with no FAIL line, and the loop then
            // prompts again.
            if (command.malformed) {
                returnResult("ERROR","Syntax error");
            } else {
                String[] cargs = command.args;
                StringBuffer sb = new StringBuffer(128);
                sb.append("Processing command ").append(command.toString());
                logDebugMessage(sb.toString());


                // Command names are case-insensitive. "exit" leaves the loop, which then sends a
                // final OK and returns 0. A $null name is reported as the unknown command null.
                String cmndName = String.valueOf(cargs[0]).toLowerCase();
                if (cmndName.equals("exit")) {
                    break;
                }

                Class<? extends IJvgenCommand> clazz = commandMap.get(cmndName);
                if (clazz == null) {
                    returnResult("ERROR","Command " + cmndName + " not recognised");
                    returnResult("FAIL", "100");
                } else {
                    // While a command runs, ALIVE results are sent every 10 seconds; the finally
                    // block interrupts the notifier however the command ends.
                    Thread keepAlive = new Thread(new LivenessNotifier(), "Liveness notifier");
                    keepAlive.setDaemon(true);
                    keepAlive.start();
                    try {
                        // A nonzero return code is sent as FAIL with that code, while an exception
                        // from construction or from runCommand is sent as ERROR with no FAIL line.
                        IJvgenCommand jc = clazz.newInstance();
                        int rc = jc.runCommand(cargs, this, qsl);
                        if (rc != 0) {
                            returnResult("FAIL", Integer.toString(rc));
                        }
                    } catch (Exception e) {
                        returnResult("ERROR", "Exception during command handling " + e.getMessage());
                    } finally {
                        keepAlive.interrupt();
                    }
                }
            }
        }

        logDebugMessage("Exiting");
        returnResult("OK");

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Do nothing
        }
        logDebugMessage("Bye");

        return 0;
    }

    @Override
    public void notifyChildRequest(
        String childEntityName,
        IVersion version,
        Map<String, String> childGenerics,
        boolean recurseIntoChild)
    {
        // Not required for this implementation
    }

    public void logString(char level, String msgString, String filename, int line)
    {
        String result;
        switch (level) {
        case 'D':
        case 'F':
            result = "DEBUG";
            break;
        case 'I':
            result = "INFO";
            break;
        case 'W':
            result = "WARNING";
            break;
        case 'E':
        default:
            result = "ERROR";
        }
        returnResult(result,msgString);
    }

    private void logDebugMessage(String msgString)
    {
        // Long messages are cut to 197 characters plus "...", making 200 in all.
        if (msgString.length() > 200) {
            msgString = msgString.substring(0,197) + "...";
        }
        returnResult("DEBUG",msgString);
    }

    public void registerChildEntity(String childName, String childDecoratedName)
    {
        returnResult("REGISTER_CHILD",childName,childDecoratedName);
    }

    public void registerDecoratedName(String decoratedName)
    {
        returnResult("REGISTER_DECNAME",decoratedName);
    }

    /**
     * Sends one REGISTER_ENTITY line, then one REGISTER_DEPENDENCY line for each non-null source.
     */
    public void registerEntity(String name, String locFile, int locLine, String[] entitySources)
    {
        returnResult("REGISTER_ENTITY",name,locFile,Integer.toString(locLine));
        if (entitySources != null) {
            for (String source : entitySources) {
                if (source != null) {
                    returnResult("REGISTER_DEPENDENCY",name,source);
                }
            }
        }
    }

    public void registerFiles(String[] hdlFiles)
    {
        if ((hdlFiles != null) && (hdlFiles.length > 0)) {
            for (String hdlPackage : hdlFiles) {
                returnResult("REGISTER_PACKAGE",hdlPackage);
            }
        }
    }

    public void registerName(String hdlName, String instName, String absolutePath, int line)
    {
        returnResult("REGISTER_NAME",instName,absolutePath,Integer.toString(line));
    }

    public void registerPort(String name, IQuartusLink.PortDirection dir, int width, int lowerbound, boolean used)
    {
        String portDir = getQuartusDirection(dir);
        returnResult("REGISTER_PORT",name,portDir,Integer.toString(width),Integer.toString(lowerbound),Boolean.toString(used));
    }

    /**
     * A direction outside the three cases gives null, which returnResult writes as $null.
     */
    public static String getQuartusDirection(IQuartusLink.PortDirection dir)
    {
        String portDir = null;
        switch (dir) {
        case PORT_IN:
            portDir = "INPUT";
            break;
        case PORT_OUT:
            portDir = "OUTPUT";
            break;
        case PORT_INOUT:
            portDir = "BIDIR";
            break;
        }
        return portDir;
    }

    /**
     * Joins the parts with single spaces; a part that is empty or holds whitespace is quoted,
     * backslash, quote and dollar are escaped, and null becomes $null. For example ("ERROR","a
     * $b") gives: ERROR "a \$b". Escaping $ keeps a literal "$null" apart from a null token when
     * parseCommand reads the line back.
     */
    public void returnResult(String... result)
    {
        StringBuffer sb = new StringBuffer();
        for (String part : result) {
            if (part != null) {
                // An empty part starts as needing quotes, so it is written as "" and still counts
                // as a token.
                boolean hasSpace = (part.length() == 0);
                for (int i=0; i < part.length(); i++) {
                    if (Character.isWhitespace(part.charAt(i))) {
                        hasSpace = true;
                        break;
                    }
                }
                if (hasSpace) {
                    sb.append('"');
                }
                for (int i=0; i < part.length(); i++) {
                    char c = part.charAt(i);
                    if (c == '\\' || c == '\"' || c == '$') {
                        sb.append('\\');
                    }
                    sb.append(c);
                }
                if (hasSpace) {
                    sb.append('"');
                }
                sb.append(' ');
            } else {
                sb.append("$null ");
            }
        }
        // Drops the space that follows the last token.
        sb.setLength(sb.length() - 1);

        if (logWriter != null) {
            logWriter.println("<<< "+sb.toString());
        }
        responseWriter.println(sb.toString());
    }

    /**
     * Reads one line per permit, logs it with a ">>> " prefix, parses it and queues it. At end of
     * input it sets commandClosed, and after that or after an exception it waits a second and
     * interrupts the main thread, which returns 4 unless it has already seen commandClosed.
     */
    private class CommandReader implements Runnable
    {
        private BufferedReader in;

        public CommandReader(InputStream in)
        {
            this.in = new BufferedReader(new InputStreamReader(in));
        }

        public void run()
        {
            try {
                do {
                    commandNeededSem.acquire();
                    String line = in.readLine();
                    if (line == null) {
                        break;
                    }
                    if (logWriter != null) {
                        logWriter.println(">>> "+line);
                    }

                    Command command = parseCommand(line);
                    // A blank line is skipped; the permit it used is given back for the next line.
                    if (command == null) {
                        commandNeededSem.release();
                        continue;
                    }

                    synchronized (commandAvail) {
                        commands.add(command);
                        commandAvail.notify();
                    }
                } while (true);
                synchronized (commandAvail) {
                    commandClosed = true;
                    commandAvail.notify();
                }
            } catch (Exception e) {
                returnResult("ERROR","Exception in command processing");
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Nothing
            }
            mainThread.interrupt();
        }

    }

    /**
     * Collects written bytes into lines that start with the stream name, such as "stdout: ",
     * and sends each finished line, decoded as UTF-8, as an INFO result.
     */
    private class RedirectStream extends OutputStream
    {
        private StringBuffer sb = new StringBuffer();
        private ByteArrayOutputStream line = new ByteArrayOutputStream();
        /**
         * Holds the partner of the last line terminator, so "\r\n" or "\n\r" ends one line;
         * "a\r\nb\n" gives the INFO lines "stdout: a" and "stdout: b". Bytes are kept raw until a
         * line ends, so a multibyte UTF-8 character is decoded whole.
         */
        private char suppress;

        public RedirectStream(String name)
        {
            sb.append(name).append(": ");
            suppress = 0;
        }

        public void write(int b) throws IOException
        {
            char ch = (char)b;
            if (ch == suppress) {
                suppress = 0;
            } else if (ch == '\n' || ch == '\r') {
                suppress = ch == '\n' ? '\r' : '\n';
                returnResult("INFO",sb.toString() + line.toString(UTF_8_ENCODING));
                line.reset();
            } else {
                line.write(b);
            }

        }
    }

    /**
     * Splits a line into whitespace-separated tokens: "$null" gives a null entry, double quotes
     * group text, and backslash escapes the next character in either form. For example, analyse "a
     * b" \$x $null gives analyse, a b, $x and null. An unclosed quote or a trailing backslash
     * marks the command malformed.
     */
    private static Command parseCommand(String line)
    {
        List<String> args = new ArrayList<String>();
        boolean malformed = false;
        int ptr = 0;
        int len = line.length();
        while (ptr < len && !malformed) {
            char c = line.charAt(ptr++);
            while (Character.isWhitespace(c) && ptr < len) {
                c = line.charAt(ptr++);
            }
            // Only trailing whitespace is left
            if (ptr >= len && Character.isWhitespace(c)) {
                break;
            }

            // "$null" is matched on its first five characters; the four after the $ are skipped.
            if (c == '$' && ((ptr + 4) <= line.length()) && line.substring(ptr,ptr+4).equals("null")) {
                args.add(null);
                ptr += 4;
            } else if (c=='"') {
                StringBuffer arg = new StringBuffer();
                boolean escape = false;
                do {
                    if (ptr >= len) {
                        malformed = true;
                        break;
                    }
                    c = line.charAt(ptr++);
                    if (escape) {
                        arg.append(c);
                        escape = false;
                    } else if (c == '\\') {
                        escape = true;
                    } else if (c == '"') {
                        break;
                    } else {
                        arg.append(c);
                    }
                } while (true);
                if (!malformed) {
                    args.add(arg.toString());
                }
            } else {
                StringBuffer arg = new StringBuffer();
                // A leading backslash escapes the next character, as it does further on.
                boolean escape = (c == '\\');
                if (!escape) {
                    arg.append(c);
                }
                while (ptr < len) {
                    c = line.charAt(ptr++);
                    if (escape) {
                        arg.append(c);
                        escape = false;
                    } else if (c == '\\') {
                        escape = true;
                    } else if (Character.isWhitespace(c)) {
                        break;
                    } else {
                        arg.append(c);
                    }
                }
                if (escape) {
                    malformed = true;
                } else {
                    args.add(arg.toString());
                }
            }

        }
        // A blank line gives null; a malformed line gives a Command that keeps the tokens read
        // before the error.
        if (args.size() == 0 && !malformed) {
            return null;
        } else {
            return new Command(args.toArray(new String[args.size()]), malformed);
        }
    }

    /**
     * args[0] is the command name and later tokens are its arguments; malformed marks a line that
     * failed to parse.
     */
    private static class Command
    {

        final String[] args;
        final boolean malformed;

        public Command(String[] strings,boolean malformed)
        {
            this.args = strings;
            this.malformed = malformed;
        }
        /**
         * Tokens are joined without quoting or escaping, so this text is only for log messages.
         */
        public String toString()
        {
            if (malformed) {
                return "$malformed";
            }
            StringBuffer sb = new StringBuffer();
            for (String arg : args) {
                if (arg ==null) {
                    sb.append("$null ");
                } else {
                    sb.append(arg).append(' ');
                }
            }
            sb.setLength(sb.length() - 1);
            return sb.toString();
        }
    }

    /**
     * Holds the array last given to storeGenerics; because one instance serves the whole run, a
     * value stored by one command remains for later commands.
     */
    private String[] generics = null;

    void storeGenerics(String[] generics)
    {
        this.generics = generics;
    }

    String[] getGenerics()
    {
        return generics;
    }

    /**
     * Reports elapsed seconds as ALIVE 10, ALIVE 20 and so on until interrupted.
     */
    private class LivenessNotifier implements Runnable {

        public LivenessNotifier() {
        }

        public void run() {
            try {
                int time = 0;
                while (true) {
                    Thread.sleep(10 * 1000);
                    time = time + 10;
                    returnResult("ALIVE", Integer.toString(time));
                }
            } catch (InterruptedException e) {
                // do nothing
            }
        }

    }

}
