package oracle.ias.cache.group;

import oracle.ias.cache.commx.PlainMessage;

/**
 * A message of the group layer to the receiving queues: 0 a Packet, 1 a View, 2 a
 * FailureDetected.
 */
public class GroupMessage extends PlainMessage {
  GroupMessage(int type, Object info) {
    super(type, info);
  }
}
