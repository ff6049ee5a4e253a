/*
 * Drives candidates from a causal-learning ledger, through a knowledge store, into a lifecycle
 * store, and checks when each store loads its file and when it rebuilds. The knowledge result is
 * built from the ledger first. It is then passed to the lifecycle store together with the
 * disposition event log, so a change in either source shows up as a rebuild on the next
 * loadOrRebuild call. Each health record reports the action taken and the source counts used. A
 * damaged event log must leave the lifecycle not ready and without a snapshot.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateDisposition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CandidateLifecycleStoreTest {
    private static final String FORM = "candidate-form";
    /**
     * The id is derived from the SHA-256 of the form, so every ledger record and the disposition
     * event in these tests refer to one candidate.
     */
    private static final CandidateId CANDIDATE = new CandidateId("sha256:" + ContractValues.sha256(FORM));

    @TempDir Path dir;

    /** An unsafe run recommends quarantine; only a disposition event makes the candidate QUARANTINED. */
    @Test
    void candidateReachesDispositionFromEvidenceAndEvents() throws Exception {
        Path ledger = dir.resolve("causal-learning-ledger.jsonl");
        Path events = dir.resolve("candidate-lifecycle-events.jsonl");
        ingest(ledger, "e1");
        var knowledge = new CandidateKnowledgeStore(dir.resolve("candidate-knowledge.json")).loadOrRebuild(ledger, 1_000);
        var store = new CandidateLifecycleStore(dir.resolve("candidate-lifecycle.json"));

        // The first call has no lifecycle file to load, so it must produce one; the health detail
        // is passed as the failure message so a failed assertion shows why the store was not
        // ready.
        var first = store.loadOrRebuild(knowledge, events, 1_000);
        assertTrue(first.ready(), first.health().detail());
        var entry = first.snapshot().candidates().get(CANDIDATE.value());
        assertEquals(CandidateDisposition.AVAILABLE, entry.effectiveDisposition());
        assertEquals(CandidateDisposition.QUARANTINED,
                entry.evidenceLifecycle().global().recommendedDisposition());
        byte[] written = Files.readAllBytes(store.path());
        var codec = new CandidateLifecycleFileCodec();
        // Decoding the written bytes and encoding them again must give the same bytes, so the
        // codec round-trips the stored file exactly.
        assertArrayEquals(written, codec.encode(codec.decode(written)));
        // The knowledge and the event log are unchanged and only the clock moved, so the store
        // reports loaded; time alone does not force a rebuild.
        assertEquals("loaded", store.loadOrRebuild(knowledge, events, 1_500).health().action());

        // The event refers to e1, the run already in the ledger, and is appended at time 2000
        // together with the hash its own codec computes.
        var event = new CandidateDispositionEvent(CandidateDispositionEvent.LEGACY_SCHEMA_VERSION, "q1", CANDIDATE,
                CandidateDispositionEvent.EventType.QUARANTINE, CandidateDispositionEvent.Reason.UNSAFE_OBSERVED,
                "e1", 2_000, CandidateDispositionEvent.Source.TEST, null, null, null);
        new CandidateDispositionEventStore(events).append(
                event, new CandidateDispositionEventCodec().eventHash(event), 2_000);
        // Appending the event changed the event log, so this call rebuilds and counts one source
        // event; only now does the effective disposition turn QUARANTINED.
        var second = store.loadOrRebuild(knowledge, events, 2_000);
        assertTrue(second.ready(), second.health().detail());
        assertEquals("rebuilt", second.health().action());
        assertEquals(1, second.health().sourceDispositionEventCount());
        assertEquals(CandidateDisposition.QUARANTINED,
                second.snapshot().candidates().get(CANDIDATE.value()).effectiveDisposition());
    }

    @Test
    void knowledgeFileIsReusedUntilLedgerChanges() throws Exception {
        Path ledger = dir.resolve("causal-learning-ledger.jsonl");
        var store = new CandidateKnowledgeStore(dir.resolve("candidate-knowledge.json"));
        ingest(ledger, "e1");
        assertEquals("rebuilt", store.loadOrRebuild(ledger, 1_000).health().action());
        // The ledger is unchanged since the previous call, so the file written by that call is
        // reused.
        assertEquals("loaded", store.loadOrRebuild(ledger, 1_000).health().action());

        // A second run changes the ledger, so the next call must rebuild, and its source record
        // count rises to 2.
        ingest(ledger, "e2");
        var changed = store.loadOrRebuild(ledger, 2_000);
        assertTrue(changed.ready(), changed.health().detail());
        assertEquals("rebuilt", changed.health().action());
        assertEquals(2, changed.health().sourceRecordCount());
    }

    @Test
    void damagedEventLogDegradesLifecycle() throws Exception {
        Path ledger = dir.resolve("causal-learning-ledger.jsonl");
        Path events = dir.resolve("candidate-lifecycle-events.jsonl");
        // No run is ingested in this test; the knowledge result is passed on as returned, so only
        // the event log can cause the failure.
        var knowledge = new CandidateKnowledgeStore(dir.resolve("candidate-knowledge.json")).loadOrRebuild(ledger, 1_000);
        // The log holds a truncated JSON object, which the lifecycle store must treat as damage
        // and not as an empty log.
        Files.writeString(events, "{\"schemaVersion\":1");

        var result = new CandidateLifecycleStore(dir.resolve("candidate-lifecycle.json"))
                .loadOrRebuild(knowledge, events, 1_000);
        // A degraded result carries health but no snapshot, so callers must check ready() before
        // reading snapshot().
        assertFalse(result.ready());
        assertEquals(CandidateLifecycleStore.Status.DEGRADED, result.health().status());
        assertNull(result.snapshot());
    }

    /** One unsafe, otherwise valid schema-1 run of the candidate. */
    private static void ingest(Path ledger, String experimentId) throws Exception {
        var reasons = Set.<ExperimentReason>of();
        // The verdict is resolved from the same per-axis verdicts that the record also stores on
        // its own, so the record's overall verdict and its axes agree.
        var record = new CausalLearningRecord(CausalLearningRecord.LEGACY_SCHEMA_VERSION,
                new ExperimentId(experimentId), CANDIDATE, FORM, CANDIDATE.value(), "v1",
                new ExperimentTargetKey("target"), new ExperimentGroupKey("group"), "env",
                ExperimentVerdictResolver.resolve(SafetyVerdict.UNSAFE, PerformanceVerdict.IMPROVED,
                        SemanticVerdict.NOT_VERIFIED, ComparabilityVerdict.VALID, EvidenceQuality.SUFFICIENT, reasons),
                LearningEligibility.ELIGIBLE, PerformanceVerdict.IMPROVED, SafetyVerdict.UNSAFE,
                SemanticVerdict.NOT_VERIFIED, ComparabilityVerdict.VALID, EvidenceQuality.SUFFICIENT, reasons,
                "", "", false, 10, 20, 1, "sha256:" + "0".repeat(64), null, null, null, null);
        // Each record is stored with its codec hash at time 30, apart from the clock values the
        // stores are given.
        new CausalLearningLedgerStore(ledger).ingest(record, new CausalLearningRecordCodec().recordHash(record), 30);
    }
}
