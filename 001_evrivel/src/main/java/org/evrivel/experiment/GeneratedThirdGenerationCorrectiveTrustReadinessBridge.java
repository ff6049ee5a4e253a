/*
 * Decides whether a promoted third-generation corrective candidate may move toward trust, by
 * gating on the promotion result and then delegating to the second-generation trust readiness
 * bridge. The promotion must be COMMITTED, ALREADY_COMMITTED or NO_OP with disposition
 * "EXPERIMENTAL". The lineage must resolve to child2, child1 and root, with child3 EXPERIMENTAL
 * and each ancestor QUARANTINED. After delegation, the evidence counts the delegate reports are
 * checked against the knowledge snapshot, and any mismatch replaces the delegate's answer with
 * BLOCKED. Every result carries false for all seven write and action flags.
 */
package org.evrivel.experiment;

public final class GeneratedThirdGenerationCorrectiveTrustReadinessBridge {
  public enum Status {
    ELIGIBLE,
    NOT_ELIGIBLE,
    INSUFFICIENT,
    BLOCKED
  }

  /**
   * readiness and promotion keep the delegate result and the input promotion result; both are null
   * only when blocked here.
   */
  public record Result(
      Status status,
      ModernCandidateDecisionPolicy.Reason reason,
      String evidenceIdentity,
      long positiveEvidence,
      long negativeEvidence,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean trusted,
      boolean scopeGrant,
      boolean reservation,
      boolean arm,
      boolean apply,
      String detail,
      GeneratedSecondGenerationCorrectiveTrustReadinessBridge.Result readiness,
      GeneratedThirdGenerationCorrectiveProductivePromotionCommitBridge.Result promotion) {}

  /**
   * Stateless and not synchronized; catalog, executors, decisionContext and recapture go to the
   * delegate unchecked.
   */
  public Result evaluate(
      GeneratedThirdGenerationCorrectiveProductivePromotionCommitBridge.Result promotionResult,
      GeneratedCandidateRegistry.Snapshot registry,
      CandidateCatalog catalog,
      CandidateExecutorRegistry executors,
      CoherentDecisionInputSnapshot decisionInput,
      CurrentDecisionContext decisionContext,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
    // The disposition is compared as the exact string "EXPERIMENTAL", so any other value blocks
    // even when the status passes.
    if (promotionResult == null
        || (promotionResult.status()
                != GeneratedThirdGenerationCorrectiveProductivePromotionCommitBridge.Status
                    .COMMITTED
            && promotionResult.status()
                != GeneratedThirdGenerationCorrectiveProductivePromotionCommitBridge.Status
                    .ALREADY_COMMITTED
            && promotionResult.status()
                != GeneratedThirdGenerationCorrectiveProductivePromotionCommitBridge.Status.NO_OP)
        || promotionResult.committed() == null
        || !"EXPERIMENTAL".equals(promotionResult.disposition())
        || registry == null
        || decisionInput == null) {
      return blocked("exact child3 EXPERIMENTAL required");
    }
    final GeneratedCandidateRegistration child3 =
        registry.registrations().get(promotionResult.candidateId());
    final GeneratedCandidateRegistration child2 = child3 == null ? null : parent(child3, registry);
    final GeneratedCandidateRegistration child1 = child2 == null ? null : parent(child2, registry);
    final GeneratedCandidateRegistration root = child1 == null ? null : parent(child1, registry);
    // A missing link at any of the three parent hops blocks before lifecycle entries are read.
    if (child3 == null || child2 == null || child1 == null || root == null) {
      return blocked("child3 trust lineage absent");
    }
    final var entries = decisionInput.lifecycle().candidates();
    // An absent lifecycle entry counts as a failure, the same as a wrong disposition.
    if (!experimental(entries, child3)
        || !quarantined(entries, child2)
        || !quarantined(entries, child1)
        || !quarantined(entries, root)) {
      return blocked("child3 trust lifecycle drift");
    }

    // Receives the inner committed result from the promotion, not the third-generation wrapper.
    final var delegated =
        new GeneratedSecondGenerationCorrectiveTrustReadinessBridge()
            .evaluate(
                promotionResult.committed(),
                registry,
                catalog,
                executors,
                decisionInput,
                decisionContext,
                recapture);
    final var status =
        switch (delegated.status()) {
          case ELIGIBLE -> Status.ELIGIBLE;
          case NOT_ELIGIBLE -> Status.NOT_ELIGIBLE;
          case INSUFFICIENT -> Status.INSUFFICIENT;
          case BLOCKED -> Status.BLOCKED;
        };
    // Read after delegation, so the delegate's counts can be checked against the same decision
    // input; e.g. delegate counts of 4 positive and 1 negative against knowledge counts of 4 and 2
    // block with "trust evidence counts changed", whatever status the delegate gave.
    final var knowledge = decisionInput.knowledge().candidates().get(child3.candidate().candidateId().value());
    // A candidate with no knowledge entry also blocks here, even when the delegate reported
    // ELIGIBLE.
    if (knowledge == null
        || delegated.positiveEvidence() != knowledge.global().direction().positiveEligible()
        || delegated.negativeEvidence() != knowledge.global().direction().negativeEligible()) {
      return blocked("trust evidence counts changed");
    }
    return new Result(
        status,
        delegated.reason(),
        delegated.evidenceIdentity(),
        delegated.positiveEvidence(),
        delegated.negativeEvidence(),
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        delegated.detail(),
        delegated,
        promotionResult);
  }

  /**
   * Maps a policy outcome onto this bridge's status: ALLOW gives ELIGIBLE, DEFER gives
   * INSUFFICIENT, and BLOCK and NO_OP both give NOT_ELIGIBLE; evaluate does not call it.
   */
  public static Status map(ModernCandidateDecisionPolicy.Outcome outcome) {
    return switch (outcome) {
      case ALLOW -> Status.ELIGIBLE;
      case DEFER -> Status.INSUFFICIENT;
      case BLOCK, NO_OP -> Status.NOT_ELIGIBLE;
    };
  }

  private static boolean experimental(
      java.util.Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> entries,
      GeneratedCandidateRegistration registration) {
    final var e = entries.get(registration.candidate().candidateId().value());
    return e != null
        && e.effectiveDisposition()
            == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL;
  }

  private static boolean quarantined(
      java.util.Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> entries,
      GeneratedCandidateRegistration registration) {
    final var e = entries.get(registration.candidate().candidateId().value());
    return e != null
        && e.effectiveDisposition()
            == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
  }

  /**
   * Uses only the first parent spec identity and returns the first registration whose identity
   * matches, or null.
   */
  private static GeneratedCandidateRegistration parent(
      GeneratedCandidateRegistration c,
      GeneratedCandidateRegistry.Snapshot registry) {
    final var id =
        c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return registry.registrations().values().stream()
        .filter(r -> r.strategySpec().identity().value().equals(id))
        .findFirst()
        .orElse(null);
  }

  /**
   * Evidence counts are zero and reason and both nested results are null in every locally blocked
   * result.
   */
  private static Result blocked(String detail) {
    return new Result(
        Status.BLOCKED, null, "", 0, 0, false, false, false, false, false, false, false, detail,
        null, null);
  }
}
