/*
 * Checks that the JvgenTest wrapper, GenerationManager.generate and GenerationManager.generateLive
 * each elaborate the pwm entity from the IP core jar and leave the expected VHDL and cache files
 * in their output folder. Each test works in a fresh temporary project folder, and the JvgenTest
 * case also checks that a missing entity name is reported as an error.
 */
package com.torrazo.genman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.entity.gen.JvgenTest;
import com.torrazo.entity.gen.TestProject;
import com.torrazo.entity.gen.util.MessageLoggerErrorTracker;
import com.torrazo.librarianinterfaces.ILibrarian;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerationManagerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Counts only the decorated names. pwm.vhd has no _GN in its name and so never matches, which is
   * why its presence is checked separately. The array of found names is the failure message, so a
   * wrong count shows which files were there.
   */
  private static void assertGenerated(File db, int decoratedFiles) {
    String[] names = db.list((dir, name) -> name.matches("pwm(_counter)?_GN\\w+\\.vhd"));
    assertEquals(Arrays.toString(names), decoratedFiles, names.length);
    assertTrue(new File(db, "pwm.vhd").isFile() && new File(db, "pwm.jvgen_cache.xml").isFile());
  }

  private GenerationManager.Options options(File project) {
    GenerationManager.Options options = new GenerationManager.Options(project);
    options.setProjectFile(new File(project, "test.qpf"));
    return options;
  }

  @Test
  public void jvgenTestAnalysesThenElaboratesTheEntityItIsGiven() throws Exception {
    File project = tmp.newFolder("project");
    File out = new File(project, "out");
    TestProject.Messages messages = new TestProject.Messages();
    MessageLoggerErrorTracker logger = new MessageLoggerErrorTracker(messages);
    JvgenTest test = new JvgenTest(logger, project.getPath(), new File(project, "test.qpf"), out.getPath());

    test.analyseAndElaborate(TestProject.IPCORE_JAR, "pwm", null, Collections.singletonMap("WIDTH", "12"));
    assertGenerated(out, 2);
    // This no-error check has to run before the second call, because the same tracker is reused
    // and that call is expected to set its error flag.
    assertFalse(messages.lines.toString(), logger.hasErrorOccurred());

    // No entity name is given here, so the elaboration cannot tell which entity to use and must
    // report that as an error.
    test.analyseAndElaborate(TestProject.IPCORE_JAR, null, null, Collections.<String, String>emptyMap());
    assertTrue(messages.lines.toString(), messages.has("Error: Don't know which entity to elaborate") && logger.hasErrorOccurred());
  }

  @Test
  public void generateAnalysesTheExtraSourcesAndElaboratesIntoTheProjectDb() throws Exception {
    File project = tmp.newFolder("project");
    GenerationManager.Options options = options(project);
    options.setExtraSources(Collections.singletonList(TestProject.IPCORE_JAR));
    TestProject.Messages messages = new TestProject.Messages();

    GenerationManager.generate("pwm", Collections.singletonMap("WIDTH", "12"), options, messages);

    // Only the project root and project file were set in the options, so the output is expected in
    // the db folder under the project.
    assertGenerated(new File(project, "db"), 2);
    assertFalse(messages.lines.toString(), messages.has("Error"));
  }

  @Test
  public void generateLiveElaboratesTheModulesElementClass() throws Exception {
    File project = tmp.newFolder("project");
    ILibrarian librarian = TestProject.librarian(project);
    TestProject.Messages messages = new TestProject.Messages();

    // No parameter map is passed here, so the instance is elaborated with the values it already
    // holds rather than with WIDTH 12.
    GenerationManager.generateLive(librarian, TestProject.ipcore(librarian, "pwm").newInstance(), options(project), messages);

    assertGenerated(new File(project, "db"), 2);
    assertFalse(messages.lines.toString(), messages.has("Error"));
  }
}
