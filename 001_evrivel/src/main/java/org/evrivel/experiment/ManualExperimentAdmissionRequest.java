/*
 * Holds one manual admission request and rejects it at construction if the request id, candidate,
 * purpose or spec identity is missing.
 */
package org.evrivel.experiment;

/** Immutable request for a manual controlled admission check. */
public record ManualExperimentAdmissionRequest(
        String requestId,
        CandidateId candidateId,
        AdmissionPurpose purpose,
        String candidateSpecIdentity) {

    public enum AdmissionPurpose {
        MANUAL_CONTROLLED_TRIAL,
        MANUAL_RETEST
    }

    public ManualExperimentAdmissionRequest {
        // The request id and spec identity are reassigned to whatever requireText returns, so the
        // stored values are that helper's output rather than the raw arguments.
        requestId = ContractValues.requireText(requestId, "requestId");
        if (candidateId == null) {
            throw new IllegalArgumentException("candidateId is required");
        }
        if (purpose == null) {
            throw new IllegalArgumentException("purpose is required");
        }
        candidateSpecIdentity =
                ContractValues.requireText(
                        candidateSpecIdentity, "candidateSpecIdentity");
    }
}
