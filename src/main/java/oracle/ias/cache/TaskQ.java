package oracle.ias.cache;

import java.io.Serializable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupPacket;
import oracle.ias.cache.commx.MessageQueue;
import oracle.ias.cache.commx.PlainMessage;

/**
 * It is the global single queue to process multiple tasks posted by other
 * sources. It is a wrapper class to realize interface <code>MessageQueue</code>
 * to deal with the incoming group messages.
 * <p>
 * There is only single instance of this class.
 *
 */

class TaskQ implements MessageQueue {

  /**
   * Logger name.
   */
  final static String LOGGER_NAME = "oracle.ias.cache.TaskQ";

  /**
   * Default logger.
   */
  static Logger s_logger = Logger.getLogger(LOGGER_NAME);

  static private TaskQ tq = null;
  static private long seqId = 0; 

  /**
   * The queue is a doubly linked list through Task.prev and Task.next. head.prev and tail.next are
   * always null, and count tracks the number of linked tasks.
   */
  Task head = null;
  Task tail = null;
  int  count = 0;
  Vector dMap = null; // Each message group source can have only one in
                      // progress delivery at any time.
  boolean dViewChange;
  boolean iamworking;

  //////////////////// constructor ////////////////////
  private TaskQ() {
    dMap = new Vector();
    dViewChange = false;
    iamworking = true;
  }

  //////////////////// interface methods ////////////////////

  static synchronized TaskQ getInstance() {
    // The instance is created lazily. After rest() clears it, the next call builds a fresh queue.
    if (tq == null) tq= new TaskQ();
    return tq;
  }

  synchronized Task getTask() {
    int myprio;
    Task task1 = null;

    while (iamworking) {
      // Priority is re-read on every pass, since it can change while this thread waits.
      myprio = ThreadPool.getAcceptPriority();

      while (true) {
        if (task1 == null) { task1 = head; }
        else { task1 = task1.next; }

        // This scans from the head for the first task deliverable at this thread's priority. Tasks
        // that cannot be delivered yet stay queued in their original order.
        if (task1 == null || !isDeliverable(task1, myprio) || !iamworking) {
          if (task1 != null && s_logger.isLoggable(Level.FINEST)) {
            s_logger.log(Level.FINEST, "[Mem]  Task ID: " + task1.id 
                + " is not deliverable. Priority=" + myprio);
          }
        } else {
          // startDeliver marks the source busy before the task leaves the queue. Both steps happen
          // under this monitor, so no other thread can pick a task from the same source in
          // between.
          startDeliver(task1);
          dequeue(task1);
          break;
        }
        if (task1 == null || !iamworking)  break;
      }
      if (task1 != null) {
        return task1;
      } else {
        // A timeout of 0 waits until notified. A thread blocked here only sees rest() after
        // another notify, and the method then returns null.
        waitForWork(0);
        if (head != null && s_logger.isLoggable(Level.FINEST)) {
          long id = head.id;
          s_logger.log(Level.FINEST,
              "[CMg] " + Thread.currentThread().getName() +
              " is notified by task ID: " + id);
        }
      }
    }

    return null;
  }

  synchronized Task dequeue() {
    Task task1 = null;

    if (head == null) return null;
    task1 = head;
    head = head.next;
    if (head != null) {
      head.prev = null;
    } else {
      tail = null;
    }
    count--;
    return task1;
  }

  synchronized void dequeue(Task task) {
    if (task == null) return;

    // A task with no prev is taken to be the head. The task must currently be linked in this
    // queue, and its own prev and next are left as they were.
    if (task.prev == null) { // task is head
      dequeue();
    } else if (task.next == null) { // task is tail
      tail = task.prev;
      tail.next = null;
      count--;
    } else { // task is in the middle
      task.prev.next = task.next;
      task.next.prev = task.prev;
      count--;
    }
  }

  synchronized void putTask(Task task) {
    enqueue(task, null);
  }

  public synchronized void enqueue(Object mesg, Object obj) {
    Task task = null;

    // mesg must be either a PlainMessage, which is wrapped as a GROUP_MESSAGE task for the
    // given CacheCtx, or a Task, which is queued as is.
    if (mesg instanceof PlainMessage) {
      task = new Task(Task.GROUP_MESSAGE, mesg, (CacheCtx) obj);
    } else if (mesg instanceof Task) {
      task = (Task) mesg;
    }

    if (head == null) {
      head = task;
      head.prev = null;
    } else {
      tail.next = task;
      task.prev = tail;
    }

    task.next = null;
    tail = task;
    count++;

    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.log(Level.FINEST, "[CMg] Enqueued: " + task);
    }

    // notify wakes only one waiting thread per enqueued task.
    wakeup();
  }

  synchronized void waitForWork(int timeout) {
    try {
      wait(timeout);
    } catch(InterruptedException ie) {}
  }

  synchronized void wakeup() {
    notify();
  }

  synchronized void wakeupAll() {
    notifyAll();
  }

  synchronized void flush() {
    // Only the task list is dropped; dMap and dViewChange keep any delivery that is in progress.
    head = null;
    tail = null;
    count = 0;
  }

  /**
   * It is called when current thread remove a Task from the queue for delivering. 
   * If the delivery task is not a group message, then nothing is done.
   * <code>endDeliver</code> should be called to notify that delivery is completed.
   * Calling this method will block the delivery of any incoming message if another
   * Task from the same source is being delivered.
   * @param task - the Task to be delivered.
   */
  synchronized void startDeliver(Task task) {
    if (task.taskType != Task.GROUP_MESSAGE) { return; }

    PlainMessage pmsg = (PlainMessage)task.info;
    // Type 1 is a view change. Setting the flag holds back any further view change until
    // endDeliver clears it.
    if (pmsg.getType() == 1) {
      dViewChange = true;
    } else if (pmsg.getType() == 0) {
      // Set the dMap field to be the source which this task is from.
      GroupPacket pkt = (GroupPacket) pmsg.getMessageInfo();
      // A response can be delivered while its source is already in dMap, which adds a second
      // entry. endDeliver removes one occurrence per call, so the entries stay balanced.
      dMap.addElement(pkt.getSourceAddress());
    }

    if (s_logger.isLoggable(Level.FINEST)) {
      // seqId only advances when FINEST logging is enabled, so it numbers logged deliveries only.
      seqId++;
      s_logger.log(Level.FINEST,
          "[CMg] " + Thread.currentThread().getName() +
          " DeliverId="+ seqId + " start delivery " +
          " task: " + task + ", dMap: " + dMap);
    }
  }

  synchronized void endDeliver(Task task) {
    if (task.taskType != Task.GROUP_MESSAGE) { return; }

    PlainMessage pmsg = (PlainMessage)task.info;
    if (pmsg.getType() == 1) {
      dViewChange = false;
    } else if (pmsg.getType() == 0) {
      // Reset the dMap field to indicate the source which have the in
      // progress delivery completed.
      GroupPacket pkt = (GroupPacket) pmsg.getMessageInfo();
      dMap.removeElement(pkt.getSourceAddress());
    }

    // Tasks skipped while this source or view change was busy may now be deliverable, so one
    // waiting thread is woken to rescan.
    if (count > 0) {
    // Pending task needs to be delivered so wake up thread.
      wakeup();
    }

    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.log(Level.FINEST,
          "[CMg] " + Thread.currentThread().getName() +
          " DeliverId=" + seqId + " End delivery " +
          " task: " + task + ", dMap:" + dMap);
    }
  }

  synchronized boolean isDeliverable(Task task, int priority) {
    if (task.taskType == Task.GROUP_MESSAGE) {
      PlainMessage pmsg = (PlainMessage)task.info;
      // Type 2 group messages are never held back.
      if (pmsg.getType() == 2) {
        return true;
      } else if (pmsg.getType() == 1) {
        if (dViewChange) {
          return false;
        } else {
          return true;
        }
      } else {
        GroupPacket pkt = (GroupPacket) pmsg.getMessageInfo();

        // For group communication packet,
        // If the message is a response to a former cache task then
        // it may be processed even when another message from the same
        // source is being delivered. For the details of the cache tasks
        // which can accept response, see <CODE>isResponse()</CODE> method.
        if ( !isResponse(task, pkt) &&
             ( dMap.contains(pkt.getSourceAddress()) ||
               priority > ThreadPool.NORM_PRIORITY)
           ) {
          if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.log(Level.FINEST,
                "[CMg] " + Thread.currentThread().getName() +
                " not deliverable, priority=" + priority +
                ", task: " + task + ", dMap=" + dMap);
          }
          return false;
        }
      }
    } else if (task.taskType == 16 ||
               task.taskType == 1 ||
               task.taskType == 8 ||
               task.taskType == Task.RESPONSE ||
               task.taskType == 10) {
      // These local task types can run on a thread of any priority.
      return true;
    } else {
      // To avoid nasty deadlock, if a thread can be blocked for another thread/
      // service by calling wait or sleep then it should be blocked only by tasks
      // that require processing only by blocked threads. We cannot block a thread
      // for some event if tasks needed to satisfy that event can only be processed
      // by the thread.
      return priority == ThreadPool.LOW_PRIORITY;
    }

    return true;
  }

  /*
   *  @return true if the GroupPacket carries a Task of a type that is
   *               treated as a response. False otherwise.
   *
   *  Responses can be delivered even while another message from the
   *  same source is in progress, so that they are not held back behind it.
   */
  private boolean isResponse(Task task, GroupPacket pkt) {
    Task task1 = null;
    Serializable ser = null;

    try {
      // A packet whose payload cannot be read is logged and treated as not a response. It is still
      // subject to the per-source rule.
      ser = pkt.getMessage();
    } catch(GroupException ge) {
      if (s_logger.isLoggable(Level.WARNING)) {
        s_logger.log(Level.WARNING,
            "[CMg] " + Thread.currentThread().getName() +
            " Discard unknown packet " + pkt);
      }
      return false;
    }

    if (ser instanceof Task) {
      task1 = (Task) ser;
      // Only these task types carried in a packet count as responses.
      if (task1.taskType == 8 ||
          task1.taskType == 1 ||
          task1.taskType == 10 ||
          task1.taskType == 7 ||
          task1.taskType == 22 ||
          task1.taskType == 21 ||
          task1.taskType == Task.RESPONSE)
        return true;
    }
    return false;
  }

  void rest() {
    // This stops getTask loops but does not notify waiters. The singleton is cleared so
    // getInstance builds a new queue.
    iamworking = false;
    tq= null;
  }
}
