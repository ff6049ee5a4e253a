// Stand-in for the host (Forge 47): only what the project's code uses.
package net.minecraftforge.forgespi.language;

import java.util.List;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();

    List<IModInfo> getMods();

    String moduleName();
}
