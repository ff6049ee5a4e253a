/*
 * Keeps an in-memory map, limited in capacity, from each longitudinal key to its latest
 * projection. project first rejects incomplete or cross-partition inputs. It then re-runs
 * significance classification on the latest window and requires it to reproduce the stored
 * classification. It builds a hashed projection and either reports a duplicate, blocks at
 * capacity, or stores the projection. The methods that read or change the map are synchronized on
 * the instance.
 */
package org.evrivel.experiment;

import java.util.LinkedHashMap;

/** Bounded in-memory state projection. It derives only from an already CLOSED result. */
public final class RealTimeOptimizationBenchmarkStateProjection {
    public enum Status { PROJECTED, DUPLICATE, BLOCKED }
    public record Projection(String identity, RealTimeOptimizationBenchmarkLongitudinal.Key key,
                             RealTimeOptimizationBenchmarkLongitudinal.Status longitudinalStatus,
                             int windowCount, int meaningfulCount, int negligibleCount, int regressionCount,
                             int insufficientCount, double latestUncertainty, int latestRepetitions,
                             RealTimeOptimizationBenchmarkHistory.Summary latestAoObserverOverhead,
                             boolean evidenceInsufficient, boolean lifecycleWrite, boolean trustWrite,
                             boolean executionWrite) {}
    public record Result(Status status, Projection projection, int retainedPartitions, String detail) {}
    /**
     * The partition capacity must lie between 1 and 256; v1 uses 64.
     */
    public record Budget(int maxPartitions) {
        public Budget { if (maxPartitions < 1 || maxPartitions > 256)
            throw new IllegalArgumentException("bounded projection budget required"); }
        public static Budget v1() { return new Budget(64); }
    }

    private final Budget budget;
    /**
     * Entries are only added or replaced, never removed. Replacing a key keeps its original
     * insertion position.
     */
    private final LinkedHashMap<RealTimeOptimizationBenchmarkLongitudinal.Key, Projection> states = new LinkedHashMap<>();

    public RealTimeOptimizationBenchmarkStateProjection(Budget budget) {
        // A null budget falls back to the v1 budget of 64 partitions.
        this.budget = budget == null ? Budget.v1() : budget;
    }

    public synchronized Result project(RealTimeOptimizationBenchmarkLongitudinal.Key key,
                                       RealTimeOptimizationBenchmarkLongitudinal.Result longitudinal,
                                       RealTimeOptimizationBenchmarkLongitudinal.Window latest) {
        // All of these must be present, because later steps dereference every one of them without
        // further checks.
        if (key == null || longitudinal == null || longitudinal.assessment() == null || latest == null
            || latest.comparison() == null || latest.comparison().assessment() == null || latest.classification() == null)
            return result(Status.BLOCKED, null, "complete derived inputs required");
        var assessment = longitudinal.assessment();
        // The key must match the assessment's key and the latest window's fields, and the result
        // status must agree with its assessment status.
        if (!key.equals(assessment.key()) || longitudinal.status() != assessment.status() || !matches(key, latest))
            return result(Status.BLOCKED, null, "cross partition or inconsistent longitudinal state");
        // A fresh classifier is used, so the check depends only on the window's own comparison,
        // policy and confidence. The record equality on the next line then requires every
        // component to match, including the identity and detail.
        var classification = new RealTimeOptimizationBenchmarkSignificance().classify(latest.comparison(),
            latest.classification().policy(), latest.classification().confidence());
        if (!classification.equals(latest.classification()))
            return result(Status.BLOCKED, null, "classification does not recapture CLOSED evidence");
        RealTimeOptimizationBenchmarkHistory.Summary summary = latest.comparison().assessment().treatment().aoObserverOverhead();
        boolean insufficient = assessment.status() == RealTimeOptimizationBenchmarkLongitudinal.Status.INSUFFICIENT_EVIDENCE;
        // The identity hashes the key, the whole assessment, the classification identity and the
        // overhead summary by their string forms. Any change in these yields a new identity.
        String id = "sha256:" + ContractValues.sha256(key + "|" + assessment + "|" + latest.classification().identity() + "|" + summary);
        Projection projection = new Projection(id, key, assessment.status(), assessment.windowCount(),
            assessment.meaningfulCount(), assessment.negligibleCount(), assessment.regressionCount(),
            assessment.insufficientCount(), latest.classification().confidence().uncertainty(),
            latest.classification().confidence().repetitions(), summary, insufficient, false, false, false);
        Projection current = states.get(key);
        // Record equality covers every component, so an unchanged projection is reported without a
        // write. When there is no current entry, equals(null) is false.
        if (projection.equals(current)) return result(Status.DUPLICATE, current, "same derived projection already retained");
        // Capacity only limits new keys. At 64 of 64 partitions, a new key is blocked, but an
        // existing key can still be replaced.
        if (current == null && states.size() >= budget.maxPartitions())
            return result(Status.BLOCKED, null, "bounded projection capacity reached");
        states.put(key, projection);
        return result(Status.PROJECTED, projection, "latest compatible state projected without reinterpretation");
    }

    /**
     * Returns null for a key that was never projected.
     */
    public synchronized Projection state(RealTimeOptimizationBenchmarkLongitudinal.Key key) { return states.get(key); }
    public Budget budget() { return budget; }

    private boolean matches(RealTimeOptimizationBenchmarkLongitudinal.Key key,
                            RealTimeOptimizationBenchmarkLongitudinal.Window latest) {
        var assessment = latest.comparison().assessment();
        RealTimeOptimizationBenchmarkHistory.WindowKey windowKey = assessment.treatment().key();
        // Compares the key with the treatment window's key field by field, and the metric domain
        // with the assessment's. activity is compared with ==, all others with equals.
        return key.candidateId().equals(windowKey.candidateId())
            && key.strategyIdentity().equals(windowKey.strategyIdentity())
            && key.canonicalContext().equals(windowKey.canonicalContext())
            && key.runtimeSide().equals(windowKey.runtimeSide())
            && key.activity() == windowKey.activity()
            && key.metricDomain().equals(assessment.metricDomain());
    }

    private Result result(Status status, Projection projection, String detail) {
        // retainedPartitions is read after any put, so a PROJECTED result for a new key already
        // counts that key.
        return new Result(status, projection, states.size(), detail);
    }
}
