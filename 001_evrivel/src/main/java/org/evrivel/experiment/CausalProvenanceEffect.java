/*
 * Describes how one tick-duration provenance behaved across the pre, experiment and recovery
 * measurement windows, together with its effect fraction, its recovery-deviation fraction and a
 * performance classification.
 */
package org.evrivel.experiment;

import org.evrivel.observation.TickDurationProvenance;

public record CausalProvenanceEffect(TickDurationProvenance provenance,
                                     CausalMeasurementSummary pre,
                                     CausalMeasurementSummary experiment,
                                     CausalMeasurementSummary recovery,
                                     CausalNumericValue effectFraction,
                                     CausalNumericValue recoveryDeviationFraction,
                                     String performanceClassification) {
    /**
     * Explicit canonical constructor. It throws IllegalArgumentException, not
     * NullPointerException, when any of the six required parts is null. Only the classification
     * may be omitted: a null classification is stored as an empty string, so
     * performanceClassification() never returns null.
     */
    public CausalProvenanceEffect(TickDurationProvenance provenance,
                                  CausalMeasurementSummary pre,
                                  CausalMeasurementSummary experiment,
                                  CausalMeasurementSummary recovery,
                                  CausalNumericValue effectFraction,
                                  CausalNumericValue recoveryDeviationFraction,
                                  String performanceClassification) {
        if (provenance == null || pre == null || experiment == null || recovery == null
                || effectFraction == null || recoveryDeviationFraction == null) {
            throw new IllegalArgumentException("complete provenance effect is required");
        }
        this.provenance = provenance;
        this.pre = pre;
        this.experiment = experiment;
        this.recovery = recovery;
        this.effectFraction = effectFraction;
        this.recoveryDeviationFraction = recoveryDeviationFraction;
        this.performanceClassification = performanceClassification == null ? "" : performanceClassification;
    }
}
