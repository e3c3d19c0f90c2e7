package oracle.ias.cache.group;

import java.io.Serializable;

/**
 * A command to a member (an Address) or to all (a group name); the receiver does not deliver
 * it as a user message.
 */
class TestCommand implements Serializable {
  static final long serialVersionUID = 8620396718532283151L;

  private Serializable target;
  private int action;

  TestCommand(Serializable target, int action) {
    this.target = target;
    this.action = action;
  }

  Object getTarget() { return target; }

  int getAction() { return action; }
}
