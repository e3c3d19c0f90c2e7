package oracle.ias.cache.group;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AsyncQueue class.
 *
 * Data packet must be processed sequentically and system packet must be processed immediately.
 *
**/
class AsyncQueue
{
    static final String LOGGER_NAME = "oracle.ias.cache.group.AsyncQueue";
    
    List queue;	
    private LinkedList sysQueue_;
    GrpCommunication gcomm_;
    private int sysQcnt;
    private boolean enable_;
    private Logger logger_ = Logger.getLogger(LOGGER_NAME);
    
    /**
     * create async queue
     * @param gcomm_
     **/
    AsyncQueue(GrpCommunication gcomm_)
    {
	this.gcomm_ = gcomm_;
	this.sysQueue_ = new LinkedList();
	this.sysQueue_.clear();
	this.queue = Collections.synchronizedList(new LinkedList());
	enable_ = true;
    }

    /**
     * disable queue
     * 
     **/
    void disable()
    {
	enable_ = false;
    }
    
    /**
     * is queue enble
     * 
     **/
    boolean isEnable()
    {
	return enable_;
    }
    
    /**
     * dequeue job
     * 
     **/
    synchronized Job dequeue()
    {
	Job job = null;
	if (!enable_) {
	    // Once the queue is disabled, only pending system jobs are handed out. Data jobs left in
	    // queue are never returned.
	    if (sysQueue_.size() == 0) return job;
	    job = (Job) sysQueue_.remove(0);
	}
	else {
	    if (queue.size() != 0)
		job = (Job) queue.remove(0);
	    // action 4 marks a placeholder for the next system message
	    if (job != null && job.action == 4) {
		// Each marker pairs with exactly one sysQueue_ entry. A marker without one makes
		// removeFirst throw NoSuchElementException.
		job = (Job) sysQueue_.removeFirst();
		sysQcnt--;
		if (logger_.isLoggable(Level.FINEST))
		    logger_.log(Level.FINEST, "sending sysMsg: "+job.argument);
	    }
	}
	return job;
    }
    
    /** enqueue job
     * 
     * @param job
     **/
    synchronized void enqueue(Job job)
    {
	Packet sysMsg = null;

	// After disable, every job is dropped, system jobs included.
	if (!enable_) {
	    if (logger_.isLoggable(Level.FINEST))
		logger_.log(Level.FINEST, "discard packet: "+job.argument);
	    return;
	}

	if (job != null && job.argument != null &&
	    job.argument instanceof Packet)
	    sysMsg = (Packet)job.argument;

	// Non-Packet jobs and Packets of type USER_MSG, DELIVER or FORWARD are data and keep arrival
	// order. Any other Packet type is a system message.
	if (sysMsg != null &&
	    sysMsg.type != Packet.USER_MSG &&
	    sysMsg.type != Packet.DELIVER &&
	    sysMsg.type != Packet.FORWARD) {
	    // SYSTEM MSG
	    Job marker = new Job();
	    sysQueue_.add(job);
	    // The marker goes to the head so that system messages overtake queued data. Markers are
	    // alike and sysQueue_ stays FIFO, so system messages still leave in arrival order.
	    queue.add(0, marker);
	    sysQcnt++;
	}
	else {
	    // DATA MSG
	    queue.add(job);
	}
	wakeup();
    }
    
    /** set sleep
     * 
     * @param timeout
     **/
    synchronized void sleep(int timeout)
    {
	try {
	    // This returns at once if work is queued. Otherwise it waits until enqueue's notify or the
	    // timeout, and interrupts are swallowed.
	    if (queue.size() == 0) 
		wait(timeout);
	}
	catch (InterruptedException e) {
	}
    }
    
    /**
     * awake
     * 
     **/
    synchronized void wakeup()
    {
	notifyAll();
    }
    
    /**
     * get queue size
     * 
     **/
    synchronized int getLength()
    {
	return queue.size();
    }
    
    /**
     * dump jobs
     * 
     **/
    synchronized void dump()
    {
	logger_.log(Level.SEVERE, "--- AsyncQueue Dump---");
	ListIterator iter = queue.listIterator();
	while (iter.hasNext()) {
	    Job job = (Job) iter.next();
	    logger_.log(Level.SEVERE, job.toString());
	}
    }
}
