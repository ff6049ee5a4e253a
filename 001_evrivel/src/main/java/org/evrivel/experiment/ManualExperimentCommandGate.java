/*
 * Sits between admission evaluation and lease arming: it calls the admission supplier and, only
 * for an allowed decision that carries a lease seed, passes the seed to the arming callback and
 * returns its result unchanged. A null decision, a BLOCK or DEFER outcome, a missing seed, or any
 * throwable from evaluation or arming becomes a rejected result instead.
 */
package org.evrivel.experiment;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Thin command-path boundary between admission evaluation and lease arming.
 *
 * <p>A successful permit is immediately handed to the caller's arming callback; any failure
 * while evaluating or arming is reported as a rejected admission.
 */
public final class ManualExperimentCommandGate {
    public ExperimentCoordinator.ManualArmResult arm(
            Supplier<ManualExperimentAdmissionPolicy.Decision> admission,
            Function<ManualExperimentAdmissionPolicy.LeaseSeed, ExperimentCoordinator.ManualArmResult>
                    armAction) {
        // Missing inputs throw before the try block, so they reach the caller rather than becoming
        // a rejected result.
        if (admission == null || armAction == null) {
            throw new IllegalArgumentException("gate inputs required");
        }
        try {
            ManualExperimentAdmissionPolicy.Decision decision = admission.get();
            if (decision == null) {
                return rejected(
                        ExperimentCoordinator.ManualArmStatus.REJECTED_ADMISSION_FAILURE,
                        "admission evaluation unavailable");
            }
            if (!decision.allowed()) {
                // Every non-allowed decision that is not BLOCK is reported as DEFER.
                ExperimentCoordinator.ManualArmStatus status =
                        decision.decision() == ManualExperimentAdmissionPolicy.AdmissionDecision.BLOCK
                                ? ExperimentCoordinator.ManualArmStatus.REJECTED_ADMISSION_BLOCK
                                : ExperimentCoordinator.ManualArmStatus.REJECTED_ADMISSION_DEFER;
                return rejected(status, decision.primaryReason().name());
            }
            ManualExperimentAdmissionPolicy.LeaseSeed seed =
                    decision.leaseSeed().orElse(null);
            if (seed == null) {
                return rejected(
                        ExperimentCoordinator.ManualArmStatus.REJECTED_ADMISSION_FAILURE,
                        "ALLOW omitted lease seed");
            }
            // The arming call sits inside the try block, so a failure while arming is also
            // reported as an admission failure.
            return armAction.apply(seed);
        } catch (Throwable failure) {
            return rejected(
                    ExperimentCoordinator.ManualArmStatus.REJECTED_ADMISSION_FAILURE,
                    "admission gate failed closed: " + failure.getClass().getSimpleName());
        }
    }

    /**
     * Every rejection puts 0 in the numeric field and an empty string in the text field, with only
     * the status and detail varying.
     */
    private static ExperimentCoordinator.ManualArmResult rejected(
            ExperimentCoordinator.ManualArmStatus status, String detail) {
        return new ExperimentCoordinator.ManualArmResult(
                status, 0L, "", detail);
    }
}
