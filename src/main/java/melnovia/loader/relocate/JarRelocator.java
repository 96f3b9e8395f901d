/*
 * Rewrites a JAR so that classes and class references under chosen package prefixes move to new
 * prefixes, and writes the result to another JAR. Each public entry point builds a
 * PackageRemapper, either from a relocation map or from from/to prefix pairs, and passes it to
 * remapJar. remapJar streams every entry. Classes are renamed and their bytecode is rewritten
 * through remapClass. META-INF/services files get their file name and class-name lines remapped.
 * Signature files are dropped, and everything else is copied unchanged. Output goes to a temporary
 * ".part" file, which is moved onto the target only after the whole JAR has been written and
 * closed.
 */
package melnovia.loader.relocate;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import melnovia.boot.MavenRepository;
import melnovia.loader.ModuleLoader;

/**
 * 运行时 JAR 内字节码重定位
 *
 * 将外部 JAR 中指定包前缀的 .class 文件重定位后输出到新的 JAR 文件
 *
 * 用法:
 * - 重定位运行时依赖: JarRelocator.relocateDeps(input, output) 或 relocateCore(input, output)
 * - 重定位任意前缀: JarRelocator.relocatePrefixPairs(input, output, [fromPrefix, toPrefix, ...])
 */
public final class JarRelocator {

    private JarRelocator() {
    }

    /**
     * 使用默认的依赖重定位映射（ModuleLoader.DEPS_RELOCATION_MAP）重定位
     */
    public static void relocateDeps(File inputJar, File outputJar) throws IOException {
        relocateDeps(inputJar, outputJar, null);
    }


    /**
     * A null or empty map makes PackageRemapper.toRules fall back to
     * ModuleLoader.DEPS_RELOCATION_MAP, so an empty map never means "no relocation".
     */
    public static void relocateDeps(File inputJar, File outputJar, Map<String, String> relocationMap) throws IOException {
        remapJar(inputJar, outputJar, PackageRemapper.forDeps(relocationMap));
    }

    /**
     * 与 relocateDeps 相同，使用默认的依赖重定位映射
     */
    public static void relocateCore(File inputJar, File outputJar) throws IOException {
        relocateDeps(inputJar, outputJar);
    }

    public static void relocateCore(File inputJar, File outputJar, Map<String, String> relocationMap) throws IOException {
        relocateDeps(inputJar, outputJar, relocationMap);
    }

    /**
     * 通用：任意包名重定位 例: relocatePrefixPairs(in, out, ["org.foo.bar", "my.shaded.bar"])
     */
    public static void relocatePrefixPairs(File inputJar, File outputJar, List<String> prefixPairs) throws IOException {
        // Pairs are read as (even index = from, odd index = to), so an odd count would leave a
        // source prefix without a target.
        if (prefixPairs == null || prefixPairs.isEmpty() || prefixPairs.size() % 2 != 0) {
            throw new IllegalArgumentException("prefixPairs must be non-empty with even length");
        }
        List<PackageRemapper.PrefixRule> rules = new ArrayList<>(prefixPairs.size() / 2);
        for (int i = 0; i + 1 < prefixPairs.size(); i += 2) {
            // Example: ["org.foo.", "my.shaded.foo"] becomes "org.foo" → "my.shaded.foo", and
            // PrefixRule then turns this into "org/foo/" → "my/shaded/foo/".
            String from = normalizeRulePrefix(prefixPairs.get(i));
            String to = normalizeRulePrefix(prefixPairs.get(i + 1));
            // A pair where either side normalizes to empty (null, blank, "!" or only separators)
            // is skipped without error. If every pair is skipped, classes are still passed through
            // ASM with no renaming.
            if (!from.isEmpty() && !to.isEmpty()) {
                rules.add(new PackageRemapper.PrefixRule(from, to));
            }
        }
        remapJar(inputJar, outputJar, new PackageRemapper(rules));
    }

    /**
     * 核心流程：逐条目读取输入 JAR，执行字节码重定位后写出到输出 JAR
     */
    public static void remapJar(File inputJar, File outputJar, Remapper remapper) throws IOException {
        // getParentFile() is null for a bare relative name; the temporary file is then created
        // relative to the working directory.
        if (outputJar.getParentFile() != null) {
            outputJar.getParentFile().mkdirs();
        }
        // The random UUID keeps two runs that target the same output from writing the same
        // temporary file.
        File tempOut = new File(outputJar.getParentFile(), outputJar.getName() + "." + UUID.randomUUID() + ".part");
        // The first entry to claim an output name wins, and later ones are skipped. Two inputs can
        // collide after remapping, and writing a duplicate name to a JarOutputStream would throw a
        // ZipException.
        Set<String> seenEntries = new HashSet<>();
        try {
            try (JarFile jarFile = new JarFile(inputJar); JarOutputStream jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(tempOut)))) {
                Enumeration<JarEntry> entries = jarFile.entries();
                // 缓冲区在循环内复用
                byte[] buffer = new byte[8192];
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // Directory entries are never written to the output. Signature files are
                    // dropped only when a remapper is present, because a null remapper leaves
                    // class bytes unchanged.
                    if (entry.isDirectory() || (remapper != null && isSignatureFile(name))) {
                        continue;
                    }
                    // .class 条目：按前缀保留、剩余部分应用 remapper
                    if (name.endsWith(".class")) {
                        // The prefix returned here is kept verbatim in the output name, and only
                        // the rest of the path is mapped. With an empty prefix,
                        // "org/foo/Bar.class" gives the internal name "org/foo/Bar".
                        String prefix = ModuleLoader.extractMultiReleasePrefix(name);
                        String classInternalName = name.substring(prefix.length(), name.length() - ".class".length());
                        String mapped = remapper != null ? remapper.map(classInternalName) : classInternalName;
                        String outName = prefix + mapped + ".class";
                        // The duplicate check runs before the read, so a skipped entry is never
                        // loaded into memory.
                        if (seenEntries.add(outName)) {
                            byte[] data = readAll(jarFile.getInputStream(entry), buffer);
                            JarEntry out = new JarEntry(outName);
                            jos.putNextEntry(out);
                            // The entry name and the class bytes are mapped by the same remapper,
                            // so a renamed class file also declares the renamed class.
                            jos.write(remapClass(data, remapper));
                            jos.closeEntry();
                        }
                        continue;
                    }
                    // 非 .class 的 services:读内容、逐行 map、写回
                    if (remapper != null && name.startsWith("META-INF/services/") && name.length() > "META-INF/services/".length()) {
                        String serviceKey = name.substring("META-INF/services/".length());
                        String outName = "META-INF/services/" + remapper.map(serviceKey.replace('.', '/')).replace('/', '.');
                        if (seenEntries.add(outName)) {
                            byte[] data = readAll(jarFile.getInputStream(entry), buffer);
                            String content = new String(data, StandardCharsets.UTF_8);
                            StringBuilder sb = new StringBuilder();
                            // String.split drops trailing empty lines, and every kept line is
                            // rewritten with '\n', so CRLF endings become LF. Blank and '#' lines
                            // are kept as they were. Any other line is trimmed, and the whole line
                            // is mapped as one class name.
                            for (String line : content.split("\r?\n")) {
                                String trimmed = line.trim();
                                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                                    sb.append(line).append('\n');
                                    continue;
                                }
                                // 仅对类名行 remap
                                sb.append(remapper.map(trimmed.replace('.', '/')).replace('/', '.')).append('\n');
                            }
                            JarEntry out = new JarEntry(outName);
                            jos.putNextEntry(out);
                            jos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                            jos.closeEntry();
                        }
                        continue;
                    }
                    // 其余资源：原样透传
                    if (seenEntries.add(name)) {
                        byte[] data = readAll(jarFile.getInputStream(entry), buffer);
                        JarEntry out = new JarEntry(name);
                        jos.putNextEntry(out);
                        jos.write(data);
                        jos.closeEntry();
                    }
                }
            }
            // 原子替换：把临时文件移动到输出位置
            MavenRepository.Artifact.atomicMove(tempOut, outputJar);
        } finally {
            // If the temporary file still exists here, the move did not consume it, because of
            // either an exception or a failed move, and it is removed.
            if (tempOut.exists()) {
                tempOut.delete();
            }
        }
    }

    /**
     * 单类重定位：通过 ASM Remapper 改写类名/方法/字段引用与常量池
     */
    public static byte[] remapClass(byte[] classBytes, Remapper remapper) {
        // A null remapper returns the same array without parsing it.
        if (remapper == null) {
            return classBytes;
        }
        ClassReader reader = new ClassReader(classBytes);
        // Flags of 0 mean frames and max stack sizes are not recomputed. Renaming leaves the
        // instructions unchanged, so the existing values read by accept(cr, 0) stay valid.
        ClassWriter writer = new ClassWriter(0);
        ClassRemapper cr = new ClassRemapper(writer, remapper);
        reader.accept(cr, 0);
        return writer.toByteArray();
    }

    /**
     * 判断 META-INF/ 下的签名相关文件:.SF / .DSA / .RSA / .EC
     *
     * 重定位后的类字节码会让签名校验失败,因此这些文件被丢弃
     */
    private static boolean isSignatureFile(String name) {
        if (!name.startsWith("META-INF/")) {
            return false;
        }
        // The suffix match ignores case, so "META-INF/FOO.rsa" is also dropped, but a ".SF" file
        // outside META-INF is kept.
        String upper = name.toUpperCase(Locale.ROOT);
        return upper.endsWith(".SF") || upper.endsWith(".DSA") || upper.endsWith(".RSA") || upper.endsWith(".EC");
    }

    private static byte[] readAll(InputStream inputStream, byte[] buffer) throws IOException {
        // The stream is always closed, and the shared buffer serves only as scratch space. Each
        // call returns a fresh array, so the next read cannot overwrite earlier data.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * 把前缀字符串规范化为"无末尾点/斜杠"形式
     *
     * - "org.foo." → "org.foo"
     * - "org.foo" → "org.foo"
     * - "!org.foo" → "org.foo"(去掉开头的 "!")
     */
    private static String normalizeRulePrefix(String prefix) {
        // Returning "" for null makes relocatePrefixPairs skip that pair.
        if (prefix == null) {
            return "";
        }
        String normalized = prefix.trim();
        if (normalized.startsWith("!")) {
            normalized = normalized.substring(1);
        }
        // Repeated separators are all stripped, so "org.foo./" becomes "org.foo". PrefixRule adds
        // back exactly one trailing slash.
        while (normalized.endsWith(".") || normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

}
