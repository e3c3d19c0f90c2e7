package oracle.ias.cache.group;

import java.io.Serializable;
import java.net.InetAddress;

import oracle.ias.cache.commx.NetworkAddress;

/**
 * The address of a group member: the IP and port of its server socket (or of a node listener).
 * Two addresses are equal when their IP and port are; position, uid and time stamp are assigned
 * by the coordinator and may change while the address is a key of a Hashtable.
 */
public class Address implements NetworkAddress, Serializable, Comparable {
  static final long serialVersionUID = 2840374925616438367L;

  InetAddress ip;
  int port;
  private Serializable tag;
  private boolean secured;
  private int position;
  private long uid;
  private long timeStamp;
  private String cacheName;
  private String userDefinedId;
  private boolean original;

  Address(InetAddress ip, int port, Serializable tag) {
    this.ip = ip;
    this.port = port;
    this.tag = tag;
  }

  Address(InetAddress ip, int port) {
    this(ip, port, null);
  }

  Address(InetAddress ip, int port, boolean secured, int position, Serializable tag) {
    this(ip, port, tag);
    this.secured = secured;
    this.position = position;
  }

  public String getIPString() { return ip.getHostAddress(); }

  public String getHostName() { return ip.getHostName(); }

  public int getPort() { return port; }

  public int getPosition() { return position; }

  void setPosition(int position) { this.position = position; }

  long getUid() { return uid; }

  void setUid(long uid) { this.uid = uid; }

  long getTimeStamp() { return timeStamp; }

  void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }

  void setCacheName(String cacheName) { this.cacheName = cacheName; }

  public String getUserDefinedId() { return userDefinedId; }

  void setUserDefinedId(String id) { userDefinedId = id; }

  /**
   * True for the listener address the configuration marked as this node's own.
   */
  boolean isOriginal() { return original; }

  void setOriginal(boolean original) { this.original = original; }

  public String getString() { return getIPString() + ":" + port; }

  public String toString() { return toString(false); }

  /**
   * @param verbose also show uid, time stamp and cache name
   */
  String toString(boolean verbose) {
    StringBuffer sb = new StringBuffer();
    sb.append('[').append(position).append("] ").append(getString());
    if (secured) sb.append(" ssl");
    if (verbose) {
      sb.append(" uid=").append(uid).append(" ts=").append(timeStamp);
      sb.append(" cache=").append(cacheName).append(" tag=").append(tag);
    }
    return sb.toString();
  }

  public boolean equals(Object o) {
    if (!(o instanceof Address)) return false;
    Address a = (Address) o;
    return port == a.port && ip.equals(a.ip);
  }

  public int hashCode() { return ip.hashCode() * 31 + port; }

  /**
   * Orders by IP bytes, then by port.
   */
  public int compareTo(Object o) {
    Address a = (Address) o;
    byte[] b1 = ip.getAddress();
    byte[] b2 = a.ip.getAddress();
    if (b1.length != b2.length) return b1.length - b2.length;
    for (int i = 0; i < b1.length; i++) {
      if (b1[i] != b2[i]) return (b1[i] & 0xff) - (b2[i] & 0xff);
    }
    return port - a.port;
  }
}
