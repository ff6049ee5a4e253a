// Stand-in for the host (Forge 47): only what the project's code uses.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** The game folder is the system property evrivel.gameDir, or the working directory. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        // Forge fills this root from the launcher's game directory, not from a system property.
        final Path root = Path.of(System.getProperty("evrivel.gameDir", "")).toAbsolutePath().normalize();
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}
