/*
 * A platform integration's open session for one plugin context, driven through lifecycle phases
 * and closed when the plugin goes away.
 */
package melnovia.common.runtime.platform;

import melnovia.common.LifeCycle;

public interface PlatformSession {

    void lifeCycle(LifeCycle phase);

    void close();
}
