package oracle.ias.cache.group;

/**
 * A read-write lock: readers share it, a writer holds it alone. It is not reentrant.
 */
class RWLock {
  private int readers = 0;
  private boolean writer = false;

  synchronized void acquireReadLock() throws InterruptedException {
    while (writer) wait();
    readers++;
  }

  synchronized void releaseReadLock() {
    readers--;
    notifyAll();
  }

  synchronized void acquireWriteLock() throws InterruptedException {
    while (writer || readers > 0) wait();
    writer = true;
  }

  synchronized void releaseWriteLock() {
    writer = false;
    notifyAll();
  }
}
