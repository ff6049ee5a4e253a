/*
 * Looks for committed trust receipts that belong to candidates in the current capture and passes
 * each one to surveillance enrollment. First it checks that the capture is ready, coherent and not
 * stale, and that the coordinator offers a commit capability. It then inspects the receipt store
 * that sits beside that capability's disposition event store. Each receipt goes through registry
 * lookup, exact-capture resolution, durable commit reconstruction and recapture building before
 * `GeneratedTrustedSurveillanceEnrollmentBridge.enroll` is called. The result carries stage
 * counters and the enrolled candidate and enrollment identities, with every authority flag false.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bridges the exact current generated/coherent capture to trusted surveillance enrollment.
 * It emits no observation payload and does not open/close/invalidate runtime windows.
 */
public final class NaturalTrustedSurveillanceEnrollmentRuntimeBridge {

    /**
     * Caps how many store entries one `evaluate` call visits, counting uncommitted ones too: with
     * 200 entries, only the first 128 in the map's iteration order are looked at and
     * `receiptsInspected` reports 128.
     */
    public static final int MAX_RECEIPTS_INSPECTED = 128;

    public enum Status {
        ENROLLED_CURRENT,
        NO_CURRENT_TRUSTED_CANDIDATE,
        INPUT_NOT_READY,
        BLOCKED
    }

    /**
     * As filled by `evaluate`, the counters narrow stage by stage: inspected ≥ reconstructions ≥
     * enrollmentCalls ≥ enrolled, because each stage is only reached after the one before it
     * succeeds.
     */
    public record Result(
            Status status,
            int receiptsInspected,
            int reconstructions,
            int enrollmentCalls,
            int enrolled,
            List<String> candidateIds,
            List<String> enrollmentIdentities,
            boolean receiptWrite,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean surveillanceOwnership,
            boolean schedulerInstall,
            boolean evidenceWrite,
            boolean execution,
            String detail) {
        public Result {
            if (status == null) throw new IllegalArgumentException("status required");
            if (receiptsInspected < 0 || reconstructions < 0 || enrollmentCalls < 0 || enrolled < 0) {
                throw new IllegalArgumentException("non-negative counters required");
            }
            // Defensive copies keep later changes to the caller's lists out of the result, and a
            // null list becomes empty.
            candidateIds = Collections.unmodifiableList(new ArrayList<>(candidateIds == null ? List.of() : candidateIds));
            enrollmentIdentities = Collections.unmodifiableList(
                    new ArrayList<>(enrollmentIdentities == null ? List.of() : enrollmentIdentities));
            detail = detail == null ? "" : detail;
            // A result may never claim any write, ownership, scheduling or execution authority,
            // which is why `out` passes false for all seven flags.
            if (receiptWrite || lifecycleWrite || trustWrite || surveillanceOwnership
                    || schedulerInstall || evidenceWrite || execution) {
                throw new IllegalArgumentException("read-only enrollment trigger cannot grant authority");
            }
        }
    }

    /**
     * Both collaborators are created once per bridge and reused on every `evaluate` call.
     */
    private final DurableTrustCommitReconstructionAuthority reconstruction =
            new DurableTrustCommitReconstructionAuthority();
    private final GeneratedTrustedSurveillanceEnrollmentBridge enrollment =
            new GeneratedTrustedSurveillanceEnrollmentBridge();

    public Result evaluate(
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            ExperimentCoordinator coordinator) {
        // Any missing or unready input yields INPUT_NOT_READY with zero counters, before any store
        // is touched.
        if (current == null || coordinator == null || !current.ready() || current.coherent() == null
                || !current.coherent().ready() || current.coherent().stale()) {
            return out(Status.INPUT_NOT_READY, 0, 0, 0, 0, List.of(), List.of(),
                    "current generated/coherent runtime input unavailable");
        }
        ExperimentCoordinator.ProductivePromotionCommitCapabilityResult capability =
                coordinator.productivePromotionCommitCapability();
        // Without an available commit capability there is no event store from which to locate
        // receipts, so evaluation stops here.
        if (capability.status() != ExperimentCoordinator.ProductivePromotionCommitCapabilityStatus
                .COMMIT_CAPABILITY_AVAILABLE || capability.capability() == null) {
            return out(Status.INPUT_NOT_READY, 0, 0, 0, 0, List.of(), List.of(),
                    "productive disposition authority unavailable");
        }
        CandidateDispositionEventStore events = capability.capability().eventStore();
        // The receipt file location is derived from the disposition event store path, so both
        // stores belong to the same productive authority.
        TrustedCommitReceiptStore receipts = new TrustedCommitReceiptStore(
                LiveTrustCommitCoordinatorWrapper.receiptPath(events.path()));
        TrustedCommitReceiptStore.Inspection inspection;
        // An inspection failure turns into BLOCKED with the exception message rather than
        // propagating to the caller.
        try {
            inspection = receipts.inspect();
        } catch (RuntimeException failure) {
            return out(Status.BLOCKED, 0, 0, 0, 0, List.of(), List.of(),
                    "trusted receipt inspection unavailable: " + failure.getMessage());
        }
        // Only CORRUPT health blocks; any other health value lets the entries be walked.
        if (inspection.health() == TrustedCommitReceiptStore.Health.CORRUPT) {
            return out(Status.BLOCKED, 0, 0, 0, 0, List.of(), List.of(), "trusted receipt authority corrupt");
        }
        int inspected = 0;
        int reconstructed = 0;
        int calls = 0;
        ArrayList<String> candidates = new ArrayList<>();
        ArrayList<String> enrollments = new ArrayList<>();
        for (TrustedCommitReceiptStore.Entry entry : inspection.entries().values()) {
            if (inspected >= MAX_RECEIPTS_INSPECTED) break;
            inspected++;
            // Only COMMITTED entries that carry a receipt can be reconstructed; all others still
            // count toward `inspected`.
            if (entry.state() != TrustedCommitReceiptStore.State.COMMITTED || entry.receipt() == null) continue;
            TrustedCommitReceiptStore.Receipt receipt = entry.receipt();
            // Linear scan of the registry for the registration whose identity the receipt names;
            // the first match wins.
            GeneratedCandidateRegistration registration = current.registry().registrations().values().stream()
                    .filter(value -> value.registrationIdentity().equals(receipt.registrationIdentity()))
                    .findFirst().orElse(null);
            // Registrations without schema version 2 are skipped, since the later recapture uses
            // its runtime-side and adapter fields.
            if (registration == null || registration.schemaVersion() != 2) continue;
            // Resolves the capture for this particular candidate; reconstruction and enrollment
            // below use that capture, not the supplied `current`.
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture exactCurrent =
                    GeneralTrustedSurveillanceRuntimeResolver.exactOrSupplied(
                            current, registration.candidate().candidateId().value()).orElse(null);
            if (exactCurrent == null) continue;
            DurableTrustCommitReconstructionAuthority.Result durable = reconstruction.reconstruct(
                    receipt.requestIdentity(), events, receipts, exactCurrent.coherent());
            if (durable.status() != DurableTrustCommitReconstructionAuthority.Status.RECONSTRUCTED
                    || durable.commit() == null) continue;
            // Counted on successful reconstruction even if the recapture or enrollment below then
            // fails.
            reconstructed++;
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture;
            // `valueOf` throws when the stored runtime side names no enum constant; such a
            // registration is skipped silently instead of blocking the whole run.
            try {
                recapture = new GeneratedCandidateModernDecisionInputBridge.Recapture(
                        registration.registrationIdentity(),
                        registration.candidate().candidateId().value(),
                        registration.canonicalRuntimeContext(),
                        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(registration.runtimeSide()),
                        registration.adapterSourceIdentity());
            } catch (RuntimeException invalid) {
                continue;
            }
            // Counts attempts, so `enrollmentCalls` minus `enrolled` is the number of enroll calls
            // that returned another status.
            calls++;
            GeneratedTrustedSurveillanceEnrollmentBridge.Result result = enrollment.enroll(
                    durable.commit(), registration, exactCurrent.registry(), recapture,
                    exactCurrent.coherent(), exactCurrent.current());
            if (result.status()
                    != GeneratedTrustedSurveillanceEnrollmentBridge.Status.SURVEILLANCE_ENROLLED) {
                continue;
            }
            candidates.add(result.candidateId());
            enrollments.add(result.enrollmentIdentity());
        }
        // `candidates` and `enrollments` grow together, so index i of one pairs with index i of
        // the other, and `enrolled` equals their size.
        if (!candidates.isEmpty()) {
            return out(Status.ENROLLED_CURRENT, inspected, reconstructed, calls, candidates.size(),
                    candidates, enrollments, "current receipt-backed TRUSTED candidates reached existing surveillance enrollment");
        }
        return out(Status.NO_CURRENT_TRUSTED_CANDIDATE, inspected, reconstructed, calls, 0,
                List.of(), List.of(), "no exact current receipt-backed TRUSTED candidate enrolled");
    }

    /**
     * Single construction point for results, so every returned result is built with all authority
     * flags false.
     */
    private static Result out(
            Status status, int inspected, int reconstructed, int calls, int enrolled,
            List<String> candidates, List<String> enrollments, String detail) {
        return new Result(status, inspected, reconstructed, calls, enrolled,
                candidates, enrollments, false, false, false, false, false, false, false, detail);
    }
}
