package oracle.ias.cache.group;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;

/**
  * Represents a wrapper for ObjectInputStream and ObjectOutputStream.
  *
  */          
class  StreamHandler
{
  /**
    * The classes a packet may hold: the cache's own, and those of java.lang, java.util,
    * java.net and java.math; any other class in a stream is refused.
    */
  static final ObjectInputFilter PACKET_FILTER = ObjectInputFilter.Config.createFilter(
    "oracle.ias.cache.**;java.lang.*;java.util.**;java.net.*;java.math.*;!*");

  private Socket m_s; 
  private int m_mode;
  private ObjectInputStream m_ois;
  private ObjectOutputStream m_oos;
  private BufferedOutputStream m_bos;
  private BufferedInputStream m_bis;
  private HttpHandler m_http_handler;
  private transient GrpCommunication gcomm_;

  /**
    * Creates the StreamHandler object
    * @param  s  Socket object belongs to a certain client.
    * @exception GroupException and its subclass exceptions
    * @exception IOException for I/O failure
    */
   StreamHandler(GrpCommunication gcomm, Socket s)
      throws GroupException, IOException
   {  
     gcomm_ = gcomm;  
     m_mode = gcomm_.getGroupConfig().getMode();
     if (s == null)
     {
       throw new GroupException(GrpCommunication.EXP_GRP_SOCKETINITFAIL);
     }
     m_s = s;

     if (m_mode == GroupConfig.MODE_OBJSTREAM)
     {
       m_oos = new ObjectOutputStream(m_s.getOutputStream());
       m_ois = new ObjectInputStream(m_s.getInputStream());
       m_ois.setObjectInputFilter(PACKET_FILTER);
     }
     else if (m_mode == GroupConfig.MODE_HTTPSTREAM)
     {
       int ibufsiz = s.getReceiveBufferSize();
       int obufsiz = s.getSendBufferSize();
       m_bis = new BufferedInputStream(m_s.getInputStream(), ibufsiz);
       m_bos = new BufferedOutputStream(m_s.getOutputStream(), obufsiz);
       m_http_handler = new HttpHandler(gcomm_, m_bis, m_bos);
     }
   }

  /**
    * Writes a packet to the socket. 
    * @param  p  Packet object
    * @exception IOException for I/O failure 
    * @exception GroupException and its subclass exceptions
    */
   void write(Packet p)
      throws IOException, GroupException
   {                                   
     if (m_mode == GroupConfig.MODE_OBJSTREAM)
     {
       m_oos.writeObject(p);
       m_oos.flush();
     }
     else if (m_mode == GroupConfig.MODE_HTTPSTREAM)
     {
       HttpPacket hp = new HttpPacket(gcomm_, p);
       m_http_handler.write(hp);
     } 
   }

  /**
    * Reads from the opened socket.
    * @exception IOException for I/O failure
    * @exception GroupException and its subclass exceptions
    * @return    Packet object
    */
   Packet read()
      throws IOException, GroupException
   {
     Packet p = null;
     try
     { 
       if (m_mode == GroupConfig.MODE_OBJSTREAM)
       {
         p = (Packet)m_ois.readObject();
       }
       else if (m_mode == GroupConfig.MODE_HTTPSTREAM)
       {
         p = m_http_handler.read();
       }
       return p;
     }
     catch (Exception e)
     {
       throw new GroupException(e.getMessage(), e);
     }
   }

  /**
    * Resets the object output stream.
    * @exception IOException for I/O failure 
    */
   void reset()
      throws IOException
   {
     if (m_mode == GroupConfig.MODE_OBJSTREAM)
     {
       m_oos.reset();
     }
     else if (m_mode == GroupConfig.MODE_HTTPSTREAM)
     {
     }
   }

  /**
    * Closes it.
    * @exception IOException for I/O failure
    */
   void close()
      throws IOException
   {
     if (m_mode == GroupConfig.MODE_OBJSTREAM)
     {
       m_oos.close();
       m_ois.close();
     }
     else
     {
       m_bos.close();
       m_bis.close();
     }
   }
}
