/*
 * Checks that an EXPERIMENTAL candidate's commit, registration, registry entry, coherent snapshot,
 * current context, recapture and evidence all agree. It then asks ModernCandidateDecisionPolicy
 * whether a move to TRUSTED would be allowed, and maps the outcome to a readiness status. Every
 * result it returns has all four write and authority flags false, so it only reports and never
 * changes state. Missing inputs and any disagreement both end in BLOCKED.
 */
package org.evrivel.experiment;

/** Evaluates EXPERIMENTAL generated lifecycle binding and the general trust-readiness decision. */
public final class GeneratedExperimentalTrustReadinessBridge {
  public enum Status {
    ELIGIBLE,
    NOT_ELIGIBLE,
    INSUFFICIENT,
    BLOCKED
  }

  /**
   * evidenceIdentity and decisionIdentity are empty on BLOCKED, and reason is null there.
   */
  public record Result(
      Status status,
      ModernCandidateDecisionPolicy.Reason reason,
      String evidenceIdentity,
      String decisionIdentity,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean executionWrite,
      boolean permanentAuthority,
      String detail) {}

  /**
   * Runs three gates in order: presence and readiness, then exact cross-source agreement, then the
   * policy decision. Only the last gate can yield anything other than BLOCKED.
   */
  public Result evaluate(
      GeneratedPromotionRequestProductiveCommitHandoff.Result commit,
      GeneratedCandidateRegistration registration,
      GeneratedCandidateRegistry.Snapshot registry,
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      ModernDecisionEvidence evidence) {
    // The commit must be COMMITTED or ALREADY_COMMITTED. All inputs must be non-null, and the
    // coherent snapshot must be ready and not stale.
    if (commit == null
        || (commit.status() != GeneratedPromotionRequestProductiveCommitHandoff.Status.COMMITTED
            && commit.status()
                != GeneratedPromotionRequestProductiveCommitHandoff.Status.ALREADY_COMMITTED)
        || registration == null
        || registry == null
        || coherent == null
        || current == null
        || recapture == null
        || evidence == null
        || !coherent.ready()
        || coherent.stale())
      return blocked("complete current EXPERIMENTAL facts required");
    // entry is null when the coherent snapshot has no lifecycle or lacks this candidate; the exact
    // check then fails.
    CandidateLifecycleMaterializedSnapshot.CandidateEntry entry =
        coherent.lifecycle() == null
            ? null
            : coherent.lifecycle().candidates().get(registration.candidate().candidateId().value());
    // Requires that the registry holds an equal registration and that the commit and lifecycle
    // entry both show EXPERIMENTAL. The recapture and current context must match the
    // registration's identity, context, side and source. The evidence must be tied to the same
    // candidate, coherent generation, source identity and knowledge and lifecycle payload hashes.
    boolean exact =
        registration.equals(registry.registrations().get(registration.candidate().candidateId().value()))
            && commit.candidateId().equals(registration.candidate().candidateId().value())
            && commit.effectiveDisposition()
                .equals(CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL.name())
            && registration.registrationIdentity().equals(recapture.registrationIdentity())
            && registration.candidate().candidateId().value().equals(recapture.candidateId())
            && registration.canonicalRuntimeContext().equals(recapture.context())
            && registration.runtimeSide().equals(recapture.side().name())
            && registration.adapterSourceIdentity().equals(recapture.sourceIdentity())
            && registration.canonicalRuntimeContext().equals(current.canonicalIdentity())
            && entry != null
            && entry.effectiveDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
            && evidence.candidateId().equals(registration.candidate().candidateId())
            && evidence.currentDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
            && evidence.coherentGenerationId() == coherent.generationId()
            && evidence.coherentSourceIdentity()
                .equals(ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()))
            && evidence.candidateKnowledgeIdentity().equals(coherent.sources().knowledgePayloadHash())
            && evidence.candidateLifecycleIdentity()
                .equals(coherent.sources().lifecyclePayloadHash());
    if (!exact) return blocked("generated trust readiness provenance drift");
    // The request always targets TRUSTED with POSITIVE_CAUSAL_EVIDENCE and MANUAL_REVIEW, and
    // passes 0L and null for the last two arguments.
    ModernCandidateDecisionPolicy.Request request =
        new ModernCandidateDecisionPolicy.Request(
            evidence,
            CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED,
            ModernCandidateDecision.Reason.POSITIVE_CAUSAL_EVIDENCE,
            ModernCandidateDecision.Actor.MANUAL_REVIEW,
            0L,
            null);
    ModernCandidateDecisionPolicy.Result result = new ModernCandidateDecisionPolicy().evaluate(request);
    // ALLOW maps to ELIGIBLE, DEFER to INSUFFICIENT, and BLOCK and NO_OP to NOT_ELIGIBLE. The
    // switch has no default, so a new outcome constant would stop it from compiling.
    Status status =
        switch (result.outcome()) {
          case ALLOW -> Status.ELIGIBLE;
          case DEFER -> Status.INSUFFICIENT;
          case BLOCK, NO_OP -> Status.NOT_ELIGIBLE;
        };
    // decisionIdentity is "" when the policy returns no decision.
    return new Result(
        status,
        result.reason(),
        evidence.evidenceIdentity(),
        result.decision() == null ? "" : result.decision().decisionId(),
        false,
        false,
        false,
        false,
        "existing general ModernCandidateDecisionPolicy trust readiness: " + result.detail());
  }

  /**
   * Shared by both BLOCKED exits; only the detail text differs.
   */
  private static Result blocked(String detail) {
    return new Result(
        Status.BLOCKED, null, "", "", false, false, false, false, detail);
  }
}
