// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.network.chat;

public interface Component {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }
}
