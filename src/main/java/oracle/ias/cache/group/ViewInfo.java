package oracle.ias.cache.group;

import java.util.Vector;

/**
 * A view with the message buffer that keeps its delivery state.
 */
class ViewInfo {
  private View view;
  private MessageBuffer buffer;
  private Transport trans_;

  ViewInfo(Transport trans, View view) {
    trans_ = trans;
    this.view = view;
    buffer = new MessageBuffer(trans, view);
  }

  View getView() { return view; }

  MessageBuffer getMessageBuffer() { return buffer; }

  /**
   * The endpoints of the other members in member order; null where there is no connection.
   */
  Vector getEPList() {
    Vector eps = new Vector();
    Vector members = view.getMembers();
    for (int i = 0; i < members.size(); i++) {
      Address a = (Address) members.elementAt(i);
      if (!trans_.isMyself(a)) eps.addElement(trans_.getEndPointList().get(a));
    }
    return eps;
  }

  public String toString() { return view + "buffer: " + buffer; }
}
