/*
 * Runs a live generation of TestCore modules into a fresh project and checks both the files
 * written under project/db and the logged messages. generateLive creates a folder named project,
 * so each test can call it only once, because TemporaryFolder.newFolder fails if the folder
 * already exists.
 */
package com.torrazo.entity.gen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.genman.GenerationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElaboratorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private TestProject.Messages generateLive(TestCore core) throws Exception {
    File project = tmp.newFolder("project");
    GenerationManager.Options options = new GenerationManager.Options(project);
    options.setProjectFile(new File(project, "test.qpf"));
    TestProject.Messages messages = new TestProject.Messages();
    GenerationManager.generateLive(TestProject.librarian(project), core.newInstance(), options, messages);
    return messages;
  }

  @Test
  public void aChildWithoutFileSetsIsGeneratedThroughTheLegacyGenerator() throws Exception {
    // top has a VHDL file set and instantiates legacy, which has no output type and so offers only
    // IModuleGenerateHDL. The child's module name top_GN_u0 comes back through the callbacks, and
    // top_GN.vhd names it.
    TestProject.Messages messages = generateLive(new TestCore("top", FileType.VHDL, new TestCore("legacy", null, null)));

    File db = new File(tmp.getRoot(), "project/db");
    assertTrue(messages.lines.toString(), messages.has("Info: Generating legacy using non-incremental API"));
    assertEquals("-- legacy top_GN_u0\n", new String(Files.readAllBytes(new File(db, "top_GN_u0.vhd").toPath()), StandardCharsets.UTF_8));
    assertEquals("-- top_GN instantiates top_GN_u0\n", new String(Files.readAllBytes(new File(db, "top_GN.vhd").toPath()), StandardCharsets.UTF_8));
    assertFalse(messages.lines.toString(), messages.has("Error"));
  }

  @Test
  public void anUnsupportedDeviceFamilyGivesAWarningAndStillGenerates() throws Exception {
    // TestCore declares support only for Stratix IV, so generating for Cyclone, as the warning
    // text shows, draws a device warning without stopping the file from being written.
    TestProject.Messages messages = generateLive(new TestCore("top", FileType.VHDL, null));

    assertTrue(messages.lines.toString(), messages.has("Warning: Entity \"top\" may not support the device Cyclone"));
    assertTrue(new File(tmp.getRoot(), "project/db/top_GN.vhd").isFile());
  }
}
