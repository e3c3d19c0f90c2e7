package oracle.ias.cache.commx;

/**
 * NetworkAddress interface.
 *
 * The address of a member of a group.
**/
public interface NetworkAddress
{
    /**
     * position of the member within the group; the cache uses it as its id.
    **/
    int getPosition();

    /**
     * "ip:port" of the member.
    **/
    String getString();

    /**
     * the id its owner defined for the member, or null.
    **/
    String getUserDefinedId();
}
