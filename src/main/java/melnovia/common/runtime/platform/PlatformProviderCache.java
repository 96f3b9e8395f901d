/*
 * Finds PlatformProvider implementations through ServiceLoader and keeps the providers found per
 * class loader, so each loader is scanned once. A null loader means ServiceLoader's default, the
 * system class loader.
 */
package melnovia.common.runtime.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public final class PlatformProviderCache {

    private static final Map<ClassLoader, List<PlatformProvider>> PROVIDERS = new HashMap<>();

    private PlatformProviderCache() {
    }

    /** 按 platformId 查找，找不到返回 null。 */
    public static PlatformProvider find(String platformId, ClassLoader loader) {
        for (PlatformProvider provider : providers(loader)) {
            if (provider.platformId().equals(platformId)) {
                return provider;
            }
        }
        return null;
    }

    /** 第一个找到的 provider，没有则返回 null。 */
    public static PlatformProvider findFirst(ClassLoader loader) {
        List<PlatformProvider> providers = providers(loader);
        return providers.isEmpty() ? null : providers.get(0);
    }

    private static List<PlatformProvider> providers(ClassLoader loader) {
        synchronized (PROVIDERS) {
            return PROVIDERS.computeIfAbsent(loader, key -> {
                List<PlatformProvider> list = new ArrayList<>();
                for (PlatformProvider provider : ServiceLoader.load(PlatformProvider.class, key)) {
                    list.add(provider);
                }
                return list;
            });
        }
    }
}
