/*
 * Runs the existing mitigation rollback for one partition only after a caller-supplied preflight
 * result is checked field by field against the live inputs. A fresh preflight over the same
 * directory must also still report READY_TO_ROLLBACK_MITIGATION, or report BLOCKED with the
 * rollback already completed. The verification verdict must be MITIGATION_REGRESSED and the route
 * ROLLBACK_MITIGATION_PREVIEW. After that the work goes to AoSelfOverheadMitigationRollback with
 * no fault, and its status is mapped into Result. The lifecycle, trust, quarantine, candidate and
 * cross-partition flags are always false.
 */
package org.evrivel.experiment;

import java.nio.file.Path;

/**
 * Converts only the exact CLOSED rollback-authority preflight into the existing
 * mitigation rollback.  It does not recompute or convert AO observer overhead
 * into workload or candidate evidence.
 */
public final class AoSelfOverheadRollbackMitigationAuthority {

    public enum Status {
        MITIGATION_ROLLED_BACK,
        ALREADY_ROLLED_BACK,
        BLOCKED
    }

    /**
     * Normalized directory shared with both the fresh preflight and the rollback delegate.
     */
    private final Path directory;

    public AoSelfOverheadRollbackMitigationAuthority(
            final Path directory) {
        if (directory == null) {
            throw new IllegalArgumentException(
                    "existing mitigation directory required");
        }
        this.directory =
                directory.toAbsolutePath().normalize();
    }

    public Result rollback(
            final RealTimeOptimizationBenchmarkLongitudinal.Key key,
            final AoSelfOverheadMitigationEffectVerification.Result verification,
            final AoSelfOverheadMitigationOutcomeRoutingPreview.Result routing,
            final AoSelfOverheadMitigationCommit.Result mitigation,
            final AoSelfOverheadMitigationCommitBoundary.Result boundary,
            final AoSelfOverheadVerifiedOutcomeAuthorityPreflight.Result preflight) {
        // The nested boundary.boundary() is checked too, because later lines read its identity.
        if (key == null || verification == null || routing == null
                || mitigation == null || boundary == null
                || boundary.boundary() == null || preflight == null) {
            return blocked(key, "complete CLOSED facts required");
        }
        // The fresh evaluation is used only for currentExact, to see whether the durable record
        // has changed since the supplied preflight was made.
        final AoSelfOverheadVerifiedOutcomeAuthorityPreflight.Result current =
                new AoSelfOverheadVerifiedOutcomeAuthorityPreflight(directory)
                        .evaluate(key, verification, routing, mitigation, boundary);
        // Rebuilds the preflight identity digest as it would be with active set to true and status
        // READY_TO_ROLLBACK_MITIGATION. A preflight taken while inactive, or with any other
        // status, cannot match.
        final String expectedAuthority = "sha256:"
                + ContractValues.sha256(key + "|"
                        + verification.identity() + "|" + routing.identity() + "|"
                        + mitigation.receiptIdentity() + "|"
                        + boundary.boundary().identity() + "|"
                        + mitigation.rollbackIdentity() + "|true|"
                        + AoSelfOverheadVerifiedOutcomeAuthorityPreflight.Status
                                .READY_TO_ROLLBACK_MITIGATION);
        // Every identity in the supplied preflight must equal the live input, and it must show the
        // mitigation active and not yet rolled back.
        final boolean exactReady = preflight.status()
                == AoSelfOverheadVerifiedOutcomeAuthorityPreflight.Status
                        .READY_TO_ROLLBACK_MITIGATION
                && expectedAuthority.equals(preflight.identity())
                && key.equals(preflight.key())
                && verification.identity().equals(
                        preflight.verificationIdentity())
                && routing.identity().equals(preflight.routingIdentity())
                && mitigation.receiptIdentity().equals(preflight.receiptIdentity())
                && boundary.boundary().identity().equals(
                        preflight.boundaryIdentity())
                && mitigation.rollbackIdentity().equals(preflight.rollbackIdentity())
                && preflight.workClass()
                        == AoSelfOverheadMitigationPreview.WorkClass.OBSERVER_BOOKKEEPING
                && preflight.mitigationCurrentlyActive()
                && !preflight.rollbackCompleted();
        // The BLOCKED branch allows a repeat call. Once a ROLLBACK_RECEIPT exists, the preflight
        // sees the mitigation as inactive, blocks, and sets rollbackCompleted, so the delegate can
        // report ALREADY_ROLLED_BACK.
        final boolean currentExact = current.status()
                == AoSelfOverheadVerifiedOutcomeAuthorityPreflight.Status
                        .READY_TO_ROLLBACK_MITIGATION
                || (current.status() == AoSelfOverheadVerifiedOutcomeAuthorityPreflight
                        .Status.BLOCKED && current.rollbackCompleted());
        if (!exactReady || !currentExact
                || verification.verdict() != AoSelfOverheadMitigationEffectVerification
                        .Verdict.MITIGATION_REGRESSED
                || routing.route() != AoSelfOverheadMitigationOutcomeRoutingPreview
                        .Route.ROLLBACK_MITIGATION_PREVIEW) {
            return blocked(key, "exact rollback readiness required");
        }
        // A new delegate is built for each call with Fault.none().
        final AoSelfOverheadMitigationRollback.Result delegated =
                new AoSelfOverheadMitigationRollback(
                        directory,
                        AoSelfOverheadMitigationRollback.Fault.none())
                        .rollback(key, mitigation);
        return switch (delegated.status()) {
            case ROLLED_BACK -> result(
                    Status.MITIGATION_ROLLED_BACK, preflight, verification,
                    mitigation, boundary, delegated,
                    "exact CLOSED rollback executed");
            case ALREADY_ROLLED_BACK -> result(
                    Status.ALREADY_ROLLED_BACK, preflight, verification,
                    mitigation, boundary, delegated,
                    "exact CLOSED rollback already complete");
            // A blocked delegate gives a result with every identity cleared; the delegate's own
            // details are not copied.
            case BLOCKED -> blocked(key, "CLOSED rollback blocked");
        };
    }

    /**
     * The authority identity comes from the supplied preflight. The rollback and neutral-state
     * identities and the neutralRestored and recoveryPending flags come from the delegate, and the
     * key comes from the mitigation.
     */
    private Result result(
            final Status s,
            final AoSelfOverheadVerifiedOutcomeAuthorityPreflight.Result p,
            final AoSelfOverheadMitigationEffectVerification.Result v,
            final AoSelfOverheadMitigationCommit.Result m,
            final AoSelfOverheadMitigationCommitBoundary.Result b,
            final AoSelfOverheadMitigationRollback.Result r,
            final String detail) {
        return new Result(
                s, p.identity(), v.identity(), m.receiptIdentity(),
                b.boundary().identity(), r.rollbackIdentity(),
                r.neutralStateIdentity(), m.key(), m.reductionFraction(),
                m.workClass(), r.neutralRestored(), r.recoveryPending(),
                false, false, false, false, false, detail);
    }

    /**
     * Clears identities, sets the fraction to zero and the work class to NONE, and keeps the
     * possibly null key.
     */
    private Result blocked(
            final RealTimeOptimizationBenchmarkLongitudinal.Key key,
            final String detail) {
        return new Result(
                Status.BLOCKED, "", "", "", "", "", "", key, 0.0,
                AoSelfOverheadMitigationPreview.WorkClass.NONE,
                false, false, false, false, false,
                false, false, detail);
    }

    public record Result(
            Status status, String authorityIdentity,
            String verificationIdentity, String mitigationReceiptIdentity,
            String boundaryIdentity, String rollbackIdentity,
            String neutralStateIdentity,
            RealTimeOptimizationBenchmarkLongitudinal.Key key,
            double reductionFraction,
            AoSelfOverheadMitigationPreview.WorkClass workClass,
            boolean neutralRestored, boolean recoveryPending,
            boolean lifecycleWrite, boolean trustWrite,
            boolean quarantineWrite, boolean candidatePromotion,
            boolean crossPartitionWrite, String detail) {}
}
