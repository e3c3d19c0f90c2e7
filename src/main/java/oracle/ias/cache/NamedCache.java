package oracle.ias.cache;

/**
 * A namespace of the cache, made by Cache.createNamedCache.
 */
public class NamedCache {
  String name;
  NamedCacheAttributes attr;
  Attributes userAttr;

  NamedCache(String name, NamedCacheAttributes attr, Attributes userAttr) {
    this.name = name;
    this.attr = attr;
    this.userAttr = userAttr;
  }

  public String toString() {
    return "NamedCache " + name;
  }
}
