/*
 * Exposes one fixed integer constant, ID, for other code to read.
 */
package app.ids;

public final class ResourceIds {
  public static final int ID = 2131230860;
}
