/*
 * Orders CacheObjectInfo records by the one column chosen at construction, for a sort such as
 * CacheSorter's; text and Boolean columns use a null-first compareTo, and the two counts use
 * subtraction.
 */
package oracle.ias.cache;

import java.util.Comparator;

/**
 * Orders CacheObjectInfo by one column, a CacheWatchUtil.SORTBY_* value.
 */
public class CacheInfoComp implements Comparator {
  private int sortby_;

  public CacheInfoComp(int sortby) {
    sortby_ = sortby;
  }

  public int compare(Object o1, Object o2) {
    CacheObjectInfo a = (CacheObjectInfo) o1;
    CacheObjectInfo b = (CacheObjectInfo) o2;
    switch (sortby_) {
      case CacheWatchUtil.SORTBY_NAME_: return compare(a.name, b.name);
      case CacheWatchUtil.SORTBY_GROUP_: return compare(a.group, b.group);
      case CacheWatchUtil.SORTBY_TYPE_: return compare(a.type, b.type);
      // valid is a Boolean, so FALSE sorts before TRUE.
      case CacheWatchUtil.SORTBY_VALID_: return compare(a.valid, b.valid);
      case CacheWatchUtil.SORTBY_REFCOUNT_: return a.refcount - b.refcount;
      case CacheWatchUtil.SORTBY_ACCESSES_: return a.accesses - b.accesses;
      case CacheWatchUtil.SORTBY_EXPIRED_: return compare(a.expire, b.expire);
      case CacheWatchUtil.SORTBY_LOCK_: return compare(a.ownerInfo, b.ownerInfo);
      // Any unmatched sortby value orders by region.
      default: return compare(a.region, b.region);
    }
  }

  /**
   * null first.
   */
  private static int compare(Comparable a, Comparable b) {
    // A null goes before any value and two nulls are equal, so a null group precedes "a".
    if (a == null) return b == null ? 0 : -1;
    if (b == null) return 1;
    return a.compareTo(b);
  }
}
