package oracle.ias.cache.group;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.MessageQueue;

class FailureDetector {

    static final String LOGGER_NAME =
	"oracle.ias.cache.group.FailureDetector";

    final static long PROCESS_FAILURE_TIMEOUT = 300000;
    final static int MAX_RETRY = 3;
    private byte[] lock = new byte[0];

    private Address coordinator;
    private String nodelistenerHostname = null;
    private GrpCommunication gcomm_ = null;
    private Transport trans_ = null;
    private Logger logger_ = Logger.getLogger(LOGGER_NAME);

    FailureDetector(GrpCommunication gcomm, Transport trans) {
    	gcomm_ = gcomm;
    	trans_ = trans;
    }
    
    public Vector getLatestView() throws GroupException, InterruptedException {
        
        View newView = null;
        trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
        newView = trans_.getGroupManager().getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView();
        trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

        if (newView != null)
            return newView.getMembers();
        else
            return null;
    }

    // Function not available outside of this package.
    void setCoordinator(Address a) {
        synchronized(lock) {
            coordinator = a;
        }

    	if (logger_.isLoggable(Level.INFO))
            logger_.log(Level.INFO, "Set coordinator as " + a);
    }

    public Address getCoordinator() {
        synchronized (lock) {
	    return coordinator;
	}
    }
    
    void setNodeListenerHostname(String s) {
    	synchronized (lock) {
    		nodelistenerHostname = s;
    	}
    }
    
    String getNodeListenerHostname() {
        synchronized (lock) {
	    return nodelistenerHostname;
	}
    }

    Address electNewCoordinator() throws GroupException, InterruptedException {
        Address newCoordinator = null;
        View latestView = null;
        trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
        latestView = trans_.getGroupManager().getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView();
        trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

	    Vector members = latestView.getMembers();
	    synchronized(lock) {
	        for (int i = 0; i < members.size(); i++) {
	            if (members.elementAt(i) == null) continue;
	            newCoordinator = (Address) members.elementAt(i);
	            if (trans_.isMyself(newCoordinator)) {
	                setCoordinator(newCoordinator);

	                // set the new coordinator in endpoints except myself.
	                trans_.broadcastConfirmation(newCoordinator);
	                break;
	            }
	            if (trans_.getEndPointList().containsKey(newCoordinator)) {
	                setCoordinator(newCoordinator);
	                break;
	            }
	            newCoordinator = null;
	        }
	    }
	    if (newCoordinator == null) {
            throw new GroupException(GrpCommunication.EXP_GRP_INTERNAL);
	    }
	    if (logger_.isLoggable(Level.INFO)) {
	      logger_.log(Level.INFO, "Elected new coordinator: " + newCoordinator.toString(true));
	    }
	    return newCoordinator;
    }

    void failureDetected(Address down) throws InterruptedException {
        failureDetected(down, null);
    }

    void failureDetected(Address down, Object instanceLock) throws InterruptedException {
        boolean removed = false;
        long start = 0, end = 0;
        Vector members = null;

        try {
            // Ask for the latest View
            View latestView;
            trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
            latestView = trans_.getGroupManager().getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView();
            trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();

            members = (Vector) latestView.getMembers().clone();
            int pos = members.indexOf(down);
            if (pos >=0 && pos < members.size()) {
                members.setElementAt(null, pos);
            }
            // close connection before processFailure and
            // remove from end point list as it is failed.
            trans_.removeEndPoint(down);

            // timeout to prevent node listener failover getting into infinite loop
            start = System.currentTimeMillis();
            end = start + FailureDetector.PROCESS_FAILURE_TIMEOUT;
            while (!removed && !trans_.getTerminated()) {
                // check if need to elect a coordinator
                if (down.equals(getCoordinator())) {
            	    Address c = electNewCoordinator();
            	    // record the coordinator start time
            	    // only if self has been elected c
            	    if (trans_.isMyself(c)) {
                        trans_.setCoordinatorBeginTime(System.currentTimeMillis());
            	    }
                }
            	if (trans_.isMyself(getCoordinator())) {
            	    /******************************************************************************************
            	    * 
            	    * In case the previous coordinator has died, then it's possible that the new coordinator
            	    * will experience some delay in starting the Node Listener - If the new coordinator gets
            	    * an exception, it should try to start the Node Listener again and again, till it finally
            	    * succeeds.
            	    * 
            	    *******************************************************************************************/
            	    removed = true;
            	    
            	    int count = 0;
            	    while ((!trans_.isNLStarted()) && (!trans_.getTerminated())){
            		try {
            	           count++;
                           trans_.startNodeListener();
                           if (!trans_.isNLStarted()) {
                               trans_.terminateNodeListenerAt(trans_.getLocalNodeListenerAddress());
                               if (count > 1 && logger_.isLoggable(Level.FINEST)) {
                        	   logger_.log(Level.FINEST, "new coordinator " + getCoordinator() + " cannot start Node Listener");
                               }
                           }
            		} catch (Exception e) {
                                if (logger_.isLoggable(Level.WARNING))
                                    logger_.log(Level.WARNING, "Node Listener failover error", e);	
            		}
            	    }
                    processFailure(down);
                } else {
                    // if I am not the coordinator, wait for a while.
                    if (instanceLock != null) {
                        synchronized (instanceLock) {
                            instanceLock.wait(500);
                        }
                    } else {
                        Thread.sleep(500);
                    }
                    setNewNodeListener(down);
                    removed = isMemberRemoved(down);
                    // if the down node is already removed, ensure that the addresses behind it to be refreshed.
                    if (removed) trans_.removeAddress(down);
                }
                if (!removed) {
                    if (System.currentTimeMillis() > end) {
                        if (logger_.isLoggable(Level.SEVERE))
                            logger_.log(Level.SEVERE, "Timeout while waiting for coordinator: "+ coordinator
                        	+ " to remove member: "+ down
                        	+ ". Elapsed time: " + (end - start) + " msec."
                        	);
                        break;
                    } 
                }
            } // while (!removed)
        } catch (Exception e) {
	    if (logger_.isLoggable(Level.WARNING) &&
               trans_ != null && !trans_.terminated) logger_.log(Level.WARNING, 
               "Unable to handle the failure of " + down.toString(true), e);
        } finally {
	    if (trans_.getLocalAddress().getIPString().equals(down.getIPString())) {
    	    	// I am waiting for close to start node listener
                trans_.startNodeListener();
	    }
        }
        Enumeration e = trans_.receivingQList.elements();
        while (e.hasMoreElements()) {
            MessageQueue q = (MessageQueue) e.nextElement();
            q.enqueue(new GroupMessage(2, 
    			new FailureDetected(down)), trans_.ctx);
        }
    }
    
    /*************************************************************************************************
     * 
     * Function will return true if the current view no longer has the address passed as an argument.
     * 
     ************************************************************************************************/

    boolean isMemberRemoved(Address address) throws InterruptedException {
    	
        boolean rc = false;
        View v;
        
        trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
        v = trans_.getGroupManager().getCurrentViewInfo(GroupManager.SYSTEM_GROUP).getView();
        trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
        
        if (v != null) {
            if (v.getMembers() != null) {
                if (!v.getMembers().contains(address))
            	rc = true;
            }
        }
        
        return rc;
    }

    void processFailure(Address down)
        throws GroupException, IOException, InterruptedException {
        trans_.getGroupManager().leaveGroup(GroupManager.SYSTEM_GROUP, down);
    }

    void setNewNodeListener(Address down) throws GroupException, InterruptedException {
        Address norminee = null;
        View newView;

        // If the failure is not on myAddress (by IP string comparison), then just
        // return because I am not the replacement NL.
        if (!trans_.getLocalAddress().getIPString().equals(down.getIPString())) return;

        // Otherwise I might be the replacement node listener.

        // Ask if a node listener already exists. If it does we are done otherwise
        // start it up.
        Address nlCoordinator = null;
        try {
            nlCoordinator = trans_.getCoordinatorFromANodeListener(
            	trans_.getLocalNodeListenerAddress());
        } catch(Exception e) {
            // no node listener reachable
        }
        if (nlCoordinator != null) return;

        // Otherwise start the local node listener if present.
        trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).acquireReadLock();
        newView = trans_.getGroupManager().getLatestViewInfo(GroupManager.SYSTEM_GROUP).getView();
        trans_.getGroupManager().getLatestViewInfoRWLock(GroupManager.SYSTEM_GROUP).releaseReadLock();
    	
        Vector members = newView.getMembers();
        for(int i = 0; i < members.size(); i++) {
            if (members.elementAt(i) == null) continue;
            norminee = (Address) members.elementAt(i);
            // check if myself will take over
            if (trans_.isMyself(norminee)) {
                trans_.startNodeListener();
                if (logger_.isLoggable(Level.INFO))
                    logger_.log(Level.INFO, "started the node listener");
                break;
            }
            // check if there is a existing node listener
            if (trans_.getEndPointList().containsKey(norminee)) {
                if (trans_.getLocalAddress().getIPString().equals(norminee.getIPString())) {
                    ;
                } else {
                    break;
                }
            }
        }
    }

}
