// Stand-in for the host (Forge 47): only what the project's code uses.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
