/*
 * Commits a GC path quarantine to a GcPathQuarantineStore after re-verifying the review and
 * re-capturing the facts. commit re-runs the review policy on the captured facts, then requires a
 * fresh capture with the same identity and healthy flags. It then checks store health, first
 * without a lock and again while holding the store's monitor, before writing a record (only when
 * absent) and a receipt. Outcomes are built by out, or by empty for null inputs, and kept in last,
 * which snapshot returns. In every Result, the deletion, repair, mutation, execution and
 * permanence flags are false.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

public final class GcPathQuarantineCommitBoundary {
    public static final String POLICY_VERSION = "ao-gc-path-quarantine-productive-commit-v1";
    /**
     * volatile because snapshot reads it without taking the instance lock.
     */
    private volatile Result last = empty();
    public enum Status { COMMITTED, ALREADY_COMMITTED, RECONCILED, RECONCILIATION_REQUIRED, STALE_DISCARDED, BLOCKED, HEALTH_FAILURE }
    public record Capture(GcPathQuarantineReviewFacts facts, GcPathQuarantineReviewPolicy.Result review,
                          String pathIdentity, boolean attributionStillValid, boolean parentsIntact,
                          boolean journalCoherent, boolean externalFailure, String identity) {
        /**
         * The identity is recomputed from the fields, so a Capture whose identity does not match
         * its content cannot be built. create supplies the matching identity.
         */
        public Capture { Objects.requireNonNull(facts); Objects.requireNonNull(review); if (!id(facts, review, pathIdentity, attributionStillValid, parentsIntact, journalCoherent, externalFailure).equals(identity)) throw new IllegalArgumentException("capture mismatch"); }
        public static Capture create(GcPathQuarantineReviewFacts facts, GcPathQuarantineReviewPolicy.Result review, String path, boolean attribution, boolean parents, boolean journal, boolean external) { return new Capture(facts, review, path, attribution, parents, journal, external, id(facts, review, path, attribution, parents, journal, external)); }
        /**
         * The flags are hashed through Arrays.toString in the order attribution, parents, journal,
         * external. For example "[true, true, true, false]" is the healthy case.
         */
        private static String id(GcPathQuarantineReviewFacts facts, GcPathQuarantineReviewPolicy.Result review, String path, boolean... flags) { return "sha256:" + ContractValues.sha256(facts.identity() + "|" + review.quarantineReviewIdentity() + "|" + path + "|" + Arrays.toString(flags)); }
    }
    public record Inputs(Capture initial, Supplier<Capture> recapture, GcPathQuarantineStore store, String reason) {}
    public record Result(Status status, String gcPathQuarantineRequestIdentity, String gcPathQuarantineReviewIdentity,
                         String responseIdentity, String integrityVerificationIdentity, String gcRequestIdentity,
                         String gcReviewIdentity, String itemIdentity, String artifactIdentity, String category,
                         String failureClass, String affectedDomains, String pathIdentity, String quarantineReason,
                         String provenance, String receiptStatus, int writeCount,
                         boolean automaticGcBlocked, boolean manualReviewAllowed, boolean gcDeleteAttempted,
                         boolean repairAttempted, boolean lifecycleWriteAttempted,
                         boolean historyMutationAttempted, boolean lineageMutationAttempted,
                         boolean executionTriggered, boolean permanentApplied) {}

    public synchronized Result commit(Inputs inputs) {
        // Null inputs reset last to the empty result: BLOCKED with receipt NOT_RUN.
        if (inputs == null || inputs.initial() == null || inputs.recapture() == null || inputs.store() == null) return last = empty();
        Capture captured = inputs.initial();
        GcPathQuarantineReviewPolicy.Result verified = new GcPathQuarantineReviewPolicy().evaluate(captured.facts());
        // The stored review must say QUARANTINE_PATH, must equal a fresh policy evaluation of the
        // same facts, and must carry the identity rebuilt from those facts.
        if (captured.review().decision() != GcPathQuarantineReviewPolicy.Decision.QUARANTINE_PATH
                || !verified.equals(captured.review())
                || !captured.review().quarantineReviewIdentity().equals(GcPathQuarantineReviewIdentity.create(captured.facts().responseFacts(), captured.facts().responseResult(), "QUARANTINE_PATH").identity()))
            return out(Status.BLOCKED, captured, null, "INVALID_REVIEW", 0, false);
        // An exception from the supplier is treated like a missing capture and ends as
        // STALE_DISCARDED.
        Capture fresh; try { fresh = inputs.recapture().get(); } catch (RuntimeException e) { fresh = null; }
        // Equal identities mean the fresh facts, review, path and flags hash the same as the
        // initial capture. The flag tests after that still require every flag to be in its healthy
        // state.
        if (fresh == null || !fresh.identity().equals(captured.identity()) || !fresh.attributionStillValid()
                || !fresh.parentsIntact() || !fresh.journalCoherent() || fresh.externalFailure())
            return out(Status.STALE_DISCARDED, captured, null, "STALE_OR_INVALID_ATTRIBUTION", 0, false);
        String reason = inputs.reason() == null ? "VERIFIED_INTEGRITY_RISK" : inputs.reason();
        GcPathQuarantineReviewIdentity review = GcPathQuarantineReviewIdentity.create(captured.facts().responseFacts(), captured.facts().responseResult(), "QUARANTINE_PATH");
        GcPathQuarantineRequestIdentity request = GcPathQuarantineRequestIdentity.create(review, captured.pathIdentity(), reason);
        GcPathQuarantineStore.Inspection inspection = inputs.store().inspect();
        // The lock-free checks answer common cases quickly. They are repeated under the lock
        // because another commit may write to the store in between.
        if (inspection.health() == GcPathQuarantineStore.Health.CORRUPT || inspection.health() == GcPathQuarantineStore.Health.MISMATCH || inspection.health() == GcPathQuarantineStore.Health.ORPHAN_RECEIPT) return out(Status.HEALTH_FAILURE, captured, request, inspection.health().name(), 0, true);
        // An existing record for a different request identity, such as the same path with another
        // reason, blocks the commit.
        if (inspection.record() != null && !inspection.record().request().equals(request.identity())) return out(Status.BLOCKED, captured, request, "CONFLICTING_QUARANTINE", 0, true);
        if (inspection.health() == GcPathQuarantineStore.Health.COMPLETE) return out(Status.ALREADY_COMMITTED, captured, request, "COMPLETE", 0, true);
        // This locks the store object itself, so it excludes only code that synchronizes on the
        // same store instance.
        synchronized (inputs.store()) {
            inspection = inputs.store().inspect();
            if (inspection.health() == GcPathQuarantineStore.Health.CORRUPT || inspection.health() == GcPathQuarantineStore.Health.MISMATCH || inspection.health() == GcPathQuarantineStore.Health.ORPHAN_RECEIPT) return out(Status.HEALTH_FAILURE, captured, request, inspection.health().name(), 0, true);
            if (inspection.record() != null && !inspection.record().request().equals(request.identity())) return out(Status.BLOCKED, captured, request, "CONFLICTING_QUARANTINE", 0, true);
            if (inspection.health() == GcPathQuarantineStore.Health.COMPLETE) return out(Status.ALREADY_COMMITTED, captured, request, "COMPLETE", 0, true);
            try {
                // A record is written only when the store is ABSENT. From RECORD_ONLY the existing
                // record is reused and only the receipt is added.
                if (inspection.health() == GcPathQuarantineStore.Health.ABSENT) { inputs.store().appendRecord(GcPathQuarantineStore.record(request, reason)); }
                try { inputs.store().appendReceipt(request.identity()); }
                catch (IOException e) { return out(Status.RECONCILIATION_REQUIRED, captured, request, "RECORD_WITHOUT_RECEIPT", inspection.health() == GcPathQuarantineStore.Health.ABSENT ? 1 : 0, true); }
                // From ABSENT the result is COMMITTED with 2 writes (record and receipt). From
                // RECORD_ONLY it is RECONCILED with 1 write (receipt only).
                return out(inspection.health() == GcPathQuarantineStore.Health.RECORD_ONLY ? Status.RECONCILED : Status.COMMITTED, captured, request, "COMPLETE", inspection.health() == GcPathQuarantineStore.Health.ABSENT ? 2 : 1, true);
            } catch (IOException e) { return out(Status.HEALTH_FAILURE, captured, request, "WRITE_FAILURE", 0, true); }
        }
    }

    /**
     * Asks only the store and ignores the last commit result.
     */
    public boolean automaticGcAllowed(GcPathQuarantineStore store, String path, String item, String category) { return !store.blocksAutomatic(path, item, category); }
    public boolean manualReviewAllowed() { return true; }
    public Result snapshot() { return last; }

    private Result out(Status status, Capture capture, GcPathQuarantineRequestIdentity request, String receipt,
                       int writes, boolean automaticBlocked) {
        // The review identity is rebuilt from the capture's facts, so the review fields are filled
        // even for BLOCKED and stale outcomes.
        GcPathQuarantineReviewIdentity review = GcPathQuarantineReviewIdentity.create(capture.facts().responseFacts(), capture.facts().responseResult(), "QUARANTINE_PATH");
        last = new Result(status, request == null ? "" : request.identity(), review.identity(),
                review.responseIdentity(), review.integrityVerificationIdentity(), review.gcRequestIdentity(),
                review.gcReviewIdentity(), review.itemIdentity(), review.artifactIdentity(), review.category(),
                review.failureClass(), review.affectedDomains(), capture.pathIdentity(),
                request == null ? "" : request.reason(), "AUTONOMOUS_GC_PATH_QUARANTINE", receipt,
                writes, automaticBlocked, true, false, false, false, false, false, false, false);
        return last;
    }
    /**
     * The result used before any commit and after null inputs. Manual review still reads as
     * allowed.
     */
    private static Result empty() { return new Result(Status.BLOCKED, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "NOT_RUN", 0, false, true, false, false, false, false, false, false, false); }
}
