/*
 * Stand-in for the Minecraft server platform module (io.izzel.melnovia:platform-bukkit): a
 * PlatformProvider with platformId "bukkit" whose session prints each lifecycle phase it is
 * given. It refers to the reflex stand-in, so after relocation the printed name shows the
 * rewritten melnovia.deps reference.
 */
package melnovia.platform.bukkit;

import org.tabooproject.reflex.Reflex;

import melnovia.common.LifeCycle;
import melnovia.common.runtime.PluginContext;
import melnovia.common.runtime.platform.PlatformProvider;
import melnovia.common.runtime.platform.PlatformSession;

public final class BukkitPlatformProvider implements PlatformProvider {

    @Override
    public String platformId() {
        return "bukkit";
    }

    @Override
    public PlatformSession open(PluginContext context) {
        return new PlatformSession() {
            @Override
            public void lifeCycle(LifeCycle phase) {
                System.out.println("[bukkit] lifecycle " + phase + " (reflex: " + Reflex.class.getName() + ")");
            }

            @Override
            public void close() {
                System.out.println("[bukkit] session closed");
            }
        };
    }
}
