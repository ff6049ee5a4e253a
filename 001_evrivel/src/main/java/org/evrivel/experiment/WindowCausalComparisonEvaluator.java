/*
 * Computes a numeric net benefit for a treatment window against a pre-window on server-tick
 * workload. evaluate checks that the input is fully bound, that both summaries have enough finite
 * samples and that the domain is the supported one, then combines workload delta, causal effect,
 * observer overhead and optimization cost. The result carries a sha256 identity over the input
 * identity and every term, and only numbers, not a verdict.
 */
package org.evrivel.experiment;

public final class WindowCausalComparisonEvaluator {
    public enum Status { ASSESSED, INSUFFICIENT_EVIDENCE, INPUT_NOT_BOUND, NON_FINITE_INPUT, UNSUPPORTED_DOMAIN, BLOCKED }

    /**
     * All terms are in the domain's unit: observer overhead is converted from nanoseconds, and
     * netBenefit is workloadDelta plus windowCausalEffect minus both overheads.
     */
    public record Assessment(double workloadDelta, double windowCausalEffect,
                             double aoObserverOverhead, double optimizationOverhead,
                             double netBenefit, int baselineSampleCount, int treatmentSampleCount,
                             String domainIdentity, String inputIdentity) {}
    public record Result(Status status, Assessment assessment, String identity, String detail) {}

    public Result evaluate(WindowCausalComparisonInput input) {
        if (input == null) return out(Status.INPUT_NOT_BOUND, "bound window-causal input required");
        var pre = input.pre(); var treatment = input.treatment(); var domain = input.domain();
        if (pre == null || treatment == null || domain == null || input.causal() == null
                || input.optimizationCost() == null)
            return out(Status.INPUT_NOT_BOUND, "complete bound input required");
        // Both windows need at least two samples, checked on the input and again on each workload
        // summary.
        if (pre.sampleCount() < 2 || treatment.sampleCount() < 2 || !available(pre.workload())
                || !available(treatment.workload()) || !available(treatment.observerOverheadNs())
                || input.optimizationCost().reading() == null || !input.optimizationCost().reading().isAvailable())
            return out(Status.INSUFFICIENT_EVIDENCE, "comparison summaries or overhead unavailable");
        // Only server-tick MSPT with lower-is-better is supported; other domains stop here before
        // any arithmetic.
        if (domain.requestedDomain() != NaturalRuntimeMetricsFeed.Domain.SERVER_TICK_MSPT
                || domain.direction() != CompletedNaturalMetricSelection.Direction.LOWER_IS_BETTER)
            return out(Status.UNSUPPORTED_DOMAIN, "closed server-tick lower-is-better domain required");

        double effect = input.causal().windowCausalEffect();
        double operation = input.optimizationCost().reading().value();
        double factor = domain.nanosecondsPerUnit();
        // Positive when the treatment average is lower; with pre 50.0 and treatment 45.0, raw is
        // 5.0.
        double raw = pre.workload().average() - treatment.workload().average();
        double delta = domain.direction() == CompletedNaturalMetricSelection.Direction.LOWER_IS_BETTER ? raw : -raw;
        // Converts nanoseconds to the domain unit; 200000 ns at 1000000 ns per unit gives 0.2.
        double observer = treatment.observerOverheadNs().average() / factor;
        // Continuing the example with effect 1.0 and operation 0.3: 5.0 + 1.0 - 0.2 - 0.3 = 5.5.
        double net = delta + effect - observer - operation;
        // Checked after computing, so a zero factor that made observer infinite or NaN, or any
        // overflowing term, is caught here along with a non-positive factor.
        if (!finite(factor) || factor <= 0.0 || !finite(delta) || !finite(effect)
                || !finite(observer) || !finite(operation) || !finite(net))
            return out(Status.NON_FINITE_INPUT, "finite comparison terms required");
        Assessment assessment = new Assessment(delta, effect, observer, operation, net,
                pre.sampleCount(), treatment.sampleCount(), domain.metricDomainIdentity(), input.identity());
        return new Result(Status.ASSESSED, assessment, identity(input.identity(), assessment),
                "numeric window-causal assessment only; no meaningfulness or action verdict");
    }

    private static boolean available(RealTimeOptimizationBenchmarkHistory.Summary s) {
        // A summary counts only if present, marked available, with two or more samples and a
        // finite average.
        return s != null && s.available() && s.sampleCount() >= 2 && finite(s.average());
    }
    private static boolean finite(double value) { return Double.isFinite(value); }
    private static Result out(Status status, String detail) { return new Result(status, null, "", detail); }
    /**
     * Terms are written with Double.toString in a fixed order under schema 1, so changing format,
     * order or labels changes every identity.
     */
    private static String identity(String input, Assessment a) {
        StringBuilder s = new StringBuilder(512);
        ContractValues.appendCanonical(s, "schema", "1");
        ContractValues.appendCanonical(s, "input", input);
        ContractValues.appendCanonical(s, "workloadDelta", Double.toString(a.workloadDelta()));
        ContractValues.appendCanonical(s, "windowCausalEffect", Double.toString(a.windowCausalEffect()));
        ContractValues.appendCanonical(s, "observerOverhead", Double.toString(a.aoObserverOverhead()));
        ContractValues.appendCanonical(s, "optimizationOverhead", Double.toString(a.optimizationOverhead()));
        ContractValues.appendCanonical(s, "netBenefit", Double.toString(a.netBenefit()));
        ContractValues.appendCanonical(s, "baselineSamples", Integer.toString(a.baselineSampleCount()));
        ContractValues.appendCanonical(s, "treatmentSamples", Integer.toString(a.treatmentSampleCount()));
        ContractValues.appendCanonical(s, "domain", a.domainIdentity());
        return "sha256:" + ContractValues.sha256(s.toString());
    }
}
