/*
 * Runs GeneratedCausalResultCandidateKnowledgeRefreshBridge three times for one candidate against
 * a causal ledger and a knowledge store in the temp folder. Each experiment is first ingested into
 * the ledger, then refreshed with a finalized result of the same id; the third call repeats the
 * second experiment.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratedCausalResultCandidateKnowledgeRefreshBridgeTest {
    @TempDir Path dir;

    /** A new experiment of a candidate already in the store is new knowledge, not already reflected. */
    @Test
    void newExperimentOfAKnownCandidateIsKnowledgeReady() throws Exception {
        CandidateSpec candidate = BootstrapStrategySpecs.historicalFbbCandidate();
        CandidateCatalogEntry entry = CandidateCatalog.modernDefaults().find(candidate.candidateId()).orElseThrow();
        var registration = GeneratedCandidateRegistration.createV2(candidate, BootstrapStrategySpecs.describeFbb(entry),
                "preview", "hypothesis", "transformation", "context",
                CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.DEDICATED_SERVER, "source");
        Path ledger = dir.resolve("causal-learning-ledger.jsonl");
        // Both files sit in the fresh temp folder and start absent.
        var knowledge = new CandidateKnowledgeStore(dir.resolve("candidate-knowledge.json"));
        var bridge = new GeneratedCausalResultCandidateKnowledgeRefreshBridge();

        // First experiment: nothing for the candidate is stored yet, so knowledge is ready.
        ingest(ledger, candidate, entry, "e1");
        assertEquals(GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.KNOWLEDGE_READY,
                bridge.refresh(finalized(candidate, "e1"), registration, ledger, knowledge, 1L).status());
        ingest(ledger, candidate, entry, "e2");
        // Second experiment of the same candidate: ready again, with both ledger records counted.
        var second = bridge.refresh(finalized(candidate, "e2"), registration, ledger, knowledge, 2L);
        assertEquals(GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.KNOWLEDGE_READY, second.status());
        assertEquals(2, second.rawExperiments());
        // Refreshing e2 a second time finds it already reflected.
        assertEquals(GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.ALREADY_REFLECTED,
                bridge.refresh(finalized(candidate, "e2"), registration, ledger, knowledge, 3L).status());
    }

    /**
     * A CAUSAL_FINALIZED result with decision ACCEPT for the given candidate and experiment id;
     * its flags are the same in every call.
     */
    private static GeneratedRecoveryCausalFinalizationBridge.Result finalized(CandidateSpec candidate, String id) {
        return new GeneratedRecoveryCausalFinalizationBridge.Result(
                GeneratedRecoveryCausalFinalizationBridge.Status.CAUSAL_FINALIZED, candidate.candidateId().value(), id,
                "ACCEPT", true, true, false, false, false, "");
    }

    private static void ingest(Path ledger, CandidateSpec candidate, CandidateCatalogEntry entry, String id)
            throws Exception {
        ExperimentVerdict verdict = ExperimentVerdictResolver.resolve(SafetyVerdict.SAFE, PerformanceVerdict.IMPROVED,
                SemanticVerdict.PASS, ComparabilityVerdict.VALID, EvidenceQuality.SUFFICIENT, Set.of());
        // Every record carries the same evidence hash and environment; only the experiment id sets
        // them apart.
        var record = new CausalLearningRecord(1, new ExperimentId(id), candidate.candidateId(), candidate.canonicalForm(),
                candidate.candidateId().value(), candidate.implementationVersion(),
                entry.targetCompatibility().targetKey(), entry.targetCompatibility().groupKey(), "environment",
                verdict, LearningEligibility.ELIGIBLE, PerformanceVerdict.IMPROVED, SafetyVerdict.SAFE,
                SemanticVerdict.PASS, ComparabilityVerdict.VALID, EvidenceQuality.SUFFICIENT, Set.of(), "", "", true,
                0L, 1L, 1L, "sha256:" + ContractValues.sha256("evidence"), null, null, null, null);
        // Each call opens a new store on the same file, so the two ingests build up on disk; the
        // record goes in with its own codec hash.
        new CausalLearningLedgerStore(ledger).ingest(record, new CausalLearningRecordCodec().recordHash(record), 1L);
    }
}
