/*
 * Three zone values; ordinal() gives RED 0, GREEN 1 and YELLOW 2.
 */
package app.trail;

public enum Zone {
  RED, GREEN, YELLOW;
}
