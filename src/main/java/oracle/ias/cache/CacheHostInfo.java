package oracle.ias.cache;

/**
 * A live cache: its id and address.
 */
public class CacheHostInfo {
  private int cacheId;
  private CacheAddress address;

  CacheHostInfo(int cacheId, CacheAddress address) {
    this.cacheId = cacheId;
    this.address = address;
  }

  public String toString() {
    return "Cache " + cacheId + " at " + address;
  }
}
