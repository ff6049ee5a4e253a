/*
 * Turns an adapted runtime observation into a read-only hypothesis preview by delegating to a
 * private RuntimeOptimizationHypothesisBridge. evaluate blocks unless the adapter reported READY
 * with at least one candidate observation whose provenance names the current side. Otherwise it
 * maps the delegate's outcome to PREVIEW or NO_HYPOTHESIS. Every result it builds sets all five
 * write, arm and apply flags to false.
 */
package org.evrivel.experiment;

import java.util.List;

import org.evrivel.target.TargetIdentity;

/** Consumes canonical runtime observations without granting authority. */
public final class CanonicalRuntimeQuestionHypothesisPreviewBridge {
    public enum Status { PREVIEW, NO_HYPOTHESIS, BLOCKED }

    public record Result(
            Status status,
            RuntimeOptimizationHypothesisBridge.Result delegate,
            String target,
            String context,
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
            String sourceIdentity,
            String logicalFingerprint,
            boolean registryWrite,
            boolean lifecycleWrite,
            boolean evidenceWrite,
            boolean arm,
            boolean apply) {}

    /**
     * One delegate shared by all calls on this instance; evaluate is synchronized, so calls on it
     * never overlap.
     */
    private final RuntimeOptimizationHypothesisBridge bridge =
            new RuntimeOptimizationHypothesisBridge();

    public synchronized Result evaluate(
            RuntimeObservationGenerativeQuestionAdapter.Result adapted,
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain currentSide,
            List<OptimizationPrimitiveCapability> capabilities,
            StrategyMutationConstraints constraints,
            String actionId,
            TargetIdentity.Subsystem subsystem) {
        if (adapted == null || adapted.status() != RuntimeObservationGenerativeQuestionAdapter.Status.READY
                || adapted.inputs() == null || adapted.inputs().candidateObservations().isEmpty()) {
            return blocked(currentSide);
        }
        // Built before the null check; for a null side the result is blocked at the next test
        // anyway. The provenance must start with runtime-observation:, the side's string form and
        // a colon.
        String marker = "runtime-observation:" + currentSide + ":";
        // Only the first value that the observations map's iterator yields is checked against the
        // marker.
        RuntimeOptimizationQuestionSource.CandidateObservation observed =
                adapted.inputs().candidateObservations().values().iterator().next();
        if (currentSide == null || !observed.provenanceIdentity().startsWith(marker)) return blocked(currentSide);
        RuntimeOptimizationHypothesisBridge.Result r =
                bridge.evaluate(adapted.inputs(), capabilities, constraints, actionId, subsystem);
        if (r.status() != RuntimeOptimizationHypothesisBridge.Status.PREVIEW_GENERATED) {
            return new Result(Status.NO_HYPOTHESIS, r, "", "", currentSide, adapted.adapterIdentity(), "",
                    false, false, false, false, false);
        }
        // Only the first chain fills the target, context and fingerprint; any further chains stay
        // reachable through the delegate result.
        RuntimeOptimizationHypothesisBridge.Chain c = r.chains().get(0);
        String fp = GeneratedCandidateSemanticFingerprint.of(c.strategySpec());
        return new Result(Status.PREVIEW, r, c.question().targetIdentity(),
                c.question().canonicalContextIdentity(), currentSide,
                adapted.adapterIdentity(), fp, false, false, false, false, false);
    }

    private static Result blocked(CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side) {
        return new Result(Status.BLOCKED, null, "", "", side, "", "",
                false, false, false, false, false);
    }
}
