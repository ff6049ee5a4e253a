// Stand-in for the host (ModLauncher 10): only what the project's code uses.
package cpw.mods.modlauncher.api;

public class NamedPath {
}
