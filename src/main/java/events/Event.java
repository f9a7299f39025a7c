package events;

/**
 * An event, routed to handlers by its type.
 */
public class Event<T> {

  /**
   * The class token is the routing key, since generic types are erased at runtime.
   */
  private final Class<T> type;

  public Event(Class<T> type) {
    this.type = type;
  }

  public Class<T> getType() {
    return type;
  }
}
