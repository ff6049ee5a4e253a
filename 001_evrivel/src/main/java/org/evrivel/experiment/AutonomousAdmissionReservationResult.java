/*
 * Describes the outcome of one reservation attempt with its identities, lease generation and
 * receipt hash. The constructor turns null optional strings into empty ones and copies
 * policyReasons. It also rejects a negative generation and makes sure that only ALLOW_RESERVED
 * carries a lease identity.
 */
package org.evrivel.experiment;

import java.util.List;

/** Typed reservation outcome; never itself executes a run. */
public record AutonomousAdmissionReservationResult(AutonomousAdmissionReservationResult.Status status, String reason,
        String requestIdentity, String dedupeKey, String candidateId, String leaseIdentity,
        long leaseGeneration, String receiptHash, List<String> policyReasons, String detail) {

    public enum Status {
        ALLOW_RESERVED, DEFERRED, BLOCKED, DUPLICATE_SUPPRESSED, STALE_SELECTION,
        CONTEXT_MISMATCH, SESSION_MISMATCH, EXPIRED, CANCELLED, RESERVATION_CONFLICT,
        PERSISTENCE_FAILED
    }

    public AutonomousAdmissionReservationResult {
        if (status == null) throw new IllegalArgumentException("status required");
        reason = ContractValues.requireText(reason, "reason");
        requestIdentity = requestIdentity == null ? "" : requestIdentity;
        dedupeKey = dedupeKey == null ? "" : dedupeKey;
        candidateId = candidateId == null ? "" : candidateId;
        leaseIdentity = leaseIdentity == null ? "" : leaseIdentity;
        receiptHash = receiptHash == null ? "" : receiptHash;
        policyReasons = List.copyOf(policyReasons == null ? List.of() : policyReasons);
        detail = detail == null ? "" : detail;
        if (leaseGeneration < 0L) throw new IllegalArgumentException("negative lease generation");
        // ALLOW_RESERVED requires a non-empty leaseIdentity, and every other status requires an
        // empty one; the receipt store relies on this when it rebuilds a result from a lease seed.
        if ((status == Status.ALLOW_RESERVED) != !leaseIdentity.isEmpty())
            throw new IllegalArgumentException("only ALLOW_RESERVED carries a live lease identity");
    }

    /**
     * Both return false in every case, so holding this result never grants a run.
     */
    public boolean allowedToRun() { return false; }
    public boolean armed() { return false; }
}
