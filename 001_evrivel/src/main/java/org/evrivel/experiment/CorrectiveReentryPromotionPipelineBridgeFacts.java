/*
 * Holds a self-checking snapshot of the facts a promotion bridge check needs. It pairs a readiness
 * fact set and its policy result with recorded-versus-current identities for each upstream
 * artifact, plus a registry status, verification flags and request flags. Each instance carries a
 * canonical text of its contents and a sha256-prefixed digest of that text, and the constructor
 * rebuilds both and rejects the record if either differs. capture re-runs the readiness policy to
 * tie the result to the facts, then derives the text and digest so the constructor check passes.
 * The preflight class reads these facts to classify the handoff.
 */
package org.evrivel.experiment;

public record CorrectiveReentryPromotionPipelineBridgeFacts(
        CorrectiveReentryPromotionReadinessFacts readinessFacts,
        CorrectiveReentryPromotionReadinessPolicy.Result readinessResult,
        String expectedReadinessIdentity,
        CandidateLifecycleSnapshot.CandidateDisposition currentParentDisposition,
        String currentChildCandidateId,
        String reentryIntentIdentity,
        String currentReentryIntentIdentity,
        String initialPipelineBridgeIdentity,
        String currentInitialPipelineBridgeIdentity,
        String synthesisRegistrationIdentity,
        String currentSynthesisRegistrationIdentity,
        String admissionReservationIdentity,
        String currentAdmissionReservationIdentity,
        String experimentalCycleIdentity,
        String currentExperimentalCycleIdentity,
        String outcomeGovernanceIdentity,
        String currentOutcomeGovernanceIdentity,
        String evidenceSetIdentity,
        String currentEvidenceSetIdentity,
        String lineageIdentity,
        String currentLineageIdentity,
        String registrationIdentity,
        String currentRegistrationIdentity,
        GeneratedCandidateRegistry.Status registryStatus,
        String strategyIdentity,
        String currentStrategyIdentity,
        String semanticFingerprint,
        String currentSemanticFingerprint,
        String runtimeIdentity,
        String currentRuntimeIdentity,
        String contextIdentity,
        String currentContextIdentity,
        String runtimeSide,
        String currentRuntimeSide,
        boolean rollbackVerified,
        boolean recoveryVerified,
        boolean parentEvidenceInheritanceRequested,
        boolean oldTrustInheritanceRequested,
        boolean directPromotionRequested,
        boolean executionRequested,
        boolean parentReleaseRequested,
        String canonicalForm,
        String identity) {
    // Explicit canonical constructor, so direct construction and capture both go through the same
    // consistency check before any field is set.
    public CorrectiveReentryPromotionPipelineBridgeFacts(
            CorrectiveReentryPromotionReadinessFacts readinessFacts,
            CorrectiveReentryPromotionReadinessPolicy.Result readinessResult,
            String expectedReadinessIdentity,
            CandidateLifecycleSnapshot.CandidateDisposition currentParentDisposition,
            String currentChildCandidateId,
            String reentryIntentIdentity,
            String currentReentryIntentIdentity,
            String initialPipelineBridgeIdentity,
            String currentInitialPipelineBridgeIdentity,
            String synthesisRegistrationIdentity,
            String currentSynthesisRegistrationIdentity,
            String admissionReservationIdentity,
            String currentAdmissionReservationIdentity,
            String experimentalCycleIdentity,
            String currentExperimentalCycleIdentity,
            String outcomeGovernanceIdentity,
            String currentOutcomeGovernanceIdentity,
            String evidenceSetIdentity,
            String currentEvidenceSetIdentity,
            String lineageIdentity,
            String currentLineageIdentity,
            String registrationIdentity,
            String currentRegistrationIdentity,
            GeneratedCandidateRegistry.Status registryStatus,
            String strategyIdentity,
            String currentStrategyIdentity,
            String semanticFingerprint,
            String currentSemanticFingerprint,
            String runtimeIdentity,
            String currentRuntimeIdentity,
            String contextIdentity,
            String currentContextIdentity,
            String runtimeSide,
            String currentRuntimeSide,
            boolean rollbackVerified,
            boolean recoveryVerified,
            boolean parentEvidenceInheritanceRequested,
            boolean oldTrustInheritanceRequested,
            boolean directPromotionRequested,
            boolean executionRequested,
            boolean parentReleaseRequested,
            String canonicalForm,
            String identity) {
        // Only the readiness facts' identity and the readiness result's identity enter the text,
        // not the nested objects. The 39 remaining fields follow in declaration order. Each value
        // is keyed by its position alone, so this order must match the array built in capture.
        // Every value, autoboxed booleans included, becomes text through String.valueOf, so a null
        // field encodes as the text null. A null readinessFacts or readinessResult throws
        // NullPointerException here.
        String c = canonical(readinessFacts.identity(), readinessResult.readinessIdentity(),
                expectedReadinessIdentity, currentParentDisposition, currentChildCandidateId,
                reentryIntentIdentity, currentReentryIntentIdentity, initialPipelineBridgeIdentity,
                currentInitialPipelineBridgeIdentity, synthesisRegistrationIdentity,
                currentSynthesisRegistrationIdentity, admissionReservationIdentity,
                currentAdmissionReservationIdentity, experimentalCycleIdentity,
                currentExperimentalCycleIdentity, outcomeGovernanceIdentity,
                currentOutcomeGovernanceIdentity, evidenceSetIdentity, currentEvidenceSetIdentity,
                lineageIdentity, currentLineageIdentity, registrationIdentity,
                currentRegistrationIdentity, registryStatus, strategyIdentity,
                currentStrategyIdentity, semanticFingerprint, currentSemanticFingerprint,
                runtimeIdentity, currentRuntimeIdentity, contextIdentity, currentContextIdentity,
                runtimeSide, currentRuntimeSide, rollbackVerified, recoveryVerified,
                parentEvidenceInheritanceRequested, oldTrustInheritanceRequested,
                directPromotionRequested, executionRequested, parentReleaseRequested);
        // Both stored values must match what the fields produce. Flipping any single field, such
        // as rollbackVerified, changes the text and therefore the digest, so the record is
        // rejected. Since the digest is recomputed from the text, a matching canonicalForm paired
        // with an unrelated identity also fails.
        if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity)) {
            throw new IllegalArgumentException("promotion bridge facts mismatch");
        }
        // An explicit canonical constructor must assign every component, so all 43 appear here,
        // and only after the check has passed.
        this.readinessFacts = readinessFacts;
        this.readinessResult = readinessResult;
        this.expectedReadinessIdentity = expectedReadinessIdentity;
        this.currentParentDisposition = currentParentDisposition;
        this.currentChildCandidateId = currentChildCandidateId;
        this.reentryIntentIdentity = reentryIntentIdentity;
        this.currentReentryIntentIdentity = currentReentryIntentIdentity;
        this.initialPipelineBridgeIdentity = initialPipelineBridgeIdentity;
        this.currentInitialPipelineBridgeIdentity = currentInitialPipelineBridgeIdentity;
        this.synthesisRegistrationIdentity = synthesisRegistrationIdentity;
        this.currentSynthesisRegistrationIdentity = currentSynthesisRegistrationIdentity;
        this.admissionReservationIdentity = admissionReservationIdentity;
        this.currentAdmissionReservationIdentity = currentAdmissionReservationIdentity;
        this.experimentalCycleIdentity = experimentalCycleIdentity;
        this.currentExperimentalCycleIdentity = currentExperimentalCycleIdentity;
        this.outcomeGovernanceIdentity = outcomeGovernanceIdentity;
        this.currentOutcomeGovernanceIdentity = currentOutcomeGovernanceIdentity;
        this.evidenceSetIdentity = evidenceSetIdentity;
        this.currentEvidenceSetIdentity = currentEvidenceSetIdentity;
        this.lineageIdentity = lineageIdentity;
        this.currentLineageIdentity = currentLineageIdentity;
        this.registrationIdentity = registrationIdentity;
        this.currentRegistrationIdentity = currentRegistrationIdentity;
        this.registryStatus = registryStatus;
        this.strategyIdentity = strategyIdentity;
        this.currentStrategyIdentity = currentStrategyIdentity;
        this.semanticFingerprint = semanticFingerprint;
        this.currentSemanticFingerprint = currentSemanticFingerprint;
        this.runtimeIdentity = runtimeIdentity;
        this.currentRuntimeIdentity = currentRuntimeIdentity;
        this.contextIdentity = contextIdentity;
        this.currentContextIdentity = currentContextIdentity;
        this.runtimeSide = runtimeSide;
        this.currentRuntimeSide = currentRuntimeSide;
        this.rollbackVerified = rollbackVerified;
        this.recoveryVerified = recoveryVerified;
        this.parentEvidenceInheritanceRequested = parentEvidenceInheritanceRequested;
        this.oldTrustInheritanceRequested = oldTrustInheritanceRequested;
        this.directPromotionRequested = directPromotionRequested;
        this.executionRequested = executionRequested;
        this.parentReleaseRequested = parentReleaseRequested;
        this.canonicalForm = canonicalForm;
        this.identity = identity;
    }

    // v holds the remaining 39 record fields in declaration order, from expectedReadinessIdentity to parentReleaseRequested
    public static CorrectiveReentryPromotionPipelineBridgeFacts capture(
            CorrectiveReentryPromotionReadinessFacts f,
            CorrectiveReentryPromotionReadinessPolicy.Result r, Object... v) {
        // Re-evaluating the readiness policy on f and comparing it with r, through the equals of
        // Result, rejects a result that was produced from other facts. The length test guards the
        // fixed positions used below: exactly 39 values.
        if (!new CorrectiveReentryPromotionReadinessPolicy().evaluate(f).equals(r) || v.length != 39) {
            throw new IllegalArgumentException("exact readiness and fields required");
        }
        // Slots 0 and 1 take the two readiness identities, and v fills slots 2 to 40, matching the
        // constructor's order. For example, v[0], expectedReadinessIdentity, lands in slot 2 and
        // is keyed v2.
        Object[] all = new Object[41]; all[0]=f.identity(); all[1]=r.readinessIdentity(); System.arraycopy(v,0,all,2,39); String c=canonical(all);
        // Each cast must fit its position: v[1] must be a CandidateDisposition, v[21] a registry
        // Status, and v[32] to v[38] Boolean. A wrong type throws ClassCastException, and a null
        // in a Boolean slot throws NullPointerException on unboxing.
        return new CorrectiveReentryPromotionPipelineBridgeFacts(f,r,(String)v[0],(CandidateLifecycleSnapshot.CandidateDisposition)v[1],
                (String)v[2],(String)v[3],(String)v[4],(String)v[5],(String)v[6],(String)v[7],(String)v[8],(String)v[9],
                (String)v[10],(String)v[11],(String)v[12],(String)v[13],(String)v[14],(String)v[15],(String)v[16],(String)v[17],
                (String)v[18],(String)v[19],(String)v[20],(GeneratedCandidateRegistry.Status)v[21],(String)v[22],(String)v[23],
                (String)v[24],(String)v[25],(String)v[26],(String)v[27],(String)v[28],(String)v[29],(String)v[30],(String)v[31],
                (Boolean)v[32],(Boolean)v[33],(Boolean)v[34],(Boolean)v[35],(Boolean)v[36],(Boolean)v[37],(Boolean)v[38],
                c,"sha256:"+ContractValues.sha256(c));
    }

    // Starts from a versioned prefix that differs from the readiness facts' prefix, then appends
    // each value via ContractValues.appendCanonical under the key v plus its index, so the output
    // depends on both the order and the string form of every value.
    private static String canonical(Object... v) { StringBuilder b=new StringBuilder("corrective-reentry-promotion-pipeline-bridge-facts-v1|"); for(int i=0;i<v.length;i++){ContractValues.appendCanonical(b,"v"+i,String.valueOf(v[i]));} return b.toString(); }
}
