/*
 * Seals a trust review, its policy result and a reading of the current state into one record, tied
 * to a canonical string and a SHA-256 identity. The compact constructor rejects null object
 * components. It then rebuilds the canonical string from the components and refuses the record
 * unless both `canonicalForm` and `identity` match what it computed. `capture` is the builder
 * path: it confirms the review result by re-running the review policy, serialises the current
 * state in the same order the constructor uses, and passes the computed canonical form and hash
 * in. Because of this, a record reaching the authority policy carries identities consistent with
 * its own values.
 */
package org.evrivel.experiment;

/** Complete exact facts for productive trust authority. */
public record CorrectiveChildTrustAuthorityFacts(
        CorrectiveChildTrustReviewFacts reviewFacts,
        CorrectiveChildTrustReviewPolicy.Result reviewResult,
        String currentReviewIdentity,
        CandidateId currentChild,
        CandidateLifecycleSnapshot.CandidateDisposition currentDisposition,
        CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
        String currentStrategy,
        String currentFingerprint,
        String currentRegistration,
        String currentRegistryHead,
        GeneratedCandidateRegistry.Status registryStatus,
        String currentLifecycleBase,
        String currentPromotion,
        String currentEvidenceSet,
        int currentRepeatability,
        int currentBreadth,
        boolean lateNegative,
        boolean conflict,
        boolean uncertainty,
        boolean childOwned,
        boolean fresh,
        String effectiveScope,
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain runtimeSide,
        CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility sideCompatibility,
        TrustedAuthorityScope requestedScope,
        SemanticVerdict correctness,
        SafetyVerdict safety,
        CorrectiveOutcomeGovernanceFacts.Status rollback,
        CorrectiveOutcomeGovernanceFacts.Status recovery,
        String binding,
        String applicability,
        String source,
        long session,
        long reload,
        String context,
        String currentQuarantineIdentity,
        String canonicalForm,
        String identity) {

    // Only object components of enum or record type are checked for null here. String components
    // are not, and a null String reaches the canonical form as the text "null" through
    // String.valueOf.
    public CorrectiveChildTrustAuthorityFacts {
        if (reviewFacts == null
                || reviewResult == null
                || currentChild == null
                || currentDisposition == null
                || parentDisposition == null
                || registryStatus == null
                || runtimeSide == null
                || sideCompatibility == null
                || requestedScope == null
                || correctness == null
                || safety == null
                || rollback == null
                || recovery == null) {
            throw new IllegalArgumentException("complete trust authority facts required");
        }
        // The position of each argument decides its label: the first is v0 and
        // `currentQuarantineIdentity` is v35. Reordering, inserting or removing an argument
        // changes every identity, and it must stay in step with the array in `capture`. The review
        // facts, the review result and the requested scope contribute only their identity strings.
        String c =
                canonical(
                        reviewFacts.identity(),
                        reviewResult.reviewIdentity(),
                        currentReviewIdentity,
                        currentChild,
                        currentDisposition,
                        parentDisposition,
                        currentStrategy,
                        currentFingerprint,
                        currentRegistration,
                        currentRegistryHead,
                        registryStatus,
                        currentLifecycleBase,
                        currentPromotion,
                        currentEvidenceSet,
                        currentRepeatability,
                        currentBreadth,
                        lateNegative,
                        conflict,
                        uncertainty,
                        childOwned,
                        fresh,
                        effectiveScope,
                        runtimeSide,
                        sideCompatibility,
                        requestedScope.identity(),
                        correctness,
                        safety,
                        rollback,
                        recovery,
                        binding,
                        applicability,
                        source,
                        session,
                        reload,
                        context,
                        currentQuarantineIdentity);
        // Both checks must pass: the supplied canonical string must equal the rebuilt one, and the
        // identity must equal "sha256:" plus the hash of that string. Changing any component
        // without recomputing both throws.
        if (!c.equals(canonicalForm)
                || !("sha256:" + ContractValues.sha256(c)).equals(identity))
            throw new IllegalArgumentException("trust authority identity mismatch");
    }

    // The review result is accepted only if a fresh `CorrectiveChildTrustReviewPolicy` evaluation
    // of the same facts is equal to it. A result taken from other facts, or built by hand with
    // different values, is rejected.
    public static CorrectiveChildTrustAuthorityFacts capture(
            CorrectiveChildTrustReviewFacts f,
            CorrectiveChildTrustReviewPolicy.Result r,
            CurrentState s) {
        if (f == null
                || r == null
                || s == null
                || !new CorrectiveChildTrustReviewPolicy().evaluate(f).equals(r))
            throw new IllegalArgumentException("exact trust review required");
        // This array must list values in exactly the constructor's canonical order. If it drifts,
        // the constructor computes a different string and throws "trust authority identity
        // mismatch".
        Object[] v = {
            f.identity(),
            r.reviewIdentity(),
            s.reviewIdentity(),
            s.child(),
            s.disposition(),
            s.parentDisposition(),
            s.strategy(),
            s.fingerprint(),
            s.registration(),
            s.registryHead(),
            s.registryStatus(),
            s.lifecycle(),
            s.promotion(),
            s.evidence(),
            s.repeatability(),
            s.breadth(),
            s.lateNegative(),
            s.conflict(),
            s.uncertainty(),
            s.childOwned(),
            s.fresh(),
            s.scope(),
            s.side(),
            s.sideCompatibility(),
            s.requestedScope().identity(),
            s.correctness(),
            s.safety(),
            s.rollback(),
            s.recovery(),
            s.binding(),
            s.applicability(),
            s.source(),
            s.session(),
            s.reload(),
            s.context(),
            s.quarantineIdentity()
        };
        // The canonical form and hash computed here are checked again by the constructor. If any
        // null required component slips past this point, the constructor reports it as incomplete
        // facts.
        String c = canonical(v);
        return new CorrectiveChildTrustAuthorityFacts(
                f,
                r,
                s.reviewIdentity(),
                s.child(),
                s.disposition(),
                s.parentDisposition(),
                s.strategy(),
                s.fingerprint(),
                s.registration(),
                s.registryHead(),
                s.registryStatus(),
                s.lifecycle(),
                s.promotion(),
                s.evidence(),
                s.repeatability(),
                s.breadth(),
                s.lateNegative(),
                s.conflict(),
                s.uncertainty(),
                s.childOwned(),
                s.fresh(),
                s.scope(),
                s.side(),
                s.sideCompatibility(),
                s.requestedScope(),
                s.correctness(),
                s.safety(),
                s.rollback(),
                s.recovery(),
                s.binding(),
                s.applicability(),
                s.source(),
                s.session(),
                s.reload(),
                s.context(),
                s.quarantineIdentity(),
                c,
                "sha256:" + ContractValues.sha256(c));
    }

    // These are the caller's raw current readings. Nothing is validated here; checks happen when
    // they are passed into the facts constructor. Each field maps to the matching current-state
    // component of the facts record.
    public record CurrentState(
            String reviewIdentity,
            CandidateId child,
            CandidateLifecycleSnapshot.CandidateDisposition disposition,
            CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
            String strategy,
            String fingerprint,
            String registration,
            String registryHead,
            GeneratedCandidateRegistry.Status registryStatus,
            String lifecycle,
            String promotion,
            String evidence,
            int repeatability,
            int breadth,
            boolean lateNegative,
            boolean conflict,
            boolean uncertainty,
            boolean childOwned,
            boolean fresh,
            String scope,
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
            CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility sideCompatibility,
            TrustedAuthorityScope requestedScope,
            SemanticVerdict correctness,
            SafetyVerdict safety,
            CorrectiveOutcomeGovernanceFacts.Status rollback,
            CorrectiveOutcomeGovernanceFacts.Status recovery,
            String binding,
            String applicability,
            String source,
            long session,
            long reload,
            String context,
            String quarantineIdentity) {}

    // The output starts with the fixed "corrective-trust-authority-facts-v1|" prefix, followed by
    // each value appended under the label v0, v1 and so on. With the 36 values used here the
    // labels run from v0 to v35.
    private static String canonical(Object... v) {
        StringBuilder b = new StringBuilder("corrective-trust-authority-facts-v1|");
        for (int i = 0; i < v.length; i++) {
            // String.valueOf turns every value into text: booleans become "true" or "false",
            // numbers become decimal text, and null becomes "null".
            ContractValues.appendCanonical(b, "v" + i, String.valueOf(v[i]));
        }
        return b.toString();
    }
}
