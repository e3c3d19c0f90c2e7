/*
 * Checks how a CacheCtx records cache ids under region paths, hands them out by region and finds
 * the sub-regions they name.
 */
package oracle.ias.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * The list of cache ids a region is not defined on.
 */
public class CacheCtxTest {
  private final CacheCtx ctx = new CacheCtx("/r", null, 0, false, false, new DiskManager(null));

  @Test
  public void aRegionTakesItsIdsOffTheListAndNullReadsThemAll() {
    assertEquals(0, ctx.getNotDefinedList(null).length);
    ctx.addNotDefinedList(1, "/a");
    ctx.addNotDefinedList(2, "/a/b");
    ctx.addNotDefinedList(3, "/x");
    ctx.addNotDefinedList(3, "/a");
    assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L)), new HashSet<>(Arrays.asList(ctx.getNotDefinedList(null))));
    // Reading "/a" gives only the ids recorded on that exact path, not the 2 of "/a/b", and takes
    // them off the whole list: id 3 is gone from "/x" too, as the next lines show.
    assertEquals(new HashSet<>(Arrays.asList(1L, 3L)), new HashSet<>(Arrays.asList(ctx.getNotDefinedList("/a"))));
    assertEquals(0, ctx.getNotDefinedList("/a").length);
    assertEquals(0, ctx.getNotDefinedList("/x").length);
    assertArrayEquals(new Long[] {2L}, ctx.getNotDefinedList(null));
    // Removing id 2 under a region it was never added to still empties the list.
    ctx.removeNotDefinedList("/other", 2);
    assertEquals(0, ctx.getNotDefinedList(null).length);
  }

  @Test
  public void subRegionsAreTheNextLevelBelowTheRegion() {
    ctx.addNotDefinedList(1, "/a/b/c");
    ctx.addNotDefinedList(2, "/a/b/d");
    ctx.addNotDefinedList(3, "/a/e");
    ctx.addNotDefinedList(4, "/ab");
    // "/a/b/c" and "/a/b/d" give "b" once; "/ab" does not count as below "/a".
    assertEquals(new HashSet<>(Arrays.asList("b", "e")), new HashSet<>(Arrays.asList(ctx.getNotDefinedSubRegions("/a"))));
    assertTrue(ctx.regionIsOnNotDefined("/a/e"));
    assertFalse(ctx.regionIsOnNotDefined("/a"));
  }
}
