/*
 * Decides whether a legacy v1 registration could be moved to its canonical v2 location without
 * losing facts, given a separately supplied v2 registration for the same candidate. evaluate reads
 * the candidate from the legacy registry. Records already at v2 go to a separate path that only
 * confirms an exact canonical copy. For v1, the supplied v2 facts must match its identities before
 * the destination is resolved through GeneratedStrategyCanonicalPlacement. The canonical registry
 * then decides between ALREADY_CANONICAL, CONFLICT and ELIGIBLE_FOR_LOSSLESS_MIGRATION, and every
 * result reports no effect and no inference from the environment.
 */
package org.evrivel.generated.strategies;

import java.nio.file.Path;
import java.util.Map;

import org.evrivel.experiment.GeneratedCandidateRegistration;
import org.evrivel.experiment.GeneratedCandidateRegistry;

/** Plans exact v1-to-v2 placement only when every authoritative v2 fact is supplied. It performs no write/move/delete. */
public final class LegacyV1CanonicalV2MigrationPreflight {
    public enum Status { ELIGIBLE_FOR_LOSSLESS_MIGRATION, REQUIRES_MISSING_CONTEXT, ALREADY_CANONICAL, CONFLICT, BLOCKED }
    public record Result(Status status, Path destination, String detail, boolean inferredFromEnvironment,
        boolean writeAttempted, boolean moveAttempted, boolean deleteAttempted,
        boolean lifecycleChanged, boolean trustChanged, boolean executionTriggered) {}
    private final GeneratedStrategyCanonicalPlacement placement;
    public LegacyV1CanonicalV2MigrationPreflight(GeneratedStrategyCanonicalPlacement placement){
        // A null placement falls back to a default instance, so evaluate never calls through a
        // null placement.
        this.placement = placement == null ? new GeneratedStrategyCanonicalPlacement() : placement;
    }

    public Result evaluate(Path aoRoot, GeneratedCandidateRegistry.Snapshot legacyRegistry, String candidateIdentity,
        GeneratedCandidateRegistration authoritativeV2Facts, GeneratedCandidateRegistry.Snapshot canonicalRegistry) {
        if (legacyRegistry == null || legacyRegistry.health().status() == GeneratedCandidateRegistry.Status.DEGRADED
            || candidateIdentity == null || candidateIdentity.isBlank())
            return result(Status.BLOCKED, null, "validated legacy registry required");
        GeneratedCandidateRegistration legacy = legacyRegistry.registrations().get(candidateIdentity);
        if (legacy == null) return result(Status.BLOCKED, null, "legacy registration absent");
        // A v2 record found in the legacy registry is not migrated; it is only checked against the
        // canonical registry.
        if (legacy.schemaVersion() == 2) return canonical(aoRoot, legacy, canonicalRegistry);
        if (legacy.schemaVersion() != 1) return result(Status.BLOCKED, null, "unsupported legacy schema");
        // Without the v2 facts the v1 record lacks context and side, so the result asks for them
        // rather than filling them in.
        if (authoritativeV2Facts == null) return result(Status.REQUIRES_MISSING_CONTEXT, null,
            "authoritative context/side source absent");
        // Compares five identity fields. Context, side and adapter source are left out because
        // they are exactly what the supplied v2 facts contribute.
        if (authoritativeV2Facts.schemaVersion() != 2 || !sameStructuralIdentity(legacy, authoritativeV2Facts))
            return result(Status.CONFLICT, null, "v2 authority does not bind exactly to legacy strategy/candidate/registration");
        // The empty occupancy map skips collision checks, and the canonical registry lookup below
        // covers existing entries instead. Placement blocks if either identity is not a sha256
        // string.
        GeneratedStrategyCanonicalPlacement.Result destination = placement.resolve(aoRoot, authoritativeV2Facts, Map.of());
        if (destination.status() != GeneratedStrategyCanonicalPlacement.Status.CANONICAL_V2_LOCATION)
            return result(Status.BLOCKED, null, "canonical placement unavailable");
        // A null canonical registry is treated as empty, which leads to ELIGIBLE when nothing else
        // fails.
        if (canonicalRegistry != null && canonicalRegistry.health().status() == GeneratedCandidateRegistry.Status.DEGRADED)
            return result(Status.BLOCKED, null, "canonical registry integrity failure");
        GeneratedCandidateRegistration existing = canonicalRegistry == null ? null
            : canonicalRegistry.registrations().get(candidateIdentity);
        // Example: an existing v2 entry whose runtimeSide differs from the supplied facts yields
        // CONFLICT, and the destination is still reported.
        if (existing != null) return existing.schemaVersion() == 2 && exactV2(existing, authoritativeV2Facts)
            ? result(Status.ALREADY_CANONICAL, destination.location(), "exact v2 already present")
            : result(Status.CONFLICT, destination.location(), "canonical identity exists with different facts");
        return result(Status.ELIGIBLE_FOR_LOSSLESS_MIGRATION, destination.location(),
            "all missing facts supplied by exact authoritative v2 registration");
    }

    /**
     * Unlike the v1 path, an absent canonical entry here gives CONFLICT, since a v2 input has
     * nothing to migrate.
     */
    private Result canonical(Path root, GeneratedCandidateRegistration registration, GeneratedCandidateRegistry.Snapshot canonical) {
        GeneratedStrategyCanonicalPlacement.Result destination = placement.resolve(root, registration, Map.of());
        if (destination.status() != GeneratedStrategyCanonicalPlacement.Status.CANONICAL_V2_LOCATION)
            return result(Status.BLOCKED, null, "canonical placement unavailable");
        if (canonical != null && canonical.health().status() == GeneratedCandidateRegistry.Status.DEGRADED)
            return result(Status.BLOCKED, null, "canonical registry integrity failure");
        // Keyed by the registration's own candidate id rather than by the identity the caller
        // passed to evaluate.
        GeneratedCandidateRegistration existing = canonical == null ? null
            : canonical.registrations().get(registration.candidate().candidateId().value());
        return existing != null && exactV2(existing, registration)
            ? result(Status.ALREADY_CANONICAL, destination.location(), "exact v2 already present")
            : result(Status.CONFLICT, destination.location(), "v2 input is not present exactly in canonical registry");
    }
    private static boolean sameStructuralIdentity(GeneratedCandidateRegistration a, GeneratedCandidateRegistration b) {
        return a.candidate().candidateId().equals(b.candidate().candidateId())
            && a.strategySpec().identity().equals(b.strategySpec().identity())
            && a.registrationIdentity().equals(b.registrationIdentity())
            && a.candidate().canonicalForm().equals(b.candidate().canonicalForm())
            && a.strategySpec().canonicalForm().equals(b.strategySpec().canonicalForm());
    }
    /**
     * Requires both to be v2 and to agree on the structural identity plus context, side and
     * adapter source.
     */
    private static boolean exactV2(GeneratedCandidateRegistration a, GeneratedCandidateRegistration b) {
        return sameStructuralIdentity(a, b) && a.schemaVersion() == 2 && b.schemaVersion() == 2
            && a.canonicalRuntimeContext().equals(b.canonicalRuntimeContext()) && a.runtimeSide().equals(b.runtimeSide())
            && a.adapterSourceIdentity().equals(b.adapterSourceIdentity());
    }
    private static Result result(Status status, Path destination, String detail){
        return new Result(status, destination, detail, false, false, false, false, false, false, false);
    }
}
