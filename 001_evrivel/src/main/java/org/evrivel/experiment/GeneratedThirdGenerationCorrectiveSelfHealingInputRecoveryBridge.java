/*
 * Prepares self-healing engine input for a corrective candidate whose enrolled registration,
 * called child2, has two registered ancestors, child1 and original. Before delegating to the
 * corrective-of-corrective recovery bridge, it checks that the inputs are present, that the
 * eligibility intent names child2 as its quarantined parent, and, when durable provenance for
 * child2 is KNOWN, that both ancestors appear in it. After the delegate returns, a READY result is
 * also held back unless the recovered input's lineage lists both ancestor spec identities. Each
 * rejection returns BLOCKED with null input and a null delegate result.
 */
package org.evrivel.experiment;

public final class GeneratedThirdGenerationCorrectiveSelfHealingInputRecoveryBridge {
  public enum Status {
    SELF_HEALING_INPUT_READY,
    INSUFFICIENT,
    BLOCKED
  }

  /**
   * All eight write and action flags are false on every path; recovery holds the delegate result,
   * or null when blocked here.
   */
  public record Result(
      Status status,
      GeneratedStrategySelfHealingEngine.Input input,
      String inputIdentity,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean evidenceWrite,
      boolean synthesis,
      boolean registration,
      boolean reservation,
      boolean arm,
      boolean apply,
      String detail,
      GeneratedCorrectiveOfCorrectiveSelfHealingInputRecoveryBridge.Result recovery) {}

  /**
   * Not synchronized and keeps no state, so every call starts from its arguments; recapture,
   * sourceContext, coherent and ledger are passed through without checks.
   */
  public Result recover(
      GeneratedSecondGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrolled,
      GeneratedEligibleSecondGenerationQuarantinedCorrectiveIntentBridge.Result eligibility,
      GeneratedCandidateRegistry.Snapshot registry,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      CurrentDecisionContext sourceContext,
      CoherentDecisionInputSnapshot coherent,
      CausalLearningLedgerStore ledger,
      SelfHealingDurableProvenanceStore.Snapshot provenance,
      long epochMs) {
    if (enrolled == null
        || enrolled.enrollment() == null
        || eligibility == null
        || eligibility.preview() == null
        || eligibility.intent() == null
        || registry == null
        || provenance == null) {
      return new Result(
          Status.BLOCKED, null, "", false, false, false, false, false, false, false, false,
          "complete third-generation recovery authorities required", null);
    }
    final var child2 = registry.registrations().get(enrolled.candidateId());
    final var child1 = child2 == null ? null : parent(child2, registry);
    final var original = child1 == null ? null : parent(child1, registry);
    // Looked up before the drift check, with a ternary that avoids dereferencing a missing child2;
    // a null result skips the provenance check below.
    final var childProvenance = child2 == null ? null : provenance.entries().get(child2.candidate().candidateId().value());
    if (child2 == null
        || child1 == null
        || original == null
        || !eligibility.intent().quarantinedParent().equals(child2.candidate().candidateId())) {
      return new Result(
          Status.BLOCKED, null, "", false, false, false, false, false, false, false, false,
          "third-generation immediate parentage drift", null);
    }
    // Applies only when provenance for child2 is KNOWN, and then needs both candidate ids and both
    // spec identities; for example, ancestor ids that list child1 but not original give "durable
    // lineage incomplete".
    if (childProvenance != null
        && childProvenance.evolutionPresence() == SelfHealingDurableProvenanceStore.Presence.KNOWN
        && (!childProvenance.ancestorCandidateIds().contains(child1.candidate().candidateId().value())
            || !childProvenance.ancestorCandidateIds().contains(original.candidate().candidateId().value())
            || !childProvenance.ancestorSpecIdentities().contains(child1.strategySpec().identity().value())
            || !childProvenance.ancestorSpecIdentities().contains(original.strategySpec().identity().value()))) {
      return new Result(
          Status.BLOCKED, null, "", false, false, false, false, false, false, false, false,
          "third-generation durable lineage incomplete", null);
    }
    final var delegated =
        new GeneratedCorrectiveOfCorrectiveSelfHealingInputRecoveryBridge().recover(
            enrolled.enrollment(),
            eligibility.preview(),
            registry,
            recapture,
            sourceContext,
            coherent,
            ledger,
            provenance,
            epochMs);
    final var status =
        switch (delegated.status()) {
          case SELF_HEALING_INPUT_READY -> Status.SELF_HEALING_INPUT_READY;
          case INSUFFICIENT -> Status.INSUFFICIENT;
          case BLOCKED -> Status.BLOCKED;
        };
    // Runs only on SELF_HEALING_INPUT_READY; an INSUFFICIENT or BLOCKED delegate result passes
    // through unchanged.
    if (status == Status.SELF_HEALING_INPUT_READY
        && (!delegated.input().lineageAncestorSpecIdentities().contains(child1.strategySpec().identity().value())
            || !delegated.input().lineageAncestorSpecIdentities().contains(original.strategySpec().identity().value()))) {
      return new Result(
          Status.BLOCKED, null, "", false, false, false, false, false, false, false, false,
          "recovered lineage incomplete", null);
    }
    return new Result(
        status,
        delegated.input(),
        delegated.inputIdentity(),
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        delegated.detail(),
        delegated);
  }

  /**
   * Resolves only the first listed parent spec identity, taking the first registration that
   * matches it, or null.
   */
  private static GeneratedCandidateRegistration parent(
      GeneratedCandidateRegistration c, GeneratedCandidateRegistry.Snapshot registry) {
    final var id =
        c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return registry.registrations().values().stream()
        .filter(r -> r.strategySpec().identity().value().equals(id))
        .findFirst()
        .orElse(null);
  }
}
