package oracle.ias.cache;

/**
 * What the cache tells of one of its objects.
 */
public class CacheObjectInfo {
  public String region;
  public String name;
  public String group;
  public String type;
  public String expire;
  public Boolean valid;
  public String ownerInfo;
  public int refcount;
  public int accesses;

  public CacheObjectInfo() {
  }
}
