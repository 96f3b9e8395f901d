/*
 * Runs the loader end to end as a plugin bootstrap does: settings from Environment, prepare
 * against the repositories (the stand-in of stubs/maven-repo.sh), mount into the session's
 * layers, the kernel hooks around one plugin context, and the platform start. Run after the
 * build, with ASM left off the class path:
 * java -Dmelnovia.repo.central=http://127.0.0.1:8765 -Dmelnovia.repo.self=http://127.0.0.1:8765 -cp target/classes examples/LoaderExample.java
 */
import java.util.Collections;
import java.util.Properties;

import melnovia.boot.Environment;
import melnovia.boot.PluginManifest;
import melnovia.common.runtime.PluginContext;
import melnovia.common.runtime.kernel.KernelHooks;
import melnovia.common.runtime.kernel.KernelHostHandler;
import melnovia.common.runtime.platform.PlatformProvider;
import melnovia.loader.ModuleLoader;
import melnovia.loader.RuntimeLayers;

public class LoaderExample {

    public static void main(String[] args) throws Exception {
        ClassLoader loader = ModuleLoader.class.getClassLoader();
        Properties env = Environment.current();
        ModuleLoader.Config config = ModuleLoader.Config.fromProperties(env, loader);
        PluginManifest manifest = new PluginManifest("1.x", "1.9.24", "1.8.1", Collections.singletonList("platform-bukkit"));
        RuntimeLayers.Session session = new RuntimeLayers.Session(manifest, "1.0.0", loader);

        ModuleLoader.Prepared prepared = ModuleLoader.prepare(manifest, null, session, config);
        prepared.depJars.forEach((key, file) -> System.out.println("dep  " + key + " -> " + file));
        prepared.coreJars.forEach((key, file) -> System.out.println("core " + key + " -> " + file));
        System.out.println("relocated: " + prepared.depRelocatedCount + " deps, " + prepared.coreRelocatedCount + " core");

        session.mount(prepared);
        System.out.println("loaded " + Class.forName("melnovia.deps.org.objectweb.asm.ClassReader", false, session.deps));

        KernelHooks.registerKernelHandler(new KernelHostHandler() {
            @Override
            public String id() {
                return "example";
            }

            @Override
            public void onKernelStart(PluginContext host) {
                System.out.println("[kernel] start, host " + host);
            }

            @Override
            public void onHostHandoff(PluginContext from, PluginContext to) {
                System.out.println("[kernel] handoff " + from + " -> " + to);
            }

            @Override
            public void onKernelStop(PluginContext host) {
                System.out.println("[kernel] stop, host " + host);
            }
        });
        PluginContext context = new PluginContext(null, session.core);
        KernelHooks.onPluginAttach(context);
        PlatformProvider.start("bukkit", context);

        ModuleLoader.Prepared again = ModuleLoader.prepare(manifest, null, session, config);
        System.out.println("second prepare: " + again.depJars.size() + " deps, " + again.coreJars.size() + " core, relocated "
                + (again.depRelocatedCount + again.coreRelocatedCount));
        KernelHooks.onPluginDetach(context);
    }
}
