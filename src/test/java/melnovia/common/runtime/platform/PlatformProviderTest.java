package melnovia.common.runtime.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melnovia.common.LifeCycle;
import melnovia.common.runtime.ContextKey;
import melnovia.common.runtime.PluginContext;

class PlatformProviderTest {

    static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());
    static volatile LifeCycle failOn;

    @TempDir
    File dir;

    @BeforeEach
    void setUp() {
        EVENTS.clear();
        failOn = null;
    }

    /** Registered in the test resources' META-INF/services. */
    public static class TestProvider implements PlatformProvider {
        @Override
        public String platformId() {
            return "test";
        }

        @Override
        public PlatformSession open(PluginContext context) {
            EVENTS.add("open");
            return new PlatformSession() {
                @Override
                public void lifeCycle(LifeCycle phase) {
                    if (phase == failOn) {
                        throw new IllegalStateException("fail " + phase);
                    }
                    EVENTS.add(phase.name());
                }

                @Override
                public void close() {
                    EVENTS.add("close");
                }
            };
        }
    }

    /** Only found through the plugin class loader below. */
    public static class LoaderProvider extends TestProvider {
        @Override
        public String platformId() {
            return "loader";
        }
    }

    @Test
    void startOpensStoresAndRunsConstThenInit() {
        PluginContext context = new PluginContext(null, getClass().getClassLoader());
        PlatformProvider.start("test", context);
        assertEquals(Arrays.asList("open", "CONST", "INIT"), EVENTS);
        assertEquals("test", context.get(PlatformProvider.CONTEXT_KEY).platformId());
    }

    @Test
    void startFailuresCloseTheContextOrTheSession() {
        ContextKey<String> key = ContextKey.of("value");
        PluginContext context = new PluginContext(null, getClass().getClassLoader());
        context.putIfAbsent(key, "kept");
        assertThrows(IllegalStateException.class, () -> PlatformProvider.start("unknown", context));
        assertNull(context.get(key));

        failOn = LifeCycle.INIT;
        IllegalStateException error = assertThrows(IllegalStateException.class,
                () -> PlatformProvider.start("test", new PluginContext(null, getClass().getClassLoader())));
        assertEquals("fail INIT", error.getMessage());
        assertEquals(Arrays.asList("open", "CONST", "close"), EVENTS);
    }

    @Test
    void resolveForPrefersContextThenParentThenLoaderThenDefault() throws IOException {
        File services = new File(dir, "services");
        Files.write(services.toPath(), LoaderProvider.class.getName().getBytes(StandardCharsets.UTF_8));
        ClassLoader pluginLoader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                return name.endsWith(PlatformProvider.class.getName())
                        ? Collections.enumeration(Collections.singletonList(services.toURI().toURL()))
                        : super.getResources(name);
            }
        };

        assertEquals("test", PlatformProvider.resolveFor(null).platformId());
        PluginContext parent = new PluginContext(null, null);
        PluginContext child = new PluginContext(parent, pluginLoader);
        assertEquals("loader", PlatformProvider.resolveFor(child).platformId());

        PlatformProvider fromParent = new LoaderProvider();
        parent.putIfAbsent(PlatformProvider.CONTEXT_KEY, fromParent);
        assertSame(fromParent, PlatformProvider.resolveFor(child));

        PlatformProvider own = new TestProvider();
        child.putIfAbsent(PlatformProvider.CONTEXT_KEY, own);
        assertSame(own, PlatformProvider.resolveFor(child));
    }
}
