/*
 * Decides whether knowledge is intact after a GC run by passing the facts through a fixed sequence
 * of gates; the first failing gate sets the decision and reason. The gates cover, in turn, the
 * journal, the deleted artifact's absence, the lifecycle, provenance and scope, lineage and
 * registry, unrelated artifacts, and finally the retention category. Only
 * `RECONSTRUCTED_AND_VERIFIED` and `INTEGRITY_VERIFIED` set the five intact flags. The response
 * policy treats exactly these two outcomes as needing no action.
 */
package org.evrivel.experiment;

/** Deterministic post-GC knowledge integrity verification policy. */
public final class PostGcKnowledgeIntegrityPolicy {
  public static final String POLICY_VERSION =
      "ao-post-gc-knowledge-integrity-verification-v1";

  public enum Decision {
    INTEGRITY_VERIFIED,
    RECONSTRUCTED_AND_VERIFIED,
    NEEDS_RECONSTRUCTION,
    INTEGRITY_MISMATCH,
    BLOCKED,
    NO_ACTION
  }

  public enum Reason {
    AUXILIARY_ABSENCE_SAFE,
    DERIVED_RECONSTRUCTION_MATCH,
    RECONSTRUCTION_REQUIRED,
    RECONSTRUCTION_INPUT_MISSING,
    RECONSTRUCTED_IDENTITY_MISMATCH,
    JOURNAL_NOT_EXACT_COMPLETE,
    LIFECYCLE_OR_IDENTITY_MISMATCH,
    PROVENANCE_OR_SCOPE_MISMATCH,
    CAUSAL_LINEAGE_OR_REGISTRY_MISMATCH,
    UNRELATED_MUTATION
  }

  public record Result(
      Decision decision,
      Reason reason,
      String journalCompletionIdentity,
      String integrityVerificationIdentity,
      boolean authoritativeHistoryIntact,
      boolean causalEvidenceIntact,
      boolean lineageIntact,
      boolean lifecycleIntact,
      boolean trustedScopeIntact,
      boolean deleteAttempted,
      boolean gcAttempted,
      boolean repairAttempted,
      boolean lifecycleWriteAttempted,
      boolean historyMutationAttempted,
      boolean executionTriggered) {}

  public Result evaluate(PostGcKnowledgeIntegrityFacts facts) {
    if (facts == null) {
      return out(null, Decision.BLOCKED, Reason.LIFECYCLE_OR_IDENTITY_MISMATCH, false);
    }
    // The journal must be ready, complete and for the same GC request; otherwise nothing else is
    // examined and the result is `BLOCKED`.
    if (facts.journal().health() != GcCommitJournal.Health.READY
        || facts.journal().state() != GcCommitJournal.State.COMPLETE
        || !facts.gcRequestIdentity().equals(facts.journal().request())) {
      return out(facts, Decision.BLOCKED, Reason.JOURNAL_NOT_EXACT_COMPLETE, false);
    }
    if (!facts.deletedArtifactAbsent()) {
      return out(facts, Decision.INTEGRITY_MISMATCH, Reason.LIFECYCLE_OR_IDENTITY_MISMATCH, false);
    }
    // Expects the parent to end `SUPERSEDED` and the child `TRUSTED`; any other disposition counts
    // as a lifecycle mismatch even if the exactness flags hold.
    if (!facts.parentExact()
        || !facts.childExact()
        || facts.parentDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED
        || facts.childDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
        || !facts.lifecycleIntact()) {
      return out(facts, Decision.INTEGRITY_MISMATCH, Reason.LIFECYCLE_OR_IDENTITY_MISMATCH, false);
    }
    if (!facts.trustedScopeIntact()
        || facts.trustedScope().health() != TrustedAuthorityScope.Health.KNOWN
        || !facts.quarantineIntact()
        || !facts.trustIntact()
        || !facts.supersessionIntact()) {
      return out(
          facts, Decision.INTEGRITY_MISMATCH, Reason.PROVENANCE_OR_SCOPE_MISMATCH, false);
    }
    if (!facts.lineageIntact()
        || !facts.causalEvidenceIntact()
        || !facts.trustedEvidenceIntact()
        || !facts.registrySpecsIntact()) {
      return out(
          facts,
          Decision.INTEGRITY_MISMATCH,
          Reason.CAUSAL_LINEAGE_OR_REGISTRY_MISMATCH,
          false);
    }
    if (!facts.unrelatedArtifactsIntact()) {
      return out(facts, Decision.INTEGRITY_MISMATCH, Reason.UNRELATED_MUTATION, false);
    }
    // Derived artifacts pass three steps in order: input available, reconstruction performed,
    // reconstructed identity equal to the deleted one. For example, input present but not yet
    // reconstructed gives `NEEDS_RECONSTRUCTION` rather than a mismatch.
    if (facts.category() == RetentionClassification.Class.RECONSTRUCTIBLE_DERIVED) {
      if (!facts.reconstructionInputAvailable()) {
        return out(facts, Decision.BLOCKED, Reason.RECONSTRUCTION_INPUT_MISSING, false);
      }
      if (!facts.reconstructionPerformed()) {
        return out(facts, Decision.NEEDS_RECONSTRUCTION, Reason.RECONSTRUCTION_REQUIRED, false);
      }
      if (!facts.deletedArtifactIdentity().equals(facts.reconstructedSemanticIdentity())) {
        return out(
            facts, Decision.INTEGRITY_MISMATCH, Reason.RECONSTRUCTED_IDENTITY_MISMATCH, false);
      }
      return out(
          facts, Decision.RECONSTRUCTED_AND_VERIFIED, Reason.DERIVED_RECONSTRUCTION_MATCH, true);
    }
    // Auxiliary artifacts are verified on absence alone, with no reconstruction check.
    if (facts.category() == RetentionClassification.Class.AUXILIARY_REVIEWABLE) {
      return out(facts, Decision.INTEGRITY_VERIFIED, Reason.AUXILIARY_ABSENCE_SAFE, true);
    }
    // Any other retention category is blocked, even when every intact flag is true.
    return out(facts, Decision.BLOCKED, Reason.LIFECYCLE_OR_IDENTITY_MISMATCH, false);
  }

  /**
   * `ok` sets all five intact flags together; the six attempt/trigger flags are false on every
   * path.
   */
  private static Result out(
      PostGcKnowledgeIntegrityFacts facts,
      Decision decision,
      Reason reason,
      boolean ok) {
    var journal =
        facts == null
            ? ""
            : PostGcKnowledgeIntegrityFacts.journalIdentity(facts.journal());
    // The identity covers the policy version, the facts identity (or "missing"), the journal
    // identity, the decision and the reason, so two runs over the same facts always produce the
    // same identity.
    var identity =
        "sha256:"
            + ContractValues.sha256(
                POLICY_VERSION
                    + "|"
                    + (facts == null ? "missing" : facts.identity())
                    + "|"
                    + journal
                    + "|"
                    + decision
                    + "|"
                    + reason);
    return new Result(
        decision, reason, journal, identity, ok, ok, ok, ok, ok, false, false, false, false,
        false, false);
  }
}
