package oracle.ias.cache;

/**
 * The base of the exceptions the cache throws.
 */
public class CacheException extends Exception {
  public CacheException(String message) {
    super(message);
  }

  public CacheException(String message, Throwable cause) {
    super(message, cause);
  }
}
