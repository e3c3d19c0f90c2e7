package oracle.ias.cache.group;

import java.io.IOException;
import java.io.Serializable;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.MessageQueue;

/**
 * This class implements the group services using a ServerSocket.
 * It establishes the groups by connecting all member servers using Socket.
 * User can assign the ports reserved for different groups. This ensures that
 * the user can work within the firewall.
 */

class Transport {
  /**
   * Upper bound in ms on the whole joinGroup retry loop (600000).
   */
  static final int DEFAULT_JOINGROUP_TIMEOUT = 10 * 60 * 1000;   // 10 mins
  static final int DEFAULT_JOINGROUP_ATTEMPTS = 3;

  /**
   * Bytes written to one endpoint before it is reset (1048576).
   */
  static final int CLEAN_INTERVAL = 1024 * 1024; 

  /**
   * Default connect timeout value
   */
  static final int DEFAULT_SOCK_CONNECT_TIMEOUT = 60 * 1000;  // 1min

  /**
   * The maximum queue length for incoming connection indications
   */
  static final int BACKLOG = 50;

  /**
   * Upper bound in ms on waiting for a new node listener to answer (120000).
   */
  static final long NODE_LISTENER_STARTUP_TIMEOUT = 2 * 60 * 1000;

  /**
   * How long to wait before terminate the session after the coordinator
   * had successfully completed a join request.
   */
  static final long COORD_TERM_DELAY = 30 * 1000;

   /**
   * This property defines the timeout in milliseconds to use for a socket
   * connect() call.
   */
  static final String CONNECT_TIMEOUT_PROPERTY = 
                        "oracle.ias.cache.group.connect-timeout";

  /**
   * Property to store the name of OPMN
   */
  static final String OPMNID = "oracle.ons.indexid";
  static final String OPNNORACLE_HOME = "oracle.ons.oraclehome";


  /** 
   * The logger used by this and related classes.
   */
  static final String LOGGER_NAME = "oracle.ias.cache.group.Transport";

  /**
   * Local grouping variables.
   */
  private static final int FOUND = 0;
  /**
   * Results of discoverCoordinator. FOUND means connected, and COORD_TERM means a coordinator was
   * named but could not be reached.
   */
  private static final int NOT_FOUND = -1;
  private static final int COORD_TERM = -2;

  // Transport level variables
  int clean_interval_ = CLEAN_INTERVAL;
  int s_timeout;                  /* socket timeout param */
  Vector addrList = new Vector(); /* list of addresses in group */  
  Hashtable endPointList = new Hashtable(); 
  ServerSocketEndPoint ssep;  /* local server socket endpoint */
  ServerSocketEndPoint nlistener = null; //node listener
  // group name -> message queue
  Hashtable receivingQList = new Hashtable(); //let client pick up the msg.
  InetAddress localHost = null;  
  final String TGNAME = new String("ReceiverThreadGroup");
  ThreadGroup tg = new ThreadGroup(TGNAME);
  boolean initializing = true;
  boolean terminated = false;
  AsyncQueue asQ = null;
  Sender sender = null;

  GroupConfig s_config;
  CoordinatorBroadcast broadcaster = null;
  CoordinatorResolver resolver = null;
  Vector electionVotes = null;
  boolean enableColletingVotes = false;
  Address localNLAddress = null;
  Object nodeListernerLock = new Object();
  Object ctx = null;

  GrpCommunication gcomm_;
  GroupManager gmgr_;
  FailureDetector failDect_;
  Monitor mon_;
  SSLManager sslMgr_;

  // global uid generator
  private long g_uid = 0;
  /**
   * Empty arrays used only as monitors, one per counter, so unrelated counters do not contend.
   */
  private byte[] guid_lock = new byte[0];
  
  // totally ordered msg sequencer
  private byte[] seq_lock = new byte[0];
  private long sequencer = -1;
  // packet serial numbers
  private byte [] c_lock = new byte[0];
  private long counter = 0;
  private byte [] to_lock = new byte[0];
  private long to_counter = 0;

  // indicator for whether incoming connections are discarded
  private boolean discardIncomingConnection_;
    
    private byte[] ton_lock = new byte[0];
    // holes, if any, in the received totally ordered msgs
    private long receivedTONumber = -1;

  // Lock embracing all types of coordinatorship changes
  private byte[] coordinator_lock = new byte[0];
  // Lock signaling any membership related changes
  private byte[] member_lock = new byte[0];

  private Logger logger_ = Logger.getLogger(LOGGER_NAME);

  /**
   * Keep track of how many receivers are in the process of closing endpoints.
   */
  private int numOfClosingReceivers_;

  /**
   * To track the status of the group registration.
   */
    private byte[] registrationLock_ = new byte[0];
    private boolean registrationCompleted_ = false;
    private boolean registrationStatus_ = false;

  /**
   * Indicate when a new coordinator or a new node listener is appeared.
   * Use to determine if a regular coordinator can term immediately.
   */
  private long coordStartTime_;

  /**
   * I/O counters are used to show groupcomm performance.
   */
  long[][] counters = new long[EndPoint.TOTAL_COUNTER_TYPES][Packet.PACKET_TOTAL];

  // Construtor
  Transport(GrpCommunication gcomm) throws GroupException {
    gcomm_=gcomm;
    failDect_ = new FailureDetector(gcomm, this);
    mon_ = new Monitor(gcomm_, this);
    gmgr_ = new GroupManager(gcomm_, this);
    // The SSL manager is created only when SSL is enabled. All SSL socket paths test the same
    // config flag before using it.
    if (gcomm_.getGroupConfig().isSSLEnabled()) {
      try {
        sslMgr_ = new SSLManager(gcomm_);
      } catch (Exception e) {
        throw new GroupException(gcomm_.EXP_GRP_SSL_CONFIG);
      }
    }
  }

  
  /**
   * Gets the failure detector.
   */
  FailureDetector getFailureDetector() { return failDect_; }

  /**
   * Gets the group manager.
   */
  GroupManager getGroupManager() { return gmgr_; }

  /**
   * Gets the monitor.
   */
  Monitor getMonitor() { return mon_; }
  
  /**
   * Get the SSLManager instance.
   * 
   * @return SSLManager instance.
   */
  SSLManager getSSLManager() {
    return sslMgr_;
  }

  /**
   * Utility to dump the data structures to the log.
   */
  void dump() {
    // Logged at SEVERE so the dump appears whatever level is configured.
    logger_.log(Level.SEVERE, "--- Start dumping Transport Layer---");
    StringBuffer sb = new StringBuffer();
    sb.append("\nCurrent Coordinator at: "); sb.append(failDect_.getCoordinator());
    sb.append("\nNodeListener: " + nlistener);
    sb.append("\nServerSocketEndpoint: " + ssep);
    Vector l = s_config.getListenerList();
    sb.append("\nDiscovery List: ");
    for (int i = 0; l != null && i < l.size(); i++) {
      sb.append(l.elementAt(i)); sb.append(", ");
    }
    logger_.log(Level.SEVERE, sb.toString());
    if (asQ != null) { asQ.dump(); }
    if (endPointList != null)  {
      sb = new StringBuffer();
      sb.append("--- Start dumping EndPoint ---");
      Enumeration e = endPointList.elements();
      int i = 1;
      while (e.hasMoreElements()) {
        EndPoint ep = (EndPoint) e.nextElement();
        sb.append("\n#"); sb.append(i++); sb.append(".\t");
        sb.append(ep);
      }
      sb.append("\n--- End dumping EndPoint ---");
      logger_.log(Level.SEVERE, sb.toString());
    } 
    logger_.log(Level.SEVERE, "--- End dumping Transport Layer---");
    gmgr_.dump(); // dump view manager
  }
  
  /**
   * initialize the group
   */
  void init(boolean first) throws GroupException, InterruptedException {
    String t_value = null;

    initializing = true;
    // Incoming connections stay discarded until this node wins the coordinatorship or connects to
    // a coordinator.
    discardIncomingConnection_ = true;
    terminated = false;
    electionVotes = new Vector();

    s_config = gcomm_.getGroupConfig();
    numOfClosingReceivers_ = 0;

    // Obtain socket timeout property & convert to int
    t_value = System.getProperty(CONNECT_TIMEOUT_PROPERTY);
    if (t_value == null) {
      s_timeout = DEFAULT_SOCK_CONNECT_TIMEOUT;
    } else {
      // A value that cannot be parsed falls back to the default with a warning.
      try {
        s_timeout = Integer.parseInt(t_value);
      } catch (Exception e) {
        if (logger_.isLoggable(Level.WARNING)) {
          logger_.log(Level.WARNING, "invalid connect timeout value", e);
        }
        s_timeout = DEFAULT_SOCK_CONNECT_TIMEOUT;
      }
    }
    
    // Determine the host which the group endpoints will be associated with 
    try {
      if (s_config.getLocalAddress() != null) {
        localHost=InetAddress.getByName(s_config.getLocalAddress());
      } else {
        localHost=InetAddress.getLocalHost();
      }
    }
    catch(Exception e) {
      throw new GroupException(GrpCommunication.EXP_GRP_NOLOCALHOST 
                               + e.toString());
    }


    /*
     * Initiate an AsyncQueue and send(socket) thread
     */
    if (sender == null) {
      asQ = new AsyncQueue(gcomm_);
      sender = new Sender(gcomm_, this, asQ);
      sender.start();
    } 
    
    /*
     * Start up our server socket handler.
     */
    ssinit(s_config.getLowerPortBoundry(), s_config.getUpperPortBoundry(), 
           s_config.getTag(), localHost, s_config.getListenerList());
    ssep.handler = new ServerSocketReceiver(gcomm_, this, ssep);
    ssep.handler.start();
    // Must follow ssinit, because finding the local listener compares against ssep.addr.
    localNLAddress = getLocalNodeListenerAddress(s_config.getListenerList());

    try {
      if (first) {
        bootstrapGroup();
      } else { // join group
        joinGroup(s_config.isMulticast(), s_config.getListenerList(),
                  s_config.getMulticastInterval(), 
                  s_config.getResolutionTimeout());
      }  
    }
    finally {
      // Cleared even when joining fails, so waitForRegister and isReady stop waiting.
      initializing = false;
    }
    // Now start monitoring endpoints.
    mon_.start();
  }


  /**
   * Called by init(). Bootstrap a singleton group.
   */
  void bootstrapGroup() throws GroupException {
      // A singleton group: this node is coordinator with position 0 and uid 0.
      nlinit();
      failDect_.setCoordinator(ssep.addr);
      ssep.addr.setPosition(0);
      ssep.addr.setUid(0);
      ssep.addr.setTimeStamp(System.currentTimeMillis());
      gmgr_.initView(null);
  }

  
    void joinGroup(boolean isMulticast, Vector UnicastAddressList, 
                   int interval, long timeout)
            throws GroupException
    {
        Vector discoveryList = null;
        Address[] aSortedAddressList = null;
        boolean isJoined = false;
        long t1 = System.currentTimeMillis();
        long now = 0;
        int reason = 0;
        int joinAttempts = 0;
        
        aSortedAddressList = getASortedAddressList(UnicastAddressList);
        
        // now starts at 0, so the first pass always runs. Later passes stop once 600000 ms have
        // passed since t1, or once joined.
        while ((isJoined == false) && ((now - t1) <= DEFAULT_JOINGROUP_TIMEOUT))
        {
            // A failed connect closes the server socket through cleanupConnections. Each retry
            // therefore binds a new one before contacting anyone.
            if ((joinAttempts > 0)  && ssep.isClosed())
            {
               ssinit(s_config.getLowerPortBoundry(), 
                            s_config.getUpperPortBoundry(), 
                            s_config.getTag(), 
                            localHost, 
                            s_config.getListenerList());
                ssep.handler = new ServerSocketReceiver(gcomm_, this, ssep);
                ssep.handler.start();
            }
            if (!isNLStarted()) {
                boolean affirmative = startNodeListener();
                // If this process holds the local node listener, every other listener is asked. If
                // the port is held elsewhere, only the local listener is asked, since it is the
                // one already running.
                if (affirmative) {
                    discoveryList = (Vector) UnicastAddressList.clone();
                    discoveryList.removeElement(localNLAddress);
                }
                else { // ask only the local node listener
                    discoveryList = new Vector();
                    discoveryList.addElement(localNLAddress);
                }
            }
            // Look for an existing coordinator through the node listeners.
            reason = discoverCoordinator(discoveryList);
            
            if (reason == FOUND)
            {
                isJoined = true;
            }
            else {
              // Without a local node listener, or when a coordinator was reported but could not be
              // reached, this node does not compete. It releases the listener, sleeps for the
              // resolution timeout and tries again.
              if (!isNLStarted() || reason == COORD_TERM) {
                stopNodeListener();
                try { Thread.sleep(timeout); } catch (InterruptedException e) { }
              } else {
                if (ssep.isClosed()) {
                  ssinit(s_config.getLowerPortBoundry(), 
                         s_config.getUpperPortBoundry(), 
                         s_config.getTag(), 
                         localHost, 
                         s_config.getListenerList());
                  ssep.handler = new ServerSocketReceiver(gcomm_, this, ssep);
                  ssep.handler.start();
                }
                // Compete to become the coordinator.
                if (beACoordinator(isMulticast, aSortedAddressList,
                                   interval, timeout)) {
                  try {
                    ssep.addr.setPosition(0);
                    ssep.addr.setUid(0);
                    ssep.addr.setTimeStamp(System.currentTimeMillis());
                    gmgr_.initView(null);
                    failDect_.setCoordinator(ssep.addr);
                    failDect_.setNodeListenerHostname(ssep.addr.getHostName());
                    resolver.shutdown();
                    broadcaster.shutdown(timeout * 2);
                    isJoined = true;
                    // signal there are no receivers to wait for
                    registrationStatus_ = true;
                  }
                  catch (Exception e) {
                    if (logger_.isLoggable(Level.INFO)) {
                      logger_.log(Level.INFO, 
                        "Unable to initialize coordinator.", e);
                    }
                    resolver.shutdown();
                    broadcaster.shutdown();
                  }
                } else {
                    resolver.shutdown();
                    broadcaster.shutdown();
                    // When the resolver reports a local conflict, the listener is released so
                    // another local process can take it on a later pass.
                    if (resolver.isLocalConflict()) { stopNodeListener(); }
                    try { Thread.sleep(timeout); } catch (InterruptedException e) { }
                }
              }
            }
            if (isJoined == false)
            {
                ++joinAttempts;
            }
            now = System.currentTimeMillis();
        }
        // Connections are closed before the failure is reported, so no half-joined endpoints
        // remain.
        if (isJoined == false)
        {
            cleanupConnections();
            throw new GroupException(
              "Unable to find or become the coordinator after "
              + joinAttempts + " attempts.");
        }
    }
    
  /** 
   * The coordinator discovery engine.
   */
    private int discoverCoordinator(Vector nodeListenerList)  
            throws GroupException {
      int reason = NOT_FOUND;
      int calls = 0;
      int i;

      Vector replyVec = new Vector();
      
      int len = nodeListenerList.size();
      
      // Fork threads to unicast messages
      // This way we won't be delay by one server or more in the discover list.
      for (i = 0; i < len; i++)
      {
          new Unicaster(gcomm_, this,
                  (Address) nodeListenerList.elementAt(i),
                  replyVec).start();
      }

      // Replies are handled in arrival order, and the first successful connect returns FOUND.
      // COORD_TERM means some listener named a coordinator but no connect succeeded. NOT_FOUND
      // means no listener named one, and an empty list returns it at once.
      while (calls < len) {
        while (replyVec.size() > 0) {
          if (ssep.isClosed()) {
            ssinit(s_config.getLowerPortBoundry(), 
                s_config.getUpperPortBoundry(), 
                s_config.getTag(), 
                localHost,
                s_config.getListenerList());
            ssep.handler = new ServerSocketReceiver(gcomm_, this, ssep);
            ssep.handler.start();
          }
          Unicaster uc = (Unicaster) replyVec.firstElement();
          if (uc.getCoordinator() != null) {
            reason = COORD_TERM;
            if (connect(uc.getNodeListener(), uc.getCoordinator())) { 
              return FOUND; 
            }
          }
          replyVec.removeElement(uc);
          calls++;
        }
        synchronized (replyVec) {
          try { replyVec.wait(50); } catch (InterruptedException ie) { }
        }
      }
      return reason;
    }

    /**
     * Removes an Address that has the specified IP, from 
     * the specified vector of Addresses.
     */
    Vector removeANodeFromList(String IP, Vector srcNodeList) {
      // Builds a new vector. The source list is left unchanged.
      Vector theList = new Vector();
      Address srcAddr = null;
      int len = srcNodeList.size();
      
      for (int i = 0; i <len; i++) {
        srcAddr = (Address) srcNodeList.elementAt(i);
        if(!srcAddr.getIPString().equals(IP)) {
          theList.addElement(srcAddr);
        }
      }
      return theList;
    }
    

    /**
     * Compete for group coordinator.
     * Fork a CoordinatorBroadcast and a CoordinatorResolver to go force.
     * This node becomes eligible to be coordinator when:
     * 1. the resolver allows it,
     * 2. the whole timeout has elapsed while waiting for the resolver,
     * 3. the node listener of this instance is started.
     */
  boolean beACoordinator( boolean isMulticast, Address[] discoveryList,
                       int interval, long timeout) 
            throws GroupException { 
      boolean isCoordinator = false;
      if(isMulticast) {
        broadcaster = new CoordinatorBroadcast(gcomm_, this,
                 s_config.getMulticastAddress(),
                 s_config.getMulticastPort(),
                 ssep.addr,
                 s_config.getMulticastInterval(),
                 false);
        resolver = new CoordinatorResolver(gcomm_, this,
                 discoveryList,
                 ssep.addr,
                 broadcaster.getMulticastSocket());
      } else {
        broadcaster = new CoordinatorBroadcast(gcomm_, this,
                 discoveryList,
                 ssep.addr,
                 s_config.getMulticastInterval(),
                 false);
        resolver = new CoordinatorResolver(gcomm_, this,
                 discoveryList,
                 ssep.addr);
      }
      broadcaster.start();
      resolver.start();
      long start = System.currentTimeMillis();
      // The resolver is given at most the timeout. Finishing earlier than that fails the interval
      // test below.
      try { resolver.join(timeout); }
      catch (InterruptedException ie) {}

      long end = System.currentTimeMillis();
      long interval_ = end - start;
      // All three must hold: the resolver allows it, the full timeout has elapsed, and this node
      // runs a node listener. Only then is the nomination confirmed and incoming connections
      // accepted.
      if (resolver.canBeCoordinator() 
            && interval_ >= timeout 
            && isNLStarted()) {
        broadcaster.confirmNominee();
        discardIncomingConnection_ = false;
        isCoordinator = true;
      }
      return isCoordinator;
    }

    /**
     * Broadcast my name once ready to be coordinator.
     */
    void broadcastConfirmation(Address coordAddr)
            throws GroupException 
    {
        Address[] discoveryList = null;
        
        if (broadcaster != null) {
          broadcaster.shutdown();
        }
        
        if (s_config.isMulticast())
        {
            broadcaster =
                    new CoordinatorBroadcast(gcomm_, this,
                             s_config.getMulticastAddress(),
                             s_config.getMulticastPort(),
                             coordAddr,
                             s_config.getMulticastInterval(),
                             true);
        }
        else
        {
            Vector tmp;
            // The list is cloned under the same lock that updateDiscoveryList takes when adding to
            // it. An empty list passes a null array to the broadcaster.
            synchronized (s_config) {
              tmp = (Vector) s_config.getListenerList().clone();
            }
            if (tmp != null && tmp.size() > 0) {
                discoveryList = new Address[tmp.size()];
                tmp.toArray(discoveryList);
            }
            broadcaster = 
                    new CoordinatorBroadcast(gcomm_, this,
                             discoveryList,
                             coordAddr,
                             s_config.getMulticastInterval(),
                             true);
        }
        
        broadcaster.start();
        // The confirmation broadcast stops after twice the resolution timeout. coordStartTime_
        // starts the COORD_TERM_DELAY count used by term().
        broadcaster.shutdown(s_config.getResolutionTimeout() * 2);
        coordStartTime_ = System.currentTimeMillis();
    }

    Address getLocalNodeListenerAddress() throws GroupException
    {
      return getLocalNodeListenerAddress(s_config.getListenerList());
    }
    Address getLocalNodeListenerAddress(Vector nodeListenerList)
        throws GroupException {
          Address candidate = null;
          Address ca = null;
          int len = nodeListenerList.size();
          // The first address marked original wins at once. Otherwise the first address whose IP
          // matches this node's server socket address is kept. ssep must be set before this is
          // called, which is why init() runs ssinit first.
          for (int i = 0; i < len; i++) {
            ca = (Address) nodeListenerList.elementAt(i);
            if (ca.isOriginal()) { candidate = ca; break; }
            if (candidate == null) {
              if (ca.getIPString().equals(getLocalAddress().getIPString())) {
                candidate = ca;
              }
            }
          }
          if (candidate == null) {
            throw new GroupException("Unable to find a local Address from the discoverer list");
          }
          return candidate;
    }

    void ssinit(int lowport, int hiport, Serializable tag, 
                InetAddress myhost, Vector discoveryList) 
            throws GroupException {
      try {
        ServerSocket ss= null;
        Address addr = null;
                
        ss = createServerSocket(lowport, hiport, myhost, 
                s_config.isSSLEnabled(),
                getAllPortsFrom(discoveryList, myhost));
        addr = null;

        if (myhost != null) {
          addr = new Address(myhost, ss.getLocalPort(), tag);
        } else {
          addr = new Address(InetAddress.getLocalHost(), ss.getLocalPort(), tag);
        }

        /* Set up Address and ServerSocketEndPoint */
        addr.setCacheName(s_config.getCacheName());
        String opmnId = System.getProperty(OPMNID);

        String oracleHome = System.getProperty(OPNNORACLE_HOME);
        // For example, home "/h" with id "x" gives "prop:/h x". Home "/h" without an id gives
        // "prop:/hNA". Neither gives "prop:NA".
        StringBuffer sb = new StringBuffer(); 
        sb.append("prop:");
        if (oracleHome != null) {
            sb.append(oracleHome);
        }
        if (opmnId != null) {
            sb.append(' ');
            sb.append(opmnId);
        } else {
            sb.append("NA");
        }

        if (sb.toString() != null ) {
           addr.setUserDefinedId(sb.toString());
        }
       
        ssep = new ServerSocketEndPoint(gcomm_, addr, ss);
        synchronized (addrList) { addrList.addElement(addr); }
      }
      catch (BindException be) { 
        throw new GroupException(gcomm_.EXP_GRP_PORTINUSE);
      } catch (Exception e) {
        if(logger_.isLoggable(Level.SEVERE)){
          logger_.log(Level.SEVERE, "Transport initialization failed.", e);
        }
        throw new GroupException(gcomm_.EXP_GRP_SOCKETINITFAIL, e);
      }
    }
    
    boolean nlinit() {
      boolean started = true;
      ServerSocket ss = null;
      try {
        // The node listener binds exactly its configured port, with no range search. A taken port
        // lands in the catch block and yields false.
        ss = createServerSocket(localNLAddress.port, localNLAddress.getIPString());
        nlistener = new ServerSocketEndPoint(gcomm_, localNLAddress, ss);
        // do not forget to set transport layer object
        nlistener.handler = new NodeListener(gcomm_, this, nlistener);
        nlistener.handler.start();
        // we may need to wait till it is up
        waitUtilNodeListenIsUp(localNLAddress, NODE_LISTENER_STARTUP_TIMEOUT);
        failDect_.setNodeListenerHostname(localNLAddress.getHostName());
      } catch (Exception e) {
        if (ss != null) { try { ss.close(); } catch (Exception ee) {} }
        nlistener = null;
        started = false;
        if (logger_.isLoggable(Level.INFO)) {
          logger_.log(Level.INFO, "Unable to start Node Listener at port:"
                    + localNLAddress.getPort() + ". " + e.getMessage());
        }
      }
      return started;
    }

    void waitUtilNodeListenIsUp(Address nl, long timeout) throws GroupException 
    {
      boolean done = false;
      long t = System.currentTimeMillis();
      // Polls every 200 ms. The timeout is checked after each attempt, so at least one query is
      // always made.
      while (!done) {
        try {
          getCoordinatorFromANodeListener(nl);
          done = true;
        } catch (Exception e) {
          try { Thread.sleep(200); } catch (InterruptedException ee) {}
        }
        if (System.currentTimeMillis() - t > timeout) { 
          throw new GroupException("Timeout while waiting for Node Listener to be available."); 
        } 
      }
    }

    int findEmptySlot(Vector addrList) throws GroupException {
      if (addrList == null) {
        throw new GroupException(gcomm_.EXP_GRP_INTERNAL + gcomm_.EXP_GRP_INVALIDPAR);
      }
      BitSet slots = new BitSet();
      for (int i = 0; i < addrList.size(); i++) {
        slots.set(((Address)addrList.elementAt(i)).getPosition()); 
      }

      // Returns the lowest position not held by any member, or the list size if positions
      // 0..size-1 are all taken. For example, positions {0,1,3} give 2, and {0,1,2} give 3. A
      // position at or above the size can never open a gap below the size.
      for (int k = 0; k < addrList.size(); k++) {
        if (!slots.get(k)) { 
          return k; 
        }
      }
      return addrList.size();
    }

    boolean isNLStarted() {
      synchronized (nodeListernerLock) { 
        if (nlistener != null) { return true; } 
        else { return false; }
      }
    }

    void stopNodeListener() {
      synchronized (nodeListernerLock) {
       if (nlistener != null) {
         try { nlistener.close(); }
         catch (Exception e) {
           if (logger_.isLoggable(Level.SEVERE)) {
            logger_.log(Level.SEVERE, 
                      "Node Listener termination error. " + e);
           }
         }
         nlistener = null;
       }
       // Stopping the listener also discards any collected election votes.
       clearElectionVoteBuffer();
      }
    }
    
    /**
     * Creates a socket that uses the GroupConfig's timeout value.
     */
    Socket createSocket(InetAddress host, int port) throws IOException {
        return createSocket(host,port,s_timeout);
    }
 
    /**
     * Creates a socket from a Socket Factory using the specified host/port.
     */
    Socket createSocket(InetAddress host, int port, int timeout) 
            throws IOException {
        GroupSocketOpener prc;
        if(s_config.isSSLEnabled()) {
          prc=new GroupSocketOpener(this, host, port,
                                    timeout, true);
        } else {
            prc=new GroupSocketOpener(this, host, port,
                                      timeout, false);
        }
        return prc.createSocket();
    }
        
    /**
     * Create a ServerSocket on the given IP string and the port
     * that group manager uses.
     */
    ServerSocket createServerSocket(int lowport, String addr) throws IOException {
		
      ServerSocket ssock=null;
      InetAddress iaddr;
      if(addr!=null){
        iaddr=InetAddress.getByName(addr);
      }else{
        iaddr=InetAddress.getLocalHost();
      }
    
      if (s_config.isSSLEnabled()) {
        ssock = sslMgr_.createSSLServerSocket(
                lowport,
                BACKLOG,
                iaddr);
      } else {
        ssock = new ServerSocket(
                lowport, 
                BACKLOG,
                iaddr);
      }
      return ssock;
    }
      
    /**
     * Create a ServerSocket using free port in the given range [lowport:hiport].
     * iaddr is the InetAddress to bind to
     * ssl enables the ssl protocol
     * reservedPorts is a list of ports that need to be excluded when looking 
     * for available ports.
     */
    ServerSocket createServerSocket(int lowport, int hiport, InetAddress iaddr,
        boolean ssl, int reservedPorts[]) throws IOException, GroupException {

      ServerSocket ssock=null;
      int rangeSize = hiport - lowport + 1;
      boolean placeFound = false;
      Random generator = new Random(System.currentTimeMillis());
      
      if (rangeSize <= 0) {
        throw new GroupException("Invalid port range: " + lowport + '-' +hiport);
      }
      BitSet portChooser = new BitSet(rangeSize);

      // Set each port number as true value.
      for (int i = 0; i < rangeSize; i++) {
        portChooser.set(i);
      }

      // Reserved ports inside the range are never tried. Those outside the range are ignored. If
      // every port is reserved, no bind is attempted and the null check below throws.
      if (reservedPorts != null) {
        for (int i = 0; i < reservedPorts.length; i++) {
          int port = reservedPorts[i];
          if (lowport <= port && port <= hiport) {
            portChooser.clear(port - lowport);
          }
        }
      }

      if (iaddr == null) {
        iaddr = InetAddress.getLocalHost();
      }

      // pick random untried ports until one can be bound
      int ii = generator.nextInt(rangeSize);
      while (!isBitSetEmpty(portChooser)) {
          while (!portChooser.get(ii)) {
            ii = generator.nextInt(rangeSize);
          }
          int port = lowport + ii;
          try {
            if (ssl) {
              ssock = sslMgr_.createSSLServerSocket(
                      port,
                      BACKLOG,
                      iaddr);
            } else {
              ssock = new ServerSocket(
                      port,
                      BACKLOG,
                      iaddr);
            }

            if ((port == 0) && arrayContains(reservedPorts, ssock.getLocalPort())) {
              continue;
            }
            placeFound = true;
            break;
          } catch (IOException ioe) { 
            portChooser.clear(ii);
          }
        if (placeFound) { break; }
      }
      // Reached with a null socket only when every candidate port failed or was reserved.
      if (ssock == null) {
        throw new GroupException("Unable to create server socket within port range:" + lowport + '-' + hiport);
      }
      return ssock;
    }
  
    /**
     * Test whether the given bitset is empty or not.
     */
    private boolean isBitSetEmpty(BitSet theSet) {
      boolean res = true;
      int len = theSet.length();
      for (int i = 0; i < len; i++) {
        boolean val = theSet.get(i);
        if (val) {
          res = false;
          break;
        }
      }
      return res;
    }
    
    /**
     * Checks if the given array contains the given element.
     */
    private boolean arrayContains (int sortedlist[], int value) {
      boolean found = false;
      if (sortedlist == null) { return found; }
      for (int i = 0; i < sortedlist.length; i++) {
        if (sortedlist[i] == value) {
          found = true;
          break;
        }
      }
      return found;
    }


    private int[] getAllPortsFrom(Vector addrs, InetAddress iaddr) {

      int result[] = null;
      if (addrs != null) {
        Vector tmp = new Vector();
        for (int i = 0; i < addrs.size(); i++) {
          Object tmp2 = addrs.elementAt(i);
          if (tmp2 != null && tmp2 instanceof Address) {
            Address myAddr = (Address)tmp2;
            // Collects the ports of listeners on this host, or with no IP. The group server socket
            // then never takes a node listener's port. Returns null when there are none.
            if (myAddr.getIPString() == null || 
                myAddr.getIPString().equals(iaddr.getHostAddress())) {
              tmp.addElement(new Integer(myAddr.getPort()));
            }
          }
        }
        if (tmp.size() > 0) {
          result = new int[tmp.size()];
          for (int j = 0; j < result.length; j++) {
            result[j] = ((Integer)tmp.elementAt(j)).intValue();
          }
        }
      }
      return result;
    }

    boolean connect(Address nodeListenerAddr, Address coordAddr) {
        Socket socket = null;
        boolean success = false;

        try {
                failDect_.setCoordinator(coordAddr);
                failDect_.setNodeListenerHostname(nodeListenerAddr.getHostName());
                socket = createSocket(coordAddr.ip, coordAddr.port);
                socket.getSoTimeout();
                EndPoint ep=new EndPoint(gcomm_, coordAddr, socket);
                endPointList.put(coordAddr, ep); // for GroupManager.
                discardIncomingConnection_ = false;
                //register as a member to coordinator
                Packet registerPacket = 
                    new Packet (Packet.REG_WITH_COORD, 0, ssep.addr, null, null, 0);
                if (logger_.isLoggable(Level.FINE)) {
                    logger_.log(Level.FINE, 
                            "Register myself to the coordinator at "
                            + coordAddr);
                }
                // Timeout 0 makes the register-and-view exchange below block without limit. The
                // earlier timeout is not restored on this socket until the later saved value is
                // reapplied.
                socket.setSoTimeout(0);
                ep.write(registerPacket);
                Packet viewPacket = ep.read();
                // A null reply or an ACK reply means the coordinator will not take this
                // registration. The exception routes to the cleanup in the catch block.
                if((viewPacket == null) || (viewPacket.type == Packet.ACK))
                {
                    throw(new ConnectException("Coordinator has been moved"));
                }
                /*
                 * Now we should have a view returned and the add it to the 
                 * address list
                 */
                Address myCurrentAddress = null;
                synchronized(addrList) 
                {
                    addrList.clear();
                    addrList.addAll(((View)viewPacket.message).getMembers());
                    // The coordinator's view must end with this node. The check below compares the
                    // last member with our own address before adopting its position, uid and
                    // timestamp.
                    myCurrentAddress = (Address)addrList.lastElement();
                }
                if(myCurrentAddress.equals(ssep.addr)) {
                  ssep.addr.setPosition(myCurrentAddress.getPosition());
                  ssep.addr.setUid(myCurrentAddress.getUid());
                  ssep.addr.setTimeStamp(myCurrentAddress.getTimeStamp());
                  // Keeps the group-wide uid at least as large as the uid assigned to this node.
                  if (myCurrentAddress.getUid() > getGUid()) { 
                    setGUid(myCurrentAddress.getUid());
                  }
                  if (logger_.isLoggable(Level.INFO)) {
                    logger_.log(Level.INFO, 
                        "Registered successfully. Member address: "
                        + ssep.addr + ", view ID: "
                        + ((View)viewPacket.message).getVid());
                  }

                  /*
                   * Start creating a Receiver for each member already in the 
                   * group
                   */
                  if(addrList == null)  {
                      throw new GroupException(gcomm_.EXP_GRP_INTERNAL 
                                             + gcomm_.EXP_GRP_INVALIDPAR); 
                  }

                  Enumeration addrenum = addrList.elements();
                  // make connection to the other member using simple socket
                  Packet sendPack;
                  sendPack = 
                    new Packet(Packet.REGISTER, 0, ssep.addr, 
                               gmgr_.SYSTEM_GROUP, 
                               null, 0);
                  Hashtable resultList = new Hashtable();
                  int numberOfUnicasts = 0;
                  while(addrenum.hasMoreElements()) 
                  {
                      Address addr = (Address)addrenum.nextElement();
                      // Direct connections are opened only to members other than this node and the
                      // coordinator. The coordinator's endpoint already exists from the socket
                      // above.
                      if ((!isMyself(addr) && 
                                !addr.equals(failDect_.getCoordinator())))
                      {
                          numberOfUnicasts++;
                          new Receiver(gcomm_, this, addr, sendPack, resultList).start();
                      }
                  }
                  long start = System.currentTimeMillis();
                  // The wait for acknowledgements is bounded so a member that died cannot hold up
                  // registration. With the default 60000 ms socket timeout the bound is 600000 ms.
                  long ackTimeout = s_timeout * 10;
                  while (true) {
                    synchronized (resultList) {
                      int receivedAck = resultList.size();
                      // stop waiting on timeout in case a counterpart had died.
                      if (receivedAck == numberOfUnicasts
                          || System.currentTimeMillis() - start > ackTimeout) {
                          if (logger_.isLoggable(Level.FINEST)) {
                            logger_.log(Level.FINEST,
                                        "Finished registering for all members");
                          }
                          if (resultList.containsValue(new Boolean(false))
                              && logger_.isLoggable(Level.FINE)) {
                            logger_.log(Level.FINE, "Some members have left");
                          }
                          break;
                      }
                      resultList.wait(100);
                    }
                  }
                 
                  if (logger_.isLoggable(Level.FINEST)) {
                    logger_.log(Level.FINEST, "ready and expect a view"); 
                  }
                  //requesting view..
                  Packet requesViewPacket = null;
                  requesViewPacket = 
                          new Packet(Packet.READY, 0, ssep.addr, 
                                     nodeListenerAddr, null, 0);
                  EndPoint cep = 
                        (EndPoint)endPointList.get(
                        failDect_.getCoordinator());
                  // The coordinator socket's timeout is saved here and reapplied once a view
                  // containing this node arrives.
                  int soTimeout1 = cep.s.getSoTimeout();
                  cep.write(requesViewPacket);
                  Packet newViewPacket=
                          cep.read();
                  if(newViewPacket == null)
                  {
                      throw(new GroupException(gcomm_.EXP_GRP_INTERNAL + 
                                               gcomm_.EXP_GRP_REPLYISNULL));
                  }
                  boolean haveIncludedSelfInView = false;
                  while (!haveIncludedSelfInView)
                  {
                      // A view packet that includes this node ends the loop. A view without it
                      // falls through into the ACK case and aborts registration. Any other
                      // packet type is logged and the next packet is read.
                      switch (newViewPacket.type) {
                      case Packet.NEW_VIEW:  
                        haveIncludedSelfInView = 
                          ((View)newViewPacket.message).getMembers()
                          .contains(ssep.addr);
                        if(haveIncludedSelfInView) { break; }
                      case Packet.ACK :
                        throw(new GroupException(gcomm_.EXP_GRP_VIEWNULL));
                      default :
                        if (logger_.isLoggable(Level.FINEST)) {
                          logger_.log(Level.FINEST, 
                                   "Expected a view object from "
                                   + failDect_.getCoordinator().toString(true)
                                   + ". Ignores packet: " 
                                   + newViewPacket);
                        }
                        newViewPacket = cep.read();
                        break;
                      }
                  }
                    
                  View theView = ((View)newViewPacket.message);
                  if (logger_.isLoggable(Level.FINEST)) {
                    logger_.log(Level.FINEST, "Got new view: " + theView);
                  }
                  cep.s.setSoTimeout(soTimeout1);

                  synchronized(addrList) 
                  {
                      addrList.clear();
                      addrList.addAll(theView.getMembers());
                      gmgr_.initView(theView);
                  }
                  // The coordinator endpoint gets its Receiver only after the handshake reads
                  // above are finished. Until then this thread is the only reader of that socket.
                  cep.handler = new Receiver(gcomm_, this, cep);
                  cep.handler.start();
                  // Now flush messages.
                  gmgr_.flush(newViewPacket);
                  success = true;
                  // toggle the registration status
                  registrationStatus_ = true;
                  notifyRegistrationIsCompleted();
                  if (logger_.isLoggable(Level.FINE)) {
                    logger_.log(Level.FINE,
                      "Registration completed successfully at " + failDect_.getCoordinator());
                  }
                  return success;
                }
                else{
                  if (logger_.isLoggable(Level.WARNING)) {
                    logger_.log(Level.WARNING, 
                      "Unable to register "
                      + myCurrentAddress
                      + " in view: " 
                      + viewPacket.message);
                  }
                  throw new GroupException(gcomm_.EXP_GRP_INTERNAL + 
                        gcomm_.EXP_GRP_INVALIDPAR);
                }
        } catch (Exception ce) {
          // On any failure, waiters are released with a negative status first. The connections,
          // including the server socket, are then closed, the coordinator is cleared, and the
          // completed flag is reset for the next attempt. joinGroup reopens the server socket when
          // it finds it closed.
          registrationStatus_ = false;
          notifyRegistrationIsCompleted();
          if (logger_.isLoggable(Level.FINE)) {
            logger_.log(Level.FINE,
              "Failed to connect to coordinator at "
              + failDect_.getCoordinator().toString(false) + ", " + ce);
          }
          cleanupConnections();
          failDect_.setCoordinator(null);
          failDect_.setNodeListenerHostname(null);
          resetRegistrationStatus();
        }
        return success;
    }
    
    Address getCoordinatorFromANodeListener(Address addr) throws GroupException {
      Socket socket = null;
      StreamHandler handler = null;
      Address myCoordinator = null;
      Packet packet = null;
      try {
        socket = createSocket(addr.ip, addr.port);
        socket.setSoTimeout(s_timeout);
        handler = new StreamHandler(gcomm_, socket);
        Address myNodeListener = null;
        // Our own listener address is sent only while this process runs one.
        if (isNLStarted()) {
          myNodeListener = getCachedLocalNLAddress();
        }
        packet = new Packet(Packet.REQ_COORDINATOR, 0, 
                                    ssep.addr, null , myNodeListener, 0);
        handler.write(packet);
        packet = handler.read();
        Object tmp = packet.message;
        // Returns null when the reply message is not an Address. Any failure, including an
        // unreachable listener, becomes a GroupException.
        if (tmp != null && tmp instanceof Address) {
          myCoordinator = (Address)tmp;
        }
      } catch(Exception e) {
         throw new GroupException(gcomm_.EXP_GRP_INTERNAL + 
                                    gcomm_.EXP_GRP_REPLYISNULL);
      } finally{
        try {
          if (socket != null) socket.close();
        } catch (Exception e1) { }
      }
      return myCoordinator;
    
    }

    /**
     * Send a coordinator election vote.
     */
    void sendElectionVoteTo(Address addr, ElectionNotification vote) {
      Socket socket = null;
      StreamHandler handler = null;
      if (terminated) { return; }
      try {
        socket = createSocket(addr.ip, addr.port);
        // Linger of 1 s. The read waits for the receiver's reply before returning. The vote is
        // silently dropped once terminated.
        socket.setSoLinger(true, 1);
        socket.setSoTimeout(s_timeout);
        handler = new StreamHandler(gcomm_, socket);
        Packet p = new Packet(Packet.ELECT_COORDINATOR, 0, getLocalAddress(), null, vote, 0);
        handler.write(p);
        if(logger_.isLoggable(Level.FINEST)){
          logger_.log(Level.FINEST, 
                      "Sent vote: " + vote + " to " + addr.toString(true));
        }
        handler.read();
      } catch (Exception ce) {
        if(logger_.isLoggable(Level.FINEST)){
          logger_.log(Level.FINEST, 
                      "Unable to send vote: " + vote + " to " + addr.toString(true));
        }
          try {
              if (handler != null) {
                handler.close();
              }
          } catch (Exception ignore) { }
      } finally {
        try {
          if (socket != null) socket.close();
        } catch (Exception e1) { }
      }
    }

    Address[] getASortedAddressList(Vector anAddressList){
      Address[] result = null;
      TreeSet tree = null;
      if (anAddressList != null && anAddressList.size() > 0) {
        // The TreeSet sorts the addresses and drops those that compare equal. Returns null for a
        // null or empty list.
        tree = new TreeSet(anAddressList);
        result = new Address[tree.size()];
        tree.toArray(result);
      }
      return result;
    }

    void terminateNodeListenerAt(Address nl) throws GroupException {
      Socket socket = null;
      StreamHandler handler = null;
      try {
        socket = createSocket(nl.ip, nl.port);
        socket.setSoLinger(true, 1);
        socket.setSoTimeout(s_timeout);
        handler = new StreamHandler(gcomm_, socket);
        // Failures are ignored. The socket is always closed.
        Packet p = new Packet(Packet.STOP_NODELISTENER, 0, ssep.addr, null, null, 0);
        handler.write(p);
        handler.read();
      } catch(Exception e) {
      } finally {
        try {
          if (socket != null) { socket.close(); }
        } catch (Exception ingore) {}
      }

    }

    /**
     * Terminates the transport layer and closes its resources.
     */
    void term()
    {
        mon_.stopit();       
        // On the coordinator, wait until no receivers are closing endpoints
        // and the coordinator has been up for at least COORD_TERM_DELAY.
        try {
          if (isMyself(getFailureDetector().getCoordinator())) {
            while (numOfClosingReceivers_ != 0) { 
              Thread.sleep(500); 
            }
            // A coordinator first waits until no receiver is closing endpoints. It then stays up
            // until COORD_TERM_DELAY has passed since coordStartTime_. For example, if it became
            // coordinator 10000 ms ago, it sleeps 20000 ms.
            long wait = COORD_TERM_DELAY - (System.currentTimeMillis() - coordStartTime_);
            if (wait > 0) { Thread.sleep(wait); } 
          }
        } catch (Exception ignore) {}
        // Stop accepting connections from others.
        discardIncomingConnection_ = true;
        terminated = true;
        stopNodeListener();
        if (sender != null) { 
          sender.stopit(); 
          try {
            sender.join();
          } catch (InterruptedException ingore) {}
          sender = null;
          asQ = null;
        }
        receivingQList.clear();
        // signals other members of my cancellation of membership
        try {
          // Sent at once, as the sender has stopped. The 600 ms sleep gives it time to go out
          // before the connections close.
          Packet packet = new Packet(Packet.TERM, 0, ssep.addr, gmgr_.SYSTEM_GROUP, null, 0);
          syncMulticast(packet);
          Thread.sleep(600);
        } catch (Exception e) {}
        cleanupConnections();
        if (broadcaster != null) {
          broadcaster.shutdown();
          try { 
            broadcaster.join(s_timeout); 
          }  catch(Exception e){}
        }
        receivingQList.clear();
        gmgr_.term(); // complete termination
    }

    private void cleanupConnections() {
      cleanupConnections(false);
    }
    /**
     * Cleanup all connections.
     */
    private void cleanupConnections(boolean onlyEndPoint) {
      // Endpoint values are copied under the table lock and closed outside it. The server socket
      // is kept when onlyEndPoint is true.
      Vector v = null;
      try { if (!onlyEndPoint && ssep != null) ssep.close(); } 
      catch (Exception ingore) {
        if(logger_.isLoggable(Level.FINEST)) {
          logger_.log(Level.FINEST, "Ignore ssep close error", ingore); 
        }
      }
      synchronized(endPointList) { 
        v = new Vector(endPointList.values());
      } 

      for (int i = 0; v != null && i < v.size(); i++) {
       try {
          ((EndPoint)v.elementAt(i)).close();
        } catch (Exception ignore) {
          if(logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST, "Ignore ep close error", ignore);
          }
        }
      }
      endPointList.clear();
      synchronized(addrList) {
        addrList.clear();
      }
    }

    /**
     * Send Packet to a specified Address
     */
    void send(Packet packet) throws GroupException, IOException, InterruptedException {
      if(terminated){ throw new GroupException(gcomm_.EXP_GRP_NOTINITIALIZED); }
      // Threads in the receiver group only queue the packet, so a receiver never blocks on a
      // socket write. All other threads write directly.
      if (tg.equals(Thread.currentThread().getThreadGroup())) {
        // I may block while enqueueing the packet
        Job js = new Job(0, packet);	
        asQ.enqueue(js);
      } else {
        syncSend(packet);
      }
    }

    /**
     * Blocking send.
     */
  void syncSend(Packet packet) throws GroupException, IOException, InterruptedException {
      View viewRef = null;
      MessageBuffer mbuffer = null;
      EndPoint ep = null;
      boolean opened = false;
      // find the endpoint to send to by comparing the address:

      ep = (EndPoint) endPointList.get((Address)packet.destination);
      if (ep == null) { 
        throw new 
          GroupException(gcomm_.EXP_GRP_NOCONNECTION+packet.destination);
      }
        
      // Get the messageBuffer of the current view to include the 
      // current message in the receivedArray
      // The receivedArray and the receivedTONumber of the packet are set 
      // somewhere later.
      gmgr_.getCurrentViewInfoRWLock(gmgr_.SYSTEM_GROUP).acquireReadLock();
      mbuffer = (gmgr_.getCurrentViewInfo(
                 gmgr_.SYSTEM_GROUP).getMessageBuffer());
      gmgr_.getCurrentViewInfoRWLock(gmgr_.SYSTEM_GROUP).releaseReadLock();
        
      try {
        gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).acquireReadLock();
        opened = true;
        viewRef = (gmgr_.getLatestViewInfo(gmgr_.SYSTEM_GROUP).getView());
        packet.vid = viewRef.getVid();
        packet.receiverIndex = 
         viewRef.getMembers().indexOf(packet.destination);
        packet.receiverPosition = ((Address)packet.destination).getPosition();
        packet.senderIndex = viewRef.getMembers().indexOf(getLocalAddress());
	// check to see if there're messages that I've received that have
	// not delivered to the caller. if yes, set them in the receivedArray.
        if (mbuffer.updated()) {
          packet.setReceiveArray(mbuffer.getReceiveVector());
          // also update the receivedTONumber
          packet.setReceivedTONumber(getReceivedTONumber());
	}
        synchronized (ep.lock) {
          ep.write(packet);
          ep.counter += packet.getSize();
          // After CLEAN_INTERVAL (1048576) bytes have been written, the endpoint is reset and its
          // byte count starts again from 0.
          if (ep.counter >= CLEAN_INTERVAL) { ep.reset();  ep.counter = 0; }
        }
        if (logger_.isLoggable(Level.FINEST)) {
           logger_.log(Level.FINEST, "syncSend: " + packet);
        } else if (logger_.isLoggable(Level.FINE)) {
          if (packet!=null) {
            logger_.log(Level.FINE, "syncSend: " + packet.getType() + " to " 
                        + ep.addr.toString(true));
          }
        }
      } catch(IOException ioe) {
         if (logger_.isLoggable(Level.FINE)) {
           logger_.log(Level.FINE, "syncSend warning: " + ioe.getMessage() + ". ep:" + ep);
         } 
        throw ioe;
      } finally {
        if (opened) {
          gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).releaseReadLock();
        }
      }
    }

    /**
     * Send totally ordered messages to the coordinator(sequencer).
     * If the coordinator is ourselves, the packet is multicast directly.
     */
    GrpReplyInfo sendTotalOrderedMsg(Packet packet) 
    throws GroupException, IOException, InterruptedException {
      if(terminated){ throw new GroupException(gcomm_.EXP_GRP_NOTINITIALIZED); }
      if (tg.equals(Thread.currentThread().getThreadGroup())) {
        // I may block while enqueueing the packet
        Job js = new Job(1, packet);	
        asQ.enqueue(js);
        return null;
      } else {
        return syncSendTotalOrderedMsg(packet);
      }
    }
    GrpReplyInfo syncSendTotalOrderedMsg(Packet packet)
    throws GroupException, IOException, InterruptedException {
      View viewRef = null;
      MessageBuffer mbuffer = null;
      EndPoint ep = null;
      boolean opened = false;
      GrpReplyInfo gmRep = null;
      // find the endpoint associated with the coordinator.
 
      ep = (EndPoint) endPointList.get(
           failDect_.getCoordinator());
        // With no endpoint to the coordinator, a node that is itself coordinator sequences the
        // message locally. Any other node fails.
        if(ep==null) {
          if(!isMyself(failDect_.getCoordinator())) { 
            throw new GroupException(gcomm_.EXP_GRP_NOCONNECTION+
               failDect_.getCoordinator());
          } else  { // the coordinator is myself
            return multicastTotalOrderedMsg(packet);
          }
        }
        
        // Get the messageBuffer of the current view to include the 
        // current message in the receivedArray
        gmgr_.getCurrentViewInfoRWLock(
          gmgr_.SYSTEM_GROUP).acquireReadLock();
        mbuffer = (gmgr_.getCurrentViewInfo(
                     gmgr_.SYSTEM_GROUP).getMessageBuffer());
        gmgr_.getCurrentViewInfoRWLock(
          gmgr_.SYSTEM_GROUP).releaseReadLock();
  
	try {
          gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).acquireReadLock();
          opened = true;
          viewRef = (gmgr_.getLatestViewInfo(gmgr_.SYSTEM_GROUP).getView());
          packet.vid = viewRef.getVid();
          // set the receiver index to be that of the coordinator
          packet.receiverIndex = 
            viewRef.getMembers().indexOf(failDect_.getCoordinator());
          packet.receiverPosition = (failDect_.getCoordinator()).getPosition();
          packet.senderIndex = 
            viewRef.getMembers().indexOf(getLocalAddress());
          // save the copy of the packet into the messagebuffer 
          mbuffer.save(packet);
          // now set the receivedArray and receivedTONumber in the packet.
          if (mbuffer.updated()) {
            packet.setReceiveArray(mbuffer.getReceiveVector());
            packet.setReceivedTONumber(getReceivedTONumber());
	  }
          synchronized (ep.lock) {
            ep.write(packet);
            ep.counter += packet.getSize();
            if (ep.counter >= CLEAN_INTERVAL) { ep.reset();  ep.counter = 0; }
          }
          if (logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST, 
              "syncSendTotalOrderedMsg packet: " + packet);
          }

          gmRep = new GrpReplyInfo(this , viewRef);

          if(logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST, 
              "syncSendTotalOrderedMsg: " + packet);
          } else if (logger_.isLoggable(Level.FINE)) {
            if (packet!=null) {
              logger_.log(Level.FINE, "syncSendTotalOrderedMsg: "
                      + packet.getType() + " to " + ep.addr.toString(true));
            }
          }

        } catch(IOException ioe) {
          if (logger_.isLoggable(Level.WARNING)) {
            logger_.log(Level.WARNING, "syncSendTotalOrderedMsg Warning: " 
              + ioe.getMessage() + ". ep:" + ep + ", msg:" + packet);
          }
          throw ioe;
        } finally {
          if (opened) {
            gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).releaseReadLock();
          }
        }
        return gmRep;
    }

    /**
     * Send the packet to all group members but not self.
     */
    public GrpReplyInfo multicast(Packet packet) 
      throws GroupException, IOException, InterruptedException
    { 
      return multicast(packet, false); 
    }
    private GrpReplyInfo multicast(Packet packet, boolean allowTerminated)
      throws GroupException, IOException, InterruptedException
    {
      return multicast(packet, allowTerminated, false);
    }
    /**
     * When the third param is set and the caller is outside the receiver
     * thread group, the multicast is done synchronously.
     */
    GrpReplyInfo multicast(Packet packet, boolean allowTerminated, boolean waitForAll)
            throws GroupException, IOException, InterruptedException {
      if(terminated && !allowTerminated){ 
        throw new GroupException(gcomm_.EXP_GRP_NOTINITIALIZED); 
      }
      // The condition groups as (waitForAll and caller outside the receiver thread group) or
      // (queue disabled). A disabled queue therefore always forces a synchronous send, whatever
      // waitForAll is. Otherwise the job is queued and null is returned, so callers get no
      // GrpReplyInfo.
      if (waitForAll && !tg.equals(Thread.currentThread().getThreadGroup())
            || !asQ.isEnable()) {
        return syncMulticast(packet);
      } else {
        Job job = new Job(2, packet);
        asQ.enqueue(job);
        return null;
      }
    }

    /**
     * Blockingly multicast messages.
     */
    GrpReplyInfo syncMulticast(Packet packet) 
    throws GroupException, IOException, InterruptedException {
        Vector memberList=null;
        GrpReplyInfo gmRep = null;

        boolean opened = false;
        try {
          // send the message to each of them
          gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).acquireReadLock();
          opened = true;
          ViewInfo info = 
                gmgr_.getLatestViewInfo((String)packet.destination);
          View viewRef = info.getView();
          packet.vid = viewRef.getVid();
          packet.senderIndex = viewRef.getMembers().indexOf(getLocalAddress());

          MessageBuffer messageBuffer = info.getMessageBuffer();
          
          // check to see if there're messages that I've received that
	  // have not delivered to the caller. if yes, set them in
	  // the receivedArray.
          if (messageBuffer.updated()) {
            packet.setReceiveArray(messageBuffer.getReceiveVector());
            // also set receivedTONumber
            packet.setReceivedTONumber(getReceivedTONumber());
	    messageBuffer.setUpdated(false);
          }
          memberList = viewRef.getMembers();
          // use the latest view
          Vector epList = info.getEPList();
          Hashtable endPointList = getEndPointList();

          if(memberList == null || epList == null) {
            throw new 
              GroupException(gcomm_.EXP_GRP_NOGROUPINFO);
          }
          for(int i=0; i<memberList.size(); i++) {
            packet.receiverIndex = i;
            Address addr = (Address)memberList.elementAt(i);
            // Now record the position of the receiver in case of receiver drops 
            // the connection.
            packet.receiverPosition = addr.getPosition();
            if (!isMyself(addr)) {
              EndPoint ep  = (EndPoint)endPointList.get(addr);
              if (ep != null) {
                synchronized (ep.lock) {
                  // A write failure to one member is logged and skipped, so the remaining members
                  // still receive the packet.
                  try {
                	ep.write(packet);
                        ep.counter += packet.getSize();
                        if (ep.counter >= CLEAN_INTERVAL) { ep.reset();  ep.counter = 0; }
                  } catch (Exception e) {
                      if(logger_.isLoggable(Level.INFO)) {
                        logger_.log(Level.INFO, "Can't send msg from "
                          + ssep.addr + " to "
                          + ep.addr + " :" + e); 
                      }
                  }
                } // synchronized
              }
              else {
                if(logger_.isLoggable(Level.FINE)) {
                 logger_.log(Level.FINE, "No connection to " 
                                + addr);
                }
                if (logger_.isLoggable(Level.FINEST)) { 
                  logger_.log(Level.FINEST, "Unable to send ["
                               + packet + "] to [" + addr + "]"); 
                }
              }
            } else {
              // Non-null only when this node is in the member list.
              gmRep = new GrpReplyInfo(this, viewRef);
            }
          } // for loop end   

          if (logger_.isLoggable(Level.FINEST)) {
            logger_.log(Level.FINEST, "syncMulticast: " + packet 
                             + " in view:" + viewRef.getVid());
          } else if (logger_.isLoggable(Level.FINE)) {
            if (packet!=null) {
              logger_.log(Level.FINE, "syncMulticast: " + packet.getType() 
                           + " in view: " + viewRef.getVid());
            }
          } 
        } finally {
          if (opened) {
            gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).releaseReadLock();
          }
        }
        return gmRep;
  }

  /**
   * Send totally ordered messages to all destinations in the group. 
   * If the viewID in the packet is not -1, the packet comes from a joining
   * member and is saved into the buffer of that view.
   */
  synchronized GrpReplyInfo multicastTotalOrderedMsg(Packet packet) 
  throws GroupException, IOException, InterruptedException {
    if(terminated){
       throw new GroupException(gcomm_.EXP_GRP_NOTINITIALIZED); 
    }

     // set the sequencer number of this total order message
     packet.setSequenceNumber(incSequencer());
     // Sent at once, from a receiver thread too, so that the packets leave in the order of
     // their sequence numbers.
     return syncMulticastTotalOrderedMsg(packet);
  }
  synchronized GrpReplyInfo syncMulticastTotalOrderedMsg(Packet packet) 
  throws GroupException, IOException, InterruptedException {
    Vector memberList=null;
    Vector epList=null;
    ViewInfo info = null;
    View viewRef=null;
    GrpReplyInfo gmRep = null;

    boolean opened = false;
    try {
      // A vid of -1 marks a packet created on this node. It takes the latest view's id, is saved
      // and is delivered locally before being sent to the others. Any other vid comes from a
      // member that joined earlier. That packet is saved into the buffer of the view it names, if
      // that view is still known.
      if (packet.getVid() == -1) { // from local
        gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).acquireReadLock();
        opened = true;
        info = gmgr_.getLatestViewInfo((String)packet.destination);
        viewRef = info.getView();
        packet.vid = viewRef.getVid();
        // don't forget to set the senderIndex which is used 
        // to flush messages at coordinator
        packet.senderIndex = viewRef.getMembers().indexOf(getLocalAddress());
        packet.fromMyself = true;
        // save the copy of the packet into the messageBuffer 
        // which will be received in the same thread
        MessageBuffer messageBuffer = info.getMessageBuffer();
        messageBuffer.save(packet);
        // now when the packets are ordered, we can deliver them to caller
        Receiver.deliver(gcomm_, this, packet,
          messageBuffer);
               
        // now check and see if the messageBuffer has the receviedArray updated
        if (messageBuffer.updated()) {
          packet.setReceiveArray(messageBuffer.getReceiveVector());
          // also set receivedTONumber
          packet.setReceivedTONumber(getReceivedTONumber());
	  messageBuffer.setUpdated(false);
        }
        memberList = viewRef.getMembers();
        // use the latest view
        epList = info.getEPList();

        if(memberList==null || epList == null) {
          throw new 
            GroupException(gcomm_.EXP_GRP_NOGROUPINFO);
        }
      } else {  // viewID != -1, the packet is from a joining member
        gmgr_.getLatestViewInfoRWLock(gmgr_.
               SYSTEM_GROUP).acquireReadLock();
        opened = true;
        info = gmgr_.getLatestViewInfo(gmgr_.SYSTEM_GROUP);
        viewRef = info.getView();

        memberList = viewRef.getMembers();
        // use the latest view
        epList = info.getEPList();

        // save the copy of the packet into the messageBuffer which will
        // be received by the local Receiver
        // no need to set receivedArray for the packet,
        // coz we have to wait until the Receiver works on the message
        info = gmgr_.getViewInfo(gmgr_.SYSTEM_GROUP, packet.getVid());
        if (info != null) { info.getMessageBuffer().save(packet); }

      	if (memberList == null || epList == null) {
      	  throw new 
      	    GroupException(gcomm_.EXP_GRP_NOGROUPINFO);
      	}
      }

      // The index into epList advances only for members other than this node. epList is therefore
      // read as the endpoints of the other members in member order. Members beyond the end of
      // epList are only logged.
      int index = 0;
      for(int i=0; i<memberList.size(); i++) {
        packet.receiverIndex = i;
        packet.receiverPosition = ((Address)memberList.elementAt(i)).getPosition();
        if(!isMyself((Address)memberList.elementAt(i))) {
          if(index < epList.size()) {
            EndPoint eppp = (EndPoint)epList.elementAt(index);
            if (eppp != null) {
              synchronized (eppp.lock) {
                try {
                  eppp.write(packet);
                  eppp.counter += packet.getSize();
                  if (eppp.counter >= CLEAN_INTERVAL) { eppp.reset(); eppp.counter = 0; }
                } catch(Exception e) {
                  if(logger_.isLoggable(Level.INFO)) {
                    logger_.log(Level.INFO, "Can't send msg from "
                               + ssep.addr + " to "
                               + eppp.addr + " :" + e); 
                  }
                }
              }//synch
            }
            ++index;
          }
          else {
            if(logger_.isLoggable(Level.FINEST)) {
              logger_.log(Level.FINEST, "Warning, no connection to "
                          + memberList.elementAt(i));
            }
          }
        } else {
	   gmRep = new GrpReplyInfo(this, viewRef);
        }
      } // for loop end
      if(logger_.isLoggable(Level.FINEST)) {
        logger_.log(Level.FINEST, "syncMulticastTotalOrderedMsg: " + packet 
                          + " in view:" + viewRef.getVid());
      } else if(logger_.isLoggable(Level.FINE)) {
        if (packet!=null) {
          logger_.log(Level.FINE, "syncMulticastTotalOrderedMsg: " 
                         + packet.getType() + " to view: " + viewRef.getVid());
        }
      }
    }finally {
        if (opened) {
          gmgr_.getLatestViewInfoRWLock(gmgr_.SYSTEM_GROUP).releaseReadLock();
        }  
    }
    return gmRep;
  }

// 
// Receiver method
//

    /*
     * register the receiving queue for GroupCommunication class.
     * Upper layer has to wait to get such a receiver for receiving msg.
     */
    void registerReceivingQueue(String groupName, MessageQueue q, Object ctx_) {
      receivingQList.put(groupName, q);
      // Only the context passed by the last registration is kept.
      ctx = ctx_;
    }

    /**
     * deregister the receiving queue for GroupCommunication class.
     */
    void deregisterReceivingQueue(String groupName, MessageQueue q) {
      receivingQList.remove(groupName);
    }

    /**
     * Remove origin address key if the ep is going to die.
     */
    void removeAddress(Address oa) {
      // Drops both the member and its endpoint. removeEndPoint below drops only the endpoint.
      if (oa != null) { 
        synchronized (addrList) {
          addrList.removeElement(oa); 
        }
        // prevent from the flood of socket exceptions
        endPointList.remove(oa);
      }
    }

    /**
     * Remove ep if it is going to die.
     */
    void removeEndPoint(Address oa) {
      if (oa != null) { endPointList.remove(oa); }
    }

    /**
     * Check if the given addr matches my address.
     */
    boolean isMyself(Address addr) { return ssep.addr.equals(addr); }

  /**
   * Set a new Address list.
   */
  synchronized void setAddrList(Vector newList) {
    // Replaces the list object itself. getAddrList below returns a copy.
    addrList = new Vector(newList);
  }

  /**
   * Return a snapshot copy of the group members.
   */
  synchronized Vector getAddrList() { return new Vector(addrList); }
    
    /**
     * Return endPointList
     */
    Hashtable getEndPointList() { return endPointList; }


    Address getLocalAddress() { return ssep.addr; }

    Address getCachedLocalNLAddress() { return localNLAddress; }

  boolean startNodeListener() {
    boolean success=false;
    synchronized (nodeListernerLock) { 
      if (nlistener == null) {
        // No listener is started after termination. One already running counts as success.
        if (!terminated){ success = nlinit(); }
      }// not started
      else { success = true; }
    }
    return success;
  }
    
  /**
   * Indicate whether the group communication layer has been fully initialized.
   */
  boolean isReady() { return !initializing; }
    
  /**
   * Indicate if the incoming connection has to be discarded due to 
   * 1. owner has finished contending for the coordinatorship 
   * 2. all the joined members have not finished registration
   */
  boolean isDiscardIncomingConnection() { return discardIncomingConnection_; }
    
  /**
   * Indicate if a unexpected termination of a node listener can be detected
   */
   boolean isNLDeathDetectable() { return s_config.isNLDeathDetected(); }

   /**
    * Add an election vote. Only a node that is participating
    * in a coordinator election adds a vote.
    */
   void addElectionVote(ElectionNotification vote) {
    synchronized (electionVotes) { 
      // A vote is dropped unless collecting is enabled, so stale votes do not build up outside an
      // election.
      if (enableColletingVotes == true) {
        electionVotes.addElement(vote); 
        electionVotes.notifyAll();
      }
    }
   }
   void clearElectionVoteBuffer() { 
     synchronized (electionVotes) { electionVotes.clear(); }
   }
   void toEnableCollectingVotes(boolean flag) {
     enableColletingVotes = flag;
   }
   ElectionNotification getACoordinatorVote() {
    ElectionNotification vote = null;
    synchronized (electionVotes) { 
      // Always waits up to the multicast interval or until notified. It then takes the oldest
      // vote, or returns null if none arrived.
      try { electionVotes.wait(s_config.getMulticastInterval()); } catch (InterruptedException ie) {}
      if (electionVotes.size() > 0) { 
        Object o = electionVotes.firstElement();
        if (o != null && o instanceof ElectionNotification) {
          vote = (ElectionNotification) o;
        }
        electionVotes.removeElementAt(0);
      }
    }
    return vote;
   }

  /**
   * Obtain the receiving thread group.
   */
  ThreadGroup getRTG() { return tg; }

  void resetCleanInterval(int iosize) {
    if (iosize <= 1) { return; }
    // Integer arithmetic. For iosize 5: 4096 / 4 = 1024, and 1024 * 1024 = 1048576. For iosize 2:
    // 4096 * 1024 = 4194304. The early return above keeps iosize - 1 from being zero.
    clean_interval_ = Math.round(4096/(iosize-1)) * 1024;
  }

  /**
   * Has the transport layer been completely terminated.
   */
  boolean getTerminated() { return terminated; }

  /**
   * Synchronize access to group-wide uid.
   */
  void setGUid(long uid) { synchronized (guid_lock) { g_uid = uid;} }
  long getGUid() { synchronized (guid_lock) { return g_uid; } }
  void incGUid() { synchronized (guid_lock) { ++g_uid; } }

  /**
   * Synchronize access to sequencer.
   */
  long getSequencer() { synchronized(seq_lock) { return sequencer; } }
  void setSequencer(long num) { synchronized(seq_lock) { sequencer = num; } }
  long incSequencer() { synchronized(seq_lock) { return ++sequencer;  } }

  /**
   * Synchronize access to global packet serial number.
   */
  long getPacketSerial(int t) {
    long result = 0;
    // Bit 1 takes precedence. It yields a rising positive serial starting at 1. Bit 2 alone yields
    // a falling negative serial starting at -1. Neither bit yields 0. The two series use separate
    // locks and can never collide.
    if ((t & Channel.ATOMIC) != 0) {
      synchronized(c_lock) { ++counter; result = counter; }
    }
    else if ((t & Channel.TOTAL) != 0)  {
      synchronized(to_lock) { --to_counter; result = to_counter; }
    }
    return result;
  }

    /**
     * Synchronize the access to the receivedTONumber
     */
    long getReceivedTONumber() {
        synchronized(ton_lock) { return receivedTONumber; }
    }
    void setReceivedTONumber(long newNumber) {
        synchronized(ton_lock) { receivedTONumber = newNumber; }
    }

  /**
   * Obtain the coordinatorship lock.
   */
  Object getCoordinatorLock() { return coordinator_lock; }

  /**
   * Obtain the membership lock.
   */
  Object getMemberLock() { return member_lock; }

  long getRecentReadOf(Address addr) {
    long recentReadCounter = 0;
    if (endPointList != null) {
      EndPoint ep = (EndPoint) endPointList.get(addr);                  
      if (ep != null) {
        if (ep.handler != null) { 
          recentReadCounter = ep.handler.getRecentReadCounter();
        } 
      }    
    }
    return recentReadCounter;
  }

  void resetRecentCounter() {
    if (endPointList == null) { 
      return; 
    }
    synchronized (endPointList) {
      Vector epList = new Vector(endPointList.values());
      for (int i = 0; i < epList.size(); i++) {
        EndPoint ep = (EndPoint) epList.elementAt(i);                  
        if (ep != null) {
          if (ep.handler != null) { 
            ep.handler.resetRecentReadCounter();
          } 
        }    
      }
    }
  }

  //
//when leaving the group, reset the recent read associated with 
// the member
//
void resetRecentCounter(Address addr) {
  if (endPointList != null) {      
    EndPoint ep = (EndPoint) endPointList.get(addr);                  
    if (ep != null) {
      if (ep.handler != null) { 
        ep.handler.resetRecentReadCounter();
      } 
    }    
  }
}

  long getJoinGroupAllowance() {
    // For example, a 5000 ms resolution timeout plus 4 × 60000 ms gives 245000 ms.
    return gcomm_.getGroupConfig().getResolutionTimeout() + s_timeout * 4;
  }

  long getViewUpdateAllowance() {
    // For example, a 5000 ms resolution timeout plus 2 × 60000 ms gives 125000 ms.
    return gcomm_.getGroupConfig().getResolutionTimeout() + s_timeout * 2;
  }

  synchronized void decNumberOfClosingReceiver() { --numOfClosingReceivers_; }
  synchronized void incNumberOfClosingReceiver() { ++numOfClosingReceivers_; }
  int getNumberOfClosingReceivers() {
    return numOfClosingReceivers_;
  }

  /**
   * Add a new Address (if not already) to the GroupConfig's discoverer list.
   */
  void updateDiscoveryList(Address nodeListener) {
    synchronized (s_config) {
      Vector vlist = s_config.getListenerList();
      if (!vlist.contains(nodeListener)) {
        vlist.addElement(nodeListener);
      }
    }
  }
  
  void waitForSender() {
    try {
      // Polls every 50 ms while the layer is ready and the sender is alive and busy.
      while (isReady() && sender != null && sender.isBusy() && sender.isAlive()) { 
        synchronized(sender) {
          sender.wait(50); 
        }
      }
    } catch (InterruptedException ingore) {}
  }
  
  /**
   * Signal to caller(s) that an attempt at registration is underway.
   */
  void resetRegistrationStatus() {
    synchronized (registrationLock_) { registrationCompleted_ = false; }
  }
    
  /** 
   * Signal to caller(s) that a registration attempt is complete.
   */
  void notifyRegistrationIsCompleted() {
    synchronized (registrationLock_) {
      registrationCompleted_ = true;
      registrationLock_.notifyAll();
    }
  }
    
  /**
   * Waits until a registration attempt has completed or the layer is ready.
   */
  void waitForRegister() {
    try {
      synchronized (registrationLock_) {
        // Returns once an attempt has completed or initialization has ended. The flag is polled
        // every 100 ms.
        while (!registrationCompleted_ && !isReady()) {
          registrationLock_.wait(100);
        }
      }
    } catch (InterruptedException exp) {
    }
  }
    
  /**
   * Signal to caller(s) (callers are nodes waiting for coordinator discovery)
   * that a view is available. Use boolean to distinguish the case where our
   * registration attempt is simply rejected.
   */
  boolean getRegistrationStatus() { return registrationStatus_; }

  /**
   * Set time on the coordinator side wishing to send notifications of new view
   */
  void setCoordinatorBeginTime(long start) { coordStartTime_ = start; }

   long[][] getIOCounters(boolean reset) {
    // The live array is returned, not a copy, whatever reset is.
    return counters;
   }

} /* end of class Transport */
