/*
 * Reserves one causal-retest admission with the experiment coordinator, and only after the earlier
 * approval is shown to still hold. reserve first checks that the intent-bridge result and the
 * approved preflight agree. It then runs the preflight again on the supplied captures and requires
 * every approval field to be unchanged. Next it builds the admission request, asks the coordinator
 * to reserve it, checks that the reply names that same request, and maps the coordinator's status
 * onto this bridge's Status. Every outcome goes through blocked (before a request exists) or out
 * (after). The Result constructor rejects any combination that would claim authority the bridge
 * does not hold.
 */
package org.evrivel.experiment;

import java.io.IOException;

/**
 * Binds one approved causal-retest admission plan to the durable coordinator. Callers supply a
 * fresh recapture so the lease seed, request identity, and receipt commit as one coordinator
 * decision. Only a live coordinator reservation yields {@link Status#RESERVATION_READY}.
 */
public final class SurveillanceCausalRevalidationReservationBridge {
    /**
     * Outcomes of reserve: BLOCKED covers missing inputs and failures, STALE means the approval or
     * runtime binding changed, DEFERRED means the same attempt may succeed later, and
     * REPLAY_SUPPRESSED means the coordinator had already decided this request.
     */
    public enum Status {
        RESERVATION_READY,
        REPLAY_SUPPRESSED,
        DEFERRED,
        STALE,
        BLOCKED
    }

    /**
     * Outcome of one reserve call. Results built before a request exists leave the request,
     * dedupe, lease, receipt and policy-evidence fields empty and the generation at 0.
     */
    public record Result(Status status,
                         String intentIdentity,
                         String requestIdentity,
                         String dedupeKey,
                         String candidateId,
                         String registrationIdentity,
                         String trustedScopeIdentity,
                         String leaseSeedIdentity,
                         String leaseIdentity,
                         long leaseGeneration,
                         String receiptHash,
                         String policyEvidenceIdentity,
                         AutonomousAdmissionReservationResult reservation,
                         String detail,
                         boolean reservationCreated,
                         boolean armed,
                         boolean experimentStarted,
                         boolean regressionClassified,
                         boolean lifecycleWrite,
                         boolean trustWrite,
                         boolean executionWrite) {
        /**
         * Null strings become empty strings, so later checks such as leaseIdentity.isEmpty() and
         * equals() cannot meet a null.
         */
        public Result {
            if (status == null) throw new IllegalArgumentException("status required");
            intentIdentity = text(intentIdentity);
            requestIdentity = text(requestIdentity);
            dedupeKey = text(dedupeKey);
            candidateId = text(candidateId);
            registrationIdentity = text(registrationIdentity);
            trustedScopeIdentity = text(trustedScopeIdentity);
            leaseSeedIdentity = text(leaseSeedIdentity);
            leaseIdentity = text(leaseIdentity);
            receiptHash = text(receiptHash);
            policyEvidenceIdentity = text(policyEvidenceIdentity);
            detail = text(detail);
            // Any Result carrying a negative generation, or any of the six arming, start,
            // classification or write flags set to true, is rejected. So every Result that gets
            // built has those flags false.
            if (leaseGeneration < 0 || armed || experimentStarted || regressionClassified
                    || lifecycleWrite || trustWrite || executionWrite) {
                throw new IllegalArgumentException("reservation bridge authority overflow");
            }
            // Ties the two ways of saying a reservation was made: READY with created=false throws,
            // and so does STALE with created=true.
            if ((status == Status.RESERVATION_READY) != reservationCreated) {
                throw new IllegalArgumentException(
                        "only RESERVATION_READY creates a reservation");
            }
            // A READY result must mirror an ALLOW_RESERVED reservation exactly. For example, a
            // leaseGeneration of 3 against a reservation generation of 4 throws, and so do a
            // generation of 0 and an empty lease identity.
            if (status == Status.RESERVATION_READY
                    && (reservation == null
                    || reservation.status() != AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED
                    || leaseIdentity.isEmpty()
                    || leaseGeneration <= 0
                    || !leaseIdentity.equals(reservation.leaseIdentity())
                    || leaseGeneration != reservation.leaseGeneration())) {
                throw new IllegalArgumentException("exact live reservation required");
            }
        }
    }

    /**
     * One preflight instance serves every reserve call; each call evaluates it again against that
     * call's own captures.
     */
    private final SurveillanceCausalRevalidationAdmissionPreflight preflight =
            new SurveillanceCausalRevalidationAdmissionPreflight();

    public Result reserve(SurveillanceCausalRevalidationIntentBridge.Result source,
                          SurveillanceCausalRevalidationAdmissionPreflight.Result approved,
                          GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
                          GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
                          ExperimentCoordinator coordinator,
                          FbbPhysicalStateProbe physicalProbe,
                          long ttlNanos) {
        // Without an INTENT_READY intent and an approval there is nothing to bind, so the intent
        // fields are filled only from what exists.
        if (source == null
                || source.status() != SurveillanceCausalRevalidationIntentBridge.Status.INTENT_READY
                || source.intent() == null
                || approved == null) {
            return blocked(Status.BLOCKED, source, approved,
                    "exact causal intent and approved preflight required");
        }
        // The approval must be ready, carry a lease seed, and name this intent. An approval that
        // was only DEFERRED stays DEFERRED; any other mismatch is BLOCKED.
        if (approved.status()
                != SurveillanceCausalRevalidationAdmissionPreflight.Status.READY_FOR_RESERVATION
                || approved.leaseSeed() == null
                || !approved.intentIdentity().equals(source.intent().identity())) {
            Status status = approved.status()
                    == SurveillanceCausalRevalidationAdmissionPreflight.Status.DEFERRED
                    ? Status.DEFERRED : Status.BLOCKED;
            return blocked(status, source, approved,
                    "preflight has no current reservation authority");
        }
        // The coordinator needs a positive lease lifetime, and the recheck needs both captures and
        // the probe.
        if (captured == null || current == null || coordinator == null
                || physicalProbe == null || ttlNanos <= 0L) {
            return blocked(Status.BLOCKED, source, approved,
                    "fresh recapture dependencies and positive TTL required");
        }
        SurveillanceCausalRevalidationAdmissionPreflight.Result fresh;
        try {
            // Runs the preflight again so that the coordinator acts on current state rather than
            // on the state seen at approval. A runtime failure here ends the call as BLOCKED.
            fresh = preflight.evaluate(source, captured, current, coordinator, physicalProbe);
        } catch (RuntimeException failure) {
            return blocked(Status.BLOCKED, source, approved,
                    "admission preflight recapture failed");
        }
        // Here a non-ready recheck counts as STALE rather than BLOCKED, because the approval did
        // exist and the state has since changed. DEFERRED still passes through as DEFERRED.
        if (fresh.status()
                != SurveillanceCausalRevalidationAdmissionPreflight.Status.READY_FOR_RESERVATION
                || fresh.leaseSeed() == null) {
            return blocked(fresh.status()
                            == SurveillanceCausalRevalidationAdmissionPreflight.Status.DEFERRED
                            ? Status.DEFERRED : Status.STALE,
                    source, approved,
                    "causal retest admission changed before durable reservation");
        }
        // Even a ready recheck counts as STALE if any approved field differs, so a reservation
        // never rests on an approval that was not the one reviewed.
        if (!sameApproval(approved, fresh)) {
            return blocked(Status.STALE, source, approved,
                    "intent, TRUSTED scope, registration, policy, or lease seed changed before "
                            + "reservation");
        }
        SurveillanceCausalRevalidationIntent intent = source.intent();
        AutonomousExperimentAdmissionRequest request;
        try {
            // The request is built from the fresh lease seed; sameApproval has just shown it
            // equals the approved one.
            request = AutonomousExperimentAdmissionRequest.fromSurveillanceCausalRevalidation(
                    intent, fresh.leaseSeed());
        } catch (RuntimeException invalid) {
            return blocked(Status.BLOCKED, source, approved,
                    "exact causal revalidation admission request could not be constructed");
        }
        // Evidence is derived from the fresh preflight, so it hashes exactly the fields that
        // sameApproval compared.
        String policyEvidence = policyEvidenceIdentity(intent, fresh);
        AutonomousAdmissionReservationResult reserved;
        try {
            // IOException is caught along with runtime failures, so a failed durable write ends as
            // BLOCKED instead of escaping the method.
            reserved = coordinator.reserveAutonomousAdmission(request,
                    fresh.leaseSeed(),
                    intent.serverSessionId(),
                    intent.reloadEpoch(),
                    ttlNanos,
                    fresh.admissionDecision(),
                    fresh.admissionReasons(),
                    policyEvidence);
        } catch (IOException | RuntimeException failure) {
            // The request identity and dedupe key are still reported, but the lease fields stay
            // empty because there is no reservation.
            return out(Status.BLOCKED, intent, fresh, request, null, policyEvidence,
                    "durable coordinator reservation failed", false);
        }
        // Rejects a reply that names a different request, dedupe key or candidate, so a reply
        // meant for another request is never reported as this one.
        if (reserved == null
                || !reserved.requestIdentity().equals(request.requestIdentity())
                || !reserved.dedupeKey().equals(request.dedupeKey())
                || !reserved.candidateId().equals(request.candidateId().value())) {
            return out(Status.BLOCKED, intent, fresh, request, reserved, policyEvidence,
                    "reservation result identity mismatch", false);
        }
        // The switch expression has no default branch, so every coordinator status must be mapped
        // explicitly here. Only ALLOW_RESERVED sets created=true, which the Result constructor
        // requires for RESERVATION_READY.
        return switch (reserved.status()) {
            case ALLOW_RESERVED -> out(Status.RESERVATION_READY, intent, fresh, request, reserved,
                    policyEvidence,
                    "durable receipt committed and exactly one live causal-revalidation lease "
                            + "reserved", true);
            case DUPLICATE_SUPPRESSED -> out(Status.REPLAY_SUPPRESSED, intent, fresh, request,
                    reserved, policyEvidence,
                    "same causal revalidation request was already durably decided; no second "
                            + "lease", false);
            case DEFERRED, RESERVATION_CONFLICT -> out(Status.DEFERRED, intent, fresh, request,
                    reserved, policyEvidence,
                    "coordinator could not publish a live lease now", false);
            case STALE_SELECTION, CONTEXT_MISMATCH, SESSION_MISMATCH -> out(Status.STALE, intent,
                    fresh, request, reserved, policyEvidence,
                    "runtime or request binding changed at reservation commit", false);
            // The coordinator's own detail is passed through; a null detail becomes an empty
            // string in Result.
            case BLOCKED, PERSISTENCE_FAILED, EXPIRED, CANCELLED -> out(Status.BLOCKED, intent,
                    fresh, request, reserved, policyEvidence, reserved.detail(), false);
        };
    }

    /**
     * Compares the identities, the lease seed itself, the decision and the ordered reason list. A
     * change to any one of them makes the approval stale.
     */
    private static boolean sameApproval(
            SurveillanceCausalRevalidationAdmissionPreflight.Result first,
            SurveillanceCausalRevalidationAdmissionPreflight.Result fresh) {
        return first.intentIdentity().equals(fresh.intentIdentity())
                && first.candidateId().equals(fresh.candidateId())
                && first.registrationIdentity().equals(fresh.registrationIdentity())
                && first.trustedScopeIdentity().equals(fresh.trustedScopeIdentity())
                && first.leaseSeedIdentity().equals(fresh.leaseSeedIdentity())
                && first.leaseSeed().equals(fresh.leaseSeed())
                && first.admissionDecision().equals(fresh.admissionDecision())
                && first.admissionReasons().equals(fresh.admissionReasons());
    }

    /**
     * Builds a versioned, labelled text of the intent, registration, trusted scope, lease seed,
     * decision and reasons, then hashes it.
     */
    private static String policyEvidenceIdentity(SurveillanceCausalRevalidationIntent intent,
                                                 SurveillanceCausalRevalidationAdmissionPreflight.Result preflight) {
        StringBuilder canonical = new StringBuilder("surveillance-causal-reservation-policy-v1|");
        ContractValues.appendCanonical(canonical, "intent", intent.identity());
        ContractValues.appendCanonical(canonical, "registration",
                preflight.registrationIdentity());
        ContractValues.appendCanonical(canonical, "trustedScope",
                preflight.trustedScopeIdentity());
        ContractValues.appendCanonical(canonical, "leaseSeed", preflight.leaseSeedIdentity());
        ContractValues.appendCanonical(canonical, "decision", preflight.admissionDecision());
        // Each reason is labelled with its position, so reasons [a, b] and [b, a] give different
        // evidence identities.
        for (int i = 0; i < preflight.admissionReasons().size(); i++) {
            ContractValues.appendCanonical(canonical, "reason." + i,
                    preflight.admissionReasons().get(i));
        }
        return "sha256:" + ContractValues.sha256(canonical.toString());
    }

    /**
     * Used before any request exists. A null source or approval leaves the matching fields empty
     * instead of throwing, so even the first guard can report what it received.
     */
    private static Result blocked(Status status,
                                  SurveillanceCausalRevalidationIntentBridge.Result source,
                                  SurveillanceCausalRevalidationAdmissionPreflight.Result approved,
                                  String detail) {
        SurveillanceCausalRevalidationIntent intent = source == null ? null : source.intent();
        return new Result(status,
                intent == null ? "" : intent.identity(),
                "", "",
                intent == null ? "" : intent.candidateId(),
                approved == null ? "" : approved.registrationIdentity(),
                approved == null ? "" : approved.trustedScopeIdentity(),
                approved == null ? "" : approved.leaseSeedIdentity(),
                "", 0, "", "", null, detail,
                false, false, false, false, false, false, false);
    }

    /**
     * Used once a request exists: intent and preflight must be non-null here, while a null request
     * or reservation yields empty strings and generation 0.
     */
    private static Result out(Status status,
                              SurveillanceCausalRevalidationIntent intent,
                              SurveillanceCausalRevalidationAdmissionPreflight.Result preflight,
                              AutonomousExperimentAdmissionRequest request,
                              AutonomousAdmissionReservationResult reservation,
                              String policyEvidence,
                              String detail,
                              boolean created) {
        return new Result(status, intent.identity(),
                request == null ? "" : request.requestIdentity(),
                request == null ? "" : request.dedupeKey(),
                intent.candidateId(),
                preflight.registrationIdentity(),
                preflight.trustedScopeIdentity(),
                preflight.leaseSeedIdentity(),
                reservation == null ? "" : reservation.leaseIdentity(),
                reservation == null ? 0 : reservation.leaseGeneration(),
                reservation == null ? "" : reservation.receiptHash(),
                policyEvidence, reservation, detail, created,
                false, false, false, false, false, false);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
