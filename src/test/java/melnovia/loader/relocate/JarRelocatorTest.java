package melnovia.loader.relocate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;

import melnovia.loader.TestRepository;

class JarRelocatorTest {

    @TempDir
    File dir;

    @Test
    void relocatePrefixPairsRewritesClassesServicesAndDropsSignatures() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("org/foo/Impl.class", TestRepository.classBytes("org/foo/Impl", "org/foo/Base"));
        entries.put("META-INF/versions/9/org/foo/Base.class", TestRepository.classBytes("org/foo/Base", "java/lang/Object"));
        entries.put("META-INF/versions/x/org/foo/Odd.class", TestRepository.classBytes("org/foo/Odd", "java/lang/Object"));
        entries.put("META-INF/services/org.foo.Base", "# comment\norg.foo.Impl\r\n".getBytes(StandardCharsets.UTF_8));
        entries.put("META-INF/SIGNER.SF", new byte[]{1});
        entries.put("META-INF/signer.rsa", new byte[]{1});
        entries.put("org/foo/data.txt", new byte[]{7});
        File in = TestRepository.jar(new File(dir, "in.jar"), entries);
        File out = new File(dir, "out/out.jar");

        JarRelocator.relocatePrefixPairs(in, out, Arrays.asList("org.foo.", "my.shaded.foo"));

        Map<String, byte[]> result = new TreeMap<>();
        try (JarFile jar = new JarFile(out)) {
            jar.stream().forEach(entry -> {
                try {
                    result.put(entry.getName(), TestRepository.readAll(jar.getInputStream(entry)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        // a non-numeric versions/ segment is no Multi-Release prefix, so that path is left as a plain name
        assertEquals(Arrays.asList("META-INF/services/my.shaded.foo.Base", "META-INF/versions/9/my/shaded/foo/Base.class",
                "META-INF/versions/x/org/foo/Odd.class", "my/shaded/foo/Impl.class", "org/foo/data.txt"),
                Arrays.asList(result.keySet().toArray()));
        ClassReader impl = new ClassReader(result.get("my/shaded/foo/Impl.class"));
        assertEquals("my/shaded/foo/Impl", impl.getClassName());
        assertEquals("my/shaded/foo/Base", impl.getSuperName());
        assertEquals("my/shaded/foo/Base", new ClassReader(result.get("META-INF/versions/9/my/shaded/foo/Base.class")).getClassName());
        assertEquals("# comment\nmy.shaded.foo.Impl\n", new String(result.get("META-INF/services/my.shaded.foo.Base"), StandardCharsets.UTF_8));
    }

    @Test
    void oddPairCountThrows() {
        File in = new File(dir, "in.jar");
        assertThrows(IllegalArgumentException.class,
                () -> JarRelocator.relocatePrefixPairs(in, new File(dir, "out.jar"), Arrays.asList("org.foo", "my.foo", "org.bar")));
    }
}
