/*
 * Starts a distributed cache of two members once for the class: this JVM's cache as coordinator
 * and a watcher JVM in the background. It then drives CacheWatchUtil commands in this JVM and
 * checks what they print. The last three tests run the watcher as a process of its own, fed
 * commands on its input. Because every test shares the same pair, those tests wait until the group
 * is back to two members.
 */
package oracle.ias.cache;

import static oracle.ias.cache.group.Member.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The watcher's commands against a distributed cache of two members: this JVM's, where the
 * watcher runs, and another.
 */
public class CacheWatchUtilTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  private static CacheMember pair;
  private static String me, them;

  @BeforeClass
  public static void start() throws Exception {
    pair = new CacheMember(dir.getRoot());
    // The other member logs at severity 5, FINE, which the first old value in the severity test
    // relies on.
    pair.start("logSeverity=5\n");
    me = Cache.getCacheAddress();
    // Cuts the "Cache 1 at " prefix off the second host's text, leaving its address.
    them = Cache.getActiveHostInfo()[1].toString().substring("Cache 1 at ".length());
  }

  @AfterClass
  public static void stop() throws Exception {
    pair.stop();
  }

  private final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
  /**
   * A new watcher and new buffers come with each test instance, so output from one test does not
   * reach another.
   */
  private final CacheWatchUtil watcher = new CacheWatchUtil(new PrintStream(out, true), new PrintStream(err, true));

  /**
   * What the watcher prints for a command.
   */
  private String run(String command) {
    out.reset();
    // quit and exit return true, as helpQuitAndUnknownCommands shows, so run rejects them. out is
    // emptied first so that the result holds this command's output alone.
    assertFalse(watcher.commandProcess(command));
    return out.toString();
  }

  private static int count(String text, String part) {
    // The -1 limit keeps trailing empty pieces, so the number of pieces less one counts the
    // matches: "a,b," split on "," gives three pieces and two matches.
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void helpQuitAndUnknownCommands() {
    assertTrue(run("help").startsWith("Usage:\n list caches"));
    assertEquals(run("help"), run("?"));
    assertEquals("", run("   "));
    assertTrue(watcher.commandProcess("quit"));
    assertTrue(watcher.commandProcess(" exit "));
    // An unknown command prints to the error stream, not the output.
    run("bogus");
    assertEquals("unknown command: bogus\n", err.toString());
  }

  @Test
  public void listCachesAndId() {
    String view = run("list caches");
    // Each member line holds a tab, the cache id, a tab and the address; cache 0 is marked
    // coordinator.
    assertTrue(view, view.contains("\t0\t" + me + "\tcoordinator") && view.contains("\t1\t" + them + "\t"));
    assertEquals(view, run("lc"));
    assertEquals("[0] " + me + "\n", run("id"));
  }

  /**
   * The command answers for both caches, then for the one whose id follows it.
   */
  private void answersForAllOrOne(String command, String header) {
    String all = run(command);
    assertTrue(all, all.contains("Cache 0 at " + me + header) && all.contains("Cache 1 at " + them + header));
    String one = run(command + " 1");
    assertTrue(one, one.contains("Cache 1 at " + them + header) && !one.contains("Cache 0"));
    String mine = run(command + " 0");
    assertTrue(mine, mine.contains("Cache 0 at " + me + header) && !mine.contains("Cache 1"));
  }

  @Test
  public void listObjectsOfOneCacheOrAll() {
    answersForAllOrOne("list objects", "\n\n REGION   OBJNAME");
    String one = run("lo 1 region=/a sort=1");
    assertTrue(one, one.contains("Cache 1 at " + them) && !one.contains("Cache 0"));
    // Id 9 names no member, so the command answers for both caches.
    String notAMember = run("lo 9");
    assertTrue(notAMember, notAMember.contains("Cache 0 at ") && notAMember.contains("Cache 1 at "));
  }

  @Test
  public void setSeverityOfOneCacheOrTheOthersAndTheTimeout() {
    assertEquals("Cache 1 at " + them + ", set logger severity, old=FINE, new=4\n\n", run("set severity=4 1"));
    // With no id, the change goes to the other cache only; its old value is CONFIG, from the
    // severity 4 set one line before.
    assertEquals("Cache 1 at " + them + ", set logger severity, old=CONFIG, new=5\n\n", run("set severity=5"));
    assertTrue(run("set severity=6 0").startsWith("Cache 0 at " + me + ", set logger severity"));
    // Setting this JVM's cache to 6 changes the logger here to FINER, so it is set back to 3 next.
    assertEquals(Level.FINER, Logger.getLogger("oracle.ias.cache").getLevel());
    Cache.setLogSeverity(3);
    assertEquals("unknown severity level\n", run("set severity=high"));
    assertEquals("Set network timeout to 20000 msec.\n", run("set timeout=20000"));
    assertEquals("unknown network timeout value\n", run("set timeout=x"));
    assertEquals("unknown set command\n", run("set colour=red"));
  }

  @Test
  public void getConfigOfOneCacheOrAll() {
    answersForAllOrOne("get config", "\ndistribute = true\n");
    // An unknown get key prints the same message as an unknown set.
    assertEquals("unknown set command\n", run("get colour"));
  }

  @Test
  public void dumpAndGroupdumpOfOneCacheOrAll() throws Exception {
    assertEquals("Cache 0 at " + me + " dump completed.\nCache 1 at " + them
                 + " dump completed.\n\nPlease check output in the log file.\n\n", run("dump"));
    assertEquals("Cache 1 at " + them + " dump completed.\n\nPlease check output in the log file.\n\n",
                 run("dump 1"));
    String group = run("groupdump");
    assertTrue(group, group.contains("Cache 0 at " + me + " group dump completed.\n")
               && group.contains("Cache 1 at " + them + " group dump completed.\n"));
    assertTrue(run("groupdump 1").startsWith("Cache 1 at " + them + " group dump completed.\n"));
    // The other member writes its dumps to its own log file, which can lag the reply, so the test
    // polls for the text.
    await("their dumps", () -> pair.childLogged("Cache dump") && pair.childLogged("Group Manager"));
  }

  @Test
  public void invalidateDestroyAndIostat() throws Exception {
    assertEquals(" invalidate finished.\n\n", run("invalidate"));
    assertEquals(" destroy finished.\n\n", run("destroy"));
    await("their invalidate and destroy", () -> pair.childLogged("Cache invalidated.") && pair.childLogged("Cache destroyed."));
    // The listing asks cache 1 for an answer, which iostat then counts as a RESPONSE.
    run("lo 1");
    String stat = run("iostat");
    assertTrue(stat, stat.startsWith("Packets Sent by this JVM:\n") && stat.contains("Packets Received by this JVM:"));
    Matcher sent = Pattern.compile("\nUSER_MSG +([0-9]+) ").matcher(stat);
    assertTrue(sent.find() && Integer.parseInt(sent.group(1)) >= 3);
    Matcher answers = Pattern.compile("\nRESPONSE +([0-9]+) ").matcher(stat);
    assertTrue(stat, answers.find() && Integer.parseInt(answers.group(1)) >= 1);
  }

  @Test
  public void theProgramReadsItsCommandsAndAnXmlConfiguration() throws Exception {
    File xml = new File(dir.getRoot(), "watch.xml");
    Files.write(xml.toPath(), ("<cache><distribute>true</distribute><localAddress>127.0.0.1</localAddress>"
        + "<discoveryAddress>127.0.0.1:" + pair.nodeListener + "</discoveryAddress>"
        + "<resolutionTimeout>500</resolutionTimeout><logFileName>" + dir.getRoot() + "/watch.log"
        + "</logFileName></cache>").getBytes());
    // The watcher with the XML settings joins as a third member, id 2; closing its input after lc
    // and id lets it finish.
    Process p = pair.watcher("watch", xml.getPath());
    try (PrintStream in = new PrintStream(p.getOutputStream())) {
      in.println("lc");
      in.println("id");
    }
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    String printed = pair.printed("watch");
    assertTrue(printed, printed.startsWith("My ID: [2] 127.0.0.1:") && printed.contains(", 3 member(s):\n")
               && printed.contains("\t0\t" + me + "\tcoordinator") && printed.contains("cache> [2] 127.0.0.1:"));
    // Later tests expect two members, so the test waits until the watcher has left the view.
    await("the watcher gone", () -> CacheMember.members() == 2);

    // -help prints the usage and exits.
    assertTrue(pair.watcher("help", xml.getPath(), "-help").waitFor(30, TimeUnit.SECONDS));
    assertTrue(pair.printed("help").contains("\nUsage: java oracle.ias.cache.CacheWatchUtil "));
  }

  @Test
  public void theProgramListsTheObjectsOfACacheThatIsNotDistributed() throws Exception {
    File alone = new File(dir.getRoot(), "alone.properties");
    Files.write(alone.toPath(), "distribute=false\nlocalAddress=127.0.0.1\n".getBytes());
    Process p = pair.watcher("alone", alone.getPath());
    try (PrintStream in = new PrintStream(p.getOutputStream())) {
      in.println("lo");
    }
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    String printed = pair.printed("alone");
    // A cache that is not distributed is cache 0 at its address with no port, and listing its
    // objects prints the table without an exception.
    assertTrue(printed, printed.contains("cache> \nCache 0 at 127.0.0.1\n\n REGION   OBJNAME") && !printed.contains("Exception"));
  }

  @Test
  public void theBackgroundModeLogsTheCachesAndIostatUntilItsLimit() throws Exception {
    File log = new File(dir.getRoot(), "batch.log");
    // With interval 1 and limit 2, the background watcher ends by itself after logging the view
    // and iostat at least twice.
    Process p = pair.watcher("batch", pair.settings("batch.properties", "logFileName=" + log + "\n").getPath(),
                             "-background", "-interval=1", "-limit=2");
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    String logged = new String(Files.readAllBytes(log.toPath()));
    assertTrue(logged, count(logged, "member(s):\n") >= 2 && count(logged, "Packets Sent by this JVM") >= 2);
    await("the member gone", () -> CacheMember.members() == 2);
  }
}
