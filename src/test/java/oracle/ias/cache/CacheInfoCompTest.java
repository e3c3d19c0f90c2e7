/*
 * Sorts three object records with CacheInfoComp by each column and checks the names in the
 * resulting order.
 */
package oracle.ias.cache;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * The orders of "list objects ... sort=N".
 */
public class CacheInfoCompTest {
  private static CacheObjectInfo info(String name, String region, int refcount, Boolean valid) {
    CacheObjectInfo o = new CacheObjectInfo();
    o.name = name;
    o.region = region;
    o.refcount = refcount;
    o.valid = valid;
    return o;
  }

  private static String sorted(int sortby, CacheObjectInfo... infos) {
    Vector<CacheObjectInfo> v = new Vector<>();
    for (CacheObjectInfo o : infos) v.add(o);
    CacheSorter.sort(v, new CacheInfoComp(sortby));
    StringBuilder sb = new StringBuilder();
    for (CacheObjectInfo o : v) sb.append(o.name);
    return sb.toString();
  }

  @Test
  public void objectsAreOrderedByTheChosenColumn() {
    CacheObjectInfo a = info("a", "/z", 10, Boolean.TRUE), b = info("b", "/y", 2, null),
        c = info("c", null, 30, Boolean.FALSE);
    // The null region of c comes before "/y" and "/z".
    assertEquals("cba", sorted(CacheWatchUtil.SORTBY_REGION_, a, b, c));
    // Names sort alphabetically whatever the input order.
    assertEquals("abc", sorted(CacheWatchUtil.SORTBY_NAME_, c, b, a));
    // Reference counts go up: 2, 10, 30.
    assertEquals("bac", sorted(CacheWatchUtil.SORTBY_REFCOUNT_, c, a, b));
    // Validity orders null first, then false, then true.
    assertEquals("bca", sorted(CacheWatchUtil.SORTBY_VALID_, a, b, c));
  }
}
