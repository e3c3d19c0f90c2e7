package oracle.ias.cache.commx;

import java.io.Serializable;

/**
 * GroupCommunication interface.
 *
 * This interface handles the intialization process of all underlying transport protocols that need to be configured for group communication.
**/
public interface GroupCommunication
{
    /**
     * Create cluster member address.
     *
     * This method creates a channel (connection) between a hyper node to all other member nodes in the group.
     *
     **/
    NetworkAddress createAddress(String host, int port, int position, boolean secured, Serializable tag)
	throws GroupException;
    
    /**
     * Initialize all transport level protocols in this method.
     *
     * This method initializes a group to allow attachment of other nodes and nodes to have the ability to leave a group. After a group is 
     * initialized, other nodes, if desired to join this group, can attach itself to this group.
     *
    **/
    Channel init(boolean noCacheMode,
		 GroupConfig config, MessageQueue queue,
		 Object caller)
	throws GroupException;
    
    /**
     * Close all group communications.
     *
    **/
    void term();
    
    /**
     * Get the current status of the group communication mechanism.
     *
     * Allow an access to the need to check the states of the group communication mechanism to make sure whether the channel is opened or close. 
     * It returns a boolean value based on the current state of the group communication configuration.
     *
    **/
    boolean isReady();
    
    /**
     * Possible debugging method.
     *
     * Allow an access to the possibility to being able to debug the group communication operations. This method provides the ability to have 
     * access to debug group communication data.
    **/
    void dump();
    
    /**
     * Get the default configuration.
     *
     * Gives an access to the ability to initialize a group name and the necessary environnement variable. It sets up the default configuration 
     * for the environment this cluster node to run under.
     *
    **/
    GroupConfig getDefaultConfiguration();
    
    /**
     * Get coordinator's id.
     *
     * Gives the ability to have the coordinator of a cluster. The coordinator  is the son of the arborescence. It takes the number 0 always.
     *
    **/
    int getLeaderID() throws GroupException;
}
