/*
 * Routes a confirmed runtime regression commit to the existing corrective re-entry review, without
 * starting synthesis, experiments or rollback. review checks the committed result and replays the
 * commit through CommitRecapture. The replay must succeed and keep the same request and trace
 * identities. Only a QUARANTINE trust review with rollback and recovery facts then reaches
 * CorrectiveAuthority. Its answer maps to READY_FOR_EXISTING_CORRECTIVE_REVIEW,
 * ALREADY_IN_CORRECTIVE_REVIEW, NO_CORRECTIVE_ACTION or BLOCKED. The package-private constructor
 * lets both collaborators be substituted.
 */
package org.evrivel.experiment;

/** Commit-shaped terminal bridge to the existing corrective re-entry review authority. */
public final class RuntimeRegressionExistingCorrectiveReviewBridge {
    /**
     * Seam that reproduces the commit from its inputs, so review can confirm the durable
     * post-commit state instead of trusting the supplied result.
     */
    interface CommitRecapture {
        ProductiveRuntimeRegressionCommitBridge.Result recapture(
                ProductiveRuntimeRegressionCommitBridge.Inputs inputs);
    }

    /**
     * Seam to the corrective re-entry review. A null return is reported as the authority being
     * unavailable.
     */
    interface CorrectiveAuthority {
        GeneratedQuarantinedCorrectiveReentryReviewBridge.Result review(Inputs input);
    }

    public enum Status {
        READY_FOR_EXISTING_CORRECTIVE_REVIEW,
        ALREADY_IN_CORRECTIVE_REVIEW,
        NO_CORRECTIVE_ACTION,
        BLOCKED
    }

    /**
     * existingReview is an optional, previously obtained corrective review used to detect reruns.
     * rollback and recovery are needed only on the QUARANTINE path.
     */
    public record Inputs(
            ProductiveRuntimeRegressionCommitBridge.Result committed,
            ProductiveRuntimeRegressionCommitBridge.Inputs commitInputs,
            GeneratedQuarantinedCorrectiveReentryReviewBridge.Result existingReview,
            QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus rollback,
            QuarantinedTrustedStrategyCorrectiveReentryFacts.RecoveryStatus recovery) {}

    /**
     * Every result built through out has childSynthesized, experimentStarted, rollbackExecuted and
     * parallelPersistence false.
     */
    public record Result(Status status, String reviewIdentity,
            String runtimeTraceIdentity,
            GeneratedQuarantinedCorrectiveReentryReviewBridge.Result review,
            boolean childSynthesized, boolean experimentStarted,
            boolean rollbackExecuted, boolean parallelPersistence, String detail) {}

    private final CommitRecapture recapture;
    private final CorrectiveAuthority authority;

    public RuntimeRegressionExistingCorrectiveReviewBridge() {
        // The default replay calls commit again with the same inputs. review accepts either
        // REVOCATION_QUARANTINE_COMMITTED or ALREADY_COMMITTED from that second call.
        this(input -> new ProductiveRuntimeRegressionCommitBridge().commit(input), new ExistingAuthority());
    }

    RuntimeRegressionExistingCorrectiveReviewBridge(CommitRecapture recapture, CorrectiveAuthority authority) {
        this.recapture = recapture;
        this.authority = authority;
    }

    public Result review(Inputs input) {
        if (input == null || input.committed() == null || input.commitInputs() == null
                || input.commitInputs().existingReview() == null) {
            return blocked("exact durable runtime commit required");
        }
        // NO_PRODUCTIVE_ACTION returns before any replay, keeping the trace identity with an empty
        // review identity.
        if (input.committed().status()
                == ProductiveRuntimeRegressionCommitBridge.Status.NO_PRODUCTIVE_ACTION) {
            return out(Status.NO_CORRECTIVE_ACTION, "",
                    input.committed().runtimeTraceIdentity(), null,
                    "no productive runtime response");
        }
        if (input.committed().status()
                != ProductiveRuntimeRegressionCommitBridge.Status.REVOCATION_QUARANTINE_COMMITTED
                && input.committed().status()
                != ProductiveRuntimeRegressionCommitBridge.Status.ALREADY_COMMITTED) {
            return blocked("successful CLOSED commit required");
        }
        // Replays the commit so that state changed after the supplied result was produced is
        // caught.
        ProductiveRuntimeRegressionCommitBridge.Result reopened =
                recapture.recapture(input.commitInputs());
        // Both the original and the replay must be successful, and the request and trace
        // identities must be equal; otherwise review stops as BLOCKED.
        if (reopened == null
                || (reopened.status()
                != ProductiveRuntimeRegressionCommitBridge.Status.REVOCATION_QUARANTINE_COMMITTED
                && reopened.status()
                != ProductiveRuntimeRegressionCommitBridge.Status.ALREADY_COMMITTED)
                || !input.committed().requestIdentity().equals(reopened.requestIdentity())
                || !input.committed().runtimeTraceIdentity().equals(reopened.runtimeTraceIdentity())) {
            return blocked("durable post-commit state or runtime trace mismatch");
        }
        // Checked only after the replay is confirmed. A scope revocation ends with
        // NO_CORRECTIVE_ACTION, not BLOCKED.
        if (input.commitInputs().existingReview().status()
                == GeneratedTrustRegressionReviewBridge.Status.REVOKE_SCOPE) {
            return out(Status.NO_CORRECTIVE_ACTION, "",
                    input.committed().runtimeTraceIdentity(), null,
                    "scope revocation does not imply quarantine corrective re-entry");
        }
        // Any status other than QUARANTINE, or missing recovery facts, is BLOCKED, because the
        // corrective authority needs both.
        if (input.commitInputs().existingReview().status()
                != GeneratedTrustRegressionReviewBridge.Status.QUARANTINE
                || input.rollback() == null || input.recovery() == null) {
            return blocked("exact quarantined recovery facts required");
        }
        GeneratedQuarantinedCorrectiveReentryReviewBridge.Result reviewed =
                authority.review(input);
        if (reviewed == null) {
            return blocked("existing corrective review authority unavailable");
        }
        // The authority's own detail is passed through so the caller sees why it blocked.
        if (reviewed.status() == GeneratedQuarantinedCorrectiveReentryReviewBridge.Status.BLOCKED) {
            return blocked(reviewed.detail());
        }
        // Any non-ELIGIBLE, non-BLOCKED review becomes NO_CORRECTIVE_ACTION, with the review
        // attached for inspection.
        if (reviewed.status() != GeneratedQuarantinedCorrectiveReentryReviewBridge.Status.ELIGIBLE) {
            return out(Status.NO_CORRECTIVE_ACTION, reviewed.reviewIdentity(),
                    input.committed().runtimeTraceIdentity(), reviewed, reviewed.detail());
        }
        // On a rerun the recorded review must equal the fresh one. A match reports
        // ALREADY_IN_CORRECTIVE_REVIEW, and a difference is BLOCKED.
        if (input.existingReview() != null) {
            if (!input.existingReview().equals(reviewed)) {
                return blocked("existing corrective review identity mismatch");
            }
            return out(Status.ALREADY_IN_CORRECTIVE_REVIEW, reviewed.reviewIdentity(),
                    input.committed().runtimeTraceIdentity(), reviewed,
                    "exact CLOSED corrective review already exists");
        }
        return out(Status.READY_FOR_EXISTING_CORRECTIVE_REVIEW, reviewed.reviewIdentity(),
                input.committed().runtimeTraceIdentity(), reviewed,
                "existing corrective review ready; no synthesis started");
    }

    /**
     * Recomputes the quarantine commit from the commit inputs and feeds it to the corrective
     * re-entry bridge. It returns null, which review reports as unavailable, when the recomputed
     * request identity differs from the committed one.
     */
    private static final class ExistingAuthority implements CorrectiveAuthority {
        @Override public GeneratedQuarantinedCorrectiveReentryReviewBridge.Result review(Inputs i) {
            ProductiveRuntimeRegressionCommitBridge.Inputs c = i.commitInputs();
            GeneratedTrustedStrategyQuarantineCommitBridge.Result quarantine =
                    new GeneratedTrustedStrategyQuarantineCommitBridge().commit(
                    c.existingReview(), c.registration(), c.registry(), c.recapture(),
                    c.events(), c.receipts(), c.epochMs());
            if (!quarantine.requestIdentity().equals(i.committed().requestIdentity())) {
                return null;
            }
            return new GeneratedQuarantinedCorrectiveReentryReviewBridge().review(
                    quarantine, c.registration(), c.registry(), c.recapture(), c.events(),
                    i.rollback(), i.recovery());
        }
    }

    private static Result out(Status status, String id, String trace,
            GeneratedQuarantinedCorrectiveReentryReviewBridge.Result review, String detail) {
        return new Result(status, id, trace, review, false, false, false, false, detail);
    }

    /**
     * Blocked results carry empty review and trace identities.
     */
    private static Result blocked(String detail) {
        return out(Status.BLOCKED, "", "", null, detail);
    }
}
