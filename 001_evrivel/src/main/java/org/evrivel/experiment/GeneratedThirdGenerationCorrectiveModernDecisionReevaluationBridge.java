/*
 * Decides whether a refreshed third-generation child candidate is selectable, but only after
 * several checks pass. Its lifecycle result must be available, the registry must resolve three
 * generations of parents, and the coherent snapshot must show the child AVAILABLE and those
 * parents QUARANTINED. A new second-generation reevaluation bridge then makes the decision from
 * the materialized lifecycle and the refreshed knowledge. Its status is mapped by name, and every
 * write or action flag in the result is set to false.
 */
package org.evrivel.experiment;

import java.util.Map;

/** Re-evaluates selectability for exactly refreshed child3. */
public final class GeneratedThirdGenerationCorrectiveModernDecisionReevaluationBridge {
  public enum Status { SELECTABLE, EXCLUDED, INSUFFICIENT_INFORMATION, BLOCKED }

  /**
   * The seven booleans from lifecycleWrite to apply are false in every result built here;
   * decision, lifecycle and knowledge are null only on the blocked path.
   */
  public record Result(Status status, String candidateId, String modernStatus, String reason,
                       boolean lifecycleWrite, boolean trustWrite, boolean promotionRequest,
                       boolean promotionCommit, boolean reservation, boolean arm, boolean apply,
                       String detail,
                       GeneratedSecondGenerationCorrectiveModernDecisionReevaluationBridge.Result decision,
                       GeneratedThirdGenerationCorrectiveInitialLifecycleBridge.Result lifecycle,
                       GeneratedThirdGenerationCorrectiveCandidateKnowledgeRefreshBridge.Result
                               knowledge) {}

  public Result evaluate(
      GeneratedThirdGenerationCorrectiveInitialLifecycleBridge.Result lifecycle,
      GeneratedThirdGenerationCorrectiveCandidateKnowledgeRefreshBridge.Result knowledge,
      GeneratedCandidateRegistry.Snapshot registry, CandidateCatalog catalog,
      CandidateExecutorRegistry executors, CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext currentDecision,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
    // Catalog, executors, currentDecision and recapture go to the delegate unchecked; a ready
    // coherent snapshot is required because its lifecycle map is read below.
    if (lifecycle == null || (lifecycle.status()
            != GeneratedThirdGenerationCorrectiveInitialLifecycleBridge.Status.AVAILABLE
            && lifecycle.status()
            != GeneratedThirdGenerationCorrectiveInitialLifecycleBridge.Status.ALREADY_AVAILABLE)
        || lifecycle.materialized() == null || knowledge == null || knowledge.refreshed() == null
        || registry == null || coherent == null || !coherent.ready()) {
      return blocked("exact child3 AVAILABLE required");
    }
    // Walks three parent links up from the child named by the refreshed knowledge (child to middle
    // to ancestor to origin); a gap at any step leaves the later ones null and blocks.
    GeneratedCandidateRegistration child = registry.registrations().get(knowledge.candidateId());
    GeneratedCandidateRegistration middle = child == null ? null : parent(child, registry);
    GeneratedCandidateRegistration ancestor = middle == null ? null : parent(middle, registry);
    GeneratedCandidateRegistration origin = ancestor == null ? null : parent(ancestor, registry);
    if (child == null || middle == null || ancestor == null || origin == null) {
      return blocked("child3 decision lineage absent");
    }
    Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> candidates =
        coherent.lifecycle().candidates();
    // The child's own entry must already be AVAILABLE while each of its three forebears must still
    // be QUARANTINED; a missing entry counts as a mismatch.
    if (!available(candidates, child) || !quarantined(candidates, middle)
        || !quarantined(candidates, ancestor) || !quarantined(candidates, origin)) {
      return blocked("child3 decision lifecycle drift");
    }
    GeneratedSecondGenerationCorrectiveModernDecisionReevaluationBridge.Result decision =
        new GeneratedSecondGenerationCorrectiveModernDecisionReevaluationBridge().evaluate(
            lifecycle.materialized(), knowledge.refreshed(), registry, catalog, executors, coherent,
            currentDecision, recapture);
    // The switch has no default, so a new constant in the delegate's Status breaks compilation
    // instead of being mapped silently.
    Status status = switch (decision.status()) {
      case SELECTABLE -> Status.SELECTABLE;
      case EXCLUDED -> Status.EXCLUDED;
      case INSUFFICIENT_INFORMATION -> Status.INSUFFICIENT_INFORMATION;
      case BLOCKED -> Status.BLOCKED;
    };
    // Ids and texts are copied from the delegate's result, which is attached along with both
    // inputs.
    return new Result(status, decision.candidateId(), decision.modernStatus(), decision.reason(),
        false, false, false, false, false, false, false, decision.detail(), decision, lifecycle,
        knowledge);
  }

  /**
   * True only when the candidate id has an entry whose effective disposition is AVAILABLE.
   */
  private static boolean available(
      Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> candidates,
      GeneratedCandidateRegistration candidate) {
    CandidateLifecycleMaterializedSnapshot.CandidateEntry entry =
        candidates.get(candidate.candidate().candidateId().value());
    return entry != null
        && entry.effectiveDisposition()
        == CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE;
  }

  private static boolean quarantined(
      Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> candidates,
      GeneratedCandidateRegistration candidate) {
    CandidateLifecycleMaterializedSnapshot.CandidateEntry entry =
        candidates.get(candidate.candidate().candidateId().value());
    return entry != null
        && entry.effectiveDisposition()
        == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
  }

  /**
   * Follows only the first listed parent spec identity and scans all registrations for a matching
   * strategy-spec identity. It returns the first match, or null when nothing matches.
   */
  private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration candidate,
      GeneratedCandidateRegistry.Snapshot registry) {
    String identity = candidate.strategySpec().lineage().parentSpecIdentities().stream().findFirst()
        .orElse("");
    return registry.registrations().values().stream().filter(
        registration -> registration.strategySpec().identity().value().equals(identity))
        .findFirst().orElse(null);
  }

  /**
   * Only status and detail carry meaning here; the ids are empty and no nested result is attached.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, "", "", "", false, false, false, false, false, false, false,
        detail, null, null, null);
  }
}
