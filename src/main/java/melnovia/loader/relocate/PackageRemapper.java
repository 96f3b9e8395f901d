/*
 * Remaps class internal names and string constants by package prefix, for use by ASM's
 * ClassRemapper. Each PrefixRule keeps its from/to prefixes in slash form and dotted form, both
 * ending in a separator. Because of that separator, "org/foo/" never matches "org/foobar/". The
 * constructor sorts rules so the longest prefix is tried first. map() serves type names, and
 * mapValue() rewrites String constants by first trying embedded "L…;" descriptors and then a
 * leading slash or dotted prefix.
 */
package melnovia.loader.relocate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.commons.Remapper;

import melnovia.loader.ModuleLoader;

/**
 * 包前缀重映射器
 *
 * 基于 ASM Remapper，将一组前缀映射规则应用到类名、字符串常量等
 */
public final class PackageRemapper extends Remapper {

    /** 包前缀映射规则(从→到),预先规范化为斜杠和点分两种形式 */
    public static final class PrefixRule {
        /**
         * The slash forms always end in '/' and the dotted forms in '.'. For example, "org.foo"
         * gives "org/foo/" and "org.foo.".
         */
        final String fromSlash;
        final String toSlash;
        final String fromDot;
        final String toDot;

        public PrefixRule(String from, String to) {
            this.fromSlash = normalizeSlash(from);
            this.toSlash = normalizeSlash(to);
            this.fromDot = this.fromSlash.replace('/', '.');
            this.toDot = this.toSlash.replace('/', '.');
        }

        private static String normalizeSlash(String p) {
            String r = p.replace('.', '/');
            // A prefix already ending in '/' is kept as is, so "org/foo/" and "org.foo" normalize
            // to the same value.
            return r.endsWith("/") ? r : r + "/";
        }
    }

    private final List<PrefixRule> rules;

    public PackageRemapper(List<PrefixRule> rules) {
        // 按 fromSlash 长度降序：更具体的前缀优先匹配，避免被更短的父前缀截胡
        List<PrefixRule> sorted = new ArrayList<>(rules);
        // With the rules "org/" and "org/foo/", the name "org/foo/Bar" must hit the longer rule. A
        // stable sort keeps equal-length rules in input order.
        sorted.sort((a, b) -> Integer.compare(b.fromSlash.length(), a.fromSlash.length()));
        this.rules = Collections.unmodifiableList(sorted);
    }

    /**
     * 使用 ModuleLoader 中的依赖包重定位映射
     */
    public static PackageRemapper forDeps() {
        return forDeps(null);
    }

    public static PackageRemapper forDeps(Map<String, String> relocationMap) {
        return new PackageRemapper(toRules(relocationMap));
    }

    /**
     * 将依赖重定位映射表转为规则列表
     */
    private static List<PrefixRule> toRules(Map<String, String> relocationMap) {
        // A null or empty map selects the defaults, so callers cannot build an empty remapper
        // through this path.
        Map<String, String> map = relocationMap == null || relocationMap.isEmpty() ? ModuleLoader.DEPS_RELOCATION_MAP : relocationMap;
        List<PrefixRule> list = new ArrayList<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            list.add(new PrefixRule(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    /** 类名重映射,保持后缀不变,只替换前缀 */
    @Override
    public String map(String internalName) {
        if (internalName == null || internalName.isEmpty()) {
            return internalName;
        }
        for (PrefixRule rule : rules) {
            // Only the first matching rule is applied, and the rest of the name is kept. With
            // org/foo/→my/shaded/foo/, "org/foo/a/B" becomes "my/shaded/foo/a/B", while
            // "org/foobar/X" is unchanged.
            if (internalName.startsWith(rule.fromSlash)) {
                return rule.toSlash + internalName.substring(rule.fromSlash.length());
            }
        }
        return internalName;
    }

    /**
     * 重写字符串常量映射
     *
     * - JNI 签名 "L<name>;" 内的内部名
     * - 点分包名/斜杠路径前缀
     * - 以 "!" 开头的字符串保持不变
     */
    @Override
    public Object mapValue(Object value) {
        if (!(value instanceof String)) {
            // Non-string constants, such as Type or Handle, get the base Remapper handling.
            return super.mapValue(value);
        }
        return remapStringLiteral((String) value);
    }

    /**
     * 重映射字符串常量中的类名、包路径或描述符内类名
     */
    private String remapStringLiteral(String input) {
        // 跳过 "!" 开头的逃逸标记
        if (input.isEmpty() || input.charAt(0) == '!') {
            // A leading "!" marks a string to leave untouched. The string is returned with the "!"
            // still in place.
            return input;
        }

        // JNI 描述符  "Lclass/name;"
        if (input.indexOf('L') >= 0 && input.indexOf(';') > 0) {
            String out = remapDescriptorsInString(input);
            if (!out.equals(input)) {
                return out;
            }
        }

        // 点分或斜杠前缀
        for (PrefixRule rule : rules) {
            // Per rule, the slash form is tried before the dotted form, and only at the start of
            // the string. With rule org.foo, "org.foo.Bar" becomes "my.shaded.foo.Bar".
            if (input.startsWith(rule.fromSlash)) {
                return rule.toSlash + input.substring(rule.fromSlash.length());
            }
            if (input.startsWith(rule.fromDot)) {
                return rule.toDot + input.substring(rule.fromDot.length());
            }
        }

        return input;
    }

    /**
     * 逐个 JNI 描述符重写:"Lorg/foo/Bar;" → "L<映射后的内部名>;"
     */
    private String remapDescriptorsInString(String value) {
        // The builder stays null until a token actually changes, so unchanged strings return the
        // original instance without copying.
        StringBuilder sb = null;
        int cursor = 0;
        int length = value.length();
        while (cursor < length) {
            int start = value.indexOf('L', cursor);
            int end = start >= 0 ? value.indexOf(';', start + 1) : -1;
            if (start < 0 || end < 0) {
                if (sb != null) {
                    sb.append(value, cursor, length);
                }
                break;
            }
            String internal = value.substring(start + 1, end);
            // For a non-name token, the scan moves just past this 'L', so an 'L' inside the
            // rejected span can still start a valid descriptor.
            if (!isInternalNameToken(internal)) {
                if (sb != null) {
                    sb.append(value, cursor, start + 1);
                }
                cursor = start + 1;
                continue;
            }
            String mapped = map(internal);
            if (!mapped.equals(internal)) {
                if (sb == null) {
                    // Nothing was copied while the builder was null, so it starts with the text
                    // before the cursor.
                    sb = new StringBuilder(length + 32).append(value, 0, cursor);
                }
                // The builder receives the text up to and including 'L', then the mapped name and
                // ';'. For "(Lorg/foo/A;I)V": start=1, end=11, and the output is
                // "(Lmy/shaded/foo/A;" with the cursor at 12.
                sb.append(value, cursor, start + 1).append(mapped).append(';');
                cursor = end + 1;
            } else if (sb != null) {
                // An unchanged token is not skipped whole. Only its 'L' is passed, and the scan
                // resumes inside the token.
                sb.append(value, cursor, start + 1);
                cursor = start + 1;
            } else {
                cursor = start + 1;
            }
        }

        return sb == null ? value : sb.toString();
    }

    /** 判断一段字符串是否像内部名(含斜杠、无空白和特殊字符) */
    private static boolean isInternalNameToken(String token) {
        // A slash is required, so a package-less token such as "Lfoo;" is never treated as a class
        // name. Whitespace, control characters and descriptor punctuation also disqualify a token.
        if (token.isEmpty() || token.indexOf('/') < 0) {
            return false;
        }
        for (int i = 0; i < token.length(); i++) {
            char ch = token.charAt(i);
            if (ch <= ' ' || ch == ';' || ch == '[' || ch == '(' || ch == ')') {
                return false;
            }
        }
        return true;
    }

}
