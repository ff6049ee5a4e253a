/*
 * Arms one pending reservation replay using only durable state. arm accepts a replay classified as
 * REPLAY_OF_EXISTING_RESERVATION together with a parent receipt hash. It loads the provenance and
 * lease-seed attachments for that hash, checks that they agree, and joins the static provenance
 * with the ARM binding. It then passes the complete provenance and lease seed to the arm step and
 * maps the status that step returns. Loading, joining and arming are injectable seams through the
 * package-private constructor; the public constructor wires them to the receipt store, the
 * ownership contract and a new GeneratedPendingReservationArmBridge. IO and runtime failures
 * become BLOCKED results.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Validates one already-live pending replay against its durable parent provenance
 * and lease seed, joins the ARM provenance, then delegates ARM.
 * It never synthesizes reservations.
 */
public final class DurableReservationReplayArmBridge {
    public enum Status {
        ARM_DELEGATED,
        ALREADY_ARMED,
        STALE_OR_RELEASED,
        BLOCKED
    }

    public record Inputs(
            ReservationReplayClassificationContract.Result replay,
            String parentReceiptHash,
            AutonomousAdmissionReceiptStore store,
            ReservationProvenanceFactOwnershipContract.ArmBinding binding,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            ExperimentCoordinator coordinator
    ) {}

    public record ArmHandoff(
            GeneratedPendingReservationArmBridge bridge,
            GeneratedPendingReservationArmBridge.Result result
    ) {}

    /**
     * Built only through out, which always sets syntheticReservation, reserved, renewed, applied,
     * experimentStarted and all three write flags to false.
     */
    public record Result(
            Status status,
            boolean closedFreshnessUsed,
            boolean durableSeedUsed,
            boolean syntheticReservation,
            boolean reserved,
            boolean renewed,
            boolean armed,
            boolean applied,
            boolean experimentStarted,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean evidenceWrite,
            ReservationProvenanceFactOwnershipContract.ReservationStaticProvenance staticProvenanceHandoff,
            ArmHandoff handoff,
            String detail
    ) {}

    /**
     * The three seams let arm be exercised with fake loading, joining and arming while keeping the
     * same order of checks.
     */
    interface Loader { Durable load(Inputs inputs) throws IOException; }
    interface Joiner {
        ReservationProvenanceFactOwnershipContract.Result join(
                ReservationProvenanceFactOwnershipContract.ReservationStaticProvenance staticProvenance,
                ReservationProvenanceFactOwnershipContract.ArmBinding binding);
    }
    interface Arm {
        ArmHandoff arm(
                GeneratedCandidateArmBoundary.ReservationProvenance provenance,
                ManualExperimentAdmissionPolicy.LeaseSeed leaseSeed,
                Inputs inputs);
    }

    private final Loader loader;
    private final Joiner joiner;
    private final Arm arm;

    public DurableReservationReplayArmBridge() {
        // The default loader reads both attachments by the same parent receipt hash, and arm
        // checks afterwards that they really belong to it.
        this(inputs -> new Durable(
                inputs.store().staticProvenance(inputs.parentReceiptHash()),
                inputs.store().leaseSeed(inputs.parentReceiptHash())
        ), (staticProvenance, binding) ->
                new ReservationProvenanceFactOwnershipContract()
                        .join(staticProvenance, binding),
                (provenance, seed, inputs) -> {
                    // A new bridge is created per call and returned in the handoff, so the caller
                    // holds the instance that performed the arming.
                    GeneratedPendingReservationArmBridge bridge =
                            new GeneratedPendingReservationArmBridge();
                    GeneratedPendingReservationArmBridge.Result result = bridge.armReplay(
                            provenance,
                            seed,
                            inputs.binding().binding(),
                            inputs.current(),
                            inputs.recapture(),
                            inputs.coordinator());
                    return new ArmHandoff(bridge, result);
                });
    }

    DurableReservationReplayArmBridge(Loader loader, Joiner joiner, Arm arm) {
        this.loader = loader;
        this.joiner = joiner;
        this.arm = arm;
    }

    public Result arm(Inputs inputs) {
        // Already-armed and stale replays are answered before any parent hash is required or any
        // durable state is read.
        if (inputs == null || inputs.replay() == null) return blocked("exact replay required");
        if (inputs.replay().status() == ReservationReplayClassificationContract.Status.REPLAY_ALREADY_ARMED) {
            return out(Status.ALREADY_ARMED, false, false, false, null, null, "already armed without live handoff");
        }
        if (inputs.replay().status() == ReservationReplayClassificationContract.Status.REPLAY_STALE_OR_RELEASED) {
            return out(Status.STALE_OR_RELEASED, false, false, false, null, null, "stale or released");
        }
        if (inputs.replay().status()
                != ReservationReplayClassificationContract.Status.REPLAY_OF_EXISTING_RESERVATION
                || inputs.parentReceiptHash() == null || inputs.parentReceiptHash().isBlank()) {
            return blocked("live replay required");
        }
        try {
            Durable durable = loader.load(inputs);
            // Both attachments must name the input hash and agree on request, candidate, lease
            // identity and lease generation; for example, a seed at lease generation 2 against
            // provenance at generation 3 blocks. A null field raises an exception that is caught
            // below as BLOCKED.
            if (durable == null || durable.provenance() == null || durable.seed() == null
                    || !inputs.parentReceiptHash().equals(durable.provenance().parentReceiptHash())
                    || !inputs.parentReceiptHash().equals(durable.seed().parentReceiptHash())
                    || !durable.provenance().requestIdentity().equals(durable.seed().requestIdentity())
                    || !durable.provenance().candidateId().equals(durable.seed().candidateId())
                    || !durable.provenance().leaseIdentity().equals(durable.seed().leaseIdentity())
                    || durable.provenance().leaseGeneration() != durable.seed().leaseGeneration()) {
                return blocked("durable attachment mismatch");
            }
            ReservationProvenanceFactOwnershipContract.ReservationStaticProvenance staticProvenance =
                    durable.provenance().staticProvenance();
            ReservationProvenanceFactOwnershipContract.Result joined =
                    joiner.join(staticProvenance, inputs.binding());
            // Only a join that reports complete provenance and actually carries it may proceed to
            // arming.
            if (joined == null
                    || joined.status()
                            != ReservationProvenanceFactOwnershipContract.Status.ARM_COMPLETE_PROVENANCE
                    || joined.complete() == null) return blocked("ARM provenance join blocked");

            ArmHandoff handoff = arm.arm(joined.complete(), durable.seed().seed(), inputs);
            if (handoff == null || handoff.bridge() == null || handoff.result() == null)
                return blocked("ARM unavailable");
            GeneratedPendingReservationArmBridge.Result delegated = handoff.result();
            // The static provenance and the handoff are returned only for armed outcomes. The four
            // terminal statuses map to STALE_OR_RELEASED without a handoff, and any other
            // delegated status blocks with the delegate's detail.
            return switch (delegated.status()) {
                case ARMED_NOT_STARTED -> out(Status.ARM_DELEGATED, true, true, delegated.armed(),
                        staticProvenance, handoff, delegated.detail());
                case ALREADY_ARMED -> out(Status.ALREADY_ARMED, true, true, delegated.armed(),
                        staticProvenance, handoff, delegated.detail());
                case EXPIRED, CANCELLED, NO_RESERVATION, STALE_DISCARDED ->
                        out(Status.STALE_OR_RELEASED, true, true, false, null, null, delegated.detail());
                default -> blocked(delegated.detail());
            };
        } catch (IOException | RuntimeException e) {
            return blocked("durable replay unavailable");
        }
    }

    /**
     * closedFreshnessUsed and durableSeedUsed are true only on paths reached after the durable
     * attachments were loaded and checked.
     */
    private static Result out(
            Status status,
            boolean closedFreshnessUsed,
            boolean durableSeedUsed,
            boolean armed,
            ReservationProvenanceFactOwnershipContract.ReservationStaticProvenance staticProvenance,
            ArmHandoff handoff,
            String detail
    ) {
        return new Result(status, closedFreshnessUsed, durableSeedUsed, false, false, false,
                armed, false, false, false, false, false, staticProvenance, handoff, detail);
    }

    private static Result blocked(String detail) {
        return out(Status.BLOCKED, false, false, false, null, null, detail);
    }

    /**
     * Pairs the two durable attachments read for one parent receipt hash.
     */
    record Durable(
            AdmissionLogRecordEnvelope.ProvenanceAttachment provenance,
            AdmissionLogRecordEnvelope.LeaseSeedAttachment seed) {}
}
