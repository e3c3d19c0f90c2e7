/*
 * Accepts connections in a daemon thread and starts one handler thread for each accepted socket.
 * stopit closes the server socket, which makes the blocked accept throw SocketException and ends
 * the loop. It then waits for the thread to finish.
 */
package oracle.ias.cache.group;

import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accepts connections on the node listener port, each served by a NodeListenerHandler.
 */
class NodeListener extends Thread implements ServerSocketHandler {
  static final String LOGGER_NAME = "oracle.ias.cache.group.NodeListener";

  private boolean run = true;
  private ServerSocketEndPoint ssep;
  private GrpCommunication gcomm_;
  private Transport trans_;
  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  NodeListener(GrpCommunication gcomm, Transport trans, ServerSocketEndPoint ssep) {
    gcomm_ = gcomm;
    trans_ = trans;
    this.ssep = ssep;
    setName("Node Listener [" + ssep.addr.getString() + "]");
    setDaemon(true);
  }

  public void run() {
    if (logger_.isLoggable(Level.INFO)) logger_.log(Level.INFO, getName() + " is started");
    while (run) {
      try {
        Socket s = ssep.ss.accept();
        new NodeListenerHandler(gcomm_, trans_, s).start();
      } catch (SocketException e) {
        // Other accept failures are logged and the loop goes on.
        break;  // closed
      } catch (Exception e) {
        if (logger_.isLoggable(Level.SEVERE)) logger_.log(Level.SEVERE, "accept failure.", e);
      }
    }
    if (logger_.isLoggable(Level.INFO)) logger_.log(Level.INFO, getName() + " is terminated");
  }

  public void stopit() {
    run = false;
    try {
      ssep.ss.close();
      // A join from the listener's own thread would wait for itself forever.
      if (Thread.currentThread() != this) join();
    } catch (Exception e) {
    }
  }
}
