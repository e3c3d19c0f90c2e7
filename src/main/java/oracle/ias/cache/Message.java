package oracle.ias.cache;

import java.io.Serializable;

/**
 * A management command to a cache (the info of a MANAGEMENT task): "listobj" (the objects of a
 * region), "severity" (set the log severity to value), "getconfig", "netdump" (dump the cache
 * to its log) or "groupdump" (dump the group layer to the log).
 */
class Message implements Serializable {
  static final long serialVersionUID = 4373540238716425539L;

  String command;
  String region;
  Object object;
  long value;
  boolean reply;

  /**
   * @param command the command
   * @param region the region it is about, or null
   * @param object what it carries, or null
   * @param value its number: the sort column of listobj, the severity of severity
   * @param reply whether it is answered
   */
  Message(String command, String region, Object object, long value, boolean reply) {
    this.command = command;
    this.region = region;
    this.object = object;
    this.value = value;
    this.reply = reply;
  }

  public String toString() {
    return command + " region=" + region + " value=" + value;
  }
}
