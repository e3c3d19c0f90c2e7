/*
 * Drives the singleton TaskQ directly through enqueue, getTask, isDeliverable and endDeliver to
 * pin down its ordering rules. These are one open delivery per source, responses passing that
 * gate, view changes one at a time while notices never wait, and busy pools taking only responses
 * and local tasks. Each helper returns q.tail, the task its enqueue just appended, and rest clears
 * the shared queue after every test.
 */
package oracle.ias.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;

import org.junit.After;
import org.junit.Test;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupPacket;
import oracle.ias.cache.commx.NetworkAddress;
import oracle.ias.cache.commx.PlainMessage;

/**
 * The order in which TaskQ hands its tasks to the worker threads.
 */
public class TaskQTest {
  private final TaskQ q = TaskQ.getInstance();
  private final NetworkAddress a = source(), b = source();

  @After
  public void rest() {
    q.rest();
  }

  private static NetworkAddress source() {
    return new NetworkAddress() {
      public int getPosition() { return 0; }
      public String getString() { return toString(); }
      public String getUserDefinedId() { return null; }
    };
  }

  /**
   * A group message with a packet from a source; null carries an unreadable message.
   */
  private Task packet(NetworkAddress from, Serializable message) {
    // The packet travels as a type 0 group message; a null message makes getMessage throw, which
    // the queue must treat as an unreadable packet.
    q.enqueue(new PlainMessage(0, new GroupPacket() {
      public NetworkAddress getSourceAddress() { return from; }
      public Serializable getMessage() throws GroupException {
        if (message == null) throw new GroupException("unreadable");
        return message;
      }
    }), null);
    return q.tail;
  }

  private Task groupMessage(int type) {
    q.enqueue(new PlainMessage(type, null), null);
    return q.tail;
  }

  @Test
  public void aSourceHasOneDeliveryAtATimeButItsResponsesPass() throws Exception {
    Task first = packet(a, new Task(Task.MANAGEMENT, null, null));
    Task second = packet(a, new Task(Task.MANAGEMENT, null, null));
    Task fromB = packet(b, null);
    // The second packet from a is skipped while a's first is in delivery, so b's packet comes out
    // next.
    assertSame(first, q.getTask());
    assertSame(fromB, q.getTask());
    assertFalse(q.isDeliverable(second, ThreadPool.LOW_PRIORITY));
    // A response from a is handed out even though a's first delivery is still open, and ending it
    // does not release the second.
    Task response = packet(a, new Task(Task.RESPONSE, null, null));
    assertSame(response, q.getTask());
    q.endDeliver(response);
    assertFalse("its response did not end the delivery", q.isDeliverable(second, ThreadPool.LOW_PRIORITY));
    q.endDeliver(first);
    assertSame(second, q.getTask());
    // Once the last task is taken the queue is empty, with count zero and both ends cleared.
    assertTrue(q.count == 0 && q.head == null && q.tail == null);
  }

  @Test
  public void aViewChangeWaitsForTheOneInDeliveryAndNoticesNeverWait() throws Exception {
    // The type 1 messages are held one at a time, while the type 2 one is handed out past the
    // waiting view change.
    Task view1 = groupMessage(1), view2 = groupMessage(1), notice = groupMessage(2);
    assertSame(view1, q.getTask());
    assertFalse(q.isDeliverable(view2, ThreadPool.LOW_PRIORITY));
    assertSame(notice, q.getTask());
    q.endDeliver(view1);
    assertSame(view2, q.getTask());
  }

  @Test
  public void busyPoolsTakeOnlyResponsesAndLocalTasksOfAnyPriority() throws Exception {
    int high = ThreadPool.HIGH_PRIORITY;
    // At high priority a request from another member and an unreadable packet are refused, while a
    // response is accepted.
    assertFalse(q.isDeliverable(packet(a, new Task(Task.MANAGEMENT, null, null)), high));
    assertFalse("an unreadable packet is no response", q.isDeliverable(packet(b, null), high));
    assertTrue(q.isDeliverable(packet(b, new Task(Task.RESPONSE, null, null)), high));
    assertTrue(q.isDeliverable(packet(b, null), ThreadPool.NORM_PRIORITY));
    // Each of these local task types is accepted even by a pool at high priority.
    for (int type : new int[] {16, 1, 8, 12, 10}) {
      assertTrue(q.isDeliverable(new Task(type, null, null), high));
    }
    // A local management task needs low priority: normal refuses it and low takes it.
    assertFalse(q.isDeliverable(new Task(Task.MANAGEMENT, null, null), ThreadPool.NORM_PRIORITY));
    assertTrue(q.isDeliverable(new Task(Task.MANAGEMENT, null, null), ThreadPool.LOW_PRIORITY));
  }
}
