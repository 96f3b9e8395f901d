/*
 * Tracks which plugin contexts are attached to a shared kernel and elects the earliest attached
 * one as host. Handlers are registered manually or found through ServiceLoader, and one is kept
 * per id in registration order. They receive start, handoff, stop and per-plugin callbacks as
 * contexts attach, disable and detach. Every mutation happens under LOCK, but handler lists are
 * copied and callbacks run after the lock is released, each inside ScopedContext.runWith for a
 * chosen context. Teardown callbacks run in reverse registration order, start and handoff in
 * forward order. In these dispatch loops a failing handler is logged without stopping the rest.
 */
package melnovia.common.runtime.kernel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;

import melnovia.common.MelnoVia;
import melnovia.common.runtime.PluginContext;
import melnovia.common.runtime.ScopedContext;

public final class KernelHooks {

    private static final Object LOCK = new Object();
    /**
     * Attach order matters: index 0 becomes the next host when the host detaches.
     */
    private static final List<PluginContext> ACTIVE_PLUGINS = new ArrayList<>();
    private static final Map<String, KernelHostHandler> KERNEL_HANDLERS = new LinkedHashMap<>();

    private static volatile PluginContext currentHost;
    private static volatile boolean spiHandlersLoaded = false;

    private KernelHooks() {
    }

    private static void ensureSpiHandlersLoaded() {
        if (spiHandlersLoaded) {
            return;
        }

        List<KernelHostHandler> newlyLoaded = new ArrayList<>();
        synchronized (LOCK) {
            if (spiHandlersLoaded) {
                return;
            }
            // Set before the scan, so a failed or empty scan is not repeated until resetForTesting
            // clears the flag.
            spiHandlersLoaded = true;
            try {
                ServiceLoader<KernelHostHandler> loader = ServiceLoader.load(KernelHostHandler.class, KernelHooks.class.getClassLoader());
                for (KernelHostHandler handler : loader) {
                    if (handler == null) {
                        continue;
                    }
                    // The first handler seen for an id wins; later providers with the same id are
                    // dropped silently.
                    if (!KERNEL_HANDLERS.containsKey(handler.id())) {
                        KERNEL_HANDLERS.put(handler.id(), handler);
                        newlyLoaded.add(handler);
                    }
                }
            } catch (Throwable t) {
                MelnoVia.warning(t, MelnoVia.t("加载共享核 SPI 钩子失败", "Failed to load KernelHostHandler SPI providers"));
            }
        }

        PluginContext host = currentHost;
        // Handlers found after a host already exists missed the start callback, so they get it
        // now. On a first attach the host is still null, and onPluginAttach starts them instead.
        if (host != null && !newlyLoaded.isEmpty()) {
            for (KernelHostHandler handler : newlyLoaded) {
                try {
                    ScopedContext.runWith(host, () -> handler.onKernelStart(host));
                } catch (Throwable t) {
                    logFailure(handler, "onKernelStart", t);
                }
            }
        }
    }

    public static void registerKernelHandler(KernelHostHandler handler) {
        Objects.requireNonNull(handler, "handler");
        PluginContext host;
        synchronized (LOCK) {
            // A duplicate id is ignored without replacing or starting the new handler.
            if (KERNEL_HANDLERS.containsKey(handler.id())) {
                return;
            }
            KERNEL_HANDLERS.put(handler.id(), handler);
            host = currentHost;
        }
        if (host != null) {
            // Not wrapped in a catch: an exception from onKernelStart here reaches the caller
            // while the handler stays registered.
            ScopedContext.runWith(host, () -> handler.onKernelStart(host));
        }
    }

    public static void onPluginAttach(PluginContext ctx) {
        Objects.requireNonNull(ctx, "ctx");
        ensureSpiHandlersLoaded();

        List<KernelHostHandler> startHandlers = null;
        synchronized (LOCK) {
            // Attaching the same context twice does not duplicate it in the list.
            if (!ACTIVE_PLUGINS.contains(ctx)) {
                ACTIVE_PLUGINS.add(ctx);
            }
            // Only the first context to attach while no host exists triggers onKernelStart; later
            // attaches notify no handler.
            if (currentHost == null) {
                currentHost = ctx;
                startHandlers = new ArrayList<>(KERNEL_HANDLERS.values());
            }
        }

        if (startHandlers != null) {
            for (KernelHostHandler handler : startHandlers) {
                try {
                    ScopedContext.runWith(ctx, () -> handler.onKernelStart(ctx));
                } catch (Throwable t) {
                    logFailure(handler, "onKernelStart", t);
                }
            }
        }
    }

    public static void onPluginDisabling(PluginContext ctx) {
        if (ctx == null) {
            return;
        }

        List<KernelHostHandler> handlers;
        PluginContext cause;
        synchronized (LOCK) {
            if (KERNEL_HANDLERS.isEmpty()) {
                return;
            }
            handlers = new ArrayList<>(KERNEL_HANDLERS.values());
            // Callbacks run scoped to the host, falling back to the disabling context itself when
            // no host is set.
            cause = currentHost != null ? currentHost : ctx;
        }

        for (int i = handlers.size() - 1; i >= 0; i--) {
            KernelHostHandler handler = handlers.get(i);
            try {
                ScopedContext.runWith(cause, () -> handler.onPluginDisabling(ctx));
            } catch (Throwable t) {
                logFailure(handler, "onPluginDisabling", t);
            }
        }
    }

    public static void onPluginDetach(PluginContext ctx) {
        if (ctx == null) {
            return;
        }

        PluginContext oldHost = null;
        PluginContext newHost = null;
        boolean hostChanged = false;
        boolean hostDetached = false;
        List<KernelHostHandler> handlers = Collections.emptyList();

        synchronized (LOCK) {
            ACTIVE_PLUGINS.remove(ctx);
            if (!KERNEL_HANDLERS.isEmpty()) {
                handlers = new ArrayList<>(KERNEL_HANDLERS.values());
            }

            // Example: attach A, B and C so that A is host. Detaching B keeps A, and handlers get
            // onPluginDetach(B) scoped to A. Detaching A elects C as the earliest remaining
            // context and sends onHostHandoff(A, C). Detaching C empties the list and sends
            // onKernelStop(C).
            if (currentHost == ctx) {
                hostChanged = true;
                if (ACTIVE_PLUGINS.isEmpty()) {
                    hostDetached = true;
                    currentHost = null;
                } else {
                    newHost = ACTIVE_PLUGINS.get(0);
                    currentHost = newHost;
                }
            } else {
                oldHost = currentHost;
            }
        }

        if (!hostChanged) {
            // When no host is set, a non-host detach notifies no handler.
            if (oldHost == null || handlers.isEmpty()) {
                return;
            }
            PluginContext cause = oldHost;
            for (int i = handlers.size() - 1; i >= 0; i--) {
                KernelHostHandler handler = handlers.get(i);
                try {
                    ScopedContext.runWith(cause, () -> handler.onPluginDetach(ctx));
                } catch (Throwable t) {
                    logFailure(handler, "onPluginDetach", t);
                }
            }
            return;
        }

        // A detaching host receives only onKernelStop or onHostHandoff, never onPluginDetach.
        if (hostDetached) {
            for (int i = handlers.size() - 1; i >= 0; i--) {
                KernelHostHandler handler = handlers.get(i);
                try {
                    // Scoped to the departing context because no host remains.
                    ScopedContext.runWith(ctx, () -> handler.onKernelStop(ctx));
                } catch (Throwable t) {
                    logFailure(handler, "onKernelStop", t);
                }
            }
            return;
        }

        if (newHost != null) {
            PluginContext targetHost = newHost;
            for (KernelHostHandler handler : handlers) {
                try {
                    ScopedContext.runWith(targetHost, () -> handler.onHostHandoff(ctx, targetHost));
                } catch (Throwable t) {
                    logFailure(handler, "onHostHandoff", t);
                }
            }
        }
    }

    private static void logFailure(KernelHostHandler handler, String phase, Throwable t) {
        // The message arguments are the handler id and the callback name, for example
        // onKernelStop.
        MelnoVia.warning(t, MelnoVia.t(
                "共享核钩子 {0} 执行 {1} 失败",
                "Kernel hook {0} failed in {1}"
        ), handler.id(), phase);
    }

    public static PluginContext getCurrentHost() {
        // Read without the lock, so the value can be stale relative to a concurrent attach or
        // detach.
        return currentHost;
    }

    public static int activePluginCount() {
        synchronized (LOCK) {
            return ACTIVE_PLUGINS.size();
        }
    }

    public static List<PluginContext> getActivePlugins() {
        synchronized (LOCK) {
            // Returns a read-only snapshot; later attaches or detaches do not change it.
            return Collections.unmodifiableList(new ArrayList<>(ACTIVE_PLUGINS));
        }
    }

    public static void resetForTesting() {
        // Clears all state without invoking onKernelStop or any other callback, and re-enables the
        // ServiceLoader scan.
        synchronized (LOCK) {
            ACTIVE_PLUGINS.clear();
            KERNEL_HANDLERS.clear();
            currentHost = null;
            spiHandlersLoaded = false;
        }
    }
}
