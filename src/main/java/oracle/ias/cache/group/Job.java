package oracle.ias.cache.group;

/**
 * A job of the sender thread: 0 send, 1 send to the sequencer, 2 multicast, 3 totally ordered
 * multicast, 4 the marker of a system job (see AsyncQueue).
 */
class Job {
  int action;
  Object argument;

  Job(int action, Object argument) {
    this.action = action;
    this.argument = argument;
  }

  Job() {
    this(4, null);
  }

  public String toString() {
    return "Job action=" + action + ", argument=" + argument;
  }
}
