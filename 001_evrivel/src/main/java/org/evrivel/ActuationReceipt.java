/*
 * Records the result of one attempt to set a physical vector, and the compact constructor rejects
 * any outcome paired with a reason that does not fit it.
 */
package org.evrivel;

import java.util.Objects;

public record ActuationReceipt(
        ActuationReceipt.Outcome outcome,
        ActuationReceipt.Reason reason,
        PhysicalVectorSpec requestedVector,
        PhysicalVectorSpec observedBefore,
        PhysicalVectorSpec observedAfter
) {
    public enum Outcome { APPLIED, ALREADY_MATCHED, DENIED_BY_OWNER, FAILED, UNKNOWN }
    public enum Reason {
        NONE,
        OPERATIONAL_OWNER_DENIED,
        LEGACY_LANE_DENIED,
        PRE_INSPECTION_FAILED,
        MUTATION_FAILED,
        POST_INSPECTION_FAILED,
        POSTCONDITION_MISMATCH
    }

    public ActuationReceipt {
        Objects.requireNonNull(outcome, "outcome");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(requestedVector, "requestedVector");

        // APPLIED and ALREADY_MATCHED need observedAfter equal to the requested vector and reason
        // NONE; observedBefore is never checked for any outcome.
        if (outcome == Outcome.APPLIED || outcome == Outcome.ALREADY_MATCHED) {
            Objects.requireNonNull(requestedVector, "requestedVector");
            Objects.requireNonNull(observedAfter, "observedAfter");
            if (!requestedVector.equals(observedAfter)) {
                throw new IllegalArgumentException("successful receipt must verify requested vector");
            }
            if (reason != Reason.NONE) {
                throw new IllegalArgumentException("successful receipt cannot carry failure reason");
            }
        }
        // DENIED_BY_OWNER takes only OPERATIONAL_OWNER_DENIED, FAILED takes only MUTATION_FAILED
        // or POSTCONDITION_MISMATCH, and UNKNOWN takes only LEGACY_LANE_DENIED,
        // PRE_INSPECTION_FAILED or POST_INSPECTION_FAILED.
        if (outcome == Outcome.DENIED_BY_OWNER && reason != Reason.OPERATIONAL_OWNER_DENIED) {
            throw new IllegalArgumentException("owner denial requires owner-denied reason");
        }
        if (outcome == Outcome.FAILED && reason != Reason.MUTATION_FAILED
                && reason != Reason.POSTCONDITION_MISMATCH) {
            throw new IllegalArgumentException("failed receipt requires a failure reason");
        }
        if (outcome == Outcome.UNKNOWN && reason != Reason.LEGACY_LANE_DENIED) {
            if (reason != Reason.PRE_INSPECTION_FAILED
                    && reason != Reason.POST_INSPECTION_FAILED) {
                throw new IllegalArgumentException("unknown receipt requires an uncertainty reason");
            }
        }
    }

    /**
     * True for both successful outcomes, whereas physicalMutationOccurred is true only for
     * APPLIED.
     */
    public boolean physicalStateEstablished() {
        return outcome == Outcome.APPLIED || outcome == Outcome.ALREADY_MATCHED;
    }

    public boolean physicalMutationOccurred() {
        return outcome == Outcome.APPLIED;
    }

    /**
     * Both observations are null, which the constructor allows because UNKNOWN receipts need no
     * observed vectors.
     */
    static ActuationReceipt laneDenied(PhysicalVectorSpec requested) {
        return new ActuationReceipt(
                Outcome.UNKNOWN,
                Reason.LEGACY_LANE_DENIED,
                requested,
                null,
                null
        );
    }
}
