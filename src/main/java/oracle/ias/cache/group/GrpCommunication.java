/*
 * Owns the lifecycle of group communication. init loads localized exception messages into static
 * fields, creates and initializes one Transport, wraps it in a GrpChannel connected to the group
 * "Cache" with the caller's receiving queue registered, and only then marks itself ready.
 * GrpChannel checks the ready flag before every send and multicast; term clears it first and then
 * terminates the transport. The remaining methods read the stored GroupConfig and Transport, or
 * build addresses, temporary file paths and the default configuration.
 */
package oracle.ias.cache.group;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.cache.CacheInternal;
import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.GroupCommunication;
import oracle.ias.cache.commx.GroupConfig;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.MessageQueue;
import oracle.ias.cache.commx.NetworkAddress;

/**
 * The GrpCommunication implements the GroupCommunication interface.
 */

public class GrpCommunication implements GroupCommunication {

    /**
     * Localized exception messages, loaded from the exception resource bundle in init().
     */
    static String EXP_GRP_INTERNAL;
    static String EXP_GRP_INVALIDADDR;
    static String EXP_GRP_BASE;
    static String EXP_GRP_INVALIDCHANNEL;
    static String EXP_GRP_VIEWINFOEMPTY;
    static String EXP_GRP_VIEWNULL;
    static String EXP_GRP_NOLOCALHOST;
    static String EXP_GRP_PORTINUSE;
    static String EXP_GRP_SOCKETINITFAIL;
    static String EXP_GRP_INVALIDPAR;
    static String EXP_GRP_NULLPOINTER;
    static String EXP_GRP_REPLYISNULL;
    static String EXP_GRP_NOCONNECTION;
    static String EXP_GRP_NOGROUPINFO;
    static String EXP_GRP_NOTINITIALIZED;
    static String EXP_GRP_WRONG_MODE;
    static String EXP_GRP_INVALID_STREAM;
    static String EXP_GRP_INVALID_HTTP;
    static String EXP_GRP_CON_TERMINATED;
    static String EXP_GRP_SSL_PROVIDER_INSTANTIATION;
    static String EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND;
    static String EXP_GRP_SSL_PROVIDER_CLASSCAST;
    static String EXP_GRP_SSL_CONFIG;
    static String EXP_GRP_SSL_SSOCKET;
    static String EXP_GRP_SSL_SOCKET;

    /**
       The attribute name for the group communication tracing.
    */

    public static final String LOGGING = "oracle.ias.cache.group.logging";

    /**
       The attribute name of logging level.
    */

    public static final String LOG_LEVEL = "oracle.ias.cache.group.loglevel";

    /**
     * the logger name
     */
    static final String LOGGER_NAME = "oracle.ias.cache.group.GrpCommunication";

    /**
        if TRUE then ready to be used.
        if FALSE then need to re-initialized.
    */
    private boolean ready = false;
    /**
     * Stored by every init call that gets past the ready check, including one that later fails.
     */
    private GroupConfig    config_;
    /**
     * While ready, init returns this same channel, and the new config, queue and caller arguments
     * are ignored.
     */
    private GrpChannel     channel_;
    private Transport      trans_;
    /**
     * Prefix such as "[3] " built from the local address position; it is null until init sets it
     * and again after term.
     */
    private String         logId = null;

    private Logger  logger_ = Logger.getLogger(LOGGER_NAME);

    /**
     * A second call while ready returns the existing channel. If the resource bundle cannot be
     * read, the failure is only logged and the static message strings keep whatever values they
     * already had.
     */
    public Channel init(boolean noCacheMode, GroupConfig config, MessageQueue queue, Object caller) throws GroupException {
        if (ready) {
            return channel_;
        }

        config_ = config;

        try {
            //Initialize exception string.
            ResourceBundle rb = CacheInternal.initExceptionLocale();
            if (rb == null) {
                logger_.log(Level.SEVERE, "Can't read exception locale.");
            } else {
                EXP_GRP_INTERNAL =  rb.getString ("EXP_GRP_INTERNAL");
                EXP_GRP_INVALIDADDR =  rb.getString ("EXP_GRP_INVALIDADDR");
                EXP_GRP_BASE =  rb.getString ("EXP_GRP_BASE");
                EXP_GRP_INVALIDCHANNEL =  rb.getString ("EXP_GRP_INVALIDCHANNEL");
                EXP_GRP_VIEWINFOEMPTY =  rb.getString ("EXP_GRP_VIEWINFOEMPTY");
                EXP_GRP_VIEWNULL =  rb.getString ("EXP_GRP_VIEWNULL");
                EXP_GRP_NOLOCALHOST =  rb.getString ("EXP_GRP_NOLOCALHOST");
                EXP_GRP_PORTINUSE =  rb.getString ("EXP_GRP_PORTINUSE");
                EXP_GRP_SOCKETINITFAIL =  rb.getString ("EXP_GRP_SOCKETINITFAIL");
                EXP_GRP_INVALIDPAR =  rb.getString ("EXP_GRP_INVALIDPAR");
                EXP_GRP_NULLPOINTER =  rb.getString ("EXP_GRP_NULLPOINTER");
                EXP_GRP_REPLYISNULL =  rb.getString ("EXP_GRP_REPLYISNULL");
                EXP_GRP_NOCONNECTION =  rb.getString ("EXP_GRP_NOCONNECTION");
                EXP_GRP_NOGROUPINFO =  rb.getString ("EXP_GRP_NOGROUPINFO");
                EXP_GRP_NOTINITIALIZED =  rb.getString ("EXP_GRP_NOTINITIALIZED");
                EXP_GRP_WRONG_MODE =  rb.getString ("EXP_GRP_WRONG_MODE");
                EXP_GRP_INVALID_STREAM =  rb.getString ("EXP_GRP_INVALID_STREAM");
                EXP_GRP_INVALID_HTTP =  rb.getString ("EXP_GRP_INVALID_HTTP");
                EXP_GRP_CON_TERMINATED =  rb.getString ("EXP_GRP_CON_TERMINATED");
                EXP_GRP_SSL_PROVIDER_INSTANTIATION =  rb.getString ("EXP_GRP_SSL_PROVIDER_INSTANTIATION");
                EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND =  rb.getString ("EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND");
                EXP_GRP_SSL_PROVIDER_CLASSCAST =  rb.getString ("EXP_GRP_SSL_PROVIDER_CLASSCAST");
                EXP_GRP_SSL_CONFIG =  rb.getString ("EXP_GRP_SSL_CONFIG");
                EXP_GRP_SSL_SSOCKET =  rb.getString ("EXP_GRP_SSL_SSOCKET");
                EXP_GRP_SSL_SOCKET =  rb.getString ("EXP_GRP_SSL_SOCKET");
            }

            trans_ = new Transport(this);
            trans_.init(noCacheMode);            
            logId = "[" + trans_.getLocalAddress().getPosition() + "] ";
        } catch (GroupException ge) {
            // GroupExceptions from the transport pass through unchanged; any other exception is
            // wrapped with the EXP_GRP_BASE prefix.
            throw ge;
        } catch (Exception e) {
            throw new GroupException(EXP_GRP_BASE + e.toString(), e);
        }

        channel_ = new GrpChannel(this, trans_);
        // Every channel created here uses the fixed group name "Cache", which also keys the queue
        // registration on the next line.
        channel_.connect("Cache");
        channel_.registerReceivingQueue(queue, caller);
        // ready becomes true only after the transport and the channel are set up; a failure
        // leaves it false so init can be called again.
        ready = true;

        if (logger_.isLoggable(Level.FINE)) {
            logger_.log(Level.FINE, "GrpCommunication is initialized.");
        }

        return channel_;
    }

    /**
     * A missing transport counts as terminated, so this returns true before the first init.
     */
    boolean isTerminated() {
        if (trans_ == null) {
            return true;
        }
        return trans_.getTerminated();
    }

    /**
     * Does nothing unless ready. ready is cleared before the transport is terminated, so channel
     * calls made during shutdown fail the readiness check.
     */
    public void term() {
        if (!ready) {
            return;
        }
        ready = false;
        /* terminate the transport */
        trans_.term();
        logId = null;
        if (logger_.isLoggable(Level.FINE)) {
            logger_.log(Level.FINE, "GrpCommunication is terminated.");
        }
    }


   String getLogID() {
       return logId;
   }

    public boolean isReady() {
            return ready;
    }

    /**
     * Catches both Exception and Error from the transport dump so the closing banner is still
     * logged after either. Being synchronized, two dump calls on this object do not interleave
     * their output.
     */
    public synchronized void dump() {
        logger_.log(Level.INFO, "<<< Begin Group Communication Internal Data Structure Dump >>>");
        try {
            trans_.dump();
        } catch (Exception e) {
            logger_.log(Level.INFO, "dump exception", e);
        } catch (Error e) {
            logger_.log(Level.INFO, "dump error", e);
        }

        logger_.log(Level.INFO, "<<< End Group Communication Internal Data Structure Dump >>>");
    }

    public String getTempFilePath() {
       return getWorkingDir() + File.separator + getUniqFileName();
    }

    /**
     * Replaces every ':' in the RMI UID's string form with '_', so the result has no colons when
     * used as a file name.
     */
    public String getUniqFileName() {
        UID uId = new UID();
        return uId.toString().replace(':', '_');
    }

    /**
     * Throws NullPointerException if called before init has stored a config; getWorkingDir behaves
     * the same way.
     */
    public int getMode(){
        return config_.getMode();
    }

    public String getWorkingDir(){
        return config_.getWorkingDir();
    }

    public GroupConfig getGroupConfig(){
        return config_;
    }

    /**
     * Resolves a host name or literal IP with InetAddress.getByName, and an unknown host becomes a
     * GroupException carrying EXP_GRP_INVALIDPAR. The Address constructor takes secured before
     * position, the reverse of this method's parameter order.
     */
    public NetworkAddress createAddress(String listeningIp, int port, int position, boolean secured, Serializable tag)
        throws GroupException {

        InetAddress ip = null;

        try{
            ip = InetAddress.getByName(listeningIp);
        } catch(UnknownHostException ue) {
            throw new GroupException(EXP_GRP_INVALIDPAR, ue);
        }

        return new Address(ip, port, secured, position, tag);
    }

    public GroupConfig getDefaultConfiguration(){
            return new GrpConfig();
    }

    /**
     * Returns the coordinator's position, or -1 while there is no transport or no failure
     * detector.
     */
    public int getLeaderID() throws GroupException {
        int ldID = -1;
        if ((trans_ != null) && (trans_.getFailureDetector() != null)) {
            ldID = trans_.getFailureDetector().getCoordinator().getPosition();
        }
        return ldID;
    }

    public Transport getTransport() {
        return trans_;
    }
}
