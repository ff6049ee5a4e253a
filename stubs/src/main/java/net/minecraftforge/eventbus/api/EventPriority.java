// Stand-in for the host (Forge 47 event bus): only what the project's code uses.
package net.minecraftforge.eventbus.api;

/** Listeners run in this order, HIGHEST first. */
public enum EventPriority {
    /**
     * Lacks HIGH and LOW, which Forge places between these values.
     */
    HIGHEST,
    NORMAL,
    LOWEST
}
