/*
 * Turns a projection's longitudinal status into a coarse signal with a hashed identity, and
 * performs no writes. derive first checks that the projection belongs to the expected key and has
 * an identity, then hands off to deriveFacts. deriveFacts can also be called directly with the
 * same facts. A regression is attributable only when evidence is sufficient; otherwise it is
 * downgraded.
 */
package org.evrivel.experiment;

/** Bounded no-action signal derived only from an already CLOSED projection. */
public final class RealTimeOptimizationBenchmarkRegressionSignal {
    public enum Signal { HEALTHY, WATCH, REGRESSION_SIGNAL, INSUFFICIENT_EVIDENCE, BLOCKED }
    public record Result(Signal signal, String identity, RealTimeOptimizationBenchmarkLongitudinal.Key key,
                         String projectionIdentity, boolean attributable, boolean lifecycleWrite, boolean trustWrite,
                         boolean quarantineWrite, boolean rollbackWrite, boolean correctionWrite,
                         boolean executionWrite, String detail) {}
    public Result derive(RealTimeOptimizationBenchmarkLongitudinal.Key expectedKey,
                         RealTimeOptimizationBenchmarkStateProjection.Projection projection) {
        // A projection for a different key, or one with a blank identity, is blocked before any
        // hashing, so the result's identity is empty.
        if (!complete(expectedKey, projection)) return result(Signal.BLOCKED, "", expectedKey, projection, false, "cross-partition or incomplete projection");
        return deriveFacts(expectedKey, projection.identity(), projection.longitudinalStatus(), projection.evidenceInsufficient());
    }
    public Result deriveFacts(RealTimeOptimizationBenchmarkLongitudinal.Key expectedKey, String projectionIdentity,
                              RealTimeOptimizationBenchmarkLongitudinal.Status status, boolean evidenceInsufficient) {
        // deriveFacts repeats the checks because callers may reach it without going through
        // derive. Passing null to result records an empty projection identity.
        if (expectedKey == null || projectionIdentity == null || projectionIdentity.isBlank() || status == null)
            return result(Signal.BLOCKED, "", expectedKey, null, false, "cross-partition or incomplete projection");
        // Any status not listed here falls to BLOCKED.
        Signal signal = switch (status) {
            case STABLE_MEANINGFUL -> Signal.HEALTHY;
            case STABLE_NEGLIGIBLE, UNSTABLE -> Signal.WATCH;
            case STABLE_REGRESSION -> Signal.REGRESSION_SIGNAL;
            case INSUFFICIENT_EVIDENCE -> Signal.INSUFFICIENT_EVIDENCE;
            default -> Signal.BLOCKED;
        };
        // The evidenceInsufficient flag only affects regressions. For example, STABLE_REGRESSION
        // with insufficient evidence gives INSUFFICIENT_EVIDENCE with attributable false, while
        // STABLE_MEANINGFUL stays HEALTHY whatever the flag says.
        boolean attributable = signal == Signal.REGRESSION_SIGNAL && !evidenceInsufficient;
        if (signal == Signal.REGRESSION_SIGNAL && !attributable) signal = Signal.INSUFFICIENT_EVIDENCE;
        // The hash is taken after any downgrade, so the downgraded signal, not the raw one, is
        // part of the identity.
        String id = "sha256:" + ContractValues.sha256(expectedKey + "|" + projectionIdentity + "|" + signal);
        return new Result(signal, id, expectedKey, projectionIdentity, attributable, false, false, false, false, false, false, "read-only signal; no productive action");
    }
    private static boolean complete(RealTimeOptimizationBenchmarkLongitudinal.Key key,
                                    RealTimeOptimizationBenchmarkStateProjection.Projection p) {
        // The key must be equal to the projection's key, not merely present. This keeps one
        // partition's projection from producing a signal for another.
        return key != null && p != null && p.key() != null && key.equals(p.key()) && p.identity() != null && !p.identity().isBlank();
    }
    private Result result(Signal s, String id, RealTimeOptimizationBenchmarkLongitudinal.Key key,
                          RealTimeOptimizationBenchmarkStateProjection.Projection p, boolean a, String d) {
        return new Result(s, id, key, p == null ? "" : p.identity(), a, false, false, false, false, false, false, d);
    }
}
