/*
 * Checks whether a longitudinal history result holds repeated observed tick metrics, and reports
 * ready, insufficient or blocked. Along with the status it returns the observation count of each
 * metric and a hash identity. All authority and write flags are always false.
 */
package org.evrivel.experiment;

public final class SurveillanceRegressionQualificationPreflight {
    public enum Status {
        RAW_REPETITION_EVIDENCE_READY,
        INSUFFICIENT_OBSERVED_METRICS,
        BLOCKED
    }

    /**
     * The constructor rejects negative repetition counts and any true authority flag. The identity
     * is empty whenever no projection is attached.
     */
    public record Result(
            Status status,
            String identity,
            SurveillanceLongitudinalHistoryProjection.Projection projection,
            int forgeObservedRepetitions,
            int minecraftObservedRepetitions,
            boolean causalComparisonAvailable,
            boolean significancePolicyAvailable,
            boolean confidenceUncertaintyAvailable,
            boolean regressionCalled,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean executionWrite,
            String detail) {
        public Result {
            if (status == null) {
                throw new IllegalArgumentException("status required");
            }
            identity = identity == null ? "" : identity;
            detail = detail == null ? "" : detail;
            if (forgeObservedRepetitions < 0 || minecraftObservedRepetitions < 0
                    || causalComparisonAvailable || significancePolicyAvailable
                    || confidenceUncertaintyAvailable || regressionCalled
                    || lifecycleWrite || trustWrite || executionWrite) {
                throw new IllegalArgumentException("raw qualification preflight cannot invent authorities");
            }
        }
    }

    public Result evaluate(SurveillanceLongitudinalHistoryProjection.Result source) {
        if (source == null
                || source.status() == SurveillanceLongitudinalHistoryProjection.Status.BLOCKED) {
            return out(Status.BLOCKED, null, 0, 0,
                    "exact raw longitudinal history projection required");
        }
        // A history result that is neither BLOCKED nor PROJECTED, or one lacking a projection,
        // counts as insufficient rather than blocked.
        if (source.status() != SurveillanceLongitudinalHistoryProjection.Status.PROJECTED
                || source.projection() == null) {
            return out(Status.INSUFFICIENT_OBSERVED_METRICS, null, 0, 0,
                    "no repeated raw surveillance history available");
        }
        SurveillanceLongitudinalHistoryProjection.Projection projection = source.projection();
        int forge = projection.forgeServerTickSpanNs().observedCount();
        int minecraft = projection.minecraftServerTickDurationNs().observedCount();
        // One observed metric is enough. For example, forge 0 and minecraft 2 yields READY with
        // counts 0 and 2.
        if (forge == 0 && minecraft == 0) {
            return out(Status.INSUFFICIENT_OBSERVED_METRICS, projection, 0, 0,
                    "repeated windows exist but no comparable observed tick metric is available");
        }
        return out(Status.RAW_REPETITION_EVIDENCE_READY, projection, forge, minecraft,
                "raw repetition evidence ready; causal comparison, significance policy, and confidence uncertainty remain separate required authorities");
    }

    private static Result out(Status status,
                              SurveillanceLongitudinalHistoryProjection.Projection projection,
                              int forge,
                              int minecraft,
                              String detail) {
        // Hashes status, projection identity and both counts joined by "|", so the same projection
        // with a different status or counts gets a different identity.
        String identity = projection == null ? "" : "sha256:" + ContractValues.sha256(
                status + "|" + projection.identity() + "|" + forge + "|" + minecraft);
        return new Result(status, identity, projection, forge, minecraft,
                false, false, false, false, false, false, false, detail);
    }
}
