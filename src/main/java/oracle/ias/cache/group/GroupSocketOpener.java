package oracle.ias.cache.group;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

class GroupSocketOpener implements Runnable {
    
    static final int IO_BUFFER_SIZE = 16384;
    private String m_host;
    private int m_port;
    private int m_timeout;
    private boolean m_secure;

    private Socket m_socket = null;
    private IOException m_err = null;
    private boolean m_hasTimedOut = false;

    private Transport trans_ = null;

    GroupSocketOpener(Transport ctxt, InetAddress host, int port, int timeoutMsec) {
        this(ctxt, host.getHostName(), port, timeoutMsec);
    }

    GroupSocketOpener(Transport ctxt, String hostName, int port, int timeoutMsec) {
        this(ctxt, hostName, port, timeoutMsec, false); // Non SSL socket
    }

    GroupSocketOpener(Transport ctxt, InetAddress hostAddr, int port, int timeoutMsec, boolean secure) {
        // Get the host name - make sure the host name is resolvable
        //    on the local machine (else fall back to IP)
        String hostName = hostAddr.getHostName();
        try {
            InetAddress.getByName(hostName);
        } catch (UnknownHostException e) {
            hostName = hostAddr.getHostAddress();
        }
        m_host = hostName;
        m_port = port;
        m_timeout = timeoutMsec;
        m_secure = secure;
        trans_ = ctxt;
    }

    GroupSocketOpener(Transport ctxt, String hostName, int port, int timeoutMsec, boolean secure) {
        trans_ = ctxt;
	   
        m_host = hostName;
        m_port = port;
        m_timeout = timeoutMsec;
        m_secure = secure;
    }

    Socket createSocket() throws IOException {

        // Start the creation of the socket
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.setName("Group Socket Opener: " + m_host + ":" + m_port);
        t.start();

        // Join the socket opener
        try {
            t.join(m_timeout);
        }
        catch (InterruptedException ie) {
	    t.interrupt();
	    Thread.currentThread().interrupt();
        }

        // Throw any exceptions in the socket opener
        if (m_err != null) throw m_err;
        // Throw a time-out if the socket is still not open; the opener checks the time-out under
        // the same lock, and closes a socket that comes after it.
        synchronized (this) {
          if (m_socket == null) {
            m_hasTimedOut = true;
	    try {
	        t.interrupt();
	    } catch (SecurityException se) {}
            throw new SocketTimeoutException(
              "Connection time out: " + m_host + ":" + m_port);
          }
        }

        // Return the new socket
        return m_socket;
    }


    public void run() {
        try {
            if (m_secure) {
                m_socket = trans_.getSSLManager().createSSLSocket(m_host, m_port);
            } else {
                m_socket = new Socket(m_host, m_port);
            }
            m_socket.setReceiveBufferSize(IO_BUFFER_SIZE);
            m_socket.setSendBufferSize(IO_BUFFER_SIZE);
        }
        catch (IOException ie) {
            m_err = ie;
        }
        synchronized (this) {
          if (m_hasTimedOut) {
            try {
                m_socket.close();
            }
            catch (Exception e) {}
            m_socket = null;
            m_err = null;
          }
        }
    }
}
