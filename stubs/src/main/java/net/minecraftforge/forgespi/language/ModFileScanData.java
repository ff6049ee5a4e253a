// Stand-in for the host (Forge 47): only what the project's code uses.
package net.minecraftforge.forgespi.language;

import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.Type;

public class ModFileScanData {
    private final Set<ClassData> classes = new LinkedHashSet<>();

    /** The scanner adds to this set. */
    public Set<ClassData> getClasses() {
        return classes;
    }

    public record ClassData(Type clazz, Type parent, Set<Type> interfaces) {}
}
