package oracle.ias.cache;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.GroupCommunication;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupPacket;
import oracle.ias.cache.commx.NetworkAddress;
import oracle.ias.cache.commx.PlainMessage;
import oracle.ias.cache.group.FailureDetected;
import oracle.ias.cache.group.GrpConfig;

/**
 * The network of a distributed cache: the cache is a member of a group, and sends tasks to the
 * other members through its channel. The group delivers to TaskQ; the worker threads hand
 * the group messages to handle.
 */
class Net {
  static final String LOGGER_NAME = "oracle.ias.cache.Net";

  Channel chan;
  private GroupCommunication gcomm_;
  private CacheCtx ctx_;
  private long[] recvTaskCounters_ = new long[Task.TASK_NAMES.length];
  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  /**
   * Joins the group the settings describe: the node listeners of discoveryAddress, sockets on
   * localAddress.
   */
  Net(CacheAttributes attr, CacheCtx ctx) throws CacheException {
    ctx_ = ctx;
    try {
      GrpConfig config = new GrpConfig();
      config.setLocalAddress(attr.localAddress);
      config.setResolutionTimeout(attr.resolutionTimeout);
      StringTokenizer st = new StringTokenizer(attr.discoveryAddress == null ? "" : attr.discoveryAddress, ", ");
      while (st.hasMoreTokens()) {
        String a = st.nextToken();
        int i = a.lastIndexOf(':');
        config.addListener(InetAddress.getByName(a.substring(0, i)),
                           Integer.parseInt(a.substring(i + 1)), false, 0);
      }
      gcomm_ = config.createGroupCommunication();
      chan = gcomm_.init(false, config, TaskQ.getInstance(), ctx);
    } catch (Exception e) {
      throw new NetworkException(e.toString(), e);
    }
  }

  /**
   * Sends a task to one cache; the handle waits for its answer.
   */
  void send(NetworkAddress addr, Task task, CacheHandle cb) throws CacheException {
    Vector awaited = new Vector();
    awaited.addElement(addr);
    expect(task, cb, awaited);
    try {
      chan.send(addr, task);
    } catch (GroupException e) {
      throw new NetworkException(e.toString(), e);
    }
  }

  /**
   * Sends a task to all the other caches; the handle, if any, waits for their answers.
   * @param mode Channel.NORMAL, ATOMIC or TOTAL
   */
  void broadcast(Task task, CacheHandle cb, int mode) throws CacheException {
    try {
      Vector awaited = new Vector(chan.getView().getMembers());
      awaited.removeElement(chan.getLocalAddress());
      expect(task, cb, awaited);
      chan.multicast(task, mode, 0L, 0L);
    } catch (GroupException e) {
      throw new NetworkException(e.toString(), e);
    }
  }

  private void expect(Task task, CacheHandle cb, Vector awaited) {
    if (cb == null) return;
    cb.resp = new Response(task.id, awaited);
    ctx_.getResponseQ().register(cb.resp);
  }

  /**
   * Runs a group message: a task from another cache (answered to it) or an answer, a view
   * change, or the failure of a member.
   */
  void handle(Task task) throws Exception {
    PlainMessage m = (PlainMessage) task.info;
    if (m.getType() == 0) {
      GroupPacket p = (GroupPacket) m.getMessageInfo();
      Serializable s = p.getMessage();
      if (!(s instanceof Task)) return;
      Task t = (Task) s;
      synchronized (recvTaskCounters_) { recvTaskCounters_[t.taskType]++; }
      if (t.taskType == Task.RESPONSE) {
        ctx_.getResponseQ().answer(t, p.getSourceAddress());
        return;
      }
      Serializable answer = CacheInternal.execute(t);
      if (answer != null) {
        Task r = new Task(Task.RESPONSE, answer, ctx_);
        r.id = t.id;
        chan.send(p.getSourceAddress(), r);
      }
    } else if (m.getType() == 1) {
      if (logger_.isLoggable(Level.FINE)) logger_.log(Level.FINE, "View change: " + m.getMessageInfo());
    } else if (m.getMessageInfo() instanceof FailureDetected) {
      ctx_.getResponseQ().memberDown(((FailureDetected) m.getMessageInfo()).getAddress());
    }
  }

  /**
   * The number of tasks received from other caches, by task type.
   */
  long[] getRecvTaskCounters() {
    synchronized (recvTaskCounters_) { return recvTaskCounters_.clone(); }
  }

  CacheAddress getLocalAddressObject() throws NetworkException {
    if (!gcomm_.isReady()) throw new NetworkException(CacheInternal.EXP_EXCEPTIONIN + " Net");
    return new CacheAddress(chan.getLocalAddress().getString());
  }

  int getLeaderID() throws CacheException {
    try {
      return gcomm_.getLeaderID();
    } catch (GroupException e) {
      throw new NetworkException(e.toString(), e);
    }
  }

  void dumpGroup() {
    gcomm_.dump();
  }

  void close() {
    gcomm_.term();
    chan.close();
  }
}
