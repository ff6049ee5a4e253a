package org.evrivel.experiment;

/** Carries the read-only regression signal derived from a window-causal strategy projection. */
public final class WindowCausalRegressionSignalBridge {
    public record Result(RealTimeOptimizationBenchmarkRegressionSignal.Result signal) {}
}
