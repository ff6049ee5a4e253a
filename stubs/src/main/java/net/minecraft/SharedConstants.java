// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft;

public class SharedConstants {
    private static final WorldVersion CURRENT_VERSION = () -> "1.20.1";

    /** getCurrentVersion */
    public static WorldVersion m_183709_() {
        return CURRENT_VERSION;
    }
}
