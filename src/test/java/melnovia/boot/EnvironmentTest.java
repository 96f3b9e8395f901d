package melnovia.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvironmentTest {

    @TempDir
    File dir;

    @AfterEach
    void clearProperties() {
        for (String key : new String[]{"melnovia.dev", "melnovia.repo.central", "melnovia.light-plugins", "melnovia.light-plugins-data"}) {
            System.clearProperty(key);
        }
    }

    private static Properties of(String... pairs) {
        Properties properties = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            properties.setProperty(pairs[i], pairs[i + 1]);
        }
        return properties;
    }

    @Test
    void loadLayersClasspathThenWorkingDirectoryThenArgs() throws Exception {
        File classpathFile = new File(dir, Environment.ENV_PATH);
        classpathFile.getParentFile().mkdirs();
        Files.write(classpathFile.toPath(), "a=classpath\nb=classpath\nc=classpath\n".getBytes(StandardCharsets.UTF_8));
        File local = new File("env.properties");
        assertFalse(local.exists(), "the working directory already has an env.properties");
        Files.write(local.toPath(), "b=local\nc=local\n".getBytes(StandardCharsets.UTF_8));
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.toURI().toURL()}, null)) {
            Properties properties = Environment.load(loader, Collections.singletonMap("c", "arg"));
            assertEquals(of("a", "classpath", "b", "local", "c", "arg"), properties);
        } finally {
            Files.delete(local.toPath());
        }
    }

    @Test
    void devModeKeyDecidesBeforeTheSystemProperty() {
        System.setProperty("melnovia.dev", "true");
        assertFalse(Environment.isDevMode(of("melnovia-dev", "false")));
        assertTrue(Environment.isDevMode(new Properties()));
        System.setProperty("melnovia.dev", "false");
        assertTrue(Environment.isDevMode(of("melnovia-dev", "true")));
        assertFalse(Environment.isDevMode(null));
    }

    @Test
    void accessorsFollowTheirLookupOrder() {
        assertEquals(Environment.DEFAULT_REPO_CENTRAL, Environment.repoCentral(new Properties()));
        System.setProperty("melnovia.repo.central", "http://127.0.0.1:8/sys");
        assertEquals("http://127.0.0.1:8/sys", Environment.repoCentral(new Properties()));
        assertEquals("http://127.0.0.1:8/key", Environment.repoCentral(of("repo-central", "http://127.0.0.1:8/key")));
        assertEquals(Environment.DEFAULT_FILE_LIBS, Environment.fileLibs(null));

        // light-plugins: the system property wins over the key
        System.setProperty("melnovia.light-plugins", " sys ");
        assertEquals("sys", Environment.fileLightPlugins(of("file-light-plugins", "key")));
        System.setProperty("melnovia.light-plugins", " ");
        assertEquals("key", Environment.fileLightPlugins(of("file-light-plugins", "key")));

        assertNull(Environment.fileLightPluginsData(of("file-light-plugins-data", "  ")));
        assertEquals("data", Environment.fileLightPluginsData(of("file-light-plugins-data", " data ")));
        System.setProperty("melnovia.light-plugins-data", "sys-data");
        assertEquals("sys-data", Environment.fileLightPluginsData(of("file-light-plugins-data", "data")));
    }
}
