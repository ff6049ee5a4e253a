/*
 * Checks that SustainedActivationIntent.restoreTrusted accepts a restore only when the given id
 * matches the one intentIdentity computes from the same fields. The fields are kept as an Object[]
 * in parameter order, and id and restore cast them back by index, so both read one layout; slot 12
 * holds the handoff, and only its identity goes into the id.
 */
package org.evrivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.evrivel.experiment.CandidateId;
import org.evrivel.experiment.TrustedSustainedIntentProvenanceHandoff.Handoff;
import org.junit.jupiter.api.Test;

class SustainedActivationIntentTest {
    /**
     * Serves both as the handoff's first value and as the base candidate id.
     */
    private static final String H = "sha256:" + "a".repeat(64);
    private static final PhysicalVectorSpec VECTOR = new PhysicalVectorSpec(true, false, 69);

    /**
     * Handoffs built here differ only in their lifecycle, and all of them carry VECTOR's identity.
     */
    private static Handoff handoff(String lifecycle) {
        return Handoff.value(H, "s", "r", "ctx", "SERVER", "src", "scope", "sc", "te", "tq", "tr", "rc",
                "head", "impl", VECTOR.vectorIdentity(), 3L, "cs", lifecycle);
    }

    private static String id(Object[] a) {
        // The leading 2 is the same for every id built here.
        return SustainedActivationIntent.intentIdentity(2, (Long) a[0], (Long) a[1], (CandidateId) a[2],
                (String) a[3], (String) a[4], (String) a[5], (PhysicalVectorSpec) a[6], (String) a[7],
                (String) a[8], (String) a[9], (Long) a[10], (String) a[11], ((Handoff) a[12]).identity());
    }

    private static SustainedActivationIntent restore(Object[] a, String id) {
        return SustainedActivationIntent.restoreTrusted((Long) a[0], (Long) a[1], (CandidateId) a[2],
                (String) a[3], (String) a[4], (String) a[5], (PhysicalVectorSpec) a[6], (String) a[7],
                (String) a[8], (String) a[9], (Long) a[10], (String) a[11], id, (Handoff) a[12]);
    }

    @Test
    void restoreRefusesAnyFieldChangedWithoutItsId() {
        Object[] base = {5L, 2L, new CandidateId(H), "impl", "cat", "bind", VECTOR, "dec", "ev", "ctx", 10L, "",
                handoff("life")};
        Object[] other = {6L, 3L, new CandidateId("sha256:" + "b".repeat(64)), "impl2", "cat2", "bind2",
                new PhysicalVectorSpec(true, false, 70), "dec2", "ev2", "ctx2", 11L, H, handoff("life2")};
        String baseId = id(base);
        assertEquals(SustainedActivationIntent.ProvenanceStatus.EXACT_BOUND,
                restore(base, baseId).provenanceStatus());
        // Each pass swaps exactly one of the 13 slots for its value in other, so a failure message
        // names the one field the id did not cover.
        for (int i = 0; i < base.length; i++) {
            Object[] edited = base.clone();
            edited[i] = other[i];
            // Must succeed: the edited fields are valid with their own id, so the throw below can
            // come only from the mismatch with the base id.
            restore(edited, id(edited));
            assertThrows(IllegalArgumentException.class, () -> restore(edited, baseId), "field " + i);
        }
    }
}
