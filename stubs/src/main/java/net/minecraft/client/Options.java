// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.client;

public class Options {
    /** getEffectiveRenderDistance, in chunks: the game's default */
    public int m_193772_() {
        // Fixed here, ignoring the render distance option and any server limit.
        return 12;
    }
}
