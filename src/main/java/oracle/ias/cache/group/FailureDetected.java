/*
 * Wraps the Address of a member that failed or left in a serializable notice, exposed by
 * getAddress as a NetworkAddress; GroupMessage type 2 carries it.
 */
package oracle.ias.cache.group;

import java.io.Serializable;

import oracle.ias.cache.commx.NetworkAddress;

/**
 * The notice that a member failed or left.
 */
public class FailureDetected implements Serializable {
  static final long serialVersionUID = -2474683300722127154L;

  private Address down;

  FailureDetected(Address down) {
    this.down = down;
  }

  public NetworkAddress getAddress() { return down; }

  public String toString() { return "FailureDetected " + down; }
}
