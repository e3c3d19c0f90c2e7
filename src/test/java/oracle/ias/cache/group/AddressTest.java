/*
 * Tests Address equality as the transport's tables use it, the transport's sorted discovery list,
 * and the listener bookkeeping of GrpConfig. Addresses are built directly from an IP and port, and
 * one test starts a real Member only to reach its transport.
 */
package oracle.ias.cache.group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import oracle.ias.cache.commx.GroupConfig;

/**
 * Addresses as the transport keys and sorts them, and the listener list of the configuration.
 */
public class AddressTest {
  private static Address at(String ip, int port) throws Exception {
    return new Address(InetAddress.getByName(ip), port);
  }

  @Test
  public void anAddressStaysTheSameKeyWhileTheCoordinatorNumbersIt() throws Exception {
    Address a = at("127.0.0.1", 7000);
    Hashtable<Address, String> endPoints = new Hashtable<>();
    endPoints.put(a, "ep");
    // Position, uid and timestamp change after the address is stored as a key, yet a new address
    // with the same IP and port still finds the entry; changing either IP or port gives an unequal
    // address.
    a.setPosition(3);
    a.setUid(42);
    a.setTimeStamp(1);
    Address copy = (Address) new GrpCommunication().createAddress("127.0.0.1", 7000, 5, false, "tag");
    assertEquals(5, copy.getPosition());
    assertEquals("ep", endPoints.get(copy));
    assertFalse(a.equals(at("127.0.0.1", 7001)) || a.equals(at("127.0.0.2", 7000)));
  }

  @Test
  public void theDiscoveryListIsSortedByIpThenPortWithoutDuplicates() throws Exception {
    Vector<Address> list = new Vector<>(Arrays.asList(at("10.0.0.9", 1), at("10.0.0.10", 5),
        at("10.0.0.9", 2), at("10.0.0.10", 5), at("9.255.0.1", 80)));
    Member m = new Member(Member.config(Member.freePort()));
    try {
      assertArrayEquals(new Address[] {at("9.255.0.1", 80), at("10.0.0.9", 1), at("10.0.0.9", 2),
          at("10.0.0.10", 5)}, m.transport().getASortedAddressList(list));
      // An empty list yields null, not an empty array.
      assertNull(m.transport().getASortedAddressList(new Vector()));
    } finally {
      // Terminating in finally keeps a failed assertion from leaving the member's sockets open.
      m.gcomm.term();
    }
  }

  @Test
  public void theConfigurationKeepsOneListenerAnAddressAndMarksTheOriginal() throws Exception {
    GrpConfig c = new GrpConfig();
    InetAddress ip = InetAddress.getByName("127.0.0.1");
    // After these calls the expected list holds ports 7000, 7100 and 7200 once each, in that
    // order, though 7000 is added twice.
    c.addCacheAddr(ip, 7000, false, false, GroupConfig.NOTOVERRIDE_PORT);
    c.addCacheAddr(ip, 7000, false, false, 7100);
    c.addPrimaryCacheAddr(ip, 7100);
    c.addListener(ip, 7200, false, 0);
    assertEquals(Arrays.asList(at("127.0.0.1", 7000), at("127.0.0.1", 7100), at("127.0.0.1", 7200)),
                 c.getListenerList());
    // Only the primary address 7100 is marked original.
    assertTrue(c.addressIsOriginal(ip, 7100));
    assertFalse(c.addressIsOriginal(ip, 7300));
    assertTrue(((Address) c.getListenerList().get(1)).isOriginal());
    assertFalse(((Address) c.getListenerList().get(0)).isOriginal());
    // Removing succeeds once and returns false when the address is already gone.
    assertTrue(c.removeCacheAddr(ip, 7000));
    assertFalse(c.removeCacheAddr(ip, 7000));
  }
}
