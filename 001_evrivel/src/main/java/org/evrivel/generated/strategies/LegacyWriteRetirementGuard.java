/*
 * Decides whether a modern write or a historical read of one generated-candidate registration may
 * go ahead, and returns a verdict without doing any I/O itself. It first resolves the candidate's
 * canonical location through the resolver. It then applies a fixed ladder of gates: access kind
 * and schema version, use of the canonical service, whether the requested path lies inside the
 * root and equals the canonical location, and finally registry health and agreement with any
 * existing canonical entry. The first gate that fails decides the status. Every Result reports
 * false for all its attempted/changed flags.
 */
package org.evrivel.generated.strategies;

import java.nio.file.Path;
import java.util.Map;

import org.evrivel.experiment.GeneratedCandidateRegistration;
import org.evrivel.experiment.GeneratedCandidateRegistry;

public final class LegacyWriteRetirementGuard {
    /**
     * Resolver shared by every check; a null constructor argument falls back to a default
     * instance, so check never tests it for null.
     */
    private final GeneratedStrategyCanonicalPlacement resolver;
    public enum Access { MODERN_WRITE, HISTORICAL_READ }
    /**
     * CANONICAL_WRITE_ALLOWED is also returned for an allowed v1 historical read, so callers must
     * read historicalReadAllowed to tell a read grant from a write grant.
     */
    public enum Status { CANONICAL_WRITE_ALLOWED, LEGACY_WRITE_REJECTED, BLOCKED }
    /**
     * The eight attempted/written/changed/triggered flags are always false when built through
     * result(), so the record never reports a side effect.
     */
    public record Result(Status status, Path canonicalLocation, String detail,
                         boolean historicalReadAllowed, boolean writeAttempted,
                         boolean moveAttempted, boolean deleteAttempted,
                         boolean renameAttempted, boolean indexOrManifestWritten,
                         boolean lifecycleChanged, boolean trustChanged,
                         boolean executionTriggered) {}
    public LegacyWriteRetirementGuard(GeneratedStrategyCanonicalPlacement placement) {
        resolver = placement == null ? new GeneratedStrategyCanonicalPlacement() : placement;
    }
    public Result check(Path root, GeneratedCandidateRegistration modernCandidate,
                        Access access, Path requestedPath,
                        boolean throughCanonicalService,
                        GeneratedCandidateRegistry.Snapshot canonicalSnapshot) {
        // Only root, candidate and access are required up front; a null requestedPath or snapshot
        // is handled by later gates.
        if (root == null || modernCandidate == null || access == null) {
            return result(Status.BLOCKED, null, "complete guard request required", false);
        }
        // The canonical location is resolved before the access kind is examined, so a historical
        // read is also blocked when resolution reports BLOCKED.
        GeneratedStrategyCanonicalPlacement.Result canonical =
                resolver.resolve(root, modernCandidate, Map.of());
        if (canonical.status() == GeneratedStrategyCanonicalPlacement.Status.BLOCKED) {
            return result(Status.BLOCKED, null, canonical.detail(), false);
        }
        // Historical reads skip the service, path and registry gates entirely and accept only
        // schema version 1; a v2 candidate read historically is BLOCKED.
        if (access == Access.HISTORICAL_READ) {
            return modernCandidate.schemaVersion() == 1
                    ? result(Status.CANONICAL_WRITE_ALLOWED, canonical.location(),
                             "legacy historical read remains allowed", true)
                    : result(Status.BLOCKED, canonical.location(),
                             "historical read contract requires v1", false);
        }
        // Any version other than 2 is blocked here, before the bypass check, so a v1 candidate on
        // the write path never gets LEGACY_WRITE_REJECTED.
        if (modernCandidate.schemaVersion() != 2) {
            return result(Status.BLOCKED, canonical.location(),
                          "modern write requires v2", false);
        }
        // A bypass is rejected even when requestedPath happens to equal the canonical location.
        if (!throughCanonicalService) {
            return result(Status.LEGACY_WRITE_REJECTED, canonical.location(),
                          "canonical placement service bypass rejected", false);
        }
        if (requestedPath == null) {
            return result(Status.BLOCKED, canonical.location(),
                          "explicit resolved destination required", false);
        }
        // Both paths are made absolute and normalized before comparison, so ".." segments cannot
        // pass startsWith: root/a/../../x normalizes to a path outside root and is blocked.
        Path requested = requestedPath.toAbsolutePath().normalize();
        Path normalizedRoot = root.toAbsolutePath().normalize();
        if (!requested.startsWith(normalizedRoot)) {
            return result(Status.BLOCKED, canonical.location(), "path escapes AO root", false);
        }
        // Of all paths inside root that differ from the canonical location, only
        // root/generated-candidates.jsonl gets its own legacy status; every other one is an
        // identity/path conflict.
        if (!requested.equals(canonical.location())) {
            Path legacy = normalizedRoot.resolve("generated-candidates.jsonl");
            return requested.equals(legacy)
                    ? result(Status.LEGACY_WRITE_REJECTED, canonical.location(),
                             "modern v2 legacy write rejected", false)
                    : result(Status.BLOCKED, canonical.location(),
                             "identity/path conflict", false);
        }
        // A null snapshot skips both the health and identity gates, and the request is treated as
        // a first write.
        if (canonicalSnapshot != null
                && canonicalSnapshot.health().status()
                == GeneratedCandidateRegistry.Status.DEGRADED) {
            return result(Status.BLOCKED, canonical.location(),
                          "canonical registry degraded", false);
        }
        GeneratedCandidateRegistration canonicalRegistration = canonicalSnapshot == null
                ? null
                : canonicalSnapshot.registrations().get(
                        modernCandidate.candidate().candidateId().value());
        // An existing entry must match on every fact compared by exact; a full match is reported
        // as an exact replay, and any difference blocks.
        if (canonicalRegistration != null
                && !exact(canonicalRegistration, modernCandidate)) {
            return result(Status.BLOCKED, canonical.location(),
                          "canonical identity facts conflict", false);
        }
        return result(Status.CANONICAL_WRITE_ALLOWED, canonical.location(),
                      canonicalRegistration == null ? "canonical first write allowed" : "canonical exact replay allowed", false);
    }
    /**
     * Compares registration identity, the canonical forms of candidate and strategy spec, runtime
     * context, runtime side and adapter source identity with equals; schema version is not
     * compared.
     */
    private static boolean exact(GeneratedCandidateRegistration first, GeneratedCandidateRegistration second) {
        return first.registrationIdentity().equals(second.registrationIdentity())
                && first.candidate().canonicalForm().equals(second.candidate().canonicalForm())
                && first.strategySpec().canonicalForm().equals(second.strategySpec().canonicalForm())
                && first.canonicalRuntimeContext().equals(second.canonicalRuntimeContext())
                && first.runtimeSide().equals(second.runtimeSide())
                && first.adapterSourceIdentity().equals(second.adapterSourceIdentity());
    }
    /**
     * Only status, location, detail and the read-allowed flag vary; the eight side-effect flags
     * are fixed to false.
     */
    private static Result result(Status status, Path path, String detail, boolean readAllowed) {
        return new Result(status, path, detail, readAllowed, false,
                false, false, false, false, false, false, false);
    }
}
