/*
 * Holds the result of CausalOutcomeConsumer.consume: a status, a record that is present exactly
 * when the status is ACCEPTED_RECORD, and a detail that is never null. The compact constructor
 * enforces the status-and-record pairing, so accepted() and a non-empty acceptedRecord() always
 * agree.
 */
package org.evrivel.experiment;

import java.util.Optional;

public record CausalOutcomeConsumptionResult(
        Status status,
        CausalLearningRecord record,
        String detail) {
    public enum Status {
        ACCEPTED_RECORD,
        REJECTED_INVALID,
        REJECTED_IDENTITY_MISMATCH,
        REJECTED_ELIGIBILITY_MISMATCH,
        REJECTED_EVIDENCE_MISMATCH
    }

    public CausalOutcomeConsumptionResult {
        if (status == null) throw new IllegalArgumentException("status is required");
        detail = detail == null ? "" : detail;
        if (status == Status.ACCEPTED_RECORD && record == null) {
            throw new IllegalArgumentException("accepted result requires a record");
        }
        if (status != Status.ACCEPTED_RECORD && record != null) {
            throw new IllegalArgumentException("rejected result must not contain a record");
        }
    }

    public boolean accepted() {
        return status == Status.ACCEPTED_RECORD;
    }

    public Optional<CausalLearningRecord> acceptedRecord() {
        return Optional.ofNullable(record);
    }
}
