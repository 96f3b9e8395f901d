/*
 * Callbacks KernelHooks runs as hosts start, hand off and stop; id() deduplicates registration,
 * and per-plugin callbacks default to no-ops.
 */
package melnovia.common.runtime.kernel;

import melnovia.common.runtime.PluginContext;

public interface KernelHostHandler {

    String id();

    void onKernelStart(PluginContext host);

    void onHostHandoff(PluginContext from, PluginContext to);

    void onKernelStop(PluginContext host);

    default void onPluginDisabling(PluginContext plugin) {
    }

    default void onPluginDetach(PluginContext plugin) {
    }
}
