/*
 * Defines the unit sent between group members: a type code, delivery attribute bits, routing
 * addresses, a payload, and ordering and acknowledgment data such as view id, indexes, serial and
 * global sequence numbers. It is Serializable, and the attached file name, input stream and stream
 * size are transient, so they are not sent. Type codes index PACKET_NAMES for display. Equality
 * and ordering compare serialNumber, gSequenceNumber and source.
 */
package oracle.ias.cache.group;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;

import oracle.ias.cache.commx.Channel;
import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.GroupPacket;
import oracle.ias.cache.commx.NetworkAddress;

public class Packet implements Serializable, GroupPacket {
  static final long serialVersionUID = -6576684917038865132L;
  public static final int PACKET_TOTAL = 25;
  public static final int REQ_COORDINATOR = 1;
  public static final int COORDINATOR = 2;
  public static final int REGISTER = 3;
  public static final int NEW_VIEW = 4;
  public static final int READY = 5;
  public static final int OPEN_CONNECTION = 6;
  public static final int FAILURE_DETECTED = 7;
  public static final int REG_WITH_COORD = 8;
  public static final int BECOME_NODELISTENER = 9;
  public static final int PING = 10;
  public static final int PING_ACK = 11;
  public static final int FORWARD = 13;
  public static final int DELIVER = 14;
  public static final int FLUSH = 15;
  public static final int FLUSHOVER = 16;
  public static final int USER_MSG = 17;
  public static final int ELECT_COORDINATOR = 18;
  public static final int TERM = 20;
  public static final int ACK = 21;
  public static final int KILL = 22;
  public static final int STOP_NODELISTENER = 23;
  public static final int SYSTEM = 24;
  /**
   * Names indexed by type code; indexes 12 and 19 have no type constant here.
   */
  public static final String[] PACKET_NAMES = new String[PACKET_TOTAL];
  static {
    PACKET_NAMES[0] = "UNKNOWN";
    PACKET_NAMES[1] = "REQ_COORDINATOR";
    PACKET_NAMES[2] = "COORDINATOR";
    PACKET_NAMES[3] = "REGISTER";
    PACKET_NAMES[4] = "NEW_VIEW";
    PACKET_NAMES[5] = "READY";
    PACKET_NAMES[6] = "OPEN_CONNECTION";
    PACKET_NAMES[7] = "FAILURE_DETECTED";
    PACKET_NAMES[8] = "REG_WITH_COORD";
    PACKET_NAMES[9] = "BECOME_NODELISTENER";
    PACKET_NAMES[10] = "PING";
    PACKET_NAMES[11] = "PING_ACK";
    PACKET_NAMES[12] = "TOTAL_ACK";
    PACKET_NAMES[13] = "FORWARD";
    PACKET_NAMES[14] = "DELIVER";
    PACKET_NAMES[15] = "FLUSH";
    PACKET_NAMES[16] = "FLUSHOVER";
    PACKET_NAMES[17] = "USER_MSG";
    PACKET_NAMES[18] = "ELECT_COORDINATOR";
    PACKET_NAMES[19] = "UNKNOWN";
    PACKET_NAMES[20] = "TERM";
    PACKET_NAMES[21] = "ACK";
    PACKET_NAMES[22] = "KILL";
    PACKET_NAMES[23] = "STOP_NODELISTENER";
    PACKET_NAMES[24] = "SYSTEM";
  }
  /**
   * Fixed byte amount that setSize adds on top of the payload size.
   */
  public static final long HEADER_SIZE = 128;

  int type;
  private int attribute;
  int vid;
  int receiverIndex;
  int receiverPosition;
  int senderIndex;
  long serialNumber;
  boolean fromMyself;
  long gSequenceNumber;
  /**
   * Per-member acknowledgment values held as Long objects; the array setter and getter convert to
   * and from long[].
   */
  private Vector receiveVector;
  private Vector unDeliverableMsgList;
  long receivedTONumber;
  Address source;
  Serializable destination;
  Serializable message;
  private boolean nodecast;
  private long size;
  private transient String attached_file_name = null;
  private transient InputStream m_input_stream = null;
  private transient long m_stream_size = 0;
  private int total_length_; //total length for operation

  /**
   * Leaves the type as SYSTEM and every other field at its Java default, unlike the full
   * constructor, which sets the -1 markers.
   */
  Packet() {
    super();
    this.type = SYSTEM;
  }

  public Packet(Address source, Object destination, Serializable message)
      throws GroupException {
    // Attribute 0 means neither the ATOMIC nor the TOTAL bit is set.
    this(0, source, destination, message, 0);
  }

  public Packet(int attribute,
                Address source,
                Object destination,
                Serializable message,
                long serialNumber)
      throws GroupException {
    this(Packet.USER_MSG,
         attribute,
         source,
         (Serializable) destination,
         message,
         serialNumber);
  }

  Packet(int type,
         int attribute,
         Address source,
         Serializable destination,
         Serializable message,
         long serialNumber)
      throws GroupException {
    super();

    // Only user messages are checked: their destination must be an Address or a String. Other
    // types accept any Serializable, including null.
    if (type == Packet.USER_MSG && !(destination instanceof Address) &&
        !(destination instanceof String))
      throw new GroupException(GrpCommunication.EXP_GRP_INVALIDADDR);

    this.destination = destination;
    this.type = type;
    this.attribute = attribute;
    this.serialNumber = serialNumber;
    this.source = source;
    this.message = message;

    // -1 marks ordering fields that have not been assigned yet.
    vid = -1;
    senderIndex = -1;
    receiverIndex = -1;
    fromMyself = false;
    gSequenceNumber = -1;
    receiveVector = null;
    unDeliverableMsgList = null;
  receivedTONumber = -1;
    nodecast = false;
    size = HEADER_SIZE;

  }

  public int getAttributes() {
    return attribute;
  }

  public NetworkAddress getSourceAddress() {
    return source;
  }

  public Object getDestinationAddress() {
    return destination;
  }

  public Serializable getMessage() {
    return message;
  }

  public boolean isFromMyself() {
    return fromMyself;
  }

  public int getVid() {
    return vid;
  }

  public int getReceiverIndex() {
    return receiverIndex;
  }

  public void setSenderIndex(int senderIndex) {
    this.senderIndex = senderIndex;
  }

  public int getSenderIndex() {
    return senderIndex;
  }

  public int getSenderPosition() {
    return source.getPosition();
  }

  public int getReceiverPosition() {
    return receiverPosition;
  }

  public boolean isAtomic() {
    // Attribute is a bit set; each test masks one Channel flag, so a packet can be both atomic and
    // total.
    return (attribute & Channel.ATOMIC) != 0;
  }

  public boolean isTotal() {
    return (attribute & Channel.TOTAL) != 0;
  }

  long getSerialNumber() {
    return serialNumber;
  }

  void setSequenceNumber(long id) {
    gSequenceNumber = id;
  }

  long getSequenceNumber() {
    return gSequenceNumber;
  }

  void setUnDeliverableMsgList(Vector msgList) {

    // A null list is ignored, so only clear removes a list once it is set.
    if (msgList != null)
      unDeliverableMsgList = msgList;
  }

  Vector getUnDeliverableMsgList() {

    return unDeliverableMsgList;
  }

  synchronized void setReceiveVector(Vector vector) {
    receiveVector = vector;
  }

  /**
   * Example: {3, 5} becomes a Vector of Long 3 and Long 5; a null array clears the vector.
   */
  synchronized void setReceiveArray(long[] ack) {

    if (ack == null) {
      receiveVector = null;
      return;
    }

    receiveVector = new Vector();
    if (ack != null) {
      for (int i=0;i<ack.length;i++) {
        receiveVector.add(new Long(ack[i]));
      }
    }
  }

  synchronized Vector getReceiveVector() {
    return receiveVector;
  }

  /**
   * Rebuilds a long[] from the vector, so the Vector built from {3, 5} gives back {3, 5}. Returns
   * null when no vector is set.
   */
  public synchronized Object getReceiptTracker() {
    long[] acknowledgement = null;

    if (receiveVector == null) {
      return null;
    }

    acknowledgement = new long[receiveVector.size()];
    for (int i = 0; i < receiveVector.size(); i++) {
      acknowledgement[i] = ( (Long) receiveVector.elementAt(i)).longValue();
    }

    return acknowledgement;
  }

  long getReceivedTONumber() {
    return receivedTONumber;
  }

  void setReceivedTONumber (long num) {
    receivedTONumber = num;
  }

  String getType() {
    // Codes outside 0 to 24 are shown as their number instead of a name.
    if (type < 0 || type >= PACKET_TOTAL) {
      return Integer.toString(type);
    }

    return PACKET_NAMES[type];
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("type=");
    if (type < 0 || type >= PACKET_TOTAL) {
      sb.append(type);
    }
    else {
      sb.append(PACKET_NAMES[type]);
    }
    sb.append(" attr=").append(attribute);
    sb.append(", source=").append(source);
    sb.append(", destination=").append(destination);
    sb.append(", message=").append(message);
    sb.append(", vid=").append(vid);
    sb.append(", receiver-index=").append(receiverIndex);
    sb.append(", sender-index=").append(senderIndex);
    sb.append(", fromMyself=").append(fromMyself);
    sb.append(", serialNumber=").append(serialNumber);
    sb.append(", gSequenceNumber=").append(gSequenceNumber);
    sb.append(", receiveVector=").append(receiveVector);
    sb.append(", unDeliverableMsgList=").append(unDeliverableMsgList);
    sb.append(", receivedTONumber=").append(receivedTONumber);
    return sb.toString();
  }

  void setNodeCast(boolean bval) {
    nodecast = bval;
  }

  boolean getNodeCast() {
    return nodecast;
  }

  /**
   * Example: setSize(100) stores 228, that is 100 plus the 128-byte header.
   */
  void setSize(long val) {
    // consider the header size
    size = val + HEADER_SIZE;
  }

  long getSize() {
    // A size not above the header, as in a fresh packet or setSize(0), is raised to 256 and
    // stored.
    if (size <= HEADER_SIZE) {
      size = HEADER_SIZE * 2;
    }

    return size;
  }

  public boolean equals(Object o) {
    if (o == null)
      return false;

    Packet pkt = (Packet)o;

    // Two packets are equal when serial number, global sequence number and source all match; the
    // type and payload are not compared.
    if (serialNumber == pkt.serialNumber &&
        gSequenceNumber == pkt.gSequenceNumber &&
        source.equals(pkt.source))
      return true;
    else
      return false;
  }

  /**
   * Returns 0 for the same packet, otherwise orders by the global sequence number
   * @param o Object
   * @return int
   */
  public int compareTo(Object o) {
    Packet pkt = (Packet)o;

    int val;
    // The same three-field key as equals gives 0; otherwise the higher global sequence number
    // sorts later, so 7 against 4 gives 1.
    if (this.serialNumber == pkt.serialNumber &&
        this.gSequenceNumber == pkt.gSequenceNumber &&
        this.source.equals(pkt.source)) {
      val = 0;
    }
    else if (this.gSequenceNumber > pkt.gSequenceNumber) {
      val = 1;
    }
   else {
      val = -1;
    }
 return val ;
  }


  //set attached_file_name
  public void setAttachedFileName(String fileName) {
    attached_file_name = fileName;
  }

  //retrieve attached file name
  public String getAttachedFileName() {
    return attached_file_name;
  }

 //set inputstream of the packet
  public void setInputStream(InputStream in) {
    m_input_stream = in;
  }

  //set stream size of the packet
  public void setStreamSize(long stream_size) {
    m_stream_size = stream_size;
  }

  //retrieve inputstream of the packet
  public InputStream getInputStream()  {
    return m_input_stream ;
  }

  public long getStreamSize(){
    return m_stream_size;
  }

  // The method release some resources, so they can be reclaimed in case some
  // place still holds the references to the packet
  public void clear() {
    receiveVector = null;
    unDeliverableMsgList = null;
    source = null;
    destination = null;
    message = null;
  }

  // the total_length is used to indicate the number of operations that are advertised
  // by only one packet
  public void setTotalLength(int length) {
    total_length_ = length;
  }

  // get the total_length_
  public int getTotalLength() {
    return total_length_;
  }


}
