/*
 * Supplies a value of type T on each call to get.
 */
package provider;

public interface Provider<T> {

  T get();
}
