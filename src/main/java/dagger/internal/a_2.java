/*
 * Collects bindings by key in insertion order and rejects a second binding for a key that is
 * already present. The add method returns null on success, and a() returns the map's entry set,
 * which is a view of the map rather than a copy.
 */
package dagger.internal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class a_2 {
  private final Map<String, Binding<?>> bindings = new LinkedHashMap<>();

  public final Binding<?> a(String key, ProvidesBinding<?> binding) {
    Binding<?> previous = bindings.put(key, binding);
    // On a duplicate key the previous binding is restored before failing.
    if (previous != null) {
      bindings.put(key, previous);
      throw new IllegalArgumentException("Duplicate:\n    " + previous + "\n    " + binding);
    }
    // Reached only when the key was new.
    return null;
  }

  public final Set<Map.Entry<String, Binding<?>>> a() {
    return bindings.entrySet();
  }

  @Override public String toString() {
    return getClass().getSimpleName() + bindings.toString();
  }
}
