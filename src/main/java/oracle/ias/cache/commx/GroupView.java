package oracle.ias.cache.commx;

import java.util.Vector;

/**
 * GroupView interface.
 *
 * The membership of a group at one time.
**/
public interface GroupView
{
    /**
     * return the members, a Vector of NetworkAddress.
    **/
    Vector getMembers();
}
