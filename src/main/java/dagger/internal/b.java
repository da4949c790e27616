package dagger.internal;

/**
 * A binding whose value is the binding for the deferred key, not an instance of it.
 */
final class b<T> extends Binding<T> {
  private Binding<?> c;
  private final ClassLoader b;
  private final String a;

  public b(String key, Object module, ClassLoader classLoader, String deferredKey) {
    super(key, null, false, module);
    this.b = classLoader;
    this.a = deferredKey;
  }

  @Override public final void attach(Linker linker) {
    // get returns null until this has run.
    c = linker.requestBinding(a, requiredBy, b);
  }

  @Override public final void injectMembers(T t) {
    throw new UnsupportedOperationException();
  }

  // Hands out the linked binding itself rather than an instance.
  @SuppressWarnings("unchecked")
  @Override public final T get() {
    return (T) c;
  }
}
