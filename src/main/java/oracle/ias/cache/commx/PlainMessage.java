package oracle.ias.cache.commx;

/**
 * PlainMessage class.
 *
 * A message of the group to its receivers: type 0 is a packet (GroupPacket), 1 a view change
 * (GroupView) and 2 any other notice.
**/
public class PlainMessage
{
    private int type;
    private Object info;

    /**
     * create plain message.
     * @param type
     * @param info
    **/
    public PlainMessage(int type, Object info)
    {
        this.type = type;
        this.info = info;
    }

    /**
     * return message type.
    **/
    public int getType()
    {
        return type;
    }

    /**
     * return what the message carries.
    **/
    public Object getMessageInfo()
    {
        return info;
    }

    public String toString()
    {
        return "type=" + type + ", info=" + info;
    }
}
