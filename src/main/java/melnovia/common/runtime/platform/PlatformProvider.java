/*
 * Defines what a platform integration supplies to open a plugin session, plus optional hooks for
 * finding native plugins and reading plugin descriptors. resolveFor picks a provider by checking
 * the context, then its direct parent, then the plugin class loader through PlatformProviderCache,
 * and finally a lookup with no loader. start finds a provider by id, opens a session, records the
 * provider in the context, and runs CONST then INIT.
 */
package melnovia.common.runtime.platform;

import java.io.File;

import org.jetbrains.annotations.Nullable;

import melnovia.common.LifeCycle;
import melnovia.common.runtime.ContextKey;
import melnovia.common.runtime.PluginContext;

public interface PlatformProvider {

    /**
     * start stores the provider under this key, and resolveFor reads it back.
     */
    ContextKey<PlatformProvider> CONTEXT_KEY = ContextKey.of("PlatformProvider.current");

    String platformId();

    PlatformSession open(PluginContext context);

    /**
     * By default no native plugin is reported, no loader is resolved and no descriptor is read.
     */
    default boolean isNativePluginPresent(String name) {
        return false;
    }

    @Nullable
    default ClassLoader resolveNativePluginClassLoader(String name) {
        return null;
    }

    @Nullable
    default PlatformPluginDescriptor readPluginDescriptor(File jarFile) throws Exception {
        return null;
    }

    /**
     * A null context goes straight to the lookup with no loader.
     */
    static PlatformProvider resolveFor(PluginContext context) {
        if (context != null) {
            PlatformProvider provider = context.get(CONTEXT_KEY);
            if (provider != null) {
                return provider;
            }
            PluginContext parent = context.getParent();
            if (parent != null) {
                PlatformProvider parentProvider = parent.get(CONTEXT_KEY);
                if (parentProvider != null) {
                    return parentProvider;
                }
            }
            PlatformProvider loaderProvider = PlatformProviderCache.findFirst(context.getPluginClassLoader());
            if (loaderProvider != null) {
                return loaderProvider;
            }
        }
        return PlatformProviderCache.findFirst(null);
    }

    static PlatformSession start(String platformId, PluginContext context) {
        PlatformSession session = null;
        try {
            PlatformProvider provider = PlatformProviderCache.find(platformId, context.getPluginClassLoader());
            if (provider == null) {
                throw new IllegalStateException("No PlatformProvider SPI provider found for '" + platformId + "'");
            }
            session = provider.open(context);
            // If a provider is already stored in the context, putIfAbsent keeps it.
            context.putIfAbsent(CONTEXT_KEY, provider);
            session.lifeCycle(LifeCycle.CONST);
            session.lifeCycle(LifeCycle.INIT);
            return session;
        } catch (Throwable error) {
            try {
                if (session != null) {
                    session.close();
                } else {
                    context.close();
                }
            } catch (Throwable suppressed) {
                error.addSuppressed(suppressed);
            }
            throw error;
        }
    }
}
