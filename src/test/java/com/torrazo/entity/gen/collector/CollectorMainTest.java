/*
 * Runs the collector over a db folder made once per class by a real elaborate of pwm with WIDTH
 * 12, and checks the copied files, the wrapper, the qip and the return codes. The static db, pwm
 * and counter fields are filled by the @BeforeClass method and only read by the tests. Each test
 * writes into its own folder under the class-wide temporary root. Encrypted entities get a
 * separate db from a live generate of TestCore. One test runs the collector as a child JVM so that
 * its PATH can be controlled.
 */
package com.torrazo.entity.gen.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.entity.gen.TestCore;
import com.torrazo.entity.gen.TestProject;
import com.torrazo.entityinterfaces.FileType;
import com.torrazo.genman.GenerationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollectorMainTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Set once by elaborate and read by every test.
   */
  private static File db;
  /**
   * The actual .vhd file names of the decorated top-level and child, found by prefix in db.
   */
  private static String pwm;
  private static String counter;

  /** A db made by a real elaborate of the IP core with WIDTH 12. */
  @BeforeClass
  public static void elaborate() throws Exception {
    File project = tmp.newFolder("project");
    db = new File(project, "db");
    TestProject.run(project, "analyse " + TestProject.IPCORE_JAR, "generics WIDTH 12",
        "elaborate pwm Cyclone " + db + " " + new File(project, "reports"));
    // pwm_counter_GN does not start with pwm_GN, so each prefix matches only its own file.
    pwm = names("pwm_GN");
    counter = names("pwm_counter_GN");
  }

  private static String names(String prefix) {
    String[] names = db.list((dir, name) -> name.startsWith(prefix));
    // Exactly one match is required, which holds because only one WIDTH value was elaborated.
    assertEquals(Arrays.toString(names), 1, names.length);
    return names[0];
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static int collect(TestProject.Messages messages, String... args) {
    return CollectorMain.mainWithReturnCode(args, messages);
  }

  @Test
  public void synthesisCopiesTheHierarchyWritesTheWrapperAndListsThemInTheQip() throws Exception {
    File out = new File(tmp.getRoot(), "synth");
    TestProject.Messages messages = new TestProject.Messages();

    // Named options select synthesis mode explicitly, and -g picks the variation with WIDTH 12.
    assertEquals(0, collect(messages, "--entity", "pwm", "--db", db.getPath(), "-o", out.getPath(), "-g", "WIDTH=12", "--mode", "synthesis"));

    assertEquals(read(new File(db, pwm)), read(new File(out, pwm)));
    assertEquals(read(new File(db, counter)), read(new File(out, counter)));
    String wrapper = read(new File(out, "pwm.vhd"));
    // The wrapper is an entity named pwm whose generate branch is guarded by the generic values of
    // the variation.
    assertTrue(wrapper, wrapper.contains("entity pwm is") && wrapper.contains(": if ((WIDTH = 12)) generate"));
    List<String> qip = Files.readAllLines(new File(out, "pwm.qip").toPath());
    for (String file : new String[] { pwm, counter, "pwm.vhd" }) {
      assertTrue(qip.toString(), qip.contains("set_global_assignment -name \"VHDL_FILE\" [file join $::quartus(qip_path)  \"" + file + "\" ]"));
    }
    // The qip has exactly three lines: the two copies and the wrapper.
    assertEquals(3, qip.size());
  }

  @Test
  public void simulationIsTheDefaultAndCopiesTheFilesAndTheWrapper() throws Exception {
    File out = new File(tmp.getRoot(), "sim");

    // Positional arguments are the entity, the db and the output folder. With no --mode,
    // simulation is used.
    assertEquals(0, collect(new TestProject.Messages(), "pwm", db.getPath(), out.getPath(), "-g", "WIDTH=12"));

    String[] files = out.list();
    Arrays.sort(files);
    // '.' sorts before '_', so pwm.vhd comes first, and 'G' sorts before 'c', so pwm_GN comes
    // before pwm_counter_GN. Simulation writes no qip.
    assertEquals(Arrays.asList("pwm.vhd", pwm, counter), Arrays.asList(files));
    assertEquals(read(new File(db, pwm)), read(new File(out, pwm)));
  }

  /** The db of a live generate of an entity whose generated files are encrypted. */
  private static File encryptedDb(String folder) throws Exception {
    File project = tmp.newFolder(folder);
    GenerationManager.Options options = new GenerationManager.Options(project);
    options.setProjectFile(new File(project, "test.qpf"));
    // secret has no child and declares its file-set output as VHDL_ENCRYPT, so db holds secret_GN
    // written with that type.
    GenerationManager.generateLive(TestProject.librarian(project), new TestCore("secret", FileType.VHDL_ENCRYPT, null).newInstance(),
        options, new TestProject.Messages());
    return new File(project, "db");
  }

  @Test
  public void anEncryptedInstanceGetsASimgenModelAndAWrapper() throws Exception {
    File out = new File(tmp.getRoot(), "encrypted-sim");

    // No -g is passed because secret has no parameters.
    assertEquals(0, collect(new TestProject.Messages(), "--entity", "secret", "--db", encryptedDb("encrypted").getPath(), "-o", out.getPath()));

    // The model is named after the decorated name with a _simgen suffix and a .vho extension.
    assertEquals("-- Simulation model of entity secret_GN, written by the simgen stand-in\n", read(new File(out, "secret_GN_simgen.vho")));
    String wrapper = read(new File(out, "secret_GN.vhd"));
    assertTrue(wrapper, wrapper.contains("entity secret_GN is"));
    // The wrapper declares the simgen model as a component with the core's one port, clk, and maps
    // it by name. The generated body is not in the wrapper, so its marker line is absent.
    assertTrue(wrapper, wrapper.contains("component secret_GN_simgen is\n\tport (\n\t\tclk : in std_logic\n\t);"));
    assertTrue(wrapper, wrapper.contains("\tinst_secret_GN_simgen: secret_GN_simgen\n\t\tport map(clk => clk);"));
    assertFalse(wrapper, wrapper.contains("-- secret_GN instantiates"));
  }

  @Test
  public void anEncryptedInstanceFailsTheCollectionWhenTheSimgenCommandCannotRun() throws Exception {
    // Runs as a child JVM so that PATH can point at the temp root, where quartus_map cannot be
    // found.
    ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), CollectorMain.class.getName(),
        "--entity", "secret", "--db", encryptedDb("nosimgen").getPath(), "-o", new File(tmp.getRoot(), "nosimgen-sim").getPath());
    // No simgen command on this PATH.
    builder.redirectErrorStream(true).environment().put("PATH", tmp.getRoot().getPath());
    Process process = builder.start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

    // The failed simgen run must end the process with status 255, and the message names the
    // program that could not start.
    assertEquals(output, 255, process.waitFor());
    assertTrue(output, output.contains("Unable to create the simgen model for secret:secret_GN - Cannot run program \"quartus_map\""));
  }

  @Test
  public void genericsThatWereNeverGeneratedAreNotFound() {
    TestProject.Messages messages = new TestProject.Messages();

    // WIDTH 13 was never elaborated, so no variation matches. The result is -1 and a
    // TOPLEVEL_NOT_FOUND message with the generics printed as a map.
    assertEquals(-1, collect(messages, "--entity", "pwm", "--db", db.getPath(), "-o", new File(tmp.getRoot(), "none").getPath(), "-g", "WIDTH=13"));
    assertTrue(messages.lines.toString(), messages.has(String.format(CollectorMain.TOPLEVEL_NOT_FOUND, "pwm", "{WIDTH=13}")));
  }

  @Test
  public void missingArgumentsAreIllegal() {
    // Without an output folder, the arguments are rejected with ILLEGALARGS.
    assertEquals(CollectorMain.ILLEGALARGS, collect(new TestProject.Messages(), "--entity", "pwm", "--db", db.getPath()));
  }
}
