// Stand-in for the host (Forge 47): only what the project's code uses.
package net.minecraftforge.fml;

import java.util.List;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static volatile ModList INSTANCE;

    private final List<IModFileInfo> modFiles;
    private final List<IModInfo> mods;

    private ModList(List<IModFileInfo> modFiles, List<IModInfo> mods) {
        this.modFiles = modFiles;
        this.mods = mods;
    }

    /** Null until the loader has built the list with {@link #of}. */
    public static ModList get() {
        return INSTANCE;
    }

    public static ModList of(List<IModFileInfo> modFiles, List<IModInfo> mods) {
        INSTANCE = new ModList(modFiles, mods);
        return INSTANCE;
    }

    public List<IModFileInfo> getModFiles() {
        return modFiles;
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
