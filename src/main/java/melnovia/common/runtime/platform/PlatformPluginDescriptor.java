/*
 * What PlatformProvider.readPluginDescriptor returns for a plugin jar; each platform supplies its
 * own implementation.
 */
package melnovia.common.runtime.platform;

public interface PlatformPluginDescriptor {
}
