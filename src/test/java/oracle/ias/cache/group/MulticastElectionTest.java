package oracle.ias.cache.group;

import static oracle.ias.cache.group.Member.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The election by multicast votes. Multicast must not leave this machine, so the test runs
 * only in the network namespace of loopback alone that .ci/run makes (-Dcache.test.netns=true).
 */
public class MulticastElectionTest {
  @Test
  public void twoMembersElectOneCoordinatorByMulticastVotes() throws Exception {
    assumeTrue(Boolean.getBoolean("cache.test.netns"));
    int nl1 = Member.freePort(), nl2 = Member.freePort(), port = Member.freePort();
    GrpConfig[] configs = {Member.config(nl1, nl2), Member.config(nl1, nl2)};
    for (GrpConfig c : configs) {
      c.setMulticast(true);
      c.setMulticastAddress("239.255.42.42");
      c.setMulticastPort(port);
      c.setMulticastInterval(100);
    }
    Member[] m = Member.together(configs);
    try {
      for (Member x : m) await("one view of 2", () -> x.viewSize() == 2);
      assertEquals(m[0].chan.getView().getMembers(), m[1].chan.getView().getMembers());
      assertEquals(m[0].gcomm.getLeaderID(), m[1].gcomm.getLeaderID());
    } finally {
      Member.leave(Arrays.asList(m));
    }
  }
}
