package melnovia.common.runtime.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import melnovia.common.runtime.PluginContext;
import melnovia.common.runtime.ScopedContext;

class KernelHooksTest {

    static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private final PluginContext a = context("A");
    private final PluginContext b = context("B");
    private final PluginContext c = context("C");
    private final List<LogRecord> logged = new ArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private static PluginContext context(String name) {
        return new PluginContext(null, null) {
            @Override
            public String toString() {
                return name;
            }
        };
    }

    @BeforeEach
    void setUp() {
        KernelHooks.resetForTesting();
        EVENTS.clear();
        Logger.getLogger("MelnoVia").addHandler(logHandler);
    }

    @AfterEach
    void tearDown() {
        Logger.getLogger("MelnoVia").removeHandler(logHandler);
        KernelHooks.resetForTesting();
    }

    /** Records each callback with the context it is scoped to. */
    public static class Recorder implements KernelHostHandler {
        private final String id;

        public Recorder() {
            this("spi");
        }

        Recorder(String id) {
            this.id = id;
        }

        @Override
        public String id() {
            return id;
        }

        void record(String event) {
            EVENTS.add(id + " " + event + " @" + ScopedContext.current());
        }

        @Override
        public void onKernelStart(PluginContext host) {
            record("start(" + host + ")");
        }

        @Override
        public void onHostHandoff(PluginContext from, PluginContext to) {
            record("handoff(" + from + "," + to + ")");
        }

        @Override
        public void onKernelStop(PluginContext host) {
            record("stop(" + host + ")");
        }

        @Override
        public void onPluginDetach(PluginContext plugin) {
            record("detach(" + plugin + ")");
        }
    }

    private List<String> drain() {
        List<String> events = new ArrayList<>(EVENTS);
        EVENTS.clear();
        return events;
    }

    @Test
    void hostElectionHandoffAndStop() {
        KernelHooks.registerKernelHandler(new Recorder("manual"));
        KernelHooks.registerKernelHandler(new Recorder("manual"));
        KernelHooks.onPluginAttach(a);
        KernelHooks.onPluginAttach(b);
        KernelHooks.onPluginAttach(c);
        assertEquals(Arrays.asList("manual start(A) @A", "spi start(A) @A"), drain());
        assertSame(a, KernelHooks.getCurrentHost());

        KernelHooks.onPluginDetach(b);
        assertEquals(Arrays.asList("spi detach(B) @A", "manual detach(B) @A"), drain());
        KernelHooks.onPluginDetach(a);
        assertEquals(Arrays.asList("manual handoff(A,C) @C", "spi handoff(A,C) @C"), drain());
        KernelHooks.onPluginDetach(c);
        assertEquals(Arrays.asList("spi stop(C) @C", "manual stop(C) @C"), drain());
        assertEquals(0, KernelHooks.activePluginCount());
    }

    @Test
    void failingHandlerIsLoggedAndLateHandlerStartsAtOnce() {
        KernelHooks.registerKernelHandler(new Recorder("broken") {
            @Override
            public void onKernelStart(PluginContext host) {
                throw new IllegalStateException("boom");
            }
        });
        KernelHooks.onPluginAttach(a);
        assertEquals(Collections.singletonList("spi start(A) @A"), drain());
        assertEquals(1, logged.size());
        assertEquals("boom", logged.get(0).getThrown().getMessage());
        assertTrue(logged.get(0).getMessage().contains("broken") && logged.get(0).getMessage().contains("onKernelStart"));

        KernelHooks.registerKernelHandler(new Recorder("late"));
        assertEquals(Collections.singletonList("late start(A) @A"), drain());
    }
}
