/*
 * Starts the static ThreadPool over the shared TaskQ and checks three things. Its workers empty
 * the queue, and setBusy grows the pool one worker at a time up to one past the maximum and
 * shrinks it after an idle time. Lowering and then raising the maximum keeps the workers already
 * started. term clears the queue and stops the pool after each test, since both are static.
 */
package oracle.ias.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import oracle.ias.cache.commx.PlainMessage;

/**
 * The worker pool over TaskQ.
 */
public class ThreadPoolTest {
  private final TaskQ q = TaskQ.getInstance();

  @After
  public void term() {
    q.rest();
    ThreadPool.term();
  }

  @Test
  public void workersRunTheTasksAndEndTheirDelivery() throws Exception {
    ThreadPool.init(2, 4, q);
    // Three view changes can only run one after another, so the queue empties only if each worker
    // ends its delivery and clears dViewChange.
    for (int i = 0; i < 3; i++) q.enqueue(new PlainMessage(1, null), null);
    long end = System.currentTimeMillis() + 5000;
    while ((q.count > 0 || q.dViewChange) && System.currentTimeMillis() < end) Thread.sleep(10);
    assertEquals("a view change held back by one whose delivery never ended", 0, q.count);
    assertFalse(q.dViewChange);
  }

  @Test
  public void thePoolGrowsWhenAllItsWorkersAreBusyAndShrinksBackWhenIdle() throws Exception {
    ThreadPool.init(2, 4, q);
    assertEquals(2, ThreadPool.runThreads);
    // With a minimum of 2, a third worker starts once both are busy; runThreads counts started
    // workers.
    ThreadPool.setBusy(0, true);
    ThreadPool.setBusy(1, true);
    assertEquals(3, ThreadPool.runThreads);
    ThreadPool.setBusy(2, true);
    ThreadPool.setBusy(3, true);
    // With a maximum of 4 the pool stops at 5 workers, the maximum and one extra.
    assertEquals(5, ThreadPool.runThreads);
    ThreadPool.setBusy(4, true);
    assertEquals("no slot beyond the maximum and its extra one", 5, ThreadPool.runThreads);
    // With every worker busy the pool accepts only high-priority work.
    assertEquals(ThreadPool.HIGH_PRIORITY, ThreadPool.getAcceptPriority());
    for (int i = 4; i >= 1; i--) ThreadPool.setBusy(i, false);
    assertEquals("no worker idle for long yet", 5, ThreadPool.runThreads);
    // Sleeping past IDLE_TIME ages the idle workers, and the busy and idle toggles on slot 0 give
    // the pool the chances to retire them down to minThreads.
    Thread.sleep(ThreadPool.IDLE_TIME + 200);
    ThreadPool.setBusy(0, false);
    ThreadPool.setBusy(0, true);
    ThreadPool.setBusy(0, false);
    ThreadPool.setBusy(0, true);
    ThreadPool.setBusy(0, false);
    assertEquals(ThreadPool.minThreads, ThreadPool.runThreads);
    assertTrue(ThreadPool.isAlive());
  }

  @Test
  public void aNarrowedPoolKeepsItsWorkersWhenItGrowsAgain() throws Exception {
    ThreadPool.init(2, 4, q);
    for (int i = 0; i < 4; i++) ThreadPool.setBusy(i, true);
    // The copy keeps the started threads so their identity can be compared after narrowing and
    // widening, and each can be checked stopped after term.
    WorkerThread[] started = ThreadPool.workers.clone();
    assertEquals(5, ThreadPool.runThreads);
    ThreadPool.setMaxThread(2);
    ThreadPool.setMaxThread(3);
    for (int i = 0; i < 5; i++) assertSame("slot " + i, started[i], ThreadPool.workers[i]);
    ThreadPool.setBusy(4, true);
    for (int i = 4; i >= 0; i--) ThreadPool.setBusy(i, false);
    q.rest();
    ThreadPool.term();
    for (WorkerThread w : started) assertFalse(w.getName(), w.isAlive());
  }
}
