package oracle.ias.cache.commx;

import java.io.Serializable;

/**
 * Channel interface.
 * 
 * A channel is a virtual link to a group of members where messages can
 * be sent to all members in the group. It also allows messages to be
 * sent to individual members.
 *
**/
public interface Channel
{
	/**
	 * Normal packet which needs to be verified only if not received
	 * acknowledgement.
	**/
	static final public int NORMAL = 0;

	/**
	 * Atomic packet is a packet where it needs to be ensured that all
	 * members receive the same packet.
	**/
	static final public int ATOMIC = 1;

	/**
	 * Total packet is a packet where it needs to be receive in the same
	 * order by all members.
	**/
	static final public int TOTAL = 2;


	/**
	 * return local address.
	**/
	NetworkAddress getLocalAddress();

	/**
	 * return group uid.
	**/
	String getGlobalUid();
	int getGlobalPosition();

	/**
	 * check if view is alive.
	**/
	boolean isAlive(String uid);

	/**
	 * close group.
	**/
	void close();

	/**
	 * check if all packet is received.
	**/
	boolean hasReceivedAll(Object param);

	/**
	 * create group view.
	 *
	 * Caution must be taken when using this method. It returns
	 * a view fetched up using the entire group and therefore if
	 * the number of members is rather large, this may slow down
	 * the system tremendously.
	 *
	 * Exceptions:
	 * - GroupTimeoutException
	 * - GroupComponentFailureException
	 * - CacheInternalException
	 *
	**/
	GroupView getView()
        throws GroupException;

	/**
	 * send a packet to all members in a group.
	**/
	ReplyInfo multicast(Serializable packet, long timeout)
		throws GroupException;

	/**
	 * send a packet to all members in a group.
	**/
	ReplyInfo multicast(Serializable packet, int type,
				long timeout, long waitReqAckTime)
		throws GroupException;

	/**
	 * send a packet to all members in a group.
	**/
	ReplyInfo multicast(Serializable packet, int type,
				long timeout, long waitRcvAllTime,
				boolean waitReqAck)
		throws GroupException;

	/**
	 * send a packet to an address in a group.
	**/
	void send(NetworkAddress addr, Serializable packet)
		throws GroupException;

	/**
	 * send a packet to an address in a group.
	**/
	void send(NetworkAddress addr, Serializable packet, long timeout)
		throws GroupException;

	/**
	 * send a packet to an address in a group.
	**/
	void send(NetworkAddress addr, Serializable packet,
		long timeout, String param)
		throws GroupException;

	/**
	 * return io stastics.
	**/
	long[][] getIOCounters(boolean total);
	
	/**
	 * return message type name.
	**/
	String[] getPacketTypeNames();
}
