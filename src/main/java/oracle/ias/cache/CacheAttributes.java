package oracle.ias.cache;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.ias.cache.commx.GroupConfig;

/**
 * The settings of the cache. readConfig reads them from a properties file whose keys are the
 * names of the fields below; Configurator reads them from an XML file.
 */
public class CacheAttributes {
  /** whether the cache joins a distributed cache */
  public boolean distribute = false;
  /** the node listeners that find the members: host:port, comma separated */
  public String discoveryAddress = null;
  /** the address this cache's sockets are bound to */
  public String localAddress = null;
  /** milliseconds to wait for an answer while looking for the group's coordinator */
  public long resolutionTimeout = GroupConfig.RESOLUTION_TIMEOUT;
  /** the file the cache logs to; the console when null */
  public String logFileName = null;
  /** the severity of the cache logger, see CacheLogger */
  public int logSeverity = 3;
  /** the root directory of the disk cache */
  public String diskPath = null;
  /** seconds an idle cache may stay open */
  public int maxIdleTime = 0;

  public CacheAttributes() {
  }

  /**
   * Reads the settings from a properties file.
   * @param file the file name
   * @param resource true to look the file up on the class path, false in the file system
   */
  public void readConfig(String file, boolean resource) throws CacheException {
    Properties p = new Properties();
    try (InputStream in = openConfig(file, resource)) {
      p.load(in);
    } catch (IOException e) {
      throw new InvalidArgumentException(CacheInternal.EXP_INVALARG + ": " + e.getMessage(), e);
    }
    setProperties(p);
  }

  /**
   * A settings file, from the class path or the file system.
   */
  static InputStream openConfig(String file, boolean resource) throws IOException {
    InputStream in = resource ? CacheAttributes.class.getClassLoader().getResourceAsStream(file)
                              : new FileInputStream(file);
    if (in == null) throw new IOException(file + " not found");
    return in;
  }

  void setProperties(Properties p) throws InvalidArgumentException {
    try {
      distribute = Boolean.valueOf(p.getProperty("distribute", "" + distribute).trim()).booleanValue();
      discoveryAddress = p.getProperty("discoveryAddress", discoveryAddress);
      localAddress = p.getProperty("localAddress", localAddress);
      resolutionTimeout = Long.parseLong(p.getProperty("resolutionTimeout", "" + resolutionTimeout).trim());
      logFileName = p.getProperty("logFileName", logFileName);
      logSeverity = Integer.parseInt(p.getProperty("logSeverity", "" + logSeverity).trim());
      diskPath = p.getProperty("diskPath", diskPath);
      maxIdleTime = Integer.parseInt(p.getProperty("maxIdleTime", "" + maxIdleTime).trim());
    } catch (NumberFormatException e) {
      throw new InvalidArgumentException(CacheInternal.EXP_INVALARG + ": " + e.getMessage(), e);
    }
  }

  public String toString() {
    return "distribute = " + distribute + "\n"
        + "discoveryAddress = " + discoveryAddress + "\n"
        + "localAddress = " + localAddress + "\n"
        + "resolutionTimeout = " + resolutionTimeout + "\n"
        + "logFileName = " + logFileName + "\n"
        + "logSeverity = " + logSeverity + "\n"
        + "diskPath = " + diskPath + "\n"
        + "maxIdleTime = " + maxIdleTime + "\n";
  }
}
