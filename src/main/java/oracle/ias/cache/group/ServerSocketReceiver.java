/*
 * A daemon thread accepts connections on the endpoint's server socket and starts one Receiver
 * thread per accepted socket. While the transport asks to discard incoming connections, each
 * accepted socket is closed instead. A SocketException, such as when stopit closes the server
 * socket, ends the loop; other exceptions are logged and accept is retried.
 */
package oracle.ias.cache.group;

import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

class ServerSocketReceiver extends Thread implements ServerSocketHandler
{
  static final String LOGGER_NAME =
     "oracle.ias.cache.group.ServerSocketReceiver";

  boolean run = true;
  ServerSocketEndPoint ssep;
  private GrpCommunication gcomm_;
  private Transport trans_;
  private Logger logger_;

  ServerSocketReceiver(GrpCommunication gcomm,
                       Transport trans,
                       ServerSocketEndPoint ssep)
  {
    logger_ = Logger.getLogger(LOGGER_NAME);
    this.gcomm_ = gcomm;
    this.trans_ = trans;
    this.ssep = ssep;
    // Name shows host:port, or "null" when the endpoint or its socket is missing.
    String nm = null;
    if (this.ssep != null && this.ssep.ss != null)
    {
      nm = new StringBuffer()
               .append(this.ssep.ss.getInetAddress().getHostAddress())
               .append(":")
               .append(this.ssep.ss.getLocalPort())
               .toString();
    }
    setName("Server Socket Receiver ["+nm+"]");
    setDaemon(true);
  }

  public void run()
  {
    if (logger_.isLoggable(Level.INFO))
    {
      logger_.log(Level.INFO, getName()+" is started");
    }
    while (run)
    {
      try
      {
        if (ssep.ss != null)
        {
          Socket socket = ssep.ss.accept();
          if (trans_ != null && trans_.isDiscardIncomingConnection())
          {
            if (logger_.isLoggable(Level.FINE))
            {
              logger_.log(Level.FINE,
                          new StringBuffer()
                                .append("Discard ")
                                .append(socket)
                                .toString());
            }
            try
            {
              socket.close();
            }
            catch (Exception ignore)
            {
            }
            // Skip the Receiver and go back to accept.
            continue;
          }
          new Receiver(gcomm_, trans_, socket).start();
        }
      }
      catch (SocketException e)
      {
        try
        {
          ssep.ss.close();
        } catch (Exception nex) { }
        if (gcomm_.isReady() && logger_.isLoggable(Level.FINE))
        {
          logger_.log(Level.FINE,"ServerSocketReceiver is closed.", e);
        }
        break;
      }
      catch (Exception e)
      {
        if (gcomm_.isReady() && logger_.isLoggable(Level.SEVERE))
        {
          logger_.log(Level.SEVERE,"accept failure.", e);
        }
      }
    }
    if (logger_.isLoggable(Level.FINEST))
    {
      logger_.log(Level.FINEST,new StringBuffer().append(this).append(" exited").toString());
    }
  }

  /**
   * Clears the flag, closes the socket to unblock accept, then joins until run exits; all
   * exceptions are ignored.
   */
  public void stopit()
  {
    run = false;
    try
    {
      if (ssep.ss != null)
      {
        ssep.ss.close();
      }
      this.join();
    }
    catch (Exception e)
    {
    }
  }
}
