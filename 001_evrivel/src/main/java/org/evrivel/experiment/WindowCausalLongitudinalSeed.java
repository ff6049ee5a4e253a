/*
 * Captures one V2 window-causal comparison, with its significance classification and durable
 * longitudinal key, as an immutable seed that carries a SHA-256 identity. bind cross-checks the
 * evidence, the significance result and the key. It then builds the seed with a placeholder
 * identity, hashes it with canonical, and rebuilds it with that hash. canonical leaves out the
 * identity field, so the placeholder has no effect on the hash, and
 * WindowCausalLongitudinalStabilityAdapter can re-verify stored seeds by recomputing it.
 */
package org.evrivel.experiment;

/** Durable modern evidence fact for a V2 comparison's exact longitudinal partition. */
public record WindowCausalLongitudinalSeed(
        String discriminator,
        String identity,
        String evidenceIdentity,
        String comparisonIdentity,
        RealTimeOptimizationBenchmarkLongitudinal.Key key,
        String significanceIdentity,
        RealTimeOptimizationBenchmarkSignificance.Classification classification,
        RealTimeOptimizationBenchmarkSignificance.Policy policy,
        RealTimeOptimizationBenchmarkSignificance.Confidence confidence,
        double workloadDelta,
        double windowCausalEffect,
        double observerOverhead,
        double optimizationOverhead,
        double netBenefit,
        String experimentId,
        String causalRecordIdentity,
        String bindingIdentity,
        String preAggregationIdentity,
        String treatmentAggregationIdentity,
        long sequence) {
    /** Modern longitudinal-seed schema. */
    public static final String DISCRIMINATOR = "WINDOW_CAUSAL_LONGITUDINAL_SEED_V1";

    /** Validates complete authority facts. */
    public WindowCausalLongitudinalSeed {
        // The constructor does not compare identity with canonical, so it accepts the "pending"
        // placeholder. sequence must be at least 1 and every metric must be finite; for example,
        // netBenefit = NaN throws.
        if (!DISCRIMINATOR.equals(discriminator)
                || key == null
                || classification == null
                || policy == null
                || confidence == null
                || sequence < 1L
                || !finite(workloadDelta)
                || !finite(windowCausalEffect)
                || !finite(observerOverhead)
                || !finite(optimizationOverhead)
                || !finite(netBenefit)) {
            throw new IllegalArgumentException("complete window-causal seed required");
        }
    }

    /** Binds one V2 measurement and one exact-partition classification. */
    public static Result bind(
            ScopedWindowCausalBenchmarkMeasurementEvidence.Evidence evidence,
            WindowCausalSignificanceAdapter.Result significance,
            RealTimeOptimizationBenchmarkLongitudinal.Key key,
            long sequence) {
        // A sequence below 1 returns BLOCKED here instead of reaching the constructor's exception.
        if (evidence == null || significance == null || key == null || sequence < 1L) {
            return out(Status.BLOCKED, "complete seed authorities required");
        }
        // Evidence must be V2, must carry a longitudinal key, and must hash to its own stated
        // identity, so evidence altered after hashing is rejected.
        if (!"WINDOW_CAUSAL_V2".equals(evidence.discriminator())
                || evidence.longitudinalKey().isEmpty()
                || !ScopedWindowCausalBenchmarkMeasurementEvidence.canonical(evidence)
                        .equals(evidence.identity())) {
            return out(Status.EVIDENCE_MISMATCH, "canonical V2 evidence required");
        }
        // The classification must be complete and must name this exact evidence and comparison, so
        // a result computed for another comparison cannot be attached.
        if (significance.status() != WindowCausalSignificanceAdapter.Status.CLASSIFIED
                || significance.significance() == null
                || !significance.evidenceIdentity().equals(evidence.identity())
                || !significance.comparisonIdentity()
                        .equals(evidence.comparisonIdentity())) {
            return out(Status.SIGNIFICANCE_MISMATCH, "significance belongs to another evidence");
        }
        // orElseThrow cannot throw here because an empty key was rejected above.
        if (!key.equals(evidence.longitudinalKey().orElseThrow())) {
            return out(Status.KEY_MISMATCH, "exact durable longitudinal key required");
        }
        final var result = significance.significance();
        // Non-finite evidence metrics make this constructor throw IllegalArgumentException, so
        // bind can throw instead of returning a Status.
        final var seed = new WindowCausalLongitudinalSeed(
                DISCRIMINATOR,
                "pending",
                evidence.identity(),
                evidence.comparisonIdentity(),
                key,
                result.identity(),
                result.classification(),
                result.policy(),
                result.confidence(),
                evidence.workloadDelta(),
                evidence.windowCausalEffect(),
                evidence.aoObserverOverhead(),
                evidence.optimizationOverhead(),
                evidence.netBenefit(),
                evidence.experimentId(),
                evidence.causalRecordIdentity(),
                evidence.bindingIdentity(),
                evidence.preAggregationIdentity(),
                evidence.treatmentAggregationIdentity(),
                sequence);
        // Rebuilt with the computed hash; from here on, identity equals canonical(seed).
        return new Result(
                Status.READY,
                new WindowCausalLongitudinalSeed(
                        seed.discriminator(),
                        canonical(seed),
                        seed.evidenceIdentity(),
                        seed.comparisonIdentity(),
                        seed.key(),
                        seed.significanceIdentity(),
                        seed.classification(),
                        seed.policy(),
                        seed.confidence(),
                        seed.workloadDelta(),
                        seed.windowCausalEffect(),
                        seed.observerOverhead(),
                        seed.optimizationOverhead(),
                        seed.netBenefit(),
                        seed.experimentId(),
                        seed.causalRecordIdentity(),
                        seed.bindingIdentity(),
                        seed.preAggregationIdentity(),
                        seed.treatmentAggregationIdentity(),
                        seed.sequence()),
                "modern longitudinal seed ready");
    }

    /**
     * Every field except identity is rendered with String.valueOf, so key, policy and confidence
     * contribute their toString text and doubles their Java text (0.1 as "0.1", -0.0 as "-0.0").
     * Changing any of those renderings or this label order changes the hash, and seeds hashed
     * before the change then fail the adapter's check.
     */
    static String canonical(WindowCausalLongitudinalSeed seed) {
        final var value = new StringBuilder(1024);
        add(value, "schema", seed.discriminator);
        add(value, "evidence", seed.evidenceIdentity);
        add(value, "comparison", seed.comparisonIdentity);
        add(value, "key", seed.key);
        add(value, "significance", seed.significanceIdentity);
        add(value, "classification", seed.classification);
        add(value, "policy", seed.policy);
        add(value, "confidence", seed.confidence);
        add(value, "workload", seed.workloadDelta);
        add(value, "effect", seed.windowCausalEffect);
        add(value, "observer", seed.observerOverhead);
        add(value, "optimization", seed.optimizationOverhead);
        add(value, "net", seed.netBenefit);
        add(value, "experiment", seed.experimentId);
        add(value, "record", seed.causalRecordIdentity);
        add(value, "binding", seed.bindingIdentity);
        add(value, "pre", seed.preAggregationIdentity);
        add(value, "treatment", seed.treatmentAggregationIdentity);
        add(value, "sequence", seed.sequence);
        return "sha256:" + ContractValues.sha256(value.toString());
    }

    /**
     * String.valueOf renders a null field as the text "null" instead of throwing.
     */
    private static void add(StringBuilder value, String name, Object field) {
        ContractValues.appendCanonical(value, name, String.valueOf(field));
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }

    /**
     * Failure results always carry a null seed.
     */
    private static Result out(Status status, String detail) {
        return new Result(status, null, detail);
    }

    /** Seed-binding states. */
    public enum Status {
        READY,
        EVIDENCE_MISMATCH,
        SIGNIFICANCE_MISMATCH,
        KEY_MISMATCH,
        BLOCKED
    }

    /** Seed-binding result. */
    public record Result(Status status, WindowCausalLongitudinalSeed seed, String detail) {}
}
