package melnovia.loader.relocate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PackageRemapperTest {

    private final PackageRemapper remapper = new PackageRemapper(Arrays.asList(
            new PackageRemapper.PrefixRule("org.foo", "my.foo"),
            new PackageRemapper.PrefixRule("org/foo/inner/", "my/inner/")));

    @Test
    void mapUsesTheLongestPrefixOnWholeSegments() {
        assertEquals("my/inner/A", remapper.map("org/foo/inner/A"));
        assertEquals("my/foo/a/B", remapper.map("org/foo/a/B"));
        assertEquals("org/foobar/X", remapper.map("org/foobar/X"));
    }

    @Test
    void mapValueRewritesDescriptorsAndNamesInStrings() {
        assertEquals("(Lmy/foo/A;ILjava/lang/String;)Lmy/inner/B;",
                remapper.mapValue("(Lorg/foo/A;ILjava/lang/String;)Lorg/foo/inner/B;"));
        assertEquals("(Ljava/lang/String;Lmy/foo/A;)V", remapper.mapValue("(Ljava/lang/String;Lorg/foo/A;)V"));
        assertEquals("my.foo.Bar", remapper.mapValue("org.foo.Bar"));
        assertEquals("my/foo/res.txt", remapper.mapValue("org/foo/res.txt"));
        assertEquals("!org.foo.Bar", remapper.mapValue("!org.foo.Bar"));
        assertEquals("Look; org.foobar", remapper.mapValue("Look; org.foobar"));
        assertEquals(42, remapper.mapValue(42));
    }

    @Test
    void forDepsFallsBackToTheDepsMap() {
        PackageRemapper deps = PackageRemapper.forDeps(null);
        assertEquals("melnovia/deps/org/tabooproject/reflex/R", deps.map("melnovia/library/reflex/R"));
        assertEquals("melnovia/deps/org/objectweb/asm/Type", deps.map("org/objectweb/asm9/Type"));
    }
}
