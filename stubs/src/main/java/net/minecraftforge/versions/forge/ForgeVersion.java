// Stand-in for the host (Forge 47): only what the project's code uses.
package net.minecraftforge.versions.forge;

public class ForgeVersion {
    public static String getVersion() {
        // Gives a fixed value, unlike Forge, which reports the version that is installed.
        return "47.1.0";
    }
}
