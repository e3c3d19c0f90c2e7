package oracle.ias.cache.commx;

/**
 * ReplyInfo interface.
 *
 * What a multicast hands back to its caller.
**/
public interface ReplyInfo
{
}
