/*
 * Bundles the readiness facts, the readiness policy's result and a copy of current lifecycle,
 * registry, evidence, runtime and binding values, sealed by a canonical string and its "sha256:"
 * identity. The usual route is capture, which re-runs the readiness policy, requires it to
 * reproduce the supplied result, and computes the canonical form and identity from a CurrentState.
 * The compact constructor then checks required fields again and recomputes both. Any instance
 * whose stored canonicalForm or identity does not match its fields is rejected, so direct
 * construction must supply exactly what capture would compute.
 */
package org.evrivel.experiment;

import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateDisposition;

/** Complete acquired current facts for post-promotion corrective trust review. */
public record CorrectiveChildTrustReviewFacts(
        CorrectiveChildTrustReadinessFacts readinessFacts,
        CorrectiveChildTrustReadinessPolicy.Result readinessResult,
        String currentReadinessIdentity,
        CandidateId currentChildId,
        CandidateDisposition currentChildDisposition,
        CandidateDisposition currentParentDisposition,
        String currentPromotionProvenance,
        String currentStrategyIdentity,
        String currentSemanticFingerprint,
        String currentLifecycleBase,
        String currentRegistrationIdentity,
        String currentRegistryHead,
        GeneratedCandidateRegistry.Status registryStatus,
        String currentEvidenceSetIdentity,
        int currentRepeatability,
        int currentBreadth,
        boolean lateNegative,
        boolean conflict,
        boolean uncertainty,
        boolean childOwnedEvidence,
        boolean evidenceFresh,
        boolean scopeRepresentable,
        String currentEffectiveScope,
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain runtimeSide,
        CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility sideCompatibility,
        SemanticVerdict correctness,
        SafetyVerdict safety,
        CorrectiveOutcomeGovernanceFacts.Status rollback,
        CorrectiveOutcomeGovernanceFacts.Status recovery,
        String binding,
        String applicability,
        String coherentSourceIdentity,
        long sessionId,
        long reloadEpoch,
        String contextStateIdentity,
        String parentQuarantineIdentity,
        String canonicalForm,
        String identity) {

    // Plain input bundle for capture, in the same order as the record components that follow
    // readinessFacts and readinessResult; capture copies each component into the matching record
    // field.
    public record CurrentState(
            String readinessIdentity,
            CandidateId childId,
            CandidateDisposition childDisposition,
            CandidateDisposition parentDisposition,
            String promotionProvenance,
            String strategyIdentity,
            String fingerprint,
            String lifecycleBase,
            String registration,
            String registryHead,
            GeneratedCandidateRegistry.Status registryStatus,
            String evidenceSet,
            int repeatability,
            int breadth,
            boolean lateNegative,
            boolean conflict,
            boolean uncertainty,
            boolean childOwned,
            boolean fresh,
            boolean scopeRepresentable,
            String scope,
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
            CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility sideCompatibility,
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
            String parentQuarantineIdentity
    ) {}

    // Runs on every construction, including the one inside capture, so a captured instance passes
    // through these checks twice: once in capture and once here.
    public CorrectiveChildTrustReviewFacts {
        // Only these references and the two counts and two epochs are checked; string fields may
        // be null, and a null string enters the canonical form as the text "null".
        if (readinessFacts == null || readinessResult == null || currentChildId == null
                || currentChildDisposition == null || currentParentDisposition == null || registryStatus == null
                || runtimeSide == null || sideCompatibility == null || correctness == null || safety == null
                || rollback == null || recovery == null || currentRepeatability < 0 || currentBreadth < 0
                || sessionId < 0 || reloadEpoch < 0) {
            throw new IllegalArgumentException("complete trust review facts required");
        }
        // The argument order here must match capture's values array exactly, because each value is
        // keyed by its position ("v0", "v1", ...); reordering only one of the two makes every
        // capture fail with an identity mismatch. readinessFacts and readinessResult enter only
        // through their identity strings.
        String c = canonical(readinessFacts.identity(), readinessResult.decisionIdentity(), currentReadinessIdentity,
                currentChildId, currentChildDisposition, currentParentDisposition, currentPromotionProvenance,
                currentStrategyIdentity, currentSemanticFingerprint, currentLifecycleBase, currentRegistrationIdentity,
                currentRegistryHead, registryStatus, currentEvidenceSetIdentity, currentRepeatability, currentBreadth,
                lateNegative, conflict, uncertainty, childOwnedEvidence, evidenceFresh, scopeRepresentable,
                currentEffectiveScope, runtimeSide, sideCompatibility, correctness, safety, rollback, recovery, binding,
                applicability, coherentSourceIdentity, sessionId, reloadEpoch, contextStateIdentity,
                parentQuarantineIdentity);
        // The identity must be the literal prefix "sha256:" followed by the hash of the recomputed
        // canonical string, not of the stored one.
        if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity)) {
            throw new IllegalArgumentException("trust review identity mismatch");
        }
    }

    public static CorrectiveChildTrustReviewFacts capture(
            CorrectiveChildTrustReadinessFacts readinessFacts,
            CorrectiveChildTrustReadinessPolicy.Result readinessResult,
            CurrentState current
    ) {
        // The readiness result is recomputed from the facts and compared with record equality over
        // all its components, so a result produced from other facts, or an altered copy, is
        // refused.
        if (readinessFacts == null || readinessResult == null || current == null
                || !new CorrectiveChildTrustReadinessPolicy().evaluate(readinessFacts).equals(readinessResult)) {
            throw new IllegalArgumentException("exact readiness result required");
        }
        // Same order as the compact constructor's canonical call, giving keys v0 to v35; null
        // checks on childId, dispositions and verdicts are left to the constructor, which throws
        // "complete trust review facts required".
        Object[] values = {readinessFacts.identity(), readinessResult.decisionIdentity(), current.readinessIdentity(),
                current.childId(), current.childDisposition(), current.parentDisposition(), current.promotionProvenance(),
                current.strategyIdentity(), current.fingerprint(), current.lifecycleBase(), current.registration(),
                current.registryHead(), current.registryStatus(), current.evidenceSet(), current.repeatability(),
                current.breadth(), current.lateNegative(), current.conflict(), current.uncertainty(), current.childOwned(),
                current.fresh(), current.scopeRepresentable(), current.scope(), current.side(), current.sideCompatibility(),
                current.correctness(), current.safety(), current.rollback(), current.recovery(), current.binding(),
                current.applicability(), current.source(), current.session(), current.reload(), current.context(),
                current.parentQuarantineIdentity()};
        String c = canonical(values);
        // Passes the freshly computed canonical string and identity, so the constructor's mismatch
        // check succeeds whenever the field order in both places agrees.
        return new CorrectiveChildTrustReviewFacts(readinessFacts, readinessResult, current.readinessIdentity(),
                current.childId(), current.childDisposition(), current.parentDisposition(), current.promotionProvenance(),
                current.strategyIdentity(), current.fingerprint(), current.lifecycleBase(), current.registration(),
                current.registryHead(), current.registryStatus(), current.evidenceSet(), current.repeatability(),
                current.breadth(), current.lateNegative(), current.conflict(), current.uncertainty(), current.childOwned(),
                current.fresh(), current.scopeRepresentable(), current.scope(), current.side(), current.sideCompatibility(),
                current.correctness(), current.safety(), current.rollback(), current.recovery(), current.binding(),
                current.applicability(), current.source(), current.session(), current.reload(), current.context(),
                current.parentQuarantineIdentity(), c, "sha256:" + ContractValues.sha256(c));
    }

    // Starts from a fixed version tag and appends each value under a positional key, after
    // converting it with String.valueOf. Enums therefore appear as their toString text, ints in
    // decimal, booleans as "true" or "false", and null as "null". For example, canonical("a", 3)
    // appends ("v0", "a") and then ("v1", "3").
    private static String canonical(Object... values) {
        StringBuilder b = new StringBuilder("trust-review-facts-v1|");
        for (int i = 0; i < values.length; i++) ContractValues.appendCanonical(b, "v" + i, String.valueOf(values[i]));
        return b.toString();
    }
}
