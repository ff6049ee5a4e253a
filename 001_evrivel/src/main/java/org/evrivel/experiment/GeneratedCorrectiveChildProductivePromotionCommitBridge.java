/*
 * Gates a prepared corrective-child promotion preview, passes it to
 * GeneratedPromotionRequestProductiveCommitHandoff, and checks what that handoff reports back.
 * commit first rejects anything other than a PREVIEW_READY preview with an ALLOW policy that
 * claims no lifecycle commit or trust write. It then derives the child registration from the
 * decision chain and requires the child's first-listed parent to still be QUARANTINED in the
 * coherent lifecycle snapshot. After the handoff runs, a successful-looking result is kept only if
 * the disposition is EXPERIMENTAL and the authority store holds exactly one event for the child.
 */
package org.evrivel.experiment;

import java.io.IOException;

/** Commits only the prepared minimal corrective promotion through the existing productive commit path. */
public final class GeneratedCorrectiveChildProductivePromotionCommitBridge {
  public enum Status { COMMITTED, ALREADY_COMMITTED, NO_OP, BLOCKED, FAILED_CLOSED }
  public record Result(Status status, String candidateId, String disposition, long childEventCount,
      boolean lifecycleWrite, boolean trustWrite, boolean trusted, boolean reservation, boolean arm,
      boolean apply, String detail, GeneratedPromotionRequestProductiveCommitHandoff.Result committed,
      GeneratedCorrectiveChildPromotionRequestPreviewBridge.Result preview) {}

  /**
   * Synchronized on the instance, so two commits through the same bridge never interleave their
   * handoff call and the event count that follows it.
   */
  public synchronized Result commit(GeneratedCorrectiveChildPromotionRequestPreviewBridge.Result preview,
      GeneratedCandidateRegistry.Snapshot registry, CandidateCatalog catalog,
      CandidateExecutorRegistry executors, CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current, GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      CandidateDispositionEventStore authority, long epochMs) {
    // A preview whose lifecycleCommit or trustWrite flag is already true is rejected here, as is
    // any status other than PREVIEW_READY or any policy other than the exact string ALLOW.
    if (preview == null || preview.status() != GeneratedCorrectiveChildPromotionRequestPreviewBridge.Status.PREVIEW_READY
        || preview.preview() == null || preview.eligibility() == null || !"ALLOW".equals(preview.policyOutcome())
        || preview.lifecycleCommit() || preview.trustWrite() || authority == null) {
      return blocked("exact corrective ALLOW preview required");
    }
    var eligibility = preview.eligibility();
    var decision = eligibility.decision();
    GeneratedCandidateRegistration child = decision.knowledge().finalized().settled().correctiveMeasured()
        .applied().started().ready().armed().reservation().handoff().registration();
    // A null parent or a null coherent snapshot leaves parentLife null, and that case blocks the
    // same way as a parent that is no longer QUARANTINED.
    GeneratedCandidateRegistration parent = parent(child, registry);
    var parentLife = parent == null || coherent == null ? null
        : coherent.lifecycle().candidates().get(parent.candidate().candidateId().value());
    if (parentLife == null || parentLife.effectiveDisposition()
        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
      return blocked("parent quarantine drift");
    // A new handoff is created on every call, so this bridge carries no state from one commit to
    // the next.
    var committed = new GeneratedPromotionRequestProductiveCommitHandoff()
        .commit(preview.preview(), eligibility.eligibility(), decision.decision(), child, registry,
            catalog, executors, coherent, current, recapture, authority, epochMs);
    Status mapped = switch (committed.status()) {
      case COMMITTED -> Status.COMMITTED;
      case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
      case NO_OP -> Status.NO_OP;
      case BLOCKED -> Status.BLOCKED;
      case FAILED_CLOSED -> Status.FAILED_CLOSED;
    };
    // count returns -1 when the store cannot be read, and -1 can never pass the check for exactly
    // one event below.
    long childEvents = count(authority, child.candidate().candidateId());
    // Example: COMMITTED with disposition EXPERIMENTAL and 1 child event passes through;
    // ALREADY_COMMITTED with 2 events is turned into BLOCKED. BLOCKED and FAILED_CLOSED skip this
    // check and keep the handoff's own detail.
    if ((mapped == Status.COMMITTED || mapped == Status.ALREADY_COMMITTED || mapped == Status.NO_OP)
        && (!"EXPERIMENTAL".equals(committed.effectiveDisposition()) || childEvents != 1L))
      return blocked("non-exact lifecycle commit");
    // lifecycleWrite is true only for a fresh COMMITTED result. The trust, trusted, reservation,
    // arm and apply flags are always false.
    return new Result(mapped, child.candidate().candidateId().value(), committed.effectiveDisposition(),
        childEvents, mapped == Status.COMMITTED, false, false, false, false, false, committed.detail(),
        committed, preview);
  }

  /**
   * Counts the strict-inspection events whose candidate id equals the child's id. Any IOException
   * or RuntimeException yields -1 instead of propagating.
   */
  private static long count(CandidateDispositionEventStore authority, CandidateId id) {
    try { return authority.inspectStrict().events().stream()
        .filter(event -> event.candidateId().equals(id)).count(); }
    catch (IOException | RuntimeException exception) { return -1L; }
  }
  /**
   * Uses only the first parent spec identity, or the empty string when there is none, and returns
   * the first registration whose spec identity equals it, in values() order.
   */
  private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child, GeneratedCandidateRegistry.Snapshot registry) {
    if (child == null || registry == null) return null;
    String spec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return registry.registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(spec)).findFirst().orElse(null);
  }
  /**
   * Every rejection has the same shape: an empty candidate id, disposition UNAVAILABLE, zero
   * events, and no handoff or preview attached.
   */
  private static Result blocked(String d) { return new Result(Status.BLOCKED, "", "UNAVAILABLE",
      0L, false, false, false, false, false, false, d, null, null); }
}
