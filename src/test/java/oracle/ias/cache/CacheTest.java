/*
 * Runs the static Cache API on a cache of this JVM alone. It covers opening from a settings file,
 * from the default settings or from attributes, calls on a closed cache, log severities, named
 * caches and the figures of a lone cache. Cache state is static, so each test starts from a closed
 * cache and leaves it closed.
 */
package oracle.ias.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A cache of this JVM alone, through the Cache API.
 */
public class CacheTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @After
  public void close() {
    // Runs after every test so the next one finds the cache closed. Closing a cache that is
    // already closed is expected to pass quietly, since the first test closes it twice.
    Cache.close();
  }

  private File settings(String text) throws Exception {
    File f = dir.newFile();
    Files.write(f.toPath(), text.getBytes());
    return f;
  }

  @Test
  public void theReadmeExampleRuns() throws Exception {
    CacheAttributes attrs = new CacheAttributes();
    attrs.readConfig(settings("distribute=false\n").getPath(), false);
    Cache.init(attrs);
    try {
      System.out.println(Cache.getVersion() + " cache " + Cache.getCacheId()
                         + " at " + Cache.getCacheAddress()
                         + ", objects: " + Cache.getObjectCount());
      Cache.createNamedCache("orders", new NamedCacheAttributes(), null, false);
      Cache.invalidate();
    } finally {
      Cache.close();
    }
    assertFalse(Cache.isReady());
  }

  @Test
  public void theCacheOpensFromAFileOrTheDefaultSettingsAndOpensAgainAfterClose() throws Exception {
    Cache.open(settings("distribute=false\nlocalAddress=127.0.0.1\nlogSeverity=2\n").getPath());
    assertTrue(Cache.isReady());
    assertFalse(Cache.isDistributed());
    assertEquals("127.0.0.1", Cache.getAttributes().localAddress);
    assertEquals("127.0.0.1", Cache.getCacheAddress());
    // Severity 2 maps to WARNING, as the table in severitiesMapToLogLevels lists.
    assertEquals(Level.WARNING, Logger.getLogger("oracle.ias.cache").getLevel());
    Cache.close();
    assertFalse(Cache.isReady());
    Cache.open();
    assertTrue(Cache.isReady());
    // Opening with no file leaves the logger at INFO.
    assertEquals(Level.INFO, Logger.getLogger("oracle.ias.cache").getLevel());
    Cache.close();
    Cache.init(new CacheAttributes());
    assertTrue(Cache.isReady());
    try {
      Cache.close();
      // A missing settings file throws InvalidArgumentException and leaves the cache closed.
      Cache.open(new File(dir.getRoot(), "none.properties").getPath());
      fail("no such file");
    } catch (InvalidArgumentException e) {
      assertFalse(Cache.isReady());
    }
  }

  @Test
  public void aClosedCacheIsNotAvailable() throws Exception {
    try {
      Cache.getAttributes();
      fail();
    } catch (CacheNotAvailableException e) {
    }
    try {
      Cache.getObjectCount();
      fail();
    } catch (CacheNotAvailableException e) {
    }
    // Unlike the two calls above, invalidate(true) wraps the unavailable cache in a CacheException
    // whose message names the method.
    try {
      Cache.invalidate(true);
      fail();
    } catch (CacheException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Cache.invalidate"));
      assertTrue(e.getCause() instanceof CacheNotAvailableException);
    }
  }

  @Test
  public void resetAttributesReplacesTheSettings() throws Exception {
    Cache.init(new CacheAttributes());
    CacheAttributes attrs = new CacheAttributes();
    attrs.logSeverity = 5;
    Cache.resetAttributes(attrs);
    assertEquals(attrs, Cache.getAttributes());
    assertEquals(Level.FINE, Logger.getLogger("oracle.ias.cache").getLevel());
    try {
      // Resetting to null throws CacheNotAvailableException even though the cache is open.
      Cache.resetAttributes(null);
      fail();
    } catch (CacheNotAvailableException e) {
    }
  }

  @Test
  public void severitiesMapToLogLevels() throws Exception {
    // Each severity pairs with the level at the same index: -1 and 0 both turn logging off, and 8
    // turns on all.
    int[] severities = {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8};
    Level[] levels = {Level.OFF, Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG,
                      Level.FINE, Level.FINER, Level.FINEST, Level.ALL};
    for (int i = 0; i < severities.length; i++) {
      Cache.setLogSeverity(severities[i]);
      assertEquals(levels[i], Logger.getLogger("oracle.ias.cache").getLevel());
    }
    // The logger level is shared by the whole JVM, so it goes back to severity 3, which is INFO.
    Cache.setLogSeverity(3);
    assertNotNull(Cache.getCacheLogger());
  }

  @Test
  public void namedCachesKeepTheirAttributesUnlessReset() throws Exception {
    Cache.open(settings("diskPath=" + dir.getRoot() + "\n").getPath());
    NamedCacheAttributes own = new NamedCacheAttributes();
    own.diskPath = "/elsewhere";
    assertTrue(Cache.createNamedCache("a", null, null, false));
    // A name that exists is not created again and its attributes stay: the disk path is still the
    // diskPath setting plus the cache name.
    assertFalse(Cache.createNamedCache("a", own, null, false));
    assertEquals(dir.getRoot() + File.separator + "a", Cache.getDiskCacheRootPath("a"));
    // With reset set, the same call returns true and the given disk path replaces the old one.
    assertTrue(Cache.createNamedCache("a", own, new Attributes(), true));
    assertEquals("/elsewhere", Cache.getDiskCacheRootPath("a"));
    assertTrue(Cache.createNamedCache("b", null, null, false));
    assertEquals(2, Cache.getNamedCaches().length);
    assertNotNull(Cache.getNamedCache("b"));
    assertNull(Cache.getNamedCache("c"));
    // Without a name the root path is the diskPath setting itself; an unknown name throws.
    assertEquals(dir.getRoot().getPath(), Cache.getDiskCacheRootPath());
    try {
      Cache.getDiskCacheRootPath("c");
      fail();
    } catch (InvalidArgumentException e) {
    }
  }

  @Test
  public void figuresAndActionsOfALoneCache() throws Exception {
    File disk = dir.newFolder();
    Files.write(new File(disk, "one").toPath(), new byte[1000]);
    File log = new File(dir.getRoot(), "cache.log");
    Cache.open(settings("diskPath=" + disk + "\nlogFileName=" + log + "\n").getPath());
    assertEquals(0, Cache.getObjectCount());
    assertEquals(0, Cache.getCacheSize());
    assertEquals(1000, Cache.getLocalDiskCacheSize());
    // The 24 bytes written now show only after updateStats, giving 1024; until then the
    // distributed figure still reads 1000.
    Files.write(new File(disk, "two").toPath(), new byte[24]);
    assertEquals(1000, Cache.getDistributedDiskCacheSize());
    Cache.updateStats();
    assertEquals(1024, Cache.getLocalDiskCacheSize());
    assertFalse(Cache.listCacheObjects().hasMoreElements());
    assertFalse(Cache.listCacheObjects("/a").hasMoreElements());
    Cache.invalidate(true);
    Cache.destroy(true);
    Cache.invalidate();
    Cache.destroy();
    assertEquals(0, Cache.getObjectCount());

    // A lone cache has id 0, is the only active host and is its own group leader.
    assertEquals(0, Cache.getCacheId());
    assertEquals(Cache.getCacheAddress(), Cache.getCacheAddressObject().toString());
    assertEquals(1, Cache.getActiveHostInfo().length);
    assertEquals("Cache 0 at " + Cache.getCacheAddress(), Cache.getActiveHostInfo()[0].toString());
    assertEquals(Cache.getCacheId(), Cache.getGroupLeaderID());
    Cache.dump();
    String logged = new String(Files.readAllBytes(log.toPath()));
    // The dump goes to the log file named in the settings, with diskPath among the attributes.
    assertTrue(logged, logged.contains("Cache dump") && logged.contains("diskPath = " + disk));
  }
}
