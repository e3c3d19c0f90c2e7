package oracle.ias.cache;

import java.util.Vector;

import oracle.ias.cache.commx.NetworkAddress;

/**
 * The answers to one task sent to other caches. retObj holds one answer a responder, null
 * until the first comes.
 */
class Response {
  long id;
  Vector retObj = null;
  private Vector awaited_;

  /**
   * @param id the id of the task
   * @param awaited the addresses of the caches that are to answer
   */
  Response(long id, Vector awaited) {
    this.id = id;
    awaited_ = new Vector(awaited);
  }

  synchronized void add(NetworkAddress from, Object answer) {
    if (!awaited_.remove(from)) return;
    if (retObj == null) retObj = new Vector();
    retObj.addElement(answer);
    notifyAll();
  }

  /**
   * A cache that failed is no longer waited for.
   */
  synchronized void memberDown(NetworkAddress a) {
    if (awaited_.remove(a)) notifyAll();
  }

  synchronized boolean isDone() {
    return awaited_.isEmpty();
  }

  /**
   * Waits until every cache answered or failed, or the timeout (milliseconds) passed.
   */
  synchronized void waitFor(long timeout) throws InterruptedException {
    long end = System.currentTimeMillis() + timeout;
    for (long left = timeout; !awaited_.isEmpty() && left > 0; left = end - System.currentTimeMillis()) {
      wait(left);
    }
  }
}
