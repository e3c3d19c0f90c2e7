package oracle.ias.cache;

/**
 * The attributes a named cache gives its objects.
 */
public class Attributes {
  public Attributes() {
  }
}
