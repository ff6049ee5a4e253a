// The example that plays the host (a stand-in): ModLauncher's part. It holds no logic of the mod.
package org.evrivel.example;

import cpw.mods.modlauncher.api.NamedPath;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService.ComputeFlags;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService.Phase;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Finds the launch plugins through their META-INF/services entries, loads the game (the
 * Minecraft and Forge stand-ins, the mod and {@link Host}) through a class loader that offers
 * each class to them, as ModLauncher's transforming class loader does, then starts {@link Host}.
 *
 * <p>Arguments: the world folder (default target/world; its parent is the game folder
 * unless -Devrivel.gameDir is set) and the number of ticks of each server session (default 100;
 * the client runs at least one whole cycle of the mod's Lua modules, 360 ticks). The
 * server runs at 20 ticks a second; the FBB experiment the first session arms measures three
 * windows of 10 s each, so about 800 ticks give it its full windows and its verdict.
 */
public final class Launch {
    /**
     * The world defaults to target/world, made absolute. The game folder defaults to its parent:
     * for /p/target/world, evrivel.gameDir becomes /p/target. Both properties are set before any
     * class is loaded through GameLoader.
     */
    public static void main(String[] args) throws Exception {
        final Path world = Path.of(args.length > 0 ? args[0] : "target/world").toAbsolutePath().normalize();
        if (System.getProperty("evrivel.gameDir") == null) System.setProperty("evrivel.gameDir", world.getParent().toString());
        // As the game does, the log goes to logs/latest.log in the game folder, where the diagnostic export reads it
        final Path logs = Files.createDirectories(Path.of(System.getProperty("evrivel.gameDir"), "logs"));
        System.setProperty("org.slf4j.simpleLogger.logFile", logs.resolve("latest.log").toString());

        final ClassLoader parent = Launch.class.getClassLoader();
        final List<ILaunchPluginService> plugins = new ArrayList<>();
        // Plugins are found through the parent loader and kept in discovery order. transform
        // visits them in that same order in each phase.
        for (ILaunchPluginService plugin : ServiceLoader.load(ILaunchPluginService.class, parent)) {
            plugin.initializeLaunch(new ILaunchPluginService.ITransformerLoader() {}, new NamedPath[0]);
            plugins.add(plugin);
            System.out.println("[modlauncher] launch plugin " + plugin.name() + " (" + plugin.getClass().getName() + ")");
        }
        final GameLoader game = new GameLoader(parent, plugins);
        // The context loader is set so that lookups made through it reach the game classes.
        Thread.currentThread().setContextClassLoader(game);
        // Host is loaded through GameLoader and called reflectively. Launch's own reference to
        // Host resolves through the parent, which is a different class, so a direct call would not
        // run the game's copy.
        final Class<?> host = Class.forName(Host.class.getName(), true, game);
        // The tick count defaults to 100; a non-numeric second argument makes parseInt throw.
        final int status = (int) host.getMethod("run", Path.class, int.class)
                .invoke(null, world, args.length > 1 ? Integer.parseInt(args[1]) : 100);
        System.out.println("[modlauncher] plugin state: " + pluginProperties());
        // As the game does on quit: the JVM ends here, whatever threads the mod left running
        System.exit(status);
    }

    private static Map<String, String> pluginProperties() {
        final Map<String, String> out = new java.util.TreeMap<>();
        System.getProperties().forEach((k, v) -> {
            // Only the ao2.launchplugin.* system properties are printed, sorted by the TreeMap.
            if (k.toString().startsWith("ao2.launchplugin.")) out.put(k.toString(), v.toString());
        });
        return out;
    }

    /**
     * Child-first for the game's packages: Minecraft, Forge, the mod and the host's session
     * ({@link Host}). Everything else, the launch plugins and the libraries, comes from the parent.
     */
    static final class GameLoader extends ClassLoader {
        static {
            // With parallel capability, getClassLoadingLock gives a separate lock for each class
            // name instead of locking the whole loader.
            registerAsParallelCapable();
        }

        private final List<ILaunchPluginService> plugins;
        /**
         * One ProtectionDomain per jar or folder, shared by all the classes that come from it.
         */
        private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

        GameLoader(ClassLoader parent, List<ILaunchPluginService> plugins) {
            super("TRANSFORMER", parent);
            this.plugins = plugins;
        }

        private static boolean isGameClass(String name) {
            // The exclusions are checked first. org.evrivel.bootstrap.* and Launch with its nested
            // classes come from the parent, even though they start with org.evrivel. Host, named
            // org.evrivel.example.Host, is a game class.
            if (name.startsWith("org.evrivel.bootstrap.") || name.startsWith(Launch.class.getName())) return false;
            return name.startsWith("net.minecraft.") || name.startsWith("net.minecraftforge.") || name.startsWith("org.evrivel.");
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Any class that is not a game class is loaded parent-first as usual.
            if (!isGameClass(name)) return super.loadClass(name, resolve);
            // A game class is never defined by the parent. The per-name lock stops two threads
            // from defining the same class, since a second defineClass for one name would throw.
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c == null) c = findClass(name);
                if (resolve) resolveClass(c);
                return c;
            }
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            final String internal = name.replace('.', '/');
            // The bytes come from the parent's resources, so every game class must be visible
            // there as a .class file.
            final URL url = getParent().getResource(internal + ".class");
            if (url == null) throw new ClassNotFoundException(name);
            final byte[] bytes;
            try (InputStream in = url.openStream()) {
                bytes = transform(internal, in.readAllBytes());
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            return defineClass(name, bytes, 0, bytes.length, domain(url, internal));
        }

        /** The jar or the folder the class came from, as the code source ModLauncher gives. */
        private ProtectionDomain domain(URL url, String internal) {
            final String text = url.toString();
            // For example, "jar:file:/m/mod.jar!/a/B.class" gives "file:/m/mod.jar", and
            // "file:/m/classes/a/B.class" with "a/B.class" cut off gives "file:/m/classes/".
            final String location = text.startsWith("jar:") ? text.substring(4, text.indexOf("!/"))
                    : text.substring(0, text.length() - (internal + ".class").length());
            return domains.computeIfAbsent(location, l -> {
                try {
                    // The domain has no certificates, no permissions and no principals, and names
                    // this loader.
                    return new ProtectionDomain(new CodeSource(new URL(l), (Certificate[]) null), null, this, null);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }

        /** ModLauncher's order: each plugin says which phases it wants, then processes the node in them. */
        private byte[] transform(String internal, byte[] bytes) {
            final Type type = Type.getObjectType(internal);
            final List<String> by = new ArrayList<>();
            ClassNode node = null;
            int flags = ComputeFlags.NO_REWRITE;
            // Phases form the outer loop: every plugin is asked about one phase before the next
            // phase starts. The class is parsed at most once, and only when some plugin wants it.
            // The flags are OR-ed together, so one plugin asking for frames makes the whole class
            // get them.
            for (Phase phase : Phase.values()) {
                for (ILaunchPluginService plugin : plugins) {
                    final EnumSet<Phase> phases = plugin.handlesClass(type, false);
                    if (!phases.contains(phase)) continue;
                    if (node == null) {
                        node = new ClassNode();
                        new ClassReader(bytes).accept(node, ClassReader.EXPAND_FRAMES);
                    }
                    final int asked = plugin.processClassWithFlags(phase, node, type, "classloading");
                    if (asked != ComputeFlags.NO_REWRITE) by.add(plugin.name() + "/" + phase);
                    flags |= asked;
                }
            }
            // If every plugin returned NO_REWRITE, the original bytes are kept, even when the
            // class was parsed.
            if (flags == ComputeFlags.NO_REWRITE) return bytes;
            // Only the COMPUTE_MAXS and COMPUTE_FRAMES bits of the collected flags reach the
            // writer.
            final ClassWriter writer = new ClassWriter(flags & (ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES)) {
                @Override
                protected String getCommonSuperClass(String a, String b) {
                    return commonSuperClass(a, b);
                }
            };
            node.accept(writer);
            // The methods that now call into the mod (the stand-ins themselves never do)
            final Set<String> hooked = new LinkedHashSet<>();
            // Collects the names of methods that call into org/evrivel/ classes. The set is used
            // only for the log line.
            for (MethodNode m : node.methods) {
                for (AbstractInsnNode insn : m.instructions) {
                    if (insn instanceof MethodInsnNode call && call.owner.startsWith("org/evrivel/")) hooked.add(m.name);
                }
            }
            System.out.println("[modlauncher] rewrote " + internal + " (" + String.join(", ", by)
                    + ((flags & ComputeFlags.COMPUTE_FRAMES) != 0 ? ", frames recomputed)" : ")") + ": calls the mod from " + hooked);
            return writer.toByteArray();
        }

        /**
         * Frames are computed from the class files' headers, never by loading a class: loading
         * one here, in the middle of defining another, could define it before it is transformed.
         */
        private String commonSuperClass(String a, String b) {
            // If either side is an interface, the answer is Object. Otherwise a's chain is
            // collected and b's chain is walked until it meets it. For example, C extends B and D
            // extends B: a's chain is [C, B, Object], and walking from D meets B.
            if (isInterface(a) || isInterface(b)) return "java/lang/Object";
            final List<String> supersOfA = new ArrayList<>();
            for (String s = a; s != null; s = header(s).getSuperName()) supersOfA.add(s);
            for (String s = b; s != null; s = header(s).getSuperName()) {
                if (supersOfA.contains(s)) return s;
            }
            return "java/lang/Object";
        }

        private boolean isInterface(String internal) {
            return (header(internal).getAccess() & Opcodes.ACC_INTERFACE) != 0;
        }

        private ClassReader header(String internal) {
            // Reads the class file the parent offers, untransformed. A missing file throws
            // TypeNotPresentException.
            try (InputStream in = getParent().getResourceAsStream(internal + ".class")) {
                if (in == null) throw new TypeNotPresentException(internal.replace('/', '.'), null);
                return new ClassReader(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
