/*
 * Captures governance facts for a generated child candidate whose run list holds one failing,
 * unsafe run and one passing, safe run. The passing run is also given as the causal result. The
 * assertions require the facts to report FAIL correctness and UNSAFE safety. The captured summary
 * must therefore look at all of the child's runs and not only the causal one.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class CorrectiveOutcomeGovernanceFactsTest {
    /** A failed check in one of the child's own runs is not hidden by a passing causal result. */
    @Test
    void ownFailedRunIsReportedEvenWhenTheCausalResultPasses() {
        CandidateSpec child = BootstrapStrategySpecs.historicalFbbCandidate();
        CandidateCatalogEntry entry = CandidateCatalog.modernDefaults().find(child.candidateId()).orElseThrow();
        var registration = GeneratedCandidateRegistration.create(
                child, BootstrapStrategySpecs.describeFbb(entry), "preview", "hypothesis", "transformation");
        CausalLearningRecord failed = record(child, entry, "failed", SemanticVerdict.FAIL, SafetyVerdict.UNSAFE);
        CausalLearningRecord passed = record(child, entry, "passed", SemanticVerdict.PASS, SafetyVerdict.SAFE);
        // The causal reference is the codec hash of the passing record, which ties the causal
        // result to passed and not to failed.
        String causal = new CausalLearningRecordCodec().recordHash(passed);

        // The parent is quarantined, both statuses are VERIFIED and the scope is exact, so none of
        // these inputs pull the facts towards failure; only the failed run can.
        var facts = CorrectiveOutcomeGovernanceFacts.capture(new CandidateId("parent"), "parent-spec",
                CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED,
                "sha256:" + ContractValues.sha256("quarantine"), registration, passed, List.of(failed, passed),
                causal, CorrectiveOutcomeGovernanceFacts.Status.VERIFIED,
                CorrectiveOutcomeGovernanceFacts.Status.VERIFIED, CorrectiveOutcomeGovernanceFacts.Scope.CONTEXT_EXACT,
                "context", "coherent", "coherent", 1L, 1L, 0L, 0L);
        assertEquals(SemanticVerdict.FAIL, facts.correctness());
        assertEquals(SafetyVerdict.UNSAFE, facts.safety());
    }

    private static CausalLearningRecord record(CandidateSpec candidate, CandidateCatalogEntry entry, String id,
            SemanticVerdict semantic, SafetyVerdict safety) {
        // The overall verdict is resolved from this record's own safety and semantic verdicts, so
        // each record agrees with its own axes.
        ExperimentVerdict verdict = ExperimentVerdictResolver.resolve(safety, PerformanceVerdict.IMPROVED, semantic,
                ComparabilityVerdict.VALID, EvidenceQuality.SUFFICIENT, Set.of());
        return new CausalLearningRecord(1, new ExperimentId(id), candidate.candidateId(), candidate.canonicalForm(),
                candidate.candidateId().value(), candidate.implementationVersion(),
                entry.targetCompatibility().targetKey(), entry.targetCompatibility().groupKey(), "environment",
                verdict, LearningEligibility.ELIGIBLE, PerformanceVerdict.IMPROVED, safety, semantic,
                ComparabilityVerdict.VALID, EvidenceQuality.SUFFICIENT, Set.of(), "", "", true, 0L, 1L, 1L,
                "sha256:" + ContractValues.sha256("evidence"), null, null, null, null);
    }
}
