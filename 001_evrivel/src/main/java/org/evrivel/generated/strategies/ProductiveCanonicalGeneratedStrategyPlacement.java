/*
 * Places a producer's v2 registration into the canonical registry at its resolved location. Under
 * a class-wide lock it looks up the registration in the producer's read-side snapshot and resolves
 * its canonical location. It then runs the directory-adoption preflight, checks registry health
 * and any existing entry for the same identity, and appends only when that identity is absent.
 * Each outcome becomes PLACED_CANONICALLY, ALREADY_CANONICAL, CONFLICT or BLOCKED, and every
 * side-effect flag in Result is false.
 */
package org.evrivel.generated.strategies;

import java.nio.file.Path;
import java.util.Map;

import org.evrivel.experiment.GeneratedCandidateRegistration;
import org.evrivel.experiment.GeneratedCandidateRegistry;

public final class ProductiveCanonicalGeneratedStrategyPlacement {
    /**
     * Static lock shared by all instances, so the occupancy check and the append of two placements
     * cannot interleave within one JVM.
     */
    private static final Object LOCK = new Object();
    private final GeneratedStrategyCanonicalPlacement resolver;
    private final CanonicalGeneratedStrategyDirectoryAdoptionPreflight preflight;
    public enum Status { PLACED_CANONICALLY, ALREADY_CANONICAL, CONFLICT, BLOCKED }
    public record Result(Status status, Path canonicalLocation, String detail,
                         boolean wroteLegacy, boolean movedLegacy, boolean deletedLegacy,
                         boolean indexOrManifestWritten, boolean lifecycleChanged,
                         boolean trustChanged, boolean executionTriggered) {}
    public ProductiveCanonicalGeneratedStrategyPlacement(
            GeneratedStrategyCanonicalPlacement placement,
            CanonicalGeneratedStrategyDirectoryAdoptionPreflight productionPreflight) {
        resolver = placement == null ? new GeneratedStrategyCanonicalPlacement() : placement;
        // A default preflight is built around the resolver chosen above, so both resolve locations
        // the same way.
        preflight = productionPreflight == null
                ? new CanonicalGeneratedStrategyDirectoryAdoptionPreflight(resolver)
                : productionPreflight;
    }
    public Result place(Path aoRoot, GeneratedCandidateRegistry.Snapshot producerReadSide,
                        String candidateIdentity, Path expectedDirectory) {
        synchronized (LOCK) {
            // aoRoot and expectedDirectory are not checked here; they are handed to the resolver
            // and the preflight as given.
            if (producerReadSide == null || candidateIdentity == null) {
                return result(Status.BLOCKED, null, "producer facts required");
            }
            // candidateIdentity is used as the map key here and again to look up the canonical
            // registry, so both lookups use the same string.
            GeneratedCandidateRegistration registration =
                    producerReadSide.registrations().get(candidateIdentity);
            // Only schema version 2 continues; a v1 entry is blocked rather than converted.
            if (registration == null || registration.schemaVersion() != 2) {
                return result(Status.BLOCKED, null, "complete v2 registration required");
            }
            GeneratedStrategyCanonicalPlacement.Result canonical = resolver.resolve(aoRoot, registration, Map.of());
            if (canonical.status() != GeneratedStrategyCanonicalPlacement.Status.CANONICAL_V2_LOCATION) {
                return result(Status.BLOCKED, null, "canonical location unavailable");
            }
            GeneratedCandidateRegistry registry = new GeneratedCandidateRegistry(canonical.location());
            // The preflight gets the producer snapshot and identity, not the registration already
            // looked up, and is called with an empty map.
            CanonicalGeneratedStrategyDirectoryAdoptionPreflight.Result gate = preflight.evaluate(
                    aoRoot, producerReadSide, candidateIdentity, expectedDirectory, Map.of());
            // A preflight CONFLICT stays CONFLICT; every other non-ready status becomes BLOCKED
            // and carries the preflight's detail.
            if (gate.status() == CanonicalGeneratedStrategyDirectoryAdoptionPreflight.Status.CONFLICT) {
                return result(Status.CONFLICT, canonical.location(), gate.detail());
            }
            if (gate.status() != CanonicalGeneratedStrategyDirectoryAdoptionPreflight.Status
                    .READY_FOR_CANONICAL_PLACEMENT) {
                return result(Status.BLOCKED, canonical.location(), gate.detail());
            }
            // Health and occupancy come from two separate snapshot() calls on the same registry.
            if (registry.snapshot().health().status() == GeneratedCandidateRegistry.Status.DEGRADED) {
                return result(Status.BLOCKED, canonical.location(), "canonical registry degraded");
            }
            GeneratedCandidateRegistration occupied = registry.snapshot().registrations().get(candidateIdentity);
            // An occupied identity is answered without appending: an exact match gives
            // ALREADY_CANONICAL and any difference gives CONFLICT. The append switch below still
            // maps IDEMPOTENT and CONFLICT in case the registry decides differently.
            if (occupied != null) {
                return exact(occupied, registration)
                        ? result(Status.ALREADY_CANONICAL, canonical.location(), "exact v2 already present")
                        : result(Status.CONFLICT, canonical.location(), "same identity has incompatible canonical facts");
            }
            return switch (registry.append(registration)) {
                case APPENDED -> result(Status.PLACED_CANONICALLY, canonical.location(),
                        "one v2 placed through canonical registry");
                case IDEMPOTENT -> result(Status.ALREADY_CANONICAL, canonical.location(), "exact replay");
                case CONFLICT -> result(Status.CONFLICT, canonical.location(), "registry conflict");
                case DEGRADED -> result(Status.BLOCKED, canonical.location(), "registry degraded");
            };
        }
    }
    /**
     * Compares the same six facts with equals as the retirement guard does; schema version is not
     * among them.
     */
    private static boolean exact(GeneratedCandidateRegistration first, GeneratedCandidateRegistration second) {
        return first.registrationIdentity().equals(second.registrationIdentity())
                && first.candidate().canonicalForm().equals(second.candidate().canonicalForm())
                && first.strategySpec().canonicalForm().equals(second.strategySpec().canonicalForm())
                && first.canonicalRuntimeContext().equals(second.canonicalRuntimeContext())
                && first.runtimeSide().equals(second.runtimeSide())
                && first.adapterSourceIdentity().equals(second.adapterSourceIdentity());
    }
    private static Result result(Status status, Path location, String detail) {
        return new Result(status, location, detail, false, false, false, false, false, false, false);
    }
}
