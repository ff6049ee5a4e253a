// Stand-in for the host (Forge 47): only what the project's code uses.
package net.minecraftforge.versions.forge;

public class ForgeVersion {
    private static final String forgeVersion = "47.1.0";

    public static String getVersion() {
        return forgeVersion;
    }
}
