/*
 * Checks that CorrectiveRepairReadinessPreflight reports REPEATED_POSITIVE repeatability for
 * evidence of two accepted runs. Governance facts for a quarantined parent go through the
 * governance policy, and its result with the same evidence forms the readiness facts given to the
 * preflight.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class CorrectiveRepairReadinessPreflightTest {
    /** The snapshot reports the child's repeated positives, whatever reason decided the readiness. */
    @Test
    void snapshotReportsRepeatabilityOfTheEvidence() {
        CandidateSpec child = BootstrapStrategySpecs.historicalFbbCandidate();
        CandidateCatalogEntry entry = CandidateCatalog.modernDefaults().find(child.candidateId()).orElseThrow();
        // The registration uses the plain create, without the side or source arguments that
        // createV2 takes elsewhere.
        var registration = GeneratedCandidateRegistration.create(
                child, BootstrapStrategySpecs.describeFbb(entry), "preview", "hypothesis", "transformation");
        // Two records, e1 and e2, with the same accepted outcome make the evidence repeat.
        List<CausalLearningRecord> evidence = List.of(record(child, entry, "e1"), record(child, entry, "e2"));
        // The causal hash is the record hash of the latest record, e2.
        String causal = new CausalLearningRecordCodec().recordHash(evidence.get(1));
        var governance = CorrectiveOutcomeGovernanceFacts.capture(new CandidateId("parent"), "parent-spec",
                CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED,
                "sha256:" + ContractValues.sha256("quarantine"), registration, evidence.get(1), evidence, causal,
                CorrectiveOutcomeGovernanceFacts.Status.VERIFIED, CorrectiveOutcomeGovernanceFacts.Status.VERIFIED,
                CorrectiveOutcomeGovernanceFacts.Scope.GLOBAL, "context", "coherent", "coherent", 1L, 1L, 0L, 0L);
        var facts = CorrectiveRepairReadinessFacts.capture(governance,
                new SuccessfulCorrectiveOutcomeGovernancePolicy().evaluate(governance, evidence.get(1)), evidence);

        var preflight = new CorrectiveRepairReadinessPreflight();
        // The result of evaluate is not checked; the snapshot is read after it.
        preflight.evaluate(facts);
        assertEquals("REPEATED_POSITIVE", preflight.snapshot().repeatabilityStatus());
    }

    /**
     * Records share one evidence hash and the plain "environment" fingerprint and leave the four
     * trailing descriptors null; only the experiment id differs.
     */
    private static CausalLearningRecord record(CandidateSpec candidate, CandidateCatalogEntry entry, String id) {
        ExperimentVerdict verdict = ExperimentVerdictResolver.resolve(SafetyVerdict.SAFE, PerformanceVerdict.IMPROVED,
                SemanticVerdict.PASS, ComparabilityVerdict.VALID, EvidenceQuality.SUFFICIENT, Set.of());
        return new CausalLearningRecord(1, new ExperimentId(id), candidate.candidateId(), candidate.canonicalForm(),
                candidate.candidateId().value(), candidate.implementationVersion(),
                entry.targetCompatibility().targetKey(), entry.targetCompatibility().groupKey(), "environment",
                verdict, LearningEligibility.ELIGIBLE, PerformanceVerdict.IMPROVED, SafetyVerdict.SAFE,
                SemanticVerdict.PASS, ComparabilityVerdict.VALID, EvidenceQuality.SUFFICIENT, Set.of(), "", "", true,
                0L, 1L, 1L, "sha256:" + ContractValues.sha256("evidence"), null, null, null, null);
    }
}
