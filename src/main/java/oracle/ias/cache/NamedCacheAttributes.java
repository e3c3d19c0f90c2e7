package oracle.ias.cache;

/**
 * The configuration of a named cache.
 */
public class NamedCacheAttributes {
  /** the disk cache directory of the named cache; below the cache's root when null */
  public String diskPath = null;

  public NamedCacheAttributes() {
  }
}
