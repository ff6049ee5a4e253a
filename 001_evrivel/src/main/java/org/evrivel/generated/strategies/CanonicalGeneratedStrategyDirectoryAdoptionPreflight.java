/*
 * Decides whether a registered candidate's strategy belongs at the canonical placement. It checks
 * the inputs, looks up the registration, asks the placement resolver for a location given the
 * occupied paths, and compares any observed destination with that location. Each Result reports
 * all write, move, delete, lifecycle, trust and execution flags as false.
 */
package org.evrivel.generated.strategies;

import java.nio.file.Path;
import java.util.Map;

import org.evrivel.experiment.GeneratedCandidateRegistration;
import org.evrivel.experiment.GeneratedCandidateRegistry;

/** Pure read-only adoption observer; it never scans, moves, deletes, or writes files. */
public final class CanonicalGeneratedStrategyDirectoryAdoptionPreflight {
    private final GeneratedStrategyCanonicalPlacement placement;

    public enum Status {
        READY_FOR_CANONICAL_PLACEMENT,
        LEGACY_PATH_ONLY,
        CONFLICT,
        BLOCKED,
    }

    public record Result(
            Status status,
            Path resolvedLocation,
            String detail,
            boolean pathDerivedExternally,
            boolean writeAttempted,
            boolean moveAttempted,
            boolean deleteAttempted,
            boolean lifecycleChanged,
            boolean trustChanged,
            boolean executionTriggered) {}

    public CanonicalGeneratedStrategyDirectoryAdoptionPreflight(
            GeneratedStrategyCanonicalPlacement placement) {
        // A null placement falls back to a default resolver, so evaluate never has to null-check
        // it.
        this.placement = placement == null ? new GeneratedStrategyCanonicalPlacement() : placement;
    }

    public Result evaluate(
            Path aoRoot,
            GeneratedCandidateRegistry.Snapshot source,
            String candidateIdentity,
            Path observedDestination,
            Map<Path, GeneratedStrategyCanonicalPlacement.LocationIdentity> occupied) {
        // A degraded registry snapshot, or a null or blank candidate identity, blocks before any
        // lookup.
        if (aoRoot == null || source == null
                || source.health().status() == GeneratedCandidateRegistry.Status.DEGRADED
                || candidateIdentity == null || candidateIdentity.isBlank()) {
            return result(Status.BLOCKED, null, "validated registry source required");
        }
        GeneratedCandidateRegistration registration = source.registrations().get(candidateIdentity);
        if (registration == null) return result(Status.BLOCKED, null, "registration absent");
        GeneratedStrategyCanonicalPlacement.Result resolved =
                placement.resolve(aoRoot, registration, occupied == null ? Map.of() : occupied);
        if (resolved.status() == GeneratedStrategyCanonicalPlacement.Status.BLOCKED) {
            return result(Status.BLOCKED, null, resolved.detail());
        }
        // Both paths are made absolute and normalized before comparing. For example, root /ao with
        // observed /ao/x/../y compares as /ao/y.
        Path root = aoRoot.toAbsolutePath().normalize();
        if (observedDestination != null) {
            Path observed = observedDestination.toAbsolutePath().normalize();
            // The escape check runs before the equality check. A destination outside the root is
            // BLOCKED with no location, not reported as a conflict.
            if (!observed.startsWith(root)) {
                return result(Status.BLOCKED, null, "observed path escapes AO root");
            }
            // On a mismatch the result carries the resolver's location, so the caller sees where
            // the identity should live.
            if (!observed.equals(resolved.location())) {
                return result(Status.CONFLICT, resolved.location(),
                        "same durable identity observed at non-canonical destination");
            }
        }
        // With no observed destination both path checks are skipped. A resolver LEGACY_LOCATION
        // maps to LEGACY_PATH_ONLY, and any other non-blocked status maps to ready.
        return resolved.status() == GeneratedStrategyCanonicalPlacement.Status.LEGACY_LOCATION
                ? result(Status.LEGACY_PATH_ONLY, resolved.location(), "legacy v1 remains historical")
                : result(Status.READY_FOR_CANONICAL_PLACEMENT, resolved.location(),
                        "new v2 uses resolver-only canonical destination");
    }

    private static Result result(Status s, Path p, String d) {
        // pathDerivedExternally is always false here, as are all action flags.
        return new Result(s, p, d, false, false, false, false, false, false, false);
    }
}
