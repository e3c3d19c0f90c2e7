package oracle.ias.cache;

import java.io.Serializable;

/**
 * The address of a cache: the ip:port of its group member, or its host when it is not
 * distributed.
 */
public class CacheAddress implements Serializable {
  private String address;

  CacheAddress(String address) {
    this.address = address;
  }

  public String toString() {
    return address;
  }
}
