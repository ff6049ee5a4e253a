/*
 * Turns WINDOW_CAUSAL_V2 measurement evidence into a significance result plus a hashed identity
 * for that result. classify checks in a fixed order. Missing arguments give BLOCKED, a wrong
 * discriminator or empty longitudinal key gives PARTITION_UNAVAILABLE, and a non-canonical
 * identity or non-finite scalar gives INVALID_EVIDENCE. Only then does it call the significance
 * classifier and hash the evidence, the comparison, the classification, the policy, the confidence
 * and both scalars together.
 */
package org.evrivel.experiment;

/** Bridge from WINDOW_CAUSAL_V2 partition evidence to significance classification.
 * Only net benefit and its comparison identity are forwarded: total window effect is not evidence for
 * a net-benefit endpoint. Non-V2 evidence, non-canonical evidence, and non-finite scalars are
 * rejected before classification. */
public final class WindowCausalSignificanceAdapter {
    public enum Status {
        CLASSIFIED, PARTITION_UNAVAILABLE, INVALID_EVIDENCE, BLOCKED
    }

    public record Result(
            Status status,
            String evidenceIdentity,
            String comparisonIdentity,
            RealTimeOptimizationBenchmarkSignificance.Result significance,
            String identity,
            String detail) {}

    public Result classify(
            ScopedWindowCausalBenchmarkMeasurementEvidence.Evidence evidence,
            RealTimeOptimizationBenchmarkSignificance.Policy policy,
            RealTimeOptimizationBenchmarkSignificance.Confidence confidence) {
        if (evidence == null || policy == null || confidence == null)
            return out(Status.BLOCKED, "evidence, policy, and confidence required");
        // Comparing against the literal keeps a null discriminator from throwing; it simply fails
        // the check.
        if (!"WINDOW_CAUSAL_V2".equals(
                evidence.discriminator()) || evidence.longitudinalKey().isEmpty())
            return out(Status.PARTITION_UNAVAILABLE, "WINDOW_CAUSAL_V2 partition evidence required");
        // The stored identity must match a recomputation from the evidence itself, so evidence
        // edited after its identity was set is rejected.
        if (!ScopedWindowCausalBenchmarkMeasurementEvidence.canonical(evidence)
                        .equals(evidence.identity())
                || !Double.isFinite(evidence.windowCausalEffect())
                || !Double.isFinite(evidence.netBenefit()))
            return out(Status.INVALID_EVIDENCE, "canonical finite assessed evidence required");
        RealTimeOptimizationBenchmarkSignificance.Result significance =
                new RealTimeOptimizationBenchmarkSignificance().classifyFacts(
                        evidence.comparisonIdentity(), true, true,
                        evidence.netBenefit(), policy, confidence);
        // The effect scalar is hashed even though classification ignores it, so two evidences with
        // equal net benefit but different effects get different identities.
        String id = id(evidence.identity(), evidence.comparisonIdentity(),
                significance.identity(), significance.classification(), policy, confidence,
                evidence.windowCausalEffect(), evidence.netBenefit());
        return new Result(Status.CLASSIFIED, evidence.identity(),
                evidence.comparisonIdentity(), significance, id,
                "CLOSED significance classified from durable V2 scalars");
    }

    /**
     * Fields are appended in a fixed order under schema 1. Double.toString makes 0.0 and -0.0 hash
     * differently, as "0.0" and "-0.0".
     */
    private static String id(String evidence, String comparison, String significance,
            Object classification, Object policy, Object confidence, double effect, double net) {
        StringBuilder x = new StringBuilder(512);
        ContractValues.appendCanonical(x, "schema", "1");
        ContractValues.appendCanonical(x, "evidence", evidence);
        ContractValues.appendCanonical(x, "comparison", comparison);
        ContractValues.appendCanonical(x, "significance", significance);
        ContractValues.appendCanonical(x, "classification", String.valueOf(classification));
        ContractValues.appendCanonical(x, "policy", String.valueOf(policy));
        ContractValues.appendCanonical(x, "confidence", String.valueOf(confidence));
        ContractValues.appendCanonical(x, "effect", Double.toString(effect));
        ContractValues.appendCanonical(x, "net", Double.toString(net));
        return "sha256:" + ContractValues.sha256(x.toString());
    }

    /**
     * Results that are not classified carry empty strings and a null significance, never nulls in
     * the string fields.
     */
    private static Result out(Status s, String d) {
        return new Result(s, "", "", null, "", d);
    }
}
