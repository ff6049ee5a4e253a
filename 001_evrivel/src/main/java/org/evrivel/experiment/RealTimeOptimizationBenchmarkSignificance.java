/*
 * Classifies a comparison's net benefit against a validated policy and confidence into one of four
 * classes, with a hysteresis band around both thresholds. classify pulls the facts out of a
 * comparison result and delegates to classifyFacts. classifyFacts applies the evidence gate first,
 * then the hysteresis check, then the thresholds. The identity depends only on the comparison
 * identity, policy and confidence, so it is the same whichever class results.
 */
package org.evrivel.experiment;

/** Deterministic significance only; supplied policy/confidence and bounded hysteresis. */
public final class RealTimeOptimizationBenchmarkSignificance {
    public enum Classification { MEANINGFUL_IMPROVEMENT, NEGLIGIBLE_GAIN, REGRESSION, INSUFFICIENT_EVIDENCE }
    /**
     * The band must be smaller than both thresholds' distance from zero, so the two bands can
     * never overlap. For example, meaningfulMinimum 0.1 and regressionMaximum -0.05 require a band
     * below 0.05.
     */
    public record Policy(double meaningfulMinimum, double regressionMaximum, double maximumUncertainty,
                         double hysteresisBand, int minimumRepetitions) {
        public Policy { if (!finite(meaningfulMinimum) || meaningfulMinimum <= 0d || !finite(regressionMaximum)
            || regressionMaximum >= 0d || !finite(maximumUncertainty) || maximumUncertainty < 0d
            || !finite(hysteresisBand) || hysteresisBand < 0d
            || hysteresisBand >= Math.min(meaningfulMinimum, -regressionMaximum)
            || minimumRepetitions < 1 || minimumRepetitions > 256)
            throw new IllegalArgumentException("explicit bounded significance policy required"); }
    }
    public record Confidence(double uncertainty, int repetitions, boolean attributionComplete) {
        /**
         * Zero repetitions is allowed here, but a policy minimum of at least one means zero always
         * fails the repetition gate.
         */
        public Confidence { if (!finite(uncertainty) || uncertainty < 0d || repetitions < 0 || repetitions > 256)
            throw new IllegalArgumentException("bounded confidence required"); }
    }
    public record Result(Classification classification, String identity, double netBenefit,
                         Policy policy, Confidence confidence, boolean causal,
                         boolean promotionWrite, boolean trustWrite, boolean quarantineWrite,
                         boolean rollbackWrite, boolean executionWrite, String detail) { }
    public Result classify(RealTimeOptimizationBenchmarkComparison.Result comparison, Policy policy,
                           Confidence confidence) {
        if (policy == null || confidence == null) throw new IllegalArgumentException("authorized policy and confidence required");
        // Only NET_BENEFIT_ASSESSABLE with an assessment present counts. The net value of 0 used
        // for missing assessments is never classified, because assessable is then false.
        boolean assessable = comparison != null && comparison.status() == RealTimeOptimizationBenchmarkComparison.Status.NET_BENEFIT_ASSESSABLE
            && comparison.assessment() != null;
        boolean causal = comparison != null && comparison.assessment() != null && comparison.assessment().causal();
        double net = comparison != null && comparison.assessment() != null ? comparison.assessment().netBenefit() : 0d;
        return classifyFacts(comparison == null ? "" : comparison.identity(), assessable, causal, net, policy, confidence);
    }
    public Result classifyFacts(String comparisonIdentity, boolean assessable, boolean causal,
                                double netBenefit, Policy policy, Confidence confidence) {
        if (policy == null || confidence == null) throw new IllegalArgumentException("authorized policy and confidence required");
        String canonicalComparison = comparisonIdentity == null ? "" : comparisonIdentity;
        // The hash uses the records' string forms, which list their component values. Equal
        // policies and confidences on the same comparison therefore give the same identity.
        String id = "sha256:" + ContractValues.sha256(canonicalComparison + "|" + policy + "|" + confidence);
        // Any failed gate gives INSUFFICIENT_EVIDENCE: not assessable, not causal, non-finite net,
        // incomplete attribution, uncertainty above the maximum, or too few repetitions.
        if (!assessable || !causal || !finite(netBenefit) || !confidence.attributionComplete()
            || confidence.uncertainty() > policy.maximumUncertainty()
            || confidence.repetitions() < policy.minimumRepetitions())
            return result(Classification.INSUFFICIENT_EVIDENCE, id, finite(netBenefit) ? netBenefit : 0d, policy, confidence,
                "authoritative causal confidence insufficient");
        // With meaningfulMinimum 0.1 and band 0.02, a net of 0.09 is within 0.01 of the threshold
        // and is held back, while 0.13 passes on to classification.
        if (Math.abs(netBenefit - policy.meaningfulMinimum()) <= policy.hysteresisBand()
            || Math.abs(netBenefit - policy.regressionMaximum()) <= policy.hysteresisBand())
            return result(Classification.INSUFFICIENT_EVIDENCE, id, netBenefit, policy, confidence, "inside read-only hysteresis boundary");
        // Anything strictly between the thresholds, including zero and small losses, is
        // NEGLIGIBLE_GAIN. For example, with regressionMaximum -0.05 and band 0.01, a net of -0.03
        // is 0.02 away from the threshold and is negligible.
        Classification c = netBenefit > policy.meaningfulMinimum() ? Classification.MEANINGFUL_IMPROVEMENT
            : netBenefit < policy.regressionMaximum() ? Classification.REGRESSION : Classification.NEGLIGIBLE_GAIN;
        return result(c, id, netBenefit, policy, confidence, c == Classification.NEGLIGIBLE_GAIN ? "positive/marginal or bounded neutral gain" : "numeric classification only");
    }
    private Result result(Classification c, String id, double net, Policy p, Confidence conf, String d) {
        // causal in the result is true for every class except INSUFFICIENT_EVIDENCE; it is not a
        // copy of the input's causal flag.
        return new Result(c, id, net, p, conf, c != Classification.INSUFFICIENT_EVIDENCE, false, false, false, false, false, d);
    }
    private static boolean finite(double value) { return Double.isFinite(value); }
}
