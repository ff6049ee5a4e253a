/*
 * Classifies how one piece of longitudinal benchmark state can be restored after a restart. It
 * reads durable comparison evidence for the given evidence identity and then decides from the seed
 * flags. When the evidence cannot be rebuilt, or the request is incomplete, the result is BLOCKED.
 * Otherwise the result carries a longitudinal key made from the evidence's treatment window and
 * metric domain, together with the comparison and evidence identities. Every Result built in this
 * class sets all six write and persistence flags to false.
 */
package org.evrivel.experiment;

import java.nio.file.Path;

/** Durable-vs-reconstructed dependency audit for longitudinal history. */
public final class BenchmarkLongitudinalRestartDependencyAudit {
    public enum Dependency {
        COMPARISON_FACTS,
        EXACT_PARTITION,
        SIGNIFICANCE_POLICY,
        CONFIDENCE_FACTS,
        CLASSIFICATION_RESULT,
        LONGITUDINAL_ORDER,
        LONGITUDINAL_STATUS
    }

    public enum Classification {
        AVAILABLE_FROM_DURABLE_COMPARISON_EVIDENCE,
        RECONSTRUCTIBLE_WITH_DURABLE_POLICY_FACTS,
        MISSING_DURABLE_SEED,
        DERIVED_DO_NOT_PERSIST,
        BLOCKED
    }

    /**
     * The three flags state which facts the caller has stored durably. They decide every case
     * except the comparison facts and the partition.
     */
    public record SeedFacts(
            String evidenceIdentity,
            boolean policyFactsDurable,
            boolean confidenceFactsDurable,
            boolean longitudinalOrderDurable) {
        public SeedFacts {
            // A null evidence identity is replaced with empty text before reconstruction is asked
            // for it.
            evidenceIdentity = evidenceIdentity == null ? "" : evidenceIdentity;
        }
    }

    /**
     * key, comparisonIdentity and evidenceIdentity are filled only when the evidence was
     * reconstructed. A BLOCKED result has a null key and empty identities.
     */
    public record Result(
            Classification classification,
            Dependency dependency,
            RealTimeOptimizationBenchmarkLongitudinal.Key key,
            String comparisonIdentity,
            String evidenceIdentity,
            boolean recommendDuplicatePersistence,
            boolean auditWrite,
            boolean selfOverheadWrite,
            boolean lifecycleWrite,
            boolean trustWrite,
            boolean executionWrite,
            String detail) {}

    private final DurableComparisonEvidenceRestartReconstruction reconstruction;

    public BenchmarkLongitudinalRestartDependencyAudit(Path aoRoot) {
        reconstruction = new DurableComparisonEvidenceRestartReconstruction(aoRoot);
    }

    /**
     * Returns a Result for any input instead of throwing on null. Reconstruction runs on every
     * call that has a non-null dependency and non-null seeds.
     */
    public Result audit(Dependency dependency, SeedFacts seeds) {
        if (dependency == null || seeds == null) {
            // The dependency passed on may be null, so a BLOCKED result can carry a null
            // dependency.
            return blocked(dependency, "complete dependency request required");
        }
        DurableComparisonEvidenceRestartReconstruction.Result restored =
                reconstruction.reconstruct(seeds.evidenceIdentity());
        // Only RECONSTRUCTED_ASSESSABLE with evidence present continues. Every other status blocks
        // all dependencies, including ones that need no seed.
        if (restored.status()
                        != DurableComparisonEvidenceRestartReconstruction.Status
                                .RECONSTRUCTED_ASSESSABLE
                || restored.evidence() == null) {
            return blocked(dependency, "durable comparison evidence unavailable");
        }
        ScopedBenchmarkMeasurementEvidence.Evidence evidence = restored.evidence();
        RealTimeOptimizationBenchmarkHistory.WindowKey window = evidence.treatmentWindow();
        // The key takes its parts from the treatment window and the metric domain identity. The
        // control side does not appear in the key.
        RealTimeOptimizationBenchmarkLongitudinal.Key key =
                new RealTimeOptimizationBenchmarkLongitudinal.Key(
                        window.candidateId(),
                        window.strategyIdentity(),
                        window.canonicalContext(),
                        window.runtimeSide(),
                        window.activity(),
                        evidence.metricDomain().identity());
        Classification classification;
        String detail;
        switch (dependency) {
            // These dependencies ignore the seed flags, because reconstructed evidence alone is
            // enough for them.
            case COMPARISON_FACTS, EXACT_PARTITION -> {
                classification =
                        Classification.AVAILABLE_FROM_DURABLE_COMPARISON_EVIDENCE;
                detail = "fact recaptured from canonical comparison journal";
            }
            case SIGNIFICANCE_POLICY -> {
                classification =
                        seeds.policyFactsDurable()
                                ? Classification.AVAILABLE_FROM_DURABLE_COMPARISON_EVIDENCE
                                : Classification.MISSING_DURABLE_SEED;
                detail =
                        seeds.policyFactsDurable()
                                ? "explicit durable policy seed supplied"
                                : "caller-authorized policy has no durable provenance";
            }
            case CONFIDENCE_FACTS -> {
                classification =
                        seeds.confidenceFactsDurable()
                                ? Classification.AVAILABLE_FROM_DURABLE_COMPARISON_EVIDENCE
                                : Classification.MISSING_DURABLE_SEED;
                detail =
                        seeds.confidenceFactsDurable()
                                ? "explicit durable confidence seed supplied"
                                : "uncertainty/repetitions/attribution have no durable seed";
            }
            // Needs both the policy seed and the confidence seed. With policy true and confidence
            // false, the result is RECONSTRUCTIBLE_WITH_DURABLE_POLICY_FACTS with the detail
            // "requires durable policy and confidence facts". This case never gives
            // MISSING_DURABLE_SEED.
            case CLASSIFICATION_RESULT -> {
                classification =
                        seeds.policyFactsDurable() && seeds.confidenceFactsDurable()
                                ? Classification.DERIVED_DO_NOT_PERSIST
                                : Classification.RECONSTRUCTIBLE_WITH_DURABLE_POLICY_FACTS;
                detail =
                        classification == Classification.DERIVED_DO_NOT_PERSIST
                                ? "significance is deterministically recalculable"
                                : "requires durable policy and confidence facts";
            }
            case LONGITUDINAL_ORDER -> {
                classification =
                        seeds.longitudinalOrderDurable()
                                ? Classification.AVAILABLE_FROM_DURABLE_COMPARISON_EVIDENCE
                                : Classification.MISSING_DURABLE_SEED;
                detail =
                        seeds.longitudinalOrderDurable()
                                ? "explicit durable order seed supplied"
                                : "memory insertion order is not durable";
            }
            // Reaches DERIVED_DO_NOT_PERSIST only when all three flags are true. Any false flag
            // falls back to RECONSTRUCTIBLE_WITH_DURABLE_POLICY_FACTS.
            case LONGITUDINAL_STATUS -> {
                classification =
                        seeds.policyFactsDurable()
                                        && seeds.confidenceFactsDurable()
                                        && seeds.longitudinalOrderDurable()
                                ? Classification.DERIVED_DO_NOT_PERSIST
                                : Classification.RECONSTRUCTIBLE_WITH_DURABLE_POLICY_FACTS;
                detail =
                        classification == Classification.DERIVED_DO_NOT_PERSIST
                                ? "longitudinal status derives from ordered classifications"
                                : "requires durable policy, confidence, and order seeds";
            }
            // Every current Dependency constant has a case above, so this branch runs only for a
            // constant with no case.
            default -> throw new IllegalStateException();
        }
        // The result reports only a classification and never asks for a write.
        // recommendDuplicatePersistence and the five write flags are false.
        return new Result(
                classification,
                dependency,
                key,
                evidence.comparisonIdentity(),
                evidence.identity(),
                false,
                false,
                false,
                false,
                false,
                false,
                detail);
    }

    /**
     * BLOCKED carries no key or identities. The caller must check the classification before using
     * those fields.
     */
    private Result blocked(Dependency dependency, String detail) {
        return new Result(
                Classification.BLOCKED, dependency, null, "", "", false, false, false, false,
                false, false, detail);
    }
}
