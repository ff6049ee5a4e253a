// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft;

public class SharedConstants {
    /** getCurrentVersion */
    public static WorldVersion m_183709_() {
        // A fixed name here; the game loads its version data.
        return () -> "1.20.1";
    }
}
