package oracle.ias.cache.group;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Vector;

import oracle.ias.cache.commx.GroupView;

/**
 * The membership of the group as one view id: the members in their order, the index of the
 * coordinator among them and a bit for each member index.
 */
public class View implements GroupView, Serializable {
  static final long serialVersionUID = -3190512497036553264L;

  private int vid;
  private int cid;
  private Vector members;
  private BigInteger bitMap;

  View(int vid, Vector members, int cid) {
    this.vid = vid;
    this.members = new Vector(members);
    this.cid = cid;
    bitMap = BigInteger.ZERO;
    for (int i = 0; i < members.size(); i++) bitMap = bitMap.setBit(i);
  }

  /**
   * Returns the members, a Vector of Address.
   */
  public Vector getMembers() { return members; }

  public int getVid() { return vid; }

  public int getCid() { return cid; }

  public BigInteger getBitMap() { return bitMap; }

  /**
   * One line a member: its number, position (the cache id) and address.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("View ").append(vid).append(", ").append(members.size()).append(" member(s):\n");
    for (int i = 0; i < members.size(); i++) {
      Address a = (Address) members.elementAt(i);
      sb.append(i + 1).append('\t').append(a.getPosition()).append('\t').append(a.getString());
      if (i == cid) sb.append("\tcoordinator");
      if (a.getUserDefinedId() != null) sb.append('\t').append(a.getUserDefinedId());
      sb.append('\n');
    }
    return sb.toString();
  }
}
