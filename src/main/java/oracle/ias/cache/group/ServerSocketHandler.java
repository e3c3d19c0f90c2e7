package oracle.ias.cache.group;

/**
 * The thread that accepts the connections of a server socket endpoint.
 */
interface ServerSocketHandler {
  void start();

  void stopit();
}
