// Small working replacement for the platform's librarian, which no registry serves.
package com.torrazo.sopclibrary.conan;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.librarianinterfaces.IVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Reads component jars. A jar lists its element classes in its services file; each element class is
 * its own catalog card.
 */
public class Conan implements ILibrarian {
  private static final String SERVICES = "META-INF/services/" + IElementClass.class.getName();

  private final List<File> searchDirs;
  private final Map<File, Collection<ICatalogCard>> analysed = new LinkedHashMap<File, Collection<ICatalogCard>>();

  public Conan(List<File> searchDirs) {
    this.searchDirs = searchDirs;
  }

  @Override
  public Collection<ICatalogCard> analyse(File file, boolean force, IMessageLogger logger) {
    Collection<ICatalogCard> cards = new ArrayList<ICatalogCard>();
    if (file.isFile()) {
      try (JarFile jar = new JarFile(file)) {
        ZipEntry services = jar.getEntry(SERVICES);
        if (services != null) {
          ClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, Conan.class.getClassLoader());
          BufferedReader reader = new BufferedReader(new InputStreamReader(jar.getInputStream(services), StandardCharsets.UTF_8));
          for (String line; (line = reader.readLine()) != null;) {
            String className = line.replaceAll("#.*", "").trim();
            ICatalogCard card = className.isEmpty() ? null : load(loader, className, logger);
            if (card != null) {
              cards.add(card);
            }
          }
        }
      } catch (IOException e) {
        // Not a jar, so it holds no element classes.
      }
    }
    analysed.put(file.getAbsoluteFile(), cards);
    return cards;
  }

  private static ICatalogCard load(ClassLoader loader, String className, IMessageLogger logger) {
    try {
      return (IElementClass<?>) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
      logger.receiveMessage(error("Unable to load element class " + className + ": " + e));
      return null;
    }
  }

  /**
   * Looks in the files analysed so far, after analysing the jars of the search directories that
   * have not been. A version with numbers must match them.
   */
  @Override
  public ICatalogCard findCatalogCard(Class<?> type, Class<?> subtype, String name, IVersion version, IMessageLogger logger) {
    for (File dir : searchDirs) {
      File[] jars = dir.listFiles((d, leaf) -> leaf.toLowerCase().endsWith(".jar"));
      for (File jar : jars != null ? jars : new File[0]) {
        if (!analysed.containsKey(jar.getAbsoluteFile())) {
          analyse(jar, false, logger);
        }
      }
    }
    for (Collection<ICatalogCard> cards : analysed.values()) {
      for (ICatalogCard card : cards) {
        if (card.getType() == type && card.getSubtype() == subtype && card.getName().equals(name)
            && versionMatches(version, ((IElementClass<?>) card).getVersion())) {
          return card;
        }
      }
    }
    return null;
  }

  private static boolean versionMatches(IVersion wanted, IVersion version) {
    if (wanted == null || wanted.getNumbers() == null || wanted.getNumbers().length == 0) {
      return true;
    }
    return version != null && Arrays.equals(wanted.getNumbers(), version.getNumbers());
  }

  private static IMessage error(String text) {
    return new IMessage() {
      public EMessageLevel getLevel() {
        return EMessageLevel.Error;
      }

      public String getProblemDescription() {
        return text;
      }
    };
  }
}
