// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.client;

public class Options {
    /** In chunks. */
    public volatile int renderDistance = 12;

    /** getEffectiveRenderDistance */
    public int m_193772_() {
        return renderDistance;
    }
}
