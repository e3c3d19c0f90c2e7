/*
 * Starts pairs of group Members on a shared node listener port, with either SSL sockets or
 * HTTP-stream framing, and checks that messages and attachments get through. It also feeds
 * malformed input to the HTTP reader and an attachment to a default-mode channel and checks each
 * error message. pair waits until both members see a view of two, and stop makes every member
 * started in a test leave.
 */
package oracle.ias.cache.group;

import static oracle.ias.cache.group.Member.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;

/**
 * The transport options: SSL sockets, and packets framed as HTTP with attached files.
 */
public class GroupOptionsTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private final List<Member> members = new ArrayList<>();

  @After
  public void stop() {
    Member.leave(members);
  }

  /**
   * Members join the list before the wait so stop still makes them leave if the wait times out.
   */
  private Member[] pair(GrpConfig c1, GrpConfig c2) throws Exception {
    members.add(new Member(c1));
    members.add(new Member(c2));
    for (Member m : members) await("view of 2", () -> m.viewSize() == 2);
    return members.toArray(new Member[0]);
  }

  /**
   * Turns on SSL in a member configuration for the given node listener port, naming the key store
   * and the properties file with its password and type.
   */
  private GrpConfig sslConfig(int nl, File keyStore, File sslConfig) {
    GrpConfig c = Member.config(nl);
    c.setSSLEnabled(true);
    c.setKeyStore(keyStore.getPath());
    c.setSSLConfigFile(sslConfig.getPath());
    return c;
  }

  @Test
  public void membersTalkOverSslWithTheKeyStoreTheConfigurationNames() throws Exception {
    File ks = new File(dir.getRoot(), "member.p12");
    // keytool from the running JDK writes a one-day PKCS12 key pair into the temporary folder.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "member", "-keyalg", "RSA", "-dname", "CN=member", "-validity", "1",
        "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit",
        "-keypass", "changeit").redirectErrorStream(true).start();
    assertEquals(0, p.waitFor());
    File conf = dir.newFile("ssl.properties");
    Files.write(conf.toPath(), "keyStorePassword=changeit\nkeyStoreType=PKCS12\n".getBytes());

    try {
      // A key store path that does not exist must fail member startup with the SSL configuration
      // error.
      new Member(sslConfig(Member.freePort(), new File(dir.getRoot(), "none.p12"), conf));
      fail("a key store that cannot be read");
    } catch (GroupException e) {
      assertEquals(GrpCommunication.EXP_GRP_SSL_CONFIG, e.getMessage());
    }
    int nl = Member.freePort();
    // Both members name the same node listener port so they discover each other.
    Member[] m = pair(sslConfig(nl, ks, conf), sslConfig(nl, ks, conf));
    m[1].chan.multicast("over ssl", Channel.NORMAL, 0L, 0L);
    await("multicast", () -> m[0].got(0).contains("over ssl"));
  }

  @Test
  public void httpModeCarriesPacketsAndTheirAttachments() throws Exception {
    int nl = Member.freePort();
    GrpConfig c1 = Member.config(nl), c2 = Member.config(nl);
    // Both ends need HTTP stream mode; the working directory is where received attachments land,
    // which the check on the received file path relies on.
    for (GrpConfig c : new GrpConfig[] {c1, c2}) {
      c.setMode(GroupConfig.MODE_HTTPSTREAM);
      c.setWorkingDir(dir.getRoot().getPath());
    }
    Member[] m = pair(c1, c2);
    byte[] bytes = new byte[100000];
    // The bytes cycle through every value, so a shifted or truncated copy fails the array
    // comparison.
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
    File f = dir.newFile("attached");
    Files.write(f.toPath(), bytes);

    m[0].chan.multicast("over http", Channel.TOTAL, 0L, 0L);
    GrpChannel chan = (GrpChannel) m[0].chan;
    chan.send(m[1].chan.getLocalAddress(), "with a file", f.getPath());
    // Only the first 10 bytes of the stream are sent, so the received file is 10 bytes long and
    // ends with the value 9.
    chan.send(m[1].chan.getLocalAddress(), "with a stream", new ByteArrayInputStream(bytes, 0, 10), 10);
    await("packets", () -> m[1].got(0).contains("with a stream") && m[1].got(0).contains("over http"));
    String received = m[1].packetOf("with a file").getAttachedFileName();
    assertTrue(received.startsWith(dir.getRoot().getPath()));
    assertArrayEquals(bytes, Files.readAllBytes(new File(received).toPath()));
    byte[] ten = Files.readAllBytes(new File(m[1].packetOf("with a stream").getAttachedFileName()).toPath());
    assertEquals(10, ten.length);
    assertEquals(9, ten[9]);

    // A loopback socket pair gives StreamHandler a connected socket, and closing the handler must
    // close it.
    try (ServerSocket ss = new ServerSocket(0, 1, Member.LOOPBACK);
         Socket s = new Socket(Member.LOOPBACK, ss.getLocalPort())) {
      new StreamHandler(m[0].gcomm, s).close();
      assertTrue(s.isClosed());
    }
  }

  @Test
  public void whatHttpModeCannotCarryIsRefused() throws Exception {
    Member m = new Member(Member.config(Member.freePort()));
    members.add(m);
    try {
      ((GrpChannel) m.chan).send(m.chan.getLocalAddress(), "x", "attached");
      fail("an attached file in mode 0");
    } catch (GroupException e) {
      assertEquals(GrpCommunication.EXP_GRP_WRONG_MODE, e.getMessage());
    }
    // The inputs are a foreign request line, a non-numeric Content-Length, no Content-Length, and
    // a well-formed header whose 3-byte body is no valid packet stream. The first three must fail
    // as invalid HTTP and the last as an invalid stream.
    String[] inputs = {"GET / HTTP/1.0\r\n\r\n",
                       HttpPacket.REQUEST_LINE + "\r\nContent-Length: x\r\n\r\n",
                       HttpPacket.REQUEST_LINE + "\r\n\r\n",
                       HttpPacket.REQUEST_LINE + "\r\nContent-Length: 3\r\n\r\nabc"};
    String[] expected = {GrpCommunication.EXP_GRP_INVALID_HTTP, GrpCommunication.EXP_GRP_INVALID_HTTP,
                         GrpCommunication.EXP_GRP_INVALID_HTTP, GrpCommunication.EXP_GRP_INVALID_STREAM};
    for (int i = 0; i < inputs.length; i++) {
      HttpHandler h = new HttpHandler(m.gcomm, new ByteArrayInputStream(inputs[i].getBytes()),
                                      new ByteArrayOutputStream());
      try {
        h.read();
        fail(inputs[i]);
      } catch (GroupException e) {
        assertNotNull(expected[i]);
        assertTrue(inputs[i], e.getMessage().startsWith(expected[i]));
      }
    }
  }
}
