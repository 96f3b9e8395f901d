/*
 * Runs JarRelocator on the ASM copy that the loader downloads, so the plugin's own class path need
 * not carry ASM. It opens an isolated class loader over the loader's own code location and the raw
 * asm and asm-commons jars, with no parent that could supply ASM, and calls JarRelocator there
 * by reflection.
 */
package melnovia.loader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 隔离类加载器中的字节码重定位器
 */
final class BytecodeRelocator implements Closeable {

    private static final String ASM_GROUP = "org.ow2.asm";

    private final URLClassLoader loader;
    private final Method relocateDeps;
    private final Method relocateCore;

    private BytecodeRelocator(URLClassLoader loader) throws IOException {
        this.loader = loader;
        try {
            Class<?> relocator = Class.forName("melnovia.loader.relocate.JarRelocator", true, loader);
            this.relocateDeps = relocator.getMethod("relocateDeps", File.class, File.class, Map.class);
            this.relocateCore = relocator.getMethod("relocateCore", File.class, File.class, Map.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            loader.close();
            throw new IOException("Failed to load JarRelocator in the isolated loader", e);
        }
    }

    /** 首次调用时创建并写入 ref[0]，之后复用。 */
    static BytecodeRelocator ensure(BytecodeRelocator[] ref, Map<String, File> depArtifacts, ModuleLoader.Config config) throws IOException {
        if (ref[0] == null) {
            List<URL> urls = new ArrayList<>();
            urls.add(ModuleLoader.class.getProtectionDomain().getCodeSource().getLocation());
            // asm / asm-commons：优先使用本次的原始依赖 jar，缺失时按 BOOTSTRAP_DEPS 拉取
            for (String[] dep : ModuleLoader.BOOTSTRAP_DEPS) {
                if (!ASM_GROUP.equals(dep[0])) {
                    continue;
                }
                File jar = depArtifacts != null ? depArtifacts.get(dep[0] + ":" + dep[1]) : null;
                if (jar == null) {
                    jar = ModuleLoader.resolveDepArtifact(dep, config);
                }
                urls.add(jar.toURI().toURL());
            }
            ref[0] = new BytecodeRelocator(new URLClassLoader(urls.toArray(new URL[0]), null));
        }
        return ref[0];
    }

    void relocateDeps(File in, File out, Map<String, String> map) throws IOException {
        invoke(relocateDeps, in, out, map);
    }

    void relocateCore(File in, File out, Map<String, String> map) throws IOException {
        invoke(relocateCore, in, out, map);
    }

    private static void invoke(Method method, File in, File out, Map<String, String> map) throws IOException {
        try {
            method.invoke(null, in, out, map);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new IOException("Failed to relocate " + in, cause);
        } catch (IllegalAccessException e) {
            throw new IOException("Failed to relocate " + in, e);
        }
    }

    @Override
    public void close() throws IOException {
        loader.close();
    }
}
