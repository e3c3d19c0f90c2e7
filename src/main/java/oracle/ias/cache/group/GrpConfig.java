/*
 * Holds the settings of the group layer in plain fields, each behind a getter and setter, with
 * defaults taken from the constants of GroupConfig. The listener list is the one part with logic:
 * every add method ends in addListener, which stores a new Address per IP and port and skips
 * duplicates, while addressIsOriginal and removeCacheAddr find entries by the same IP-and-port
 * equality. Those three methods share the config's own lock; the other accessors are
 * unsynchronized.
 */
package oracle.ias.cache.group;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Vector;

import oracle.ias.cache.commx.GroupCommunication;
import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;

/**
 * The GrpConfig implements the GroupConfig interface; its defaults are the interface's
 * constants. The listener list holds the Addresses of the node listeners used to discover the
 * coordinator.
 */
public class GrpConfig implements GroupConfig {
  /**
   * Read from the java.io.tmpdir system property once, when the config is built; setWorkingDir
   * replaces it.
   */
  private String workingDir = System.getProperty("java.io.tmpdir");
  private String version;
  private int receiveBufferSize;
  private int sendBufferSize;
  private Serializable tag;
  private String cacheName;
  private boolean sslEnabled;
  /**
   * The resolution interval and the multicast interval both start from BROADCAST_INTERVAL, one as
   * a long and one as an int, and change independently afterwards.
   */
  private long resolutionInterval = BROADCAST_INTERVAL;
  private long resolutionTimeout = RESOLUTION_TIMEOUT;
  private String keyStore;
  private String sslConfigFile;
  private int mode = MODE_OBJSTREAM;
  /**
   * Holds Addresses made from only an IP and port, so their position is 0 and their tag null;
   * equality on IP and port keeps one entry per pair.
   */
  private Vector listenerList = new Vector();
  private String localAddress;
  private boolean nlDeathDetected;
  private int overrideNLPort = NOTOVERRIDE_PORT;
  private String multicastAddress = DEFAULT_MCADDR;
  private int multicastPort = DEFAULT_PORT;
  private int multicastInterval = BROADCAST_INTERVAL;
  private int multicastTTL = MULTICAST_TTL;
  private boolean multicast = USEMULTICAST;
  private boolean priorityOrder = USEPRIORITYORDER;
  private int lowerPort = LOWER_SERVER_PORT;
  private int upperPort = UPPER_SERVER_PORT;

  public void setWorkingDir(String workingDir_) { workingDir = workingDir_; }
  public String getWorkingDir() { return workingDir; }
  public void setVersion(String version_) { version = version_; }
  public String getVersion() { return version; }
  public void setReceiveBufferSize(int recvBufSize_) { receiveBufferSize = recvBufSize_; }
  public int getReceiveBufferSize() { return receiveBufferSize; }
  public void setSendBufferSize(int sendBufSize_) { sendBufferSize = sendBufSize_; }
  public int getSendBufferSize() { return sendBufferSize; }
  public void setTag(Serializable tag_) { tag = tag_; }
  public Serializable getTag() { return tag; }
  public void setCacheName(String groupName_) { cacheName = groupName_; }
  public String getCacheName() { return cacheName; }
  public void setSSLEnabled(boolean enable) { sslEnabled = enable; }
  public boolean isSSLEnabled() { return sslEnabled; }
  public long getResolutionInterval() { return resolutionInterval; }
  public long getResolutionTimeout() { return resolutionTimeout; }

  /**
   * The node listener of a member: at nlport unless that is NOTOVERRIDE_PORT, else at port.
   */
  public void addCacheAddr(InetAddress inetAddress, int port, boolean nlDeathDetection,
                           boolean sslEnabled, int nlport) {
    addCacheAddr(inetAddress, port, nlDeathDetection, sslEnabled, nlport, false, 0);
  }

  /**
   * A primary address is registered at the given port as is, with no node-listener port choice.
   */
  public void addPrimaryCacheAddr(InetAddress inetAddress, int port) {
    addListener(inetAddress, port, false, 0);
  }

  public void addCacheAddr(InetAddress inetAddress, int port, boolean nlDeathDetection,
                           boolean sslEnabled, int nlport, boolean keepAddrStr, int weight) {
    // Chooses the listener port: with port 7000 and nlport NOTOVERRIDE_PORT the listener is
    // registered at 7000, with nlport 7100 at 7100.
    addListener(inetAddress, nlport == NOTOVERRIDE_PORT ? port : nlport, keepAddrStr, weight);
  }

  public void addPrimaryCacheAddr(InetAddress inetAddress, int port, boolean keepAddrStr, int weight) {
    addListener(inetAddress, port, keepAddrStr, weight);
  }

  public void addListener(InetAddress inetAddress, int port, boolean keepAddrStr, int weight) {
    // The Address is built outside the lock; only the check and insert need it, so two threads
    // adding the same IP and port cannot both insert.
    Address a = new Address(inetAddress, port);
    synchronized (this) {
      // On a duplicate the existing entry stays, with any original flag already set on it.
      if (!listenerList.contains(a)) listenerList.addElement(a);
    }
  }

  /**
   * Marks the stored entry rather than the probe Address, so readers of the list see the flag;
   * returns false and changes nothing when no entry matches.
   */
  public synchronized boolean addressIsOriginal(InetAddress addr, int port) {
    int i = listenerList.indexOf(new Address(addr, port));
    if (i < 0) return false;
    ((Address) listenerList.elementAt(i)).setOriginal(true);
    return true;
  }

  /**
   * Removes the first entry equal by IP and port and reports whether one was found.
   */
  public synchronized boolean removeCacheAddr(InetAddress inetAddress, int port) {
    return listenerList.removeElement(new Address(inetAddress, port));
  }

  public void setKeyStore(String keyStorePath) { keyStore = keyStorePath; }
  public String getKeyStore() { return keyStore; }
  public void setSSLConfigFile(String sslConfigFile_) { sslConfigFile = sslConfigFile_; }
  public String getSSLConfigFile() { return sslConfigFile; }

  public GroupCommunication createGroupCommunication() throws GroupException {
    return new GrpCommunication();
  }

  public void setMode(int mode_) { mode = mode_; }
  public int getMode() { return mode; }
  /**
   * Replaces the list object itself; later addListener, addressIsOriginal and removeCacheAddr work
   * on the Vector given here.
   */
  public void setListenerList(Vector listenerList_) { listenerList = listenerList_; }
  /**
   * Returns the live Vector, not a copy, so callers see later additions and removals.
   */
  public Vector getListenerList() { return listenerList; }
  public void setLocalAddress(String locAddress) { localAddress = locAddress; }
  public String getLocalAddress() { return localAddress; }
  public void setNLDeathDetected(boolean detected) { nlDeathDetected = detected; }
  public boolean isNLDeathDetected() { return nlDeathDetected; }
  public void setOverrideNLPort(int port_) { overrideNLPort = port_; }
  public int getOverrideNLPort() { return overrideNLPort; }
  public String getMulticastAddress() { return multicastAddress; }
  public int getMulticastPort() { return multicastPort; }
  public int getMulticastInterval() { return multicastInterval; }
  public int getMulticastTTL() { return multicastTTL; }
  public boolean isMulticast() { return multicast; }
  public void enablePriorityOrder(boolean enable) { priorityOrder = enable; }
  public boolean isPriorityOrderEnabled() { return priorityOrder; }
  public void setMulticastAddress(String addr) { multicastAddress = addr; }
  public void setMulticastPort(int port) { multicastPort = port; }
  public void setMulticastInterval(int intervalMSec) { multicastInterval = intervalMSec; }
  public void setMulticastTTL(int ttl) { multicastTTL = ttl; }
  public void setResolutionTimeout(long timeoutMsec) { resolutionTimeout = timeoutMsec; }
  public void setResolutionInterval(long intervalMSec) { resolutionInterval = intervalMSec; }
  public void setMulticast(boolean ismulticast) { multicast = ismulticast; }
  public int getLowerPortBoundry() { return lowerPort; }
  public int getUpperPortBoundry() { return upperPort; }
  public void setLowerPortBoundry(int port) { lowerPort = port; }
  public void setUpperPortBoundry(int port) { upperPort = port; }
}
