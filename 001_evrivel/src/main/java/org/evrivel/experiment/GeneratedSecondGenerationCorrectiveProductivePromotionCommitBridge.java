/*
 * Gates the productive promotion commit for a second-generation corrective child. It accepts only
 * a PREVIEW_READY preview whose policy outcome is ALLOW and that has no lifecycle commit or trust
 * write recorded. It then finds child, parent and grandparent in the registry, requires both
 * ancestors to be QUARANTINED in the coherent lifecycle, and delegates to a new first-generation
 * commit bridge. The delegate's status is mapped one-to-one, and the delegate's lifecycle-write
 * flag is passed through.
 */
package org.evrivel.experiment;

/** Exact child2 commit adapter; no trust, reservation, arm or apply. */
public final class GeneratedSecondGenerationCorrectiveProductivePromotionCommitBridge {
  public enum Status { COMMITTED, ALREADY_COMMITTED, NO_OP, BLOCKED, FAILED_CLOSED }
  public record Result(Status status, String candidateId, String disposition, long childEventCount,
      boolean lifecycleWrite, boolean trustWrite, boolean trusted, boolean reservation, boolean arm, boolean apply,
      String detail, GeneratedCorrectiveChildProductivePromotionCommitBridge.Result committed,
      GeneratedSecondGenerationCorrectivePromotionRequestPreviewBridge.Result preview) {}

  public synchronized Result commit(GeneratedSecondGenerationCorrectivePromotionRequestPreviewBridge.Result preview,
      GeneratedCandidateRegistry.Snapshot registry, CandidateCatalog catalog, CandidateExecutorRegistry executors,
      CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture, CandidateDispositionEventStore authority,
      long epochMs) {
    // A preview that already claims a lifecycle commit or trust write is refused, so a result that
    // has already been acted on cannot be committed again through this path.
    if (preview == null || preview.status() != GeneratedSecondGenerationCorrectivePromotionRequestPreviewBridge.Status.PREVIEW_READY
        || preview.preview() == null || !"ALLOW".equals(preview.policyOutcome())
        || preview.lifecycleCommit() || preview.trustWrite()) return blocked("exact child2 ALLOW preview required");
    // Any missing link in the child, parent or grandparent chain stays null and is reported as
    // absent lineage. The same happens when the registry or coherent snapshot is null.
    GeneratedCandidateRegistration child = registry == null ? null : registry.registrations().get(preview.candidateId());
    GeneratedCandidateRegistration p = child == null ? null : parent(child, registry);
    GeneratedCandidateRegistration o = p == null ? null : parent(p, registry);
    if (child == null || p == null || o == null || coherent == null) return blocked("child2 promotion lineage absent");
    var states = coherent.lifecycle().candidates(); var pl = states.get(p.candidate().candidateId().value()); var ol = states.get(o.candidate().candidateId().value());
    // Both ancestors must still be QUARANTINED at commit time. A change since the preview blocks
    // the commit before the delegate can write anything.
    if (pl == null || ol == null || pl.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED || ol.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) return blocked("ancestor quarantine drift");
    var r = new GeneratedCorrectiveChildProductivePromotionCommitBridge().commit(preview.preview(), registry, catalog, executors,
        coherent, current, recapture, authority, epochMs);
    Status s = switch (r.status()) {
      case COMMITTED -> Status.COMMITTED; case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED; case NO_OP -> Status.NO_OP;
      case BLOCKED -> Status.BLOCKED; case FAILED_CLOSED -> Status.FAILED_CLOSED; };
    // Trust write, trusted, reservation, arm and apply are forced to false, while the
    // lifecycle-write flag mirrors what the delegate did.
    return new Result(s, r.candidateId(), r.disposition(), r.childEventCount(), r.lifecycleWrite(), false,
        false, false, false, false, r.detail(), r, preview);
  }
  /**
   * Resolves the first listed parent spec identity to the first registration carrying that
   * identity, or null when none does.
   */
  private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration c, GeneratedCandidateRegistry.Snapshot r) {
    String s = c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse(""); return r.registrations().values().stream().filter(x -> x.strategySpec().identity().value().equals(s)).findFirst().orElse(null);
  }
  /**
   * A blocked result has no candidate id or nested results, and its disposition reads UNAVAILABLE.
   */
  private static Result blocked(String d) { return new Result(Status.BLOCKED, "", "UNAVAILABLE", 0L, false, false, false, false, false, false, d, null, null); }
}
