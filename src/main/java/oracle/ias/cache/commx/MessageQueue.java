package oracle.ias.cache.commx;

/**
 * MessageQueue interface.
 *
 * Where the group delivers its messages: packets, view changes and failure notices.
**/
public interface MessageQueue
{
    /**
     * queue a message with the context its receiver registered.
    **/
    void enqueue(Object mesg, Object ctx);
}
