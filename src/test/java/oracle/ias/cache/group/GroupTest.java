/*
 * Runs group Members in this JVM, plus one in a child JVM, that find each other through node
 * listener ports. It checks the shared view and leader, delivery for each multicast mode and for
 * point sends, how a member that leaves or dies is dropped, and takeover by the next member when
 * the coordinator leaves. got(0) is read as a member's received messages and got(2) as its failure
 * notices, and checks poll with await because delivery is asynchronous. stop kills any child
 * process and makes every member started here leave.
 */
package oracle.ias.cache.group;

import static oracle.ias.cache.group.Member.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

import oracle.ias.cache.commx.Channel;

/**
 * Members of one group on this machine, discovered through a node listener.
 */
public class GroupTest {
  private final List<Member> members = new ArrayList<>();
  private Process child;

  /**
   * Every member is listed so stop can clean it up even when a test fails midway.
   */
  private Member start(GrpConfig config) throws Exception {
    Member m = new Member(config);
    members.add(m);
    return m;
  }

  @After
  public void stop() throws Exception {
    if (child != null) child.destroyForcibly().waitFor();
    Member.leave(members);
  }

  @Test
  public void membersJoinTheCoordinatorAndShareItsView() throws Exception {
    int nl = Member.freePort();
    Member a = start(Member.config(nl)), b = start(Member.config(nl)), c = start(Member.config(nl));
    for (Member m : Arrays.asList(a, b, c)) {
      await("view of 3", () -> m.viewSize() == 3);
      // The first member started is coordinator at global position 0, and every member reports it
      // as leader.
      assertEquals(a.chan.getGlobalPosition(), m.gcomm.getLeaderID());
    }
    assertEquals(0, a.chan.getGlobalPosition());
    View v = (View) a.chan.getView();
    assertEquals(v.getMembers(), b.chan.getView().getMembers());
    assertEquals(v.getVid(), ((View) c.chan.getView()).getVid());
    // Positions are given as 0, 1 and 2 in join order, and the view lists members in that order.
    assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(v.getMembers().stream()
        .map(x -> ((Address) x).getPosition()).toArray()));
  }

  @Test
  public void eachMemberWithItsOwnNodeListenerElectsOneCoordinator() throws Exception {
    int nl1 = Member.freePort(), nl2 = Member.freePort();
    Member[] m = Member.together(Member.config(nl1, nl2), Member.config(nl1, nl2));
    members.addAll(Arrays.asList(m));
    // Both configurations name both listener ports; the second member is expected to run its own
    // listener on the second, yet both must agree on one leader.
    assertEquals(nl2, m[1].transport().getCachedLocalNLAddress().getPort());
    for (Member x : m) await("view of 2", () -> x.viewSize() == 2);
    assertEquals(m[0].gcomm.getLeaderID(), m[1].gcomm.getLeaderID());
  }

  @Test
  public void messagesReachTheMembersTheyAreFor() throws Exception {
    int nl = Member.freePort();
    Member a = start(Member.config(nl)), b = start(Member.config(nl)), c = start(Member.config(nl));
    List<Member> all = Arrays.asList(a, b, c);
    for (Member m : all) await("view of 3", () -> m.viewSize() == 3);
    // Reading the counter before sending lets the later check measure only what this test adds.
    long sent = a.chan.getIOCounters(false)[EndPoint.SEND_COUNTER_TYPE][Packet.USER_MSG];

    List<Thread> senders = new ArrayList<>();
    for (Member m : all) {
      String me = "" + m.chan.getGlobalPosition();
      m.chan.multicast("normal " + me, Channel.NORMAL, 0L, 0L);
      m.chan.multicast("atomic " + me, Channel.ATOMIC, 0L, 0L);
      // Total-order multicasts go out from three threads at once, so only a real total order
      // leaves all members with the same list.
      senders.add(new Thread(() -> {
        try {
          for (int i = 0; i < 5; i++) m.chan.multicast("total " + me + i, Channel.TOTAL, 0L, 0L);
        } catch (Exception e) { throw new RuntimeException(e); }
      }));
    }
    for (Thread t : senders) t.start();
    for (Thread t : senders) t.join();
    // The point send must reach c alone, and c's nodecast the other two but not c itself.
    b.chan.send(c.chan.getLocalAddress(), "to c");
    ((GrpChannel) c.chan).nodecast("nodecast");

    for (Member m : all) {
      // Each member gets 15 total-order messages, 5 from each of the 3 members including its own,
      // while a sender does not receive its own normal message.
      await("15 totally ordered", () -> totals(m).size() == 15);
      for (Member s : all) {
        if (s == m) continue;
        String from = "" + s.chan.getGlobalPosition();
        await("normal and atomic", () -> m.got(0).containsAll(Arrays.asList("normal " + from, "atomic " + from)));
      }
    }
    assertEquals(totals(a), totals(b));
    assertEquals(totals(a), totals(c));
    await("send", () -> c.got(0).contains("to c"));
    await("nodecast", () -> a.got(0).contains("nodecast") && b.got(0).contains("nodecast"));
    assertFalse(a.got(0).contains("to c") || b.got(0).contains("to c"));
    assertFalse(a.got(0).contains("normal 0") || c.got(0).contains("nodecast"));
    await("counted", () -> a.chan.getIOCounters(false)[EndPoint.SEND_COUNTER_TYPE][Packet.USER_MSG] >= sent + 4);

    a.chan.multicast("then", Channel.NORMAL, 0L, 0L);
    await("then", () -> b.got(0).contains("then") && c.got(0).contains("then"));
    c.chan.multicast("last", Channel.NORMAL, 0L, 0L);
    await("last", () -> b.got(0).contains("last"));
    // b must report having received everything the tracker on c's last packet covers, while an
    // array holding Long.MAX_VALUE must not be satisfied.
    Object tracker = b.packetOf("last").getReceiptTracker();
    assertNotNull("c has delivered since it last sent", tracker);
    assertTrue(b.chan.hasReceivedAll(tracker));
    assertFalse(b.chan.hasReceivedAll(new long[] {Long.MAX_VALUE}));
    assertTrue(a.chan.isAlive(b.chan.getGlobalUid()));
  }

  @Test
  public void aMemberThatLeavesOrDiesIsDroppedFromTheView() throws Exception {
    int nl = Member.freePort();
    Member a = start(Member.config(nl)), b = start(Member.config(nl));
    Member c = start(Member.config(nl));
    await("view of 3", () -> b.viewSize() == 3);
    String uid = c.chan.getGlobalUid();
    Address down = (Address) c.chan.getLocalAddress();
    // term makes c leave, so each remaining member counts exactly one received TERM packet and
    // gets a notice naming c's address.
    c.gcomm.term();
    assertFalse(c.gcomm.isReady());
    for (Member m : Arrays.asList(a, b)) {
      await("view without the member that left", () -> m.viewSize() == 2);
      await("failure notice", () -> m.got(2).toString().contains(down.getString()));
      assertFalse(m.chan.isAlive(uid));
      assertEquals(1, m.chan.getIOCounters(false)[EndPoint.RECV_COUNTER_TYPE][Packet.TERM]);
    }

    // The child runs Member's main on the same classpath and listener port; reading its output
    // until a line starting with "joined " waits for it to be in the group.
    child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), Member.class.getName(), "" + nl)
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
    while (!out.readLine().startsWith("joined ")) { }
    await("view with the member of the other JVM", () -> a.viewSize() == 3 && b.viewSize() == 3);
    // A forced kill sends no TERM, so the members must notice the failure themselves and record a
    // second failure notice.
    child.destroyForcibly();
    for (Member m : Arrays.asList(a, b)) {
      await("view without the member that died", () -> m.viewSize() == 2);
      await("failure notice", () -> m.got(2).size() == 2);
    }
  }

  @Test
  public void theNextMemberTakesOverFromACoordinatorThatLeaves() throws Exception {
    int nl = Member.freePort();
    Member a = start(Member.config(nl)), b = start(Member.config(nl));
    await("view of 2", () -> b.viewSize() == 2);
    // With coordinator a gone, b must become leader and run the node listener so a new member can
    // still join through the same port.
    a.gcomm.term();
    await("b alone", () -> b.viewSize() == 1);
    assertEquals(b.chan.getGlobalPosition(), b.gcomm.getLeaderID());
    assertTrue(b.transport().isNLStarted());
    Member c = start(Member.config(nl));
    await("view of 2", () -> b.viewSize() == 2 && c.viewSize() == 2);
    assertEquals(b.chan.getGlobalPosition(), c.gcomm.getLeaderID());
  }

  @Test
  public void dumpWritesTheLayersStateToTheLog() throws Exception {
    List<String> logged = new ArrayList<>();
    Handler h = new Handler() {
      public void publish(LogRecord r) { logged.add(r.getMessage()); }
      public void flush() { }
      public void close() { }
    };
    // The handler collects what the group package logs during dump and is removed in finally so it
    // does not outlive the test.
    Logger log = Logger.getLogger("oracle.ias.cache.group");
    log.addHandler(h);
    try {
      Member a = start(Member.config(Member.freePort()));
      a.gcomm.dump();
    } finally {
      log.removeHandler(h);
    }
    String all = logged.toString();
    assertTrue(all, all.contains("Transport Layer") && all.contains("Current view: View 0"));
  }

  /**
   * Keeps only the total-order messages, in arrival order, so the lists of different members can
   * be compared.
   */
  private static List<Object> totals(Member m) {
    List<Object> l = new ArrayList<>();
    for (Object o : m.got(0)) if (o.toString().startsWith("total")) l.add(o);
    return l;
  }
}
