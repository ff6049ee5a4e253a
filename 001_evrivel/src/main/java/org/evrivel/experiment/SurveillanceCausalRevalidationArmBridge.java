/*
 * Arms an autonomous experiment admission from a ready causal-revalidation intent and its live
 * reservation, without ever starting the experiment. arm runs a fixed chain of gates: intent
 * readiness, live reservation, dependencies, a fresh preflight recapture, request reconstruction,
 * reservation equality, the coordinator snapshot and finally the coordinator ARM call. The first
 * gate that fails returns a Result at once. Results come from blocked before a fresh preflight
 * exists and from out after it. The Result constructor rejects any result that claims START,
 * physical, classification or lifecycle/trust/execution effects. The only state kept between calls
 * is the preflight instance.
 */
package org.evrivel.experiment;

/**
 * Consumes one exact live manual-retest lease into the existing ARM-only state.
 * START authority, physical actions and lifecycle/trust/execution authority are absent.
 */
public final class SurveillanceCausalRevalidationArmBridge {
    /**
     * Only ARMED_NOT_STARTED and ALREADY_ARMED may carry armed true; the Result constructor
     * enforces this pairing in both directions.
     */
    public enum Status {
        ARMED_NOT_STARTED,
        ALREADY_ARMED,
        NO_LIVE_RESERVATION,
        DEFERRED,
        STALE,
        BLOCKED
    }

    /**
     * The six effect flags after armed can never be true in a constructed Result, so every caller
     * sees them false.
     */
    public record Result(
            Status status,
            String intentIdentity,
            String requestIdentity,
            String candidateId,
            String registrationIdentity,
            String trustedScopeIdentity,
            String leaseSeedIdentity,
            String leaseIdentity,
            long leaseGeneration,
            String armStatus,
            String detail,
            boolean armed,
            boolean experimentStarted,
            boolean physicalApplied,
            boolean regressionClassified,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean executionWrite
    ) {
        /**
         * Null strings become empty, so the isEmpty checks below and later equals calls on these
         * components cannot hit null.
         */
        public Result {
            if (status == null) {
                throw new IllegalArgumentException("status required");
            }
            intentIdentity = text(intentIdentity);
            requestIdentity = text(requestIdentity);
            candidateId = text(candidateId);
            registrationIdentity = text(registrationIdentity);
            trustedScopeIdentity = text(trustedScopeIdentity);
            leaseSeedIdentity = text(leaseSeedIdentity);
            leaseIdentity = text(leaseIdentity);
            armStatus = text(armStatus);
            detail = text(detail);
            // A negative generation or any effect flag set throws, which guarantees that no bridge
            // result ever reports START, physical application, regression classification or an
            // authority write.
            if (leaseGeneration < 0
                    || experimentStarted
                    || physicalApplied
                    || regressionClassified
                    || lifecycleWrite
                    || trustWrite
                    || executionWrite) {
                throw new IllegalArgumentException("ARM bridge authority overflow");
            }
            // For example, Status.STALE with armed true throws, and so does ARMED_NOT_STARTED with
            // armed false.
            boolean armedStatus = status == Status.ARMED_NOT_STARTED
                    || status == Status.ALREADY_ARMED;
            if (armed != armedStatus) {
                throw new IllegalArgumentException("armed flag/status mismatch");
            }
            // An armed result needs a non-empty lease, request and candidate and a generation of
            // at least 1; unarmed results may keep generation 0, as blocked does when there is no
            // reservation.
            if (armed && (
                    leaseIdentity.isEmpty()
                            || leaseGeneration <= 0
                            || requestIdentity.isEmpty()
                            || candidateId.isEmpty()
            )) {
                throw new IllegalArgumentException("exact armed lease identity required");
            }
        }
    }

    /**
     * One preflight per bridge, reused by every arm call.
     */
    private final SurveillanceCausalRevalidationAdmissionPreflight preflight =
            new SurveillanceCausalRevalidationAdmissionPreflight();

    public Result arm(
            SurveillanceCausalRevalidationIntentBridge.Result source,
            SurveillanceCausalRevalidationReservationBridge.Result reservation,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            ExperimentCoordinator coordinator,
            FbbPhysicalStateProbe physicalProbe
    ) {
        // The intent is checked first because out dereferences source.intent() unconditionally,
        // while blocked tolerates a null source.
        if (source == null
                || source.status() != SurveillanceCausalRevalidationIntentBridge.Status.INTENT_READY
                || source.intent() == null) {
            return blocked(Status.BLOCKED, source, reservation, "exact causal revalidation intent required");
        }
        // A RESERVATION_READY status alone is not enough; the reservation object must exist and
        // reservationCreated must be true.
        if (reservation == null
                || reservation.status() != SurveillanceCausalRevalidationReservationBridge.Status.RESERVATION_READY
                || reservation.reservation() == null
                || !reservation.reservationCreated()) {
            return blocked(Status.NO_LIVE_RESERVATION, source, reservation,
                    "exact live causal-revalidation reservation required");
        }
        // Missing dependencies return before evaluate, so the preflight never receives null
        // inputs.
        if (captured == null || current == null || coordinator == null || physicalProbe == null) {
            return blocked(Status.BLOCKED, source, reservation, "fresh recapture dependencies required before ARM");
        }
        SurveillanceCausalRevalidationAdmissionPreflight.Result fresh;
        // Any runtime failure in the recapture becomes BLOCKED through blocked, because no fresh
        // result exists to report.
        try {
            fresh = preflight.evaluate(source, captured, current, coordinator, physicalProbe);
        } catch (RuntimeException failure) {
            return blocked(Status.BLOCKED, source, reservation,
                    "MANUAL_RETEST preflight recapture failed before ARM");
        }
        // A preflight DEFERRED maps to DEFERRED; every other non-ready status, or a ready status
        // without a lease seed, maps to STALE.
        if (fresh.status() != SurveillanceCausalRevalidationAdmissionPreflight.Status.READY_FOR_RESERVATION
                || fresh.leaseSeed() == null) {
            Status status = fresh.status()
                    == SurveillanceCausalRevalidationAdmissionPreflight.Status.DEFERRED
                    ? Status.DEFERRED
                    : Status.STALE;
            return out(status, source.intent(), reservation, fresh, "", false,
                    "TRUSTED retest admission changed before ARM");
        }
        AutonomousExperimentAdmissionRequest request;
        // The request is rebuilt from the intent and the freshly recaptured seed, not the reserved
        // one, so a throw here reports BLOCKED with the fresh identities.
        try {
            request = AutonomousExperimentAdmissionRequest.fromSurveillanceCausalRevalidation(
                    source.intent(),
                    fresh.leaseSeed()
            );
        } catch (RuntimeException invalid) {
            return out(Status.BLOCKED, source.intent(), reservation, fresh, "", false,
                    "fresh causal revalidation request could not be reconstructed");
        }
        // Catches drift between reservation time and now, such as a changed TRUSTED scope or
        // registration, and reports it as STALE.
        if (!sameReservation(reservation, fresh, request)) {
            return out(Status.STALE, source.intent(), reservation, fresh, "", false,
                    "request, TRUSTED scope, registration, or lease seed changed before ARM");
        }
        ExperimentCoordinator.AutonomousAdmissionSnapshot snapshot =
                coordinator.autonomousAdmissionSnapshot();
        // An absent snapshot means the coordinator holds no reservation, reported as
        // NO_LIVE_RESERVATION rather than STALE.
        if (!snapshot.present()) {
            return out(Status.NO_LIVE_RESERVATION, source.intent(), reservation, fresh, "", false,
                    "coordinator no longer owns the reserved causal-revalidation lease");
        }
        // The live lease must match the reservation on request, candidate, lease identity and
        // generation, and the intent on server session and reload epoch; for example, a reload
        // that bumps the epoch makes this STALE.
        if (!snapshot.requestIdentity().equals(reservation.requestIdentity())
                || !snapshot.candidateId().equals(reservation.candidateId())
                || !snapshot.leaseIdentity().equals(reservation.leaseIdentity())
                || snapshot.leaseGeneration() != reservation.leaseGeneration()
                || snapshot.serverSessionId() != source.intent().serverSessionId()
                || snapshot.reloadEpoch() != source.intent().reloadEpoch()) {
            return out(Status.STALE, source.intent(), reservation, fresh, "", false,
                    "live coordinator reservation no longer matches causal-revalidation provenance");
        }
        // When the lease is already armed and consumed, this returns ALREADY_ARMED with armed true
        // and skips armAutonomousAdmission, so the same lease is never consumed twice.
        if (snapshot.armed() && snapshot.leaseConsumed()) {
            return out(Status.ALREADY_ARMED, source.intent(), reservation, fresh,
                    ExperimentCoordinator.AutonomousArmStatus.ALREADY_ARMED.name(), true,
                    "same live lease is already armed; no second consumption");
        }
        // One flag set without the other is inconsistent and blocks; past this point both are
        // false.
        if (snapshot.armed() != snapshot.leaseConsumed()) {
            return out(Status.BLOCKED, source.intent(), reservation, fresh, "", false,
                    "coordinator autonomous lease has inconsistent consumption state");
        }
        ExperimentCoordinator.AutonomousArmResult armed;
        // The request pairs the reserved lease identity with the fresh seed and the intent's
        // session and epoch; the coordinator's own checks decide the status switched on below.
        try {
            armed = coordinator.armAutonomousAdmission(
                    new ExperimentCoordinator.AutonomousArmRequest(
                            request.requestIdentity(),
                            request.candidateId(),
                            reservation.leaseIdentity(),
                            fresh.leaseSeed(),
                            source.intent().serverSessionId(),
                            source.intent().reloadEpoch(),
                            request.coherentSourceIdentity(),
                            request.currentContextIdentity()
                    )
            );
        } catch (RuntimeException failure) {
            return out(Status.BLOCKED, source.intent(), reservation, fresh, "", false,
                    "coordinator ARM failed closed");
        }
        // The coordinator's answer must echo the reserved request, candidate, lease and
        // generation; a null answer reports an empty armStatus.
        if (armed == null
                || !armed.admissionRequestIdentity().equals(reservation.requestIdentity())
                || !armed.candidateId().equals(reservation.candidateId())
                || !armed.leaseIdentity().equals(reservation.leaseIdentity())
                || armed.leaseGeneration() != reservation.leaseGeneration()) {
            return out(Status.BLOCKED, source.intent(), reservation, fresh,
                    armed == null ? "" : armed.status().name(), false,
                    "ARM result identity mismatch");
        }
        // A switch expression with no default must cover every coordinator arm status, so a new
        // constant there fails compilation here until it gets a case. Coordinator refusals keep
        // the coordinator's own detail text.
        return switch (armed.status()) {
            case ARMED_NOT_STARTED -> out(Status.ARMED_NOT_STARTED, source.intent(),
                    reservation, fresh, armed.status().name(), true,
                    "single live causal-revalidation lease consumed into ARMED; START not invoked");
            case ALREADY_ARMED -> out(Status.ALREADY_ARMED, source.intent(), reservation,
                    fresh, armed.status().name(), true,
                    "same lease was already consumed; no duplicate ARM");
            case NO_PENDING_RESERVATION, EXPIRED -> out(Status.NO_LIVE_RESERVATION,
                    source.intent(), reservation, fresh, armed.status().name(), false,
                    armed.detail());
            case STALE_REVALIDATION, IDENTITY_MISMATCH -> out(Status.STALE,
                    source.intent(), reservation, fresh, armed.status().name(), false,
                    armed.detail());
        };
    }

    /**
     * Besides matching the reservation against the fresh preflight and rebuilt request, this also
     * checks that the nested reservation agrees with its wrapper on request, lease identity and
     * generation.
     */
    private static boolean sameReservation(
            SurveillanceCausalRevalidationReservationBridge.Result reservation,
            SurveillanceCausalRevalidationAdmissionPreflight.Result fresh,
            AutonomousExperimentAdmissionRequest request
    ) {
        // The candidate is compared through request.candidateId().value(), since the rebuilt
        // request carries the candidate in its own type rather than as a string.
        return reservation.intentIdentity().equals(fresh.intentIdentity())
                && reservation.requestIdentity().equals(request.requestIdentity())
                && reservation.dedupeKey().equals(request.dedupeKey())
                && reservation.candidateId().equals(request.candidateId().value())
                && reservation.registrationIdentity().equals(fresh.registrationIdentity())
                && reservation.trustedScopeIdentity().equals(fresh.trustedScopeIdentity())
                && reservation.leaseSeedIdentity().equals(fresh.leaseSeedIdentity())
                && reservation.reservation().requestIdentity().equals(request.requestIdentity())
                && reservation.reservation().leaseIdentity().equals(reservation.leaseIdentity())
                && reservation.reservation().leaseGeneration()
                == reservation.leaseGeneration();
    }

    /**
     * Used only before a fresh preflight exists, so identities come from the intent and
     * reservation, either of which may be null.
     */
    private static Result blocked(
            Status status,
            SurveillanceCausalRevalidationIntentBridge.Result source,
            SurveillanceCausalRevalidationReservationBridge.Result reservation,
            String detail
    ) {
        // With no source or intent, the intent identity and candidate fall back to empty strings.
        SurveillanceCausalRevalidationIntent intent = source == null ? null : source.intent();
        return new Result(
                status,
                intent == null ? "" : intent.identity(),
                reservation == null ? "" : reservation.requestIdentity(),
                intent == null ? "" : intent.candidateId(),
                reservation == null ? "" : reservation.registrationIdentity(),
                reservation == null ? "" : reservation.trustedScopeIdentity(),
                reservation == null ? "" : reservation.leaseSeedIdentity(),
                reservation == null ? "" : reservation.leaseIdentity(),
                reservation == null ? 0L : reservation.leaseGeneration(),
                "",
                detail,
                false,
                false,
                false,
                false,
                false,
                false,
                false
        );
    }

    /**
     * Requires non-null intent, reservation and fresh preflight. Registration, trusted scope and
     * lease seed identities come from fresh rather than the reservation, so a STALE result shows
     * the recaptured values.
     */
    private static Result out(
            Status status,
            SurveillanceCausalRevalidationIntent intent,
            SurveillanceCausalRevalidationReservationBridge.Result reservation,
            SurveillanceCausalRevalidationAdmissionPreflight.Result fresh,
            String armStatus,
            boolean armed,
            String detail
    ) {
        return new Result(
                status,
                intent.identity(),
                reservation.requestIdentity(),
                intent.candidateId(),
                fresh.registrationIdentity(),
                fresh.trustedScopeIdentity(),
                fresh.leaseSeedIdentity(),
                reservation.leaseIdentity(),
                reservation.leaseGeneration(),
                armStatus,
                detail,
                armed,
                false,
                false,
                false,
                false,
                false,
                false
        );
    }

    /**
     * Turns null into an empty string; any other value is returned unchanged.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
