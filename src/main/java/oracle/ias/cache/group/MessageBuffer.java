package oracle.ias.cache.group;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Delivery bookkeeping of one view. Member indexes are those of the view.
 * <ul>
 * <li>the receive vector: how many multicast packets were delivered from each member; it is
 *     piggybacked on outgoing packets, and the vectors the members report are kept as their
 *     acknowledgements;</li>
 * <li>the stable vector: the least of the acknowledgements, what every member has delivered;</li>
 * <li>packets kept until they are stable, for the flush of a view change;</li>
 * <li>packets held until this view is installed;</li>
 * <li>the numbered (atomic and total) packets delivered, so that a packet is delivered once.</li>
 * </ul>
 */
class MessageBuffer {
  private Transport trans_;
  private int self_;
  private long[] received_;
  private long[][] acks_;
  private boolean updated_ = false;
  private Vector saved_ = new Vector();
  private Vector held_ = new Vector();
  // packet key -> {index of its sender, its ordinal among the packets delivered from that sender}
  private Hashtable delivered_ = new Hashtable();

  MessageBuffer(Transport trans, View view) {
    trans_ = trans;
    self_ = view.getMembers().indexOf(trans.getLocalAddress());
    received_ = new long[view.getMembers().size()];
    acks_ = new long[received_.length][];
  }

  private static String key(Packet p) {
    return p.source.getString() + '#' + p.getSerialNumber();
  }

  synchronized void save(Packet p) { saved_.addElement(p); }

  /**
   * Replaces the kept copy of a packet with the one the sequencer numbered.
   */
  synchronized void replace(Packet p) {
    for (int i = 0; i < saved_.size(); i++) {
      if (key((Packet) saved_.elementAt(i)).equals(key(p))) {
        saved_.setElementAt(p, i);
        return;
      }
    }
  }

  synchronized Vector getUnstable() { return new Vector(saved_); }

  synchronized boolean updated() { return updated_; }

  synchronized void setUpdated(boolean b) { updated_ = b; }

  synchronized long[] getReceiveVector() { return received_.clone(); }

  /**
   * Records the receive vector that the member at senderIndex reported.
   */
  synchronized void update(long[] ack, int senderIndex) {
    if (ack != null && senderIndex >= 0 && senderIndex < acks_.length) {
      acks_[senderIndex] = ack.clone();
    }
  }

  /**
   * A member reports the highest totally ordered number it delivered; a sequencer taking over
   * never numbers below it.
   */
  void update(Packet p) {
    if (p.getReceivedTONumber() > trans_.getSequencer()) {
      trans_.setSequencer(p.getReceivedTONumber());
    }
  }

  synchronized long[] getStableVector() {
    long[] stable = getReceiveVector();
    for (int i = 0; i < acks_.length; i++) {
      if (i == self_) continue;
      for (int j = 0; j < stable.length; j++) {
        long a = (acks_[i] == null || j >= acks_[i].length) ? 0 : acks_[i][j];
        if (a < stable[j]) stable[j] = a;
      }
    }
    return stable;
  }

  /**
   * Drops what every member has delivered, as the stable vector tells.
   */
  synchronized void cleanup(long[] stable) {
    if (stable == null) return;
    for (Enumeration e = new Vector(delivered_.keySet()).elements(); e.hasMoreElements(); ) {
      String k = (String) e.nextElement();
      long[] ord = (long[]) delivered_.get(k);
      if (ord[0] >= 0 && ord[0] < stable.length && ord[1] <= stable[(int) ord[0]]) {
        delivered_.remove(k);
        for (int i = saved_.size() - 1; i >= 0; i--) {
          if (key((Packet) saved_.elementAt(i)).equals(k)) saved_.removeElementAt(i);
        }
      }
    }
  }

  synchronized void hold(Packet p) { held_.addElement(p); }

  synchronized Vector takeHeld() {
    Vector v = held_;
    held_ = new Vector();
    return v;
  }

  /**
   * Packets with serial number 0 are not numbered, and are never taken as delivered before.
   */
  synchronized boolean hasDelivered(Packet p) {
    return p.getSerialNumber() != 0 && delivered_.containsKey(key(p));
  }

  synchronized void delivered(Packet p) {
    int s = p.getSenderIndex();
    if (s >= 0 && s < received_.length) {
      received_[s]++;
      updated_ = true;
    }
    if (p.getSerialNumber() != 0) {
      delivered_.put(key(p), new long[] {s, s >= 0 && s < received_.length ? received_[s] : 0});
    }
    if (p.isTotal() && p.getSequenceNumber() > trans_.getReceivedTONumber()) {
      trans_.setReceivedTONumber(p.getSequenceNumber());
    }
  }

  /**
   * True when this member has delivered at least what the tracker (a receive vector that came
   * with a packet) counts from each other member.
   */
  synchronized boolean hasReceivedAll(Object tracker) {
    if (!(tracker instanceof long[])) return false;
    long[] t = (long[]) tracker;
    for (int i = 0; i < t.length && i < received_.length; i++) {
      if (i != self_ && received_[i] < t[i]) return false;
    }
    return true;
  }

  public synchronized String toString() {
    return "received=" + Arrays.toString(received_) + ", unstable=" + saved_.size()
        + ", held=" + held_.size();
  }
}
