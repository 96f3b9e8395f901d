/*
 * A typed key for values stored in a PluginContext. Keys are compared by identity, so two keys
 * made with the same name are still different keys.
 */
package melnovia.common.runtime;

public final class ContextKey<T> {

    private final String name;

    private ContextKey(String name) {
        this.name = name;
    }

    public static <T> ContextKey<T> of(String name) {
        return new ContextKey<>(name);
    }

    @Override
    public String toString() {
        return "ContextKey(" + name + ")";
    }
}
