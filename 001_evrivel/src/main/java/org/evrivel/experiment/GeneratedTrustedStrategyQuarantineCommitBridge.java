/*
 * Turns a QUARANTINE regression review into a quarantine commit through the existing quarantine
 * authority policy and commit boundary, and reports the boundary's outcome. commit blocks on a
 * missing input or a negative time, returns NO_QUARANTINE for any other review status, and then
 * checks the review's surveillance facts against the registry, recapture and scope. It reads the
 * event store strictly once. An earlier quarantine event for the same response and scope returns
 * ALREADY_COMMITTED, and the last scoped trust event for the scope must exist before authority
 * facts are built. Only a policy that allows the request reaches the boundary, which writes
 * through the event and receipt stores.
 */
package org.evrivel.experiment;

import java.io.IOException;

/** Existing quarantine boundary bridge for scope-bound QUARANTINE regression review. */
public final class GeneratedTrustedStrategyQuarantineCommitBridge {
  /**
   * Most values mirror the boundary's statuses. RECONCILIATION_REQUIRED folds into HEALTH_FAILURE,
   * and STALE_DISCARDED is also returned locally when scoped trust provenance is missing.
   */
  public enum Status {
    COMMITTED,
    ALREADY_COMMITTED,
    RECONCILED,
    NO_QUARANTINE,
    BLOCKED,
    STALE_DISCARDED,
    HEALTH_FAILURE
  }

  public record Result(
      Status status,
      String requestIdentity,
      String disposition,
      long eventCount,
      boolean lifecycleWrite,
      boolean historyRetained,
      boolean evidenceRetained,
      boolean executionTriggered,
      boolean sustainedAuthority,
      boolean permanentAuthority,
      String detail) {}

  public Result commit(
      GeneratedTrustRegressionReviewBridge.Result review,
      GeneratedCandidateRegistration registration,
      GeneratedCandidateRegistry.Snapshot registry,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      CandidateDispositionEventStore events,
      CorrectiveChildTrustReceiptStore receipts,
      long epochMs) {
    // epochMs may be zero but not negative.
    if (review == null
        || registration == null
        || registry == null
        || recapture == null
        || events == null
        || receipts == null
        || epochMs < 0) {
      return blocked("complete quarantine commit facts required");
    }
    // Status is checked before responseFacts is read, because a blocked review from the review
    // bridge carries null facts.
    if (review.status() != GeneratedTrustRegressionReviewBridge.Status.QUARANTINE) {
      return noQuarantine("only QUARANTINE can enter quarantine authority");
    }
    if (review.responseFacts() == null || review.responseResult() == null) {
      return blocked("review facts are unavailable");
    }
    var sf = review.responseFacts().surveillanceFacts();
    // responseIdentity must match the response result's own identity, so facts and result belong
    // to the same review. The scope must be KNOWN, bound to "context|side" and to the recaptured
    // side, for example "c1|S" for context "c1" and side S.
    var exact = registration.equals(registry.registrations().get(registration.candidate().candidateId().value()))
        && registration.candidate().candidateId().equals(sf.candidateId())
        && registration.registrationIdentity().equals(recapture.registrationIdentity())
        && registration.candidate().candidateId().value().equals(recapture.candidateId())
        && registration.canonicalRuntimeContext().equals(recapture.context())
        && registration.runtimeSide().equals(recapture.side().name())
        && registration.adapterSourceIdentity().equals(recapture.sourceIdentity())
        && sf.trustedScope().health() == TrustedAuthorityScope.Health.KNOWN
        && sf.trustedScope().effectiveScope()
            .equals(recapture.context() + "|" + recapture.side().name())
        && sf.trustedScope().runtimeSide() == recapture.side()
        && review.responseIdentity().equals(review.responseResult().responseIdentity());
    if (!exact) {
      return blocked("trusted quarantine recapture drift");
    }
    CandidateDispositionEventStore.StrictReadResult current;
    // One strict read is used for the whole commit; its sha256 goes into both the facts and the
    // capture, which binds the request to the inspected event state.
    try {
      current = events.inspectStrict();
    } catch (IOException ex) {
      // A read failure reports HEALTH_FAILURE rather than BLOCKED, since the event authority could
      // not be consulted.
      return health("event authority unavailable");
    }
    // Idempotence check: an earlier quarantine event for the same candidate, response identity and
    // scope identity is reported as ALREADY_COMMITTED with its event id, without a new write.
    var prior = current.events().stream()
        .filter(e -> e.candidateId().equals(sf.candidateId())
            && e.eventType() == CandidateDispositionEvent.EventType.AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE
            && e.autonomousTrustedStrategyQuarantineProvenance() != null
            && e.autonomousTrustedStrategyQuarantineProvenance().regressionResponseIdentity()
                .equals(review.responseIdentity())
            && e.autonomousTrustedStrategyQuarantineProvenance().trustedScopeIdentity()
                .equals(sf.trustedScope().identity()))
        .findFirst().orElse(null);
    if (prior != null) {
      return new Result(
          Status.ALREADY_COMMITTED,
          prior.eventId(),
          "QUARANTINED",
          current.events().size(),
          false,
          true,
          true,
          false,
          false,
          false,
          "exact regression response already quarantined");
    }
    // reduce keeps the last matching scoped-trust event in the store's list order; its event id
    // becomes the trust provenance in the authority facts.
    var trust = current.events().stream()
        .filter(e -> e.candidateId().equals(sf.candidateId())
            && e.eventType() == CandidateDispositionEvent.EventType.SCOPED_TRUST_REPRESENTATION
            && e.trustedAuthorityScope() != null
            && e.trustedAuthorityScope().identity().equals(sf.trustedScope().identity()))
        .reduce((a, b) -> b).orElse(null);
    if (trust == null) {
      return stale("current scoped trust provenance is absent");
    }
    // Verdict strings are derived from the boolean flags: correctnessFailure gives "FAIL" else
    // "PASS", safetyFailure gives "UNSAFE" else "SAFE", and rollbackRecoveryUnsafe gives
    // "DEGRADED" else "VERIFIED".
    var rf = review.responseFacts();
    var evidence = rf.currentEvidenceIdentity();
    var facts = TrustedStrategyQuarantineAuthorityFacts.capture(
        rf,
        review.responseResult(),
        review.responseIdentity(),
        current.sha256(),
        current.sha256(),
        trust.eventId(),
        trust.eventId(),
        evidence,
        evidence,
        rf.correctnessFailure() ? "FAIL" : "PASS",
        rf.safetyFailure() ? "UNSAFE" : "SAFE",
        rf.rollbackRecoveryUnsafe() ? "DEGRADED" : "VERIFIED",
        rf.correctnessFailure(),
        rf.safetyFailure(),
        rf.rollbackRecoveryUnsafe(),
        rf.crossScopeHarm(),
        rf.compatibilityCorruption(),
        rf.foreignEvidence(),
        true,
        true,
        true,
        true,
        true,
        true);
    var policy = new TrustedStrategyQuarantineAuthorityPolicy().evaluate(facts);
    // Any decision other than ALLOW_QUARANTINE_REQUEST stops here, before the stores are touched,
    // and carries the policy's reason.
    if (policy.decision() != TrustedStrategyQuarantineAuthorityPolicy.Decision.ALLOW_QUARANTINE_REQUEST) {
      return blocked("existing quarantine authority rejected facts: " + policy.reason());
    }
    var capture = TrustedStrategyQuarantineCommitBoundary.Capture.create(facts, current.sha256());
    // The supplier returns the same capture object, so the boundary's re-capture sees exactly the
    // facts the policy judged.
    var committed = new TrustedStrategyQuarantineCommitBoundary().commit(
        new TrustedStrategyQuarantineCommitBoundary.Inputs(
            policy,
            capture,
            () -> capture,
            events,
            receipts,
            epochMs,
            false));
    var status = switch (committed.status()) {
      case COMMITTED -> Status.COMMITTED;
      case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
      case RECONCILED -> Status.RECONCILED;
      case STALE_DISCARDED -> Status.STALE_DISCARDED;
      case BLOCKED -> Status.BLOCKED;
      case RECONCILIATION_REQUIRED, HEALTH_FAILURE -> Status.HEALTH_FAILURE;
    };
    // lifecycleWrite is true only for COMMITTED, not for RECONCILED or ALREADY_COMMITTED.
    // sustainedAuthority is false in every result, and the other flags come from the boundary.
    return new Result(
        status,
        committed.requestIdentity(),
        committed.materializedDisposition(),
        committed.eventCount(),
        status == Status.COMMITTED,
        committed.historicalTrustRetained(),
        committed.causalEvidenceRetained(),
        committed.executionTriggered(),
        false,
        committed.permanentApplied(),
        "existing trusted-strategy quarantine commit: " + committed.receiptStatus());
  }

  private static Result noQuarantine(String d) { return result(Status.NO_QUARANTINE, d); }
  private static Result blocked(String d) { return result(Status.BLOCKED, d); }
  private static Result stale(String d) { return result(Status.STALE_DISCARDED, d); }
  private static Result health(String d) { return result(Status.HEALTH_FAILURE, d); }
  /**
   * Early exits carry empty identities, zero events and all flags false.
   */
  private static Result result(Status s, String d) {
    return new Result(s, "", "", 0, false, false, false, false, false, false, d);
  }
}
