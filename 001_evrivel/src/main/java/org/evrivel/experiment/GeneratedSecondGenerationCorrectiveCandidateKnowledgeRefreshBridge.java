/*
 * Refreshes lifecycle knowledge for a second-generation child once its causal finalization is
 * done. The work passes to the child1 refresh bridge, but only after a fresh capture confirms the
 * child, its parent and the original. The child must match the finalization's candidate and
 * experiment, and both ancestors must be QUARANTINED. The verified capture is handed to the
 * delegate through a supplier that returns only that capture. The result copies the delegate's
 * counts and detail, and reports every write flag as false.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.function.Supplier;

/** Delegates second-generation lifecycle knowledge refresh to the existing child1 authority. */
public final class GeneratedSecondGenerationCorrectiveCandidateKnowledgeRefreshBridge {
  /**
   * Mirrors the child1 refresh statuses one to one.
   */
  public enum Status {KNOWLEDGE_READY, ALREADY_REFLECTED, BLOCKED}

  /**
   * finalized is echoed back so callers keep the input that the refresh was checked against.
   */
  public record Result(
      Status status, String candidateId, String experimentId, String performance,
      long rawExperiments, long eligibleExperiments, boolean lifecycleWrite,
      boolean trustWrite, boolean promoted, boolean reservation, boolean arm, boolean apply,
      String detail,
      GeneratedCorrectiveChildCandidateKnowledgeRefreshBridge.Result refreshed,
      GeneratedSecondGenerationCorrectiveRecoveryCausalFinalizationBridge.Result finalized) {}

  /**
   * A single delegate per bridge instance, shared by all calls to refresh.
   */
  private final GeneratedCorrectiveChildCandidateKnowledgeRefreshBridge delegate =
      new GeneratedCorrectiveChildCandidateKnowledgeRefreshBridge();

  /**
   * Synchronized on this instance, so concurrent refreshes through the same bridge run one at a
   * time against the shared delegate.
   */
  public synchronized Result refresh(
      GeneratedSecondGenerationCorrectiveRecoveryCausalFinalizationBridge.Result finalized,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      Path ledger, CandidateKnowledgeStore knowledge, long epochMs) {
    // Only CAUSAL_FINALIZED or ALREADY_FINALIZED with causalFinalized true and a nested finalized
    // result can proceed.
    if (finalized == null
        || (finalized.status()
                != GeneratedSecondGenerationCorrectiveRecoveryCausalFinalizationBridge.Status.CAUSAL_FINALIZED
            && finalized.status()
                != GeneratedSecondGenerationCorrectiveRecoveryCausalFinalizationBridge.Status.ALREADY_FINALIZED)
        || finalized.finalized() == null || !finalized.causalFinalized()
        || recapture == null) return blocked("exact child2 causal result required");
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture;
    // A runtime failure in the recapture is treated as a missing capture, which exact rejects, so
    // the refresh blocks instead of throwing.
    try { capture = recapture.get(); } catch (RuntimeException e) { capture = null; }
    if (!exact(finalized, capture)) return blocked("child2 causal identity drift");
    // Copies the capture into an effectively final variable so the lambda can return this exact
    // verified capture, and the delegate never takes a new one.
    var authoritative = capture;
    var refreshed = delegate.refresh(
        finalized.finalized(), () -> authoritative, ledger, knowledge, epochMs);
    Status status = switch (refreshed.status()) {
      case KNOWLEDGE_READY -> Status.KNOWLEDGE_READY;
      case ALREADY_REFLECTED -> Status.ALREADY_REFLECTED;
      case BLOCKED -> Status.BLOCKED;
    };
    // The six write and action flags are always false here, and the counts, performance and detail
    // come from the delegate.
    return new Result(status, refreshed.candidateId(), refreshed.experimentId(),
        refreshed.performance(), refreshed.rawExperiments(), refreshed.eligibleExperiments(),
        false, false, false, false, false, false, refreshed.detail(), refreshed, finalized);
  }

  /**
   * Returns true only when the fresh capture still backs the finalization. It checks a null-free
   * nested chain, the same candidate and experiment, the same verdict, the child's context against
   * the current canonical identity, the same side and adapter source as the parent, and
   * quarantined ancestors.
   */
  private static boolean exact(
      GeneratedSecondGenerationCorrectiveRecoveryCausalFinalizationBridge.Result finalization,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
    if (capture == null || capture.registry() == null || finalization.settled() == null
        || finalization.settled().measured() == null || finalization.finalized().finalized() == null) return false;
    // The started record, reached through settled, measured and applied, supplies both the child
    // id and the experiment id that the finalization must repeat.
    var started = finalization.settled().measured().applied().started();
    var child = capture.registry().registrations().get(started.childCandidateId());
    var parent = child == null ? null : parent(child, capture.registry());
    var original = parent == null ? null : parent(parent, capture.registry());
    if (child == null || parent == null || original == null
        || !finalization.finalized().finalized().candidateId().equals(child.candidate().candidateId().value())
        || !finalization.finalized().finalized().experimentId().equals(started.experimentId())
        || !finalization.verdict().equals(finalization.finalized().verdict())
        || !child.canonicalRuntimeContext().equals(capture.current().canonicalIdentity())
        || !child.runtimeSide().equals(parent.runtimeSide())
        || !child.adapterSourceIdentity().equals(parent.adapterSourceIdentity())) return false;
    // Ancestor dispositions come from the capture's coherent lifecycle, not from the registry.
    var entries = capture.coherent().lifecycle().candidates();
    var p = entries.get(parent.candidate().candidateId().value());
    var o = entries.get(original.candidate().candidateId().value());
    // Both the parent and the original must have lifecycle entries, and both must be effectively
    // QUARANTINED; a missing entry fails the check.
    return p != null && o != null
        && p.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        && o.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
  }

  /**
   * Follows only the first listed parent identity and returns the first registration with that
   * spec identity, or null when none does.
   */
  private static GeneratedCandidateRegistration parent(
      GeneratedCandidateRegistration child, GeneratedCandidateRegistry.Snapshot registry) {
    String spec = child.strategySpec().lineage().parentSpecIdentities().stream()
        .findFirst().orElse("");
    return registry.registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(spec))
        .findFirst().orElse(null);
  }
  /**
   * Both nested results are null, because nothing was delegated.
   */
  private static Result blocked(String d) {
    return new Result(Status.BLOCKED,"","","",0,0,false,false,false,false,false,false,d,null,null);
  }
}
