/*
 * Supplies a Lazy wrapper around the binding for delegateKey, which attach looks up through the
 * linker. Each call to get creates a new Lazy with its own cache, so a value is shared only within
 * one Lazy instance. Inside it, double-checked locking on a volatile field calls delegate.get at
 * most once per Lazy.
 */
package dagger.internal;

import dagger.Lazy;

final class e<T> extends Binding<Lazy<T>> {
  /**
   * A sentinel that no other object equals, so a null returned by the delegate still counts as
   * resolved and is cached.
   */
  static final Object NOT_PRESENT = new Object();
  Binding<T> delegate;
  private final ClassLoader classLoader;
  private final String delegateKey;

  public e(String key, Object module, ClassLoader classLoader, String delegateKey) {
    super(key, null, false, module);
    this.classLoader = classLoader;
    this.delegateKey = delegateKey;
  }

  @Override public final void attach(Linker linker) {
    @SuppressWarnings("unchecked")
    Binding<T> binding = (Binding<T>) linker.requestBinding(delegateKey, requiredBy, classLoader);
    this.delegate = binding;
  }

  @Override public final Lazy<T> get() {
    return new Lazy<T>() {
      // Being volatile, a value written inside the lock is visible to threads that read it outside
      // the lock.
      private volatile Object value = NOT_PRESENT;

      // Resolves the delegate once, on first call, and caches its value.
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        if (value == NOT_PRESENT) {
          synchronized (this) {
            if (value == NOT_PRESENT) {
              // delegate must already be set by attach.
              value = delegate.get();
            }
          }
        }
        return (T) value;
      }
    };
  }

  @Override public final void injectMembers(Lazy<T> tLazy) {
    throw new UnsupportedOperationException();
  }
}
