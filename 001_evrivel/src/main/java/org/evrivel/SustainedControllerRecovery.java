/*
 * Rebuilds a runtime controller from a durable journal entry at startup, and writes to hardware
 * only when the policy allows a fresh activation. recover checks the journal, the current intent
 * and the live MODERN owner binding against one another, and fails closed on any gap or mismatch.
 * It then builds a controller and restores the journal revision. Revocation states go to
 * reconstructRevocation, which compares a fresh inspection with the rollback baseline. Other
 * states are validated, inspected and compared with the expected vector. Every rejection goes
 * through failed, so a FAILED_CLOSED result never carries a controller.
 */
package org.evrivel;

import java.util.Objects;
import java.util.Optional;

/**
 * Reconciles a durable controller journal after startup without treating the
 * journal as permission to reapply a physical vector. Exact sustained state can
 * be reconstructed read-only; revocations are reconstructed only to revoking or
 * baseline-verified handoff state, never to presumed sustained state.
 */
final class SustainedControllerRecovery {
    /**
     * Matters only when a fresh inspection differs from the journal's expected vector. Matching
     * vectors are reconstructed the same way under both values, and the revocation path never
     * reads the policy.
     */
    enum Policy {
        /** Reject a physical mismatch without any write. */
        FAIL_CLOSED,
        /** For an exact current bound journal, attempt a complete validated FBB activation. */
        ALLOW_FRESH_OPERATION
    }

    /**
     * The three RECONSTRUCTED values are always built with zero physical writes; only
     * FRESH_OPERATION_COMPLETED reports the controller's own write count.
     */
    enum Status {
        RECONSTRUCTED_EXACT_NO_WRITE,
        RECONSTRUCTED_REVOCATION_NO_WRITE,
        RECONSTRUCTED_HANDOFF_NO_WRITE,
        FRESH_OPERATION_COMPLETED,
        FAILED_CLOSED
    }

    record Result(Status status, Optional<SustainedRuntimeController> controller,
                  long physicalWrites, String detail) {
        /**
         * A null detail becomes "", and a negative write count is rejected. A FAILED_CLOSED result
         * holding a controller is refused, so a caller can rely on the controller being empty
         * whenever recovery failed.
         */
        Result {
            status = Objects.requireNonNull(status, "status");
            controller = Objects.requireNonNull(controller, "controller");
            detail = detail == null ? "" : detail;
            if (physicalWrites < 0) throw new IllegalArgumentException("negative write count");
            if (status == Status.FAILED_CLOSED && controller.isPresent()) {
                throw new IllegalArgumentException("failed recovery cannot expose controller");
            }
        }
    }

    private SustainedControllerRecovery() {}

    /**
     * Null arguments throw NullPointerException. Mismatches return a FAILED_CLOSED result rather
     * than throwing, and intervalNs is passed unchanged to the new controller.
     */
    static Result recover(SustainedControllerJournal.Recovery recovered,
            Optional<SustainedActivationIntent> currentIntent,
            SustainedRuntimeController.OwnerView owner,
            SustainedRuntimeController.SemanticVerifier semantic,
            SustainedRuntimeController.CompatibilityVerifier compatibility,
            SustainedRuntimeController.PhysicalAccess physical,
            SustainedRuntimeController.JournalSink journal,
            long intervalNs,
            Policy policy) {
        Objects.requireNonNull(recovered, "recovered");
        Objects.requireNonNull(currentIntent, "currentIntent");
        Objects.requireNonNull(owner, "ownerView");
        Objects.requireNonNull(semantic, "semanticVerifier");
        Objects.requireNonNull(compatibility, "compatibilityVerifier");
        Objects.requireNonNull(physical, "physical");
        Objects.requireNonNull(journal, "journal");
        Objects.requireNonNull(policy, "policy");
        // The journal is checked before the current intent, so an invalid journal is reported with
        // its integrity value even when no intent exists.
        if (recovered.integrity() != SustainedControllerJournal.Integrity.VALID
                || recovered.entry().isEmpty()) {
            return failed("journal unavailable or invalid: " + recovered.integrity());
        }
        if (currentIntent.isEmpty()) return failed("current sustained intent is absent");
        SustainedControllerJournal.Entry entry = recovered.entry().orElseThrow();
        SustainedActivationIntent intent = currentIntent.orElseThrow();
        // Only VALIDATING, APPLYING, VERIFYING and SUSTAINED (forward path) or REVOKING,
        // ROLLING_BACK and HANDOFF_PENDING (revocation path) get past here; any other state fails
        // closed.
        if (!(recoverableState(entry.state()) || revocationState(entry.state()))) {
            return failed("journal state is terminal/non-reconstructable: " + entry.state());
        }
        // All three checks must hold: the journal binding exactly binds the current intent, the
        // intent expects the journaled owner generation, and the intent's vector equals the
        // journaled expected vector. Any single mismatch is treated as a stale journal.
        if (!entry.binding().exactlyBinds(intent)
                || intent.expectedOwnerGeneration() != entry.binding().ownerGeneration()
                || !intent.vector().equals(entry.expectedVector())) {
            return failed("stale journal identity/generation/vector");
        }

        SustainedOwnerBinding currentBinding;
        // Catching Throwable turns any failure from the owner view, errors included, into a failed
        // result. A null Optional is treated the same as an empty binding.
        try {
            OperationalOwnershipBoundary.Owner owned = owner.owner();
            Optional<SustainedOwnerBinding> maybeBinding = owner.binding();
            if (owned != OperationalOwnershipBoundary.Owner.MODERN
                    || maybeBinding == null || maybeBinding.isEmpty()) {
                return failed("exact MODERN owner binding is absent");
            }
            currentBinding = maybeBinding.orElseThrow();
        } catch (Throwable failure) {
            return failed("owner inspection failed");
        }
        // Full record equality also compares mechanism, owner generation and transition id, which
        // exactlyBinds does not check. A journal from an earlier ownership transition of the same
        // intent is therefore still stale.
        if (!entry.binding().equals(currentBinding)) {
            return failed("stale journal owner generation/binding");
        }

        // The journal's binding is passed here; it equals currentBinding by the check above. The
        // journaled revision is restored before any mark or activate call below.
        SustainedRuntimeController recovered0 = new SustainedRuntimeController(
                owner, intent, entry.binding(), entry.rollbackBaseline(),
                semantic, compatibility, physical, journal, intervalNs);
        recovered0.restoreJournalRevision(entry.revision());
        // Revocation states branch off before full validation and never reach activate, whatever
        // the policy.
        if (revocationState(entry.state())) {
            return reconstructRevocation(entry, recovered0);
        }

        SustainedRuntimeController.RevocationReason invalid =
                recovered0.validateForReconstruction();
        // Any reason other than NONE stops recovery, and that reason is named in the detail.
        if (invalid != SustainedRuntimeController.RevocationReason.NONE) {
            return failed("fresh reconstruction validation failed: " + invalid);
        }
        PhysicalVectorSpec observed = recovered0.inspectForReconstruction();
        // A null inspection counts as a failed read, not as a vector mismatch.
        if (observed == null) return failed("fresh physical inspection failed");
        // On an exact match the journal must still accept the sustained mark. The result reports
        // zero writes under either policy.
        if (entry.expectedVector().equals(observed)) {
            if (!recovered0.markReconstructedSustained(observed)) {
                return failed("journal rejected exact sustained reconstruction");
            }
            return new Result(Status.RECONSTRUCTED_EXACT_NO_WRITE,
                    Optional.of(recovered0), 0,
                    "fresh validation and exact inspection reconstructed sustained state");
        }
        // Under FAIL_CLOSED a differing vector ends here without any write, and the journaled
        // APPLY step is not replayed.
        if (policy != Policy.ALLOW_FRESH_OPERATION) {
            return failed("physical vector differs; journal APPLY was not replayed");
        }
        SustainedRuntimeController.OperationResult activation = recovered0.activate();
        // Success needs both a COMPLETED status and a controller left in SUSTAINED. A completed
        // call that leaves any other state still fails closed.
        if (activation.status() != SustainedRuntimeController.OperationStatus.COMPLETED
                || recovered0.state() != SustainedRuntimeController.State.SUSTAINED) {
            return failed("fresh operation failed; journal APPLY was not replayed");
        }
        // The reconstruction is counted only after a successful fresh activation.
        recovered0.countReconstruction();
        return new Result(Status.FRESH_OPERATION_COMPLETED,
                Optional.of(recovered0), recovered0.physicalWriteCount(),
                "fresh validated operation completed independently of journal transition");
    }

    /**
     * Forward-path states, from validation through sustained, that may be rebuilt as sustained.
     */
    private static boolean recoverableState(SustainedRuntimeController.State state) {
        return state == SustainedRuntimeController.State.VALIDATING
                || state == SustainedRuntimeController.State.APPLYING
                || state == SustainedRuntimeController.State.VERIFYING
                || state == SustainedRuntimeController.State.SUSTAINED;
    }

    /**
     * States where the journal recorded a revocation in progress; these are rebuilt only as
     * revoking or handoff.
     */
    private static boolean revocationState(SustainedRuntimeController.State state) {
        return state == SustainedRuntimeController.State.REVOKING
                || state == SustainedRuntimeController.State.ROLLING_BACK
                || state == SustainedRuntimeController.State.HANDOFF_PENDING;
    }

    /**
     * Uses owner-only validation rather than full validation, then compares a fresh inspection
     * with the rollback baseline vector, not the expected vector. A match becomes a handoff;
     * anything else becomes revoking. Both paths report zero writes and leave any rollback to the
     * caller.
     */
    private static Result reconstructRevocation(SustainedControllerJournal.Entry entry,
                                                SustainedRuntimeController controller) {
        SustainedRuntimeController.RevocationReason owner =
                controller.validateOwnerForReconstruction();
        if (owner != SustainedRuntimeController.RevocationReason.NONE) {
            return failed("fresh rollback owner validation failed: " + owner);
        }
        PhysicalVectorSpec observed = controller.inspectForReconstruction();
        if (observed == null) return failed("fresh rollback physical inspection failed");
        if (entry.rollbackBaseline().vector().equals(observed)) {
            if (!controller.markReconstructedHandoff(observed)) {
                return failed("journal rejected handoff reconstruction");
            }
            return new Result(Status.RECONSTRUCTED_HANDOFF_NO_WRITE,
                    Optional.of(controller), 0,
                    "baseline already exact; handoff reconstructed without rollback replay");
        }
        // A journal entry whose reason is NONE is given STARTUP_RECONSTRUCTION_FAILURE instead, so
        // the reason passed to markReconstructedRevoking is never NONE.
        SustainedRuntimeController.RevocationReason reason =
                entry.revocationReason() == SustainedRuntimeController.RevocationReason.NONE
                ? SustainedRuntimeController.RevocationReason.STARTUP_RECONSTRUCTION_FAILURE
                : entry.revocationReason();
        if (!controller.markReconstructedRevoking(observed, reason)) {
            return failed("journal rejected revocation reconstruction");
        }
        return new Result(Status.RECONSTRUCTED_REVOCATION_NO_WRITE,
                Optional.of(controller), 0,
                "revocation reconstructed after fresh inspection; explicit rollback required");
    }

    /**
     * The single failure constructor: no controller, zero writes, and the given detail.
     */
    private static Result failed(String detail) {
        return new Result(Status.FAILED_CLOSED, Optional.empty(), 0, detail);
    }
}
