// Stand-in for the host (ModLauncher 10): only what the project's code uses.
package cpw.mods.modlauncher.api;

import java.nio.file.Path;

public record NamedPath(String name, Path... paths) {}
