/*
 * Runs a daemon failure-detection loop that wakes every 20 seconds and checks who the group
 * coordinator is. On the coordinator it multicasts a PING to the system group. On every tenth
 * round it also decides which members to drop: those that did not answer the previous gathering
 * ping and were recently quiet. On any other node it declares the coordinator dead if no ping has
 * arrived for 400 seconds and little traffic came from it. Receive-side threads feed it through
 * gotReply and gotPinged, and toPause, reset and stopit control the loop.
 */
package oracle.ias.cache.group;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

class Monitor extends Thread {
  static final String LOGGER_NAME = "oracle.ias.cache.group.Monitor";
  /**
   * Sleep length of one round in seconds; check also uses it as a round count for resetting the
   * coordinator's read counter.
   */
  static final int SECONDS = 20;
  /**
   * The coordinator gathers acknowledgments every FACTOR rounds, and a non-coordinator waits
   * SECONDS * FACTOR * 2 seconds without a ping before acting.
   */
  static final int FACTOR = 10;
  /**
   * A member with at least this many recent reads is kept, even if it missed an acknowledgment or
   * the coordinator's pings stopped.
   */
  static final long MIN_READ = 10;
  private boolean work;
  /**
   * Guards lastPinged, which gotPinged updates from another thread.
   */
  private byte[] long_lock = new byte[0];
  private long lastPinged;
  /**
   * Guards pendingReply and isPause_, and is the monitor a paused run loop waits on until reset
   * calls notifyAll.
   */
  private byte[] lock = new byte[0];
  /**
   * Members that have not acknowledged the last gathering ping; null before the first gathering
   * and after reset.
   */
  private HashSet pendingReply = null;
  private long counter = 0;
  private boolean isPause_ = false;
  private GrpCommunication gcomm_;
  private Transport trans_;
  private Logger logger_;
 
  Monitor(GrpCommunication gcomm, Transport trans) {
    logger_ = Logger.getLogger(LOGGER_NAME);
    work = true;
    gcomm_ = gcomm;
    trans_ = trans;
    synchronized (long_lock) {
      lastPinged = System.currentTimeMillis();
    }
    this.setName("Group Monitor");
    this.setDaemon(true);
  }

  public void run() {
    while (work) {
      try {
        synchronized (lock) {
          // A paused loop blocks here, before sleeping, until reset wakes it.
          if (isPause_) {
            lock.wait();
          }
        }
        Thread.sleep(SECONDS * 1000);
        // The coordinator is looked up every round, so a node that becomes coordinator switches
        // from check to ping on the next round.
        Address coord = trans_.getFailureDetector().getCoordinator();
        if (trans_.isMyself(coord)) {
          ping();
        }
        else {
          check();
        }
        // Counter starts at 0, so the first round is a gathering round; with FACTOR 10, gathering
        // happens at rounds 0, 10, 20, and so on.
        counter++;
      }
      catch (InterruptedException e) {
        // terminated
      }
      catch (Exception e) {
        // Failures in one round do not end the loop; they are logged only once the transport
        // reports ready.
        if (trans_.isReady() && logger_.isLoggable(Level.WARNING)) {
          logger_.log(Level.WARNING, "Monitor Exception:", e);
        }
      }
    }
  }

  public void ping() throws GroupException, IOException, InterruptedException {
    // The view and message buffer are read under their read locks, and each lock is released
    // straight after, so ping works on a snapshot.
    trans_.getGroupManager().
    getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
    View view =
        trans_.getGroupManager().getLatestViewInfo(GroupManager.SYSTEM_GROUP).
        getView();
    trans_.getGroupManager().
    getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

    trans_.getGroupManager().
    getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
    MessageBuffer mbuf = trans_.getGroupManager().
        getCurrentViewInfo(GroupManager.SYSTEM_GROUP).
        getMessageBuffer();
    trans_.getGroupManager().
    getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

    // This evaluates the set gathered 10 rounds earlier, before this round's ping replaces it. At
    // round 0 pendingReply is still null, so nothing is judged.
    if (counter % FACTOR == 0) {
      //Declare dead any view member that has not acknowledged the last
      //gathering ping and has too few recent reads.
      HashSet remaining = null;
      synchronized (lock) {
        if (pendingReply != null && pendingReply.size() > 0) {
          // The copy lets terminateRemoteMember run without holding lock while gotReply keeps
          // removing entries.
          remaining = new HashSet(pendingReply);
        }
      }

      if (remaining != null && remaining.size() != 0) {
        Iterator it = remaining.iterator();
        while (it.hasNext()) {
          Address address = (Address) it.next();
          // A missing acknowledgment alone is not enough: the address must still be in the latest
          // view and have fewer than MIN_READ recent packets.
          if (view.getMembers().contains(address)
              && trans_.getRecentReadOf(address) < MIN_READ) {
            if (logger_.isLoggable(Level.SEVERE)) {
              logger_.log(Level.SEVERE,
                  new StringBuffer("No PING_ACK from ").append(address)
                  .append(" and ")
                  .append(trans_.getRecentReadOf(address))
                  .append(" recent packets: declare it dead.").toString()
                  );
            }
            terminateRemoteMember(address);
          }
          else {
            it.remove();
          }
        }
      }
    }

    // A one-member view sends no ping, so no acknowledgment set is gathered either.
    if (view.getMembers().size() > 1) {
      Packet packet = new Packet(Packet.PING,
                                 0,
                                 trans_.getLocalAddress(),
                                 GroupManager.SYSTEM_GROUP,
                                 new Long(counter),
                                 0);
      // The ping carries the buffer's stable vector and the received total-order number to the
      // other members.
      packet.setReceiveArray(mbuf.getStableVector());
      packet.setReceivedTONumber(trans_.getReceivedTONumber());
      mbuf.setUpdated(false);

      //call the underlying layer & wait for reply
      GrpReplyInfo info = trans_.multicast(packet);

      // If the multicast returns no reply info or view, this round gathers nothing and the old
      // pendingReply stays for the next evaluation.
      if (info == null || info.getView() == null
          || info.getView().getMembers() == null) {
        return;
      }

      //gather ACK every FACTOR pings
      if (counter % FACTOR == 0) {
        synchronized (lock) {
          // Every member of the reply view except this node must now acknowledge before the next
          // gathering round.
          pendingReply = new HashSet(info.getView().getMembers());
          pendingReply.remove(trans_.getLocalAddress());
        }
        // Recent-read counters restart here, so the next evaluation counts only packets seen since
        // this ping.
        trans_.resetRecentCounter();
      }
    }

  }

  /**
   * Called when an acknowledgment arrives; ignored when no gathering is pending.
   */
  void gotReply(Address address) {
    synchronized (lock) {
      if (address == null || pendingReply == null)
        return;
      if (pendingReply.size() > 0) {
        pendingReply.remove(address);
      }
    }
  }

  /**
   * Records the time of the latest ping from the coordinator; check compares against it.
   */
  void gotPinged() {
    synchronized (long_lock) {
      lastPinged = System.currentTimeMillis();
    }
  }

  void check() throws InterruptedException {
    Address coord = trans_.getFailureDetector().getCoordinator();

    // Worked threshold: 20 * 10 * 2 * 1000 = 400000 ms, so 400 seconds without a ping and under 10
    // recent reads from the coordinator.
    if ( (System.currentTimeMillis() - lastPinged) > (SECONDS * FACTOR * 2 * 1000)
         && trans_.getRecentReadOf(coord) < MIN_READ) {
      if (logger_.isLoggable(Level.SEVERE)) {
        logger_.log(Level.SEVERE,
            new StringBuffer("Haven't got PING message and only ").append(
            trans_.getRecentReadOf(coord)).append(
            " recent packets. Declare Coordinator Dead at ").append(coord).
            toString()
            );
      }
      terminateRemoteMember(coord);
      gotPinged(); //reset it so that only one close initiated here.
    }

    // Every 20 rounds, about 400 seconds, the coordinator's read counter restarts, which matches
    // the silence window above.
    if (counter % SECONDS == 0) {
      trans_.resetRecentCounter(trans_.getFailureDetector().getCoordinator());
    }

  }

  /**
   * Takes effect at the start of the next round; the current sleep finishes first.
   */
  void toPause() {
    synchronized (lock) {
      isPause_ = true;
    }
  }

  /**
   * Starts a fresh cycle: round 0 gathers again, pending replies are dropped and the ping timer
   * restarts, then any paused run loop is woken.
   */
  void reset() {
    synchronized (lock) {
      counter = 0;
      pendingReply = null;
      isPause_ = false;
      lastPinged = System.currentTimeMillis();
      lock.notifyAll();
    }
    trans_.resetRecentCounter();
  }

  /**
   * Clearing work before the interrupt makes the loop exit after the interrupted sleep or wait is
   * caught.
   */
  public void stopit() {
    work = false;
    interrupt();
    Thread.yield();
  }

  // Drops the member locally, then asks it to terminate itself
  private void terminateRemoteMember(Address address) {
    // First try to close the remote member as a member of
    // current view
    EndPoint ep = (EndPoint)trans_.getEndPointList().get(address);
    // A member with an endpoint is closed through it; otherwise the failure detector removes it
    // from the view directly.
    if(ep != null) {
     ep.close(true);
    }
    else { // The member was not in current view
      try {
        trans_.getFailureDetector().processFailure(address);
        if (logger_.isLoggable(Level.WARNING)) {
          logger_.log(Level.WARNING, new StringBuffer("Removed ")
              .append(address).append(" by force").toString());
        }
      }
      catch (Exception ex) {
        if (logger_.isLoggable(Level.WARNING)) {
          logger_.log(Level.WARNING, new StringBuffer("Unable to remove ")
              .append(address).append(" from the view without any EndPoint")
              .toString(),
              ex);
        }
      }
    }

    // secondly remotely tell the remote member to terminate itself
    try {
      // The KILL packet names the doomed address as its message and is multicast to the system
      // group. A send failure is only logged.
      Packet packet = new Packet(Packet.KILL, 0,
                                 trans_.getLocalAddress(),
                                 GroupManager.SYSTEM_GROUP, address, 0);
      trans_.multicast(packet);
    }
    catch (Exception ex) {
      if (logger_.isLoggable(Level.WARNING)) {
        logger_.log(Level.WARNING,
            new StringBuffer(
            "Warning, can't remotely terminate member at")
            .append(address).toString(),
            ex);
      }
    }
  }

}
