/*
 * An immutable snapshot of the facts a restart scheduling decision rests on, together with their
 * canonical string and its sha256 identity. capture first requires the classification result to
 * equal a fresh classification of the candidate facts, then computes both values. The compact
 * constructor recomputes them and throws on any difference, so every instance, however it is
 * built, carries a matching canonical form and identity.
 */
package org.evrivel.experiment;

import java.util.Objects;

/** Complete comparable authority for a classified restart-required schedule decision. */
public record RestartRequiredExperimentSchedulingFacts(
        RestartRequiredCandidateFacts classificationFacts,
        RestartRequiredCandidatePolicy.Result classification,
        String currentClassificationIdentity,
        Boundary requestedBoundary,
        String currentSpecIdentity,
        String currentFingerprint,
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain currentSide,
        String currentContext,
        CandidateLifecycleSnapshot.CandidateDisposition currentLifecycle,
        String currentBindingTarget,
        String existingExperimentTarget,
        String canonicalForm,
        String identity) {

    public enum Boundary { LIVE, WORLD_RELOAD, PROCESS_RESTART }

    public RestartRequiredExperimentSchedulingFacts {
        Objects.requireNonNull(classificationFacts);
        Objects.requireNonNull(classification);
        Objects.requireNonNull(requestedBoundary);
        // Only the identities of the two nested objects enter the canonical form, not their full
        // contents.
        var canonical = canonical(classificationFacts.identity(), classification.identity(),
                currentClassificationIdentity, requestedBoundary, currentSpecIdentity, currentFingerprint,
                currentSide, currentContext, currentLifecycle, currentBindingTarget, existingExperimentTarget);
        if (!canonical.equals(canonicalForm)
                || !("sha256:" + ContractValues.sha256(canonical)).equals(identity)) {
            throw new IllegalArgumentException("schedule facts mismatch");
        }
    }

    public static RestartRequiredExperimentSchedulingFacts capture(
            RestartRequiredCandidateFacts f, RestartRequiredCandidatePolicy.Result r,
            String currentClassification, Boundary boundary, String spec, String fingerprint,
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side, String context,
            CandidateLifecycleSnapshot.CandidateDisposition lifecycle, String binding, String target) {
        // A classification that does not exactly equal a fresh evaluation of f is refused before
        // anything is hashed.
        if (!new RestartRequiredCandidatePolicy().evaluate(f).equals(r)) {
            throw new IllegalArgumentException("exact classification required");
        }
        var canonical = canonical(f.identity(), r.identity(), currentClassification, boundary, spec,
                fingerprint, side, context, lifecycle, binding, target);
        return new RestartRequiredExperimentSchedulingFacts(f, r, currentClassification, boundary,
                spec, fingerprint, side, context, lifecycle, binding, target, canonical,
                "sha256:" + ContractValues.sha256(canonical));
    }

    /**
     * Each of the eleven values is labeled v0 to v10 by position, and a null is written as "null",
     * so field order must stay the same in both callers.
     */
    private static String canonical(Object... v) {
        var b = new StringBuilder("restart-required-experiment-scheduling-facts-v1|");
        for (int i = 0; i < v.length; i++) {
            ContractValues.appendCanonical(b, "v" + i, String.valueOf(v[i]));
        }
        return b.toString();
    }
}
