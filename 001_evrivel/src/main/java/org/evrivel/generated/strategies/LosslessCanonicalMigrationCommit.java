/*
 * Commits one authoritative v2 registration to the canonical registry as the write step of a
 * legacy v1 to canonical v2 migration. Under a class-wide lock it resolves the canonical location,
 * opens a registry there and asks the preflight for a decision against that registry's current
 * snapshot. It appends only when the preflight reports ELIGIBLE_FOR_LOSSLESS_MIGRATION, and the
 * append outcome then maps to MIGRATED, ALREADY_CANONICAL or BLOCKED. The legacy snapshot is used
 * only by the preflight.
 */
package org.evrivel.generated.strategies;

import java.nio.file.Path;
import java.util.Map;

import org.evrivel.experiment.GeneratedCandidateRegistration;
import org.evrivel.experiment.GeneratedCandidateRegistry;

public final class LosslessCanonicalMigrationCommit {
    /**
     * Static, so commits from every instance are serialized and the snapshot the preflight sees
     * cannot change before the append in this JVM.
     */
    private static final Object COMMIT_LOCK = new Object();
    private final LegacyV1CanonicalV2MigrationPreflight preflight;
    public enum Status { MIGRATED, ALREADY_CANONICAL, BLOCKED }
    public record Result(Status status, Path canonicalLocation, String detail,
            boolean legacyMoveAttempted, boolean legacyDeleteAttempted,
            boolean contextOrSideInferred, boolean indexOrManifestWritten,
            boolean lifecycleChanged, boolean trustChanged,
            boolean executionTriggered) {}
    public LosslessCanonicalMigrationCommit(LegacyV1CanonicalV2MigrationPreflight preflight) {
        this.preflight = preflight == null
                ? new LegacyV1CanonicalV2MigrationPreflight(new GeneratedStrategyCanonicalPlacement())
                : preflight;
    }
    public Result commit(Path aoRoot, GeneratedCandidateRegistry.Snapshot legacy,
            String candidateId, GeneratedCandidateRegistration authoritativeV2) {
        synchronized (COMMIT_LOCK) {
            // A fresh default placement is used here, not whatever resolver the injected preflight
            // holds.
            GeneratedStrategyCanonicalPlacement placement = new GeneratedStrategyCanonicalPlacement();
            GeneratedStrategyCanonicalPlacement.Result canonical =
                    placement.resolve(aoRoot, authoritativeV2, Map.of());
            if (canonical.status() != GeneratedStrategyCanonicalPlacement.Status.CANONICAL_V2_LOCATION) {
                return result(Status.BLOCKED, null, "canonical destination unavailable");
            }
            GeneratedCandidateRegistry registry = new GeneratedCandidateRegistry(canonical.location());
            LegacyV1CanonicalV2MigrationPreflight.Result decision = preflight.evaluate(
                    aoRoot, legacy, candidateId, authoritativeV2, registry.snapshot());
            // An exact canonical v2 found by the preflight returns before any append is attempted.
            if (decision.status() == LegacyV1CanonicalV2MigrationPreflight.Status.ALREADY_CANONICAL) {
                return result(Status.ALREADY_CANONICAL, decision.destination(), "exact canonical v2 already exists");
            }
            if (decision.status() != LegacyV1CanonicalV2MigrationPreflight.Status
                    .ELIGIBLE_FOR_LOSSLESS_MIGRATION) {
                return result(Status.BLOCKED, decision.destination(), "preflight: " + decision.status());
            }
            // Even after an eligible preflight the append may report IDEMPOTENT, treated as
            // already canonical, or CONFLICT/DEGRADED, both blocked.
            return switch (registry.append(authoritativeV2)) {
                case APPENDED -> result(Status.MIGRATED, decision.destination(),
                        "one exact authoritative v2 record appended");
                case IDEMPOTENT -> result(Status.ALREADY_CANONICAL, decision.destination(),
                        "exact canonical v2 already exists");
                case CONFLICT, DEGRADED -> result(Status.BLOCKED, decision.destination(),
                        "canonical registry rejected commit");
            };
        }
    }
    /**
     * All seven side-effect flags are fixed to false; only status, location and detail vary.
     */
    private static Result result(Status status, Path location, String detail) {
        return new Result(status, location, detail, false, false, false, false, false, false, false);
    }
}
