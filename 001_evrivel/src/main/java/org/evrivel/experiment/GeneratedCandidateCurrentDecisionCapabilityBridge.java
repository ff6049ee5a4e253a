/*
 * Checks that a refreshed knowledge result still matches the live runtime, then hands out
 * read-only decision inputs. resolve runs its gates in order: exact preconditions, an unchanged
 * runtime between the two captures, an unchanged durable registration and context, and finally a
 * coordinator refresh that must contain the candidate. Every Result it builds sets all six write,
 * promotion and execution flags to false.
 */
package org.evrivel.experiment;

/**
 * Attaches current read-only decision capabilities after coherent refresh.
 */
public final class GeneratedCandidateCurrentDecisionCapabilityBridge {
  public enum Status {
    DECISION_CAPABILITIES_AVAILABLE,
    COHERENT_INPUT_NOT_CURRENT,
    RUNTIME_NOT_CURRENT,
    BLOCKED
  }

  /**
   * When built by resolve, every runtime field comes from the current capture, not the earlier
   * captured one.
   */
  public record Bundle(
      CoherentDecisionInputSnapshot coherent,
      CanonicalModernExecutorWiring wiring,
      GeneratedCandidateRegistry.Snapshot registry,
      CandidateCatalog catalog,
      CurrentDecisionContext current,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      long serverSessionId,
      long reloadEpoch,
      String observedTargetKey,
      String runtimeIdentity) {}

  public record Result(
      Status status,
      Bundle bundle,
      boolean knowledgeRefresh,
      boolean lifecycleWrite,
      boolean dispositionWrite,
      boolean trustWrite,
      boolean promotion,
      boolean execution,
      String detail) {}

  /**
   * The coordinator refresh runs only after the cheaper runtime and registration checks pass, so a
   * changed runtime never triggers a refresh.
   */
  public Result resolve(
      GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
      GeneratedCandidateRegistration registration,
      ExperimentCoordinator coordinator,
      CanonicalModernExecutorWiring wiring,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
    // Only schema version 2 registrations are accepted, and the wiring must report an exact
    // productive reference.
    if (!validKnowledge(knowledge) || registration == null
        || registration.schemaVersion() != 2 || coordinator == null
        || wiring == null || !wiring.exactProductiveReference()
        || captured == null || current == null) {
      return out(Status.BLOCKED, "exact decision capabilities required");
    }
    if (!sameRuntime(captured, current)) {
      return out(Status.RUNTIME_NOT_CURRENT, "runtime capture changed");
    }
    GeneratedCandidateRegistration durable =
        current.registry().registrations().get(knowledge.candidateId());
    // The registration passed in must equal the durable one by record equality, so any field
    // difference counts as a change.
    if (!registration.equals(durable)
        || current.catalog().find(registration.candidate().candidateId()).isEmpty()
        || !registration.canonicalRuntimeContext().equals(
            current.current().canonicalIdentity())) {
      return out(Status.RUNTIME_NOT_CURRENT, "registration or current context changed");
    }
    CoherentDecisionInputSnapshot coherent = coordinator.refreshDecisionInputsIfNeeded();
    // A ready generation is not enough; its knowledge must already hold this candidate's refreshed
    // entry.
    if (!coherent.ready() || coherent.knowledge() == null
        || !coherent.knowledge().candidates().containsKey(knowledge.candidateId())) {
      return out(Status.COHERENT_INPUT_NOT_CURRENT,
          "current coherent generation does not contain refreshed knowledge");
    }
    // Enum.valueOf throws if the registration's runtime side is not an exact constant name, so the
    // exception leaves resolve instead of becoming a status.
    var recapture = new GeneratedCandidateModernDecisionInputBridge.Recapture(
        registration.registrationIdentity(), knowledge.candidateId(),
        registration.canonicalRuntimeContext(),
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(
            registration.runtimeSide()),
        registration.adapterSourceIdentity());
    // For example, session 7, reload 2, target "t" and context "ctx" give "7:2:t:ctx".
    String runtimeIdentity = current.serverSessionId() + ":" + current.reloadEpoch() + ":"
        + current.observedTargetKey() + ":" + current.current().canonicalIdentity();
    return new Result(Status.DECISION_CAPABILITIES_AVAILABLE,
        new Bundle(coherent, wiring, current.registry(), current.catalog(),
            current.current(), recapture, current.serverSessionId(), current.reloadEpoch(),
            current.observedTargetKey(), runtimeIdentity),
        false, false, false, false, false, false,
        "current read-only decision capabilities");
  }

  private static boolean validKnowledge(
      GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge) {
    // Only KNOWLEDGE_READY and ALREADY_REFLECTED count as usable knowledge; any other status, or
    // null, blocks.
    return knowledge != null && (knowledge.status()
        == GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.KNOWLEDGE_READY
        || knowledge.status()
            == GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.ALREADY_REFLECTED);
  }

  private static boolean sameRuntime(
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture first,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
    // The two captures must agree on session, reload epoch, target key and context identity; the
    // registry and catalog are compared separately by resolve.
    return first.serverSessionId() == current.serverSessionId()
        && first.reloadEpoch() == current.reloadEpoch()
        && first.observedTargetKey().equals(current.observedTargetKey())
        && first.current().canonicalIdentity().equals(current.current().canonicalIdentity());
  }

  private static Result out(Status status, String detail) {
    // Non-available outcomes never carry a bundle.
    return new Result(status, null, false, false, false, false, false, false, detail);
  }
}
