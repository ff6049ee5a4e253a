/*
 * Decides whether retained material of a superseded parent may enter GC review. The checks run in
 * order: the parent must be superseded and the child trusted with a known scope. Every recorded
 * identity must then match the supersession provenance, and unknown ownership forces full
 * retention. Reconstruction must be proven before derived or auxiliary material is offered. Only a
 * decision is produced: all eleven action flags are false, and out hashes the version, facts
 * identity, classification identity, decision and reason into the review identity.
 */
package org.evrivel.experiment;

public final class SupersededParentGcEligibilityPolicy {
    public static final String POLICY_VERSION =
            "ao-superseded-parent-retention-gc-eligibility-review-v1";

    public enum Decision {
        RETAIN_ALL, ELIGIBLE_FOR_METADATA_GC_REVIEW,
        ELIGIBLE_FOR_AUXILIARY_ARTIFACT_GC_REVIEW,
        NEEDS_MORE_RETENTION_EVIDENCE, BLOCKED, NO_ACTION
    }

    public enum Reason {
        RECONSTRUCTIBLE_DERIVED_ONLY, AUXILIARY_NON_AUTHORITATIVE_ONLY,
        UNKNOWN_MUST_RETAIN, NO_REVIEWABLE_MATERIAL,
        PROVENANCE_OR_IDENTITY_DRIFT, PARENT_NOT_SUPERSEDED,
        CHILD_NOT_EXACT_SCOPE_TRUSTED, RECONSTRUCTION_NOT_PROVEN
    }

    public record Result(Decision decision, Reason reason, String classificationIdentity,
                         String reviewIdentity,
                         boolean deleteAttempted, boolean compactionAttempted,
                         boolean lifecycleWriteAttempted, boolean historyRemoved,
                         boolean lineageRemoved, boolean evidenceRemoved,
                         boolean parentReleased, boolean parentRehabilitated,
                         boolean p2cAttempted, boolean executionTriggered,
                         boolean permanentApplied) {}

    public Result evaluate(SupersededParentRetentionFacts facts) {
        // Null facts block, and out records "missing" with an empty classification identity.
        if (facts == null) return out(null, Decision.BLOCKED, Reason.PROVENANCE_OR_IDENTITY_DRIFT);
        if (facts.parentDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED) {
            return out(facts, Decision.NO_ACTION, Reason.PARENT_NOT_SUPERSEDED);
        }
        // An untrusted child, or a trusted child whose scope health is not KNOWN, keeps
        // everything.
        if (facts.childDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                || facts.childScope().health() != TrustedAuthorityScope.Health.KNOWN) {
            return out(facts, Decision.RETAIN_ALL, Reason.CHILD_NOT_EXACT_SCOPE_TRUSTED);
        }
        var provenance = facts.supersessionProvenance();
        // The provenance null check comes before any of its fields are read. Each of the
        // supersession event, lineage, quarantine provenance, both evidence sets and the scope
        // identity must equal the provenance record, and the registry must be healthy.
        if (!facts.exactParentChild() || !facts.provenanceComplete()
                || provenance == null
                || !facts.supersessionEventIdentity()
                .equals(provenance.supersessionRequestIdentity())
                || !facts.lineageIdentity().equals(provenance.lineageIdentity())
                || !facts.quarantineProvenance().equals(provenance.quarantineProvenance())
                || !facts.parentEvidenceSetIdentity().equals(provenance.parentEvidenceSetIdentity())
                || !facts.childEvidenceSetIdentity().equals(provenance.childEvidenceSetIdentity())
                || !facts.childScope().identity().equals(provenance.trustedScopeIdentity())
                || !facts.registryHealthy()) {
            return out(facts, Decision.BLOCKED, Reason.PROVENANCE_OR_IDENTITY_DRIFT);
        }
        // Unknown ownership overrides any material that would otherwise be reviewable.
        if (facts.unknownOwnershipPresent()) {
            return out(facts, Decision.RETAIN_ALL, Reason.UNKNOWN_MUST_RETAIN);
        }
        // For example, if a derived snapshot is present but the materialization cannot be
        // reconstructed, the result is NEEDS_MORE_RETENTION_EVIDENCE rather than eligibility.
        if (!facts.materializationReconstructible()
                && (facts.derivedSnapshotPresent() || facts.auxiliaryDuplicatePresent())) {
            return out(facts, Decision.NEEDS_MORE_RETENTION_EVIDENCE,
                    Reason.RECONSTRUCTION_NOT_PROVEN);
        }
        // When both kinds of material are present, the auxiliary duplicate wins and the derived
        // snapshot is not reported.
        if (facts.auxiliaryDuplicatePresent()) {
            return out(facts, Decision.ELIGIBLE_FOR_AUXILIARY_ARTIFACT_GC_REVIEW,
                    Reason.AUXILIARY_NON_AUTHORITATIVE_ONLY);
        }
        if (facts.derivedSnapshotPresent()) {
            return out(facts, Decision.ELIGIBLE_FOR_METADATA_GC_REVIEW,
                    Reason.RECONSTRUCTIBLE_DERIVED_ONLY);
        }
        // Reached when no derived snapshot and no auxiliary duplicate are present.
        return out(facts, Decision.RETAIN_ALL, Reason.NO_REVIEWABLE_MATERIAL);
    }

    private static Result out(SupersededParentRetentionFacts facts, Decision decision,
                              Reason reason) {
        String classification = facts == null ? "" : facts.classification().identity();
        String identity = "sha256:" + ContractValues.sha256(POLICY_VERSION + "|"
                + (facts == null ? "missing" : facts.identity()) + "|" + classification + "|"
                + decision + "|" + reason);
        return new Result(decision, reason, classification, identity,
                false, false, false, false, false, false, false, false, false, false, false);
    }
}
