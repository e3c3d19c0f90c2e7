package oracle.ias.cache;

import java.util.Collections;
import java.util.Vector;

/**
 * Sorts lists of cache object info.
 */
public class CacheSorter {
  public static void sort(Vector vec, CacheInfoComp comp) {
    Collections.sort(vec, comp);
  }
}
