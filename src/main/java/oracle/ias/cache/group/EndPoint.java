/*
 * Wraps one peer connection: the peer Address, its socket, a StreamHandler that does all packet
 * reads and writes, and an optional Receiver thread. Each non-null packet sent or received is
 * counted by direction and packet type, both in this endpoint's matrix and in the transport's
 * shared counters. Closing stops the receiver, closes the socket and handler, then joins the
 * receiver.
 */
package oracle.ias.cache.group;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

class EndPoint {
  static final String LOGGER_NAME =
  "oracle.ias.cache.group.EndPoint";

  // I/O Stat tracking
  static final int SEND_COUNTER_TYPE = 0;
  /**
   * Send and receive types are the row indexes of ioStat_, so TOTAL_COUNTER_TYPES must stay one
   * past the largest.
   */
  static final int RECV_COUNTER_TYPE = 1;
  static final int TOTAL_COUNTER_TYPES = 2;

  Address        addr;
  Socket         s;
  Receiver       handler;
  byte[]         lock;
  long           counter;

  StreamHandler  m_sh;
  private GrpCommunication gcomm_ = null;

  private Logger logger_ = Logger.getLogger(LOGGER_NAME);
  
  private boolean closed_;

  // I/O Statistics - matrix of counter types X packet types
  long[][] ioStat_ = new long[TOTAL_COUNTER_TYPES][Packet.PACKET_TOTAL];

  EndPoint(GrpCommunication  gcomm, Address a, Socket ss)
    throws GroupException, IOException
  {
    gcomm_ = gcomm;
    addr = a;
    s    = ss;
    m_sh = new StreamHandler(gcomm_, s);
    lock = new byte[0];
    counter = 0;
    closed_ = false;
  }
  
  StreamHandler getStreamHandler() {
    return m_sh;
  }

  /**
   * Synchronized so concurrent senders on this endpoint write whole packets one after another;
   * read is not synchronized.
   */
  synchronized void write(Packet pkt)
    throws IOException, GroupException
  {
      m_sh.write(pkt);
      updateIOCounters(SEND_COUNTER_TYPE, pkt);
  }

  Packet read()
    throws IOException, GroupException
  {
      Packet pkt = m_sh.read();
      updateIOCounters(RECV_COUNTER_TYPE, pkt);
      return pkt;
  }

  void reset() throws IOException
  {
    m_sh.reset();
  }


  String getShortName() {
    return new String(addr.getIPString() + ":" +
      addr.getPort());
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(addr);
    sb.append(", Socket= ");
    sb.append(s);
    if (closed_) {
      sb.append(", closed");
    }
    return sb.toString();
  }

  boolean isClosed() {
    return closed_;
  }

  void close()
  {
    close(false);
  }

  /**
   * With flush true the receiver is not told to stop and is only joined once the socket is closed.
   * Close errors are swallowed, and finally marks the endpoint closed regardless.
   */
  void close(boolean flush) {
    try {
      if (!flush && handler != null) {
        handler.stopit ();
      }
      s.close ();
      m_sh.close();
      // Skipping the join when the receiver itself calls close keeps that thread from waiting on
      // itself forever.
      if (handler != Thread.currentThread()) handler.join ();
    }
    catch (Exception e) {
      ;    // ignore close errors
    }
    finally {
      closed_ = true;
    }
  }

  public void finalize() {
    close();
  }

  void dump() {
    logger_.log(Level.SEVERE, "--- EndPoint Dump ---");
    logger_.log(Level.SEVERE, this.toString ());
  }

  void updateIOCounters(int type, Packet pkt) {
    if (pkt == null)
      return;

    // For example, sending a packet of type 3 bumps ioStat_[0][3] and the transport's
    // counters[0][3].
    ioStat_[type][pkt.type]++;
    // update count of each node BUT getting and setting not synchronized
    gcomm_.getTransport().counters[type][pkt.type]++;
  }

  void resetIOCounters() {
    for (int i = 0; i < TOTAL_COUNTER_TYPES; i++)
    {
      for (int j = 0; j < Packet.PACKET_TOTAL; j++)
      {
        ioStat_[i][j] = 0;
      }
    }
  }

  long[][] getIOCounters()
  {
    // This is the live matrix, not a copy, so callers see later updates and resets.
    return ioStat_;
  }
}
