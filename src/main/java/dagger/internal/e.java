package dagger.internal;

import dagger.Lazy;

final class e<T> extends Binding<Lazy<T>> {
  /**
   * Sentinel for "not yet resolved". It is distinct from any value, so a null from the delegate is
   * cached too.
   */
  static final Object a = new Object();
  Binding<T> d;
  private final ClassLoader c;
  private final String b;

  public e(String key, Object module, ClassLoader classLoader, String delegateKey) {
    super(key, null, false, module);
    this.c = classLoader;
    this.b = delegateKey;
  }

  @Override public final void attach(Linker linker) {
    @SuppressWarnings("unchecked")
    Binding<T> delegate = (Binding<T>) linker.requestBinding(b, requiredBy, c);
    this.d = delegate;
  }

  @Override public final Lazy<T> get() {
    // Each call returns a new Lazy with its own cache, so each one calls the delegate once.
    return new Lazy<T>() {
      // volatile is needed for the double-checked read below.
      private volatile Object b = a;

      // Resolves the delegate once, on first call, and caches its value.
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        if (b == a) {
          synchronized (this) {
            if (b == a) {
              // d must already be set by attach.
              b = d.get();
            }
          }
        }
        return (T) b;
      }
    };
  }

  @Override public final void injectMembers(Lazy<T> tLazy) {
    throw new UnsupportedOperationException();
  }
}
