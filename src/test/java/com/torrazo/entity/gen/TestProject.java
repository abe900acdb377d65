package com.torrazo.entity.gen;

import com.torrazo.entity.gen.main.JvgenQuartusMain;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcplatform.librarian.LibrarianUtils;
import com.torrazo.version.AlteraVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The small IP core in target/ipcore.jar, reached through the librarian as the program reaches it.
 */
public final class TestProject {
  public static final File IPCORE_JAR = new File("target/ipcore.jar").getAbsoluteFile();

  private TestProject() {
  }

  public static ILibrarian librarian(File projectDir) {
    return LibrarianUtils.createLibrarian90(MessageLogger.create(), AlteraVersion.VERSION.toString(),
        projectDir.getPath(), new String[0]);
  }

  /** Runs the commands through the command program and returns its log. */
  public static String run(File projectDir, String... commands) {
    return new JvgenQuartusMain().processCommandsForTest(projectDir.getPath(), librarian(projectDir),
        Arrays.asList(commands));
  }

  /** Analyses the IP core jar and returns its element class of that name. */
  @SuppressWarnings("unchecked")
  public static IElementClass<IModule> ipcore(ILibrarian librarian, String name) {
    for (ICatalogCard card : librarian.analyse(IPCORE_JAR, false, new Messages())) {
      if (card.getName().equals(name)) {
        return (IElementClass<IModule>) card;
      }
    }
    return null;
  }

  /** Keeps the text of each message, with its level in front. */
  public static class Messages implements IMessageLogger {
    public final List<String> lines = new ArrayList<String>();

    @Override
    public void receiveMessage(IMessage message) {
      lines.add(message.getLevel() + ": " + message.getProblemDescription());
    }

    public boolean has(String text) {
      return lines.stream().anyMatch(line -> line.contains(text));
    }
  }
}
