/*
 * Drives OptimizationSystem's own steps through reflection against the sample game classes: the
 * scan for targets, a full run, compiling one target into a subclass that is stored and saved, and
 * environment detection. loadRules must run first so the temp game folder and the rules are in
 * place, and removeSaved deletes the generated folder under the working directory at the end.
 */
package org.evrivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.world.sample.OptimizationTarget;

import org.evrivel.config.OptimizationConfigManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/** Runs OptimizationSystem's own steps on the game classes of net.minecraft.world.sample in the test folder. */
class OptimizationSystemTest {
    // The generated class is saved under the working folder, as the system does in the game folder.
    static final Path SAVED = Path.of("generated/optimized/org/evrivel/generated/Optimized_"
            + OptimizationTarget.class.getName().replace('.', '_') + ".class");
    /**
     * JUnit leaves this folder in place after the class finishes.
     */
    @TempDir(cleanup = CleanupMode.NEVER) static Path gameDir;

    @BeforeAll
    static void loadRules() {
        // Set before loadConfigs runs, so any read of the property during loading already sees the
        // temp folder.
        System.setProperty("evrivel.gameDir", gameDir.toString());
        OptimizationConfigManager.loadConfigs();
    }

    @AfterAll
    static void removeSaved() throws Exception {
        // saved() goes first so a background save still in flight gets up to five seconds to land
        // before the tree is deleted; the exists check covers a save that never arrived but left
        // folders behind.
        if (saved() || Files.exists(Path.of("generated"))) {
            try (Stream<Path> files = Files.walk(Path.of("generated"))) {
                // Reverse order puts each file before its parent folder, so every folder is
                // already empty when it is deleted.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    /**
     * Invokes with a null receiver, so only static methods work here; an exception thrown inside
     * arrives wrapped in InvocationTargetException.
     */
    static Object call(Class<?> owner, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = owner.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /** Waits up to five seconds for the background save of the target's generated class. */
    static boolean saved() throws InterruptedException {
        // 100 tries of 50 ms make the five seconds; a file that already exists returns at once.
        for (int i = 0; i < 100 && !Files.exists(SAVED); i++) {
            Thread.sleep(50);
        }
        return Files.exists(SAVED);
    }

    @SuppressWarnings("unchecked")
    static Class<?> optimized() throws Exception {
        try (ScanResult scan = new ClassGraph().enableClassInfo().enableMethodInfo()
                .acceptClasses(OptimizationTarget.class.getName()).scan()) {
            call(OptimizationSystem.class, "optimizeClass", new Class<?>[] {ClassInfo.class},
                    scan.getClassInfo(OptimizationTarget.class.getName()));
        }
        Field field = OptimizationSystem.class.getDeclaredField("optimizedClasses");
        field.setAccessible(true);
        // optimizeClass leaves its result in the static optimizedClasses map under the binary
        // class name, so a missing entry comes back as null.
        return ((Map<?, Class<?>>) field.get(null)).get(OptimizationTarget.class.getName());
    }

    @Test
    void scanReturnsEveryCandidate() throws Exception {
        List<?> found = (List<?>) call(OptimizationSystem.class, "findTargetClasses", new Class<?>[0]);
        assertEquals(7, found.size());
    }

    @Test
    void runCompletesWithAFinalGameClass() {
        // join waits for the run and rethrows its failure unchecked, so finishing without an
        // exception is the whole check.
        OptimizationSystem.runOptimizations().join();
    }

    @Test
    void compiledSubclassOfTheTargetIsStoredAndSaved() throws Exception {
        Class<?> optimized = optimized();
        assertEquals(OptimizationTarget.class, optimized.getSuperclass());
        // The generated class must declare its own resolve rather than inherit the target's.
        assertEquals(optimized, optimized.getMethod("resolve", Path.class).getDeclaringClass());
        assertTrue(saved());
    }

    @Test
    void originalExceptionComesThroughOnce() throws Exception {
        OptimizationTarget target = (OptimizationTarget) optimized().getConstructor().newInstance();
        // The IOException must reach the caller unwrapped with its own message, and a count of 1
        // shows the original setter body ran exactly once.
        assertEquals("disk full", assertThrows(IOException.class, () -> target.setCalls(1)).getMessage());
        assertEquals(1, target.getCalls());
    }

    @Test
    void serverIsDetectedWithoutClientClasses() throws Exception {
        String name = OptimizationSystem.class.getName();
        // A dedicated server: the client classes are missing
        ClassLoader server = new ClassLoader(OptimizationSystem.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                // Client names fail before any delegation, so not even the parent loader can
                // supply them.
                if (n.startsWith("net.minecraft.client.")) {
                    throw new ClassNotFoundException(n);
                }
                if (!n.equals(name)) {
                    return super.loadClass(n, resolve);
                }
                // Defining the bytes here gives this copy of OptimizationSystem static fields
                // separate from the copy the other tests use.
                try (InputStream in = getParent().getResourceAsStream(n.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(n, bytes, 0, bytes.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
        };
        Class<?> system = server.loadClass(name);
        call(system, "detectEnvironment", new Class<?>[0]);
        assertEquals(true, system.getMethod("isServer").invoke(null));
    }
}
