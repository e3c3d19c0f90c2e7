package oracle.ias.cache;

import java.util.logging.Level;

/**
 * The cache's logger at a severity (see CacheLogger).
 */
public class DefaultCacheLogger extends CacheLogger {
  private Level level_;

  public DefaultCacheLogger(int severity) throws CacheException {
    if (severity < 0) throw new InvalidArgumentException(CacheInternal.EXP_INVALARG + ": " + severity);
    level_ = getMappedLogLevel(severity);
  }
}
