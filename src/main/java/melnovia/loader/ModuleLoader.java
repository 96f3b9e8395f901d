/*
 * Resolves the MelnoVia core modules and the startup dependencies (Kotlin, coroutines, reflex,
 * ASM) into library jars, rewrites their packages into the melnovia/deps namespace, and writes the
 * results to content-addressed files under the cache directory. prepare works out which modules
 * and dependencies the Session does not yet hold, fetches them (in parallel where there are
 * several), then hands the raw jars to prepareFromRawJars. That method runs the shared batch
 * routine once for dependencies and once for core modules. Both runs share one lazily created
 * relocator, which is closed at the end. Two process-wide maps (Maven clients and source digests)
 * are shared across calls and threads.
 */
package melnovia.loader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import melnovia.boot.Environment;
import melnovia.boot.MavenRepository;
import melnovia.boot.PluginManifest;

/**
 * 模块加载逻辑。
 *
 * <p>职责：从 library/ 解析 MelnoVia 模块和第三方依赖 → 重定位到 melnovia/deps/* →
 * 写入版本化缓存，结果以 {@link Prepared} 返回给调用方。
 *
 * <p>两条入口：
 * <ul>
 *   <li>{@link #prepare(PluginManifest, PluginManifest.MergedManifest, RuntimeLayers.Session, Config)} —
 *       完整流程：核心模块预取 → 依赖预取 → relocate+写盘。</li>
 *   <li>{@link #prepareFromRawJars(RuntimeLayers.Session, Map, Map, boolean, Config)} —
 *       调用方已提供原始 jar；只做 relocate+写盘。</li>
 * </ul>
 *
 * <p>纯静态工具类（CLIENTS / SOURCE_DIGESTS 为进程级缓存）。
 */
public final class ModuleLoader {

    // ════════════ 常量 ════════════

    /** 核心 MelnoVia 包名前缀（未重定位）。 */
    public static final String ROOT_PACKAGE = "melnovia";

    /** 搬运依赖的独立命名空间（字节码重定位的目标包）。 */
    public static final String DEPS_PACKAGE = ROOT_PACKAGE + ".deps";

    /** 拼接 jar 条目路径时使用的斜杠变体（{@code "melnovia/deps"}）。 */
    public static final String DEPS_PACKAGE_SLASH = ROOT_PACKAGE + "/deps";

    /** 元数据目录。 */
    public static final String META_INF_DIR = "META-INF/" + ROOT_PACKAGE + "/";

    /** MelnoVia 模块所在的 maven 组。 */
    public static final String GROUP_MELNOVIA = "io.izzel.melnovia";

    /** 反射库版本。 */
    public static final String REFLEX_VERSION = "1.2.8";

    /** ASM 字节码库版本（asm / asm-commons 共用）。 */
    public static final String ASM_VERSION = "9.8";

    /**
     * 核心模块硬编码列表。
     * <p>和 Manifest 声明的模块取并集。不可变。
     */
    public static final List<String> CORE_MODULES = Collections.unmodifiableList(Arrays.asList(
            "common-core",
            "common-dev",
            "common-legacy-api",
            "common-light-plugin",
            "common-platform-api",
            "common-util"
    ));

    // ════════════ 重定位映射 ════════════

    /** 依赖重定位映射：原路径前缀 → melnovia/deps/ 下的目标路径。 */
    public static final Map<String, String> DEPS_RELOCATION_MAP = buildDepsRelocationMap();

    /**
     * Builds the relocation table in insertion order, so reflex's shaded package is listed before
     * the broader org/tabooproject/ prefix and asm9 before asm. Both asm9 and asm map to the same
     * target, merging them into one namespace. For example, under prefix replacement
     * org/objectweb/asm9/Type becomes melnovia/deps/org/objectweb/asm/Type.
     */
    private static Map<String, String> buildDepsRelocationMap() {
        String pkg = DEPS_PACKAGE_SLASH + "/";
        Map<String, String> m = new LinkedHashMap<>();
        m.put("melnovia/library/reflex/", pkg + "org/tabooproject/reflex/");
        m.put("kotlinx/coroutines/", pkg + "kotlinx/coroutines/");
        m.put("org/objectweb/asm9/", pkg + "org/objectweb/asm/");
        m.put("org/objectweb/asm/", pkg + "org/objectweb/asm/");
        m.put("org/tabooproject/", pkg + "org/tabooproject/");
        m.put("kotlin/", pkg + "kotlin/");
        return Collections.unmodifiableMap(m);
    }

    // ════════════ 依赖坐标 ════════════

    private static final String GROUP_KOTLIN = "org.jetbrains.kotlin";
    /**
     * Only used for kotlinx-coroutines-core-jvm in resolveDepArtifacts. The Kotlin group covers
     * stdlib, stdlib-jdk8 and reflect.
     */
    private static final String GROUP_KOTLINX = "org.jetbrains.kotlinx";

    /**
     * 引导期必需依赖坐标。
     *
     * <p>数组形如 {@code [groupId, artifactId, version, repoTag]}，repoTag 是 {@code "melnovia"} 或 {@code "central"}，
     * 决定从哪个仓库 fetch。
     */
    public static final String[][] BOOTSTRAP_DEPS = {
            {"org.tabooproject.reflex", "reflex", REFLEX_VERSION, "melnovia"},
            {"org.tabooproject.reflex", "analyser", REFLEX_VERSION, "melnovia"},
            {"org.ow2.asm", "asm", ASM_VERSION, "central"},
            {"org.ow2.asm", "asm-commons", ASM_VERSION, "central"}
    };

    // ════════════ Config ════════════

    /** prepare 流程读取的配置，打包为不可变 tuple 传入。 */
    public static final class Config {
        public final String repoCentral;
        public final String repoMelnovia;
        public final File libraryDir;
        public final File cacheDir;
        /**
         * devMode alone changes nothing here. Callers only force re-download and re-relocation
         * when both devMode and forceDownloadInDev are true.
         */
        public final boolean devMode;
        public final boolean forceDownloadInDev;

        public Config(String repoCentral, String repoMelnovia, File libraryDir, File cacheDir,
                      boolean devMode, boolean forceDownloadInDev) {
            this.repoCentral = repoCentral;
            this.repoMelnovia = repoMelnovia;
            this.libraryDir = libraryDir;
            this.cacheDir = cacheDir;
            this.devMode = devMode;
            this.forceDownloadInDev = forceDownloadInDev;
        }

        /** 从 {@link Environment} 加载配置（或使用从参数传入的 Properties）。 */
        public static Config fromProperties(Properties properties, ClassLoader runtimeLoader) {
            // A null or empty Properties object means nothing was passed in, so the settings are
            // loaded through Environment with the runtime class loader instead.
            Properties resolved = properties == null || properties.isEmpty()
                    ? Environment.load(runtimeLoader)
                    : properties;
            // cache-dir defaults to cache/melnovia, relative to the working directory.
            // force-download-in-dev defaults to enabled, and any value other than the exact string
            // "true" turns it off.
            return new Config(
                    Environment.repoCentral(resolved),
                    Environment.repoMelnovia(resolved),
                    new File(Environment.fileLibs(resolved)),
                    new File(resolved.getProperty("cache-dir", "cache/melnovia")),
                    Environment.isDevMode(resolved),
                    "true".equals(resolved.getProperty("force-download-in-dev", "true"))
            );
        }
    }

    // ════════════ Prepared 结果 ════════════

    /**
     * 准备好的 jar 集合。
     *
     * <p>字段不可变：prepare 一旦完成结果即定稿。
     *
     * <p>{@code depRelocatedCount} / {@code coreRelocatedCount} 为本次实际重定位的 jar 数量。
     */
    public static final class Prepared {
        /**
         * Keys follow the input maps: dependency keys come from resolveDepArtifacts or the caller,
         * and core keys are module names. Values are the relocated cache files, not the raw
         * downloads.
         */
        public final Map<String, File> depJars;
        public final Map<String, File> coreJars;
        public final boolean warmupCoroutines;
        /**
         * These count only jars actually rewritten in this call. Entries whose cache file was
         * already valid appear in the maps but add nothing here.
         */
        public final int depRelocatedCount;
        public final int coreRelocatedCount;

        Prepared(Map<String, File> depJars, Map<String, File> coreJars, boolean warmupCoroutines,
                 int depRelocatedCount, int coreRelocatedCount) {
            // The maps are wrapped as read-only views rather than copied, so the caller must not
            // keep changing the maps it passed in.
            this.depJars = Collections.unmodifiableMap(depJars);
            this.coreJars = Collections.unmodifiableMap(coreJars);
            this.warmupCoroutines = warmupCoroutines;
            this.depRelocatedCount = depRelocatedCount;
            this.coreRelocatedCount = coreRelocatedCount;
        }
    }

    // ════════════ 主入口 ════════════

    /**
     * 完整准备流程：解析核心模块 → 解析依赖 → relocate+写盘 → 返回 Prepared POJO。
     *
     * <p>此方法不写入 Session——调用方负责处理返回的 Prepared。
     *
     * @param mergedManifest 合并后的 Manifest，可传 null
     * @param session        Session（提供已挂载判定基线，仅读，不写）
     * @param config         加载配置
     */
    public static Prepared prepare(PluginManifest embeddedManifest,
                                   PluginManifest.MergedManifest mergedManifest,
                                   RuntimeLayers.Session session,
                                   Config config) throws IOException {

        // Each version is taken from the merged manifest when it carries one, otherwise from the
        // embedded manifest. The embedded manifest is dereferenced on that fallback, so it must be
        // non-null whenever the merged value is missing.
        String kotlinVersion = mergedManifest != null && mergedManifest.kotlinVersion != null
                ? mergedManifest.kotlinVersion
                : embeddedManifest.kotlinVersion;
        String coroutinesVersion = mergedManifest != null && mergedManifest.coroutinesVersion != null
                ? mergedManifest.coroutinesVersion
                : embeddedManifest.coroutinesVersion;
        String melnoviaVersion = session.resolvedVersion();
        // The effective dev flag used throughout: it bypasses the already-mounted fast path and
        // forces every cached jar to be rebuilt.
        boolean devMode = config.devMode && config.forceDownloadInDev;

        // 1. 全部已挂载即完全跳过
        Set<String> modules = new LinkedHashSet<>(CORE_MODULES);
        // The LinkedHashSet deduplicates and keeps order: hardcoded core modules first, then
        // merged manifest modules, then embedded manifest modules.
        if (mergedManifest != null && !mergedManifest.isEmpty()) {
            modules.addAll(mergedManifest.modules);
        }
        if (embeddedManifest != null) modules.addAll(embeddedManifest.modules);
        // 声明 platform-bukkit 时一并加入 platform-bukkit-xseries
        if (modules.contains("platform-bukkit")) {
            modules.add("platform-bukkit-xseries");
        }
        // Fast path: when every wanted module and every startup dependency is already mounted in
        // the Session, nothing is fetched and an empty Prepared with zero counts and no coroutine
        // warmup is returned. Dev mode never takes this path.
        if (!devMode && allModulesMounted(session.core, modules) && isDepsReady(session.deps, kotlinVersion, coroutinesVersion)) {
            return new Prepared(Collections.emptyMap(), Collections.emptyMap(), false, 0, 0);
        }

        // Module names are trimmed, and null or blank names are dropped. Names the core layer
        // already holds are skipped, so only truly missing modules are fetched.
        List<String> missingModules = new ArrayList<>(modules.size());
        for (String module : modules) {
            if (module == null) continue;
            String trimmed = module.trim();
            if (trimmed.isEmpty()) continue;
            if (session.core != null && session.core.hasModule(trimmed)) continue;
            missingModules.add(trimmed);
        }

        // 2. 核心模块解析（缺失即下载）
        Map<String, File> parsedModules = new LinkedHashMap<>(missingModules.size());
        // Parallel prefetch is used only for two or more modules and a non-SNAPSHOT version.
        // Errors are ignored there, so any module that failed to prefetch is fetched again
        // sequentially below, where its exception propagates.
        if (missingModules.size() > 1 && !melnoviaVersion.endsWith("-SNAPSHOT")) {
            Map<String, File> prefetched = new ConcurrentHashMap<>(missingModules.size());
            runParallel(missingModules, "MelnoVia-Prefetch", module -> {
                prefetched.put(module, resolveArtifact(config.repoMelnovia, GROUP_MELNOVIA, module, melnoviaVersion, config));
                return 0;
            }, true);
            for (String module : missingModules) {
                File resolved = prefetched.get(module);
                parsedModules.put(module, resolved != null
                        ? resolved
                        : resolveArtifact(config.repoMelnovia, GROUP_MELNOVIA, module, melnoviaVersion, config));
            }
        } else {
            for (String module : missingModules) {
                parsedModules.put(module, resolveArtifact(config.repoMelnovia, GROUP_MELNOVIA, module, melnoviaVersion, config));
            }
        }

        // 3. 引导期依赖解析（已就绪即跳过）
        Map<String, File> parsedDeps = isDepsReady(session.deps, kotlinVersion, coroutinesVersion)
                ? Collections.emptyMap()
                : resolveDepArtifacts(kotlinVersion, coroutinesVersion, session.deps, config);

        // Coroutine warmup is requested whenever a coroutines version is set and is not the
        // literal string "null", whether or not the Kotlin version is set.
        return prepareFromRawJars(session,
                parsedDeps,
                parsedModules,
                coroutinesVersion != null && !"null".equalsIgnoreCase(coroutinesVersion),
                config);
    }

    /**
     * 快速准备：调用方已经有原始 jar，只做 relocate+写盘。
     *
     * <p>不写入 Session——返回 Prepared 给调用方。详见 {@link #prepare} 文档。
     *
     * @param depArtifacts     依赖层候选 jar：artifactId → jar 文件
     * @param coreArtifacts    核心层候选 jar：moduleName → jar 文件
     * @param warmupCoroutines 是否需要预热 Kotlin coroutines
     */
    public static Prepared prepareFromRawJars(
            RuntimeLayers.Session session,
            Map<String, File> depArtifacts,
            Map<String, File> coreArtifacts,
            boolean warmupCoroutines,
            Config config) throws IOException {
        // The manifest's series and the resolved MelnoVia version feed the core cache path, so
        // core jars of different series or versions never share a file.
        PluginManifest embeddedManifest = session.manifest;
        String melnoviaVersion = session.resolvedVersion();
        boolean devMode = config.devMode && config.forceDownloadInDev;
        // A one-element array acts as a mutable holder that both lambdas can write through. The
        // relocator is created at most once, only if some jar actually needs relocating, and the
        // finally block closes it only if it was created.
        BytecodeRelocator[] relocatorRef = new BytecodeRelocator[1];
        try {
            Map<String, File> validDeps = new LinkedHashMap<>();
            // Dependency pass: artifacts the deps layer already holds are skipped, and each
            // remaining jar's cache name comes from its file name plus its source digest.
            int depRelocated = prepareSharedBatch(
                    depArtifacts,
                    key -> session.deps != null && session.deps.hasArtifact(key),
                    input -> depCacheFile(config.cacheDir, input.getName(), computeSourceDigest(input)),
                    validDeps,
                    devMode,
                    "MelnoVia-DepsReloc",
                    () -> BytecodeRelocator.ensure(relocatorRef, depArtifacts, config),
                    BytecodeRelocator::relocateDeps);

            Map<String, File> validCore = new LinkedHashMap<>();
            // Core pass. It uses the same relocator holder, so a relocator built during the
            // dependency pass is reused rather than rebuilt. In both passes the relocator is built
            // from the dependency artifacts.
            int coreRelocated = prepareSharedBatch(
                    coreArtifacts,
                    name -> session.core != null && session.core.hasModule(name),
                    input -> coreCacheFile(config.cacheDir,
                            embeddedManifest.series, melnoviaVersion, input.getName(), computeSourceDigest(input)),
                    validCore,
                    devMode,
                    "MelnoVia-CoreReloc",
                    () -> BytecodeRelocator.ensure(relocatorRef, depArtifacts, config),
                    BytecodeRelocator::relocateCore);

            return new Prepared(validDeps, validCore, warmupCoroutines, depRelocated, coreRelocated);
        } finally {
            if (relocatorRef[0] != null) {
                relocatorRef[0].close();
            }
        }
    }

    // ════════════ 缓存文件命名 ════════════

    private static final String DEPS_CACHE_SALT = "deps-v1";
    private static final String CORE_CACHE_SALT = "core-v1";

    /** 缓存命名把源文件名、源文件摘要、缓存版本和重定位目标包一起编码。 */
    public static File depCacheFile(File cacheDir, String inputName, String sourceDigest) {
        // The hash covers the input name, digest, salt and target package, so a changed source jar
        // or a changed relocation target yields a new name. For example, kotlin-stdlib-1.9.0.jar
        // becomes deps/kotlin-stdlib-1.9.0-<8 chars>.jar.
        String relocSignature = DEPS_PACKAGE;
        String hash = shortHash(inputName + "|" + (sourceDigest == null ? "null" : sourceDigest)
                + "|" + DEPS_CACHE_SALT + "|" + relocSignature);
        return new File(new File(cacheDir, "deps"), stripExtension(inputName) + "-" + hash + ".jar");
    }

    /** series 参与路径，避免同版本不同 series 的 core jar 互相覆盖。 */
    public static File coreCacheFile(File cacheDir, String series, String melnoviaVersion, String inputName, String sourceDigest) {
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore.
        // For example, "1.x beta" becomes "1.x_beta", which keeps the series usable as a single
        // directory name.
        String safeSeries = series.replaceAll("[^a-zA-Z0-9._-]", "_");
        String relocSignature = DEPS_PACKAGE;
        String hash = shortHash(inputName + "|" + (sourceDigest == null ? "null" : sourceDigest)
                + "|" + CORE_CACHE_SALT + "|" + relocSignature
                + "|" + melnoviaVersion);
        // Core hashes also include the MelnoVia version, so the same module jar under another
        // version gets a distinct file.
        return new File(new File(cacheDir, "core/" + safeSeries), stripExtension(inputName) + "-" + hash + ".jar");
    }

    // ════════════ Maven client 缓存（key=libraryDir+repo） ════════════

    private static final ConcurrentHashMap<String, MavenRepository> CLIENTS = new ConcurrentHashMap<>();

    /**
     * One client is kept per library directory and repository pair. computeIfAbsent makes
     * concurrent callers for the same key share a single instance.
     */
    public static MavenRepository client(File libraryDir, String repo) {
        String key = libraryDir.getAbsolutePath() + "|" + repo;
        return CLIENTS.computeIfAbsent(key,
                key1 -> new MavenRepository(libraryDir, Collections.singletonList(repo), Environment.downloadReadTimeoutMs()));
    }

    /**
     * Outside the dev-plus-force case, this delegates to the cached client for the repository.
     */
    public static File resolveArtifact(String repo, String group, String artifactId, String version, Config config) throws IOException {
        MavenRepository.Artifact artifact = new MavenRepository.Artifact(group, artifactId, version);
        // In forced dev mode, the MelnoVia artifact and its .sha1 sidecar are deleted first. A
        // fresh, uncached client is then used, so the fetch cannot be satisfied by the existing
        // local copy. Other groups are never forced.
        if (config.devMode && config.forceDownloadInDev && GROUP_MELNOVIA.equals(group)) {
            File targetFile = new File(config.libraryDir, artifact.path());
            if (targetFile.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                targetFile.delete();
            }
            File shaFile = new File(targetFile.getPath() + ".sha1");
            if (shaFile.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                shaFile.delete();
            }
            return new MavenRepository(config.libraryDir,
                    Collections.singletonList(repo),
                    Environment.downloadReadTimeoutMs()).fetch(artifact);
        }
        return client(config.libraryDir, repo).fetch(artifact);
    }

    // ════════════ ZIP 工具（Multi-Release versions/<数字>/） ════════════

    /**
     * 提取 Multi-Release jar 条目的 {@code META-INF/versions/{N}/} 前缀。
     *
     * <p>规则：
     * <ul>
     *   <li>非 versions/ 路径或版本号不是纯数字时返回 {@code ""}（普通 entry）</li>
     *   <li>{@code META-INF/versions/8/foo.class} 返回 {@code "META-INF/versions/8/"}（Multi-Release 子层）</li>
     * </ul>
     *
     * @return 空串 = 普通 entry；非空串 = Multi-Release 子层 entry
     */
    public static String extractMultiReleasePrefix(String entryName) {
        // prefixLength is 18, the length of "META-INF/versions/".
        if (entryName == null || !entryName.startsWith("META-INF/versions/")) return "";
        int prefixLength = "META-INF/versions/".length();
        // Example: "META-INF/versions/11/a/B.class" has its next slash at index 20, the digits
        // "11" pass the check, and "META-INF/versions/11/" is returned. A name with no further
        // slash yields -1, and an empty segment ("versions//") yields exactly 18. Both return an
        // empty string.
        int versionEnd = entryName.indexOf('/', prefixLength);
        if (versionEnd <= prefixLength) return "";
        // 校验中间是纯数字
        for (int i = prefixLength; i < versionEnd; i++) {
            char c = entryName.charAt(i);
            if (c < '0' || c > '9') return "";
        }
        return entryName.substring(0, versionEnd + 1); // 含末尾 '/'
    }

    // ════════════ 辅助方法 ════════════

    /** 源文件路径与时间戳（size:mtime）→ sha1 摘要的缓存。 */
    private static final ConcurrentHashMap<String, String> SOURCE_DIGESTS = new ConcurrentHashMap<>();

    /**
     * 计算源 jar 的 SHA-1 摘要。优先读 {@code <jar>.sha1} 旁路文件；不存在时对 jar 本身计算。
     * 结果按文件路径 + size + lastModified 缓存。
     */
    static String computeSourceDigest(File source) throws IOException {
        // 先看 .sha1 旁路文件
        File shaSidecar = new File(source.getPath() + ".sha1");
        // When a .sha1 sidecar sits next to the jar, its trimmed text is used as the digest
        // without hashing the jar. The cache key carries the sidecar's size and mtime, so
        // rewriting the sidecar forces a reread.
        String sidecarStamp = fileStamp(shaSidecar);
        if (sidecarStamp != null) {
            String fp = "sha:" + shaSidecar.getAbsolutePath() + "|" + sidecarStamp;
            String cached = SOURCE_DIGESTS.get(fp);
            if (cached != null) return cached;
            byte[] bytes = Files.readAllBytes(shaSidecar.toPath());
            String sha = new String(bytes, StandardCharsets.UTF_8).trim();
            SOURCE_DIGESTS.put(fp, sha);
            return sha;
        }
        // fallback：算真实 sha1
        String fp = "raw:" + source.getAbsolutePath() + "|" + fileStamp(source);
        String cached = SOURCE_DIGESTS.get(fp);
        if (cached != null) return cached;
        String sha = MavenRepository.Artifact.sha1(source);
        SOURCE_DIGESTS.put(fp, sha);
        return sha;
    }

    /**
     * Converts a BOOTSTRAP_DEPS row into a fetch: tag "melnovia" selects the MelnoVia repository,
     * and any other tag selects central.
     */
    static File resolveDepArtifact(String[] dep, Config config) throws IOException {
        return resolveArtifact(
                "melnovia".equals(dep[3]) ? config.repoMelnovia : config.repoCentral,
                dep[0],
                dep[1],
                dep[2],
                config);
    }

    /**
     * A file counts as a usable cache entry only if it is a regular file, larger than zero bytes,
     * and, for .jar or .zip files, opens as a zip with at least one entry. A truncated or corrupt
     * relocation output therefore fails this check and is rebuilt. Any I/O error also yields
     * false.
     */
    static boolean isValidNonEmptyFile(File file) {
        if (file == null) {
            return false;
        }
        try {
            BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            if (!attrs.isRegularFile() || attrs.size() <= 0L) {
                return false;
            }
            // .jar / .zip 需要能被 ZipFile 打开且非空才算有效。
            String name = file.getName();
            if (name.endsWith(".jar") || name.endsWith(".zip")) {
                try (ZipFile zip = new ZipFile(file)) {
                    return zip.size() > 0;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only the last extension is removed, and dot > 0 leaves leading-dot names intact. For
     * example, "a.b.jar" becomes "a.b", while ".jar" stays ".jar".
     */
    static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** 释放摘要缓存与 Maven client 缓存。 */
    static void clearCaches() {
        // Both maps are process-wide. After clearing, the next calls create new clients and
        // re-read digests from disk.
        CLIENTS.clear();
        SOURCE_DIGESTS.clear();
    }

    /**
     * Returns size:mtime for a regular file and null for a missing file, a non-regular file or an
     * unreadable one. computeSourceDigest uses null to tell that no sidecar exists.
     */
    private static String fileStamp(File file) {
        if (file == null) {
            return null;
        }
        try {
            BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            if (!attrs.isRegularFile()) {
                return null;
            }
            return attrs.size() + ":" + attrs.lastModifiedTime().toMillis();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Keeps the first eight characters of the SHA-1 string. This is enough to tell cache variants
     * apart without long file names.
     */
    private static String shortHash(String value) {
        return MavenRepository.Artifact.sha1(value.getBytes(StandardCharsets.UTF_8)).substring(0, 8);
    }

    /**
     * Shared by both passes. It filters out already-mounted keys, maps every remaining raw jar to
     * its cache file into output, collects the pairs whose cache file is missing, invalid or
     * dev-forced, and relocates those. Output gets a cache path for each non-skipped key even when
     * no relocation was needed. The return value is the number of jars rewritten.
     */
    private static int prepareSharedBatch(
            Map<String, File> rawArtifacts,
            Predicate<String> shouldSkip,
            CachePathResolver cachePathResolver,
            Map<String, File> output,
            boolean devMode,
            String taskNamePrefix,
            RelocatorSupplier relocatorSupplier,
            SharedRelocateOp relocateOp) throws IOException {
        if (rawArtifacts == null || rawArtifacts.isEmpty()) {
            return 0;
        }

        List<Map.Entry<String, File>> pending = new ArrayList<>(rawArtifacts.size());
        for (Map.Entry<String, File> entry : rawArtifacts.entrySet()) {
            if (shouldSkip.test(entry.getKey())) {
                continue;
            }
            pending.add(entry);
        }
        if (pending.isEmpty()) {
            return 0;
        }

        // Synchronized because the parallel check below adds to it from worker threads.
        List<File[]> relocateInputs = Collections.synchronizedList(new ArrayList<File[]>());
        // The cache check is parallel only for more than two jars, because each check can hash a
        // whole jar. Errors are not ignored here, so a failed digest aborts the pass.
        if (pending.size() > 2) {
            Map<String, File> prepared = new ConcurrentHashMap<>(pending.size());
            runParallel(pending, taskNamePrefix + "-Check", entry -> {
                File raw = entry.getValue();
                File cached = cachePathResolver.resolve(raw);
                prepared.put(entry.getKey(), cached);
                if (devMode || !isValidNonEmptyFile(cached)) {
                    relocateInputs.add(new File[]{raw, cached});
                }
                return 0;
            }, false);
            // Output is filled afterwards, in the pending list's order, so results keep the input
            // order even though the workers finished in any order.
            for (Map.Entry<String, File> entry : pending) {
                output.put(entry.getKey(), prepared.get(entry.getKey()));
            }
        } else {
            for (Map.Entry<String, File> entry : pending) {
                File raw = entry.getValue();
                File cached = cachePathResolver.resolve(raw);
                output.put(entry.getKey(), cached);
                if (devMode || !isValidNonEmptyFile(cached)) {
                    relocateInputs.add(new File[]{raw, cached});
                }
            }
        }

        if (relocateInputs.isEmpty()) {
            return 0;
        }
        // The supplier is called only once it is known that some jar needs rewriting, so a fully
        // cached run never builds a relocator.
        BytecodeRelocator relocator = relocatorSupplier.get();
        return relocateMissing(relocateInputs, devMode, taskNamePrefix,
                (rawJar, cachedJar) -> relocateOp.run(relocator, rawJar, cachedJar, DEPS_RELOCATION_MAP));
    }

    /**
     * Relocates each pair in parallel, under a lock taken for the cache file's absolute path. The
     * validity check is repeated inside the lock, so when two callers race on one file, the second
     * sees the first's output and counts 0 instead of rewriting it.
     */
    private static int relocateMissing(List<File[]> relocateInputs, boolean devMode,
                                       String taskNamePrefix, RelocateOp relocate) throws IOException {
        return runParallel(relocateInputs, taskNamePrefix, pair -> {
            File raw = pair[0];
            File cached = pair[1];
            Object lock = RuntimeLayers.lock("file:" + cached.getAbsolutePath());
            synchronized (lock) {
                if (devMode || !isValidNonEmptyFile(cached)) {
                    relocate.run(raw, cached);
                    return 1;
                }
            }
            return 0;
        }, false);
    }

    /**
     * Builds rows of key, repository, group, artifact and version for each missing startup
     * dependency, then fetches them. Kotlin entries are keyed by bare artifact id and bootstrap
     * entries by group:artifact, matching the keys isDepsReady and the deps layer check. Kotlin
     * and coroutines are considered only when a Kotlin version is set.
     */
    private static Map<String, File> resolveDepArtifacts(
            String kotlinVersion,
            String coroutinesVersion,
            RuntimeLayers.DepsLayer deps,
            Config config) throws IOException {
        List<String[]> startupDeps = new ArrayList<>();
        if (kotlinVersion != null && !"null".equalsIgnoreCase(kotlinVersion)) {
            if (deps == null || !deps.hasArtifact("kotlin-stdlib")) {
                startupDeps.add(new String[]{
                        "kotlin-stdlib", config.repoCentral, GROUP_KOTLIN, "kotlin-stdlib", kotlinVersion
                });
            }
            if (deps == null || !deps.hasArtifact("kotlin-stdlib-jdk8")) {
                startupDeps.add(new String[]{
                        "kotlin-stdlib-jdk8", config.repoCentral, GROUP_KOTLIN, "kotlin-stdlib-jdk8", kotlinVersion
                });
            }
            if (deps == null || !deps.hasArtifact("kotlin-reflect")) {
                startupDeps.add(new String[]{
                        "kotlin-reflect", config.repoCentral, GROUP_KOTLIN, "kotlin-reflect", kotlinVersion
                });
            }
            if (coroutinesVersion != null && !"null".equalsIgnoreCase(coroutinesVersion)
                    && (deps == null || !deps.hasArtifact("kotlinx-coroutines-core-jvm"))) {
                startupDeps.add(new String[]{
                        "kotlinx-coroutines-core-jvm",
                        config.repoCentral,
                        GROUP_KOTLINX,
                        "kotlinx-coroutines-core-jvm",
                        coroutinesVersion
                });
            }
        }
        // The set keeps one row per group:artifact, even if BOOTSTRAP_DEPS listed a coordinate
        // twice.
        Set<String> seenBootstrap = new LinkedHashSet<>();
        for (String[] bootstrapDep : BOOTSTRAP_DEPS) {
            String id = bootstrapDep[0] + ":" + bootstrapDep[1];
            if (deps != null && deps.hasArtifact(id)) continue;
            if (!seenBootstrap.add(id)) continue;
            String repo = "melnovia".equals(bootstrapDep[3]) ? config.repoMelnovia : config.repoCentral;
            startupDeps.add(new String[]{id, repo, bootstrapDep[0], bootstrapDep[1], bootstrapDep[2]});
        }
        Map<String, File> prepared = new LinkedHashMap<>(startupDeps.size());
        // Fetching is parallel for two or more rows, and errors are not ignored, so any failed
        // download fails prepare. The prepared map is then filled in row order.
        if (startupDeps.size() > 1) {
            Map<String, File> fetched = new ConcurrentHashMap<>(startupDeps.size());
            runParallel(startupDeps, "MelnoVia-DepsPrefetch", dep -> {
                fetched.put(dep[0], resolveArtifact(dep[1], dep[2], dep[3], dep[4], config));
                return 0;
            }, false);
            for (String[] dep : startupDeps) {
                prepared.put(dep[0], fetched.get(dep[0]));
            }
        } else {
            for (String[] dep : startupDeps) {
                prepared.put(dep[0], resolveArtifact(dep[1], dep[2], dep[3], dep[4], config));
            }
        }
        return prepared;
    }

    /**
     * A missing core layer counts as nothing mounted. Names are trimmed and blanks skipped exactly
     * as when missing modules are collected in prepare, so both agree on which names matter.
     */
    private static boolean allModulesMounted(RuntimeLayers.CoreLayer core, Set<String> modules) {
        if (core == null) {
            return false;
        }
        for (String module : modules) {
            if (module == null) continue;
            String trimmed = module.trim();
            if (trimmed.isEmpty()) continue;
            if (!core.hasModule(trimmed)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ready means every required artifact is present. When a coroutines version is set, the
     * coroutines warmup must also already be scheduled; otherwise the dependencies are treated as
     * not ready and resolved again.
     */
    private static boolean isDepsReady(RuntimeLayers.DepsLayer deps, String kotlinVersion, String coroutinesVersion) {
        if (deps == null) {
            return false;
        }
        if (kotlinVersion != null && !"null".equalsIgnoreCase(kotlinVersion)) {
            if (!deps.hasArtifact("kotlin-stdlib") || !deps.hasArtifact("kotlin-stdlib-jdk8") || !deps.hasArtifact("kotlin-reflect")) {
                return false;
            }
            if (coroutinesVersion != null && !"null".equalsIgnoreCase(coroutinesVersion)
                    && (!deps.hasArtifact("kotlinx-coroutines-core-jvm") || !deps.isCoroutinesWarmupScheduled())) {
                return false;
            }
        }
        for (String[] bootstrapDep : BOOTSTRAP_DEPS) {
            if (!deps.hasArtifact(bootstrapDep[0] + ":" + bootstrapDep[1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lets relocateDeps or relocateCore be passed as a method reference together with the
     * relocator and the relocation map.
     */
    @FunctionalInterface
    private interface SharedRelocateOp {
        void run(BytecodeRelocator relocator, File sourceJar, File relocatedJar,
                 Map<String, String> relocationMap) throws IOException;
    }

    /**
     * An IOException-throwing form of the per-jar relocation, with the relocator already bound.
     */
    @FunctionalInterface
    private interface RelocateOp {
        void run(File sourceJar, File relocatedJar) throws IOException;
    }

    /**
     * Defers creating the relocator until there is work, and allows the creation to throw
     * IOException.
     */
    @FunctionalInterface
    private interface RelocatorSupplier {
        BytecodeRelocator get() throws IOException;
    }

    /**
     * Maps a raw jar to its cache file, and may throw because the digest step reads the disk.
     */
    @FunctionalInterface
    private interface CachePathResolver {
        File resolve(File raw) throws IOException;
    }

    /**
     * A task that may throw IOException and returns a count that runParallel adds up.
     */
    @FunctionalInterface
    private interface IOFunction<T> {
        int apply(T value) throws IOException;
    }

    /** 并行执行任务并累加返回值；ignoreErrors 为 true 时跳过失败的任务。 */
    private static <T> int runParallel(List<T> items, String threadPrefix, IOFunction<T> task, boolean ignoreErrors) throws IOException {
        if (items.size() == 1) {
            return task.apply(items.get(0));
        }
        ExecutorService executor = Executors.newFixedThreadPool(
                Math.min(items.size(), Math.min(8, Math.max(2, Runtime.getRuntime().availableProcessors()))),
                runnable -> {
                    Thread thread = new Thread(runnable, threadPrefix);
                    thread.setDaemon(true);
                    return thread;
                }
        );
        try {
            List<Future<Integer>> futures = new ArrayList<>(items.size());
            for (T item : items) {
                futures.add(executor.submit(() -> task.apply(item)));
            }
            int sum = 0;
            // Results are read in submission order. Unless errors are ignored, the first failure
            // found is rethrown with its original type where possible, or wrapped in IOException
            // for checked non-IO causes.
            for (Future<Integer> future : futures) {
                try {
                    sum += future.get();
                } catch (ExecutionException ex) {
                    if (ignoreErrors) {
                        continue;
                    }
                    Throwable cause = ex.getCause();
                    if (cause instanceof IOException) {
                        throw (IOException) cause;
                    }
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IOException(threadPrefix + " failed", cause);
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored for the caller. In ignore mode, the partial
                    // sum collected so far is returned instead of throwing.
                    Thread.currentThread().interrupt();
                    if (!ignoreErrors) {
                        throw new IOException("Interrupted during " + threadPrefix, ex);
                    }
                    return sum;
                }
            }
            return sum;
        } finally {
            // shutdownNow runs on every path, so on an early throw it interrupts tasks still
            // running and leaves no pool behind.
            executor.shutdownNow();
        }
    }

    /**
     * The constructor is private because the class is only a holder for static members.
     */
    private ModuleLoader() {
    }
}
