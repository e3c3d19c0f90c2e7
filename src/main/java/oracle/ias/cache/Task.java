package oracle.ias.cache;

import java.io.Serializable;

/**
 * A unit of work of the cache: queued in TaskQ for the worker threads, or sent to other caches
 * (without its context and its links in the queue).
 */
class Task implements Serializable {
  static final long serialVersionUID = -1402236472410563811L;

  /** invalidate the objects of the cache that receives it */
  static final int INVALIDATE = 2;
  /** destroy the objects of the cache that receives it */
  static final int DESTROY = 3;
  /** ask the size of a disk cache */
  static final int DISKSIZE = 6;
  /** the answer to a task; its id is that of the task */
  static final int RESPONSE = 12;
  /** a management Message */
  static final int MANAGEMENT = 13;
  /** a message of the group layer (a PlainMessage) */
  static final int GROUP_MESSAGE = 41;

  static final String[] TASK_NAMES = new String[42];
  static {
    TASK_NAMES[INVALIDATE] = "INVALIDATE";
    TASK_NAMES[DESTROY] = "DESTROY";
    TASK_NAMES[DISKSIZE] = "DISKSIZE";
    TASK_NAMES[RESPONSE] = "RESPONSE";
    TASK_NAMES[MANAGEMENT] = "MANAGEMENT";
    TASK_NAMES[GROUP_MESSAGE] = "GROUP_MESSAGE";
  }

  private static long lastId = 0;

  long id;
  int taskType;
  Object info;
  transient Task prev;
  transient Task next;
  transient CacheCtx ctx;

  Task(int type, Object info, CacheCtx ctx) {
    synchronized (Task.class) { id = ++lastId; }
    taskType = type;
    this.info = info;
    this.ctx = ctx;
  }

  public String toString() {
    return "Task id=" + id + " type=" + TASK_NAMES[taskType] + " info=" + info;
  }
}
