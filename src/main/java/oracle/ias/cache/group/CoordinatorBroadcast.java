/*
 * Runs a daemon thread that keeps announcing this member's election notification until shutdown, a
 * failed multicast send, the end time passing, or the transport's NL no longer being started. In
 * multicast mode the notification is serialized once into msg_ and each round sends it as one
 * datagram. In unicast mode each round starts a Unicaster for every listed address not yet in the
 * voted vector. Rounds are spaced by a wait on waiter_, which shutdown() and confirmNominee()
 * notify to cut the wait short.
 */
package oracle.ias.cache.group;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;

/**
 * CoordinatorBroadcast class.
 *
**/
class CoordinatorBroadcast extends Thread
{
    static final String LOGGER_NAME = "oracle.ias.cache.group.CoordinatorBroadcast";
    
    /**
     * Set only by shutdown(); run checks it before each round and between unicast addresses.
     */
    private boolean terminate_ = false;
    
    private Address myAddress_ = null;
    private InetAddress multicastAddr_ = null;
    private long interval_ = 0L;
    /**
     * Kept separate from the object lock, so run's wait between rounds does not hold the lock that
     * confirmNominee and shutdown(long) need.
     */
    private Object waiter_ = new Object();
    private int port_;
    private MulticastSocket ms_ = null;
    
    private byte[] msg_ = null;
    private ElectionNotification elec_ = null;
    
    private long endtime_ = 0L;
    private boolean useMulticast_ = false;
    private Address[] nlAddrs_ = null;
    private GrpCommunication gcomm_ = null;
    private Transport trans_ = null;
    
    /* Life time of the thread. */
    static final long DEFAULT_LIFETIME = 360000*10;   // 1 hour
    
    private Logger logger_ = Logger.getLogger(LOGGER_NAME);
    
    /**
     * create group , with elected coordinator
     * @param gcomm_
     * @param trans_
     * @param multicastAddress
     * @param port_
     * @param myAddress_
     * @param interval_
     * @param confirmed
     **/
    CoordinatorBroadcast(GrpCommunication gcomm_, Transport trans_, String multicastAddress, 
			 int port_, Address myAddress_, long interval_,
			 boolean confirmed) throws GroupException {
	this.gcomm_ = gcomm_;
	this.trans_ = trans_;
	useMulticast_ = true;
	
	
	this.myAddress_ = myAddress_;
	this.interval_ = interval_;
	this.port_ = port_;
	
	try {
	    multicastAddr_ = InetAddress.getByName(multicastAddress);
	    ms_ = new MulticastSocket(this.port_);
	    ms_.setTimeToLive(1);  // Only send within subnet
	    ms_.joinGroup(multicastAddr_);
	    msg_ = objectToByte(new ElectionNotification(this.myAddress_, confirmed));
	} catch (Exception e) {
	    // The socket may already be open when a later step, such as joining the group or
	    // serializing, throws, so it is closed before rethrowing.
	    if (ms_ != null) ms_.close();
	    throw new GroupException("Unable to broadcast coordinator availability" ,e);
	}
	// With DEFAULT_LIFETIME of 3,600,000 ms, broadcasting stops after the first round that ends an
	// hour or more after construction.
	endtime_ = DEFAULT_LIFETIME+System.currentTimeMillis();
	this.setName("Coordinator Election Broadcaster at ["+
		     multicastAddr_.getHostAddress()+ ":" + this.port_ + "]");
	this.setDaemon(true);
    }
    
    /**
     * create group , with elected coordinator
     * @param gcomm_
     * @param trans_
     * @param nlAddrs
     * @param myAddress_
     * @param interval_
     * @param confirmed
     **/
    CoordinatorBroadcast(GrpCommunication gcomm_, Transport trans_, Address[] nlAddrs, 
			 Address myAddress_, long interval_, boolean confirmed) throws GroupException {
	this.gcomm_ = gcomm_;
	this.trans_ = trans_;
	useMulticast_ = false;
	
	
	this.myAddress_ = myAddress_;
	this.interval_ = interval_;
	nlAddrs_ = nlAddrs;
	
	try {
	    elec_ = new ElectionNotification(this.myAddress_, confirmed);
	} catch (Exception e) {
	    throw new GroupException("Unable to broadcast coordinator availability" ,e);
	}
	endtime_ = DEFAULT_LIFETIME+System.currentTimeMillis();
	this.setName("Coordinator Election Broadcaster");
	this.setDaemon(true);
    }
    
    /**
     * get multicast socket
     * 
     **/
    MulticastSocket getMulticastSocket() {
	return ms_;
    }
    
    /**
     * shut down
     * 
     **/
    void shutdown() {
	// The flag is set before the notify, so the woken loop exits at its next check. Closing the
	// socket makes a send in progress throw, which also ends the loop.
	terminate_ = true;
	synchronized (waiter_) {
	    waiter_.notifyAll();
	}
	if (ms_ != null) 
	    try {ms_.close();} catch (Exception e) {}
    }

    /** shut down
     * 
     * @param delay
     **/
    synchronized void shutdown(long delay) {
	// Only moves the deadline. For example, a delay of 2000 with an interval of 300 leaves roughly
	// seven more rounds.
	endtime_ = System.currentTimeMillis()+delay;
    }
    
    /**
     * object to byte
     * 
     * @exception IOException
     **/
    private byte[] objectToByte(Object obj) throws IOException {
	ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream(0);
	ObjectOutputStream outStream; 
	outStream = new ObjectOutputStream(byteArrayOutput);
	outStream.writeObject(obj);
	return byteArrayOutput.toByteArray();
    }
    
    /**
     * confirm nominee
     * 
     **/
    synchronized void confirmNominee() {
	try {
	    elec_ = new ElectionNotification(myAddress_, true);
	    // Unicast mode reads elec_ directly, so only the multicast bytes need rebuilding. Holding
	    // the object lock keeps the swap out of a round in progress.
	    if (useMulticast_) 
		msg_ = objectToByte(elec_);
	    synchronized (waiter_) {
		waiter_.notifyAll();
	    }
	} catch (IOException e) {
	}	
    }
    
    /**
     * to implement thread 
     * 
     **/	
    public void run() {
	// Records each address already given a Unicaster, so each address is contacted at most once
	// per run. The same vector is the monitor for the final wait.
	Vector voted = new Vector();

	if (logger_.isLoggable(Level.INFO))
	    logger_.log(Level.INFO, getName()+" is started.");
	while (!terminate_ && trans_.isNLStarted()) {
	    synchronized (this) {
		if (useMulticast_) {
		    DatagramPacket dp = new DatagramPacket(msg_, msg_.length, multicastAddr_, port_);
		    try {
			ms_.send(dp);
			if (logger_.isLoggable(Level.FINEST)) {
			    logger_.log(Level.FINEST, "Broadcast election vote:"+elec_+	
					" to multicast address:"+ms_);
			}
		    } catch (IOException e) {
			if (logger_.isLoggable(Level.FINEST)) {
			    logger_.log(Level.FINEST, "Failed to broadcast election vote:"+elec_+
					" to multicast address:"+ms_);
			}
			// A failed multicast send ends broadcasting with no retry.
			break;
		    }
		} else {
		    for (int i = 0; i < nlAddrs_.length && !terminate_; i++) {
			Address addr = nlAddrs_[i];
			// The local NL address is skipped only while the NL is started.
			if (addr.equals(trans_.getCachedLocalNLAddress()) &&
			    trans_.isNLStarted())                           
			    continue;
			if (!voted.contains(addr)) {
			    Unicaster  unicaster = new Unicaster(gcomm_, trans_,
								 addr,
								 voted, elec_);
			    voted.add(addr);
			    unicaster.start();
			} 
		    }
		}
		// The deadline is checked after sending, so at least one round goes out even when endtime_
		// has already passed.
		if (endtime_ <= System.currentTimeMillis()) 
		    break;
	    }
	    synchronized (waiter_) {
		try {
		    waiter_.wait(interval_);
		} catch (InterruptedException e) {}
	    }
	}

	// wait for outstanding unicasters, bounded by the transport timeout
	synchronized (voted) {
	    // With no Unicaster started, there is nothing to wait for and the thread ends at once.
	    if (voted.size() > 0)
		try {voted.wait(trans_.s_timeout);} catch (InterruptedException e) {}
	}
	if (logger_.isLoggable(Level.INFO))
	    logger_.log(Level.INFO, getName()+" is terminated.");	
    }
}
