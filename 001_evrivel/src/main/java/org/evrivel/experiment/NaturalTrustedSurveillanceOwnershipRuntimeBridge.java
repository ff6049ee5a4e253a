/*
 * Turns committed TRUSTED receipts into live surveillance owners, reporting counts and identities
 * in a Result whose five authority flags are always false. evaluate first checks two distinct
 * ready captures from one runtime, exact wiring and an available commit capability. It then opens
 * the receipt store and the ownership definition store, both placed beside the capability's event
 * store file. For each committed receipt, up to 128, it takes the candidate through the same
 * chain: registration match, capture pair, durable reconstruction, recapture, enrollment,
 * definition, and then either revalidating a live owner or issuing a generation and acquiring one.
 * The owner registry is a field, so one instance serves every evaluate call and owners().
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** Translates receipt-backed TRUSTED authority into live current surveillance owners. */
public final class NaturalTrustedSurveillanceOwnershipRuntimeBridge {
    /** Maximum receipt entries inspected per evaluation. */
    public static final int MAX_RECEIPTS_INSPECTED = 128;

    /** Ownership handoff outcome. */
    public enum Status { LIVE_OWNERS_READY, NO_CURRENT_TRUSTED_CANDIDATE, INPUT_NOT_READY, BLOCKED }

    /** Static diagnostics with authority booleans always false. */
    public record Result(Status status, int receiptsInspected, int enrollmentCalls,
                         int definitionsCreated, int generationsIssued, int ownersAcquired,
                         int ownersAlreadyCurrent, List<String> candidateIds,
                         List<String> definitionIdentities, List<String> ownerIdentities,
                         boolean trustWrite, boolean lifecycleWrite, boolean evidenceWrite,
                         boolean schedulerInstall, boolean execution, String detail) {
        /**
         * Rejects a null status and any negative counter. Copies the three lists and turns a null
         * detail into "". Throws if any authority flag is true, so no Result can report downstream
         * authority.
         */
        public Result {
            if (status == null) throw new IllegalArgumentException("status required");
            if (receiptsInspected < 0 || enrollmentCalls < 0 || definitionsCreated < 0
                    || generationsIssued < 0 || ownersAcquired < 0 || ownersAlreadyCurrent < 0) {
                throw new IllegalArgumentException("non-negative counters required");
            }
            candidateIds = immutable(candidateIds); definitionIdentities = immutable(definitionIdentities);
            ownerIdentities = immutable(ownerIdentities); detail = detail == null ? "" : detail;
            if (trustWrite || lifecycleWrite || evidenceWrite || schedulerInstall || execution) {
                throw new IllegalArgumentException("ownership handoff cannot grant downstream authority");
            }
        }
        /**
         * Copies before wrapping, so later changes to the caller's list do not show through; a
         * null list becomes an empty one.
         */
        private static List<String> immutable(List<String> values) {
            return Collections.unmodifiableList(new ArrayList<>(values == null ? List.of() : values));
        }
    }

    /**
     * Reconstructs a durable commit, request and receipt from a receipt's request identity; used
     * once per surviving receipt.
     */
    private final DurableTrustCommitReconstructionAuthority reconstruction =
            new DurableTrustCommitReconstructionAuthority();
    private final GeneratedTrustedSurveillanceEnrollmentBridge enrollment =
            new GeneratedTrustedSurveillanceEnrollmentBridge();
    /**
     * Holds live owners between calls; evaluate looks up an existing owner here before issuing a
     * new generation.
     */
    private final SurveillanceLiveOwnerRegistry owners = new SurveillanceLiveOwnerRegistry();

    /** Enrolls committed TRUSTED receipts and acquires or revalidates their live surveillance owners. */
    public Result evaluate(GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
                           GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
                           ExperimentCoordinator coordinator, CanonicalModernExecutorWiring wiring) {
        // Rejects the same object passed as both captures, because the two snapshots must be taken
        // separately. Every failure here returns INPUT_NOT_READY with zero counters and empty
        // lists.
        if (captured == null || current == null || captured == current || coordinator == null
                || wiring == null || !wiring.exactProductiveReference()
                || !captured.ready() || !current.ready()) {
            return out(Status.INPUT_NOT_READY, 0, 0, 0, 0, 0, 0, List.of(), List.of(), List.of(),
                    "independent current generated captures and exact wiring required");
        }
        // sameRuntime compares session id, reload epoch, observed target key and canonical
        // identity; any difference means the runtime moved between the two snapshots.
        if (!sameRuntime(captured, current)) {
            return out(Status.INPUT_NOT_READY, 0, 0, 0, 0, 0, 0, List.of(), List.of(), List.of(),
                    "runtime changed between ownership captures");
        }
        // The capability supplies the event store, whose path locates both other stores, so
        // nothing can run without it.
        var capability = coordinator.productivePromotionCommitCapability();
        if (capability.status()
                != ExperimentCoordinator.ProductivePromotionCommitCapabilityStatus
                .COMMIT_CAPABILITY_AVAILABLE || capability.capability() == null) {
            return out(Status.INPUT_NOT_READY, 0, 0, 0, 0, 0, 0, List.of(), List.of(), List.of(),
                    "productive disposition authority unavailable");
        }

        CandidateDispositionEventStore events = capability.capability().eventStore();
        // The receipt file path is derived from the event store path rather than supplied
        // separately.
        TrustedCommitReceiptStore receipts = new TrustedCommitReceiptStore(
                LiveTrustCommitCoordinatorWrapper.receiptPath(events.path()));
        TrustedCommitReceiptStore.Inspection inspection = receipts.inspect();
        // Only CORRUPT stops the run, with BLOCKED; any other health, including an empty store,
        // goes on to the loop.
        if (inspection.health() == TrustedCommitReceiptStore.Health.CORRUPT) {
            return out(Status.BLOCKED, 0, 0, 0, 0, 0, 0, List.of(), List.of(), List.of(),
                    "trusted receipt authority corrupt");
        }
        // The ownership file sits beside the event file; see ownershipPath.
        SurveillanceOwnershipDefinitionStore store = new SurveillanceOwnershipDefinitionStore(
                ownershipPath(events.path()));
        SurveillanceOwnershipDefinitionStore.Inspection storeInspection = store.inspect();
        if (storeInspection.health() == SurveillanceOwnershipDefinitionStore.Health.CORRUPT) {
            return out(Status.BLOCKED, 0, 0, 0, 0, 0, 0, List.of(), List.of(), List.of(),
                    "surveillance ownership authority corrupt");
        }

        int inspected = 0; int enrollmentCalls = 0; int definitions = 0; int generations = 0;
        int acquired = 0; int already = 0;
        ArrayList<String> candidates = new ArrayList<>(); ArrayList<String> definitionsOut = new ArrayList<>();
        ArrayList<String> ownersOut = new ArrayList<>();
        // Entries are visited in the order the inspection's map gives its values.
        for (TrustedCommitReceiptStore.Entry receiptEntry : inspection.entries().values()) {
            // The cap is checked before counting, so inspected counts every entry looked at,
            // skipped or not; with 200 entries the loop stops with inspected at 128.
            if (inspected >= MAX_RECEIPTS_INSPECTED) break;
            inspected++;
            if (receiptEntry.state() != TrustedCommitReceiptStore.State.COMMITTED
                    || receiptEntry.receipt() == null) continue;
            TrustedCommitReceiptStore.Receipt receipt = receiptEntry.receipt();
            // Linear search of the current registry by registration identity; the first match
            // wins. Only schema version 2 registrations continue.
            GeneratedCandidateRegistration registration = current.registry().registrations()
                    .values().stream()
                    .filter(value -> value.registrationIdentity().equals(receipt.registrationIdentity()))
                    .findFirst().orElse(null);
            if (registration == null || registration.schemaVersion() != 2) continue;
            // Resolves a capture pair for this candidate id; later steps use exactCaptured and
            // exactCurrent instead of the outer captures.
            var exactPair = GeneralTrustedSurveillanceRuntimeResolver.pairOrSupplied(
                    captured, current, registration.candidate().candidateId().value()).orElse(null);
            if (exactPair == null) continue;
            var exactCaptured = exactPair.captured();
            var exactCurrent = exactPair.current();

            DurableTrustCommitReconstructionAuthority.Result durable = reconstruction.reconstruct(
                    receipt.requestIdentity(), events, receipts, exactCurrent.coherent());
            // Only a RECONSTRUCTED result with commit, request and receipt all present continues.
            if (durable.status() != DurableTrustCommitReconstructionAuthority.Status.RECONSTRUCTED
                    || durable.commit() == null || durable.request() == null || durable.receipt() == null) continue;
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture;
            // Enum.valueOf throws for a runtime side name with no matching constant. This, or any
            // other failure while building the recapture, skips the receipt instead of ending the
            // run.
            try {
                recapture = new GeneratedCandidateModernDecisionInputBridge.Recapture(
                        registration.registrationIdentity(), registration.candidate().candidateId().value(),
                        registration.canonicalRuntimeContext(),
                        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(registration.runtimeSide()),
                        registration.adapterSourceIdentity());
            } catch (RuntimeException invalid) { continue; }

            // Counted before the call, so enrollmentCalls counts attempts, not successful
            // enrollments.
            enrollmentCalls++;
            GeneratedTrustedSurveillanceEnrollmentBridge.Result enrolled = enrollment.enroll(
                    durable.commit(), registration, exactCurrent.registry(), recapture,
                    exactCurrent.coherent(), exactCurrent.current());
            if (enrolled.status() != GeneratedTrustedSurveillanceEnrollmentBridge.Status
                    .SURVEILLANCE_ENROLLED) continue;
            SurveillanceOwnershipContracts.OwnershipDefinition definition;
            try {
                definition = SurveillanceOwnershipContracts.OwnershipDefinition.create(
                        durable, registration);
            } catch (RuntimeException invalid) { continue; }
            // BLOCKED skips the receipt. DEFINED adds to definitions. Any other status keeps going
            // without being counted.
            SurveillanceOwnershipDefinitionStore.Result defined = store.define(
                    definition, durable, registration, exactCurrent.coherent());
            if (defined.status() == SurveillanceOwnershipDefinitionStore.Status.BLOCKED) continue;
            if (defined.status() == SurveillanceOwnershipDefinitionStore.Status.DEFINED) definitions++;

            // One bundle serves both callback validation of an existing owner and acquisition of a
            // new one.
            GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle = bundle(
                    exactCurrent, wiring, recapture);
            Optional<SurveillanceLiveOwnerRegistry.LiveOwner> active = owners.current(
                    definition.identity());
            // A current owner that passes callback validation counts as already current, and no
            // new generation is issued. A missing or failing owner falls through to issuing.
            if (active.isPresent()) {
                SurveillanceLiveOwnerRegistry.Result validation = owners.validateForCallback(
                        active.get().ownerIdentity(), bundle, store);
                if (validation.status() == SurveillanceLiveOwnerRegistry.Status.CALLBACK_VALID
                        && validation.owner() != null) {
                    already++; candidates.add(definition.candidateId());
                    definitionsOut.add(definition.identity()); ownersOut.add(validation.owner().ownerIdentity());
                    continue;
                }
            }
            // generations counts only GENERATION_ISSUED results that carry an entry.
            SurveillanceOwnershipDefinitionStore.Result issued = store.issue(
                    definition, durable, registration, exactCurrent.coherent());
            if (issued.status() != SurveillanceOwnershipDefinitionStore.Status.GENERATION_ISSUED
                    || issued.entry() == null) continue;
            generations++;
            SurveillanceLiveOwnerRegistry.Result owner = owners.acquire(
                    definition, issued.entry(), bundle, exactCaptured, exactCurrent);
            // ACQUIRED, ALREADY_ACTIVE and REPLACED_OLDER_GENERATION all count as acquired,
            // provided an owner is returned. Any other outcome leaves the receipt unreported,
            // although its generation was already counted.
            if ((owner.status() == SurveillanceLiveOwnerRegistry.Status.ACQUIRED
                    || owner.status() == SurveillanceLiveOwnerRegistry.Status.ALREADY_ACTIVE
                    || owner.status() == SurveillanceLiveOwnerRegistry.Status
                    .REPLACED_OLDER_GENERATION) && owner.owner() != null) {
                acquired++; candidates.add(definition.candidateId());
                definitionsOut.add(definition.identity()); ownersOut.add(owner.owner().ownerIdentity());
            }
        }
        // A single owner is enough for LIVE_OWNERS_READY. Otherwise the counters are still
        // reported, but with empty identity lists.
        if (!ownersOut.isEmpty()) {
            return out(Status.LIVE_OWNERS_READY, inspected, enrollmentCalls, definitions, generations,
                    acquired, already, candidates, definitionsOut, ownersOut,
                    "receipt-backed TRUSTED enrollment reached durable definition and live ownership");
        }
        return out(Status.NO_CURRENT_TRUSTED_CANDIDATE, inspected, enrollmentCalls, definitions,
                generations, acquired, already, List.of(), List.of(), List.of(),
                "no exact current TRUSTED candidate produced a live surveillance owner");
    }

    /** Exposes the live owner registry. */
    public SurveillanceLiveOwnerRegistry owners() { return owners; }

    /**
     * For example, data/events.jsonl maps to data/events.jsonl.surveillance-ownership.jsonl. A
     * path with no file name, such as a root, is rejected.
     */
    public static Path ownershipPath(Path eventPath) {
        if (eventPath == null || eventPath.getFileName() == null) {
            throw new IllegalArgumentException("event path required");
        }
        return eventPath.resolveSibling(eventPath.getFileName() + ".surveillance-ownership.jsonl");
    }

    private static GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle(
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            CanonicalModernExecutorWiring wiring,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
        // Joins session id, reload epoch, target key and canonical identity with colons; values 7,
        // 3, "t" and "c" give "7:3:t:c".
        String runtimeIdentity = current.serverSessionId() + ":" + current.reloadEpoch()
                + ":" + current.observedTargetKey() + ":"
                + current.current().canonicalIdentity();
        return new GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle(
                current.coherent(), wiring, current.registry(), current.catalog(),
                current.current(), recapture, current.serverSessionId(), current.reloadEpoch(),
                current.observedTargetKey(), runtimeIdentity);
    }

    private static boolean sameRuntime(
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture first,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture second) {
        // These are the same four parts that make up runtimeIdentity in bundle.
        return first.serverSessionId() == second.serverSessionId()
                && first.reloadEpoch() == second.reloadEpoch()
                && first.observedTargetKey().equals(second.observedTargetKey())
                && first.current().canonicalIdentity().equals(second.current().canonicalIdentity());
    }

    /**
     * Fills all five authority flags with false, so every Result built here passes the record's
     * check.
     */
    private static Result out(
        Status status, int inspected, int enrollmentCalls, int definitions, int generations,
            int acquired, int already, List<String> candidates, List<String> definitionIds,
            List<String> ownerIds, String detail) {
        return new Result(status, inspected, enrollmentCalls, definitions, generations, acquired, already,
                candidates, definitionIds, ownerIds, false, false, false, false, false, detail);
    }
}
