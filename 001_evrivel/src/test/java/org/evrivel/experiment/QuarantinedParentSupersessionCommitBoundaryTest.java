/*
 * Checks that committing a quarantined-parent supersession holds up across a retry. The test seeds
 * an event store with three events: a parent quarantine, a corrective promotion of the child, and
 * a scoped trust event. From these it builds disposition facts, review facts and an authority
 * preflight, then commits a capture bound to the event log's SHA-256. A second capture reads the
 * log hash again, and committing it through the same receipt store must report ALREADY_COMMITTED.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import org.evrivel.experiment.CandidateDispositionEvent.EventType;
import org.evrivel.experiment.CandidateDispositionEvent.Reason;
import org.evrivel.experiment.CandidateDispositionEvent.Source;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateDisposition;
import org.evrivel.experiment.QuarantinedParentSupersessionCommitBoundary.Capture;
import org.evrivel.experiment.QuarantinedParentSupersessionCommitBoundary.Inputs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuarantinedParentSupersessionCommitBoundaryTest {
    /**
     * A fresh directory per test, so both JSONL stores start empty and the first commit cannot
     * meet an earlier receipt.
     */
    @TempDir Path dir;

    /** A retry captured after the supersession event moved the log hash finds its receipt already committed. */
    @Test
    void retryAfterTheEventMovedTheLogFindsTheReceiptCommitted() throws Exception {
        var parent = new CandidateId("parent");
        var child = new CandidateId("child");
        var scope = TrustedAuthorityScope.known("context", CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.DEDICATED_SERVER, "trust");
        var events = new CandidateDispositionEventStore(dir.resolve("candidate-lifecycle-events.jsonl"));
        append(events, new CandidateDispositionEvent(1, "quarantine", parent, EventType.QUARANTINE, Reason.UNSAFE_OBSERVED, "evidence", 1L, Source.TEST, null));
        append(events, new CandidateDispositionEvent(4, hash("promotion"), child, EventType.AUTONOMOUS_CORRECTIVE_PROMOTION, Reason.VERIFIED_CORRECTIVE_PROMOTION, hash("child"), 2L, Source.AUTONOMOUS_CORRECTIVE_PROMOTION, null, null, null,
                new AutonomousCorrectivePromotionEventProvenance(hash("promotion"), hash("a"), hash("a"), hash("a"), hash("child"), hash("a"), "context", "DEDICATED_SERVER", "parent", hash("a"), "v")));
        append(events, new CandidateDispositionEvent(5, "trust", child, EventType.SCOPED_TRUST_REPRESENTATION, Reason.VERIFIED_SCOPE_REPRESENTATION, "evidence", 3L, Source.TEST, null, null, null, null, scope));
        // The parent is captured QUARANTINED and the child TRUSTED under the same scope, with that
        // scope's effective scope as the single list entry. The strings "quarantine", "trust" and
        // "evidence" match the events seeded above.
        var facts = QuarantinedParentDispositionFacts.capture(parent, child, "lineage", "registration", "ps", "pf", "cs", "cf", "quarantine", "qp", "trust", "tp", "evidence", "child-evidence",
                CandidateDisposition.QUARANTINED, CandidateDisposition.TRUSTED, scope, List.of(scope.effectiveScope()), true, true, true, true, true, true, true, false, false, true, true, true, true, false, false, "");
        var review = QuarantinedParentSupersessionReviewFacts.capture(facts, new QuarantinedParentDispositionPolicy().evaluate(facts), facts);
        // The authority policy takes both the review and the review policy's verdict on it.
        var preflight = new QuarantinedParentSupersessionAuthorityPolicy().evaluate(review, new QuarantinedParentSupersessionReviewPolicy().evaluate(review));
        var receipts = new QuarantinedParentSupersessionReceiptStore(dir.resolve("quarantined-parent-supersession-receipts.jsonl"));
        // Binds the review to the log hash as it stands after the three seeded events.
        var first = Capture.create(review, events.inspectStrict().sha256());
        // The supplier hands back the same capture, so the capture seen at commit time equals the
        // one passed in.
        assertEquals(QuarantinedParentSupersessionCommitBoundary.Status.COMMITTED, new QuarantinedParentSupersessionCommitBoundary()
                .commit(new Inputs(preflight, first, () -> first, events, receipts, 4L)).status());

        // Recaptured from the same review after the first commit, so it carries whatever log hash
        // that commit left.
        var retry = Capture.create(review, events.inspectStrict().sha256());
        assertEquals(QuarantinedParentSupersessionCommitBoundary.Status.ALREADY_COMMITTED, new QuarantinedParentSupersessionCommitBoundary()
                .commit(new Inputs(preflight, retry, () -> retry, events, receipts, 5L)).status());
    }

    private static void append(CandidateDispositionEventStore events, CandidateDispositionEvent event) throws Exception {
        // The hash comes from the codec, so setup stops at the first event the store will not
        // commit.
        assertEquals(CandidateDispositionEventStore.AppendStatus.COMMITTED, events.append(event, new CandidateDispositionEventCodec().eventHash(event), 0L).status());
    }

    private static String hash(String value) {
        // Puts the algorithm name in front of the ContractValues.sha256 digest.
        return "sha256:" + ContractValues.sha256(value);
    }
}
