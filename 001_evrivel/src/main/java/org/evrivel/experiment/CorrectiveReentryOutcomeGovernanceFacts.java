/*
 * Holds the facts that the re-entry outcome governance policy checks for one re-entry child. These
 * are the cycle result, paired recorded and current identities for strategy, fingerprint, causal
 * result, evidence set, lineage, runtime, context and runtime side, the three verdicts, recovery
 * status and a foreign-evidence flag. Instances come from capture, which builds the canonical text
 * and its hash and passes both to the constructor. The constructor rebuilds the text itself and
 * refuses any mismatch, so every constructed instance carries a canonical form and identity that
 * agree with its other fields.
 */
package org.evrivel.experiment;

/** Re-entry outcome facts whose identity is the SHA-256 of their canonical form. */
public record CorrectiveReentryOutcomeGovernanceFacts(
        CorrectiveReentryControlledExperimentalCycleBoundary.Result cycle,
        String expectedHandoffIdentity,
        CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
        String childCandidateId,
        String registrationIdentity,
        String strategyIdentity,
        String currentStrategyIdentity,
        String semanticFingerprint,
        String currentSemanticFingerprint,
        GeneratedCandidateRegistry.Status registryStatus,
        String causalResultIdentity,
        String currentCausalResultIdentity,
        String childEvidenceSetIdentity,
        String currentChildEvidenceSetIdentity,
        String lineageIdentity,
        String currentLineageIdentity,
        String runtimeIdentity,
        String currentRuntimeIdentity,
        String contextIdentity,
        String currentContextIdentity,
        String runtimeSide,
        String currentRuntimeSide,
        PerformanceVerdict performance,
        SemanticVerdict correctness,
        SafetyVerdict safety,
        CorrectiveOutcomeGovernanceFacts.Status recovery,
        boolean foreignEvidence,
        String canonicalForm,
        String identity
) {
    /**
     * Canonical constructor that validates the last two arguments instead of trusting them. It
     * recomputes the canonical text from the other twenty-seven components and compares both that
     * text and its prefixed hash with canonicalForm and identity. A caller that edits one field
     * without recomputing both strings gets an IllegalArgumentException; for example, flipping
     * foreignEvidence from false to true changes the v26 entry. So the record cannot be rebuilt
     * with altered facts and a stale identity.
     */
    public CorrectiveReentryOutcomeGovernanceFacts(
            CorrectiveReentryControlledExperimentalCycleBoundary.Result cycle,
            String expectedHandoffIdentity,
            CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
            String childCandidateId,
            String registrationIdentity,
            String strategyIdentity,
            String currentStrategyIdentity,
            String semanticFingerprint,
            String currentSemanticFingerprint,
            GeneratedCandidateRegistry.Status registryStatus,
            String causalResultIdentity,
            String currentCausalResultIdentity,
            String childEvidenceSetIdentity,
            String currentChildEvidenceSetIdentity,
            String lineageIdentity,
            String currentLineageIdentity,
            String runtimeIdentity,
            String currentRuntimeIdentity,
            String contextIdentity,
            String currentContextIdentity,
            String runtimeSide,
            String currentRuntimeSide,
            PerformanceVerdict performance,
            SemanticVerdict correctness,
            SafetyVerdict safety,
            CorrectiveOutcomeGovernanceFacts.Status recovery,
            boolean foreignEvidence,
            String canonicalForm,
            String identity) {
        // Argument order here must match capture exactly, because canonical keys each value by its
        // position (cycle is v0, foreignEvidence is v26). Reordering changes every identity.
        String c = canonical(cycle, expectedHandoffIdentity, parentDisposition, childCandidateId,
                registrationIdentity, strategyIdentity, currentStrategyIdentity, semanticFingerprint,
                currentSemanticFingerprint, registryStatus, causalResultIdentity,
                currentCausalResultIdentity, childEvidenceSetIdentity, currentChildEvidenceSetIdentity,
                lineageIdentity, currentLineageIdentity, runtimeIdentity, currentRuntimeIdentity,
                contextIdentity, currentContextIdentity, runtimeSide, currentRuntimeSide, performance,
                correctness, safety, recovery, foreignEvidence);
        // A null canonicalForm or identity fails these equals calls and throws the same exception.
        // The identity is the text "sha256:" followed by the hash of the canonical text, the same
        // prefix that capture builds.
        if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity)) {
            throw new IllegalArgumentException("re-entry governance facts mismatch");
        }
        // Fields are assigned only after the check passes, so a mismatched argument set never
        // yields an instance.
        this.cycle = cycle;
        this.expectedHandoffIdentity = expectedHandoffIdentity;
        this.parentDisposition = parentDisposition;
        this.childCandidateId = childCandidateId;
        this.registrationIdentity = registrationIdentity;
        this.strategyIdentity = strategyIdentity;
        this.currentStrategyIdentity = currentStrategyIdentity;
        this.semanticFingerprint = semanticFingerprint;
        this.currentSemanticFingerprint = currentSemanticFingerprint;
        this.registryStatus = registryStatus;
        this.causalResultIdentity = causalResultIdentity;
        this.currentCausalResultIdentity = currentCausalResultIdentity;
        this.childEvidenceSetIdentity = childEvidenceSetIdentity;
        this.currentChildEvidenceSetIdentity = currentChildEvidenceSetIdentity;
        this.lineageIdentity = lineageIdentity;
        this.currentLineageIdentity = currentLineageIdentity;
        this.runtimeIdentity = runtimeIdentity;
        this.currentRuntimeIdentity = currentRuntimeIdentity;
        this.contextIdentity = contextIdentity;
        this.currentContextIdentity = currentContextIdentity;
        this.runtimeSide = runtimeSide;
        this.currentRuntimeSide = currentRuntimeSide;
        this.performance = performance;
        this.correctness = correctness;
        this.safety = safety;
        this.recovery = recovery;
        this.foreignEvidence = foreignEvidence;
        this.canonicalForm = canonicalForm;
        this.identity = identity;
    }

    /**
     * Preferred entry point: it takes only the facts, derives the canonical text and its identity,
     * and hands everything to the constructor, which recomputes the same text from the same
     * values. Values are stored as given. No recorded value is compared with its current
     * counterpart here; that is left to the governance policy.
     */
    public static CorrectiveReentryOutcomeGovernanceFacts capture(
            CorrectiveReentryControlledExperimentalCycleBoundary.Result cycle,
            String expectedHandoffIdentity,
            CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
            String childCandidateId,
            String registrationIdentity,
            String strategyIdentity,
            String currentStrategyIdentity,
            String semanticFingerprint,
            String currentSemanticFingerprint,
            GeneratedCandidateRegistry.Status registryStatus,
            String causalResultIdentity,
            String currentCausalResultIdentity,
            String childEvidenceSetIdentity,
            String currentChildEvidenceSetIdentity,
            String lineageIdentity,
            String currentLineageIdentity,
            String runtimeIdentity,
            String currentRuntimeIdentity,
            String contextIdentity,
            String currentContextIdentity,
            String runtimeSide,
            String currentRuntimeSide,
            PerformanceVerdict performance,
            SemanticVerdict correctness,
            SafetyVerdict safety,
            CorrectiveOutcomeGovernanceFacts.Status recovery,
            boolean foreignEvidence) {
        String c = canonical(cycle, expectedHandoffIdentity, parentDisposition, childCandidateId,
                registrationIdentity, strategyIdentity, currentStrategyIdentity, semanticFingerprint,
                currentSemanticFingerprint, registryStatus, causalResultIdentity,
                currentCausalResultIdentity, childEvidenceSetIdentity, currentChildEvidenceSetIdentity,
                lineageIdentity, currentLineageIdentity, runtimeIdentity, currentRuntimeIdentity,
                contextIdentity, currentContextIdentity, runtimeSide, currentRuntimeSide, performance,
                correctness, safety, recovery, foreignEvidence);
        return new CorrectiveReentryOutcomeGovernanceFacts(cycle, expectedHandoffIdentity,
                parentDisposition, childCandidateId, registrationIdentity, strategyIdentity,
                currentStrategyIdentity, semanticFingerprint, currentSemanticFingerprint, registryStatus,
                causalResultIdentity, currentCausalResultIdentity, childEvidenceSetIdentity,
                currentChildEvidenceSetIdentity, lineageIdentity, currentLineageIdentity,
                runtimeIdentity, currentRuntimeIdentity, contextIdentity, currentContextIdentity,
                runtimeSide, currentRuntimeSide, performance, correctness, safety, recovery,
                foreignEvidence, c, "sha256:" + ContractValues.sha256(c));
    }

    /**
     * Builds the canonical text: a fixed prefix, then each value appended under the key v0, v1 and
     * so on in argument order. Each value goes through String.valueOf, so a null becomes the text
     * "null" and foreignEvidence contributes "true" or "false". Enums and the cycle contribute
     * their toString, so the identity depends on how those types render.
     */
    private static String canonical(Object... v) {
        // The prefix is part of the hashed text, so the bridge facts record, whose prefix differs,
        // never produces the same canonical text even for equal values.
        StringBuilder b = new StringBuilder("corrective-reentry-outcome-governance-facts-v1|");
        for (int i = 0; i < v.length; i++) ContractValues.appendCanonical(b, "v" + i, String.valueOf(v[i]));
        return b.toString();
    }
}
