package melnovia.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.commons.ClassRemapper;

import melnovia.boot.MavenRepository;
import melnovia.boot.PluginManifest;

class ModuleLoaderTest {

    @TempDir
    File dir;
    TestRepository repo;

    @BeforeEach
    void setUp() throws IOException {
        ModuleLoader.clearCaches();
        repo = new TestRepository(new File(dir, "repo"));
    }

    @AfterEach
    void tearDown() {
        repo.close();
    }

    private ModuleLoader.Config config(String repoUrl, boolean devMode) {
        Properties properties = new Properties();
        properties.setProperty("repo-central", repoUrl);
        properties.setProperty("repo-melnovia", repoUrl);
        properties.setProperty("file-libs", new File(dir, "libraries").getPath());
        properties.setProperty("cache-dir", new File(dir, "cache").getPath());
        properties.setProperty("melnovia-dev", String.valueOf(devMode));
        return ModuleLoader.Config.fromProperties(properties, null);
    }

    private RuntimeLayers.Session session(String kotlin, String coroutines, String... modules) {
        PluginManifest manifest = new PluginManifest("1.x", kotlin, coroutines, Arrays.asList(modules));
        return new RuntimeLayers.Session(manifest, "1.0.0", getClass().getClassLoader());
    }

    /** The real ASM jars, laid out where a repository or the library folder keeps them. */
    private void putAsm(File root) throws Exception {
        for (Class<?> type : new Class<?>[]{ClassReader.class, ClassRemapper.class}) {
            File source = TestRepository.codeSource(type);
            String artifactId = source.getName().replace("-9.8.jar", "");
            File target = new File(root, new MavenRepository.Artifact("org.ow2.asm", artifactId, "9.8").path());
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath());
        }
    }

    private static List<String> entries(File jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            List<String> names = new ArrayList<>();
            zip.stream().forEach(entry -> names.add(entry.getName()));
            return names;
        }
    }

    @Test
    void prepareDownloadsRelocatesAndThenTakesTheFastPath() throws Exception {
        putAsm(repo.root);
        repo.put("org.jetbrains.kotlin", "kotlin-stdlib", "1.9.0", TestRepository.classEntry("kotlin/Unit"));
        repo.put("org.jetbrains.kotlin", "kotlin-stdlib-jdk8", "1.9.0", TestRepository.classEntry("kotlin/jdk8/A"));
        repo.put("org.jetbrains.kotlin", "kotlin-reflect", "1.9.0", TestRepository.classEntry("kotlin/reflect/B"));
        repo.put("org.jetbrains.kotlinx", "kotlinx-coroutines-core-jvm", "1.8.0",
                TestRepository.classEntry("kotlinx/coroutines/Dispatchers"));
        repo.put("org.tabooproject.reflex", "reflex", "1.2.8", TestRepository.classEntry("org/tabooproject/reflex/Reflex"));
        repo.put("org.tabooproject.reflex", "analyser", "1.2.8", TestRepository.classEntry("org/tabooproject/reflex/Analyser"));
        List<String> modules = new ArrayList<>(ModuleLoader.CORE_MODULES);
        modules.add("platform-bukkit");
        modules.add("platform-bukkit-xseries");
        for (String module : modules) {
            repo.put(ModuleLoader.GROUP_MELNOVIA, module, "1.0.0", TestRepository.classEntry("melnovia/module/" + module.replace('-', '_')));
        }
        ModuleLoader.Config config = config(repo.url(), false);
        RuntimeLayers.Session session = session("1.9.0", "1.8.0", "platform-bukkit");

        ModuleLoader.Prepared prepared = ModuleLoader.prepare(session.manifest, null, session, config);

        assertEquals(Arrays.asList("kotlin-stdlib", "kotlin-stdlib-jdk8", "kotlin-reflect", "kotlinx-coroutines-core-jvm",
                "org.tabooproject.reflex:reflex", "org.tabooproject.reflex:analyser", "org.ow2.asm:asm", "org.ow2.asm:asm-commons"),
                new ArrayList<>(prepared.depJars.keySet()));
        assertEquals(modules, new ArrayList<>(prepared.coreJars.keySet()));
        assertEquals(8, prepared.depRelocatedCount);
        assertEquals(8, prepared.coreRelocatedCount);
        assertTrue(prepared.warmupCoroutines);
        assertTrue(new File(config.libraryDir, "io/izzel/melnovia/common-core/1.0.0/common-core-1.0.0.jar").isFile());
        assertTrue(entries(prepared.depJars.get("kotlinx-coroutines-core-jvm")).contains("melnovia/deps/kotlinx/coroutines/Dispatchers.class"));

        session.mount(prepared);
        assertNotNull(Class.forName("melnovia.deps.org.objectweb.asm.ClassReader", false, session.deps));
        assertTrue(session.deps.isCoroutinesWarmupScheduled());

        int requests = repo.requests.get();
        ModuleLoader.Prepared again = ModuleLoader.prepare(session.manifest, null, session, config);
        assertTrue(again.depJars.isEmpty() && again.coreJars.isEmpty());
        assertEquals(0, again.depRelocatedCount + again.coreRelocatedCount);
        assertEquals(requests, repo.requests.get());
    }

    @Test
    void prepareFailsOnAMissingModule() {
        ModuleLoader.Config config = config(repo.url(), false);
        RuntimeLayers.Session session = session(null, null);
        IOException error = assertThrows(IOException.class, () -> ModuleLoader.prepare(session.manifest, null, session, config));
        assertTrue(error.getMessage().contains("io.izzel.melnovia:common-"), error.getMessage());
    }

    @Test
    void rawJarsAreRelocatedOnceUnlessForcedOrBroken() throws Exception {
        // ASM lies in the library folder already, so the relocator is built without the network.
        ModuleLoader.Config config = config("http://127.0.0.1:1/", false);
        putAsm(config.libraryDir);
        File raw = TestRepository.jar(new File(dir, "raw/lib.jar"), TestRepository.classEntry("org/tabooproject/X"));
        Map<String, File> deps = new LinkedHashMap<>();
        deps.put("lib", raw);

        ModuleLoader.Prepared first = ModuleLoader.prepareFromRawJars(session(null, null), deps, null, false, config);
        File cached = first.depJars.get("lib");
        assertEquals(1, first.depRelocatedCount);
        assertEquals(Collections.singletonList("melnovia/deps/org/tabooproject/X.class"), entries(cached));

        assertEquals(0, ModuleLoader.prepareFromRawJars(session(null, null), deps, null, false, config).depRelocatedCount);

        Files.write(cached.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, ModuleLoader.prepareFromRawJars(session(null, null), deps, null, false, config).depRelocatedCount);

        ModuleLoader.Config dev = config("http://127.0.0.1:1/", true);
        assertEquals(1, ModuleLoader.prepareFromRawJars(session(null, null), deps, null, false, dev).depRelocatedCount);
    }

    @Test
    void resolveArtifactUsesTheLibraryAndForcedDevModeDownloadsAgain() throws Exception {
        byte[] served = "served".getBytes(StandardCharsets.UTF_8);
        File remote = new File(repo.root, "io/izzel/melnovia/common-core/1.0.0/common-core-1.0.0.jar");
        remote.getParentFile().mkdirs();
        Files.write(remote.toPath(), served);
        ModuleLoader.Config config = config(repo.url(), false);
        File local = new File(config.libraryDir, "io/izzel/melnovia/common-core/1.0.0/common-core-1.0.0.jar");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "local".getBytes(StandardCharsets.UTF_8));

        assertEquals(local, ModuleLoader.resolveArtifact(repo.url(), ModuleLoader.GROUP_MELNOVIA, "common-core", "1.0.0", config));
        assertEquals(0, repo.requests.get());

        ModuleLoader.resolveArtifact(repo.url(), ModuleLoader.GROUP_MELNOVIA, "common-core", "1.0.0", config(repo.url(), true));
        assertArrayEquals(served, Files.readAllBytes(local.toPath()));
        assertEquals(MavenRepository.Artifact.sha1(served),
                new String(Files.readAllBytes(new File(local.getPath() + ".sha1").toPath()), StandardCharsets.UTF_8));

        // A local copy that no longer matches its sidecar is fetched again.
        Files.write(local.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        ModuleLoader.resolveArtifact(repo.url(), ModuleLoader.GROUP_MELNOVIA, "common-core", "1.0.0", config);
        assertArrayEquals(served, Files.readAllBytes(local.toPath()));
    }

    @Test
    void resolveArtifactFailsWhenMissingOrOnAWrongChecksum() throws Exception {
        ModuleLoader.Config config = config(repo.url(), false);
        IOException missing = assertThrows(IOException.class,
                () -> ModuleLoader.resolveArtifact(repo.url(), "org.example", "absent", "1.0", config));
        assertTrue(missing.getMessage().contains("org.example:absent:1.0"), missing.getMessage());

        File remote = repo.put("org.example", "bad", "1.0", TestRepository.classEntry("org/example/Bad"));
        Files.write(new File(remote.getPath() + ".sha1").toPath(), "0000".getBytes(StandardCharsets.UTF_8));
        IOException mismatch = assertThrows(IOException.class,
                () -> ModuleLoader.resolveArtifact(repo.url(), "org.example", "bad", "1.0", config));
        assertTrue(mismatch.getMessage().contains("org.example:bad:1.0"), mismatch.getMessage());
        assertFalse(new File(config.libraryDir, "org/example/bad/1.0/bad-1.0.jar").exists());
    }
}
