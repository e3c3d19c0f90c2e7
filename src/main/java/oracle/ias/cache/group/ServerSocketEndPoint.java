/*
 * Holds a listening server socket, its address and the handler that accepts on it. close stops the
 * handler before closing the socket and sets closed_ only if both steps succeed.
 */
package oracle.ias.cache.group;

import java.net.ServerSocket;

class ServerSocketEndPoint
{
  ServerSocket ss;
  Address addr;
  ServerSocketHandler handler;
  GrpCommunication gcomm_;
  boolean closed_;

  ServerSocketEndPoint(GrpCommunication gcomm, Address addr,
                       ServerSocket ss)
  {
    gcomm_ = gcomm;
    this.ss = ss;
    this.addr = addr;
    closed_ = false;
  }
 
  void close()
  {
    try
    {
      handler.stopit();
      ss.close();
      closed_ = true;
    }
    catch (Exception e)
    {
      // ignore
    }
  }

  boolean isClosed()
  {
    return closed_;
  }

  /**
   * Casts the handler to Thread, so the handler must be a Thread subclass.
   */
  public String toString()
  {
    return new String("addr="+addr+
                      " serversocket="+ss+
                      " serversocketreceiver="+handler+
                      " isAlive="+(((Thread)handler).isAlive()));
  }
}
