/*
 * Checks that vectorIdentity changes when any one of PhysicalVectorSpec's three arguments changes
 * and stays equal for equal arguments, and that the constructor accepts caps 8 and 1024 but
 * refuses 7 and 1025.
 */
package org.evrivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import org.junit.jupiter.api.Test;

class PhysicalVectorSpecTest {
    @Test
    void identityChangesWithEveryField() {
        Set<String> ids = Set.of(new PhysicalVectorSpec(true, false, 69).vectorIdentity(),
                new PhysicalVectorSpec(false, false, 69).vectorIdentity(),
                new PhysicalVectorSpec(true, true, 69).vectorIdentity(),
                new PhysicalVectorSpec(true, false, 70).vectorIdentity());
        // Set.of throws on duplicate elements, so any identity collision already fails when the
        // set is built, before the size check.
        assertEquals(4, ids.size());
        assertEquals(new PhysicalVectorSpec(true, false, 69).vectorIdentity(),
                new PhysicalVectorSpec(true, false, 69).vectorIdentity());
    }

    @Test
    void capOutsidePhysicalBoundsIsRefused() {
        // Both bounds are inclusive: 8 and 1024 construct without error, while one step beyond
        // either end throws.
        new PhysicalVectorSpec(false, false, 8);
        new PhysicalVectorSpec(false, false, 1024);
        assertThrows(IllegalArgumentException.class, () -> new PhysicalVectorSpec(true, false, 7));
        assertThrows(IllegalArgumentException.class, () -> new PhysicalVectorSpec(true, false, 1025));
    }
}
