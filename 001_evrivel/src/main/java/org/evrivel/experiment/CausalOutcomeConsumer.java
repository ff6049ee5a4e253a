/*
 * Checks a finished experiment outcome against its context and its closed causal evidence, and
 * builds a learning record when every check passes. consume runs its checks in a fixed order:
 * required inputs, identity fields, the candidate canonical hash, evidence integrity, evidence
 * values and deltas, and then recomputed eligibility. It returns at the first failure with a
 * status and a detail message. Descriptors and the effect vector are captured only after all
 * checks pass. The class keeps no state.
 */
package org.evrivel.experiment;

import java.util.Objects;

public final class CausalOutcomeConsumer {
    /**
     * Because the checks return early, a caller sees only the first mismatch. For example, an
     * outcome whose experimentId and targetKey both differ is reported only as an experimentId
     * mismatch.
     */
    public CausalOutcomeConsumptionResult consume(ExperimentContext context, ExperimentOutcome outcome,
            CausalEvidenceMetadata evidence) {
        if (context == null || outcome == null || evidence == null) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_INVALID,
                    "context, outcome and evidence are required");
        }
        if (!Objects.equals(context.experimentId(), outcome.experimentId())) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_IDENTITY_MISMATCH, "experimentId mismatch");
        }
        if (!Objects.equals(context.candidate().candidateId(), outcome.candidateId())) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_IDENTITY_MISMATCH,
                    "candidateId mismatch");
        }
        // Target and environment share one status and one message, so the detail does not say
        // which of the two differed.
        if (!Objects.equals(context.target().targetKey(), outcome.targetKey())
                || !Objects.equals(context.environment().fingerprintHash(), outcome.environmentFingerprintHash())) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_IDENTITY_MISMATCH,
                    "target/environment mismatch");
        }
        CandidateSpec candidate = context.candidate();
        // Recomputes the candidate id from its canonical form, so the id must equal "sha256:" plus
        // the digest of that form even when the context and outcome ids agree. The same string is
        // later stored in the record as the canonical hash.
        String canonicalHash = "sha256:" + ContractValues.sha256(candidate.canonicalForm());
        if (!canonicalHash.equals(candidate.candidateId().value())) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_IDENTITY_MISMATCH,
                    "candidate canonical hash mismatch");
        }
        if (!evidence.integrityValid()) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_EVIDENCE_MISMATCH,
                    "causal evidence hash mismatch");
        }
        // This is whole-value equality, so an extra or missing key in the outcome's effect summary
        // rejects the outcome just as a changed value does.
        if (!evidence.evidenceValues().equals(outcome.effectSummary())) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_EVIDENCE_MISMATCH,
                    "closed causal evidence differs from outcome evidence");
        }
        if (!evidence.causalDeltas().equals(outcome.causalDeltas())) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_EVIDENCE_MISMATCH,
                    "closed causal deltas differ from outcome deltas");
        }
        // Eligibility is recomputed from the outcome and compared with the stored value. The
        // recomputed value is the one written into the record.
        LearningEligibility recomputed = CausalLearningGate.evaluate(outcome);
        if (evidence.storedEligibility() != recomputed) {
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_ELIGIBILITY_MISMATCH,
                    "stored eligibility differs from recomputed eligibility");
        }
        try {
            // Parsed inside the try, so a flag that is neither empty, true nor false becomes
            // REJECTED_INVALID with the parser's message.
            Boolean semanticEvidenceAvailable = optionalBoolean(
                    outcome.effectSummary().get("semanticEvidenceAvailable"));
            CandidateDescriptor candidateDescriptor = CandidateDescriptor.capture(candidate);
            TargetDescriptor targetDescriptor = TargetDescriptor.capture(context.target());
            EnvironmentDescriptor environmentDescriptor = EnvironmentDescriptor.capture(context.environment());
            // Evidence at the current schema version produces the typed effect vector with causal
            // deltas and a record version of 3. Any other version produces version 2 without
            // deltas.
            boolean typed = evidence.schemaVersion() == CausalEvidenceMetadata.SCHEMA_VERSION;
            CausalEffectVector effectVector = typed
                    ? CausalEffectVector.capture(outcome.effectSummary(), evidence.evidenceHash(),
                            evidence.causalDeltas())
                    : CausalEffectVector.capture(outcome.effectSummary(), evidence.evidenceHash());
            // An absent diagnostic or source becomes an empty string through value(), while an
            // absent semanticEvidenceAvailable stays null.
            CausalLearningRecord record = new CausalLearningRecord(
                    typed ? 3 : 2,
                    outcome.experimentId(), outcome.candidateId(), candidate.canonicalForm(), canonicalHash,
                    candidate.implementationVersion(), outcome.targetKey(), context.target().groupKey(),
                    outcome.environmentFingerprintHash(), outcome.verdict(), recomputed,
                    outcome.performanceVerdict(), outcome.safetyVerdict(), outcome.semanticVerdict(),
                    outcome.comparabilityVerdict(), outcome.evidenceQuality(), outcome.reasons(),
                    value(outcome.effectSummary().get("performanceDiagnostic")),
                    value(outcome.effectSummary().get("semanticSource")),
                    semanticEvidenceAvailable,
                    outcome.startedAtEpochMs(),
                    outcome.finishedAtEpochMs(), evidence.serverSessionId(), evidence.evidenceHash(),
                    candidateDescriptor,
                    targetDescriptor,
                    environmentDescriptor,
                    effectVector);
            return new CausalOutcomeConsumptionResult(CausalOutcomeConsumptionResult.Status.ACCEPTED_RECORD, record,
                    "");
        } catch (IllegalArgumentException invalid) {
            // Failures from optionalBoolean, the capture calls and the record constructor all end
            // here, and the exception message becomes the detail.
            return rejected(CausalOutcomeConsumptionResult.Status.REJECTED_INVALID, invalid.getMessage());
        }
    }
    private static String value(String text) {
        return text == null ? "" : text;
    }

    /**
     * Tri-state parse: null or empty means unknown and returns null. Only the exact strings true
     * and false are accepted, so "TRUE" throws.
     */
    private static Boolean optionalBoolean(String value) {
        if (value == null || value.isEmpty()) return null;
        if ("true".equals(value)) return Boolean.TRUE;
        if ("false".equals(value)) return Boolean.FALSE;
        throw new IllegalArgumentException("semanticEvidenceAvailable must be true or false");
    }
    private static CausalOutcomeConsumptionResult rejected(CausalOutcomeConsumptionResult.Status status, String detail) {
        return new CausalOutcomeConsumptionResult(status, null, detail);
    }
}
