package oracle.ias.cache.group;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.MessageQueue;

/**
 * The view manager. It keeps the current (installed) view of the group, the latest view, which
 * is pending while its flush runs, and a ViewInfo for each view id still in use. There is one
 * group; the group names its callers pass all mean it.
 * <p>
 * A view change: the coordinator makes the next view (a member joined or failed) and sends it
 * to the members in NEW_VIEW. Each member takes it as its latest view, forwards the packets it
 * keeps unstable and sends FLUSH to the coordinator. When every member has flushed, the
 * coordinator sends FLUSHOVER and installs the view; so does each member on FLUSHOVER, then it
 * delivers the packets held for the view and tells its receiving queues of the change.
 */
class GroupManager {
  static final String LOGGER_NAME = "oracle.ias.cache.group.GroupManager";
  static final String SYSTEM_GROUP = "SYSTEM";

  private GrpCommunication gcomm_;
  private Transport trans_;
  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  private volatile ViewInfo current_;
  private volatile ViewInfo latest_;
  private Hashtable viewInfos_ = new Hashtable();   // Integer vid -> ViewInfo
  private RWLock currentLock_ = new RWLock();
  private RWLock latestLock_ = new RWLock();
  private RWLock deliverLock_ = new RWLock();
  private HashSet flushed_ = new HashSet();         // members that flushed the latest view
  private Vector sysMsgList_ = new Vector();        // endpoints with system messages waiting

  GroupManager(GrpCommunication gcomm, Transport trans) {
    gcomm_ = gcomm;
    trans_ = trans;
  }

  /**
   * Installs the first view: this node alone (null), or the view a joining member received.
   */
  void initView(View v) throws GroupException {
    if (v == null) {
      Vector self = new Vector();
      self.addElement(trans_.getLocalAddress());
      trans_.setAddrList(self);
      v = new View(0, self, 0);
    }
    ViewInfo info = new ViewInfo(trans_, v);
    try {
      latestLock_.acquireWriteLock();
      try {
        currentLock_.acquireWriteLock();
        viewInfos_.clear();
        viewInfos_.put(new Integer(v.getVid()), info);
        current_ = info;
        latest_ = info;
        currentLock_.releaseWriteLock();
      } finally {
        latestLock_.releaseWriteLock();
      }
    } catch (InterruptedException ie) {
      throw new GroupException(GrpCommunication.EXP_GRP_INTERNAL, ie);
    }
    if (logger_.isLoggable(Level.FINE)) logger_.log(Level.FINE, "Initial view: " + v);
  }

  /**
   * A member takes a view that the coordinator sent as its latest view.
   */
  void setView(View v) throws InterruptedException {
    latestLock_.acquireWriteLock();
    try {
      if (current_ != null && v.getVid() <= current_.getView().getVid()) return;
      latest_ = new ViewInfo(trans_, v);
      viewInfos_.put(new Integer(v.getVid()), latest_);
    } finally {
      latestLock_.releaseWriteLock();
    }
  }

  /**
   * On NEW_VIEW: forwards to the members of the new view the packets kept unstable in the
   * current view, then sends FLUSH for the new view to its coordinator, the sender of p.
   */
  void flush(Packet p) throws GroupException, IOException, InterruptedException {
    View v = (View) p.getMessage();
    if (latest_.getView().getVid() != v.getVid()) return;
    ViewInfo cur = current_;
    if (cur.getView().getVid() < v.getVid()) {
      Vector unstable = cur.getMessageBuffer().getUnstable();
      for (int i = 0; i < unstable.size(); i++) {
        trans_.syncMulticast(new Packet(Packet.FORWARD, 0, trans_.getLocalAddress(), SYSTEM_GROUP,
                                        (Packet) unstable.elementAt(i), 0));
      }
    }
    Address coordinator = (Address) p.getSourceAddress();
    if (!trans_.isMyself(coordinator)) {
      trans_.syncSend(new Packet(Packet.FLUSH, 0, trans_.getLocalAddress(), coordinator, null, 0));
    }
  }

  /**
   * Coordinator: a member flushed the latest view. When all have, FLUSHOVER goes out and the
   * view is installed here.
   */
  void endFlush(Receiver r, Packet p) throws GroupException, IOException, InterruptedException {
    View v = latest_.getView();
    synchronized (flushed_) {
      if (p.getVid() != v.getVid()) return;
      flushed_.add(p.getSourceAddress());
      Vector members = v.getMembers();
      for (int i = 0; i < members.size(); i++) {
        Address a = (Address) members.elementAt(i);
        if (!trans_.isMyself(a) && !flushed_.contains(a)) return;
      }
      flushed_.clear();
    }
    trans_.multicast(new Packet(Packet.FLUSHOVER, 0, trans_.getLocalAddress(), SYSTEM_GROUP, null, 0));
    updateView(SYSTEM_GROUP);
  }

  /**
   * Coordinator: the answer to REG_WITH_COORD, the members of the latest view followed by those
   * registered since, the joiner last. Null when there is no view.
   */
  View currentAddrList(String name) {
    ViewInfo info = latest_;
    if (info == null) return null;
    Vector members = new Vector(info.getView().getMembers());
    Vector addrs = trans_.getAddrList();
    for (int i = 0; i < addrs.size(); i++) {
      if (!members.contains(addrs.elementAt(i))) members.addElement(addrs.elementAt(i));
    }
    return new View(info.getView().getVid(), members, info.getView().getCid());
  }

  /**
   * Coordinator: on READY, the next view with the member that sent p.
   */
  void joinGroup(String name, Packet p) throws GroupException, IOException, InterruptedException {
    Address joiner = (Address) p.getSourceAddress();
    // take the copy that holds the position this coordinator assigned
    Vector addrs = trans_.getAddrList();
    int i = addrs.indexOf(joiner);
    if (i >= 0) joiner = (Address) addrs.elementAt(i);
    Vector members = new Vector(latest_.getView().getMembers());
    if (!members.contains(joiner)) members.addElement(joiner);
    newView(members);
  }

  /**
   * Coordinator: the next view without a failed member.
   */
  void leaveGroup(String name, Address down) throws GroupException, IOException, InterruptedException {
    trans_.removeAddress(down);
    Vector members = new Vector(latest_.getView().getMembers());
    if (members.remove(down)) newView(members);
  }

  private void newView(Vector members) throws GroupException, IOException, InterruptedException {
    View v;
    latestLock_.acquireWriteLock();
    try {
      v = new View(latest_.getView().getVid() + 1, members, members.indexOf(trans_.getLocalAddress()));
      latest_ = new ViewInfo(trans_, v);
      viewInfos_.put(new Integer(v.getVid()), latest_);
      synchronized (flushed_) { flushed_.clear(); }
    } finally {
      latestLock_.releaseWriteLock();
    }
    if (logger_.isLoggable(Level.FINE)) logger_.log(Level.FINE, "New view: " + v);
    if (members.size() == 1) {  // nobody to flush
      updateView(SYSTEM_GROUP);
    } else {
      trans_.multicast(new Packet(Packet.NEW_VIEW, 0, trans_.getLocalAddress(), SYSTEM_GROUP, v, 0));
    }
  }

  /**
   * Installs the latest view, delivers the packets held for it and hands the view change to the
   * receiving queues.
   */
  void updateView(String name) throws InterruptedException {
    ViewInfo info;
    deliverLock_.acquireWriteLock();
    try {
      latestLock_.acquireReadLock();
      info = latest_;
      latestLock_.releaseReadLock();
      currentLock_.acquireWriteLock();
      current_ = info;
      int vid = info.getView().getVid();
      Enumeration e = new Vector(viewInfos_.keySet()).elements();
      while (e.hasMoreElements()) {
        Integer k = (Integer) e.nextElement();
        if (k.intValue() < vid) viewInfos_.remove(k);
      }
      currentLock_.releaseWriteLock();
      MessageBuffer buffer = info.getMessageBuffer();
      Vector held = buffer.takeHeld();
      for (int i = 0; i < held.size(); i++) {
        Receiver.deliver(gcomm_, trans_, (Packet) held.elementAt(i), buffer);
      }
    } finally {
      deliverLock_.releaseWriteLock();
    }
    if (logger_.isLoggable(Level.INFO)) logger_.log(Level.INFO, "Installed " + info.getView());
    Enumeration qs = trans_.receivingQList.elements();
    while (qs.hasMoreElements()) {
      ((MessageQueue) qs.nextElement()).enqueue(new GroupMessage(1, info.getView()), trans_.ctx);
    }
  }

  ViewInfo getCurrentViewInfo(String name) { return current_; }

  ViewInfo getLatestViewInfo(String name) { return latest_; }

  ViewInfo getViewInfo(String name, int vid) { return (ViewInfo) viewInfos_.get(new Integer(vid)); }

  RWLock getCurrentViewInfoRWLock(String name) { return currentLock_; }

  RWLock getLatestViewInfoRWLock(String name) { return latestLock_; }

  RWLock getDeliverRWLock(String name) { return deliverLock_; }

  void releaseCurrentViewLock(String name, boolean read) {
    if (read) currentLock_.releaseReadLock();
    else currentLock_.releaseWriteLock();
  }

  /**
   * While some endpoints have system messages waiting, only their data packets go first.
   */
  boolean shouldProcess(EndPoint ep) {
    synchronized (sysMsgList_) {
      return sysMsgList_.isEmpty() || sysMsgList_.contains(ep);
    }
  }

  void addToSysMsgList(EndPoint ep) {
    synchronized (sysMsgList_) {
      if (!sysMsgList_.contains(ep)) sysMsgList_.addElement(ep);
    }
  }

  void removeFromSysMsgList(EndPoint ep) {
    synchronized (sysMsgList_) { sysMsgList_.removeElement(ep); }
  }

  void dump() {
    StringBuffer sb = new StringBuffer("--- Start dumping Group Manager ---");
    sb.append("\nCurrent view: ").append(current_);
    sb.append("\nLatest view: ").append(latest_);
    sb.append("\nView ids in use: ").append(viewInfos_.keySet());
    synchronized (flushed_) { sb.append("\nFlushed: ").append(flushed_); }
    sb.append("\nEndpoints with system messages: ").append(sysMsgList_.size());
    sb.append("\n--- End dumping Group Manager ---");
    logger_.log(Level.SEVERE, sb.toString());
  }

  void term() {
    synchronized (flushed_) { flushed_.clear(); }
    synchronized (sysMsgList_) { sysMsgList_.clear(); }
  }
}
