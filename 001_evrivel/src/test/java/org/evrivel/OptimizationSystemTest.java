package org.evrivel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs OptimizationSystem's own steps on the game classes of net.minecraft.world.sample in the test folder. */
class OptimizationSystemTest {
    static Object call(Class<?> owner, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = owner.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    @Test
    void scanReturnsEveryCandidate() throws Exception {
        List<?> found = (List<?>) call(OptimizationSystem.class, "findTargetClasses", new Class<?>[0]);
        assertEquals(7, found.size());
    }

    @Test
    void serverIsDetectedWithoutClientClasses() throws Exception {
        String name = OptimizationSystem.class.getName();
        // A dedicated server: the client classes are missing
        ClassLoader server = new ClassLoader(OptimizationSystem.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (n.startsWith("net.minecraft.client.")) {
                    throw new ClassNotFoundException(n);
                }
                if (!n.equals(name)) {
                    return super.loadClass(n, resolve);
                }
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
