/*
 * Decides, without writing, whether a verified mitigation outcome is ready to keep or to roll back
 * for one partition. evaluate re-runs the routing preview and requires it to equal the supplied
 * routing, then checks the commit's key and work class and reads the partition's record file. The
 * encoded receipt, boundary and rollback identities must appear in that file, and the mitigation
 * counts as active unless a ROLLBACK_RECEIPT for the rollback identity is present. The route and
 * verdict then choose a Status, and an identity digest binds the inputs, the activity and the
 * status. authorityGranted and all write flags are always false.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Joins only already-calculated CLOSED facts with durable mitigation facts.  It
 * cannot recalculate AO overhead and grants no authority itself.
 */
public final class AoSelfOverheadVerifiedOutcomeAuthorityPreflight {
    public enum Status {
        READY_TO_KEEP_MITIGATION,
        READY_TO_ROLLBACK_MITIGATION,
        BLOCKED,
        INSUFFICIENT_EVIDENCE
    }

    /**
     * Normalized directory holding the record files, named the same way as in the state
     * projection.
     */
    private final Path directory;

    public AoSelfOverheadVerifiedOutcomeAuthorityPreflight(
            final Path directory) {
        if (directory == null) {
            throw new IllegalArgumentException(
                    "existing mitigation directory required");
        }
        this.directory = directory.toAbsolutePath().normalize();
    }

    public Result evaluate(
            final RealTimeOptimizationBenchmarkLongitudinal.Key key,
            final AoSelfOverheadMitigationEffectVerification.Result
                    verification,
            final AoSelfOverheadMitigationOutcomeRoutingPreview.Result
                    routing,
            final AoSelfOverheadMitigationCommit.Result commit,
            final AoSelfOverheadMitigationCommitBoundary.Result boundary) {
        // boundary.boundary() is checked because its identity is read below.
        if (key == null || verification == null || routing == null
                || commit == null || boundary == null
                || boundary.boundary() == null) {
            return blocked(key, "complete CLOSED facts required");
        }
        // Record equals compares every component, so any difference between the recaptured and
        // supplied routing blocks.
        final AoSelfOverheadMitigationOutcomeRoutingPreview.Result
                recaptured = new AoSelfOverheadMitigationOutcomeRoutingPreview()
                        .route(key, verification, commit, boundary);
        if (!recaptured.equals(routing) || !key.equals(commit.key())
                || commit.workClass()
                != AoSelfOverheadMitigationPreview.WorkClass
                        .OBSERVER_BOOKKEEPING) {
            return blocked(key, "routing or scope recapture mismatch");
        }
        final Path path = directory.resolve(
                ContractValues.sha256(key.toString()) + ".mitigation");
        final String content;
        try {
            // Unlike the state projection, an unreadable file blocks here instead of being treated
            // as legacy.
            content = Files.readString(path, StandardCharsets.UTF_8);
        } catch (final IOException e) {
            return blocked(key, "durable mitigation state unavailable");
        }
        // This is a substring search over the whole file, so each encoded identity may appear on
        // any line and in any field.
        if (!content.contains(enc(commit.receiptIdentity()))
                || !content.contains(enc(boundary.boundary().identity()))
                || !content.contains(enc(commit.rollbackIdentity()))) {
            return blocked(key,
                    "receipt, boundary, or rollback identity absent/tampered");
        }
        // The trailing bar requires the whole field to match, so a longer encoded identity that
        // begins the same way does not count.
        final boolean rolledBack = content.contains(
                "ROLLBACK_RECEIPT|"
                        + enc(commit.rollbackIdentity()) + "|");
        final boolean active = !rolledBack;
        // Both ready statuses require an active mitigation. After a rollback receipt, a rollback
        // route gives BLOCKED with rollbackCompleted set to true.
        final Status status = switch (routing.route()) {
            case KEEP_MITIGATION_PREVIEW -> verification.verdict()
                    == AoSelfOverheadMitigationEffectVerification.Verdict
                            .MITIGATION_HELPED && active
                    ? Status.READY_TO_KEEP_MITIGATION : Status.BLOCKED;
            case ROLLBACK_MITIGATION_PREVIEW -> verification.verdict()
                    == AoSelfOverheadMitigationEffectVerification.Verdict
                            .MITIGATION_REGRESSED && active
                    ? Status.READY_TO_ROLLBACK_MITIGATION
                    : Status.BLOCKED;
            case OBSERVE_MORE -> Status.BLOCKED;
            case INSUFFICIENT -> Status.INSUFFICIENT_EVIDENCE;
            case BLOCKED -> Status.BLOCKED;
        };
        // active is rendered as true or false. With true and READY_TO_ROLLBACK_MITIGATION, this
        // string is the one the rollback authority rebuilds and compares.
        final String id = "sha256:" + ContractValues.sha256(
                key + "|" + verification.identity() + "|"
                        + routing.identity() + "|"
                        + commit.receiptIdentity() + "|"
                        + boundary.boundary().identity() + "|"
                        + commit.rollbackIdentity() + "|"
                        + active + "|" + status);
        return result(status, id, key, verification, routing, commit,
                boundary, active, rolledBack,
                status == Status.READY_TO_KEEP_MITIGATION
                        || status == Status.READY_TO_ROLLBACK_MITIGATION
                        ? "read-only authority readiness" : "zero authority");
    }

    /**
     * URL-safe Base64 without padding, the encoding the state projection's decoder reads back.
     */
    private String enc(final String s) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Identities are copied from the inputs, the work class from the commit, and active and rolled
     * from the file scan.
     */
    private Result result(
            final Status s, final String id,
            final RealTimeOptimizationBenchmarkLongitudinal.Key key,
            final AoSelfOverheadMitigationEffectVerification.Result v,
            final AoSelfOverheadMitigationOutcomeRoutingPreview.Result r,
            final AoSelfOverheadMitigationCommit.Result c,
            final AoSelfOverheadMitigationCommitBoundary.Result b,
            final boolean active, final boolean rolled,
            final String detail) {
        return new Result(
                s, id, key, v.identity(), r.identity(), c.receiptIdentity(),
                b.boundary().identity(), c.rollbackIdentity(), c.workClass(),
                active, rolled, false, false, false, false, false, false,
                false, false, false, detail);
    }

    /**
     * Clears every identity and both activity flags and sets the work class to NONE.
     */
    private Result blocked(
            final RealTimeOptimizationBenchmarkLongitudinal.Key key,
            final String detail) {
        return new Result(
                Status.BLOCKED, "", key, "", "", "", "", "",
                AoSelfOverheadMitigationPreview.WorkClass.NONE, false, false,
                false, false, false, false, false, false, false, false,
                false, detail);
    }

    public record Result(
            Status status, String identity,
            RealTimeOptimizationBenchmarkLongitudinal.Key key,
            String verificationIdentity, String routingIdentity,
            String receiptIdentity, String boundaryIdentity,
            String rollbackIdentity,
            AoSelfOverheadMitigationPreview.WorkClass workClass,
            boolean mitigationCurrentlyActive, boolean rollbackCompleted,
            boolean authorityGranted, boolean mitigationWrite,
            boolean rollbackWrite, boolean secondThrottle,
            boolean lifecycleWrite,
            boolean trustWrite, boolean quarantineWrite,
            boolean candidateWrite, boolean executionWrite, String detail) {}
}
