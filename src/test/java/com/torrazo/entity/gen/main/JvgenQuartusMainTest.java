/*
 * Checks the command program in two ways. TestProject.run drives it in process and returns its
 * reply log, with each reply marked <<<. A separate JVM started as the synthesis tool starts it
 * tests standard input, timeouts, exit codes and the log file. setUp gives each test a fresh
 * project folder, and the IP core jar is analysed before any command that needs its entities.
 * elaborate writes into project/db, so repeated elaborates in one run share the cache there.
 */
package com.torrazo.entity.gen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.entity.gen.TestProject;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JvgenQuartusMainTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File project;
  private String analyse;

  @Before
  public void setUp() throws Exception {
    project = tmp.newFolder("project");
    analyse = "analyse " + TestProject.IPCORE_JAR.getPath();
  }

  /**
   * Produces two command lines: set the WIDTH generic, then elaborate for Cyclone into db with
   * reports beside it.
   */
  private String elaborate(String width, String entity) {
    return "generics WIDTH " + width + "\nelaborate " + entity + " Cyclone " + new File(project, "db") + " "
        + new File(project, "reports");
  }

  /**
   * Joins and re-splits on newlines so that an element holding several commands, such as the
   * result of elaborate, becomes separate commands.
   */
  private String[] commands(String... lines) {
    return String.join("\n", lines).split("\n");
  }

  /** Starts the command program as the synthesis tool does, feeding it standard input when given. */
  private String start(String input, String... args) throws Exception {
    // The child JVM exports the JDK's internal XML serialize package to unnamed modules and uses
    // this test's class path.
    List<String> command = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "--add-exports", "java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED",
        "-cp", System.getProperty("java.class.path"), JvgenQuartusMain.class.getName()));
    command.addAll(Arrays.asList(args));
    ProcessBuilder builder = new ProcessBuilder(command).directory(project).redirectErrorStream(true);
    // The program writes its log to the file this variable names; the batch test reads it back.
    builder.environment().put("QUARTUS_JVGEN_LOGFILE", new File(project, "jvgen.log").getPath());
    Process process = builder.start();
    // When input is null, the stream is closed only by the try-with-resources, after the process
    // has ended.
    try (OutputStream in = process.getOutputStream()) {
      // Without input, standard input stays open until the program has ended.
      if (input != null) {
        in.write(input.getBytes(StandardCharsets.UTF_8));
        in.close();
      }
      // Reads everything the child printed, with errors merged in, before waiting for it, so a
      // full output pipe cannot block the child.
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(process.waitFor(60, TimeUnit.SECONDS));
      // The exit code is appended as a last "exit N" line so tests can match it with endsWith.
      return output + "exit " + process.exitValue();
    }
  }

  @Test
  public void theCommandProgramRunsBatchCommandsAndLogsThem() throws Exception {
    // The -c commands run in order and exit stops them, so generics A 1 is never processed.
    String output = start("", "-p", "demo.qpf", "-c", "nonsense 1", "-c", "exit", "-c", "generics A 1");

    // An unrecognised command replies with ERROR and FAIL 100 but does not end the batch.
    assertTrue(output, output.contains("ERROR \"Command nonsense not recognised\"\nFAIL 100\nOK\n"));
    assertFalse(output, output.contains("Processing command generics"));
    assertTrue(output, output.endsWith("DEBUG Bye\nexit 0"));
    String log = new String(Files.readAllBytes(new File(project, "jvgen.log").toPath()), StandardCharsets.UTF_8);
    // The log file marks replies with the same <<< prefix as the in-process log.
    assertTrue(log, log.contains("<<< FAIL 100"));

    output = start("", "-h");
    // -h prints usage text and exits with code 16.
    assertTrue(output, output.contains("Please do not use this application directly") && output.endsWith("exit 16"));
  }

  @Test
  public void standardInputSkipsBlankLinesAndEndsOnExit() throws Exception {
    // Blank and whitespace-only lines are skipped, and the input arrives well within the -t 5
    // timeout.
    String output = start("generics A 1\n\n  \nexit\n", "-p", "demo.qpf", "-t", "5");

    assertTrue(output, output.contains("DEBUG \"Processing command exit\""));
    assertTrue(output, output.endsWith("DEBUG Bye\nexit 0"));
  }

  @Test
  public void waitingLongerThanTheTimeoutForACommandEndsTheProgram() throws Exception {
    // Standard input stays open with nothing written, so the -t 1 timeout expires and the program
    // warns and exits with 4.
    String output = start(null, "-p", "demo.qpf", "-t", "1");

    assertTrue(output, output.endsWith("OK\nWARNING \"Timed out\"\nexit 4"));
  }

  @Test
  public void closedStandardInputEndsTheProgramCleanly() throws Exception {
    // Input closes after its one command, which is a normal end with exit 0 rather than a timeout.
    String output = start("generics A 1\n", "-p", "demo.qpf");

    assertTrue(output, output.endsWith("OK\nINFO \"Exiting because input stream closed\"\nexit 0"));
  }

  @Test
  public void analyseRegistersEachEntityOfTheJarInTheReturnedLog() {
    String log = TestProject.run(project, analyse);

    String jar = TestProject.IPCORE_JAR.getPath();
    // Each entity is registered with the jar path and 0, and pwm also registers a dependency on
    // the jar.
    assertTrue(log, log.contains("<<< REGISTER_ENTITY pwm " + jar + " 0\n<<< REGISTER_DEPENDENCY pwm " + jar + "\n"));
    assertTrue(log, log.contains("<<< REGISTER_ENTITY pwm_counter " + jar + " 0\n"));
  }

  @Test
  public void supersetSendsParametersThenPorts() {
    String log = TestProject.run(project, analyse, "superset pwm");

    // Parameters come before ports, WIDTH defaults to 8, and duty's width is given as the generic
    // name WIDTH.
    assertTrue(log, log.contains("<<< PARAMETER WIDTH 8 INTEGER\n<<< SUPERSET_PORT clk INPUT 1 0 STD_LOGIC\n"
        + "<<< SUPERSET_PORT duty INPUT WIDTH 0 STD_LOGIC_VECTOR\n<<< SUPERSET_PORT pwm_out OUTPUT 1 0 STD_LOGIC\n"));
  }

  @Test
  public void supersetFailsWithoutASupersetOrAnEntity() {
    String log = TestProject.run(project, analyse, "superset pwm_counter", "superset nothing");

    // pwm_counter sends its parameter but has no superset, so it fails with 1. An entity never
    // analysed fails with -1.
    assertTrue(log, log.contains("<<< PARAMETER WIDTH 8 INTEGER\n<<< FAIL 1\n"));
    assertTrue(log, log.contains("\"Unable to elaborate entity \\\"nothing\\\" - not found during analysis\"\n<<< FAIL -1\n"));
  }

  @Test
  public void elaborateWritesTheEntityAndItsChildUnderDecoratedNames() {
    String log = TestProject.run(project, commands(analyse, elaborate("12", "pwm")));

    // Decorated names are read back from the log because their hash part is not known in advance.
    Matcher decorated = Pattern.compile("<<< REGISTER_DECNAME (pwm_GN\\w+)\n").matcher(log);
    Matcher child = Pattern.compile("<<< REGISTER_CHILD pwm_counter (pwm_counter_GN\\w+)\n").matcher(log);
    assertTrue(log, decorated.find() && child.find());
    File db = new File(project, "db");
    // Both decorated files exist, along with a selection file for each entity under its plain
    // name.
    for (String name : new String[] { decorated.group(1), child.group(1), "pwm", "pwm_counter" }) {
      assertTrue(name, new File(db, name + ".vhd").isFile());
    }
    assertTrue(new File(db, "pwm.jvgen_cache.xml").isFile());
    assertTrue(log, log.contains("<<< REGISTER_PACKAGE " + new File(db, decorated.group(1) + ".vhd").getAbsolutePath()));
    // Ports are reported with the generic resolved, so duty is 12 wide for WIDTH 12.
    assertTrue(log, log.contains("<<< REGISTER_PORT duty INPUT 12 0 true\n"));
    assertFalse(log, log.contains("FAIL"));
  }

  @Test
  public void aRepeatedElaborateIsACacheHitAndANewWidthAddsAVariation() throws Exception {
    String log = TestProject.run(project, commands(analyse, elaborate("12", "pwm"), elaborate("12", "pwm"),
        elaborate("16", "pwm")));

    // Splitting gives one more piece than there are matches, so this counts exactly one skip: the
    // second WIDTH 12 elaborate.
    assertEquals(log, 1, log.split("Skipped generation of entity").length - 1);
    assertTrue(log, log.contains("REGISTER_PORT duty INPUT 16 0 true"));
    String selection = new String(Files.readAllBytes(new File(project, "db/pwm.vhd").toPath()), StandardCharsets.UTF_8);
    // The selection file pwm.vhd accepts either width and instantiates one variation per width,
    // hence two generic maps.
    assertTrue(selection, selection.contains("assert (((WIDTH = 12)) or ((WIDTH = 16)))"));
    assertEquals(selection, 2, selection.split("generic map\\(WIDTH => 1[26]\\)").length - 1);
  }

  @Test
  public void anUnknownCommandAndASyntaxErrorAreReported() {
    String log = TestProject.run(project, "frobnicate", "analyse \"unclosed", "generics A 1");

    assertTrue(log, log.contains("<<< ERROR \"Command frobnicate not recognised\"\n<<< FAIL 100\n"));
    assertTrue(log, log.contains("<<< ERROR \"Syntax error\"\n"));
    assertTrue(log, log.contains("Processing command generics A 1"));
  }

  @Test
  public void elaborateFailsForAnEntityThatWasNotAnalysedOrASelectionFileItCannotWrite() {
    // A directory in the place of pwm.vhd makes writing the selection file fail.
    assertTrue(new File(project, "db/pwm.vhd").mkdirs());
    String log = TestProject.run(project, commands(elaborate("12", "nothing"), analyse, elaborate("12", "pwm")));

    // One FAIL -1 is for the unanalysed entity nothing and the other for the unwritable selection
    // file.
    assertEquals(log, 2, log.split("<<< FAIL -1\n").length - 1);
    assertTrue(log, log.contains("\"Unable to write a selection file for entity \\\"pwm\\\" - Unable to write "));
  }

  @Test
  public void anUnknownGenericIsAnError() {
    String log = TestProject.run(project, commands(analyse, "generics DEPTH 4", "elaborate pwm Cyclone "
        + new File(project, "db") + " " + new File(project, "reports")));

    // pwm has only WIDTH, so setting DEPTH is an error that names both the generic and the entity.
    assertTrue(log, log.contains("<<< ERROR \"Unable to set generic \\\"DEPTH\\\" on entity \\\"pwm\\\"- the parameter cannot be found on the entity\""));
  }
}
