/*
 * Runs one thread per group-communication connection: it sets up the link, performs a registration
 * handshake, then reads packets and dispatches them by type until the link fails or the thread is
 * stopped. The constructor used picks the role: a known endpoint whose puller already exists
 * (OUTGOING_TO_COORD), an accepted socket that must answer REGISTER or REG_WITH_COORD (INCOMING),
 * or an outgoing connection that sends a registration packet and reports the result into a shared
 * table (OUTGOING). run() starts a PacketReceiver that reads the socket. It then takes packets
 * from it and applies each type to Transport and GroupManager state, holding coordinator, member
 * or view locks as it does. On a read failure the failure detector is signalled with the monitor
 * paused. Meanwhile a closing-receiver counter in Transport stays raised, and coordinator joins
 * wait for it to drop.
 */
package oracle.ias.cache.group;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.MessageQueue;

/**
 * Daemon thread bound to one EndPoint; type_ selects the setup path taken at the start of run(),
 * and work is cleared by stopit() to end the packet loop.
 */
class Receiver extends Thread {
  static final String LOGGER_NAME = "oracle.ias.cache.group.Receiver";
  private static Logger logger_ = Logger.getLogger(LOGGER_NAME);

  /**
   * Connection roles; OUTGOING_TO_COORD is the default and is kept by the EndPoint constructor,
   * the only role whose puller exists before run() begins.
   */
  static final int INCOMING = 0;
  static final int OUTGOING = 1;
  static final int OUTGOING_TO_COORD = 2;
  private int type_ = OUTGOING_TO_COORD;

  /**
   * Loop flag for run(), cleared by stopit(); after a read failure it also decides whether the
   * failure detector is told.
   */
  private boolean work = true;
  private EndPoint ep;
  private Socket acceptedSocket_;
  /**
   * Set when a TERM packet arrives, so the later disconnect is logged as graceful rather than as
   * an ungraceful failure.
   */
  private boolean gracefulClosed_;
  private transient GrpCommunication gcomm_;
  private transient Transport trans_;
  private Address remoteAddress_;
  private Packet registerPacket_;
  /**
   * Shared map from remote address to Boolean registration outcome, set only by the OUTGOING
   * constructor; run() writes the result and calls notifyAll on this map's monitor.
   */
  private Hashtable registrationStatus_;
  /**
   * Created in the EndPoint constructor, in init() or in register(); when it is null the packet
   * loop reads directly from ep instead.
   */
  private PacketReceiver puller_;

  public Receiver(GrpCommunication gcomm, Transport trans, EndPoint ep)
  {
    super(trans.getRTG(), "receiver");
    this.ep = ep;
    gcomm_ = gcomm;
    trans_ = trans;
    // The thread name shows the peer only when the endpoint already carries an address.
    if (ep != null && ep.addr != null)
      this.setName("EndPoint Receiver ["+ep.getShortName() +"]");
    
    this.setDaemon(true);  // Receiver is a daemon thread.
    // Created but not started here; run() starts it because puller_ is non-null for this role.
    puller_ = new PacketReceiver(ep,trans.getGroupManager());
  }

  /**
   * No EndPoint is built here; init(), called at the start of run(), wraps the socket, so that
   * setup runs on the receiver thread and its failure only ends this thread.
   */
  public Receiver(GrpCommunication gcomm, Transport trans, Socket socket) 
    throws GroupException, IOException
  {
    super(trans.getRTG(), "receiver");
    type_ = INCOMING;
    gcomm_ = gcomm;
    trans_ = trans;
    acceptedSocket_ = socket;
    
    this.setDaemon(true);  // Receiver is a daemon thread.
  }

  /**
   * For an outgoing registration nothing is connected yet: register() in run() opens the socket,
   * and status receives the outcome keyed by addr.
   */
  public Receiver(GrpCommunication gcomm, Transport trans,
                  Address addr, Packet rgstp, Hashtable status)
  {
    super(trans.getRTG(), "receiver");
    type_ = OUTGOING;
    gcomm_ = gcomm;
    trans_ = trans;
    remoteAddress_ = addr;
    registerPacket_  = rgstp;
    registrationStatus_ = status;
    
    this.setDaemon(true);  // Receiver is a daemon thread.
  }
  
  /**
   * Connects to addr, writes rgstp and blocks for one reply before publishing the endpoint in
   * endPointList and starting its puller, so the handshake reply is consumed before the puller
   * reads anything. Any IOException or GroupException propagates to run(), which records it as a
   * failed registration.
   */
  private void register(Address addr, Packet rgstp) 
    throws GroupException, IOException
  {
    if(logger_.isLoggable(Level.FINE)) logger_.log(Level.FINE, "Register at "+addr);

    // While createSocket blocks, the thread name shows the target ip:port; it is replaced by the
    // endpoint's short name once connected.
    this.setName("EndPoint Receiver [connecting to "+addr.ip+":"+addr.port+"]");
    Socket newSock = trans_.createSocket(addr.ip, addr.port);
    ep = new EndPoint(gcomm_, addr, newSock);
    if (ep != null && ep.addr != null)
      this.setName("EndPoint Receiver S["+ep.getShortName() +"]");
    // Zero disables the read timeout, so both the handshake read and later reads block until data
    // arrives or the socket closes.
    newSock.setSoTimeout(0); // no read timeout
    ep.write(rgstp);
    ep.read();  // reply is discarded
    // The endpoint is linked back to this thread before it becomes visible to others in
    // endPointList.
    ep.handler = this;
    trans_.endPointList.put(addr,ep);
    
    puller_ = new PacketReceiver(ep,trans_.getGroupManager());
    puller_.start();

    if(logger_.isLoggable(Level.FINE)) logger_.log(Level.FINE, "Added EndPoint Address: "+addr);
  }

  /**
   * Builds the endpoint from the accepted socket's peer IP and port; this address is provisional,
   * because run() replaces ep.addr with the source of the first registration packet. The puller is
   * created but left for the caller to start.
   */
  public void init() throws IOException, GroupException
  {
    Address addr = new Address(acceptedSocket_.getInetAddress(), acceptedSocket_.getPort());
    ep = new EndPoint(gcomm_, addr, acceptedSocket_);
    ep.handler = this;
    if (ep != null && ep.addr != null)
      this.setName("EndPoint Receiver C["+ep.getShortName() +"]");
    puller_ = new PacketReceiver(ep,trans_.getGroupManager());
  }

  /**
   * Reports a lost connection: counts this thread as closing while the failure detector is told,
   * then closes the endpoint. The counter is raised first and lowered in finally, so a coordinator
   * admitting a REG_WITH_COORD join in run() waits until this completes. Any Throwable is
   * swallowed, and the counter is still decremented.
   */
  void dispose(Exception e) {
    trans_.incNumberOfClosingReceiver();
    try {
      // Prefers the endpoint's address, else the address an outgoing registration tried, so the
      // log names the peer even when connect failed before ep existed.
      Address tmpaddr = remoteAddress_;
      if(ep != null) tmpaddr = ep.addr;

      if(gracefulClosed_ && logger_.isLoggable(Level.FINE))
        logger_.log(Level.FINE, "Gracefully disconnected from "+tmpaddr);
      else if(ep != null && !gracefulClosed_ && logger_.isLoggable(Level.FINE))
        logger_.log(Level.FINE, "Ungracefully disconnected from "+tmpaddr+", "+e);

      /* Signal the failure detector with the monitor paused. */
      synchronized (trans_.getCoordinatorLock()) {
        try {
          // getMonitor() is read separately in try and finally and checked for null each time;
          // reset() runs even when failureDetected throws.
          Monitor mtor = trans_.getMonitor();
          if (mtor != null) mtor.toPause();
          if (ep != null)
            trans_.getFailureDetector().failureDetected(ep.addr, trans_.getCoordinatorLock());
          else
            trans_.getFailureDetector().failureDetected(remoteAddress_, trans_.getCoordinatorLock());
        } finally {
          Monitor mtor = trans_.getMonitor();
          if (mtor != null) mtor.reset();
        }
      }
      ep.close();
    } catch (Throwable t) {
      return;
    } finally {
      trans_.decNumberOfClosingReceiver();
    }
  }

  // Sets up the endpoint of the accepted connection and starts its packet receiver.
  private void initCoordinatorEp() throws IOException, GroupException
  {
    this.init();
    puller_.start();
    return;
  }
  
  /**
   * Three phases: role-specific setup, the registration handshake, then the packet loop; after the
   * loop an endpoint still listed in endPointList is either disposed (puller terminated) or has
   * its address removed.
   */
  public void run() 
  {
    Packet packet = null;
    Exception save = null;
    GroupManager grpMgr = trans_.getGroupManager();

    // Only INCOMING needs setup here; a failed init ends the thread before any puller starts and
    // without telling the failure detector.
    switch (type_) {
      case INCOMING:
        try {
          init();
        }
        catch (Exception ex) {
          if(logger_.isLoggable(Level.SEVERE))
            logger_.log(Level.SEVERE, "Unable to establish incoming connection.", ex);
          return;
        }
        break;
      case OUTGOING:
      case OUTGOING_TO_COORD:
        break;
    }
    
    // For OUTGOING the puller does not exist yet; register() creates and starts it after the
    // handshake.
    if (puller_ != null) {  // either OUTGOING_TO_COORD or INCOMING
      puller_.start();
    }

    // registered ends true for every role except an OUTGOING whose register() threw; the finally
    // publishes it either way, so a thread waiting on registrationStatus_ is woken on success and
    // on failure.
    boolean registered = false;
    try {
      if (type_ == OUTGOING)
        register(remoteAddress_, registerPacket_);
      registered = true;
    }
    catch (Exception ex) { // IOException, GroupException
      save = ex;
      if(logger_.isLoggable(Level.FINER))
        logger_.log(Level.FINER, "Unable to connect to: "+remoteAddress_+", "+ex.getMessage());
    }
    finally {
      if (registrationStatus_ != null) {
        synchronized (registrationStatus_) {
          // report the registration result to the waiting thread
          registrationStatus_.put(remoteAddress_, registered);
          registrationStatus_.notifyAll();
        }
      }
    }

    // An OUTGOING receiver waits for the transport's overall registration; if that failed it exits
    // without disposing, otherwise a connect failure saved above goes to dispose() so the failure
    // detector hears of the unreachable address.
    if (type_ == OUTGOING) {
      trans_.waitForRegister();
      if (!trans_.getRegistrationStatus()) {
        if(logger_.isLoggable(Level.FINE))
          logger_.log(Level.FINE,"Abort outgoing registration "+ep+", receiver exits");
        return;
      }
      if (save != null) {
        dispose(save);
        return;
      }
      if (!trans_.getRegistrationStatus()) {
        if(logger_.isLoggable(Level.FINE))
          logger_.log(Level.FINE,"Abort outgoing connection "+ep+", receiver exits");
        return;
      }
    } else if (type_ == INCOMING) {
      /* We need to catch all exceptions such as
       * RuntimeException ... etc
       */
      try {
        // The first packet on an accepted connection decides its handling: REG_WITH_COORD is a
        // join request answered only by the coordinator, REGISTER is answered only by
        // non-coordinators, and anything else ends the thread.
        packet = puller_.waitForAPacket();
        if (packet.type == Packet.REG_WITH_COORD) {
          // only the coordinator adds the new member to the group
          if (!trans_.isMyself(trans_.getFailureDetector().getCoordinator())) {
            ep.close(false);
            return; // INCOMING thread will exit.
          }
          // From here the endpoint is keyed by the address the peer announced rather than the one
          // taken from the socket in init().
          ep.addr = packet.source;
          // we must wait until all pending closing receiver threads are removed
          // before anything can join the group
          long startTime = System.currentTimeMillis();
          long period = trans_.getJoinGroupAllowance();
          boolean stillClosing = true;
          do {
            if (trans_.getNumberOfClosingReceivers() != 0) {
              try {Thread.sleep(50);} catch(Exception ignore) {}
            } else stillClosing = false;
          } while (stillClosing && System.currentTimeMillis()-startTime <= period);
          // A lingering closing receiver refuses the join: the new connection is closed without
          // any reply.
          if (stillClosing) {
            if(logger_.isLoggable(Level.SEVERE))
              logger_.log(Level.SEVERE,
                "There are "+trans_.getNumberOfClosingReceivers()+" stale receivers. ");
            ep.close(false);
            return;
          }
          trans_.waitForRegister();
          // dup starts true, so the first pass never adds; each pass sleeps 50 ms and rereads the
          // current system view, and only when ep.addr is missing from a non-empty member list and
          // from endPointList is it added. With a null or empty list dup keeps its previous value.
          // At most 10001 passes run, about 500 seconds of sleeps, before the duplicate is logged.
          boolean dup = true;
          boolean added = false;
          int cnt = 0;
          do { // retry until the address is neither registered nor in the current view
            if (!trans_.endPointList.containsKey(ep.addr) && !dup) {
              // add this endpoint to the group
              trans_.endPointList.put(ep.addr,ep);
              int position = 0;
              View v = null;
              Packet reply = null;
              // Under the coordinator lock and the address list's monitor the new member gets the
              // first free slot, the incremented group uid and a join timestamp, and is appended
              // to addrList, so joins handled here assign slot and uid one at a time.
              synchronized (trans_.getCoordinatorLock()) {
                synchronized (trans_.getAddrList()) {
                  position = trans_.findEmptySlot(trans_.getAddrList());
                  ep.addr.setPosition(position);
                  trans_.incGUid();
                  ep.addr.setUid(trans_.getGUid());
                  ep.addr.setTimeStamp(System.currentTimeMillis());
                  trans_.addrList.addElement(ep.addr);
                  v = trans_.getGroupManager().currentAddrList(GroupManager.SYSTEM_GROUP);
                }
                // Send the Coordinator's View to just joined Member.
                if (v != null) {
                  // NEW_VIEW carries the system group's current address list and ACK is used when
                  // none exists; both are sent from trans_.ssep's address to the announced source.
                  reply = new Packet(Packet.NEW_VIEW, 0, trans_.ssep.addr, packet.source, v, 0L);
                } else {
                  reply = new Packet(Packet.ACK, 0, trans_.ssep.addr, packet.source, null, 0L);
                }
              }
              // The reply is sent outside the coordinator lock, after the member is already in
              // addrList and endPointList.
              trans_.send(reply);
              if(logger_.isLoggable(Level.FINEST))
                logger_.log(Level.FINEST,
                  "Reply REG_WITH_COORD message to "+packet.source.toString(true)+". "+
                  "View: "+v);
              added = true;
              break;
            }
            cnt++;
            try {Thread.sleep(50);} catch(Exception ignore) {}
            // The read lock is held only while fetching the ViewInfo reference; the view and its
            // members are read after release.
            trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
            ViewInfo vInfo = trans_.getGroupManager().getCurrentViewInfo(GroupManager.SYSTEM_GROUP);
            trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
            View view = vInfo.getView();
            if (view != null) {
              Vector tmp = view.getMembers();
              if (tmp != null && tmp.size() > 0) {
                dup = tmp.contains(ep.addr);
              }
            }
          } while (cnt <= 10000);
          if (!added) {
            if(logger_.isLoggable(Level.SEVERE))
              logger_.log(Level.SEVERE, "Duplicate EndPoint: " + ep);
            ep.close(false);
            return;
          }
        } else if (packet.type == Packet.REGISTER) { // a new member wants to be added.
          // A coordinator does not answer REGISTER and the thread returns here without replying.
          if (trans_.isMyself(trans_.getFailureDetector().getCoordinator()) == true) {
            return; // INCOMING thread will exit.
          }
          ep.addr = packet.source;
          // Non-coordinators list the peer under its announced address and acknowledge it, writing
          // the ACK while holding ep.lock; afterwards the thread waits for the transport's
          // registration result and exits without processing packets if it failed.
          trans_.endPointList.put(ep.addr,ep);
          packet = new Packet(Packet.ACK, 0, trans_.ssep.addr, packet.source, null, 0L);
          synchronized (ep.lock) {
            ep.write(packet);
          }
          trans_.waitForRegister();
          if (!trans_.getRegistrationStatus()) {
            if(logger_.isLoggable(Level.FINE))
              logger_.log(Level.FINE,"Abort incoming connection "+ep+", receiver exits.");
            return; // INCOMING thread will exit.
          }
        } else {
          if(logger_.isLoggable(Level.SEVERE))
            logger_.log(Level.SEVERE, "Unknown PACKET. Got packet: "+packet);
          return; // receiver will exit.
        }
      }
      catch (Exception ex) {
        // A failure after a REG_WITH_COORD packet goes through dispose() so the failure detector
        // learns of it; otherwise the address is withdrawn from addrList and endPointList and the
        // endpoint closed with false.
        if(logger_.isLoggable(Level.FINE))
          logger_.log(Level.FINE, "Can't reply REGISTER message to "+ep.addr, ex);
        if (packet != null && packet.type == Packet.REG_WITH_COORD) {
          dispose(ex);
        } else {
          trans_.addrList.removeElement(ep.addr);
          trans_.endPointList.remove(ep.addr);
          ep.close(false);
        }
        return;
      }
    }

    if(logger_.isLoggable(Level.FINEST)) logger_.log(Level.FINEST, "Ready to process packets");

    while (work) { /* process packet loop */

      //----- Read Packet -----
      try {
        if (puller_ != null){
          packet = puller_.waitForAPacket();
          
          //fast dispatching - admission control
          if (packet != null && ( 
               (packet.type == Packet.USER_MSG) || (packet.type == Packet.DELIVER)
               || (packet.type == Packet.PING_ACK) || (packet.type == Packet.PING)
               || (packet.type == Packet.FLUSH) || (packet.type == Packet.FORWARD)
            )
          ) {
            // give the group manager a few chances to admit this endpoint
            int k = 0;
            do{
              if (grpMgr.shouldProcess(ep)) break;
              k++;
              Thread.yield();
            } while (k < 5);
          }
          
        } else
          packet = ep.read();
        
        // A null packet means the connection ended; throwing here routes it through the same
        // cleanup as a read error. fromMyself compares the source with the local address and is
        // what deliver() checks for total-order self-delivery.
        if (packet == null) 
          throw new GroupException(GrpCommunication.EXP_GRP_CON_TERMINATED);
        else 
          packet.fromMyself = trans_.getLocalAddress().equals(packet.source);
        if(logger_.isLoggable(Level.FINEST)) logger_.log(Level.FINEST, "Received: "+packet);
      } catch (Throwable ex) {
        // Either Read Packet has a problem, or we are already in an
        // error-closed manner.
        if (logger_.isLoggable(Level.FINEST))
          logger_.log(Level.FINEST,
            "Receiver clean up. ready="+gcomm_.isReady()+
            ", work="+work, ex);

        // The closing-receiver counter is raised before cleanup and lowered in finally so joins
        // wait for it. The failure detector is told only while gcomm_ is ready, work is still set
        // and the transport is ready; a receiver stopped through stopit() just closes its
        // endpoint.
        trans_.incNumberOfClosingReceiver();
        try {
          if (gcomm_.isReady() && work) {
            Address tmpaddr = this.remoteAddress_;
            if (ep != null) tmpaddr = ep.addr;
            if (gracefulClosed_ && logger_.isLoggable(Level.INFO)) {
              logger_.log(Level.INFO, "Gracefully disconnected from "+tmpaddr);
            } else if (ep != null && !gracefulClosed_ && logger_.isLoggable(Level.FINE)) {
              logger_.log(Level.FINE, "Ungracefully disconnected from "+tmpaddr+", "+ex);
            }
            synchronized (trans_.getCoordinatorLock()) {
              /* Signal the failure detector with the monitor paused. */
              try {
                trans_.getMonitor().toPause();
                if(trans_.isReady()) {//still good
                  if (ep != null) trans_.getFailureDetector().failureDetected(ep.addr, trans_.getCoordinatorLock());
                  else trans_.getFailureDetector().failureDetected(remoteAddress_, trans_.getCoordinatorLock());
                }
              } finally {trans_.getMonitor().reset();}
            } // sync (ccl_)
          } // if(gcomm_.isReady() && work)
          ep.close();
        } catch (Throwable e) { // ensure close() will not throw out.
          if (logger_.isLoggable(Level.FINEST))
            logger_.log(Level.FINEST, "Internal receiver error", e);
        } finally {
          trans_.decNumberOfClosingReceiver();
        }
        // Any read failure ends the loop; the check after the loop then chooses between dispose()
        // and removeAddress().
        break; // break from the process loop.
      }
      
      //----- Process Packet -----
      try {
        switch (packet.type) {
          // Adopts the coordinator's view under the member lock with the monitor paused: the
          // address list is replaced, the local uid counter is raised so it is never below the
          // last member's uid, then the view is installed and flushed. A cleared coordinator bit
          // is logged but the view is still applied.
          case Packet.NEW_VIEW:      // new view
            synchronized (trans_.getMemberLock()) {
              try {
                trans_.getMonitor().toPause();
                Vector coordinatorAddrList = null;
                coordinatorAddrList = ((View)packet.message).getMembers();
                int cid = ((View)packet.message).getCid();
                boolean b = ((View)packet.message).getBitMap().testBit(cid);
                if (b == false && logger_.isLoggable(Level.SEVERE))
                  logger_.log(Level.SEVERE, "Invalid coordinator index. View: "+ ((View)packet.message));
                trans_.setAddrList(coordinatorAddrList);
                Address a = (Address)coordinatorAddrList.lastElement();
                if (a.getUid() > trans_.getGUid()) trans_.setGUid(a.getUid());
                trans_.getGroupManager().setView((View)packet.message);
                trans_.getGroupManager().flush(packet);
              }
              catch (Exception e) {
                if (!trans_.terminated && logger_.isLoggable(Level.SEVERE))
                  logger_.log(Level.SEVERE, "Can't handle a NEW_VIEW message. Got packet: "+packet, e);
              }
              finally {
                trans_.getMonitor().reset();
              }
            }
            break;
          // Joining the system group runs under the coordinator lock; failures are logged only at
          // FINE.
          case Packet.READY:      // join of the system group
            synchronized (trans_.getCoordinatorLock()) {
              try {
                trans_.getGroupManager().joinGroup(GroupManager.SYSTEM_GROUP, packet);
              }
              catch (Exception ex) {
                if(logger_.isLoggable(Level.FINE))
                  logger_.log(Level.FINE, "Can't reply READY message to "+ep.addr, ex);
              }
            }
            break;
          // A ping marks liveness, then the message buffer of the ping's own view is pruned with
          // the sender's receipt tracker and updated; the reply is a PING_ACK carrying this
          // member's receive vector and received total-order number.
          case Packet.PING:     // ping
            try {
              trans_.getMonitor().gotPinged();
              ViewInfo view = trans_.getGroupManager().getViewInfo(GroupManager.SYSTEM_GROUP,packet.getVid());
              if (view != null) {
                MessageBuffer buffer = view.getMessageBuffer();
                if (buffer != null) {
                  long[] l = (long[])packet.getReceiptTracker();
                  buffer.cleanup(l);
                  buffer.update(packet);
                }
              }
              Packet packetb = new Packet(Packet.PING_ACK, 0,
                trans_.getLocalAddress(),(Address) packet.getSourceAddress(), null, 0L);
              // The PING_ACK uses the current view's buffer, which can differ from the buffer of
              // the ping's view updated above.
              trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
              ViewInfo vi =
                trans_.getGroupManager().getCurrentViewInfo(GroupManager.SYSTEM_GROUP);
              trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
              packetb.setReceiveArray(
                ((vi.getMessageBuffer()).getReceiveVector()));
              packetb.setReceivedTONumber(trans_.getReceivedTONumber());
              trans_.send(packetb);
            }
            catch (Exception ex) {
              if (!trans_.terminated && logger_.isLoggable(Level.SEVERE))
                logger_.log(Level.SEVERE, "Unable to handle PING request. Got packet: "+packet, ex);
            }
            catch (Error err) { // e.g. OutOfMemory Error
              if(logger_.isLoggable(Level.SEVERE))
                logger_.log(Level.SEVERE, "Ping error", err);
            }
            break;
          // Records the reply with the monitor, then merges the sender's receipt tracker into the
          // buffer of the packet's view at the sender's index.
          case Packet.PING_ACK:     // ping reply
            try {
              trans_.getMonitor().gotReply((Address)packet.getSourceAddress());
              ViewInfo view = trans_.getGroupManager().getViewInfo(GroupManager.SYSTEM_GROUP,packet.getVid());
              if (view != null) {
                MessageBuffer buffer = view.getMessageBuffer();
                if (buffer != null) {
                  long[] l = (long[])packet.getReceiptTracker();
                  buffer.update(l, packet.getSenderIndex());
                  buffer.update(packet);
                }
              }
            }
            catch (Exception ex) {
              if(logger_.isLoggable(Level.SEVERE))
                logger_.log(Level.SEVERE, "Ping_ACK exception", ex);
            }
            break;
          // The forwarded inner packet is delivered if it belongs to the current view, held in a
          // later view's buffer if its view id is ahead, and dropped if behind; a later view
          // without a buffer raises an exception that is only logged.
          case Packet.FORWARD:     // forwarded packet
            try {
              trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
              ViewInfo vi = trans_.getGroupManager().getCurrentViewInfo(GroupManager.SYSTEM_GROUP);
              trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
              View v = vi.getView();
              MessageBuffer buffer = vi.getMessageBuffer();
              Packet grpPkt = (Packet)packet.getMessage();
              if (grpPkt.getVid() == v.getVid()) {
                deliver(gcomm_, trans_, grpPkt, buffer);
              }
              else if (grpPkt.getVid() > v.getVid()) {
                vi = trans_.getGroupManager().getViewInfo(GroupManager.SYSTEM_GROUP,grpPkt.getVid());
                buffer = vi.getMessageBuffer();
                if (buffer != null) buffer.hold(grpPkt);
                else {
                  throw new GroupException(
                    GrpCommunication.EXP_GRP_INTERNAL + GrpCommunication.EXP_GRP_VIEWINFOEMPTY
                  );
                }
              }
              /* Else -- discard */
            }
            catch (Exception ex) {
              if(logger_.isLoggable(Level.SEVERE))
                logger_.log(Level.SEVERE, "Unable to forward packet: " + packet, ex);
            }
            break;
          // Like FORWARD, except any non-current view id, older or newer, is held in that view's
          // buffer as long as its ViewInfo still exists.
          case Packet.DELIVER:     // deliver request
            try {
              Packet grpPkt = (Packet)packet.getMessage();
              trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
              ViewInfo vi = trans_.getGroupManager().getCurrentViewInfo(GroupManager.SYSTEM_GROUP);
              trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
              View v = vi.getView();
              MessageBuffer buffer = vi.getMessageBuffer();
              if (grpPkt.getVid() == v.getVid()) {
                deliver(gcomm_, trans_, grpPkt, buffer);
              } else {
                vi = trans_.getGroupManager().getViewInfo(GroupManager.SYSTEM_GROUP,grpPkt.getVid());
                if (vi != null) {
                  buffer = vi.getMessageBuffer();
                  buffer.hold(grpPkt);
                }
              }
            }
            catch (Exception ex) {
              if(logger_.isLoggable(Level.SEVERE))
                logger_.log(Level.SEVERE,
                  "Unable to handle DELIVER request. Got packet: "+packet, ex);
            }
            break;
          // The end of flush is applied only when it names the latest view id; e.g. latest view 7
          // with packet vid 6 does nothing. The break on a null view leaves the switch from inside
          // the synchronized block, which releases the coordinator lock.
          case Packet.FLUSH:     // end of flush
            {
              int vid = 0;
              int pvid = 0;
              synchronized (trans_.getCoordinatorLock()) {
                try {
                  trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
                  View v = trans_.getGroupManager().getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView();
                  trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
                  if (v == null) break;
                  vid = v.getVid();
                  pvid = packet.getVid();
                  if (pvid == vid) {
                    trans_.getGroupManager().endFlush(this,packet);
                  }
                }
                catch (Exception ex) {
                  if(logger_.isLoggable(Level.SEVERE))
                    logger_.log(Level.SEVERE,
                      "Unable to flush view from: "+pvid+" to "+vid, ex);
                }
              }
            }
            break;
          // Calls updateView for the system group under the member lock, the same lock NEW_VIEW
          // holds.
          case Packet.FLUSHOVER:     // flush over
            synchronized (trans_.getMemberLock()) {
              try {
                trans_.getGroupManager().updateView(GroupManager.SYSTEM_GROUP);
              }
              catch (Exception ex) {
                if (!trans_.terminated && logger_.isLoggable(Level.SEVERE))
                  logger_.log(Level.SEVERE,
                    "Unable to handle FLUSHOVER request: "+packet, ex);
              }
            }
            break;
          case Packet.USER_MSG:     // user message
            {
              if (packet.getMessage() instanceof TestCommand) {
                TestCommand cmd = (TestCommand) packet.getMessage();
                // test commands addressed to this member are not delivered
                if (cmd.getTarget() instanceof String || trans_.isMyself((Address) cmd.getTarget())) {
                  switch (cmd.getAction()) {
                    default:
                      continue;
                  }
                }
              }
              // Point-to-point messages skip view ordering: they are queued at once, and the
              // view's buffer only records the total-order number when one is set, that is, not
              // -1.
              if (packet.destination instanceof Address) { // point to point
                process(gcomm_, trans_, packet);
                try {
                  ViewInfo vi = trans_.getGroupManager().getViewInfo(GroupManager.SYSTEM_GROUP, packet.getVid());
                  if (vi != null && vi.getView() != null) {
                    MessageBuffer buffer = vi.getMessageBuffer();
                    if (packet.getReceivedTONumber() != -1)
                      buffer.update(packet);
                  }
                }
                catch (Exception ex) {
                  if(logger_.isLoggable(Level.SEVERE))
                    logger_.log(Level.SEVERE,
                      "Internal Error: Can't process USER MSG from "+packet.source.toString(true), ex);
                }
                break;
              }
              // Multicast handling holds the deliver read lock for the whole step, while the
              // view-info read lock is dropped once view and buffer are read; the flags let
              // finally release only what is still held, including after the break on a null view.
              boolean deliverLocked = false;
              boolean infoLocked = false;
              try {
                trans_.getGroupManager().getDeliverRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
                deliverLocked = true;
                trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
                infoLocked = true;
                ViewInfo vi = trans_.getGroupManager().getCurrentViewInfo(GroupManager.SYSTEM_GROUP);
                View v = vi.getView();
                MessageBuffer buffer = vi.getMessageBuffer();
                if (infoLocked) {
                  trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
                  infoLocked = false;
                }
                if (v == null) break;
                // The local sequencer keeps the highest sequence number seen: at 41, a packet
                // numbered 45 raises it to 45 while 40 leaves it.
                if(packet.getSequenceNumber() > trans_.getSequencer()){
                  trans_.setSequencer(packet.getSequenceNumber());
                }
                // Newer-view messages are held for that view, older-view ones are queued only when
                // their serial number is 0, and same-view ones update receipt state before going
                // through deliver(), which skips duplicates.
                if (packet.getVid() > v.getVid()) {
                  // hold the message for the coming view
                  vi = trans_.getGroupManager().getViewInfo(GroupManager.SYSTEM_GROUP,packet.getVid());
                  if (vi != null) {
                    buffer = vi.getMessageBuffer();
                    if (logger_.isLoggable(Level.FINEST))
                      logger_.log(Level.FINEST, "Holding message: "+packet+", for current view: "+v.getVid());
                    if (buffer != null) buffer.hold(packet);
                  } //else -- discard this packet
                } else if (packet.getVid() < v.getVid()) {
                  if (packet.getSerialNumber() == 0) {
                    process(gcomm_, trans_, packet);
                  }
                } else { // same view
                  try {
                    long[] l = (long[])packet.getReceiptTracker();
                    if (l != null) {
                      buffer.update(l, packet.getSenderIndex()); //and sender index
                    }
                    if (packet.getReceivedTONumber() != -1)
                      buffer.update(packet); // record incoming total-order message here
                    deliver(gcomm_, trans_, packet, buffer);
                  } catch (Exception ex) {
                    if(logger_.isLoggable(Level.SEVERE))
                      logger_.log(Level.SEVERE, "User Message Exception:", ex);
                  }
                }
              }
              catch (Exception ex) {
                if(logger_.isLoggable(Level.SEVERE))
                  logger_.log(Level.SEVERE, "Internal Error: Can't process USER MSG.", ex);
              }
              finally {
                if (infoLocked) {
                  trans_.getGroupManager().getCurrentViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
                }
                if (deliverLocked) {
                  trans_.getGroupManager().getDeliverRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
                }
              }
            }
            break;
          // Marks the coming disconnect as graceful and closes the endpoint under the coordinator
          // lock; the loop itself ends only when a later read fails or work is cleared.
          case Packet.TERM:     // termination
            gracefulClosed_ = true;
            synchronized (trans_.getCoordinatorLock()) {
              try {
                ep.close(true);
              }
              catch (Exception ex) {
                if(logger_.isLoggable(Level.SEVERE))
                  logger_.log(Level.SEVERE, "Can't handle TERM system message.", ex);
              }
            }
            break;
          case Packet.ACK:  // Late connection from a member.
            if(logger_.isLoggable(Level.INFO))
              logger_.log(Level.INFO, "Late connection establishment at "+ep.addr);
            break;
          // A KILL naming this member shuts down group communication; naming another member it
          // closes that member's listed endpoint, and an address not in the list is ignored.
          case Packet.KILL:     // kill
            {
              Address addr = (Address) packet.message;
              if (addr != null) {
                if (trans_.isMyself(addr)) {
                  if(logger_.isLoggable(Level.SEVERE))
                    logger_.log(Level.SEVERE, "Got KILL Message from "+packet.source+
                      ", shutting down group communication layer.");
                  gcomm_.term();
                } else {
                  EndPoint epb = (EndPoint) trans_.getEndPointList().get(addr);
                  if (epb != null) {
                    epb.close(true);
                  }
                }
              } else {
                if(logger_.isLoggable(Level.SEVERE))
                  logger_.log(Level.SEVERE, "Invalid KILL message "+packet);
              }
            }
            break;
          default:
            if(logger_.isLoggable(Level.SEVERE))
              logger_.log(Level.SEVERE, "Unknown PACKET. Got packet: "+packet);
            break;
        } // end switch
      } // try
      catch (Throwable x) { // catching Errors too avoiding loop
        if(logger_.isLoggable(Level.WARNING))
          logger_.log(Level.WARNING,
            "Discard unexpected packet: "+packet);
      }
    } // while (work)

    // If the endpoint is still listed after the loop, a terminated puller sends it through
    // dispose() so the failure is reported; otherwise only its address is removed.
    if (ep != null && trans_.endPointList.containsValue(ep) == true) {

      if (puller_ != null && puller_.isTerminated()) {
        dispose(new GroupException("Connection close"));
      } else {
        trans_.removeAddress(ep.addr);
      }
    }
    if(logger_.isLoggable(Level.FINEST))
      logger_.log(Level.FINEST, ""+this+" exited. work="+work);
  }

  /**
   * Called from another thread; clearing work ends the loop after the current packet, and
   * terminating the puller is also what the post-loop isTerminated() check in run() sees.
   */
  void stopit() { 
    work = false;
    if(puller_ != null) puller_.terminate();
  }

  void resetRecentReadCounter() {
    // Read counters come from the puller; before it exists, reset does nothing and
    // getRecentReadCounter reports 0.
    if (puller_ != null) puller_.resetRecentReadCounter();
  }
  
  long getRecentReadCounter() {
    long counter = 0L;
    if (puller_ != null) counter = puller_.getRecentReadCounter();
    return counter;
  }

  // Delivers a packet unless the buffer has already delivered it.
  static void deliver(
    GrpCommunication gcomm, Transport trans, Packet p, MessageBuffer buffer)
  {
    // Three cases: an own total-order packet that already has a sequence number is queued and then
    // replaces the buffered copy; an unnumbered total-order packet is passed to
    // multicastTotalOrderedMsg and queued while holding the transport's monitor; anything else is
    // queued and marked delivered. Exceptions are logged, never thrown to the caller.
    try {
      // Delivered before?
      if (buffer != null && buffer.hasDelivered(p)) return;

      // Total Ordered Message
      if (p.isTotal() && p.isFromMyself() && (p.getSequenceNumber() != -1)) {
        process(gcomm, trans, p); // so that self-delivery can happen
        if (buffer != null) {
          buffer.delivered(p);
          buffer.replace(p); // replace received
        }
        return;
      } else if (p.isTotal() && p.getSequenceNumber() == -1) {
        // total-ordered message without a sequence number yet
        synchronized (trans) { // numbering, sending and delivering here make one step
          // A non-coordinator reaching this branch only logs a warning and still multicasts the
          // packet.
          if (!trans.isMyself(trans.getFailureDetector().getCoordinator())) {
            if(logger_.isLoggable(Level.WARNING)) {
              logger_.log(Level.WARNING, "come back.");
              if(p != null) logger_.log(Level.WARNING, p.toString());
            }
          }
          trans.multicastTotalOrderedMsg(p);
          process(gcomm, trans, p); // so that self-delivery can happen, and others
          if (buffer != null) buffer.delivered(p);
        }
      } else {
        process(gcomm, trans, p);
        if (buffer != null) buffer.delivered(p);
      }
      if (logger_.isLoggable(Level.FINEST))
        logger_.log(Level.FINEST, "Delivered packet: "+p+", to "+buffer);
    } catch (Exception e) {
      if(logger_.isLoggable(Level.SEVERE))
        logger_.log(Level.SEVERE, "Deliver Error.", e);
    }
    return;
  }

  /* Process of putting the packet in the receiving Q */
  static void process(GrpCommunication gcomm, Transport trans, Packet p)
  {
    // A node-cast packet is queued only when its source IP equals the local IP, else dropped
    // silently; each MessageQueue in receivingQList gets its own GroupMessage wrapping the same
    // packet, enqueued with trans.ctx.
    if (p.getNodeCast()) { /* handling point to point */
      Address source = (Address) p.getSourceAddress();
      Address local = trans.getLocalAddress();
      if(!source.ip.equals(local.ip)) return;
    }
    Enumeration en = trans.receivingQList.elements();
    while (en.hasMoreElements()) {
      ((MessageQueue) en.nextElement()).enqueue(new GroupMessage(0, p), trans.ctx);
    }
    if(logger_.isLoggable(Level.FINEST))
      logger_.log(Level.FINEST, "Processed packet: "+p);
  }

}
