package oracle.ias.cache.group;

import java.io.Serializable;

/**
 * A vote in the coordinator election: the nominee, and whether it has won.
 */
class ElectionNotification implements Serializable {
  static final long serialVersionUID = 5153221612378934307L;

  private Address nominee;
  private boolean winner;

  ElectionNotification(Address nominee, boolean winner) {
    this.nominee = nominee;
    this.winner = winner;
  }

  Address getNominee() { return nominee; }

  boolean istheWinner() { return winner; }

  public String toString() {
    return "nominee=" + nominee + (winner ? " (winner)" : "");
  }
}
