package oracle.ias.cache;

/**
 * Thrown when the cache is not open.
 */
public class CacheNotAvailableException extends CacheException {
  public CacheNotAvailableException() {
  }

  public CacheNotAvailableException(String message) {
    super(message);
  }

  public CacheNotAvailableException(String message, Throwable cause) {
    super(message, cause);
  }
}
