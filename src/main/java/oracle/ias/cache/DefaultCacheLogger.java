package oracle.ias.cache;

/**
 * The cache's logger, made for a severity (see CacheLogger); a negative one is refused.
 */
public class DefaultCacheLogger extends CacheLogger {
  public DefaultCacheLogger(int severity) throws CacheException {
    if (severity < 0) throw new InvalidArgumentException(CacheInternal.EXP_INVALARG + ": " + severity);
  }
}
