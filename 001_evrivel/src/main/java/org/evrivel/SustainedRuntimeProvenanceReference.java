/*
 * Names the intent, owner transition, rollback baseline and provenance behind a sustained state,
 * with their canonical form and its sha256 as the reference identity. capture requires exactly
 * bound provenance and a consistent intent, owner and baseline before building one. The canonical
 * constructor recomputes both the form and the hash, and rejects a mismatch in either.
 */
package org.evrivel;

import java.util.Objects;

/** Hash-identified reference to exact bound provenance of a sustained state. */
public record SustainedRuntimeProvenanceReference(String intentId,
                                                   String ownerTransitionId,
                                                   String rollbackBaselineId,
                                                   String provenanceIdentity,
                                                   String canonicalForm,
                                                   String identity) {
    public SustainedRuntimeProvenanceReference {
        // Both the stored canonical form and the identity must equal the values recomputed from
        // the four ids; if either was altered, construction throws.
        String c = canonical(intentId, ownerTransitionId, rollbackBaselineId, provenanceIdentity);
        if (!c.equals(canonicalForm) || !("sha256:" + PhysicalVectorSpec.sha256(c)).equals(identity)) {
            throw new IllegalArgumentException("sustained provenance reference mismatch");
        }
    }

    public static SustainedRuntimeProvenanceReference capture(
            SustainedActivationIntent intent,
            SustainedOwnerBinding owner,
            SustainedRollbackBaseline baseline) {
        Objects.requireNonNull(intent, "intent");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(baseline, "baseline");
        // All four must hold: provenance is EXACT_BOUND, the owner carries the intent's
        // provenance, the owner exactly binds the intent, and the baseline was captured for this
        // same owner binding.
        if (intent.provenanceStatus() != SustainedActivationIntent.ProvenanceStatus.EXACT_BOUND
                || !intent.provenanceIdentity().equals(owner.provenanceIdentity())
                || !owner.exactlyBinds(intent)
                || !baseline.binding().equals(owner)) {
            throw new IllegalArgumentException("exact bound v2 sustained state required");
        }
        String c = canonical(intent.intentId(), owner.transitionId(),
                baseline.baselineId(), intent.provenanceIdentity());
        return new SustainedRuntimeProvenanceReference(intent.intentId(), owner.transitionId(),
                baseline.baselineId(), intent.provenanceIdentity(), c,
                "sha256:" + PhysicalVectorSpec.sha256(c));
    }

    /**
     * The label order is fixed, so reordering or renaming a field changes every identity produced.
     */
    private static String canonical(String intentId, String owner, String baseline, String provenance) {
        StringBuilder c = new StringBuilder(320);
        PhysicalVectorSpec.append(c, "intentId", intentId);
        PhysicalVectorSpec.append(c, "ownerTransitionId", owner);
        PhysicalVectorSpec.append(c, "rollbackBaselineId", baseline);
        PhysicalVectorSpec.append(c, "provenanceIdentity", provenance);
        return c.toString();
    }
}
