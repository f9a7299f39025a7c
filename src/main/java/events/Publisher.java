/*
 * Accepts an event of any type parameter through post.
 */
package events;

public interface Publisher {

  void post(Event<?> event);
}
