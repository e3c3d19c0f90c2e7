package oracle.ias.cache;

/**
 * Thrown when the cache is not open.
 */
public class CacheNotAvailableException extends CacheException {
  public CacheNotAvailableException(String message) {
    super(message);
  }
}
