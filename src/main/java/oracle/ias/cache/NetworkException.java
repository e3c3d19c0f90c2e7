package oracle.ias.cache;

/**
 * Thrown when the network of a distributed cache failed.
 */
public class NetworkException extends CacheException {
  public NetworkException(String message) {
    super(message);
  }

  public NetworkException(String message, Throwable cause) {
    super(message, cause);
  }
}
