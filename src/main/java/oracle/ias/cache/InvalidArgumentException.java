package oracle.ias.cache;

/**
 * Thrown when an argument is not valid.
 */
public class InvalidArgumentException extends CacheException {
  public InvalidArgumentException(String message) {
    super(message);
  }

  public InvalidArgumentException(String message, Throwable cause) {
    super(message, cause);
  }
}
