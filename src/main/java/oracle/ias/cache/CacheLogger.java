package oracle.ias.cache;

import java.util.logging.Level;

/**
 * A logger of the cache. Severities are 0 (off) to 7, mapped to java.util.logging levels.
 */
public abstract class CacheLogger {
  private static final Level[] LEVELS = {Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO,
                                         Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST};

  /**
   * 0 OFF, 1 SEVERE, 2 WARNING, 3 INFO, 4 CONFIG, 5 FINE, 6 FINER, 7 FINEST; above 7 ALL, below
   * 0 OFF.
   */
  public static Level getMappedLogLevel(int severity) {
    if (severity < 0) return Level.OFF;
    if (severity >= LEVELS.length) return Level.ALL;
    return LEVELS[severity];
  }
}
