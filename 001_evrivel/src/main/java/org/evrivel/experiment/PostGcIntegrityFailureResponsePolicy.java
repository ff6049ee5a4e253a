/*
 * Turns a failed or verified post-GC integrity result, plus a classified failure, into one
 * response decision and reason, and only recommends actions without running any. `evaluate` checks
 * in a fixed order, and the first matching branch wins: identity binding first, then
 * already-verified results, then the failure class. `out` builds every `Result`. It derives an
 * optional GC-path quarantine identity and a `sha256:` response identity from the policy version,
 * the facts, the decision, the reason, the affected domains and the quarantine identity.
 */
package org.evrivel.experiment;

/** Admissibility-only policy for post-GC integrity failure responses. */
public final class PostGcIntegrityFailureResponsePolicy {
  public static final String POLICY_VERSION = "ao-post-gc-integrity-failure-response-v1";

  public enum Decision {
    NO_ACTION,
    RECONSTRUCTION_REVIEW_REQUIRED,
    GC_ROLLBACK_REVIEW_REQUIRED,
    AUTHORITATIVE_RECOVERY_REVIEW_REQUIRED,
    QUARANTINE_GC_PATH,
    BLOCK_FURTHER_GC,
    BLOCKED
  }

  public enum Reason {
    INTEGRITY_ALREADY_VERIFIED,
    ARTIFACT_LOCAL_RECONSTRUCTION_FAILURE,
    AUXILIARY_HIDDEN_DEPENDENCY,
    AUTHORITATIVE_DOMAIN_LOSS_WITH_SOURCE,
    AUTHORITATIVE_DOMAIN_LOSS_NO_SOURCE,
    GC_RECOVERY_METADATA_FAILURE,
    UNRELATED_MUTATION,
    UNKNOWN_FAILURE,
    IDENTITY_MISMATCH
  }

  public record Result(
      Decision decision,
      Reason reason,
      String affectedDomains,
      boolean gcPathQuarantineRecommended,
      String gcPathQuarantineIdentity,
      String responseIdentity,
      boolean repairAttempted,
      boolean rollbackAttempted,
      boolean lifecycleWriteAttempted,
      boolean historyMutationAttempted,
      boolean gcMutationAttempted,
      boolean executionTriggered) {}

  /**
   * Order matters: an identity mismatch is reported even when the integrity result is verified,
   * and a verified result yields no action whatever failure class the facts carry.
   */
  public Result evaluate(PostGcIntegrityFailureResponseFacts facts) {
    if (facts == null) {
      return out(null, Decision.BLOCKED, Reason.IDENTITY_MISMATCH, false);
    }
    var integrity = facts.integrityResult();
    // Binds the integrity result and the integrity facts to the identities the caller expected, so
    // a response is never computed for a verification or GC request other than the intended one.
    if (!integrity.integrityVerificationIdentity()
            .equals(facts.expectedIntegrityVerificationIdentity())
        || !facts.integrityFacts().gcRequestIdentity().equals(facts.expectedGcRequestIdentity())) {
      return out(facts, Decision.BLOCKED, Reason.IDENTITY_MISMATCH, false);
    }
    // These two decisions are exactly the ones the integrity policy issues with its intact flags
    // set, so no quarantine identity is built here.
    if (integrity.decision() == PostGcKnowledgeIntegrityPolicy.Decision.INTEGRITY_VERIFIED
        || integrity.decision()
            == PostGcKnowledgeIntegrityPolicy.Decision.RECONSTRUCTED_AND_VERIFIED) {
      return out(facts, Decision.NO_ACTION, Reason.INTEGRITY_ALREADY_VERIFIED, false);
    }
    var failureClass = facts.failureClass();
    // Blocked, yet still passes `true`, so an unknown failure gets a quarantine recommendation and
    // identity.
    if (failureClass == PostGcIntegrityFailureClass.UNKNOWN_INTEGRITY_FAILURE) {
      return out(facts, Decision.BLOCKED, Reason.UNKNOWN_FAILURE, true);
    }
    // Decision hinges on `reconstructionViable`. For example, a missing reconstruction input that
    // is not viable gives `BLOCK_FURTHER_GC`; the same failure when viable gives
    // `RECONSTRUCTION_REVIEW_REQUIRED`. Both keep the same reason.
    if (failureClass == PostGcIntegrityFailureClass.DERIVED_RECONSTRUCTION_MISMATCH
        || failureClass == PostGcIntegrityFailureClass.RECONSTRUCTION_INPUT_MISSING) {
      return out(
          facts,
          facts.reconstructionViable()
              ? Decision.RECONSTRUCTION_REVIEW_REQUIRED
              : Decision.BLOCK_FURTHER_GC,
          Reason.ARTIFACT_LOCAL_RECONSTRUCTION_FAILURE,
          true);
    }
    if (failureClass == PostGcIntegrityFailureClass.AUXILIARY_DEPENDENCY_DISCOVERED) {
      return out(facts, Decision.QUARANTINE_GC_PATH, Reason.AUXILIARY_HIDDEN_DEPENDENCY, true);
    }
    if (failureClass == PostGcIntegrityFailureClass.GC_JOURNAL_CORRUPTION) {
      return out(
          facts,
          Decision.GC_ROLLBACK_REVIEW_REQUIRED,
          Reason.GC_RECOVERY_METADATA_FAILURE,
          true);
    }
    if (failureClass == PostGcIntegrityFailureClass.UNRELATED_MUTATION_DETECTED) {
      return out(facts, Decision.BLOCK_FURTHER_GC, Reason.UNRELATED_MUTATION, true);
    }
    // Every other failure class (including an absent one) is treated as authoritative loss.
    return out(
        facts,
        Decision.AUTHORITATIVE_RECOVERY_REVIEW_REQUIRED,
        facts.exactDurableAuthoritativeSourceAvailable()
            ? Reason.AUTHORITATIVE_DOMAIN_LOSS_WITH_SOURCE
            : Reason.AUTHORITATIVE_DOMAIN_LOSS_NO_SOURCE,
        true);
  }

  /**
   * `quarantine` drives both `gcPathQuarantineRecommended` and whether a quarantine identity is
   * computed; when it is false, or facts are null, that identity is the empty string.
   */
  private static Result out(
      PostGcIntegrityFailureResponseFacts facts,
      Decision decision,
      Reason reason,
      boolean quarantine) {
    var affected = facts == null ? "" : facts.affectedDomains();
    var quarantineIdentity =
        facts == null || !quarantine
            ? ""
            : GcPathQuarantineIdentity.create(
                    facts.integrityFacts().gcRequestIdentity(),
                    facts.integrityFacts().gcReviewIdentity(),
                    facts.integrityFacts().deletedArtifactIdentity(),
                    facts.integrityFacts().category().name(),
                    facts.integrityResult().integrityVerificationIdentity(),
                    facts.failureClass(),
                    facts.dependencyFacts(),
                    facts.reconstructionFacts(),
                    POLICY_VERSION)
                .identity();
    // The quarantine identity is part of the hashed text, so identical facts with a different
    // quarantine choice produce a different response identity; null facts hash as the literal
    // "missing".
    var identity =
        "sha256:"
            + ContractValues.sha256(
                POLICY_VERSION
                    + "|"
                    + (facts == null ? "missing" : facts.identity())
                    + "|"
                    + decision
                    + "|"
                    + reason
                    + "|"
                    + affected
                    + "|"
                    + quarantineIdentity);
    // The six attempt/trigger flags are passed as `false` on every path, since `out` is the only
    // place a `Result` is created.
    return new Result(
        decision,
        reason,
        affected,
        quarantine,
        quarantineIdentity,
        identity,
        false,
        false,
        false,
        false,
        false,
        false);
  }
}
