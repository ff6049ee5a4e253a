/*
 * Produces a dry-run promotion request preview for a second-generation corrective child. A null or
 * BLOCKED eligibility blocks the preview. Any status other than ELIGIBLE yields NO_REQUEST without
 * touching the registry. For an ELIGIBLE child, the lineage and ancestor quarantine are rechecked,
 * and then a new first-generation preview bridge builds the request. That request is accepted only
 * when it asks to move the candidate from AVAILABLE to EXPERIMENTAL, and the commit bridge later
 * consumes the result.
 */
package org.evrivel.experiment;

/** Exact child2 dry-run preview adapter; it neither commits nor arms. */
public final class GeneratedSecondGenerationCorrectivePromotionRequestPreviewBridge {
  public enum Status { PREVIEW_READY, NO_REQUEST, BLOCKED }
  public record Result(Status status, String candidateId, String requestedFrom, String requestedTo,
      String policyOutcome, String logicalIdentity, boolean lifecycleWrite, boolean lifecycleCommit,
      boolean trustWrite, boolean reservation, boolean arm, boolean apply, String detail,
      GeneratedCorrectiveChildPromotionRequestPreviewBridge.Result preview,
      GeneratedSecondGenerationCorrectivePromotionEligibilityBridge.Result eligibility) {}

  public Result preview(GeneratedSecondGenerationCorrectivePromotionEligibilityBridge.Result eligibility,
      GeneratedCandidateRegistry.Snapshot registry, CandidateCatalog catalog,
      CandidateExecutorRegistry executors, CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture, long timestampEpochMs) {
    // Both nested results must be present, since the delegate call and the returned result depend
    // on the inner eligibility.
    if (eligibility == null || eligibility.status() == GeneratedSecondGenerationCorrectivePromotionEligibilityBridge.Status.BLOCKED
        || eligibility.eligibility() == null || eligibility.decision() == null)
      return blocked("exact child2 eligibility required");
    // NOT_ELIGIBLE and INSUFFICIENT keep the candidate id but produce no request, so callers can
    // tell "nothing to do" apart from BLOCKED.
    if (eligibility.status() != GeneratedSecondGenerationCorrectivePromotionEligibilityBridge.Status.ELIGIBLE)
      return noRequest(eligibility.candidateId(), "only ELIGIBLE creates a request");
    GeneratedCandidateRegistration child = registry == null ? null : registry.registrations().get(eligibility.candidateId());
    GeneratedCandidateRegistration p = child == null ? null : parent(child, registry);
    GeneratedCandidateRegistration o = p == null ? null : parent(p, registry);
    // This is the same child, parent and grandparent resolution used by the eligibility and commit
    // bridges. A missing link or a null coherent snapshot blocks the preview.
    if (child == null || p == null || o == null || coherent == null) return blocked("child2 preview lineage absent");
    var states = coherent.lifecycle().candidates(); var pl = states.get(p.candidate().candidateId().value()); var ol = states.get(o.candidate().candidateId().value());
    if (pl == null || ol == null || pl.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED || ol.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) return blocked("ancestor quarantine drift");
    var r = new GeneratedCorrectiveChildPromotionRequestPreviewBridge().preview(
        eligibility.eligibility(), registry, catalog, executors, coherent, current, recapture, timestampEpochMs);
    // Any delegate outcome other than a ready AVAILABLE-to-EXPERIMENTAL preview is blocked with
    // the delegate's own detail, so other transitions never reach the commit bridge.
    if (r.status() != GeneratedCorrectiveChildPromotionRequestPreviewBridge.Status.PREVIEW_READY
        || r.preview() == null || !"AVAILABLE".equals(r.requestedFrom()) || !"EXPERIMENTAL".equals(r.requestedTo()))
      return blocked(r.detail());
    // The policy outcome and logical identity are copied from the delegate. The commit bridge
    // later requires that policy outcome to be ALLOW and both write flags here to be false.
    return new Result(Status.PREVIEW_READY, r.candidateId(), r.requestedFrom(), r.requestedTo(),
        r.policyOutcome(), r.logicalIdentity(), false, false, false, false, false, false, r.detail(), r, eligibility);
  }
  /**
   * Resolves the first listed parent spec identity to a registration, or null when none has that
   * identity.
   */
  private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration c, GeneratedCandidateRegistry.Snapshot r) {
    String s = c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse(""); return r.registrations().values().stream().filter(x -> x.strategySpec().identity().value().equals(s)).findFirst().orElse(null);
  }
  /**
   * A NO_REQUEST result keeps the candidate id but leaves every request field empty and both
   * nested results null.
   */
  private static Result noRequest(String id, String d) { return new Result(Status.NO_REQUEST, id, "", "", "", "", false, false, false, false, false, false, d, null, null); }
  private static Result blocked(String d) { return new Result(Status.BLOCKED, "", "", "", "", "", false, false, false, false, false, false, d, null, null); }
}
