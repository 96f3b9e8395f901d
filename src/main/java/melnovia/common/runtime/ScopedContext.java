/*
 * Holds the thread's current PluginContext while an action runs, so callbacks such as
 * KernelHostHandler's can learn which context they are scoped to.
 */
package melnovia.common.runtime;

public final class ScopedContext {

    private static final ThreadLocal<PluginContext> CURRENT = new ThreadLocal<>();

    private ScopedContext() {
    }

    /** 在 context 作用域内执行 action，结束后（包括抛出异常时）恢复之前的上下文。 */
    public static void runWith(PluginContext context, Runnable action) {
        PluginContext previous = CURRENT.get();
        CURRENT.set(context);
        try {
            action.run();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /** runWith 之外返回 null。 */
    public static PluginContext current() {
        return CURRENT.get();
    }
}
