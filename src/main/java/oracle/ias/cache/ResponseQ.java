package oracle.ias.cache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.ias.cache.commx.NetworkAddress;

/**
 * The responses a context waits for, by the id of their task.
 */
class ResponseQ {
  private Hashtable pending_ = new Hashtable();

  ResponseQ(CacheCtx ctx) {
  }

  void register(Response r) {
    if (!r.isDone()) pending_.put(new Long(r.id), r);
  }

  void remove(Response r) {
    pending_.remove(new Long(r.id));
  }

  /**
   * An answer came: a response task carries the id of the task it answers.
   */
  void answer(Task t, NetworkAddress from) {
    Response r = (Response) pending_.get(new Long(t.id));
    if (r == null) return;
    r.add(from, t.info);
    if (r.isDone()) remove(r);
  }

  void memberDown(NetworkAddress a) {
    Enumeration e = new Vector(pending_.values()).elements();
    while (e.hasMoreElements()) {
      Response r = (Response) e.nextElement();
      r.memberDown(a);
      if (r.isDone()) remove(r);
    }
  }
}
