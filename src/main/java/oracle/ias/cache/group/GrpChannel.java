/*
 * Adapts the group transport to the Channel interface: each public send, multicast and nodecast
 * overload forwards its arguments to one private send or to the full multicast, filling omitted
 * ones with zero, null or false. Those two methods check that the owning GrpCommunication is
 * ready, build a Packet stamped with the transport's local address, and hand it to the Transport.
 * The group name stored by connect is the shared state that multicast packets, queue registration
 * and the view queries all key on, so connect has to come before those calls. The view-based
 * queries take the group manager's read lock on the current view and release it in a finally block
 * only if it was taken.
 */
package oracle.ias.cache.group;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupView;
import oracle.ias.cache.commx.MessageQueue;
import oracle.ias.cache.commx.NetworkAddress;
import oracle.ias.cache.commx.ReplyInfo;

/**
 * The GrpChannel implements the Channel interface
 */

public class GrpChannel implements Channel {
    static final String LOGGER_NAME = "oracle.ias.cache.group.GrpChannel";

    /**
     * Joins uid and timestamp in getGlobalUid and splits them again in isAlive, so both methods
     * depend on this same character.
     */
    private static final char SEPARATOR = '_';

    private GrpCommunication gcomm_;
    private Transport trans_;
    /**
     * Monitor used only by ATOMIC multicasts, so that taking a serial number, building the packet
     * and handing it to the transport form one step per channel; the zero-length array serves only
     * as a lock object.
     */
    private byte[] atomic_lock;
    /**
     * Set by connect and cleared by disconnect; while it is null, getGroupAddress throws and close
     * skips disconnect.
     */
    private String grpName;

    private Logger logger_  = Logger.getLogger(LOGGER_NAME);

    public GrpChannel(GrpCommunication gcomm, Transport trans) {
        gcomm_  = gcomm;
        trans_  = trans;
        atomic_lock = new byte[0];
    }

    /**
     * Disconnects only when connected and swallows any exception, so close can be called
     * repeatedly or after disconnect.
     */
    public void close() {
        try {
            if (grpName != null) disconnect();
        }
        catch (Exception e){}
    }

    /**
     * Only records the name; no transport call happens here.
     */
    public void connect(String groupName)
        throws GroupException {
        grpName = groupName;
    }

    public void disconnect() throws GroupException {
        grpName = null;
    }

    public void send(NetworkAddress dest, Serializable msg)
        throws GroupException {
        // Passing size 0 means no size is set on the packet, because the private send calls
        // setSize only for positive sizes.
        send(dest, msg, 0, null, null, 0);
    }


    public void send(NetworkAddress dest, Serializable msg, String attachedFn)
        throws GroupException {
        send(dest, msg, 0, attachedFn, null, 0);
    }

    public void send(NetworkAddress dest, Serializable msg,
                     InputStream is, long size)
        throws GroupException {
        send(dest, msg, 0, null, is, size);
    }

    public void send(NetworkAddress dest, Serializable msg, long size)
        throws GroupException {
        send(dest, msg, size, null, null, 0);
    }


    public void send(NetworkAddress dest, Serializable msg, long size, String attachedFn)
        throws GroupException {
        send(dest, msg, size, attachedFn, null, 0);
    }

    public void send(NetworkAddress dest, Serializable msg, long size,
                     InputStream is, long isSize)
        throws GroupException {
       send(dest, msg, size, null, is, isSize);
    }

    /**
     * The checks run in order: readiness, then mode, then address type. A channel whose
     * GrpCommunication is not ready therefore reports not-initialized even when the address is
     * also bad. Any failure while building or sending the packet is wrapped in a GroupException
     * whose message starts with EXP_GRP_BASE.
     */
    private void send(NetworkAddress dest, Serializable msg, long size,
                      String attachedFn, InputStream is, long isSize)
        throws GroupException {

        /*
            check the group mode.
            if the group is not initialized/started, then throw GroupException.
        */

        if (!gcomm_.isReady()) {
            throw new GroupException(GrpCommunication.EXP_GRP_NOTINITIALIZED);
        }

        // attached files are only supported in mode 1
        if ((gcomm_.getGroupConfig().getMode() != GroupConfig.MODE_HTTPSTREAM)
             && (attachedFn != null)) {
            throw new GroupException(GrpCommunication.EXP_GRP_WRONG_MODE);
        }


        // Only this package's Address type is accepted; any other NetworkAddress implementation,
        // and null, fails this instanceof test.
        if ((dest instanceof Address) == false) {
            throw new GroupException(GrpCommunication.EXP_GRP_INVALIDADDR);
        }

        Packet p;

        try {
            // The source address is the one held in the transport's ssep field.
            p = new Packet(trans_.ssep.addr, dest, msg);

            if (size > 0) p.setSize(size);
            if (attachedFn != null) p.setAttachedFileName(attachedFn);

            // The stream and its length are set together; isSize has no effect when no stream is
            // given.
            if (is != null) {
                p.setInputStream(is);
                p.setStreamSize(isSize);
            }

            trans_.waitForSender();
            trans_.send(p);
        } catch(Exception e) {
            throw new GroupException(GrpCommunication.EXP_GRP_BASE + e.toString(), e);
        }

    }

    public ReplyInfo multicast(Serializable msg)
        throws GroupException {
        return multicast(msg, 0);
    }

    public ReplyInfo multicast(Serializable msg, long waitTO)
        throws GroupException {
        return multicast(msg, 0, false, 0, false);
    }

    public ReplyInfo multicast(Serializable msg, int mode)
        throws GroupException {
        return multicast(msg, mode, false, 0, false);
    }

    public ReplyInfo multicast(Serializable msg, int mode, long size, long waitTO)
        throws GroupException {
        return multicast(msg, mode, false, size, false);
    }

    public ReplyInfo multicast(Serializable msg, int mode, long size, long waitTO,
                               boolean waitForAll) throws GroupException {
         return multicast(msg, mode, false, size, waitForAll);
    }

    public ReplyInfo multicast(Serializable msg, int mode, boolean noEcho)
        throws GroupException {
        return multicast(msg, mode, noEcho, 0);
    }

    public ReplyInfo multicast(Serializable msg, int mode, boolean noEcho,
                               long size)
        throws GroupException {
        return multicast(msg, mode, noEcho, size, false);
    }

    /**
     * Only ATOMIC sends are built and sent under atomic_lock; other modes take no lock here.
     * Returns whatever ReplyInfo the chosen transport call produces. Any exception, including one
     * from building the packet, is wrapped with the EXP_GRP_BASE prefix.
     */
    public ReplyInfo multicast(Serializable msg, int mode, boolean noEcho,
                               long size, boolean waitForAll)
        throws GroupException {
        /*
            check the group mode.
            if the group is not initialized/started, then throw GroupException.
        */

        Packet p = null;
        ReplyInfo ret = null;

        if (!gcomm_.isReady()) {
            throw new GroupException(GrpCommunication.EXP_GRP_NOTINITIALIZED);
        }

        // total ordering (bit 2) overrides any other mode bits
        if ((mode & Channel.TOTAL) != 0) {
            // Example: a mode with both the ATOMIC and TOTAL bits set becomes TOTAL alone, so that
            // message skips the atomic lock and takes the total-order branch below.
            mode = Channel.TOTAL;
        }

        /* make sure the packet has sent out the physical layer */
        trans_.waitForSender();

        try {

            // bit 1: serialize packet creation and sending
            if ((mode & Channel.ATOMIC) != 0) {
                synchronized (atomic_lock) {
                    // The serial number is taken inside the lock, so ATOMIC packets from this
                    // channel reach the transport in the same order their serials were issued.
                    p = new Packet(mode, trans_.ssep.addr, grpName, msg, trans_.getPacketSerial(mode));
                    // noEcho marks the packet as a node cast, which is how every nodecast overload
                    // differs from multicast.
                    if (noEcho == true) {
                        p.setNodeCast(true);
                    }
                    if (size > 0) {
                        p.setSize(size);
                    }
                    ret = trans_.multicast(p, false, waitForAll);
                }

            } else {
                p = new Packet(mode, trans_.ssep.addr, grpName, msg, trans_.getPacketSerial(mode));
                if (noEcho == true) {
                    p.setNodeCast(true);
                }
                if (size > 0) {
                    p.setSize(size);
                }

                if ((mode & Channel.TOTAL) == 0) {
                    ret = trans_.multicast(p, false, waitForAll);
                } else {
                    // When this node is the failure detector's coordinator, it multicasts the
                    // total-ordered message itself; any other node hands it to sendTotalOrderedMsg
                    // instead.
                    if (trans_.isMyself(trans_.getFailureDetector().getCoordinator())) {
                        ret = trans_.multicastTotalOrderedMsg(p);
                    } else {
                        ret = trans_.sendTotalOrderedMsg(p);
                    }
                } //end of total ordered multicast
            }

        } catch(Exception e) {
            throw new GroupException(GrpCommunication.EXP_GRP_BASE + e.toString(), e);
        }
        return ret;
    }


    /**
     * Each nodecast overload is a multicast with noEcho true, using mode 0 unless a mode is given.
     */
    public ReplyInfo nodecast(Serializable msg)
        throws GroupException {
        //Use multicast method with noEcho == true;
        return multicast(msg, 0, true);
    }

    public ReplyInfo nodecast(Serializable msg, long size)
        throws GroupException {
        //Use multicast method with noEcho == true;
        return multicast(msg, 0, true, size);
    }

    public ReplyInfo nodecast(Serializable msg, int mode)
        throws GroupException {
        //Use multicast method with noEcho == true;
        return multicast(msg, mode, true);
    }

    public ReplyInfo nodecast(Serializable msg, int mode, long size)
        throws GroupException {
        //Use multicast method with noEcho == true;
        return multicast(msg, mode, true, size);
    }

    public Object receive(long timeout)
        throws GroupException {
        throw new GroupException("Not Implemented Yet.");
    }

    public void registerReceivingQueue(MessageQueue queue, Object caller) {
        // Registers under the current grpName, so a call made before connect passes a null group
        // name to the transport.
        trans_.registerReceivingQueue(grpName, queue, caller);
    }


    public void deregisterReceivingQueue(MessageQueue queue){
        trans_.deregisterReceivingQueue(grpName, queue);
    }


    /**
     * Reads the current view under the read lock and releases the lock in finally. A null view
     * then becomes a GroupException carrying EXP_GRP_INTERNAL followed by EXP_GRP_VIEWNULL. This
     * method returns the View it read without copying it.
     */
    public GroupView getView()
        throws GroupException {
        View view = null;
        View sView = null;

        boolean lockAcquired = false;

        try{
            trans_.getGroupManager().getCurrentViewInfoRWLock(grpName).acquireReadLock();
            // The flag makes the finally block release only a lock that was actually taken; if
            // acquireReadLock throws, nothing is released.
            lockAcquired = true;
            view = trans_.getGroupManager().getCurrentViewInfo(grpName).getView();
        } catch(Exception e) {
            throw new GroupException(GrpCommunication.EXP_GRP_BASE + e.toString(), e);
        } finally {
            if (lockAcquired) {
                trans_.getGroupManager().releaseCurrentViewLock(grpName, true);
            }
        }

        if (view != null) {
            sView = view;
        } else {
            throw new GroupException(GrpCommunication.EXP_GRP_INTERNAL + GrpCommunication.EXP_GRP_VIEWNULL);
        }

        return sView;
    }

    public NetworkAddress getLocalAddress() {
        return trans_.getLocalAddress();
    }

    public int getGlobalPosition() {
        return trans_.getLocalAddress().getPosition();

    }

    /**
     * Builds uid, SEPARATOR, timestamp; for example, uid 42 and timestamp 1000 give "42_1000", the
     * form that isAlive parses.
     */
    public String getGlobalUid() {
        StringBuffer sUid = new StringBuffer();
        Address address = null;
        address = trans_.getLocalAddress();

        sUid.append(address.getUid());
        sUid.append(SEPARATOR);
        sUid.append(address.getTimeStamp());

        return sUid.toString();
    }

    public Object getGroupAddress()
        throws GroupException {

        if (grpName != null) {
            return grpName;
        } else {
            throw new GroupException(GrpCommunication.EXP_GRP_INVALIDCHANNEL);
        }
    }

    /**
     * Splits hostUid at the first SEPARATOR and reports whether a member of the current view has
     * that uid and either that timestamp or, when the given timestamp is 0, any timestamp; "42_0"
     * matches any member with uid 42. With no separator, both values stay -1. The parsing runs
     * before the try, so non-numeric parts throw NumberFormatException out of this method.
     */
    public boolean isAlive(String hostUid) {
        boolean found = false;
        boolean lockAcquired = false;
        int px = hostUid.indexOf(SEPARATOR);
        long huid = -1;
        long htimestamp = -1;

        if (px != -1 ) {
            huid = Long.parseLong(hostUid.substring(0, px));
            htimestamp = Long.parseLong(hostUid.substring(px+1, hostUid.length()));
        }

        Address member = null;

        try {
            trans_.getGroupManager().getCurrentViewInfoRWLock(grpName).acquireReadLock();
            lockAcquired = true;
            View view = trans_.getGroupManager().getCurrentViewInfo(grpName).getView();

            if (view != null) {
                Vector v = view.getMembers();
                for (int i = 0; i < v.size(); i++) {
                    member = (Address)v.elementAt(i);
                    if (member.getUid() == huid) {
                        if (member.getTimeStamp() == htimestamp ||
                            htimestamp == 0) { //DO-NOT-CHECK-TIMESTAMP
                            found = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failed lookup is logged and counts as not found, so the caller gets false rather
            // than an exception.
            if (logger_.isLoggable(Level.WARNING)) {
                logger_.log(Level.WARNING, "Unable to detect uid: " + huid + ". Ingored Exception: ", e);
            }
        } finally {
            if (lockAcquired) {
                trans_.getGroupManager().releaseCurrentViewLock(grpName, true);
            }
        }
        return found;
    }

    /**
     * Delegates to the current view's message buffer. Returns false when that buffer is null or
     * when any exception occurs, and logs the exception at WARNING.
     */
    public boolean hasReceivedAll(Object msgID) {
        boolean ret = false;
        boolean lockAcquired = false;
        try{
            //Acquire a Read Lock on the current view
            trans_.getGroupManager().getCurrentViewInfoRWLock(grpName).acquireReadLock();
            lockAcquired = true;
            MessageBuffer mb = trans_.getGroupManager().getCurrentViewInfo(grpName).getMessageBuffer();
            if (mb != null) {
                ret = mb.hasReceivedAll(msgID);
            }

        } catch(Exception e) {
            if (logger_.isLoggable(Level.WARNING)) {
               logger_.log(Level.WARNING, "Ingored Exception: ", e);
            }

        } finally {
            if (lockAcquired) {
                trans_.getGroupManager().releaseCurrentViewLock(grpName, true);
            }
        }
        return ret;
    }

   private void waitForSender() {
       if (!gcomm_.isReady()) {
           trans_.waitForSender();
       }
   }

    public long[][] getIOCounters(boolean reset) {
        // Passes reset straight to the transport and returns its array unchanged.
        return trans_.getIOCounters(reset);
    }

    public String[] getPacketTypeNames() {
        // Returns the Packet class's static array itself, so changes a caller makes to it are
        // shared.
        return Packet.PACKET_NAMES;
    }
}
