package org.evrivel;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
