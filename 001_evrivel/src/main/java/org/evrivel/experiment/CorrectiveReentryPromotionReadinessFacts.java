/*
 * Captures, as a self-verifying record, the facts a promotion readiness decision rests on. These
 * are an outcome governance fact set and its policy result, recorded-versus-current identity pairs
 * for registration, lineage, strategy, fingerprint, evidence, runtime, context and side, four
 * evidence counters, and quality and contamination flags. The constructor rebuilds a versioned
 * canonical text from these values and accepts the record only when that text and its
 * sha256-prefixed digest equal the stored ones and no counter is negative. capture re-runs the
 * governance policy to tie the result to the facts before deriving the text and digest. The bridge
 * facts embed this record and hash its identity.
 */
package org.evrivel.experiment;

public record CorrectiveReentryPromotionReadinessFacts(
        CorrectiveReentryOutcomeGovernanceFacts governanceFacts,
        CorrectiveReentryOutcomeGovernancePolicy.Result governanceResult,
        String expectedGovernanceIdentity,
        CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
        String childCandidateId,
        String registrationIdentity,
        String currentRegistrationIdentity,
        String lineageIdentity,
        String currentLineageIdentity,
        String strategyIdentity,
        String currentStrategyIdentity,
        String semanticFingerprint,
        String currentSemanticFingerprint,
        GeneratedCandidateRegistry.Status registryStatus,
        String evidenceSetIdentity,
        String currentEvidenceSetIdentity,
        String runtimeIdentity,
        String currentRuntimeIdentity,
        String contextIdentity,
        String currentContextIdentity,
        String runtimeSide,
        String currentRuntimeSide,
        int eligibleOwnedEvidence,
        int coherentImprovedEvidence,
        int inconclusiveEvidence,
        int regressedEvidence,
        boolean correctnessClean,
        boolean safetyClean,
        boolean rollbackVerified,
        boolean recoveryVerified,
        boolean unresolvedConflict,
        boolean materialUncertainty,
        boolean exactScopeRepresentable,
        boolean parentEvidenceContamination,
        boolean siblingEvidenceContamination,
        String canonicalForm,
        String identity) {
    // Explicit canonical constructor, so records built directly and records built through capture
    // face identical checks.
    public CorrectiveReentryPromotionReadinessFacts(
            CorrectiveReentryOutcomeGovernanceFacts governanceFacts,
            CorrectiveReentryOutcomeGovernancePolicy.Result governanceResult,
            String expectedGovernanceIdentity,
            CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
            String childCandidateId,
            String registrationIdentity,
            String currentRegistrationIdentity,
            String lineageIdentity,
            String currentLineageIdentity,
            String strategyIdentity,
            String currentStrategyIdentity,
            String semanticFingerprint,
            String currentSemanticFingerprint,
            GeneratedCandidateRegistry.Status registryStatus,
            String evidenceSetIdentity,
            String currentEvidenceSetIdentity,
            String runtimeIdentity,
            String currentRuntimeIdentity,
            String contextIdentity,
            String currentContextIdentity,
            String runtimeSide,
            String currentRuntimeSide,
            int eligibleOwnedEvidence,
            int coherentImprovedEvidence,
            int inconclusiveEvidence,
            int regressedEvidence,
            boolean correctnessClean,
            boolean safetyClean,
            boolean rollbackVerified,
            boolean recoveryVerified,
            boolean unresolvedConflict,
            boolean materialUncertainty,
            boolean exactScopeRepresentable,
            boolean parentEvidenceContamination,
            boolean siblingEvidenceContamination,
            String canonicalForm,
            String identity) {
        // Only the identities of the governance facts and governance result enter the text,
        // followed by the other 33 fields in declaration order. This order must stay aligned with
        // the array in capture, because values are keyed by position alone. Counters and flags go
        // through String.valueOf, so a count of 2 appears as 2 and a flag as true or false, while
        // a null reference becomes the text null. A null governanceFacts or governanceResult
        // throws NullPointerException here.
        String c = canonical(governanceFacts.identity(), governanceResult.governanceIdentity(),
                expectedGovernanceIdentity, parentDisposition, childCandidateId, registrationIdentity,
                currentRegistrationIdentity, lineageIdentity, currentLineageIdentity, strategyIdentity,
                currentStrategyIdentity, semanticFingerprint, currentSemanticFingerprint,
                registryStatus, evidenceSetIdentity, currentEvidenceSetIdentity, runtimeIdentity,
                currentRuntimeIdentity, contextIdentity, currentContextIdentity, runtimeSide,
                currentRuntimeSide,
                eligibleOwnedEvidence, coherentImprovedEvidence, inconclusiveEvidence, regressedEvidence,
                correctnessClean, safetyClean, rollbackVerified, recoveryVerified, unresolvedConflict,
                materialUncertainty, exactScopeRepresentable, parentEvidenceContamination,
                siblingEvidenceContamination);
        // Zero is accepted, but -1 in any counter throws even when canonicalForm and identity were
        // computed from that -1, because capture does no range check of its own. Changing any
        // field after the text was made, for example regressedEvidence from 0 to 1, alters the
        // text and digest and fails the comparison.
        if (eligibleOwnedEvidence < 0 || coherentImprovedEvidence < 0 || inconclusiveEvidence < 0
                || regressedEvidence < 0
                || !c.equals(canonicalForm)
                || !("sha256:" + ContractValues.sha256(c)).equals(identity)) {
            throw new IllegalArgumentException("promotion readiness facts mismatch");
        }
        // All 37 components are assigned once the check passes, as an explicit canonical
        // constructor must assign each one.
        this.governanceFacts = governanceFacts; this.governanceResult = governanceResult;
        this.expectedGovernanceIdentity = expectedGovernanceIdentity; this.parentDisposition = parentDisposition;
        this.childCandidateId = childCandidateId; this.registrationIdentity = registrationIdentity;
        this.currentRegistrationIdentity = currentRegistrationIdentity; this.lineageIdentity = lineageIdentity;
        this.currentLineageIdentity = currentLineageIdentity; this.strategyIdentity = strategyIdentity;
        this.currentStrategyIdentity = currentStrategyIdentity; this.semanticFingerprint = semanticFingerprint;
        this.currentSemanticFingerprint = currentSemanticFingerprint; this.registryStatus = registryStatus;
        this.evidenceSetIdentity = evidenceSetIdentity; this.currentEvidenceSetIdentity = currentEvidenceSetIdentity;
        this.runtimeIdentity = runtimeIdentity; this.currentRuntimeIdentity = currentRuntimeIdentity;
        this.contextIdentity = contextIdentity; this.currentContextIdentity = currentContextIdentity;
        this.runtimeSide = runtimeSide; this.currentRuntimeSide = currentRuntimeSide;
        this.eligibleOwnedEvidence = eligibleOwnedEvidence;
        this.coherentImprovedEvidence = coherentImprovedEvidence; this.inconclusiveEvidence = inconclusiveEvidence;
        this.regressedEvidence = regressedEvidence; this.correctnessClean = correctnessClean;
        this.safetyClean = safetyClean; this.rollbackVerified = rollbackVerified;
        this.recoveryVerified = recoveryVerified; this.unresolvedConflict = unresolvedConflict;
        this.materialUncertainty = materialUncertainty; this.exactScopeRepresentable = exactScopeRepresentable;
        this.parentEvidenceContamination = parentEvidenceContamination;
        this.siblingEvidenceContamination = siblingEvidenceContamination;
        this.canonicalForm = canonicalForm; this.identity = identity;
    }

    // Parameters follow field order under shorter names; spec supplies strategyIdentity and
    // currentSpec supplies currentStrategyIdentity. The caller passes raw values, and the
    // canonical text and identity are derived here.
    public static CorrectiveReentryPromotionReadinessFacts capture(
            CorrectiveReentryOutcomeGovernanceFacts f,
            CorrectiveReentryOutcomeGovernancePolicy.Result r,
            String expected,
            CandidateLifecycleSnapshot.CandidateDisposition parent,
            String child,
            String registration,
            String currentRegistration,
            String lineage,
            String currentLineage,
            String spec,
            String currentSpec,
            String fingerprint,
            String currentFingerprint,
            GeneratedCandidateRegistry.Status registry,
            String evidence,
            String currentEvidence,
            String runtime,
            String currentRuntime,
            String context,
            String currentContext,
            String side,
            String currentSide,
            int eligible,
            int improved,
            int inconclusive,
            int regressed,
            boolean correctness,
            boolean safety,
            boolean rollback,
            boolean recovery,
            boolean conflict,
            boolean uncertainty,
            boolean scope,
            boolean parentEvidence,
            boolean siblingEvidence) {
        // Re-evaluates the governance policy on f and requires, through the equals of the
        // governance Result, that it match r. This rejects a result taken from other facts before
        // anything is built.
        if (!new CorrectiveReentryOutcomeGovernancePolicy().evaluate(f).equals(r)) {
            throw new IllegalArgumentException("exact governance required");
        }
        // The 35 values mirror the constructor's canonical call, starting with the two governance
        // identities. The int and boolean arguments are autoboxed into the array and yield the
        // same text as the constructor's call.
        Object[] v = {f.identity(), r.governanceIdentity(), expected, parent, child, registration,
                currentRegistration, lineage, currentLineage,
                spec, currentSpec, fingerprint, currentFingerprint, registry, evidence,
                currentEvidence, runtime, currentRuntime, context, currentContext, side, currentSide,
                eligible, improved, inconclusive, regressed, correctness, safety, rollback,
                recovery, conflict, uncertainty, scope, parentEvidence, siblingEvidence};
        String c = canonical(v);
        // The constructor recomputes and compares the very text and digest passed here, so that
        // comparison holds, leaving a negative counter as the check that can still reject the
        // record.
        return new CorrectiveReentryPromotionReadinessFacts(f, r, expected, parent, child,
                registration, currentRegistration, lineage, currentLineage, spec, currentSpec,
                fingerprint, currentFingerprint, registry, evidence, currentEvidence, runtime,
                currentRuntime, context, currentContext, side, currentSide, eligible, improved, inconclusive,
                regressed, correctness, safety, rollback, recovery, conflict, uncertainty, scope,
                parentEvidence, siblingEvidence, c, "sha256:" + ContractValues.sha256(c));
    }

    // The versioned prefix differs from the bridge facts' prefix, so the two record types yield
    // different texts for the same values.
    private static String canonical(Object... v) {
        StringBuilder b = new StringBuilder("corrective-reentry-promotion-readiness-facts-v1|");
        for (int i = 0; i < v.length; i++) ContractValues.appendCanonical(b, "v" + i, String.valueOf(v[i]));
        return b.toString();
    }
}
