package oracle.ias.cache.group;

import java.util.Vector;

/**
 * Talks to one node listener in a thread of its own: asks it for the coordinator, adding itself
 * to the replies when done, or sends it an election vote, taking its address out of the voted
 * list when done. Either list is notified.
 */
class Unicaster extends Thread {
  private Transport trans_;
  private Address nodeListener_;
  private Vector list_;
  private ElectionNotification vote_;
  private Address coordinator_;

  Unicaster(GrpCommunication gcomm, Transport trans, Address nodeListener, Vector replies) {
    trans_ = trans;
    nodeListener_ = nodeListener;
    list_ = replies;
    setName("Unicaster to " + nodeListener);
    setDaemon(true);
  }

  Unicaster(GrpCommunication gcomm, Transport trans, Address nodeListener, Vector voted,
            ElectionNotification vote) {
    this(gcomm, trans, nodeListener, voted);
    vote_ = vote;
  }

  public void run() {
    if (vote_ != null) {
      trans_.sendElectionVoteTo(nodeListener_, vote_);
      synchronized (list_) {
        list_.removeElement(nodeListener_);
        list_.notifyAll();
      }
      return;
    }
    try {
      coordinator_ = trans_.getCoordinatorFromANodeListener(nodeListener_);
    } catch (Exception e) {
      // not reachable: no coordinator from this one
    }
    synchronized (list_) {
      list_.addElement(this);
      list_.notifyAll();
    }
  }

  Address getCoordinator() { return coordinator_; }

  Address getNodeListener() { return nodeListener_; }
}
