package org.evrivel.experiment;

/**
 * Runs the bounded governance preflight over a window-causal projection and its regression
 * signal. The preflight's fact path re-derives the signal and rejects a supplied one that differs,
 * so the same inputs always give an equal result.
 */
public final class WindowCausalRuntimeGovernancePreflightAdapter {
    public enum Status { EVALUATED, BLOCKED }

    /** A blocked result carries no governance. */
    public record Result(Status status, BoundedRuntimeGovernancePreflight.Result governance) {}

    public Result evaluate(
            WindowCausalStrategyProjectionAdapter.Result projected,
            WindowCausalRegressionSignalBridge.Result regressed,
            RealTimeOptimizationBenchmarkLongitudinal.Key expectedKey,
            boolean sharedOrImportedHintPresent) {
        if (projected.status() != WindowCausalStrategyProjectionAdapter.Status.PROJECTED) {
            return new Result(Status.BLOCKED, null);
        }
        var p = projected.projection();
        // The projection must belong to the expected partition and still carry the identity of
        // its own scalars.
        if (!expectedKey.equals(p.key())
                || !WindowCausalStrategyProjectionAdapter.canonicalIdentity(p).equals(p.identity())) {
            return new Result(Status.BLOCKED, null);
        }
        return new Result(Status.EVALUATED, new BoundedRuntimeGovernancePreflight().evaluateFacts(
                expectedKey, p.identity(), p.longitudinalStatus(), p.evidenceInsufficient(),
                regressed.signal(), sharedOrImportedHintPresent));
    }
}
