// Stand-in for the host (Forge 47): only what the project's code uses.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

import cpw.mods.jarhandling.SecureJar;
import net.minecraftforge.forgespi.language.ModFileScanData;

public interface IModFile {
    SecureJar getSecureJar();

    Path getFilePath();

    /** Null until the file has been scanned. */
    ModFileScanData getScanResult();
}
