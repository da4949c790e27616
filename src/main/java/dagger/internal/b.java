/*
 * A binding whose value is another binding. attach asks the linker for the binding stored under
 * deferredKey, and get returns that binding object cast to T, so get is meaningful only after
 * attach has run. Member injection is not supported.
 */
package dagger.internal;

final class b<T> extends Binding<T> {
  private Binding<?> binding;
  private final ClassLoader classLoader;
  private final String deferredKey;

  public b(String key, Object module, ClassLoader classLoader, String deferredKey) {
    super(key, null, false, module);
    this.classLoader = classLoader;
    this.deferredKey = deferredKey;
  }

  @Override public final void attach(Linker linker) {
    binding = linker.requestBinding(deferredKey, requiredBy, classLoader);
  }

  @Override public final void injectMembers(T t) {
    throw new UnsupportedOperationException();
  }

  // Hands out the linked binding itself rather than an instance.
  @SuppressWarnings("unchecked")
  @Override public final T get() {
    return (T) binding;
  }
}
