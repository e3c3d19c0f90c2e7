/*
 * Tests MessageBuffer against a view of three members: the real transport's own address at index
 * 0, then b and c at indices 1 and 2. One Member is started for the whole class only to supply
 * that transport, each test builds a fresh buffer from it, and the member is terminated after all
 * tests.
 */
package oracle.ias.cache.group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The delivery bookkeeping of a view of three members, this one first.
 */
public class MessageBufferTest {
  private static Member self;
  private static Address b, c;

  @BeforeClass
  public static void start() throws Exception {
    self = new Member(Member.config(Member.freePort()));
    b = new Address(InetAddress.getLoopbackAddress(), 1);
    c = new Address(InetAddress.getLoopbackAddress(), 2);
  }

  @AfterClass
  public static void stop() {
    self.gcomm.term();
  }

  private static MessageBuffer buffer() {
    return new MessageBuffer(self.transport(), new View(1, new Vector<>(Arrays.asList(
        self.transport().getLocalAddress(), b, c)), 0));
  }

  /**
   * The index must match the sender's position in the view built by buffer(), here 1 for b and 2
   * for c.
   */
  private static Packet packet(int attribute, Address from, int index, long serial) throws Exception {
    Packet p = new Packet(Packet.USER_MSG, attribute, from, GroupManager.SYSTEM_GROUP, "m", serial);
    p.setSenderIndex(index);
    return p;
  }

  @Test
  public void numberedPacketsAreDeliveredOnceAndUnnumberedAlways() throws Exception {
    MessageBuffer mb = buffer();
    Packet atomic = packet(1, b, 1, 7);
    assertFalse(mb.hasDelivered(atomic));
    mb.delivered(atomic);
    assertTrue(mb.hasDelivered(packet(1, b, 1, 7)));
    assertFalse(mb.hasDelivered(packet(1, c, 2, 7)));
    Packet normal = packet(0, c, 2, 0);
    mb.delivered(normal);
    assertFalse(mb.hasDelivered(normal));
    mb.delivered(normal);
    assertTrue(mb.updated());
    // Entries count deliveries per sender index, not serials: b's one numbered packet gives 1, and
    // c's unnumbered packet, delivered twice, gives 2.
    assertArrayEquals(new long[] {0, 1, 2}, mb.getReceiveVector());
    // Passes although entry 0 is 9 against a local 0, so our own entry is not held against it; the
    // next fails because b's 2 exceeds 1.
    assertTrue(mb.hasReceivedAll(new long[] {9, 1, 2}));
    assertFalse(mb.hasReceivedAll(new long[] {0, 2, 0}));
  }

  @Test
  public void keptPacketsGoOnceEveryMemberHasDeliveredThem() throws Exception {
    MessageBuffer mb = buffer();
    Packet total = packet(2, b, 1, -1);
    mb.save(total);
    Packet numbered = packet(2, b, 1, -1);
    numbered.setSequenceNumber(4);
    mb.delivered(numbered);
    mb.replace(numbered);
    assertSame(numbered, mb.getUnstable().get(0));
    // Delivering the copy numbered 4 advances the transport's received total-order number.
    assertTrue(self.transport().getReceivedTONumber() >= 4);

    mb.update(new long[] {0, 1, 0}, 1);
    assertArrayEquals("c has not acknowledged", new long[] {0, 0, 0}, mb.getStableVector());
    mb.cleanup(mb.getStableVector());
    assertEquals(1, mb.getUnstable().size());
    mb.update(new long[] {0, 1, 3}, 2);
    // Stable entries are the minimum over the members' reports: b's entry is min(1,1)=1 and c's is
    // min(0,3)=0, so b's kept packet can now be dropped.
    assertArrayEquals(new long[] {0, 1, 0}, mb.getStableVector());
    mb.cleanup(mb.getStableVector());
    assertTrue(mb.getUnstable().isEmpty());
  }
}
