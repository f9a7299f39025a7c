package events;

/**
 * Marks a receiver of events.
 */
public interface Subscriber {
}
