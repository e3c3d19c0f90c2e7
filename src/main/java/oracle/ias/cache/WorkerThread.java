package oracle.ias.cache;

import java.util.logging.Level;

/**
 * A thread of the pool: it takes the tasks TaskQ allows, and runs them.
 */
class WorkerThread extends Thread {
  private int index_;
  private volatile boolean shouldRun_ = true;
  private volatile boolean stop_ = false;

  WorkerThread(int index) {
    index_ = index;
    setName("Cache Worker " + index);
    setDaemon(true);
  }

  public void run() {
    try {
      while (shouldRun_) {
        Task task = ThreadPool.taskQ.getTask();
        if (task == null) break;  // the queue was stopped
        ThreadPool.setBusy(index_, true);
        try {
          Net net = task.ctx == null ? null : task.ctx.getNet();
          if (net != null) net.handle(task);
        } catch (Throwable t) {
          if (ThreadPool.logger.isLoggable(Level.WARNING))
            ThreadPool.logger.log(Level.WARNING, "Task failed: " + task, t);
        } finally {
          ThreadPool.taskQ.endDeliver(task);
          ThreadPool.setBusy(index_, false);
        }
      }
    } finally {
      stop_ = true;
    }
  }

  boolean isShouldRun() { return shouldRun_; }

  void setShouldRun(boolean b) { shouldRun_ = b; }

  /**
   * True once the thread has left its loop.
   */
  boolean isStop() { return stop_; }
}
