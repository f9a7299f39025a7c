/*
 * Two country values, declared in lowercase; ordinal() follows the declaration order.
 */
package app.trail;

public enum Country {
  australia, canada;
}
