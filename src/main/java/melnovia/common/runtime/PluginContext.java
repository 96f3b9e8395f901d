/*
 * Per-plugin state: the parent context, the plugin's class loader, and values stored under
 * ContextKeys. close() drops every stored value.
 */
package melnovia.common.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 插件上下文
 */
public class PluginContext {

    private final PluginContext parent;
    private final ClassLoader pluginClassLoader;
    private final Map<ContextKey<?>, Object> values = new ConcurrentHashMap<>();

    public PluginContext(PluginContext parent, ClassLoader pluginClassLoader) {
        this.parent = parent;
        this.pluginClassLoader = pluginClassLoader;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ContextKey<T> key) {
        return (T) values.get(key);
    }

    /** 已有值时保留原值并返回它，否则存入并返回 null。 */
    @SuppressWarnings("unchecked")
    public <T> T putIfAbsent(ContextKey<T> key, T value) {
        return (T) values.putIfAbsent(key, value);
    }

    public PluginContext getParent() {
        return parent;
    }

    public ClassLoader getPluginClassLoader() {
        return pluginClassLoader;
    }

    public void close() {
        values.clear();
    }
}
