/*
 * Holds readiness facts about a parent and child candidate as one immutable value whose canonical
 * text and sha256 identity are fixed by its contents. capture builds the canonical form from the
 * 37 fact values, hashes it, and passes both to the constructor. The constructor rebuilds and
 * compares them, so a record whose stored form or identity disagrees with its fields cannot be
 * created.
 */
package org.evrivel.experiment;

/** Immutable trust-readiness facts whose identity is the hash of their canonical form. */
public record CorrectiveChildTrustReadinessFacts(CandidateId parentCandidateId, CandidateId childCandidateId,
            CandidateLifecycleSnapshot.CandidateDisposition childDisposition, CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
            String promotionProvenanceIdentity, String strategyIdentity, String semanticFingerprint, String lifecycleBaseIdentity,
            String registrationIdentity, String registryHead, GeneratedCandidateRegistry.Status registryStatus,
            String evidenceSetIdentity, int eligibleCount, int positiveCount, int negativeCount, int inconclusiveCount,
            int comparableRepeatCount, int compatibleContextCount, boolean lateNegative, boolean conflict,
            boolean uncertainty, boolean childOwnedEvidence, boolean evidenceFresh, boolean scopeRepresentable,
            String effectiveScope, CorrectiveChildPromotionReviewFacts.RuntimeSideDomain runtimeSide,
            CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility sideCompatibility,
            SemanticVerdict correctness, SafetyVerdict safety, CorrectiveOutcomeGovernanceFacts.Status rollbackStatus,
            CorrectiveOutcomeGovernanceFacts.Status recoveryStatus, String bindingState, String applicability,
            String coherentSourceIdentity, long sessionId, long reloadEpoch, String contextStateIdentity,
            String canonicalForm, String identity) {
    public static final int MIN_ELIGIBLE_V1 = 2;

    /**
     * Object and enum components must be non-null, and every count, sessionId and reloadEpoch must
     * be zero or more; string components may be null.
     */
    public CorrectiveChildTrustReadinessFacts {
        if (parentCandidateId == null || childCandidateId == null || childDisposition == null || parentDisposition == null
                || registryStatus == null || runtimeSide == null || sideCompatibility == null || correctness == null
                || safety == null || rollbackStatus == null || recoveryStatus == null || eligibleCount < 0
                || positiveCount < 0 || negativeCount < 0 || inconclusiveCount < 0 || comparableRepeatCount < 0
                || compatibleContextCount < 0 || sessionId < 0 || reloadEpoch < 0) {
            throw new IllegalArgumentException("complete trust-readiness facts required");
        }
        // This uses the same argument order as capture, and canonicalForm and identity are not
        // among the inputs.
        String expected = canonical(parentCandidateId, childCandidateId, childDisposition, parentDisposition,
                promotionProvenanceIdentity, strategyIdentity, semanticFingerprint, lifecycleBaseIdentity, registrationIdentity,
                registryHead, registryStatus, evidenceSetIdentity, eligibleCount, positiveCount, negativeCount,
                inconclusiveCount, comparableRepeatCount, compatibleContextCount, lateNegative, conflict, uncertainty,
                childOwnedEvidence, evidenceFresh, scopeRepresentable, effectiveScope, runtimeSide, sideCompatibility,
                correctness, safety, rollbackStatus, recoveryStatus, bindingState, applicability, coherentSourceIdentity,
                sessionId, reloadEpoch, contextStateIdentity);
        // Both checks must pass: the stored canonicalForm equals the rebuilt text, and identity is
        // "sha256:" followed by the hash of that text.
        if (!expected.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
            throw new IllegalArgumentException("trust-readiness identity mismatch");
        }
    }

    /**
     * Computes canonicalForm and identity so that callers never supply them; an invalid component
     * throws from the constructor called at the end.
     */
    public static CorrectiveChildTrustReadinessFacts capture(CandidateId parentCandidateId, CandidateId childCandidateId,
                                                            CandidateLifecycleSnapshot.CandidateDisposition childDisposition, CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
                                                            String promotionProvenanceIdentity, String strategyIdentity, String semanticFingerprint, String lifecycleBaseIdentity,
                                                            String registrationIdentity, String registryHead, GeneratedCandidateRegistry.Status registryStatus,
                                                            String evidenceSetIdentity, int eligibleCount, int positiveCount, int negativeCount, int inconclusiveCount,
                                                            int comparableRepeatCount, int compatibleContextCount, boolean lateNegative, boolean conflict, boolean uncertainty,
                                                            boolean childOwnedEvidence, boolean evidenceFresh, boolean scopeRepresentable, String effectiveScope,
                                                            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain runtimeSide,
                                                            CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility sideCompatibility, SemanticVerdict correctness, SafetyVerdict safety,
                                                            CorrectiveOutcomeGovernanceFacts.Status rollbackStatus, CorrectiveOutcomeGovernanceFacts.Status recoveryStatus,
                                                            String bindingState, String applicability, String coherentSourceIdentity, long sessionId, long reloadEpoch,
                                                            String contextStateIdentity) {
        String canonical = canonical(parentCandidateId, childCandidateId, childDisposition, parentDisposition, promotionProvenanceIdentity,
                strategyIdentity, semanticFingerprint, lifecycleBaseIdentity, registrationIdentity, registryHead, registryStatus,
                evidenceSetIdentity, eligibleCount, positiveCount, negativeCount, inconclusiveCount, comparableRepeatCount,
                compatibleContextCount, lateNegative, conflict, uncertainty, childOwnedEvidence, evidenceFresh, scopeRepresentable,
                effectiveScope, runtimeSide, sideCompatibility, correctness, safety, rollbackStatus, recoveryStatus, bindingState,
                applicability, coherentSourceIdentity, sessionId, reloadEpoch, contextStateIdentity);
        // The constructor rebuilds the same canonical text from the same arguments, so the pair
        // always matches here, and only a null or negative component makes this call throw.
        return new CorrectiveChildTrustReadinessFacts(parentCandidateId, childCandidateId, childDisposition, parentDisposition,
                promotionProvenanceIdentity, strategyIdentity, semanticFingerprint, lifecycleBaseIdentity, registrationIdentity,
                registryHead, registryStatus, evidenceSetIdentity, eligibleCount, positiveCount, negativeCount, inconclusiveCount,
                comparableRepeatCount, compatibleContextCount, lateNegative, conflict, uncertainty, childOwnedEvidence, evidenceFresh,
                scopeRepresentable, effectiveScope, runtimeSide, sideCompatibility, correctness, safety, rollbackStatus,
                recoveryStatus, bindingState, applicability, coherentSourceIdentity, sessionId, reloadEpoch, contextStateIdentity,
                canonical, "sha256:" + ContractValues.sha256(canonical));
    }

    /**
     * Each value is appended under a positional key v0, v1 and so on after a fixed version prefix,
     * so argument order is part of the form. For example, eligibleCount, the thirteenth value, is
     * written as v12, and contextStateIdentity, the last of 37, as v36. Reordering or inserting a
     * value changes every identity.
     */
    private static String canonical(Object... values) {
        StringBuilder b = new StringBuilder("trust-readiness-facts-v1|");
        // String.valueOf turns a null into the text null, so a null string and the literal text
        // null give the same canonical form; enums and numbers are written as their String.valueOf
        // text.
        for (int i = 0; i < values.length; i++) {ContractValues.appendCanonical(b, "v" + i, String.valueOf(values[i]));}
        return b.toString();
    }
}
