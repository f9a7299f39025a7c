package inject;

import provider.Provider;

/**
 * Memoizes a provider. The first call to the provider creates the new instance and subsequent
 * calls return the same instance.
 */
public class MemoizedProvider<T> implements Provider<T> {

  /**
   * A private sentinel instead of null, so a null result from the delegate still counts as
   * initialized.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Provider<T> delegate;
  private volatile Object value = UNINITIALIZED;

  /**
   * Creates a new provider to wrap around {@code delegate}.
   * 
   * @param delegate provider to memoize
   */
  public MemoizedProvider(Provider<T> delegate) {
    this.delegate = delegate;
  }

  /**
   * Gets the singleton instance from the underlying provider. The underlying provider is invoked
   * the first time and all subsequent calls return the same instance. If the underlying provider
   * returns {@code null}, then {@code null} is returned from that point on.
   */
  @Override
  @SuppressWarnings("unchecked")
  public T get() {
    Object result = value;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = value;
        // Checked again under the lock so delegate.get runs at most once, even when threads race
        // here.
        if (result == UNINITIALIZED) {
          value = delegate.get();
          result = value;
          // Dropped after its single use so it can be collected.
          delegate = null;
        }
      }
    }
    return (T) result;
  }
}
