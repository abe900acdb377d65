/*
 * Runs write_qip through the command program and checks what it writes. With one argument, it
 * writes a qip beside the entity file that adds it as a misc file. With a script path as well, it
 * writes a Tcl script that checks each source's timestamp before assigning it. The last test
 * checks the failure codes.
 */
package com.torrazo.entity.gen.qip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.entity.gen.TestProject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriteQipCommandTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void theUniversalQipAddsTheEntityFileWithItsNameEscaped() throws Exception {
    File project = tmp.newFolder("project");
    File entityFile = new File(project, "core[1].jar");

    TestProject.run(project, "write_qip \"" + entityFile.getPath() + "\"");

    // Square brackets are Tcl command substitution, so the qip escapes them with backslashes. The
    // qip takes the entity file's base name, core[1].qip.
    String escaped = entityFile.getPath().replace("[", "\\[").replace("]", "\\]");
    assertEquals("# This file was automatically generated.  It adds the entity file to the project.\n"
        + "set_global_assignment -name MISC_FILE \"" + escaped + "\"\n", read(new File(project, "core[1].qip")));
  }

  @Test
  public void theScriptChecksEachSourcesTimeStampThenAssignsIt() throws Exception {
    File project = tmp.newFolder("project");
    File jar = new File(project, "ip core.jar");
    Files.copy(TestProject.IPCORE_JAR.toPath(), jar.toPath());
    // The 999 milliseconds are dropped, because the script compares whole seconds, 1700000000.
    assertTrue(jar.setLastModified(1700000000999L));
    File script = new File(project, "ipcore_qip.tcl");

    TestProject.run(project, "write_qip \"" + jar.getPath() + "\" " + script.getPath());

    String text = read(script);
    // The source path is joined to the qip folder and quoted, which keeps the space in "ip
    // core.jar".
    assertTrue(text, text.contains("set err 0\nset err [check_unmodified $err [file join $::quartus(qip_path) \"ip core.jar\"] 1700000000]\n"
        + "if { $err } { return 1 }\n"));
    assertTrue(text, text.contains("\nset_global_assignment -name OTHER_FILE [file join $::quartus(qip_path) \"ip core.jar\"]\n\nreturn 0\n"));
  }

  @Test
  public void writeQipFailsWithoutAFileOrWhenItCannotWriteOne() throws Exception {
    File missing = new File(tmp.getRoot(), "missing");
    String log = TestProject.run(tmp.newFolder("project"), "write_qip", "write_qip " + new File(missing, "core.jar"),
        "write_qip " + TestProject.IPCORE_JAR + " " + new File(missing, "core_qip.tcl"));

    // write_qip with no argument gives FAIL 12. Each of the two writes into the missing folder
    // gives FAIL -1.
    assertTrue(log, log.contains("<<< FAIL 12\n"));
    assertEquals(log, 2, log.split("<<< FAIL -1\n").length - 1);
  }
}
