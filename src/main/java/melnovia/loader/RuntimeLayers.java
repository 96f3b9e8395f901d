/*
 * The class-loader layers prepared jars are mounted into. The deps layer holds the relocated
 * startup dependencies under their keys, and the core layer, whose parent is the deps layer, holds
 * the relocated MelnoVia modules under their names. A Session pairs both layers with the manifest
 * and version that ModuleLoader.prepare reads, and mount applies a Prepared result to them.
 * lock hands out one shared lock object per key.
 */
package melnovia.loader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import melnovia.boot.Environment;
import melnovia.boot.PluginManifest;
import melnovia.common.MelnoVia;

/**
 * 运行时类加载层：deps（依赖层）→ core（核心层）
 */
public final class RuntimeLayers {

    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    private RuntimeLayers() {
    }

    /** 同一个 key 始终返回同一把锁。 */
    public static Object lock(String key) {
        return LOCKS.computeIfAbsent(key, k -> new Object());
    }

    /** 依赖层：按 key 挂载重定位后的依赖 jar。 */
    public static final class DepsLayer extends URLClassLoader {

        private final Set<String> artifacts = ConcurrentHashMap.newKeySet();
        private final AtomicBoolean coroutinesWarmupScheduled = new AtomicBoolean();

        public DepsLayer(ClassLoader parent) {
            super(new URL[0], parent);
        }

        public boolean hasArtifact(String key) {
            return artifacts.contains(key);
        }

        public boolean isCoroutinesWarmupScheduled() {
            return coroutinesWarmupScheduled.get();
        }

        void mount(String key, File jar) throws MalformedURLException {
            addURL(jar.toURI().toURL());
            artifacts.add(key);
        }

        /** 只调度一次：后台守护线程加载并初始化重定位后的 Dispatchers。 */
        void scheduleCoroutinesWarmup() {
            if (!coroutinesWarmupScheduled.compareAndSet(false, true)) {
                return;
            }
            Thread thread = new Thread(() -> {
                try {
                    Class.forName(ModuleLoader.DEPS_PACKAGE + ".kotlinx.coroutines.Dispatchers", true, this);
                } catch (Throwable t) {
                    MelnoVia.warning(t, MelnoVia.t("协程预热失败", "Coroutines warmup failed"));
                }
            }, "MelnoVia-CoroutinesWarmup");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** 核心层：按模块名挂载重定位后的 MelnoVia 模块，父加载器为依赖层。 */
    public static final class CoreLayer extends URLClassLoader {

        private final Set<String> modules = ConcurrentHashMap.newKeySet();

        public CoreLayer(DepsLayer deps) {
            super(new URL[0], deps);
        }

        public boolean hasModule(String name) {
            return modules.contains(name);
        }

        void mount(String name, File jar) throws MalformedURLException {
            addURL(jar.toURI().toURL());
            modules.add(name);
        }
    }

    /** 一次加载会话：清单、版本与两层加载器。 */
    public static final class Session {

        public final PluginManifest manifest;
        public final DepsLayer deps;
        public final CoreLayer core;
        private final String version;

        public Session(PluginManifest manifest, String version, ClassLoader parent) {
            this.manifest = manifest;
            this.version = version;
            this.deps = new DepsLayer(parent);
            this.core = new CoreLayer(deps);
        }

        /** 未指定版本时使用 {@link Environment#version()}。 */
        public String resolvedVersion() {
            return version == null || version.isEmpty() ? Environment.version() : version;
        }

        /** 把 prepare 的结果挂载到两层加载器。 */
        public void mount(ModuleLoader.Prepared prepared) throws MalformedURLException {
            for (Map.Entry<String, File> entry : prepared.depJars.entrySet()) {
                deps.mount(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, File> entry : prepared.coreJars.entrySet()) {
                core.mount(entry.getKey(), entry.getValue());
            }
            if (prepared.warmupCoroutines) {
                deps.scheduleCoroutinesWarmup();
            }
        }
    }
}
