/*
 * Hands a third-generation corrective candidate that is ready to apply over to the
 * second-generation start handoff, after resolving its four-level lineage in the replay capture's
 * registry. One delegate instance is kept for the life of this bridge, and start is synchronized,
 * so calls through one bridge reach that delegate one at a time. The delegate's status is mapped
 * name for name. Of its flags, only startIntent is copied; the other five are false.
 */
package org.evrivel.experiment;

import java.nio.file.Path;

public final class GeneratedThirdGenerationCorrectiveStartHandoffBridge {
  public enum Status {
    PRE,
    BLOCKED,
    DUPLICATE_SUPPRESSED
  }

  public record Result(
      Status status,
      String childCandidateId,
      String experimentId,
      boolean startIntent,
      boolean physicalApply,
      boolean measurement,
      boolean evidenceWrite,
      boolean lifecycleWrite,
      boolean trustWrite,
      String detail,
      GeneratedSecondGenerationCorrectiveStartHandoffBridge.Result start) {}

  /**
   * Shared across all calls to start on this instance, unlike the sibling bridges, which build a
   * delegate per call.
   */
  private final GeneratedSecondGenerationCorrectiveStartHandoffBridge delegate =
      new GeneratedSecondGenerationCorrectiveStartHandoffBridge();

  public synchronized Result start(
      GeneratedThirdGenerationCorrectiveApplyPreflightBridge.Result ready,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture eventReplay,
      ExperimentCoordinator coordinator,
      DeterministicExperimentSources sources,
      DeterministicExperimentConfig config,
      Path eventJournal) {
    // The registry comes from eventReplay itself, so lineage is judged against the same capture
    // the delegate replays; coordinator, sources, config and eventJournal are not checked here.
    if (ready == null || ready.preflight() == null || eventReplay == null || eventReplay.registry() == null)
      return blocked("exact child3 READY_TO_APPLY required");
    final var child3 = eventReplay.registry().registrations().get(ready.childCandidateId());
    final var child2 = child3 == null ? null : parent(child3, eventReplay.registry());
    final var child1 = child2 == null ? null : parent(child2, eventReplay.registry());
    final var root = child1 == null ? null : parent(child1, eventReplay.registry());
    // Every link must list the next ancestor's spec identity among its parent identities, and a
    // missing registration at any level blocks with "child3 start lineage drift".
    if (child3 == null
        || child2 == null
        || child1 == null
        || root == null
        || !child3.strategySpec().lineage().parentSpecIdentities().contains(child2.strategySpec().identity().value())
        || !child2.strategySpec().lineage().parentSpecIdentities().contains(child1.strategySpec().identity().value())
        || !child1.strategySpec().lineage().parentSpecIdentities().contains(root.strategySpec().identity().value())) {
      return blocked("child3 start lineage drift");
    }
    // Passes the inner preflight result, not the third-generation wrapper, to the delegate.
    final var delegated =
        delegate.start(
            ready.preflight(),
            eventReplay,
            coordinator,
            sources,
            config,
            eventJournal);
    final var status =
        switch (delegated.status()) {
          case PRE -> Status.PRE;
          case BLOCKED -> Status.BLOCKED;
          case DUPLICATE_SUPPRESSED -> Status.DUPLICATE_SUPPRESSED;
        };
    return new Result(
        status,
        delegated.childCandidateId(),
        delegated.experimentId(),
        delegated.startIntent(),
        false,
        false,
        false,
        false,
        false,
        delegated.detail(),
        delegated);
  }

  /**
   * Follows only the first parent spec identity, returning the first matching registration or
   * null.
   */
  private static GeneratedCandidateRegistration parent(
      GeneratedCandidateRegistration child,
      GeneratedCandidateRegistry.Snapshot registry) {
    final var id =
        child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return registry.registrations().values().stream()
        .filter(r -> r.strategySpec().identity().value().equals(id))
        .findFirst()
        .orElse(null);
  }

  /**
   * Returns a null delegate result, so a local block can be told apart from a BLOCKED status
   * reported by the delegate.
   */
  private static Result blocked(String detail) {
    return new Result(
        Status.BLOCKED, "", "", false, false, false, false, false, false, detail, null);
  }
}
