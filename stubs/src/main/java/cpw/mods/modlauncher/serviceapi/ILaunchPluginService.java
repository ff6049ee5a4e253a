// Stand-in for the host (ModLauncher 10): only what the project's code uses.
package cpw.mods.modlauncher.serviceapi;

import java.util.EnumSet;

import cpw.mods.modlauncher.api.NamedPath;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/** Found by ServiceLoader; asked about each class before it is defined. */
public interface ILaunchPluginService {
    String name();

    /** The phases in which the plugin wants to process the class; empty for none. */
    EnumSet<Phase> handlesClass(Type classType, boolean isEmpty);

    /** Returns the ComputeFlags the class writer must use for the processed class. */
    int processClassWithFlags(Phase phase, ClassNode classNode, Type classType, String reason);

    void initializeLaunch(ITransformerLoader transformerLoader, NamedPath[] specialPaths);

    /**
     * Only BEFORE here; ModLauncher's Phase also has AFTER.
     */
    enum Phase {
        BEFORE
    }

    interface ComputeFlags {
        int NO_REWRITE = 0;
        int COMPUTE_FRAMES = 2;
    }

    interface ITransformerLoader {
    }
}
