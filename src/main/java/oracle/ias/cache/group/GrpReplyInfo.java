package oracle.ias.cache.group;

import oracle.ias.cache.commx.ReplyInfo;

/**
 * What a multicast hands back: the view it was sent in.
 */
class GrpReplyInfo implements ReplyInfo {
  private View view;

  GrpReplyInfo(Transport trans, View view) {
    this.view = view;
  }

  View getView() { return view; }
}
