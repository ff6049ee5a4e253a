// Stand-in for the host (Forge 47): only what the project's code uses.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    /** An ArtifactVersion in Forge; the code only reads its text. */
    Object getVersion();
}
