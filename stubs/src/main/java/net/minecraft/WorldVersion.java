// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft;

public interface WorldVersion {
    /** getName */
    String m_132493_();
}
