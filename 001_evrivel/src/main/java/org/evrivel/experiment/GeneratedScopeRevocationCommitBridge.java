/*
 * Commits a scope-trust revocation for one candidate, but only when a REVOKE_SCOPE review still
 * matches the registry snapshot, the recapture and the surveillance facts. commit checks its
 * inputs, compares identities across those sources, and reads the event store strictly once. It
 * then either reports a prior revocation for the same response and scope, or finds the latest
 * scoped-trust event for that scope. In the second case it builds authority facts, asks the
 * revocation policy for permission and hands a capture to the commit boundary. Each early exit
 * returns a result with empty fields and a detail string.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.Map;

/** Revalidates response facts and delegates revocation facts to the existing trust-boundary commit authority. */
public final class GeneratedScopeRevocationCommitBridge {
  /**
   * BLOCKED, NO_REVOCATION, STALE_DISCARDED and HEALTH_FAILURE can come from local checks, while
   * COMMITTED, ALREADY_COMMITTED and RECONCILED come only from the stored events or the commit
   * boundary.
   */
  public enum Status {
    COMMITTED,
    ALREADY_COMMITTED,
    RECONCILED,
    NO_REVOCATION,
    BLOCKED,
    STALE_DISCARDED,
    HEALTH_FAILURE
  }

  /**
   * The quarantine, evidence, execution, sustained and permanent flags are false on every path in
   * this class, and lifecycleWrite is true only when the boundary reports COMMITTED.
   */
  public record Result(
      Status status,
      String requestIdentity,
      String disposition,
      String remainingScope,
      long eventCount,
      boolean lifecycleWrite,
      boolean quarantineCommitted,
      boolean evidenceWrite,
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
    // A negative epoch is rejected, while zero is accepted.
    if (review == null
        || registration == null
        || registry == null
        || recapture == null
        || events == null
        || receipts == null
        || epochMs < 0L) return blocked("complete revocation commit facts required");
    // A review with any other status is a normal outcome, not an error, so it yields NO_REVOCATION
    // rather than BLOCKED.
    if (review.status() != GeneratedTrustRegressionReviewBridge.Status.REVOKE_SCOPE)
      return noRevocation("only REVOKE_SCOPE can enter revocation authority");
    if (review.responseFacts() == null
        || review.responseResult() == null
        || review.revocationPreview() == null)
      return blocked("review facts are unavailable");
    TrustedStrategySurveillanceFacts surveillance =
        review.responseFacts().surveillanceFacts();
    // Every clause must hold. The registration must equal the registry entry keyed by its
    // candidate id string, and the trusted scope must be KNOWN. The effective scope must equal the
    // recapture context joined to the side name with a bar, so context C and side S need exactly
    // "C|S".
    boolean exact =
        registration.equals(registry.registrations().get(registration.candidate().candidateId().value()))
            && registration.candidate().candidateId().equals(surveillance.candidateId())
            && registration.registrationIdentity().equals(recapture.registrationIdentity())
            && registration.candidate().candidateId().value().equals(recapture.candidateId())
            && registration.canonicalRuntimeContext().equals(recapture.context())
            && registration.runtimeSide().equals(recapture.side().name())
            && registration.adapterSourceIdentity().equals(recapture.sourceIdentity())
            && surveillance.trustedScope().health() == TrustedAuthorityScope.Health.KNOWN
            && surveillance.trustedScope().effectiveScope().equals(
                recapture.context() + "|" + recapture.side().name())
            && surveillance.trustedScope().runtimeSide() == recapture.side()
            && review.responseIdentity().equals(review.responseResult().responseIdentity());
    if (!exact) return blocked("scope revocation recapture drift");
    // The result is declared outside the try so that it is definitely assigned once the
    // IOException branch has returned.
    final CandidateDispositionEventStore.StrictReadResult current;
    try {
      // A read failure is reported as HEALTH_FAILURE rather than BLOCKED. This single snapshot
      // feeds the idempotency check, the trust lookup and both hash arguments, so they all agree.
      current = events.inspectStrict();
    } catch (IOException failure) {
      return health("event authority unavailable");
    }
    // Idempotency check: an existing revocation event for this candidate that carries the same
    // regression response identity and the same prior scope identity means the work is already
    // done, and the first match is used.
    CandidateDispositionEvent prior = current.events().stream()
        .filter(e -> e.candidateId().equals(surveillance.candidateId())
            && e.eventType()
                == CandidateDispositionEvent.EventType.AUTONOMOUS_SCOPE_TRUST_REVOCATION
            && e.autonomousScopeTrustRevocationProvenance() != null
            && e.autonomousScopeTrustRevocationProvenance().regressionResponseIdentity()
                .equals(review.responseIdentity())
            && e.autonomousScopeTrustRevocationProvenance().priorScopeIdentity()
                .equals(surveillance.trustedScope().identity()))
        .findFirst()
        .orElse(null);
    if (prior != null) {
      // Rebuilds the lifecycle from the events already read, with the knowledge snapshot from
      // coherentKnowledge, to report the candidate's current disposition and scope.
      var materialized = new CandidateLifecycleMaterializer()
          .materialize(coherentKnowledge(review), current.events()).candidates()
          .get(surveillance.candidateId().value());
      // The request identity is the prior event's id, the count is the size of the snapshot just
      // read, and no write flags are raised because nothing was appended.
      return new Result(
          Status.ALREADY_COMMITTED,
          prior.eventId(),
          materialized.effectiveDisposition().name(),
          materialized.authorityScope() == null ? "" : materialized.authorityScope().effectiveScope(),
          current.events().size(),
          false,
          false,
          false,
          false,
          false,
          false,
          "exact regression response already revoked");
    }
    // reduce keeps the last match in stream order, so the latest scoped-trust event for this exact
    // scope identity supplies the trust event id.
    CandidateDispositionEvent trust = current.events().stream()
        .filter(e -> e.candidateId().equals(surveillance.candidateId())
            && e.eventType()
                == CandidateDispositionEvent.EventType.SCOPED_TRUST_REPRESENTATION
            && e.trustedAuthorityScope() != null
            && e.trustedAuthorityScope().identity()
                .equals(surveillance.trustedScope().identity()))
        .reduce((a, b) -> b)
        .orElse(null);
    // Without that trust event the review refers to a scope the store no longer backs, so the
    // result is STALE_DISCARDED.
    if (trust == null) return stale("current scoped trust provenance is absent");
    String evidence = review.responseFacts().currentEvidenceIdentity();
    String remaining = review.revocationPreview().unaffectedScope();
    // Paired arguments receive the same value (the trust event id, the evidence identity and the
    // event-store hash), so the policy sees the prior and current facts as equal. The remaining
    // scope is the preview's unaffected scope.
    var authorityFacts = ScopeBoundTrustRevocationAuthorityFacts.capture(
        review.responseFacts(),
        review.responseResult(),
        review.responseIdentity(),
        trust.eventId(),
        trust.eventId(),
        surveillance.trustedScope().effectiveScope(),
        remaining,
        true,
        evidence,
        evidence,
        current.sha256(),
        current.sha256(),
        registry.health().chainHead(),
        true,
        true);
    // Any decision other than ALLOW_SCOPE_REVOCATION_REQUEST blocks, and the policy's reason is
    // appended to the detail.
    var policy = new ScopeBoundTrustRevocationAuthorityPolicy().evaluate(authorityFacts);
    if (policy.decision()
        != ScopeBoundTrustRevocationAuthorityPolicy.Decision.ALLOW_SCOPE_REVOCATION_REQUEST)
      return blocked("existing revocation authority rejected facts: " + policy.reason());
    // The capture is bound to the same hash that was read above. The recapture supplier returns
    // this same object, so the boundary compares the capture with itself.
    var capture = ScopeBoundTrustRevocationCommitBoundary.Capture.create(
        authorityFacts, current.sha256());
    var committed = new ScopeBoundTrustRevocationCommitBoundary().commit(
        new ScopeBoundTrustRevocationCommitBoundary.Inputs(
            policy, capture, () -> capture, events, receipts, epochMs, true));
    // The boundary's BLOCKED, RECONCILIATION_REQUIRED and HEALTH_FAILURE all collapse into
    // HEALTH_FAILURE. The switch has no default, so a new boundary status fails compilation until
    // it is mapped here.
    Status status = switch (committed.status()) {
      case COMMITTED -> Status.COMMITTED;
      case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
      case RECONCILED -> Status.RECONCILED;
      case STALE_DISCARDED -> Status.STALE_DISCARDED;
      case BLOCKED,
              RECONCILIATION_REQUIRED,
              HEALTH_FAILURE ->
          Status.HEALTH_FAILURE;
    };
    // Identity, disposition, scope and count are copied from the boundary, and the detail carries
    // its receipt status.
    return new Result(
        status,
        committed.requestIdentity(),
        committed.materializedDisposition(),
        committed.materializedScope(),
        committed.eventCount(),
        status == Status.COMMITTED,
        false,
        false,
        false,
        false,
        false,
        "existing scope-bound revocation commit: " + committed.receiptStatus());
  }

  /**
   * This and the three helpers below build the same empty result and differ only in status.
   */
  private static Result noRevocation(String detail) {
    return new Result(
        Status.NO_REVOCATION, "", "", "", 0, false, false, false, false, false, false, detail);
  }

  private static Result blocked(String detail) {
    return new Result(
        Status.BLOCKED, "", "", "", 0, false, false, false, false, false, false, detail);
  }

  private static Result stale(String detail) {
    return new Result(
        Status.STALE_DISCARDED, "", "", "", 0, false, false, false, false, false, false, detail);
  }

  private static Result health(String detail) {
    return new Result(
        Status.HEALTH_FAILURE, "", "", "", 0, false, false, false, false, false, false, detail);
  }

  /**
   * Always returns a snapshot over an empty map, whatever the review holds.
   */
  private static CandidateKnowledgeSnapshot coherentKnowledge(
      GeneratedTrustRegressionReviewBridge.Result review) {
    return new CandidateKnowledgeSnapshot(Map.of());
  }
}
