/*
 * Unit tests for Dagger's internal binding classes. They feed a Counting binding to the classes
 * under test and assert on what those classes return. Counting records each get call, so a test
 * can tell a cached result from a repeated lookup. linkerWith installs a single binding under its
 * provide key, so a later attach can resolve "java.lang.String" against it.
 */
package dagger.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BindingsTest {

        /** Counts its calls and gives the value it was made with. */
        static final class Counting extends ProvidesBinding<String> {
                final String value;
                int calls;

                Counting(String key, String value) {
                        // Dagger's ProvidesBinding takes the key, a singleton flag (false here), a
                        // module name and a method name.
                        super(key, false, "Module", "provide");
                        this.value = value;
                }

                @Override
                public String get() {
                        // Every get is counted; the lazy test relies on this to see 1 call, then
                        // 2.
                        calls++;
                        return value;
                }
        }

        private static Linker linkerWith(final Binding<?> binding) {
                // The base linker is null, so lookups can only reach the bindings installed below.
                Linker linker = new Linker(null, new FailoverLoader(), Linker.ErrorHandler.NULL);
                linker.installBindings(new BindingsGroup() {
                        @Override
                        public Binding<?> contributeSetBinding(String key, SetBinding<?> value) {
                                // Set bindings are never contributed in these tests; this override
                                // only fills the abstract hook with a plain put.
                                return put(key, value);
                        }

                        {
                                // An instance initializer runs during construction, so the group
                                // already holds the binding when installBindings reads it.
                                contributeProvidesBinding(binding.provideKey, (ProvidesBinding<?>) binding);
                        }
                });
                return linker;
        }

        @Test
        public void groupKeepsFirstBindingOfAKeyAndInsertionOrder() {
                a_2 group = new a_2() {
                };
                Counting first = new Counting("k", "1");
                Counting other = new Counting("j", "2");
                assertNull(group.a("k", first));
                group.a("j", other);
                try {
                        group.a("k", new Counting("k", "3"));
                        // Reached only if the repeated key did not throw.
                        fail("a second binding under a key must throw");
                } catch (IllegalArgumentException expected) {
                }
                List<Object> order = new ArrayList<>();
                for (Map.Entry<String, Binding<?>> entry : group.a()) {
                        // Key and binding are recorded in turn, so the single assertion checks
                        // both the pairing and the order.
                        order.add(entry.getKey());
                        order.add(entry.getValue());
                }
                assertEquals(List.of("k", first, "j", other), order);
        }

        @Test
        public void deferredBindingGivesTheLinkedBinding() {
                Counting target = new Counting("java.lang.String", "v");
                Linker linker = linkerWith(target);
                b<Object> deferred = new b<>("deferred", "Module", getClass().getClassLoader(), "java.lang.String");
                assertNull(deferred.get());
                // attach requests bindings from the linker, and Dagger's Linker requires its own
                // lock to be held for that.
                synchronized (linker) {
                        deferred.attach(linker);
                }
                assertSame(target, deferred.get());
        }

        @Test
        public void lazyAsksItsDelegateOnceAndCachesNullToo() {
                // One pass uses a real value and one uses null, so a null result is checked for
                // caching as well.
                for (String value : new String[] {"v", null}) {
                        // A new delegate and linker each pass start calls at 0, so the counts in
                        // the second pass are not mixed with the first.
                        Counting delegate = new Counting("java.lang.String", value);
                        Linker linker = linkerWith(delegate);
                        e<String> lazyBinding = new e<>("lazy", "Module", getClass().getClassLoader(), "java.lang.String");
                        synchronized (linker) {
                                lazyBinding.attach(linker);
                        }
                        Lazy<String> lazy = lazyBinding.get();
                        assertEquals(value, lazy.get());
                        assertEquals(value, lazy.get());
                        assertEquals(1, delegate.calls);
                        // Each Lazy has its own cache.
                        lazyBinding.get().get();
                        assertEquals(2, delegate.calls);
                }
        }
}
