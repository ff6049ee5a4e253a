/*
 * Turns pre, treatment and recovery client frame-time windows into a performance verdict. The
 * effects map marks client frames as the authority and server ticks as not authoritative. evaluate
 * first gates on comparability and exposure, then asks CrossSideClientFrameCausalEffect for an
 * effect, and finally maps the mean and p95 classifications to REGRESSED, IMPROVED or NO_EFFECT.
 * Every result carries an insertion-ordered effects map whose evaluation and performanceDiagnostic
 * entries name the branch taken.
 */
package org.evrivel.experiment;

import java.util.LinkedHashMap;
import java.util.Optional;

public final class ClientFramePerformanceEvaluator {

    /**
     * Null inputs throw. A run that is not comparable or has too little exposure does not throw;
     * it returns INCONCLUSIVE with INSUFFICIENT quality.
     */
    public PilotPerformanceEvaluator.Result evaluate(
            MeasurementWindowEvidence pre, MeasurementWindowEvidence treatment, MeasurementWindowEvidence recovery,
            ComparabilityResult comparability, boolean exposureSufficient,
            PilotPerformanceEvaluator.Thresholds thresholds) {
        if (pre == null || treatment == null || recovery == null || comparability == null || thresholds == null) {
            throw new IllegalArgumentException("complete CLIENT frame evaluation input required");
        }
        LinkedHashMap<String, String> effects = new LinkedHashMap<>();
        effects.put("performanceAuthority", "CLIENT_FRAME");
        effects.put("serverTickAuthority", "false");
        if (comparability.status() != ComparabilityStatus.VALID || !exposureSufficient) {
            // When comparability fails and exposure is also insufficient, the exposure diagnostic
            // wins, because only exposureSufficient selects the message.
            effects.put("evaluation", exposureSufficient ? "client-frame-not-comparable" : "client-frame-insufficient-exposure");
            effects.put("performanceDiagnostic", exposureSufficient ? "COMPARABILITY_INVALID" : "INSUFFICIENT_EXPOSURE");
            return new PilotPerformanceEvaluator.Result(PerformanceVerdict.INCONCLUSIVE,
                    EvidenceQuality.INSUFFICIENT, effects);
        }
        Optional<CrossSideClientFrameCausalEffect> captured = CrossSideClientFrameCausalEffect.capture(
                "CLIENT", pre, treatment, recovery, thresholds);
        if (captured.isEmpty()) {
            effects.put("evaluation", "client-frame-insufficient-causal-evidence");
            effects.put("performanceDiagnostic", "CLIENT_FRAME_EFFECT_UNAVAILABLE");
            return new PilotPerformanceEvaluator.Result(PerformanceVerdict.INCONCLUSIVE,
                    EvidenceQuality.INSUFFICIENT, effects);
        }
        CrossSideClientFrameCausalEffect frame = captured.orElseThrow();
        // The frame's evidence is written before the verdict keys. Any evaluation or
        // performanceDiagnostic entry it adds is therefore replaced by the puts below, while
        // keeping its original position in the map.
        frame.appendEvidence(effects);
        effects.put("clientFrame.primaryAuthority", "true");
        boolean meanRegression = "REGRESSED".equals(frame.meanClassification());
        boolean p95Regression = "REGRESSED".equals(frame.p95Classification());
        boolean meanImprovement = "IMPROVED".equals(frame.meanClassification());
        boolean p95Improvement = "IMPROVED".equals(frame.p95Classification());
        // Regression takes precedence over improvement: a regressed mean with an improved p95
        // yields REGRESSED. Improvement on either statistic yields IMPROVED only when neither
        // regressed. Any other pair of classifications falls through to NO_EFFECT.
        if (meanRegression || p95Regression) {
            effects.put("evaluation", "client-frame-regression");
            effects.put("performanceDiagnostic", "CLIENT_FRAME_REGRESSION");
            return new PilotPerformanceEvaluator.Result(PerformanceVerdict.REGRESSED,
                    EvidenceQuality.SUFFICIENT, effects);
        }
        if (meanImprovement || p95Improvement) {
            effects.put("evaluation", "client-frame-improvement");
            effects.put("performanceDiagnostic", "CLIENT_FRAME_IMPROVEMENT");
            return new PilotPerformanceEvaluator.Result(PerformanceVerdict.IMPROVED,
                    EvidenceQuality.SUFFICIENT, effects);
        }
        effects.put("evaluation", "client-frame-no-effect");
        effects.put("performanceDiagnostic", "CLIENT_FRAME_EFFECT_BELOW_THRESHOLD");
        return new PilotPerformanceEvaluator.Result(PerformanceVerdict.NO_EFFECT,
                EvidenceQuality.SUFFICIENT, effects);
    }
}
