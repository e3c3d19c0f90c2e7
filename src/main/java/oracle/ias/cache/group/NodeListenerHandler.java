/*
 * Serves one accepted socket connection. It reads a single packet, writes one reply chosen by the
 * packet type, then always closes the socket. REQ_COORDINATOR gets the current coordinator's
 * address, and the requester's own address, if sent, is added to the discovery list.
 * ELECT_COORDINATOR records the incoming vote and answers with a vote only when this node is the
 * coordinator. STOP_NODELISTENER is echoed and then stops the node listener.
 */
package oracle.ias.cache.group;

import java.io.Serializable;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

class NodeListenerHandler extends Thread {
   static final String LOGGER_NAME = "oracle.ias.cache.group.NodeListenerHandler";
  private Socket s_;
  private GrpCommunication gcomm_;
  private Transport    trans_;
  private Logger logger_;

  NodeListenerHandler(GrpCommunication gcomm, Transport trans, Socket s) {
    logger_ = Logger.getLogger(LOGGER_NAME);
    s_ = s;
    gcomm_ = gcomm;
    trans_ = trans;
    setDaemon(true);
  }

  public void run() {
    try {
      setName("Node Listener Handler for socket: " +  s_);
      // With linger set to one second, the close in finally blocks up to one second while queued
      // reply data is sent.
      s_.setSoLinger(true, 1);
      StreamHandler sh = new StreamHandler(gcomm_, s_);
      Packet pkt = sh.read();

      if (pkt.type == Packet.REQ_COORDINATOR) {
        sh.write(new Packet(Packet.COORDINATOR, 0,
                            trans_.getLocalAddress(), pkt.source,
                            trans_.getFailureDetector().getCoordinator(), 0));

        Address add = null;
        Serializable msg = pkt.getMessage();
        // The message is optional, so the discovery list is updated only when an Address was sent.
        if (msg != null && msg instanceof Address) {
          add = (Address) pkt.getMessage();
          trans_.updateDiscoveryList(add);
        }
      }
      else if (pkt.type == Packet.ELECT_COORDINATOR) {
        ElectionNotification vote = null;
        Serializable obj = pkt.getMessage();

        // The caller's vote is recorded even when this node is not the coordinator.
        if (obj != null && obj instanceof ElectionNotification) {
          trans_.addElectionVote( (ElectionNotification) obj);
        }

        boolean ok = trans_.isMyself(trans_.getFailureDetector().
                                     getCoordinator());
        // A null vote in the reply signals that this node is not the coordinator.
        if (ok) {
          vote = new ElectionNotification(trans_.getFailureDetector().
                                          getCoordinator(),
                                          true);
        }
        sh.write(new Packet(Packet.ELECT_COORDINATOR, 0,
                            trans_.getLocalAddress(), pkt.source,
                            vote, 0));
      }
      else if (pkt.type == Packet.STOP_NODELISTENER){
        // reply the stop packet to the incoming address
        sh.write(new Packet(Packet.STOP_NODELISTENER, 0,
                            trans_.getLocalAddress(), pkt.source,
                            trans_.getLocalAddress(), 0));
        trans_.stopNodeListener();
      }
      else {
        if (logger_.isLoggable(Level.WARNING)) {
      logger_.log(Level.WARNING, new StringBuffer("Invalid Packet Type: ").append(pkt.type).toString());
        }
      }
    }
    catch (Exception e) {
      // Read, write and stop failures are logged only at FINE; the socket is still closed in
      // finally.
      if (logger_.isLoggable(Level.FINE))
        logger_.log(Level.FINE, "NodeListenerHandler exception.", e);
    }
    finally {
      if (s_ != null) {
        try {
          s_.close();
        }
        catch (Exception e1) {}
      }
    }
  }
}
