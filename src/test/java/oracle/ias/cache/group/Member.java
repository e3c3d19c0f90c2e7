package oracle.ias.cache.group;

import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.MessageQueue;
import oracle.ias.cache.commx.PlainMessage;

/**
 * A group member of the tests, on 127.0.0.1, with the queue that records what it is delivered.
 * Its main joins a group in a JVM of its own: main NODE_LISTENER_PORT.
 */
public class Member implements MessageQueue {
  static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  final GrpCommunication gcomm;
  final Channel chan;
  private final List<PlainMessage> delivered = new ArrayList<>();

  /**
   * A configuration with short timeouts and the given node listener ports.
   */
  static GrpConfig config(int... listenerPorts) {
    GrpConfig c = new GrpConfig();
    c.setLocalAddress(LOOPBACK.getHostAddress());
    c.setResolutionTimeout(400);
    for (int p : listenerPorts) c.addListener(LOOPBACK, p, false, 0);
    return c;
  }

  Member(GrpConfig config) throws Exception {
    gcomm = (GrpCommunication) config.createGroupCommunication();
    chan = gcomm.init(false, config, this, null);
  }

  public synchronized void enqueue(Object message, Object ctx) {
    delivered.add((PlainMessage) message);
  }

  /**
   * What was delivered of a type: the messages of the packets (0), views (1) or notices (2).
   */
  synchronized List<Object> got(int type) {
    List<Object> l = new ArrayList<>();
    for (PlainMessage m : delivered) {
      if (m.getType() != type) continue;
      l.add(type == 0 ? ((Packet) m.getMessageInfo()).getMessage() : m.getMessageInfo());
    }
    return l;
  }

  synchronized Packet packetOf(Serializable message) {
    for (PlainMessage m : delivered) {
      if (m.getType() == 0 && ((Packet) m.getMessageInfo()).getMessage().equals(message)) {
        return (Packet) m.getMessageInfo();
      }
    }
    return null;
  }

  /**
   * The number of members of the current view; -1 while there is none.
   */
  int viewSize() {
    try {
      return chan.getView().getMembers().size();
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Members that start at the same time, each with its node listener: the first listener is
   * the first member's, and so on.
   */
  static Member[] together(GrpConfig... configs) throws Exception {
    Member[] m = new Member[configs.length];
    Thread[] t = new Thread[configs.length];
    for (int i = 0; i < configs.length; i++) {
      int k = i;
      configs[k].addressIsOriginal(LOOPBACK, ((Address) configs[k].getListenerList().get(k)).getPort());
      t[k] = new Thread(() -> {
        try { m[k] = new Member(configs[k]); } catch (Exception e) { throw new RuntimeException(e); }
      });
      t[k].start();
    }
    for (Thread x : t) x.join();
    return m;
  }

  Transport transport() {
    return gcomm.getTransport();
  }

  /**
   * The members leave, the coordinator last so that nobody takes over from it; a coordinator
   * that took over does not wait for members joining.
   */
  static void leave(List<Member> members) {
    List<Member> order = new ArrayList<>(members);
    order.sort((x, y) -> Boolean.compare(x.isCoordinator(), y.isCoordinator()));
    for (Member m : order) {
      m.transport().setCoordinatorBeginTime(0);
      m.gcomm.term();
    }
  }

  boolean isCoordinator() {
    return gcomm.isReady() && transport().isMyself(transport().getFailureDetector().getCoordinator());
  }

  public static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  public static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  public static void main(String[] args) throws Exception {
    Member m = new Member(config(Integer.parseInt(args[0])));
    System.out.println("joined " + m.chan.getGlobalPosition());
    Thread.sleep(Long.MAX_VALUE);
  }
}
