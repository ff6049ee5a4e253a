/*
 * Turns a second-generation corrective candidate's refreshed knowledge into its initial lifecycle
 * state by handing the work to GeneratedCorrectiveChildInitialLifecycleBridge. The inputs are
 * gated first: the refresh result, ready knowledge and a recapture supplier must all be present. A
 * fresh capture is then taken once and checked against the given registry, the knowledge entry and
 * the parent and grandparent lineage. Only then is the delegate called, with that same capture
 * pinned. The delegate's status is mapped one to one, and every write, trust, promotion,
 * reservation, arm and apply flag is reported false by this layer.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Materializes child2 lifecycle only. It does not promote, reserve, arm or apply. Parent and
 * original must remain Quarantined.
 */
public final class GeneratedSecondGenerationCorrectiveInitialLifecycleBridge {
  /**
   * Each value corresponds by name to the delegate's status; materialize maps them one to one.
   */
  public enum Status {
    AVAILABLE,
    ALREADY_AVAILABLE,
    BLOCKED
  }

  /**
   * The six booleans from lifecycleEventWrite to apply are always false when built here.
   * materialized and refreshed keep the inner results and are null only on a BLOCKED result made
   * by blocked.
   */
  public record Result(
      Status status,
      String candidateId,
      String disposition,
      long eventCount,
      boolean lifecycleEventWrite,
      boolean trusted,
      boolean promoted,
      boolean reservation,
      boolean arm,
      boolean apply,
      String detail,
      GeneratedCorrectiveChildInitialLifecycleBridge.Result materialized,
      GeneratedSecondGenerationCorrectiveCandidateKnowledgeRefreshBridge.Result refreshed) {}

  /**
   * One delegate per bridge instance; materialize is synchronized, so calls through the same
   * bridge never overlap on it.
   */
  private final GeneratedCorrectiveChildInitialLifecycleBridge delegate =
      new GeneratedCorrectiveChildInitialLifecycleBridge();

  public synchronized Result materialize(
      GeneratedSecondGenerationCorrectiveCandidateKnowledgeRefreshBridge.Result refreshed,
      CandidateKnowledgeStore.LoadResult widenedKnowledge,
      GeneratedCandidateRegistry.Snapshot registry,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recaptureLifecycleFacts,
      Path lifecycleEventLog,
      CandidateLifecycleStore lifecycleStore,
      long nowEpochMs) {
    // Only KNOWLEDGE_READY and ALREADY_REFLECTED refresh results pass. A null registry is not
    // rejected here but makes exact return false.
    if (refreshed == null
        || (refreshed.status()
                != GeneratedSecondGenerationCorrectiveCandidateKnowledgeRefreshBridge.Status.KNOWLEDGE_READY
            && refreshed.status()
                != GeneratedSecondGenerationCorrectiveCandidateKnowledgeRefreshBridge.Status.ALREADY_REFLECTED)
        || refreshed.refreshed() == null
        || widenedKnowledge == null
        || !widenedKnowledge.ready()
        || recaptureLifecycleFacts == null) {
      return blocked("exact child2 knowledge required");
    }
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured;
    // A RuntimeException from the supplier becomes a null capture, so exact fails and the call
    // returns BLOCKED instead of throwing.
    try {
      captured = recaptureLifecycleFacts.get();
    } catch (RuntimeException ignored) {
      captured = null;
    }
    if (!exact(refreshed, widenedKnowledge, registry, captured)) {
      return blocked("child2 lifecycle identity drift");
    }
    // captured is assigned in both try and catch, so it is not effectively final and cannot go
    // into a lambda. The copy lets the delegate receive the very capture exact just verified
    // rather than recapturing.
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh = captured;
    var r =
        delegate.materialize(
            refreshed.refreshed(),
            widenedKnowledge,
            registry,
            () -> fresh,
            lifecycleEventLog,
            lifecycleStore,
            nowEpochMs);
    Status status =
        switch (r.status()) {
          case AVAILABLE -> Status.AVAILABLE;
          case ALREADY_AVAILABLE -> Status.ALREADY_AVAILABLE;
          case BLOCKED -> Status.BLOCKED;
        };
    return new Result(
        status,
        r.candidateId(),
        r.disposition(),
        r.eventCount(),
        false,
        false,
        false,
        false,
        false,
        false,
        r.detail(),
        r,
        refreshed);
  }

  private static boolean exact(
      GeneratedSecondGenerationCorrectiveCandidateKnowledgeRefreshBridge.Result r,
      CandidateKnowledgeStore.LoadResult k,
      GeneratedCandidateRegistry.Snapshot registry,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c) {
    // The registry passed in must hold exactly the same registrations as the captured one, so both
    // views describe one candidate set.
    if (c == null || registry == null || !registry.registrations().equals(c.registry().registrations())) {
      return false;
    }
    // Walks from child to parent to grandparent through each registration's first parent identity.
    // Any missing link fails the check, as does a rawExperiments count in the knowledge entry that
    // differs from the refresh result.
    var child = registry.registrations().get(r.candidateId());
    var p = child == null ? null : parent(child, registry);
    var o = p == null ? null : parent(p, registry);
    var entry = child == null ? null : k.snapshot().candidates().get(r.candidateId());
    // The child's runtime context must equal the capture's current canonical identity, and its
    // runtime side and adapter source must equal the parent's.
    if (child == null
        || p == null
        || o == null
        || entry == null
        || entry.global().support().rawExperiments() != r.rawExperiments()
        || !child.canonicalRuntimeContext().equals(c.current().canonicalIdentity())
        || !child.runtimeSide().equals(p.runtimeSide())
        || !child.adapterSourceIdentity().equals(p.adapterSourceIdentity())) {
      return false;
    }
    // Lifecycle states come from the capture, not the registry; a missing entry for either
    // ancestor fails the check.
    var s = c.coherent().lifecycle().candidates();
    var ps = s.get(p.candidate().candidateId().value());
    var os = s.get(o.candidate().candidateId().value());
    return ps != null
        && os != null
        && ps.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        && os.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
  }

  /**
   * Uses only the first listed parent identity and scans all registrations linearly, returning the
   * first match in the map's iteration order or null.
   */
  private static GeneratedCandidateRegistration parent(
      GeneratedCandidateRegistration c, GeneratedCandidateRegistry.Snapshot r) {
    String s =
        c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return r.registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(s))
        .findFirst()
        .orElse(null);
  }

  /**
   * A blocked result has empty id and disposition, zero events, all flags false and no inner
   * results.
   */
  private static Result blocked(String d) {
    return new Result(
        Status.BLOCKED, "", "", 0, false, false, false, false, false, false, d, null, null);
  }
}
