/*
 * Checks an eligible corrective review against a fresh recapture from its own inputs, then asks a
 * handoff authority for a self-heal intent preview and reports whether that intent is ready,
 * already present, not needed or blocked. Control runs through status gates, a recapture
 * comparison of review and trace identities, the authority preview, a check that the preview
 * stayed within intent-only limits, and finally a match against any handoff the caller already
 * holds. Every Result is built through out, so its four side-effect flags are always false. The
 * public constructor wires a new review bridge and ExistingHandoff; the package constructor lets
 * both be replaced.
 */
package org.evrivel.experiment;

/** Bounded preview that routes an exact corrective receipt into the existing self-heal intent. */
public final class RuntimeRegressionExistingSelfHealHandoff {
  /**
   * BLOCKED results carry empty identities and no handoff; NO_SELF_HEAL_ACTION may still carry a
   * trace or decision identity.
   */
  public enum Status { READY_FOR_EXISTING_SELF_HEAL, ALREADY_IN_SELF_HEAL, NO_SELF_HEAL_ACTION, BLOCKED }

  public record Inputs(
      RuntimeRegressionExistingCorrectiveReviewBridge.Result correctiveReview,
      RuntimeRegressionExistingCorrectiveReviewBridge.Inputs reviewInputs,
      GeneratedCorrectiveReentryIntentBridge.Result existingHandoff) {}

  public record Result(
      Status status,
      String intentIdentity,
      String decisionIdentity,
      String runtimeTraceIdentity,
      GeneratedCorrectiveReentryIntentBridge.Result handoff,
      boolean childSynthesized,
      boolean experimentStarted,
      boolean rollbackExecuted,
      boolean parallelPersistence,
      String detail) {}

  /**
   * Re-derives the corrective review from reviewInputs so the caller's supplied review can be
   * compared with it.
   */
  private final ReviewRecapture recapture;
  /**
   * Produces the self-heal preview from the whole Inputs record.
   */
  private final HandoffAuthority authority;

  interface ReviewRecapture {
    RuntimeRegressionExistingCorrectiveReviewBridge.Result recapture(
        RuntimeRegressionExistingCorrectiveReviewBridge.Inputs inputs);
  }

  /** Existing self-heal previewer; injectable within the package. */
  interface HandoffAuthority {
    GeneratedCorrectiveReentryIntentBridge.Result preview(Inputs inputs);
  }

  /**
   * Recapture runs a new RuntimeRegressionExistingCorrectiveReviewBridge review on each call.
   */
  public RuntimeRegressionExistingSelfHealHandoff() {
    this(
        inputs ->
            new RuntimeRegressionExistingCorrectiveReviewBridge().review(inputs),
        new ExistingHandoff());
  }

  RuntimeRegressionExistingSelfHealHandoff(
      ReviewRecapture recapture, HandoffAuthority authority) {
    this.recapture = recapture;
    this.authority = authority;
  }

  public Result handoff(Inputs input) {
    if (input == null || input.correctiveReview() == null || input.reviewInputs() == null) {
      return blocked("exact corrective review required");
    }
    // This exit happens before any recapture, so the trace identity comes unverified from the
    // supplied review.
    if (input.correctiveReview().status()
        == RuntimeRegressionExistingCorrectiveReviewBridge.Status.NO_CORRECTIVE_ACTION) {
      return out(Status.NO_SELF_HEAL_ACTION, "", "", input.correctiveReview().runtimeTraceIdentity(),
          null, "corrective authority requires no action");
    }
    // Only the two review statuses below reach recapture; any other status, other than
    // NO_CORRECTIVE_ACTION handled above, is blocked.
    if (input.correctiveReview().status()
            != RuntimeRegressionExistingCorrectiveReviewBridge.Status
                .READY_FOR_EXISTING_CORRECTIVE_REVIEW
        && input.correctiveReview().status()
            != RuntimeRegressionExistingCorrectiveReviewBridge.Status
                .ALREADY_IN_CORRECTIVE_REVIEW) {
      return blocked("eligible CLOSED corrective review required");
    }
    // The recaptured review must itself be eligible and share both review and trace identity with
    // the supplied one, so a review not derived from these reviewInputs is rejected.
    var reviewed = recapture.recapture(input.reviewInputs());
    if (reviewed == null
        || (reviewed.status()
                != RuntimeRegressionExistingCorrectiveReviewBridge.Status
                    .READY_FOR_EXISTING_CORRECTIVE_REVIEW
            && reviewed.status()
                != RuntimeRegressionExistingCorrectiveReviewBridge.Status
                    .ALREADY_IN_CORRECTIVE_REVIEW)
        || !input.correctiveReview().reviewIdentity().equals(reviewed.reviewIdentity())
        || !input.correctiveReview().runtimeTraceIdentity()
            .equals(reviewed.runtimeTraceIdentity())) {
      return blocked("corrective review, quarantine, or runtime trace mismatch");
    }
    GeneratedCorrectiveReentryIntentBridge.Result handoff = authority.preview(input);
    // A blocked preview passes the authority's own detail text through unchanged.
    if (handoff == null || handoff.status() == GeneratedCorrectiveReentryIntentBridge.Status.BLOCKED) {
      return blocked(handoff == null ? "self-heal handoff unavailable" : handoff.detail());
    }
    // No intent keeps the preview and its decision identity, but leaves the intent identity empty.
    if (handoff.status() == GeneratedCorrectiveReentryIntentBridge.Status.NO_INTENT) {
      return out(Status.NO_SELF_HEAL_ACTION, "", handoff.decisionIdentity(),
          reviewed.runtimeTraceIdentity(), handoff, handoff.detail());
    }
    // A preview without an intent, or one reporting child registration, a reservation or a
    // triggered execution, is refused.
    if (handoff.intent() == null || handoff.childRegistration() || handoff.reservationCreated()
        || handoff.executionTriggered()) return blocked("existing handoff exceeded bounded intent authority");
    // A caller-held handoff must equal the fresh preview by record equality; when present the
    // result is ALREADY_IN_SELF_HEAL, when absent READY_FOR_EXISTING_SELF_HEAL.
    if (input.existingHandoff() != null && !input.existingHandoff().equals(handoff)) {
      return blocked("existing self-heal handoff mismatch");
    }
    return out(input.existingHandoff() == null ? Status.READY_FOR_EXISTING_SELF_HEAL
            : Status.ALREADY_IN_SELF_HEAL,
        handoff.intent().identity(), handoff.decisionIdentity(), reviewed.runtimeTraceIdentity(),
        handoff, input.existingHandoff() == null ? "existing self-heal intent ready without synthesis"
            : "exact existing self-heal intent replayed");
  }

  /**
   * Feeds the review from the supplied corrective result and the registration, registry and
   * recapture from reviewInputs' commit inputs into a new GeneratedCorrectiveReentryIntentBridge
   * preview.
   */
  private static final class ExistingHandoff implements HandoffAuthority {
    @Override public GeneratedCorrectiveReentryIntentBridge.Result preview(Inputs input) {
      var review = input.correctiveReview().review();
      var commit = input.reviewInputs().commitInputs();
      return new GeneratedCorrectiveReentryIntentBridge().preview(
          review, commit.registration(), commit.registry(), commit.recapture());
    }
  }

  /**
   * Fixes childSynthesized, experimentStarted, rollbackExecuted and parallelPersistence to false
   * for every result.
   */
  private static Result out(Status s, String intent, String decision, String trace,
      GeneratedCorrectiveReentryIntentBridge.Result h, String d) {
    return new Result(s, intent, decision, trace, h, false, false, false, false, d);
  }

  private static Result blocked(String detail) {
    return out(Status.BLOCKED, "", "", "", null, detail);
  }
}
