package oracle.ias.cache.commx;

import java.io.Serializable;

/**
 * GroupPacket interface.
 *
 * A message delivered by the group with the address of its sender.
**/
public interface GroupPacket
{
    /**
     * return the address of the sender.
    **/
    NetworkAddress getSourceAddress();

    /**
     * return the message carried by the packet.
    **/
    Serializable getMessage() throws GroupException;
}
