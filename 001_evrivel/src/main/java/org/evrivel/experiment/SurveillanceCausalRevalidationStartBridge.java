/*
 * Drives one START of a surveillance causal-revalidation experiment by checking every earlier
 * stage result against freshly recaptured state before the experiment coordinator is asked to
 * start. start() runs a fixed chain: intent provenance, the exact candidate pair, a repeat-START
 * shortcut, reservation and ARM matching, a fresh admission preflight, a rebuilt admission
 * request, the coordinator's live ARM snapshot, the current registration and catalog entry, and a
 * frozen experiment context. The binding's implementation key then picks one of two execution
 * authorities, and its capability goes to the matching coordinator start method. Every exit builds
 * a Result through blocked() or out(). The key and Result of the last successful start are kept,
 * so a repeated call returns ALREADY_STARTED instead of starting again.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.Objects;

/**
 * One-shot START driver for the causal-revalidation lifecycle.
 *
 * <p>Every START first recaptures the exact generated candidate, registration and physical binding,
 * reconstructs the admission request, and requires the live coordinator ARM to bind to that request.
 * The FriendlyByteBuf pilot binding consumes a trusted causal-revalidation execution capability;
 * other generated-driver candidates use the separate physical-capability executor. The bridge itself
 * reports no physical application, regression classification, lifecycle update or trust write.
 */
public final class SurveillanceCausalRevalidationStartBridge {
    /**
     * Outcomes of start(). The Result constructor lets only STARTED and ALREADY_STARTED carry
     * experimentStarted true, and it requires those two statuses to carry it.
     */
    public enum Status {
        STARTED, ALREADY_STARTED, NO_ARMED_CAPABILITY, STALE, EXECUTOR_UNAVAILABLE,
        START_REJECTED, FAILED_SAFE, BLOCKED
    }

    /**
     * Immutable outcome of one start() call. Identity fields hold empty strings rather than null
     * when a stage was never reached, and the four authority flags after experimentStarted can
     * never be true.
     */
    public record Result(
            Status status,
            String intentIdentity,
            String requestIdentity,
            String candidateId,
            String registrationIdentity,
            String trustedScopeIdentity,
            String leaseIdentity,
            long leaseGeneration,
            String executionCapabilityIdentity,
            String experimentId,
            String coordinatorStartStatus,
            String detail,
            boolean experimentStarted,
            boolean physicalApplied,
            boolean regressionClassified,
            boolean lifecycleWrite,
            boolean trustWrite) {
        public Result {
            Objects.requireNonNull(status, "status");
            intentIdentity = text(intentIdentity);
            requestIdentity = text(requestIdentity);
            candidateId = text(candidateId);
            registrationIdentity = text(registrationIdentity);
            trustedScopeIdentity = text(trustedScopeIdentity);
            leaseIdentity = text(leaseIdentity);
            executionCapabilityIdentity = text(executionCapabilityIdentity);
            experimentId = text(experimentId);
            coordinatorStartStatus = text(coordinatorStartStatus);
            detail = text(detail);
            // Rejects any result that claims a physical application, a classification, a lifecycle
            // write or a trust write, and any negative lease generation. Zero stays legal, because
            // blocked results without a reservation carry generation 0.
            if (leaseGeneration < 0L || physicalApplied || regressionClassified || lifecycleWrite || trustWrite) {
                throw new IllegalArgumentException("START bridge authority overflow");
            }
            boolean startedStatus = status == Status.STARTED || status == Status.ALREADY_STARTED;
            if (experimentStarted != startedStatus) {
                throw new IllegalArgumentException("experimentStarted/status mismatch");
            }
            // A started result must name every run identity and have a lease generation of at
            // least 1. The execution capability identity and the coordinator status may still be
            // empty.
            if (experimentStarted && (intentIdentity.isEmpty() || requestIdentity.isEmpty()
                    || candidateId.isEmpty() || registrationIdentity.isEmpty()
                    || trustedScopeIdentity.isEmpty() || leaseIdentity.isEmpty()
                    || leaseGeneration <= 0L || experimentId.isEmpty())) {
                throw new IllegalArgumentException("exact started causal-revalidation identity required");
            }
        }
    }

    /**
     * A new preflight runs on every call, so admission is always recomputed from the captures
     * given to that call rather than reused.
     */
    private final SurveillanceCausalRevalidationAdmissionPreflight preflight =
            new SurveillanceCausalRevalidationAdmissionPreflight();
    /**
     * Authorizes only the FriendlyByteBuf pilot binding; all other implementation keys go to the
     * generated authority below.
     */
    private final FbbTrustedCausalRevalidationExecutionAuthority executionAuthority =
            new FbbTrustedCausalRevalidationExecutionAuthority();
    private final GeneratedPhysicalCapabilityExecutionAuthority generatedExecutionAuthority =
            new GeneratedPhysicalCapabilityExecutionAuthority();
    /**
     * Key of the last call that actually started. It stays empty until the first successful START,
     * which is why the replay check also requires it to be non-empty.
     */
    private String lastStartedKey = "";
    /**
     * Result of that start. Its identities are copied into later ALREADY_STARTED answers.
     */
    private Result lastStarted;

    /** Recaptures every prerequisite; one exact intent and live ARM can consume at most one lease START. */
    public synchronized Result start(
            SurveillanceCausalRevalidationIntentBridge.Result source,
            SurveillanceCausalRevalidationReservationBridge.Result reservation,
            SurveillanceCausalRevalidationArmBridge.Result armed,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            ExperimentCoordinator coordinator,
            FbbPhysicalStateProbe physicalProbe,
            GeneratedCandidateExperimentalExecutionBoundary.ContextFactory contextFactory,
            DeterministicExperimentSources sources,
            DeterministicExperimentConfig config,
            Path journalPath) {
        // Only a source in INTENT_READY with a non-null intent, plus non-null reservation and ARM
        // results, can go further. blocked() tolerates a null source or reservation at this point.
        if (source == null || source.status() != SurveillanceCausalRevalidationIntentBridge.Status.INTENT_READY
                || source.intent() == null || reservation == null || armed == null) {
            return blocked(Status.BLOCKED, source, reservation,
                    "exact causal revalidation provenance required");
        }
        var intent = source.intent();
        // Resolves the exact captured/current pair for the intent's candidate, starting from the
        // supplied captures. When no pair is found the target counts as STALE.
        var exactPair = GeneralTrustedSurveillanceRuntimeResolver
                .pairOrSupplied(captured, current, intent.candidateId()).orElse(null);
        if (exactPair == null) {
            return blocked(Status.STALE, source, reservation,
                    "exact trusted target is not currently observable at START");
        }
        // From here on the resolved pair replaces the arguments, so every later check and the
        // preflight see the same two captures.
        captured = exactPair.captured();
        current = exactPair.current();
        // A factory resolved for this candidate wins. The caller's contextFactory is used only
        // when the resolver has none.
        var exactFactory = GeneralTrustedSurveillanceRuntimeResolver
                .contextFactory(intent.candidateId()).orElse(contextFactory);
        // For example, intent identity "i", request "r", lease "l" and generation 4 give the key
        // "i|r|l|4".
        String startKey = startKey(intent, reservation);
        // This check runs before the reservation, ARM and dependency checks. A repeat with the
        // same key returns the stored identities with started true and coordinator status STARTED,
        // without calling the coordinator again.
        if (!lastStartedKey.isEmpty() && lastStartedKey.equals(startKey) && lastStarted != null) {
            return new Result(Status.ALREADY_STARTED, lastStarted.intentIdentity(),
                    lastStarted.requestIdentity(), lastStarted.candidateId(), lastStarted.registrationIdentity(),
                    lastStarted.trustedScopeIdentity(), lastStarted.leaseIdentity(), lastStarted.leaseGeneration(),
                    lastStarted.executionCapabilityIdentity(), lastStarted.experimentId(),
                    ExperimentCoordinator.AutonomousStartStatus.STARTED.name(),
                    "same surveillance causal-revalidation START already consumed; no replay",
                    true, false, false, false, false);
        }
        // The reservation must be RESERVATION_READY, must hold a reservation object and must
        // report that it was created.
        if (reservation.status() != SurveillanceCausalRevalidationReservationBridge.Status.RESERVATION_READY
                || reservation.reservation() == null || !reservation.reservationCreated()) {
            return blocked(Status.NO_ARMED_CAPABILITY, source, reservation,
                    "live causal-revalidation reservation required before START");
        }
        // The ARM must be armed, in ARMED_NOT_STARTED or ALREADY_ARMED, and must name the same
        // intent, request, lease identity and lease generation as the reservation. An older or
        // newer generation of the same lease is refused.
        if (!armed.armed()
                || (armed.status() != SurveillanceCausalRevalidationArmBridge.Status.ARMED_NOT_STARTED
                        && armed.status() != SurveillanceCausalRevalidationArmBridge.Status.ALREADY_ARMED)
                || !armed.intentIdentity().equals(intent.identity())
                || !armed.requestIdentity().equals(reservation.requestIdentity())
                || !armed.leaseIdentity().equals(reservation.leaseIdentity())
                || armed.leaseGeneration() != reservation.leaseGeneration()) {
            return blocked(Status.NO_ARMED_CAPABILITY, source, reservation,
                    "exact single-use ARMED causal-revalidation capability required");
        }
        // contextFactory must be non-null here even when the resolver supplied its own factory
        // above.
        if (captured == null || current == null || coordinator == null || physicalProbe == null
                || contextFactory == null || sources == null || config == null || journalPath == null) {
            return blocked(Status.BLOCKED, source, reservation,
                    "fresh START dependencies required");
        }

        SurveillanceCausalRevalidationAdmissionPreflight.Result fresh;
        try {
            // Any runtime failure while recapturing becomes BLOCKED instead of reaching the
            // caller.
            fresh = preflight.evaluate(source, captured, current, coordinator, physicalProbe);
        } catch (RuntimeException failure) {
            return blocked(Status.BLOCKED, source, reservation,
                    "MANUAL_RETEST preflight recapture failed immediately before START");
        }
        // DEFERRED maps to START_REJECTED, and every other non-ready status, or a missing lease
        // seed, maps to STALE. From here on failures go through out(), which reads intent,
        // reservation and fresh without null checks.
        if (fresh.status() != SurveillanceCausalRevalidationAdmissionPreflight.Status.READY_FOR_RESERVATION
                || fresh.leaseSeed() == null) {
            return out(fresh.status() == SurveillanceCausalRevalidationAdmissionPreflight.Status.DEFERRED
                    ? Status.START_REJECTED : Status.STALE, intent, reservation, fresh,
                    "", "", "", false, "fresh TRUSTED admission no longer authorizes causal revalidation");
        }
        AutonomousExperimentAdmissionRequest request;
        try {
            // Rebuilds the admission request from the intent and the fresh lease seed, so the
            // comparisons below test today's request and not a stored copy.
            request = AutonomousExperimentAdmissionRequest.fromSurveillanceCausalRevalidation(
                    intent, fresh.leaseSeed());
        } catch (RuntimeException invalid) {
            return out(Status.BLOCKED, intent, reservation, fresh,
                    "", "", "", false,
                    "fresh causal-revalidation admission request could not be reconstructed");
        }
        // Any difference in request, dedupe key, candidate, registration, trusted scope, lease
        // seed or lease between the earlier stages and the fresh state makes the start STALE.
        if (!sameReservationAndArm(reservation, armed, fresh, request)) {
            return out(Status.STALE, intent, reservation, fresh,
                    "", "", "", false,
                    "request, TRUSTED scope, registration, lease seed, or ARM changed before START");
        }

        // The coordinator must still hold an admission that is present, armed and has its lease
        // consumed. Otherwise no capability exists to start with.
        var snapshot = coordinator.autonomousAdmissionSnapshot();
        if (!snapshot.present() || !snapshot.armed() || !snapshot.leaseConsumed()) {
            return out(Status.NO_ARMED_CAPABILITY, intent, reservation, fresh,
                    "", "", "", false,
                    "coordinator no longer owns the exact ARMED lease");
        }
        // Besides the request, candidate and lease, the server session and reload epoch must equal
        // the intent's. A session or epoch change since the intent was made counts as STALE.
        if (!snapshot.requestIdentity().equals(request.requestIdentity())
                || !snapshot.candidateId().equals(intent.candidateId())
                || !snapshot.leaseIdentity().equals(reservation.leaseIdentity())
                || snapshot.leaseGeneration() != reservation.leaseGeneration()
                || snapshot.serverSessionId() != intent.serverSessionId()
                || snapshot.reloadEpoch() != intent.reloadEpoch()) {
            return out(Status.STALE, intent, reservation, fresh,
                    "", "", "", false,
                    "live coordinator ARM no longer matches causal-revalidation provenance");
        }

        // The registration is looked up by the intent's candidate, and the catalog entry by the
        // registration's own candidate id. Its identity must still equal the one the fresh
        // preflight saw.
        var registration = current.registry().registrations().get(intent.candidateId());
        var entry = registration == null ? null : current.catalog()
                .find(registration.candidate().candidateId()).orElse(null);
        if (registration == null || entry == null
                || !registration.registrationIdentity().equals(fresh.registrationIdentity())) {
            return out(Status.STALE, intent, reservation, fresh,
                    "", "", "", false,
                    "current registration/catalog changed immediately before START");
        }
        // For lease generation 7 this gives "surveillance-causal-revalidation-7-" followed by the
        // first 16 characters of the SHA-256 value of the intent identity. The same intent and
        // generation therefore always yield the same id.
        String experimentId = "surveillance-causal-revalidation-"
                + reservation.leaseGeneration() + "-"
                + ContractValues.sha256(intent.identity()).substring(0, 16);
        ExperimentContext context;
        try {
            // Uses the resolved factory, so the context is built for the registered candidate
            // under this experiment id.
            context = exactFactory.create(experimentId, registration.candidate());
        } catch (RuntimeException invalid) {
            return out(Status.BLOCKED, intent, reservation, fresh,
                    "", experimentId, "", false,
                    "frozen causal-revalidation experiment context could not be created");
        }
        // The frozen context must describe the same candidate and the same target and group keys
        // as the catalog entry's target compatibility.
        if (!context.candidate().candidateId().equals(registration.candidate().candidateId())
                || !context.target().targetKey().equals(entry.targetCompatibility().targetKey())
                || !context.target().groupKey().equals(entry.targetCompatibility().groupKey())) {
            return out(Status.STALE, intent, reservation, fresh,
                    "", experimentId, "", false,
                    "frozen START context no longer matches exact trusted target");
        }
        var binding = registration.strategySpec().binding();
        ExperimentCoordinator.AutonomousStartRequest startRequest;
        try {
            // Combines the rebuilt request's identities, the reserved lease, the intent's session
            // and epoch, and the binding's implementation key and physical vector. A constructor
            // failure becomes BLOCKED.
            startRequest = new ExperimentCoordinator.AutonomousStartRequest(
                    request.requestIdentity(), registration.candidate().candidateId(),
                    reservation.leaseIdentity(), reservation.leaseGeneration(),
                    request.coherentSourceIdentity(), request.currentContextIdentity(),
                    intent.serverSessionId(), intent.reloadEpoch(),
                    binding.implementationKey(), binding.physicalVector());
        } catch (RuntimeException invalid) {
            return out(Status.BLOCKED, intent, reservation, fresh,
                    "", experimentId, "", false,
                    "exact physical START request could not be constructed");
        }
        ExperimentCoordinator.AutonomousStartResult started;
        String executionCapabilityIdentity;
        // The FriendlyByteBuf pilot binding runs through the trusted causal-revalidation executor.
        if ("org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
                .equals(binding.implementationKey())) {
            // The FBB authority gets every stage result plus the start request. A status other
            // than AUTHORIZED, or a missing capability, returns EXECUTOR_UNAVAILABLE with the
            // authority's detail.
            var execution = executionAuthority.authorize(source, fresh, armed, registration, entry,
                    startRequest);
            if (execution.status() != FbbTrustedCausalRevalidationExecutionAuthority.Status.AUTHORIZED
                    || execution.capability() == null) {
                return out(Status.EXECUTOR_UNAVAILABLE, intent, reservation, fresh,
                        "", experimentId, "", false, execution.detail());
            }
            // The identity is recorded before the coordinator call, so a FAILED_SAFE result still
            // reports which capability was used.
            executionCapabilityIdentity = execution.capability().capabilityIdentity();
            try {
                started = coordinator.startAuthorizedTrustedCausalRevalidationExperiment(
                        execution.capability(), startRequest, context, sources, config, journalPath);
            } catch (RuntimeException failure) {
                return out(Status.FAILED_SAFE, intent, reservation, fresh,
                        executionCapabilityIdentity, experimentId, "", false,
                        "coordinator FBB causal-revalidation START failed closed");
            }
        } else {
            // Other bindings are authorized against the registration, the catalog entry, the start
            // request and the coordinator's physical driver descriptors.
            var execution = generatedExecutionAuthority.authorize(registration, entry, startRequest,
                    coordinator.physicalDriverDescriptors());
            if (execution.status() != GeneratedPhysicalCapabilityExecutionAuthority.Status.AUTHORIZED
                    || execution.capability() == null) {
                return out(Status.EXECUTOR_UNAVAILABLE, intent, reservation, fresh,
                        "", experimentId, "", false, execution.detail());
            }
            // For this authority the reported identity comes from authorityIdentity() rather than
            // capabilityIdentity().
            executionCapabilityIdentity = execution.capability().authorityIdentity();
            try {
                started = coordinator.startAuthorizedGeneratedPhysicalCapabilityExperiment(
                        execution.capability(), startRequest, context, sources, config, journalPath);
            } catch (RuntimeException failure) {
                return out(Status.FAILED_SAFE, intent, reservation, fresh,
                        executionCapabilityIdentity, experimentId, "", false,
                        "coordinator generated-driver causal-revalidation START failed closed");
            }
        }
        // The coordinator's result must echo the intent's candidate and the computed experiment
        // id. Otherwise the start is BLOCKED, and the coordinator status name is kept when a
        // result exists.
        if (started == null || !started.candidateId().equals(intent.candidateId())
                || !started.experimentId().equals(experimentId)) {
            return out(Status.BLOCKED, intent, reservation, fresh,
                    executionCapabilityIdentity, experimentId,
                    started == null ? "" : started.status().name(), false,
                    "START result identity mismatch");
        }
        // Exhaustive switch with no default, so each coordinator status must be mapped here.
        // Identity mismatch and stale revalidation both become STALE.
        Status status = switch (started.status()) {
            case STARTED -> Status.STARTED;
            case NO_ARMED_CAPABILITY -> Status.NO_ARMED_CAPABILITY;
            case STALE_REVALIDATION, IDENTITY_MISMATCH -> Status.STALE;
            case EXECUTOR_UNAVAILABLE -> Status.EXECUTOR_UNAVAILABLE;
            case START_REJECTED -> Status.START_REJECTED;
            case FAILED_SAFE -> Status.FAILED_SAFE;
        };
        // The started flag comes from the coordinator. The Result constructor throws if that flag
        // disagrees with the mapped status.
        var result = out(status, intent, reservation, fresh,
                executionCapabilityIdentity,
                experimentId, started.status().name(), started.started(), started.detail());
        // Only a real start is remembered. A rejected or failed attempt leaves the previous key in
        // place, so the same inputs can try again.
        if (started.started()) {
            lastStartedKey = startKey;
            lastStarted = result;
        }
        return result;
    }

    /**
     * Compares the reservation and ARM results with the fresh preflight and the rebuilt request,
     * field by field. The ARM's lease is checked against the reservation, not against the request.
     */
    private static boolean sameReservationAndArm(
            SurveillanceCausalRevalidationReservationBridge.Result reservation,
            SurveillanceCausalRevalidationArmBridge.Result arm,
            SurveillanceCausalRevalidationAdmissionPreflight.Result fresh,
            AutonomousExperimentAdmissionRequest request) {
        return reservation.intentIdentity().equals(fresh.intentIdentity())
                && reservation.requestIdentity().equals(request.requestIdentity())
                && reservation.dedupeKey().equals(request.dedupeKey())
                && reservation.candidateId().equals(request.candidateId().value())
                && reservation.registrationIdentity().equals(fresh.registrationIdentity())
                && reservation.trustedScopeIdentity().equals(fresh.trustedScopeIdentity())
                && reservation.leaseSeedIdentity().equals(fresh.leaseSeedIdentity())
                && arm.intentIdentity().equals(fresh.intentIdentity())
                && arm.requestIdentity().equals(request.requestIdentity())
                && arm.registrationIdentity().equals(fresh.registrationIdentity())
                && arm.trustedScopeIdentity().equals(fresh.trustedScopeIdentity())
                && arm.leaseSeedIdentity().equals(fresh.leaseSeedIdentity())
                && arm.leaseIdentity().equals(reservation.leaseIdentity())
                && arm.leaseGeneration() == reservation.leaseGeneration();
    }

    /**
     * Joins intent identity, request identity, lease identity and lease generation with "|" to
     * form the single-use START key.
     */
    private static String startKey(
            SurveillanceCausalRevalidationIntent intent,
            SurveillanceCausalRevalidationReservationBridge.Result reservation) {
        return intent.identity() + "|" + reservation.requestIdentity()
                + "|" + reservation.leaseIdentity() + "|" + reservation.leaseGeneration();
    }

    /**
     * Null-tolerant result for exits before a fresh preflight exists. Missing parts become empty
     * strings and generation 0. Capability, experiment id and coordinator status stay empty, and
     * started is false.
     */
    private static Result blocked(
            Status status,
            SurveillanceCausalRevalidationIntentBridge.Result source,
            SurveillanceCausalRevalidationReservationBridge.Result reservation,
            String detail) {
        var intent = source == null ? null : source.intent();
        return new Result(status, intent == null ? "" : intent.identity(),
                reservation == null ? "" : reservation.requestIdentity(),
                intent == null ? "" : intent.candidateId(),
                reservation == null ? "" : reservation.registrationIdentity(),
                reservation == null ? "" : reservation.trustedScopeIdentity(),
                reservation == null ? "" : reservation.leaseIdentity(),
                reservation == null ? 0L : reservation.leaseGeneration(),
                "", "", "", detail, false, false, false, false, false);
    }

    /**
     * Result for exits after the preflight. Registration and trusted scope come from the fresh
     * preflight rather than the reservation, and the four authority flags are always false.
     */
    private static Result out(
            Status status,
            SurveillanceCausalRevalidationIntent intent,
            SurveillanceCausalRevalidationReservationBridge.Result reservation,
            SurveillanceCausalRevalidationAdmissionPreflight.Result fresh,
            String capabilityIdentity,
            String experimentId,
            String coordinatorStatus,
            boolean started,
            String detail) {
        return new Result(status, intent.identity(), reservation.requestIdentity(),
                intent.candidateId(), fresh.registrationIdentity(), fresh.trustedScopeIdentity(),
                reservation.leaseIdentity(), reservation.leaseGeneration(),
                capabilityIdentity, experimentId, coordinatorStatus, detail,
                started, false, false, false, false);
    }

    /**
     * Normalizes null to the empty string, so Result fields never hold null and the isEmpty checks
     * in the constructor are valid.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
