package oracle.ias.cache.commx;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Vector;

/**
 * GroupConfig interface.
 *
 * The interface provides access to create and set a configuration that will be used to initialize the group communication. 
 * This is an init class used with the GroupComunication interface to set the configuration of the group communication with a particular 
 * Channel protocol. It is used to configure both the environment and the Channel,d set up the default configuration of the group 
 * communication, return the current configuration of the group communication service, add parameters tha must be used for the join/merge 
 * process, set up the key store and the ssl configuration files to be used with the SSL protocol.
 *
**/
public interface GroupConfig
{
    /**
     * Interface fields are implicitly public static final. Being compile-time constants, they are
     * copied into the classes that read them, so changing one means recompiling those classes.
     */
    static final int BROADCAST_INTERVAL = 300;

    /**
     * This is declared long like the resolution timeout accessors, whose setter takes
     * milliseconds. Read that way, it is 5 seconds.
     */
    static final long RESOLUTION_TIMEOUT = 5000;

    static final boolean USEPRIORITYORDER = false;

    /* Transport mode */ 
    /* objectSream mode is implies TCP, multicast, object stream connector */
    static final int MODE_OBJSTREAM	= 0;
    /* httpStream  mode is implies TCP direct, unicast, http tunneling stream connector */
    static final int MODE_HTTPSTREAM	= 1;

    /* NLport in the CacheAddress */
    static final int NOTOVERRIDE_PORT	= -1;

    /* multicast address */
    static final String DEFAULT_MCADDR = "228.6.8.9"; 
    static final int DEFAULT_PORT = 11111;
    static final boolean USEMULTICAST = false;
    /**
     * An IP multicast TTL of 0 keeps datagrams on the local host. CoordinatorBroadcast does not
     * read this value; it sets TTL 1 on its own socket.
     */
    static final int MULTICAST_TTL = 0; 

    /**
     * With both bounds at 0 the range holds only port 0, which java.net sockets take to mean any
     * free port.
     */
    static final int LOWER_SERVER_PORT = 0;
    static final int UPPER_SERVER_PORT = 0; 

    /**
     * Cache transports ID
     */
    static final String TRANSPORT_TCP           = "TCP";
    static final String TRANSPORT_HTTP             = "HTTP";

    /**
     * Set the default working directory in the Configuration class.
     *
     * Allow to access the working directory of the group communicaton determined by the nature of the transport protocol used. 
     * This is a configuration class, it is used to set the default configurations, access the current configuration of the group communication,
     * add parameters for the join/merge process and also implement the KEY store and SSl/TLS config properties.
     *
    **/
    void setWorkingDir(String workingDir_);
    
    /**
     * Get the default working directory in the Configuration class. 
     *
     * Allow to access the working directory of the group communicaton determined by the nature of the transport protocol used. This is a 
     * configuration class, it is used to set the default configurations, access the current configuration of the group communication, add 
     * parameters for the join/merge process and also implement the KEY store and SSl/TLS config properties.
     *
    **/
    String getWorkingDir();
    
    /**
     * Set the version of the party wide version.
     *
     * Allow to set the version of the group communication. The version of the group communication depends on the nature of the transport 
     * protcol used in the enterprise.
     *
    **/
    void setVersion(String version_);
    
    /**
     * Get the version of the group communication. 
     *
     * Allow to have the value of the version used by the group communication. This version depends on the nature of the transport protcol used
     * in the enterprise.
     * This method doesn't implment a version, it's just set.
     *
    **/
    String getVersion();
    
    /**
     * Set the receive buffer size. 
     *
     * Allow to set the size of the receive buffer which depend of the transport level protocol used. Some buffers are attached to the transport 
     * level protocol used so in order to use them they need to be initialized. This is what do this method.
     *
    **/
    void setReceiveBufferSize(int recvBufSize_);
    
    /**
     * Get the receive buffer size.
     *
     * Allow to have the value of the receive buffer used by the group communication.This buffer depends on the nature of the transport protcol 
     * used in the enterprise.
     *
    **/
    int getReceiveBufferSize();
    
    /**
     * Set the send buffer size. 
     *
     * Allow to set the size of the send buffer which depend of the transport level protocol used. Some buffers are attached to the transport 
     * level protocol used so in order to use them they need to be initialized. This is what do this method.
     *
    **/
    void setSendBufferSize(int sendBufSize_);
    
    /**
     * Get the send buffer size.
     *
     * Allow to have the value of the send buffer used by the group communication.This buffer depends on the nature of the transport protcol 
     * used in the enterprise.
     *
    **/
    int getSendBufferSize();
    
    /**
     * Set the tag. 
     *
     * Use to give a name as and when necessary depending on the context.
     *
    **/
    void setTag(Serializable tag_ );
    
    /**
     * Get the tag. 
     *
     * Return the tag name created by the setTag() method. It is necessary to have such a method depending on the context.
     *
    **/
    Serializable getTag();  
    
    /**
     * Set the name of the cache.
     *
     * Gives an access to the ability to initialize a group name and the necessary environnement variable. It sets up the default configuration 
     * for the environment this cluster node to run under.
     *
    **/
    void setCacheName(String groupName_);
    
    /**
     * Get the name of the cache.
     *
     * Allow an access to the possibility to return the name of the cluster group to join/merge with.
     *
    **/
    String getCacheName();
    
    /**
     * Enabled or disable the SSL protocol.
     *
     * Allow to eanble the SSL protocol. When it is set up the socket channel is used.
     *
    **/
    void setSSLEnabled(boolean enable);
    
    /**
     * Check if the SSL protocol is enabled. If so the socket channel is used.
     * 
     * Enable the SSL protocol. if it is enable the socket channel is used.
     *
    **/
    boolean isSSLEnabled();
    
    /**
     * Get the resolution interval in ms.
     *
     * Allow to set the acceptable interval to wait for a member node to respond.
     *
    **/
    long getResolutionInterval();
    
    /**
     * Get the resolution timeout.
     *
     * Allow to set the acceptable timeout to wait for a member node to respond.
     *
    **/
    long getResolutionTimeout();
    
    /**
     * Add a cache member.
     *
     * Allow to add a cache member to handle the join/merge process. This method is used when the user doesn't need to have a ssl security process.
     *
    **/
    void addCacheAddr(InetAddress inetAddress, int port, boolean nlDeathDetection, boolean sslEnabled, 
                      int nlport);
    
    /**
     * Add a primary cache member.
     *
     * Allow to add a primary cache member to handle the join/merge process. This method is used when the user doesn't need to have a ssl security process.
     *
    **/
    void addPrimaryCacheAddr(InetAddress inetAddress, int port);
    
    /**
     * Add a cache member.
     *
     * Allow to add a cache member to handle the join/merge process. This method is used when the user needs to have a ssl security process.
     *
    **/
    void addCacheAddr(InetAddress inetAddress, int port, boolean nlDeathDetection, boolean sslEnabled, 
                      int nlport, boolean keepAddrStr, int weight);	
    
    /**
     * Add a primary cache member.
     *
     * Allow to add a primary cache member to handle the join/merge process. This method is used when the user needs to have a ssl security process.
     *
    **/
    void addPrimaryCacheAddr(InetAddress inetAddress, int port, boolean keepAddrStr, int weight);
    
    /**
     * add Listener.
     *
     * Add a ssl listener.
     *
    **/
    void addListener(InetAddress inetAddress, int port, boolean keepAddrStr, int weight);
    
    /**
     * Notify the orignal address.
     *
     * Allows for the supplied address and port to represent the orignal address of the member within the group.
     *
    **/
    boolean addressIsOriginal(InetAddress addr,  int port);
    
    /**
     * Remove a cache member.
     *
     * Allows to remove a cache member to handle the join/merge process.
     *
    **/
    boolean removeCacheAddr(InetAddress inetAddress, int port);
    
    /**
     * Set the  key store path.
     *
     * Set the key store path.
     *
    **/
    void setKeyStore(String keyStorePath);
    
    /**
     * Get the key store path.
     *
     * Get the key store path.
     *
    **/
    String getKeyStore();
    
    /**
     * Set the config file.
     *
     * Set the config file.
     *
    **/
    void setSSLConfigFile(String sslConfigFile);
    
    /**
     * Get the config file.
     *
     * Get the config file.
     *
    **/
    String getSSLConfigFile();
    
    /**
     * Create a new GroupCommunication object.
     *
     * Create a new GroupCommunication object.
     *
    **/
    GroupCommunication createGroupCommunication() throws GroupException;
    
    /**
     * set mode.
     *
     * set mode.
     *
    **/
    void setMode(int mode_);
    
    /**
     * get mode.
     *
     * get mode.
     *
    **/
    int getMode();
    
    /**
     * set ListenerList.
     *
     * set ListenerList.
     *
    **/
    void setListenerList(Vector listenerList_); 
    
    /**
     * get ListenerList.
     *
     * get ListenerList.
     *
    **/
    Vector getListenerList(); 
    
    /**
     * set LocalAddress.
     * 
     * set LocalAddress.
     *
    **/
    void setLocalAddress(String locAddress);
    
    /**
     * get LocalAddress.
     * 
     * get LocalAddress.
     *
    **/
    String getLocalAddress();
    
    /**
     * whether or not need to use NL death detection for non-endpoint address.
     *
     * whether or not need to use NL death detection for non-endpoint address.
     *
    **/
    void setNLDeathDetected(boolean detected);
    
    /**
     * whether or not need to use NL death detection for endpoint address.
     *
     * whether or not need to use NL death detection for endpoint address.
     *
    **/
    boolean isNLDeathDetected();
    
    /**
     * override NLPort.
     *
     * override NLPort.
     *
    **/
    void setOverrideNLPort(int port_);
    
    /**
     * get override NLPort.
     *
     * get override NLPort.
     *
    **/
    int getOverrideNLPort();
    
    /**
     * get multicastAddress.
     *
     * get multicastAddress.
     *
    **/
    String getMulticastAddress();
    
    /**
     * get getMulticastPort.
     *
     * get getMulticastPort.
     *
    **/
    int getMulticastPort();
    
    /**
     * get getMulticastInterval.
     *
     * get getMulticastInterval.
     *
    **/
    int getMulticastInterval();
    
    /**
     * get getMulticastTTL.
     *
     * get getMulticastTTL.
     *
    **/
    int getMulticastTTL();
    
    /**
     * use multicast to inform join request.
     *
     * use multicast to inform join request.
     *
    **/
    boolean isMulticast();
    
    /**
     * setPriority mode on/off according to the net topology.
     *
     * setPriority mode on/off according to the net topology.
     *
    **/
    void enablePriorityOrder(boolean enable);
    
    /**
     * can use the priority order mode.
     * l1 - 0; l1 - 1; l1 - 2; l2 - 3 ... (lzz)
     *
     * can use the priority order mode.
     *
    **/
    boolean isPriorityOrderEnabled();
    
    /**
     * set multicastAddress.
     *
     * set multicastAddress.
     *
    **/
    void setMulticastAddress(String addr);
    
    /**
     * set getMulticastPort.
     *
     * set getMulticastPort.
     *
    **/
    void setMulticastPort(int port);
    
    /**
     * set getMulticastInterval.
     *
     * set getMulticastInterval.
     *
    **/
    void setMulticastInterval(int intervalMSec);
    
    /**
     * set getMulticastTTL.
     *
     * set getMulticastTTL.
     *
    **/
    void setMulticastTTL(int ttl);
    
    /**
     * set resolution timeout.
     *
     * set resolution timeout.
     *
    **/
    void setResolutionTimeout(long timeoutMsec);
    
    /**
     * set resolution interval.
     *
     * set resolution interval.
     *
    **/
    void setResolutionInterval(long intervalMSec);
    
    /**
     * set Multicast.
     *
     * set Multicast.
     *
    **/
    void setMulticast(boolean ismulticast);
    
    /** gets the lower port boundry
     **/
    int getLowerPortBoundry();
    
    /** gets the upper port boundry
     **/
    int getUpperPortBoundry();
    
    /** sets the lower port boundry
     **/
    void setLowerPortBoundry(int port);
    /** sets the upper port boundry
     **/
    void setUpperPortBoundry(int port);
}
