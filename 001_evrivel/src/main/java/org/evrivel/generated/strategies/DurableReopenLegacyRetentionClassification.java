/*
 * Decides whether a legacy v1 registration must be kept alongside its v2 counterpart, after
 * proving that both describe the same candidate and that the v2 entry rebuilds completely. verify
 * runs a fixed chain of gates and returns BLOCKED at the first failure: registry health, then an
 * exact v2/v1 pair under one key, then matching identities, then a full reconstruction through
 * DurableStrategySpecV2Reconstruction. Only after every gate passes does the caller-supplied
 * legacy history choose between the two retention statuses. Every result reports the legacy data
 * as preserved and every action flag as false.
 */
package org.evrivel.generated.strategies;

import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.evrivel.experiment.GeneratedCandidateRegistration;
import org.evrivel.experiment.GeneratedCandidateRegistry;

/**
 * Classifies legacy v1 retention only after canonical v2 reopen succeeds. Legacy has no authority and no deletion rights;
 * unclassifiable history remains blocked.
 */
public final class DurableReopenLegacyRetentionClassification {
    public enum Status { LEGACY_RETENTION_REQUIRED, LEGACY_REDUNDANT_BUT_PRESERVE, BLOCKED }

    public record LegacyHistory(SortedSet<String> legacyOnlyFacts) {
        /**
         * Copies the facts into a new TreeSet and wraps it as unmodifiable, so later changes to
         * the caller's set do not leak in; a null set becomes empty.
         */
        public LegacyHistory { legacyOnlyFacts = Collections.unmodifiableSortedSet(new TreeSet<>(legacyOnlyFacts == null ? Set.of() : legacyOnlyFacts)); }
    }
    public record Result(Status status, DurableStrategySpecV2Reconstruction.CanonicalStrategyIr reopenedIr, String detail,
        boolean legacyPreserved, boolean deleteAttempted, boolean moveAttempted, boolean renameAttempted, boolean writeAttempted,
        boolean lifecycleChanged, boolean trustChanged, boolean executionTriggered) {}

    /**
     * The reconstructor has no fields, so one shared instance serves every verify call.
     */
    private final DurableStrategySpecV2Reconstruction reconstruction = new DurableStrategySpecV2Reconstruction();

    public Result verify(GeneratedCandidateRegistry.Snapshot canonicalV2, GeneratedCandidateRegistry.Snapshot legacyV1,
        String candidateIdentity, LegacyHistory history) {
        if (degraded(canonicalV2) || degraded(legacyV1) || candidateIdentity == null || candidateIdentity.isBlank()) {
            return blocked("validated canonical and legacy registries required");
        }
        // The same identity keys both registries, so a candidate stored under different keys in v1
        // and v2 counts as missing from one of them.
        GeneratedCandidateRegistration canonical = canonicalV2.registrations().get(candidateIdentity);
        GeneratedCandidateRegistration legacy = legacyV1.registrations().get(candidateIdentity);
        if (canonical == null || legacy == null || canonical.schemaVersion() != 2 || legacy.schemaVersion() != 1) {
            return blocked("exact v2 plus legacy v1 pair required");
        }
        // All eight identity fields must be equal, including the preview, hypothesis and
        // transformation identities, before reconstruction is attempted.
        if (!sameHistoricalDefinition(canonical, legacy)) return blocked("canonical and legacy definitions conflict");
        // Only the canonical v2 snapshot is reconstructed; the legacy registration is used solely
        // for the comparison above. Reconstruction repeats the health and identity checks, which
        // have already passed here.
        DurableStrategySpecV2Reconstruction.Result reopened = reconstruction.reconstruct(canonicalV2, candidateIdentity);
        if (reopened.status() != DurableStrategySpecV2Reconstruction.Status.RECONSTRUCTED_COMPLETE
            || reopened.strategyIr() == null) {
            return blocked("canonical v2 did not reconstruct completely");
        }
        // A null history counts as having no legacy-only facts. Example: history {"x"} gives
        // LEGACY_RETENTION_REQUIRED, and an empty or null history gives
        // LEGACY_REDUNDANT_BUT_PRESERVE; both keep legacyPreserved true.
        LegacyHistory explicit = history == null ? new LegacyHistory(new TreeSet<>()) : history;
        Status status = explicit.legacyOnlyFacts().isEmpty() ? Status.LEGACY_REDUNDANT_BUT_PRESERVE : Status.LEGACY_RETENTION_REQUIRED;
        return result(status, reopened.strategyIr(), status == Status.LEGACY_RETENTION_REQUIRED
            ? "explicit historical facts remain only in legacy" : "definition is covered; legacy remains preserved");
    }

    private static boolean degraded(GeneratedCandidateRegistry.Snapshot snapshot) {
        // A null snapshot is treated the same as a degraded one.
        return snapshot == null || snapshot.health().status() == GeneratedCandidateRegistry.Status.DEGRADED;
    }
    private static boolean sameHistoricalDefinition(GeneratedCandidateRegistration a, GeneratedCandidateRegistration b) {
        return a.candidate().candidateId().equals(b.candidate().candidateId())
            && a.candidate().canonicalForm().equals(b.candidate().canonicalForm())
            && a.strategySpec().identity().equals(b.strategySpec().identity())
            && a.strategySpec().canonicalForm().equals(b.strategySpec().canonicalForm())
            && a.registrationIdentity().equals(b.registrationIdentity())
            && a.previewIdentity().equals(b.previewIdentity())
            && a.hypothesisIdentity().equals(b.hypothesisIdentity())
            && a.transformationIdentity().equals(b.transformationIdentity());
    }
    private static Result blocked(String detail) { return result(Status.BLOCKED, null, detail); }
    private static Result result(Status status, DurableStrategySpecV2Reconstruction.CanonicalStrategyIr ir, String detail) {
        // legacyPreserved is true and every other action flag is false for every outcome, BLOCKED
        // included.
        return new Result(status, ir, detail, true, false, false, false, false, false, false, false);
    }
}
