/*
 * Classifies a described benchmark artifact by checking whether its authoritative source files
 * exist as regular files under one canonical benchmark directory, and returns a result record
 * without writing anything. The constructor fixes that directory under the given root. audit first
 * checks that the artifact and its key are complete. It then tests every source against the
 * storage root and picks a classification from durability, reconstructibility and whether the
 * artifact is required after restart. Each result carries the kind's canonical future location,
 * and all four of its write flags are set to false.
 */
package org.evrivel.experiment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Persistence/restart-recovery durability audit only. It classifies already-produced
 * durable sources and never writes, replays, converts, promotes, admits, or reconstructs
 * authority from the classification.
 */
public final class RealTimeOptimizationBenchmarkPersistenceAudit {
    public enum Classification { AUTHORITATIVE_DURABLE, DERIVED_RECONSTRUCTIBLE, TRANSIENT_ONLY, MISSING_DURABILITY, BLOCKED }
    public enum Kind { RAW_SAMPLE, STRATEGY_HISTORY, WINDOW_AGGREGATION, BASELINE_COMPARISON_EVIDENCE, SIGNIFICANCE,
        LONGITUDINAL_STABILITY, STRATEGY_PROJECTION, REGRESSION_SELF_OVERHEAD_OUTCOME }
    /**
     * Holds the benchmark root and its history, evidence and state subdirectories; location maps
     * each artifact kind to one of these three.
     */
    public record CanonicalStorage(Path root, Path history, Path evidence, Path state) {
        public static CanonicalStorage under(Path aoRoot) {
            // Making the path absolute and normalized lets isDurableSource compare it by prefix
            // with sources normalized the same way.
            Path base = aoRoot.toAbsolutePath().normalize().resolve("benchmark");
            return new CanonicalStorage(base, base.resolve("history"), base.resolve("evidence"), base.resolve("state"));
        }
    }
    public record Artifact(Kind kind, RealTimeOptimizationBenchmarkLongitudinal.Key key,
                           boolean requiredAfterRestart, boolean reconstructible, boolean memoryResident,
                           List<Path> authoritativeSources, String lossIfMissing) {
        /**
         * A null source list becomes empty, which audit treats as not durable. List.copyOf takes a
         * snapshot and throws NullPointerException on null elements. A null loss text becomes
         * empty.
         */
        public Artifact { authoritativeSources = authoritativeSources == null ? List.of() : List.copyOf(authoritativeSources); lossIfMissing = lossIfMissing == null ? "" : lossIfMissing; }
    }
    public record Result(Classification classification, Kind kind, RealTimeOptimizationBenchmarkLongitudinal.Key key,
                         List<Path> authoritativeSources, Path canonicalFutureLocation, boolean survivesRestart,
                         boolean reconstructibleFromDurableInputs, boolean auditWrite, boolean lifecycleWrite,
                         boolean trustWrite, boolean executionWrite, String lossIfMissing, String detail) {}

    private final CanonicalStorage storage;
    public RealTimeOptimizationBenchmarkPersistenceAudit(Path aoRoot) {
        // The storage root is fixed here and never changes afterwards, so every audit on this
        // instance compares against the same directory.
        if (aoRoot == null) throw new IllegalArgumentException("AO root required"); this.storage = CanonicalStorage.under(aoRoot);
    }
    public Result audit(Artifact artifact) {
        // blocked accepts a null artifact, so this guard can return before any field is read.
        if (artifact == null || artifact.kind() == null || artifact.key() == null || !artifact.key().complete()) return blocked(artifact, "complete partitioned artifact required");
        // The isEmpty check is needed because allMatch on an empty stream is true. Without it, an
        // artifact with no sources would count as durable.
        boolean durable = !artifact.authoritativeSources().isEmpty() && artifact.authoritativeSources().stream().allMatch(this::isDurableSource);
        boolean derivedSafe = artifact.reconstructible() && durable;
        // Durable and reconstructible gives DERIVED_RECONSTRUCTIBLE; durable only gives
        // AUTHORITATIVE_DURABLE; not durable but required after restart gives MISSING_DURABILITY;
        // otherwise TRANSIENT_ONLY. memoryResident is not consulted.
        Classification cls = durable ? (artifact.reconstructible() ? Classification.DERIVED_RECONSTRUCTIBLE : Classification.AUTHORITATIVE_DURABLE)
            : (artifact.requiredAfterRestart() ? Classification.MISSING_DURABILITY : Classification.TRANSIENT_ONLY);
        // Only MISSING_DURABILITY gets an explanatory detail; every other class uses its enum name
        // as detail.
        return result(cls, artifact, durable, derivedSafe, cls == Classification.MISSING_DURABILITY ? "required evidence has no physical durable source" : cls.name());
    }
    private boolean isDurableSource(Path source) {
        if (source == null) return false; Path normalized = source.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so a sibling such as benchmarkX is not
        // under benchmark. A relative source is resolved against the working directory.
        // Files.isRegularFile is false for directories and missing files.
        return normalized.startsWith(storage.root()) && Files.isRegularFile(normalized);
    }
    /**
     * Raw samples, histories, window aggregations and stability map to history; comparison,
     * significance and regression outcomes map to evidence; projections map to state.
     */
    private Path location(Kind kind) { return switch (kind) { case RAW_SAMPLE, STRATEGY_HISTORY, WINDOW_AGGREGATION, LONGITUDINAL_STABILITY -> storage.history();
        case BASELINE_COMPARISON_EVIDENCE, SIGNIFICANCE, REGRESSION_SELF_OVERHEAD_OUTCOME -> storage.evidence(); case STRATEGY_PROJECTION -> storage.state(); }; }
    private Result result(Classification cls, Artifact a, boolean durable, boolean derived, String detail) {
        // survivesRestart mirrors durability, and reconstructibleFromDurableInputs is true only
        // when the artifact is both durable and reconstructible.
        return new Result(cls, a.kind(), a.key(), a.authoritativeSources(), location(a.kind()), durable, derived, false, false, false, false, a.lossIfMissing(), detail);
    }
    private Result blocked(Artifact a, String detail) {
        // A blocked result reports no sources and points at the storage root rather than a
        // kind-specific location, because the kind may be null.
        return new Result(Classification.BLOCKED, a == null ? null : a.kind(), a == null ? null : a.key(), List.of(), storage.root(), false, false, false, false, false, false, a == null ? "" : a.lossIfMissing(), detail);
    }
    public CanonicalStorage canonicalStorage() { return storage; }
}
