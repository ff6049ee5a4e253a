/*
 * Turns an ELIGIBLE corrective-child eligibility into a promotion request preview through
 * GeneratedEligiblePromotionRequestPreviewBridge, and accepts only the minimal AVAILABLE to
 * EXPERIMENTAL transition. The checks run in order: missing structure blocks, a non-ELIGIBLE
 * status yields NO_REQUEST, and a mismatched inner status blocks. The parent must still be
 * QUARANTINED, then the generic preview must be ready, then the transition must be minimal. A
 * ready result fixes the policy to ALLOW and sets no write flags, which the productive commit
 * bridge requires before it will commit.
 */
package org.evrivel.experiment;

public final class GeneratedCorrectiveChildPromotionRequestPreviewBridge {
  public enum Status { PREVIEW_READY, NO_REQUEST, BLOCKED }

  public record Result(Status status, String candidateId, String requestedFrom, String requestedTo,
      String policyOutcome, String logicalIdentity, boolean lifecycleWrite, boolean lifecycleCommit,
      boolean trustWrite, boolean reservation, boolean arm, boolean apply, String detail,
      GeneratedEligiblePromotionRequestPreviewBridge.Result preview,
      GeneratedCorrectiveChildPromotionEligibilityBridge.Result eligibility) {}

  public Result preview(GeneratedCorrectiveChildPromotionEligibilityBridge.Result eligibility,
      GeneratedCandidateRegistry.Snapshot registry, CandidateCatalog catalog,
      CandidateExecutorRegistry executors, CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture, long timestampEpochMs) {
    // Structural and BLOCKED checks come before the ELIGIBLE check, so a BLOCKED eligibility never
    // turns into NO_REQUEST.
    if (eligibility == null || eligibility.status() == GeneratedCorrectiveChildPromotionEligibilityBridge.Status.BLOCKED
        || eligibility.eligibility() == null || eligibility.decision() == null
        || eligibility.decision().decision() == null) return blocked("exact corrective eligibility required");
    // NOT_ELIGIBLE and INSUFFICIENT produce NO_REQUEST, which keeps the candidate id, unlike
    // blocked results, which leave it empty.
    if (eligibility.status() != GeneratedCorrectiveChildPromotionEligibilityBridge.Status.ELIGIBLE)
      return noRequest(eligibility.candidateId(), "only ELIGIBLE creates a request");
    // An outer ELIGIBLE must be backed by an inner facts status of ELIGIBLE; any other pairing is
    // treated as an identity mismatch.
    if (eligibility.eligibility().status() != GeneratedAvailablePromotionEligibilityFactsBridge.Status.ELIGIBLE)
      return blocked("eligibility identity mismatch");
    GeneratedCandidateRegistration child = eligibility.decision().knowledge().finalized().settled()
        .correctiveMeasured().applied().started().ready().armed().reservation().handoff().registration();
    GeneratedCandidateRegistration parent = parent(child, registry);
    var parentLife = parent == null || coherent == null ? null
        : coherent.lifecycle().candidates().get(parent.candidate().candidateId().value());
    if (parentLife == null || parentLife.effectiveDisposition()
        != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
      return blocked("parent quarantine drift");
    // The caller's timestamp is passed straight through to the generic preview; this bridge does
    // not read it.
    var previewed = new GeneratedEligiblePromotionRequestPreviewBridge().preview(eligibility.eligibility(),
        eligibility.decision().decision(), child, registry, catalog, executors, coherent, current,
        recapture, timestampEpochMs);
    // An inner failure is reported as BLOCKED but keeps the inner bridge's detail text.
    if (previewed.status() != GeneratedEligiblePromotionRequestPreviewBridge.Status.PREVIEW_READY
        || previewed.request() == null) return blocked(previewed.detail());
    // Example: a current AVAILABLE with requested EXPERIMENTAL passes. A current QUARANTINED, or
    // any requested target other than EXPERIMENTAL, blocks as non-minimal.
    if (previewed.request().evidence().currentDisposition()
            != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
        || previewed.request().requestedDisposition()
            != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL)
      return blocked("non-minimal corrective transition");
    // The from, to and policy strings are constants here, because the check above has already
    // pinned the transition.
    return new Result(Status.PREVIEW_READY, child.candidate().candidateId().value(), "AVAILABLE",
        "EXPERIMENTAL", "ALLOW", previewed.logicalIdentity(), false, false, false, false, false, false,
        previewed.detail(), previewed, eligibility);
  }
  /**
   * Resolves the parent as the first registration whose spec identity equals the child's first
   * parent spec identity, with the empty string used when the child lists none.
   */
  private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration child, GeneratedCandidateRegistry.Snapshot registry) {
    if (child == null || registry == null) return null;
    String spec = child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return registry.registrations().values().stream()
        .filter(x -> x.strategySpec().identity().value().equals(spec)).findFirst().orElse(null);
  }
  /**
   * Declined results carry the id and detail but no preview or eligibility records.
   */
  private static Result noRequest(String id, String d) { return new Result(Status.NO_REQUEST, id, "", "",
      "", "", false, false, false, false, false, false, d, null, null); }
  private static Result blocked(String d) { return new Result(Status.BLOCKED, "", "", "", "", "",
      false, false, false, false, false, false, d, null, null); }
}
