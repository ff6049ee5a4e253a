/*
 * Recognises only the exact, case-sensitive candidate "fbb-pilot" and turns it into an admission
 * request for a fixed pilot candidate; any other input, null included, yields
 * UNKNOWN_COMMAND_CANDIDATE without a request.
 */
package org.evrivel.experiment;

import java.util.Map;

import org.evrivel.FriendlyByteBufPilotIntervention;

/**
 * Pure mapping of manual command candidates to admission requests; a mapped result never allows execution.
 */
public final class ManualExperimentRequestMapper {
    public enum Status {
        MAPPED,
        UNKNOWN_COMMAND_CANDIDATE
    }

    public record Result(
            Status status,
            ManualExperimentAdmissionRequest request,
            String detail) {
        public Result {
            if (status == null) throw new IllegalArgumentException("status is required");
            detail = detail == null ? "" : detail;
            // A request must be present exactly when the status is MAPPED, so MAPPED without a
            // request, or any other status with one, is rejected.
            if ((status == Status.MAPPED) != (request != null)) {
                throw new IllegalArgumentException("only MAPPED carries a request");
            }
        }

        public boolean mapped() {
            return status == Status.MAPPED;
        }

        /**
         * Always false, so even a MAPPED result grants no permission to run.
         */
        public boolean allowedToRun() {
            return false;
        }
    }

    public Result map(String commandCandidate, String requestId,
            ManualExperimentAdmissionRequest.AdmissionPurpose purpose) {
        if (!"fbb-pilot".equals(commandCandidate)) {
            return new Result(Status.UNKNOWN_COMMAND_CANDIDATE, null, "no exact manual experiment mapping");
        }
        // The spec pins the pilot cap from the intervention constant and turns varintFast off; the
        // request reuses the spec's candidate id and that id's value.
        var spec = new CandidateSpec(
                "FBB_PACK", "pilot-v1", "fixed", null, null,
                Map.of("cap", Integer.toString(FriendlyByteBufPilotIntervention.PILOT_CAP),
                        "varintFast", "false"));
        return new Result(Status.MAPPED, new ManualExperimentAdmissionRequest(
                requestId, spec.candidateId(), purpose, spec.candidateId().value()), "exact fbb-pilot mapping");
    }
}
