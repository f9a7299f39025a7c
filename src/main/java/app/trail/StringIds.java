package app.trail;

/**
 * Holds one fixed string identifier as a compile-time constant.
 */
public final class StringIds {
  public static final int ID = 2131820553;
}
