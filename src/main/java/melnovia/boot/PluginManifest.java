/*
 * What a plugin declares about the runtime it needs: its series, the Kotlin and coroutines
 * versions, and the MelnoVia modules. MergedManifest is the same declaration merged across
 * plugins, without a series.
 */
package melnovia.boot;

import java.util.List;

/**
 * 插件清单
 */
public final class PluginManifest {

    public final String series;
    public final String kotlinVersion;
    public final String coroutinesVersion;
    public final List<String> modules;

    public PluginManifest(String series, String kotlinVersion, String coroutinesVersion, List<String> modules) {
        this.series = series;
        this.kotlinVersion = kotlinVersion;
        this.coroutinesVersion = coroutinesVersion;
        this.modules = modules;
    }

    /** 合并后的清单 */
    public static final class MergedManifest {

        public final String kotlinVersion;
        public final String coroutinesVersion;
        public final List<String> modules;

        public MergedManifest(String kotlinVersion, String coroutinesVersion, List<String> modules) {
            this.kotlinVersion = kotlinVersion;
            this.coroutinesVersion = coroutinesVersion;
            this.modules = modules;
        }

        /** 没有模块，也没有任何版本。 */
        public boolean isEmpty() {
            return (modules == null || modules.isEmpty()) && kotlinVersion == null && coroutinesVersion == null;
        }
    }
}
