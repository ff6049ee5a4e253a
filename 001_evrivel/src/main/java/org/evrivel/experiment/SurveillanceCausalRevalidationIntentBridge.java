/*
 * Turns a regression qualification envelope result into either a causal revalidation intent or a
 * reason none was produced. evaluate runs its gates in a fixed order: missing or blocked source,
 * missing bound facts, envelope authority flags, then per-metric variation. Only when at least one
 * metric varied does it call SurveillanceCausalRevalidationIntent.create. Every exit goes through
 * out, so every Result carries all authority and write flags as false.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;

public final class SurveillanceCausalRevalidationIntentBridge {
    public enum Status {
        INTENT_READY,
        NO_OBSERVED_VARIATION,
        INSUFFICIENT_QUALIFICATION_FACTS,
        BLOCKED
    }
    /**
     * The constructor enforces that an intent is attached exactly when the status is INTENT_READY,
     * and that no authority or write flag is set. A null detail becomes an empty string.
     */
    public record Result(
            Status status,
            SurveillanceCausalRevalidationIntent intent,
            String detail,
            boolean causalAuthorityGranted,
            boolean admissionRequested,
            boolean experimentStarted,
            boolean regressionCalled,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean executionWrite) {
        public Result {
            if (status == null) {
                throw new IllegalArgumentException("status required");
            }
            detail = detail == null ? "" : detail;
            if (causalAuthorityGranted || admissionRequested
                    || experimentStarted || regressionCalled
                    || lifecycleWrite || trustWrite || executionWrite) {
                throw new IllegalArgumentException(
                        "causal revalidation intent cannot grant authority");
            }
            if ((status == Status.INTENT_READY) != (intent != null)) {
                throw new IllegalArgumentException(
                        "intent is present only when ready");
            }
        }
    }

    /**
     * A null source and an envelope whose own status is BLOCKED both yield BLOCKED. A source in
     * any status other than QUALIFICATION_FACTS_BOUND yields INSUFFICIENT_QUALIFICATION_FACTS
     * instead.
     */
    public Result evaluate(
            SurveillanceRegressionQualificationEnvelope.Result source) {
        if (source == null) {
            return out(Status.BLOCKED, null, "qualification envelope result required");
        }
        if (source.status()
                == SurveillanceRegressionQualificationEnvelope.Status.BLOCKED) {
            return out(Status.BLOCKED, null,
                    "blocked qualification envelope cannot become a causal question");
        }
        if (source.status()
                != SurveillanceRegressionQualificationEnvelope
                        .Status.QUALIFICATION_FACTS_BOUND
                || source.envelope() == null) {
            return out(Status.INSUFFICIENT_QUALIFICATION_FACTS, null,
                    "repetition plus descriptive uncertainty must be bound first");
        }
        SurveillanceRegressionQualificationEnvelope.Envelope envelope =
                source.envelope();
        // Requires both raw repetition and descriptive uncertainty to be present, and requires
        // every authority, classification and write marker on the envelope to be absent. A
        // mismatch in any one returns BLOCKED before any metric is inspected.
        if (!envelope.rawRepetitionAvailable()
                || !envelope.descriptiveUncertaintyAvailable()
                || envelope.causalAuthorityAvailable()
                || envelope.significancePolicyAvailable()
                || envelope.confidenceAuthorityAvailable()
                || envelope.regressionClassified()
                || envelope.lifecycleWrite()
                || envelope.trustWrite()
                || envelope.executionWrite()) {
            return out(Status.BLOCKED, null,
                    "authority-neutral exact qualification envelope required");
        }
        // Metrics are checked in a fixed order, forge span first, so the resulting list order, and
        // with it the intent's hash, is stable.
        List<String> changedMetrics = new ArrayList<>(2);
        addIfVaried(changedMetrics, "forgeServerTickSpanNs",
                envelope.forgeServerTickSpanNs());
        addIfVaried(changedMetrics, "minecraftServerTickDurationNs",
                envelope.minecraftServerTickDurationNs());
        if (changedMetrics.isEmpty()) {
            return out(Status.NO_OBSERVED_VARIATION, null,
                    "repeated observed metrics are unchanged; "
                    + "no causal clarification question emitted");
        }
        // Any runtime failure in create or the intent constructor is reported as BLOCKED rather
        // than thrown. Examples are a blank identity field, a comparison count below one, or a
        // non-positive session id.
        SurveillanceCausalRevalidationIntent intent;
        try {
            intent = SurveillanceCausalRevalidationIntent.create(
                    envelope, changedMetrics);
        } catch (RuntimeException invalid) {
            return out(Status.BLOCKED, null,
                    "qualification facts could not form an exact causal intent");
        }
        return out(Status.INTENT_READY, intent,
                "observed longitudinal variation requires causal revalidation; "
                        + "no experiment or regression authority granted");
    }

    /**
     * A metric counts as varied only if it has at least one observation and its direction is
     * neither UNAVAILABLE nor ALL_UNCHANGED. Any other direction adds its name.
     */
    private static void addIfVaried(
            List<String> out, String metricIdentity,
            SurveillanceRegressionQualificationEnvelope.MetricFacts metric) {
        if (metric == null || metric.observedCount() < 1) {
            return;
        }
        if (metric.direction()
                != SurveillanceLongitudinalHistoryProjection.Direction
                        .UNAVAILABLE
                && metric.direction()
                        != SurveillanceLongitudinalHistoryProjection
                                .Direction.ALL_UNCHANGED) {
            out.add(metricIdentity);
        }
    }

    /**
     * The single place Results are built, passing false for all seven authority and write flags,
     * so the Result constructor's authority check never fails from this class.
     */
    private static Result out(Status status,
            SurveillanceCausalRevalidationIntent intent, String detail) {
        return new Result(status, intent, detail, false, false, false,
                false, false, false, false);
    }
}
