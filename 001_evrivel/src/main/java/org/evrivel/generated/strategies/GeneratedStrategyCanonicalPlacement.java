/*
 * Computes where a registration's durable file lives under a root directory from its strategy and
 * candidate identities and its schema version, without touching the filesystem. resolve validates
 * both identities as sha256 strings and picks either the nested v2 path or the single legacy v1
 * file. It then confirms the path stays under the root. It rejects the path if the caller's
 * occupancy map shows a different identity already there.
 */
package org.evrivel.generated.strategies;

import java.nio.file.Path;
import java.util.Map;

import org.evrivel.experiment.GeneratedCandidateRegistration;

/** Derives a v2 location from durable identity facts; it performs no filesystem authority action. */
public final class GeneratedStrategyCanonicalPlacement {
    public enum Status { CANONICAL_V2_LOCATION, LEGACY_LOCATION, BLOCKED }
    public record LocationIdentity(String strategyIdentity, String candidateIdentity, int registrationSchemaVersion) {}
    public record Result(Status status, Path location, LocationIdentity identity, String detail,
        boolean writeAttempted, boolean moveAttempted, boolean deleteAttempted, boolean lifecycleChanged,
        boolean trustChanged, boolean executionTriggered) {}

    public Result resolve(Path evriVelRoot, GeneratedCandidateRegistration registration, java.util.Map<Path, LocationIdentity> occupiedLocations) {
        if (evriVelRoot == null || registration == null) return blocked("root and durable registration required");
        // Normalizing the root first makes the later startsWith check compare like with like.
        Path root = evriVelRoot.toAbsolutePath().normalize();
        String strategy = registration.strategySpec().identity().value(), candidate = registration.candidate().candidateId().value();
        if (!validSha256(strategy) || !validSha256(candidate)) return blocked("canonical sha256 identities required");
        LocationIdentity identity = new LocationIdentity(strategy, candidate, registration.schemaVersion());
        Path location; Status status;
        if (registration.schemaVersion() == 2) {
            // Example: with root /r, strategy sha256:<64 hex A> and candidate sha256:<64 hex B>,
            // the path is /r/generated/strategies/A/B/generated-candidates.jsonl. Both segments
            // are lowercase hex only, so they cannot add separators or dot segments.
            location = root.resolve("generated").resolve("strategies").resolve(hex(strategy)).resolve(hex(candidate))
                .resolve("generated-candidates.jsonl").normalize();
            status = Status.CANONICAL_V2_LOCATION;
        } else if (registration.schemaVersion() == 1) {
            // Every v1 registration maps to the same shared file at the root, so v1 locations do
            // not tell candidates apart.
            location = root.resolve("generated-candidates.jsonl").normalize();
            status = Status.LEGACY_LOCATION;
        } else return blocked("unsupported registration schema");
        // Guards both branches against a result outside the root.
        if (!location.startsWith(root)) return blocked("path traversal rejected");
        // Occupancy is looked up by the normalized path, so map keys must be normalized the same
        // way to match. An occupant with an equal identity is accepted, which lets the same
        // resolve be repeated; a null map means nothing is occupied.
        LocationIdentity occupant = occupiedLocations == null ? null : occupiedLocations.get(location);
        if (occupant != null && !occupant.equals(identity)) return blocked("location collision with different durable identity/facts");
        return result(status, location, identity, status == Status.LEGACY_LOCATION
            ? "historical v1 location classified only; no move" : "canonical v2 generated-strategy location");
    }

    public boolean validIdentity(String identity){return validSha256(identity);}
    /**
     * Passes only the literal sha256: prefix followed by exactly 64 lowercase hex digits;
     * uppercase digits or any extra characters fail.
     */
    private static boolean validSha256(String identity){return identity != null && identity.matches("sha256:[0-9a-f]{64}");}
    private static String hex(String identity){return identity.substring("sha256:".length());}
    private static Result blocked(String detail){return result(Status.BLOCKED, null, null, detail);}
    private static Result result(Status status, Path path, LocationIdentity identity, String detail){
        return new Result(status, path, identity, detail, false, false, false, false, false, false);
    }
}
