/*
 * Builds the runtime settings from layered sources: a classpath env.properties, a
 * working-directory env.properties and caller arguments. Depending on the key, JVM system
 * properties and built-in defaults sit behind or in front of those sources. current() loads the
 * classpath-based set once, derives the mode flags and assets directory from it and caches all of
 * them. Each flag getter calls current() first so that this work has happened. The remaining
 * accessors take a Properties argument and look keys up on every call.
 */
package melnovia.boot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

/**
 * MelnoVia 容器环境配置
 */
public final class Environment {

    public static final String META_INF_DIR = "META-INF/melnovia/";
    public static final String ENV_PATH = META_INF_DIR + "env.properties";

    public static final String DEFAULT_REPO_CENTRAL = "https://maven.aliyun.com/repository/central";
    public static final String DEFAULT_REPO_MELNOVIA = "https://repo.tabooproject.org/repository/releases";

    public static final String DEFAULT_FILE_LIBS = "libraries";
    public static final String DEFAULT_FILE_ASSETS = "assets";
    public static final String DEFAULT_FILE_LIGHT_PLUGINS = "light-plugins";

    public static final int DEFAULT_DOWNLOAD_CONNECT_TIMEOUT_MS = 15000;
    public static final int DEFAULT_DOWNLOAD_READ_TIMEOUT_MS = 30000;

    /**
     * Resolved once during class initialization, before any cache exists, so later changes to the
     * melnovia.version system property have no effect.
     */
    private static final String VERSION = resolveVersion();

    /**
     * Cached result of initCurrent, volatile so the unsynchronized read in current() sees a fully
     * loaded object. The plain flag fields below are written before this field, so any thread that
     * has read a non-null value here also sees them.
     */
    private static volatile Properties current;
    private static boolean devMode;
    private static boolean debugMode;
    private static boolean disableOnSkippedVersion;
    private static boolean disableOnUnsupportedVersion;
    private static String fileAssets;

    private Environment() {
    }

    public static Properties current() {
        // Copied to a local so the volatile field is read once; a null triggers the synchronized
        // load, which checks the field again.
        Properties local = current;
        if (local == null) {
            local = initCurrent();
        }
        return local;
    }

    public static String version() {
        return VERSION;
    }

    public static boolean isDevMode() {
        // Called only for its side effect: it guarantees devMode has been derived and, through the
        // volatile read, that its value is visible.
        current();
        return devMode;
    }

    public static boolean isDevMode(Properties properties) {
        // An explicit melnovia-dev key decides outright, even when false: with melnovia-dev=false
        // and version 1.0-dev the result is false. Only when the key is absent do the version
        // suffix or the melnovia.dev system property apply.
        String devValue = properties != null ? properties.getProperty("melnovia-dev") : null;
        if (devValue != null) {
            return "true".equals(devValue);
        }
        return VERSION.endsWith("-dev") || "true".equals(System.getProperty("melnovia.dev", "false"));
    }

    public static boolean isDebugMode() {
        current();
        return debugMode;
    }

    public static boolean isDisableOnSkippedVersion() {
        current();
        return disableOnSkippedVersion;
    }

    public static boolean isDisableOnUnsupportedVersion() {
        current();
        return disableOnUnsupportedVersion;
    }

    public static String fileAssets() {
        current();
        return fileAssets;
    }

    public static Properties load(ClassLoader loader) {
        return load(loader, null);
    }

    public static Properties load(ClassLoader loader, Map<String, String> args) {
        Properties properties = new Properties();

        URL propertiesUrl = loader != null ? loader.getResource(ENV_PATH) : null;
        if (propertiesUrl != null) {
            try {
                URLConnection connection = propertiesUrl.openConnection();
                connection.setUseCaches(false);
                try (InputStream inputStream = connection.getInputStream()) {
                    properties.load(inputStream);
                }
            } catch (IOException ignored) {
            }
        }

        // Resolved against the JVM working directory. Keys loaded here replace same-named keys
        // from the classpath file, and a read error keeps whatever was loaded before it.
        File localProperties = new File("env.properties");
        if (localProperties.isFile()) {
            try (InputStream inputStream = Files.newInputStream(localProperties.toPath())) {
                properties.load(inputStream);
            } catch (IOException ignored) {
            }
        }

        // Arguments are applied last and therefore win; entries with a null key or value are
        // skipped, since Properties.setProperty rejects nulls.
        if (args != null) {
            args.forEach((key, value) -> {
                if (key != null && value != null) {
                    properties.setProperty(key, value);
                }
            });
        }

        return properties;
    }

    public static String repoCentral(Properties properties) {
        // Lookup order is the repo-central key, then the melnovia.repo.central system property,
        // then the built-in default.
        String sysDef = System.getProperty("melnovia.repo.central", DEFAULT_REPO_CENTRAL);
        return properties != null ? properties.getProperty("repo-central", sysDef) : sysDef;
    }

    public static String repoMelnovia(Properties properties) {
        String sysDef = System.getProperty("melnovia.repo.self", DEFAULT_REPO_MELNOVIA);
        return properties != null ? properties.getProperty("repo-melnovia", sysDef) : sysDef;
    }

    public static String fileLibs(Properties properties) {
        return properties != null ? properties.getProperty("file-libs", DEFAULT_FILE_LIBS) : DEFAULT_FILE_LIBS;
    }

    public static String fileLightPlugins() {
        return fileLightPlugins(current());
    }

    public static String fileLightPlugins(Properties properties) {
        // Here the system property takes precedence over the file key, the reverse of the
        // repository lookups; a blank value such as spaces counts as unset.
        String sysDef = System.getProperty("melnovia.light-plugins");
        if (sysDef != null && !sysDef.trim().isEmpty()) {
            return sysDef.trim();
        }
        return properties != null ? properties.getProperty("file-light-plugins", DEFAULT_FILE_LIGHT_PLUGINS) : DEFAULT_FILE_LIGHT_PLUGINS;
    }

    public static String fileLightPluginsData() {
        return fileLightPluginsData(current());
    }

    /**
     * Returns null when neither source gives a non-blank value, so this setting has no built-in
     * default directory.
     */
    public static String fileLightPluginsData(Properties properties) {
        String sysDef = System.getProperty("melnovia.light-plugins-data");
        if (sysDef != null && !sysDef.trim().isEmpty()) {
            return sysDef.trim();
        }
        if (properties != null) {
            String configDef = properties.getProperty("file-light-plugins-data");
            if (configDef != null && !configDef.trim().isEmpty()) {
                return configDef.trim();
            }
        }
        return null;
    }

    public static int downloadConnectTimeoutMs() {
        // Integer.getInteger falls back to 15000 when the property is missing or is not a valid
        // integer.
        return Integer.getInteger("melnovia.download.connect-timeout", DEFAULT_DOWNLOAD_CONNECT_TIMEOUT_MS);
    }

    public static int downloadReadTimeoutMs() {
        return Integer.getInteger("melnovia.download.read-timeout", DEFAULT_DOWNLOAD_READ_TIMEOUT_MS);
    }

    private static synchronized Properties initCurrent() {
        // Checked again under the class lock because another thread may have finished loading
        // while this one waited.
        Properties local = current;
        if (local != null) {
            return local;
        }
        Properties properties = load(Environment.class.getClassLoader());
        devMode = isDevMode(properties);
        // Dev mode forces debug on. Otherwise the debug key wins over the melnovia.debug system
        // property, so debug=false in a file disables debug even when the property is true.
        debugMode = devMode || "true".equals(properties.getProperty("debug", System.getProperty("melnovia.debug", "false")));
        // Both flags default to true, and only the exact text true keeps them on; a value like
        // TRUE or yes turns them off.
        disableOnSkippedVersion = "true".equals(properties.getProperty("disable-on-skipped-version", "true"));
        disableOnUnsupportedVersion = "true".equals(properties.getProperty("disable-on-unsupported-version", "true"));
        fileAssets = properties.getProperty("file-assets", DEFAULT_FILE_ASSETS);
        current = properties;
        return properties;
    }

    private static String resolveVersion() {
        String sysDef = System.getProperty("melnovia.version");
        if (sysDef != null && !sysDef.isEmpty()) {
            return sysDef;
        }
        Package currentPackage = Environment.class.getPackage();
        String implementationVersion = currentPackage != null ? currentPackage.getImplementationVersion() : null;
        if (implementationVersion != null && !implementationVersion.isEmpty()) {
            return implementationVersion;
        }
        // Reached when neither the system property nor the package implementation version is
        // non-empty. Because skip does not end with -dev, dev mode then depends only on the other
        // inputs.
        return "skip";
    }
}
