package oracle.ias.cache;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.ias.cache.group.Member;

/**
 * A distributed cache of two members on 127.0.0.1: the cache of the test's JVM, opened first
 * (the coordinator), and a CacheWatchUtil -background member in a JVM of its own.
 */
class CacheMember {
  final File dir;
  final int nodeListener;
  final File childLog;
  Process child;

  CacheMember(File dir) throws Exception {
    this.dir = dir;
    nodeListener = Member.freePort();
    childLog = new File(dir, "child.log");
  }

  /**
   * A settings file of the group, with more settings.
   */
  File settings(String name, String more) throws Exception {
    File f = new File(dir, name);
    Files.write(f.toPath(), ("distribute=true\nlocalAddress=127.0.0.1\nresolutionTimeout=500\n"
        + "discoveryAddress=127.0.0.1:" + nodeListener + "\n" + more).getBytes());
    return f;
  }

  /**
   * Opens the cache of this JVM, then starts the other member; returns when both are in the view.
   */
  void start(String childSettings) throws Exception {
    Cache.open(settings("local.properties", "").getPath());
    child = watcher("child", settings("child.properties", "logFileName=" + childLog + "\n" + childSettings)
        .getPath(), "-background", "-interval=1", "-limit=120");
    Member.await("two members", () -> members() == 2);
  }

  void stop() throws Exception {
    if (child != null) child.destroyForcibly().waitFor();
    Cache.close();
  }

  /**
   * CacheWatchUtil in a JVM of its own, -config=settings and the other arguments; what it
   * prints goes to name.out.
   */
  Process watcher(String name, String settings, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), CacheWatchUtil.class.getName(),
        "-config=" + settings));
    cmd.addAll(Arrays.asList(args));
    return new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(new File(dir, name + ".out")).start();
  }

  String printed(String name) throws Exception {
    return new String(Files.readAllBytes(new File(dir, name + ".out").toPath()));
  }

  static int members() {
    try {
      return Cache.getActiveHostInfo().length;
    } catch (Exception e) {
      return -1;
    }
  }

  boolean childLogged(String text) {
    try {
      return new String(Files.readAllBytes(childLog.toPath())).contains(text);
    } catch (Exception e) {
      return false;
    }
  }
}
