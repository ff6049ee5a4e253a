// Stand-in for the host (SecureJarHandler): only what the project's code uses.
package cpw.mods.jarhandling;

import java.util.Set;

public interface SecureJar {
    Set<String> getPackages();
}
