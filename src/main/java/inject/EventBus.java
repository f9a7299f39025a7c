/*
 * Routes posted events to the handlers registered for the type each event reports, running every
 * handler through the executor stored beside it. Until drainPending is called, post only buffers
 * events in a queue. drainPending then switches the bus to direct delivery and replays the
 * buffered events in arrival order. The bus's own lock guards the pending queue and the type
 * lookup, but handlers run outside it. A second drainPending call finds the queue already null and
 * does nothing.
 */
package inject;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import events.Event;
import events.EventHandler;
import events.Publisher;
import events.Subscriber;

class EventBus implements Publisher, Subscriber {

  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribers =
      new HashMap<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>>();
  private Queue<Event<?>> pending = new ArrayDeque<Event<?>>();
  private final Executor executor;

  EventBus(Executor executor) {
    this.executor = executor;
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> subscribersFor(Event<?> event) {
    Map<EventHandler<Object>, Executor> forType = subscribers.get(event.getType());
    return forType == null ? Collections.emptySet() : forType.entrySet();
  }

  private static void dispatch(Map.Entry entry, Event event) {
    ((EventHandler<Object>) entry.getKey()).handle(event);
  }

  void drainPending() {
    Queue<Event<?>> drain;
    synchronized (this) {
      drain = pending;
      if (drain != null) {
        pending = null;
      }
    }
    if (drain != null) {
      for (Event<?> event : drain) {
        post(event);
      }
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void post(final Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      if (pending != null) {
        pending.add(event);
        return;
      }
    }
    // Each handler is handed to its own executor rather than run inline. When no handler is
    // registered for the event's type, the set is empty and nothing runs.
    for (final Map.Entry<EventHandler<Object>, Executor> entry : subscribersFor(event)) {
      entry.getValue().execute(() -> dispatch(entry, event));
    }
  }
}
