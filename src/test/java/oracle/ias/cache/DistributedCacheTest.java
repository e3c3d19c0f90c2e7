/*
 * Runs a second cache in its own JVM through CacheMember and tests the pair from this JVM's
 * default cache context. It checks management messages sent to the other cache and their replies,
 * invalidate and destroy reaching it, the member list and leader both sides agree on, and how a
 * frozen then killed peer is dropped. start builds a fresh pair, context and peer address before
 * each test, and stop ends the pair after it.
 */
package oracle.ias.cache;

import static oracle.ias.cache.group.Member.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.NetworkAddress;

/**
 * Two caches on this machine, each in its JVM.
 */
public class DistributedCacheTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private CacheMember pair;
  private File disk;
  private CacheCtx ctx;
  private NetworkAddress other;

  @Before
  public void start() throws Exception {
    pair = new CacheMember(dir.getRoot());
    disk = dir.newFolder();
    // The 500-byte file gives the disk path a known size, which the invalidate test reads back as
    // the distributed disk cache size.
    Files.write(new File(disk, "f").toPath(), new byte[500]);
    pair.start("logSeverity=5\ndiskPath=" + disk + "\n");
    ctx = CacheInternal.getCacheCtx(CacheInternal.DEFAULT_CONTEXT);
    // This cache is first in the view and the peer second, the same order the members test checks
    // as Cache 0 and Cache 1.
    Vector members = ctx.getNet().chan.getView().getMembers();
    other = (NetworkAddress) members.get(1);
  }

  @After
  public void stop() throws Exception {
    pair.stop();
  }

  /**
   * Sends one management message to the peer alone and waits up to ten seconds. The reply vector
   * comes back null when no answer arrived, as the frozen-peer test relies on.
   */
  private Vector ask(String command, long value) throws Exception {
    CacheHandle cb = new CacheHandle(ctx);
    ctx.getNet().send(other, new Task(Task.MANAGEMENT, new Message(command, null, null, value, true), ctx), cb);
    cb.resp.waitFor(10000);
    cb.release();
    return cb.resp.retObj;
  }

  @Test
  public void theOtherCacheAnswersEachManagementMessage() throws Exception {
    String them = "Cache 1 at " + other.getString();
    assertEquals(Arrays.asList("1@" + other.getString() + "\n"), ask("listobj", -1));
    assertEquals(Arrays.asList(them + ", set logger severity, old=FINE, new=2"), ask("severity", 2));
    String config = (String) ask("getconfig", 0).get(0);
    assertTrue(config, config.startsWith(them + "\ndistribute = true\n") && config.contains("diskPath = " + disk));
    assertEquals(Arrays.asList(them + " dump completed."), ask("netdump", 0));
    assertEquals(Arrays.asList(them + " group dump completed."), ask("groupdump", 0));
    // The dumps reach the peer's log after the reply, so the test polls for them.
    await("their dumps in their log", () -> pair.childLogged("Cache dump") && pair.childLogged("Group Manager"));

    CacheHandle cb = new CacheHandle(ctx);
    // A broadcast is answered by every other member, here only the peer, so exactly one reply is
    // collected.
    ctx.getNet().broadcast(new Task(Task.MANAGEMENT, new Message("getconfig", null, null, 0, true), ctx), cb, Channel.NORMAL);
    cb.resp.waitFor(10000);
    assertEquals(1, cb.resp.retObj.size());
    // Six at least: the five single requests above plus this broadcast.
    assertTrue(ctx.getNet().getRecvTaskCounters()[Task.RESPONSE] >= 6);
  }

  @Test
  public void invalidateAndDestroyReachTheOtherCacheUnlessLocal() throws Exception {
    // The true argument keeps the invalidation local, so the peer logs only the destroy until the
    // plain invalidate is sent.
    Cache.invalidate(true);
    Cache.destroy();
    await("destroy", () -> pair.childLogged("Cache destroyed."));
    assertFalse(pair.childLogged("Cache invalidated."));
    Cache.invalidate();
    await("invalidate", () -> pair.childLogged("Cache invalidated."));
    assertEquals(500, Cache.getDistributedDiskCacheSize());
  }

  @Test
  public void bothCachesAgreeOnTheMembersAndTheLeader() throws Exception {
    String me = Cache.getCacheAddress();
    assertEquals(Arrays.asList("Cache 0 at " + me, "Cache 1 at " + other.getString()),
                 Arrays.asList(Arrays.stream(Cache.getActiveHostInfo()).map(Object::toString).toArray()));
    assertEquals(0, Cache.getGroupLeaderID());
    assertTrue(Cache.isDistributed());
    await("their list of caches", () -> pair.childLogged("1\t0\t" + me + "\tcoordinator"));
  }

  @Test
  public void aCacheThatStopsIsNoLongerWaitedFor() throws Exception {
    // Stopping the child process freezes it with its connections open, so the request below goes
    // unanswered instead of failing at once.
    new ProcessBuilder("kill", "-STOP", "" + pair.child.pid()).start().waitFor();
    CacheHandle cb = new CacheHandle(ctx);
    ctx.getNet().send(other, new Task(Task.MANAGEMENT, new Message("getconfig", null, null, 0, true), ctx), cb);
    long start = System.currentTimeMillis();
    // Killing the frozen peer after half a second must release the waiting response well inside
    // the 15-second bound.
    new Thread(() -> {
      try { Thread.sleep(500); } catch (InterruptedException e) { }
      pair.child.destroyForcibly();
    }).start();
    cb.resp.waitFor(CacheInternal.RESPONSE_TIMEOUT);
    assertTrue(System.currentTimeMillis() - start < 15000);
    assertNull(cb.resp.retObj);
    await("one member", () -> CacheMember.members() == 1);
  }
}
