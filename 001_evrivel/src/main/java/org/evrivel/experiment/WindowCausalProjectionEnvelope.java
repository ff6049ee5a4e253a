package org.evrivel.experiment;

/**
 * Read-only envelope around one window-causal stability assessment and its latest seed: the
 * assessed key, the stability identity, and the latest seed's comparison, significance,
 * confidence and observer facts.
 */
public final class WindowCausalProjectionEnvelope {
    public record Envelope(
            String identity,
            RealTimeOptimizationBenchmarkLongitudinal.Key key,
            RealTimeOptimizationBenchmarkLongitudinal.Assessment assessment,
            String stabilityIdentity,
            String latestSeedIdentity,
            String latestComparisonIdentity,
            String latestSignificanceIdentity,
            double latestUncertainty,
            int latestRepetitions,
            boolean observerAvailable,
            double latestObserverOverhead,
            boolean evidenceInsufficient) {}
}
