/*
 * Provides a set built from a group of element providers, and defers every provider call until the
 * first get. Until then, addProvider stores further providers. Afterwards it calls the new
 * provider at once and adds its element to the built set. Each get returns a read-only view of the
 * same live set.
 */
package inject;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import provider.Provider;

class SetProvider<T> implements Provider<Set<T>> {

  private volatile Set<T> set = null;
  private volatile Set<Provider<T>> providers;

  SetProvider(Collection<Provider<T>> providers) {
    this.providers = Collections.newSetFromMap(new ConcurrentHashMap<Provider<T>, Boolean>());
    this.providers.addAll(providers);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  static SetProvider<?> of(Collection<Provider<?>> providers) {
    return new SetProvider((Collection) providers);
  }

  private synchronized void resolve() {
    for (Provider<T> provider : providers) {
      // Equal elements collapse into one. The backing map rejects null keys, so each provider must
      // return a non-null element.
      set.add(provider.get());
    }
    providers = null;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  synchronized void addProvider(Provider<T> provider) {
    Object item = provider;
    Set target;
    if (set == null) {
      target = providers;
    } else {
      target = set;
      item = provider.get();
    }
    target.add(item);
  }

  @Override
  public Set<T> get() {
    // providers is cleared only once resolve has filled the set
    if (providers != null) {
      synchronized (this) {
        if (providers != null) {
          set = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
          resolve();
        }
      }
    }
    return Collections.unmodifiableSet(set);
  }
}
