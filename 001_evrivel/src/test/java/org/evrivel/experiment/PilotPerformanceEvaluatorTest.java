/*
 * Calls the effect classifier directly with a pair of tick samples for each duration provenance,
 * and checks that disagreement between provenances gives an uncertain verdict.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import org.evrivel.observation.TickDurationProvenance;
import org.junit.jupiter.api.Test;

class PilotPerformanceEvaluatorTest {
    /** Forge ticks 10 % slower with a tight interval, Minecraft's unchanged: not a robust no-effect. */
    @Test
    void confidentRegressionInOneProvenanceIsNotNoEffect() {
        var result = PilotPerformanceEvaluator.classifyEffects(
                -0.10, 0.0,
                ticks(TickDurationProvenance.FORGE_EVENT_SPAN, 1_000_000.0),
                ticks(TickDurationProvenance.FORGE_EVENT_SPAN, 1_100_000.0),
                ticks(TickDurationProvenance.MINECRAFT_RECORDED, 1_000_000.0),
                ticks(TickDurationProvenance.MINECRAFT_RECORDED, 1_000_000.0),
                new LinkedHashMap<>(), new PilotPerformanceEvaluator.Thresholds(120, 0.03, 0.10),
                null, "");
        assertEquals(PerformanceVerdict.UNCERTAIN_NEAR_THRESHOLD, result.verdict());
    }

    /**
     * Builds a 600-sample statistic whose percentile fields all equal the mean, so two samples
     * differ only in the mean; 1,000,000 ns against 1,100,000 ns is the ten percent slowdown.
     */
    private static ServerTickStatistics ticks(TickDurationProvenance provenance, double meanNs) {
        long mean = (long) meanNs;
        return new ServerTickStatistics(provenance, EvidenceAvailability.AVAILABLE, 600, meanNs,
                mean, mean, mean, mean, 50_000_000L, 0.0, 1_000_000.0, 0.0, 600.0);
    }
}
