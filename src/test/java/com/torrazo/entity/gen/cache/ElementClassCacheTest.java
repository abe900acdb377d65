/*
 * Exercises the per-entity cache on the pwm core of the IP core jar. It covers decorated names,
 * the cache file that keeps entries between managers, and the checks that decide whether
 * generation must run again. Every read-back assertion builds a new CacheManager over the same db
 * folder, so it checks what reached the disk rather than what one manager holds in memory.
 */
package com.torrazo.entity.gen.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.entity.gen.TestProject;
import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElementClassCacheTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void anEntryWrittenToTheCacheFileIsReadBackByANewManager() throws Exception {
    File db = tmp.newFolder("db");
    IElementClass<IModule> pwm = TestProject.ipcore(TestProject.librarian(db), "pwm");
    IModule instance = pwm.newInstance();
    instance.setValueString("WIDTH", "12");

    ElementClassCache cache = CacheManager.create(db).find(pwm, "Cyclone", Collections.singleton(TestProject.IPCORE_JAR));
    String decoratedName = cache.getDecoratedName(instance);
    // The decorated name is the entity name, then GN, then 26 Base32 characters. That is the
    // length of an encoded MD5 digest: 128 bits in 5-bit groups gives 25 full groups plus one
    // padded group.
    assertTrue(decoratedName, decoratedName.matches("pwm_GN[A-Z2-7]{26}"));
    assertTrue(CacheManager.cacheInternalFileName(db, "pwm").isFile());

    // A fresh manager finds the entry by decorated name with the generics and version it was
    // recorded with.
    ElementClassCache.CacheEntry read = CacheManager.create(db).find("pwm", null).find(decoratedName);
    assertEquals(Collections.singletonMap("WIDTH", "12"), read.getGenerics());
    assertEquals("1.0", CacheVersion.serialiseIVersion(read.getVersion()));
    assertEquals("Cyclone", CacheManager.create(db).find("pwm", null).getFamily());
  }

  @Test
  public void eachSetOfGenericsGetsItsOwnDecoratedName() throws Exception {
    File db = tmp.newFolder("db");
    IElementClass<IModule> pwm = TestProject.ipcore(TestProject.librarian(db), "pwm");
    ElementClassCache cache = CacheManager.create(db).find(pwm, "Cyclone");
    IModule narrow = pwm.newInstance();
    IModule wide = pwm.newInstance();
    wide.setValueString("WIDTH", "16");

    assertNotEquals(cache.getDecoratedName(narrow), cache.getDecoratedName(wide));
    // A new instance with default generics gets the same name as narrow, so the name depends on
    // generic values and not on the instance object.
    assertEquals(cache.getDecoratedName(narrow), cache.getDecoratedName(pwm.newInstance()));
  }

  @Test
  public void aDeletedGeneratedFileOrAChangedSourceFileMeansGeneratingAgain() throws Exception {
    File db = tmp.newFolder("db");
    File source = tmp.newFile("core.jar");
    IElementClass<IModule> pwm = TestProject.ipcore(TestProject.librarian(db), "pwm");
    IModule instance = pwm.newInstance();
    ElementClassCache cache = CacheManager.create(db).find(pwm, "Cyclone", Collections.singleton(source));
    File generated = new File(db, cache.getDecoratedName(instance) + ".vhd");
    assertTrue(generated.createNewFile());
    // Records one generated VHDL file and no child instances. After that, needToGenerate is false
    // only while that file exists and the source timestamp is unchanged.
    cache.recordGenerationInformation(instance, Collections.<Instance>emptySet(),
        Collections.singletonMap(FileType.VHDL, Collections.singletonList(generated.getName())));
    assertFalse(CacheManager.create(db).find(pwm, "Cyclone", Collections.singleton(source)).needToGenerate(instance));

    assertTrue(generated.delete());
    assertTrue(CacheManager.create(db).find(pwm, "Cyclone", Collections.singleton(source)).needToGenerate(instance));
    assertTrue(generated.createNewFile());
    assertFalse(CacheManager.create(db).find(pwm, "Cyclone", Collections.singleton(source)).needToGenerate(instance));

    // Moving the source timestamp back ten seconds still forces regeneration, so any change to the
    // timestamp counts, not only a newer one.
    assertTrue(source.setLastModified(source.lastModified() - 10000));
    assertTrue(CacheManager.create(db).find(pwm, "Cyclone", Collections.singleton(source)).needToGenerate(instance));
  }
}
