/*
 * Reviews bound surveillance evidence only after recapturing live authority: it validates the
 * evidence owner against the live owner registry and the current decision bundle, then
 * cross-checks the envelope, closed window, provenance, ownership definition, registration and
 * enrollment. Only when every identity agrees does it call the regression review once, over the
 * envelope's legacy evidence. The result carries a Binding whose canonical form lists the bound
 * identities plus the review response identity, hashed into the binding identity. The persistence
 * and write flags are false on every path shown, and reviewCalls is 1 only for REVIEW_READY.
 */
package org.evrivel.experiment;

import java.util.List;

public final class BoundEvidenceLiveRegressionReviewWrapper {
  public enum Status { REVIEW_READY, STALE_LIVE_AUTHORITY, BLOCKED }
  /**
   * Components map positionally to v0..v10 in the canonical form, so adding or reordering fields
   * changes both canonicalForm and identity.
   */
  public record Binding(String envelopeIdentity, String payloadHash, String observationProvenanceIdentity,
      String windowIdentity, String ownerIdentity, String definitionIdentity, long leaseGeneration,
      String trustReceiptIdentity, String trustRequestIdentity, String runtimeIdentity,
      String reviewResponseIdentity, String canonicalForm, String identity) {
    /**
     * The constructor recomputes the canonical text and requires both the supplied canonical form
     * and its sha256 identity to match, so an edited field cannot keep its old identity.
     */
    public Binding {
      String c = canonical(envelopeIdentity, payloadHash, observationProvenanceIdentity, windowIdentity,
          ownerIdentity, definitionIdentity, leaseGeneration, trustReceiptIdentity, trustRequestIdentity,
          runtimeIdentity, reviewResponseIdentity);
      if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity))
        throw new IllegalArgumentException("bound regression review binding mismatch");
    }
  }
  public record Result(Status status, Binding binding, GeneratedTrustRegressionReviewBridge.Result review,
      int reviewCalls, boolean persisted, boolean lifecycleWrite, boolean trustWrite, boolean revocationWrite, String detail) {}

  /**
   * A single review bridge instance is reused across calls to review.
   */
  private final GeneratedTrustRegressionReviewBridge reviews = new GeneratedTrustRegressionReviewBridge();

  /**
   * Inputs must be in their ready states: bound evidence ready, window CLOSED and enrollment
   * eligible now; anything else returns BLOCKED before the owner is looked up.
   */
  public Result review(BoundSurveillanceEvidenceAdapter.Result bound,
      SurveillanceObservationWindowStateMachine.Result completed,
      SurveillanceOwnershipContracts.OwnershipDefinition definition,
      ReconstructedTrustSurveillanceLiveEnrollmentWrapper.Result enrollment,
      GeneratedCandidateRegistration registration, SurveillanceLiveOwnerRegistry owners,
      SurveillanceOwnershipDefinitionStore store, GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current) {
    if (bound == null || bound.status() != BoundSurveillanceEvidenceAdapter.Status.BOUND_EVIDENCE_READY
        || bound.envelope() == null || completed == null || completed.status() != SurveillanceObservationWindowStateMachine.Status.CLOSED
        || completed.window() == null || completed.provenance() == null || definition == null || enrollment == null
        || enrollment.status() != ReconstructedTrustSurveillanceLiveEnrollmentWrapper.Status.ELIGIBLE_FOR_SURVEILLANCE_NOW
        || enrollment.enrollment() == null || registration == null || owners == null || store == null || current == null)
      return blocked("complete bound evidence and live authority required");
    var e = bound.envelope(); var w = completed.window(); var p = completed.provenance();
    // Owner validation runs before the identity cross-checks, so an owner that is no longer
    // current yields STALE_LIVE_AUTHORITY even if the evidence would also mismatch.
    var validation = owners.validateForCallback(e.ownerIdentity(), current, store);
    if (validation.status() != SurveillanceLiveOwnerRegistry.Status.CALLBACK_VALID || validation.owner() == null)
      return stale("surveillance owner is no longer live-current");
    var owner = validation.owner();
    // Drift means the envelope's owner, definition, lease generation or runtime differs from the
    // validated owner, or the owner's session, reload epoch, target or runtime differs from the
    // current bundle; any such difference is treated as stale, not blocked.
    boolean live = e.ownerIdentity().equals(owner.ownerIdentity()) && e.definitionIdentity().equals(owner.definitionIdentity())
        && e.leaseGeneration() == owner.leaseGeneration() && e.runtimeIdentity().equals(owner.runtimeIdentity())
        && owner.serverSessionId() == current.serverSessionId() && owner.reloadEpoch() == current.reloadEpoch()
        && owner.observedTarget().equals(current.observedTargetKey()) && owner.runtimeIdentity().equals(current.runtimeIdentity());
    if (!live) return stale("owner generation, session or runtime drift");
    // Every identity must agree across the envelope, provenance, window, definition, registration,
    // enrollment and current recapture; one differing field blocks the review. The envelope
    // identity must also carry the sha256: prefix.
    boolean exact = e.identity() != null && e.identity().startsWith("sha256:")
        && e.payloadHash().equals(p.evidencePayloadHash()) && e.observationProvenanceIdentity().equals(p.identity())
        && e.windowIdentity().equals(w.identity()) && e.ownerIdentity().equals(w.ownerIdentity())
        && e.definitionIdentity().equals(definition.identity()) && e.definitionIdentity().equals(w.definitionIdentity())
        && e.definitionIdentity().equals(p.definitionIdentity()) && e.leaseGeneration() == w.leaseGeneration()
        && e.leaseGeneration() == p.leaseGeneration() && e.trustReceiptIdentity().equals(definition.trustReceiptIdentity())
        && e.trustReceiptIdentity().equals(p.trustReceiptIdentity()) && e.trustRequestIdentity().equals(definition.trustRequestIdentity())
        && e.trustRequestIdentity().equals(p.trustRequestIdentity()) && definition.candidateId().equals(registration.candidate().candidateId().value())
        && definition.registrationIdentity().equals(registration.registrationIdentity()) && definition.strategyIdentity().equals(registration.strategySpec().identity().value())
        && definition.context().equals(current.recapture().context()) && definition.runtimeSide().equals(current.recapture().side().name())
        && definition.scopeIdentity().equals(enrollment.enrollment().scopeIdentity())
        && p.candidateId().equals(definition.candidateId()) && p.registrationIdentity().equals(definition.registrationIdentity())
        && p.context().equals(definition.context()) && p.runtimeSide().equals(definition.runtimeSide())
        && p.scopeIdentity().equals(definition.scopeIdentity()) && p.serverSessionId() == current.serverSessionId()
        && p.reloadEpoch() == current.reloadEpoch() && p.observedTarget().equals(current.observedTargetKey())
        && p.runtimeIdentity().equals(current.runtimeIdentity()) && e.legacyEvidence().candidateIdentity().equals(definition.candidateId())
        && e.legacyEvidence().contextIdentity().equals(definition.context()) && e.legacyEvidence().side().name().equals(definition.runtimeSide());
    if (!exact) return blocked("bound envelope, provenance or trust binding mismatch");
    // The review runs only after every check passes, over a one-element list holding the
    // envelope's legacy evidence.
    var reviewed = reviews.review(enrollment.enrollment(), registration, current.registry(), current.recapture(),
        current.coherent(), current.current(), List.of(e.legacyEvidence()));
    // Arguments follow the Binding component order, so the constructor's recomputation matches
    // this form.
    String c = canonical(e.identity(), e.payloadHash(), p.identity(), w.identity(), e.ownerIdentity(), definition.identity(),
        e.leaseGeneration(), e.trustReceiptIdentity(), e.trustRequestIdentity(), e.runtimeIdentity(), reviewed.responseIdentity());
    Binding binding = new Binding(e.identity(), e.payloadHash(), p.identity(), w.identity(), e.ownerIdentity(), definition.identity(),
        e.leaseGeneration(), e.trustReceiptIdentity(), e.trustRequestIdentity(), e.runtimeIdentity(), reviewed.responseIdentity(),
        c, "sha256:" + ContractValues.sha256(c));
    return new Result(Status.REVIEW_READY, binding, reviewed, 1, false, false, false, false,
        "bound evidence reviewed under recaptured live authority");
  }
  private static Result stale(String d) { return new Result(Status.STALE_LIVE_AUTHORITY, null, null, 0, false, false, false, false, d); }
  private static Result blocked(String d) { return new Result(Status.BLOCKED, null, null, 0, false, false, false, false, d); }
  /**
   * String.valueOf turns a null into the text null and a lease generation into its decimal digits,
   * and the versioned prefix separates this layout from others.
   */
  private static String canonical(Object... v) { StringBuilder b = new StringBuilder("bound-evidence-live-regression-review-v1|");
    for (int i = 0; i < v.length; i++) ContractValues.appendCanonical(b, "v" + i, String.valueOf(v[i])); return b.toString(); }
}
