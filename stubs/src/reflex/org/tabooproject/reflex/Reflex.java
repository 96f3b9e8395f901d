/*
 * Stand-in for the reflex library (org.tabooproject.reflex:reflex and analyser), which no
 * reachable repository serves: one tiny class, so the loader has a reflex jar to fetch and
 * relocate, and the platform-bukkit stand-in has a reference to it for relocation to rewrite.
 */
package org.tabooproject.reflex;

public final class Reflex {

    private Reflex() {
    }
}
