/*
 * Holds the facts the pipeline bridge preflight needs to decide whether an allowed re-entry intent
 * may be handed to the corrective synthesis pipeline. These are the intent facts and their policy
 * result, the current parent state and identities to compare with the intent, a budget, a pipeline
 * target and its expected value, and flags for requested inheritance or promotion. capture re-runs
 * the intent policy to confirm the supplied result, then builds the canonical text and identity.
 * The constructor rebuilds that text and rejects any mismatch.
 */
package org.evrivel.experiment;

/** Pipeline bridge facts whose identity is the SHA-256 of their canonical form. */
public record CorrectiveReentryPipelineBridgeFacts(
        CorrectiveReentryIntentFacts intentFacts,
        CorrectiveReentryIntentPolicy.Result intentResult,
        String expectedIntentIdentity,
        CandidateLifecycleSnapshot.CandidateDisposition currentParentDisposition,
        String currentQuarantineProvenanceIdentity,
        String currentRegressionEvidenceIdentity,
        String currentLineageIdentity,
        String currentStrategyIdentity,
        String currentSemanticFingerprint,
        String currentRuntimeSide,
        String currentContextIdentity,
        int budget,
        boolean activeDescendantAmbiguity,
        String pipelineTarget,
        String expectedPipelineTarget,
        boolean futureCandidateIdDistinct,
        boolean futureLineagePreservesParent,
        boolean trustInheritanceRequested,
        boolean evidenceInheritanceRequested,
        boolean quarantineInheritanceRequested,
        boolean directLifecyclePromotionRequested,
        String canonicalForm,
        String identity
) {
    /**
     * Validating canonical constructor. The intent facts and intent result enter the canonical
     * text only through their identity strings, and they are dereferenced before any check, so
     * both must be non-null. The text is rebuilt from all other components and compared, along
     * with its "sha256:"-prefixed hash, against canonicalForm and identity. A mismatch, including
     * a null in either, throws. Unlike capture, the constructor does not re-run the intent policy.
     */
    public CorrectiveReentryPipelineBridgeFacts(
            CorrectiveReentryIntentFacts intentFacts,
            CorrectiveReentryIntentPolicy.Result intentResult,
            String expectedIntentIdentity,
            CandidateLifecycleSnapshot.CandidateDisposition currentParentDisposition,
            String currentQuarantineProvenanceIdentity,
            String currentRegressionEvidenceIdentity,
            String currentLineageIdentity,
            String currentStrategyIdentity,
            String currentSemanticFingerprint,
            String currentRuntimeSide,
            String currentContextIdentity,
            int budget,
            boolean activeDescendantAmbiguity,
            String pipelineTarget,
            String expectedPipelineTarget,
            boolean futureCandidateIdDistinct,
            boolean futureLineagePreservesParent,
            boolean trustInheritanceRequested,
            boolean evidenceInheritanceRequested,
            boolean quarantineInheritanceRequested,
            boolean directLifecyclePromotionRequested,
            String canonicalForm,
            String identity) {
        // Positions fix the keys: the intent facts identity is v0, the decision identity v1,
        // budget v11 and directLifecyclePromotionRequested v20. This list must therefore stay in
        // the same order as in capture.
        String c = canonical(intentFacts.identity(), intentResult.decisionIdentity(),
                expectedIntentIdentity, currentParentDisposition, currentQuarantineProvenanceIdentity,
                currentRegressionEvidenceIdentity, currentLineageIdentity, currentStrategyIdentity,
                currentSemanticFingerprint, currentRuntimeSide, currentContextIdentity,
                budget, activeDescendantAmbiguity, pipelineTarget, expectedPipelineTarget,
                futureCandidateIdDistinct, futureLineagePreservesParent, trustInheritanceRequested,
                evidenceInheritanceRequested, quarantineInheritanceRequested,
                directLifecyclePromotionRequested);
        if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity))
            throw new IllegalArgumentException("pipeline bridge facts mismatch");
        this.intentFacts = intentFacts;
        this.intentResult = intentResult;
        this.expectedIntentIdentity = expectedIntentIdentity;
        this.currentParentDisposition = currentParentDisposition;
        this.currentQuarantineProvenanceIdentity = currentQuarantineProvenanceIdentity;
        this.currentRegressionEvidenceIdentity = currentRegressionEvidenceIdentity;
        this.currentLineageIdentity = currentLineageIdentity;
        this.currentStrategyIdentity = currentStrategyIdentity;
        this.currentSemanticFingerprint = currentSemanticFingerprint;
        this.currentRuntimeSide = currentRuntimeSide;
        this.currentContextIdentity = currentContextIdentity;
        this.budget = budget;
        this.activeDescendantAmbiguity = activeDescendantAmbiguity;
        this.pipelineTarget = pipelineTarget;
        this.expectedPipelineTarget = expectedPipelineTarget;
        this.futureCandidateIdDistinct = futureCandidateIdDistinct;
        this.futureLineagePreservesParent = futureLineagePreservesParent;
        this.trustInheritanceRequested = trustInheritanceRequested;
        this.evidenceInheritanceRequested = evidenceInheritanceRequested;
        this.quarantineInheritanceRequested = quarantineInheritanceRequested;
        this.directLifecyclePromotionRequested = directLifecyclePromotionRequested;
        this.canonicalForm = canonicalForm;
        this.identity = identity;
    }

    /**
     * Preferred entry point. It stores the current values as given and checks only that the result
     * belongs to the facts. Comparing the intent with current state, the budget and the target is
     * left to the bridge preflight.
     */
    public static CorrectiveReentryPipelineBridgeFacts capture(
            CorrectiveReentryIntentFacts f, CorrectiveReentryIntentPolicy.Result r,
            String expectedIntentIdentity,
            CandidateLifecycleSnapshot.CandidateDisposition currentParentDisposition,
            String currentQuarantineProvenanceIdentity,
            String currentRegressionEvidenceIdentity,
            String currentLineageIdentity, String currentStrategyIdentity,
            String currentSemanticFingerprint, String currentRuntimeSide,
            String currentContextIdentity, int budget,
            boolean activeDescendantAmbiguity, String pipelineTarget,
            String expectedPipelineTarget, boolean futureCandidateIdDistinct,
            boolean futureLineagePreservesParent, boolean trustInheritanceRequested,
            boolean evidenceInheritanceRequested, boolean quarantineInheritanceRequested,
            boolean directLifecyclePromotionRequested) {
        // Re-evaluating the intent policy on the given facts and requiring an equal result ties
        // the stored result to what those facts produce now. A null r fails this comparison and
        // throws.
        if (!new CorrectiveReentryIntentPolicy().evaluate(f).equals(r))
            throw new IllegalArgumentException("exact intent result required");
        // f and r are dereferenced here, so both must be non-null.
        String c = canonical(f.identity(), r.decisionIdentity(), expectedIntentIdentity,
                currentParentDisposition, currentQuarantineProvenanceIdentity,
                currentRegressionEvidenceIdentity, currentLineageIdentity, currentStrategyIdentity,
                currentSemanticFingerprint, currentRuntimeSide, currentContextIdentity,
                budget, activeDescendantAmbiguity, pipelineTarget, expectedPipelineTarget,
                futureCandidateIdDistinct, futureLineagePreservesParent, trustInheritanceRequested,
                evidenceInheritanceRequested, quarantineInheritanceRequested,
                directLifecyclePromotionRequested);
        return new CorrectiveReentryPipelineBridgeFacts(f, r, expectedIntentIdentity,
                currentParentDisposition, currentQuarantineProvenanceIdentity,
                currentRegressionEvidenceIdentity, currentLineageIdentity, currentStrategyIdentity,
                currentSemanticFingerprint, currentRuntimeSide, currentContextIdentity,
                budget, activeDescendantAmbiguity, pipelineTarget, expectedPipelineTarget,
                futureCandidateIdDistinct, futureLineagePreservesParent, trustInheritanceRequested,
                evidenceInheritanceRequested, quarantineInheritanceRequested,
                directLifecyclePromotionRequested, c, "sha256:" + ContractValues.sha256(c));
    }

    /**
     * A versioned prefix, then each value passed through String.valueOf under keys v0 to v20 in
     * order. A null string becomes "null", booleans become "true" or "false", and budget becomes
     * its decimal digits; for example, a budget of 1 is appended as "1" under v11.
     */
    private static String canonical(Object... v) {
        // This prefix differs from the outcome governance facts prefix, so the two record types
        // never share a canonical text.
        StringBuilder b = new StringBuilder("corrective-reentry-pipeline-bridge-facts-v1|");
        for (int i = 0; i < v.length; i++)
            ContractValues.appendCanonical(b, "v" + i, String.valueOf(v[i]));
        return b.toString();
    }
}
