/*
 * Commits one scope-bound TRUSTED representation event to the candidate disposition event log, but
 * only after rechecking every input against current state. commit regenerates the request preview
 * from the readiness, registration and recapture facts and demands it equal the supplied request.
 * It then reads the store strictly, treats an existing event with the same request identity as an
 * idempotent repeat, and checks that the coherent snapshot still matches the log's hash, byte
 * length and count. It also confirms the candidate is EXPERIMENTAL in the snapshot and by
 * replaying the log, and only then appends. Each outcome comes from the four private helpers, none
 * of which sets the execution or authority flags.
 */
package org.evrivel.experiment;

import java.io.IOException;

public final class GeneralAutonomousTrustCommitBoundary {
  /**
   * BLOCKED means missing inputs or a preview mismatch and carries no request identity;
   * STALE_DISCARDED means the log or lifecycle moved on; HEALTH_FAILURE covers store I/O errors, a
   * conflicting existing event and a rejected append.
   */
  public enum Status { COMMITTED, ALREADY_COMMITTED, BLOCKED, STALE_DISCARDED, HEALTH_FAILURE }
  public record Result(
      Status status,
      String requestIdentity,
      String candidateId,
      String source,
      String disposition,
      String scopeIdentity,
      long eventCount,
      boolean lifecycleWrite,
      boolean evidenceWrite,
      boolean executionTriggered,
      boolean sustainedAuthority,
      boolean permanentAuthority,
      String detail) {}

  public Result commit(
      GeneratedEligibleTrustScopeRequestBridge.Result preview,
      GeneratedExperimentalTrustReadinessBridge.Result readiness,
      GeneratedCandidateRegistration registration,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      CoherentDecisionInputSnapshot coherent,
      CandidateDispositionEventStore store,
      long epochMs) {
    // A negative epochMs is rejected here along with any null fact or a preview that is not
    // REQUEST_READY.
    if (preview == null || preview.status() != GeneratedEligibleTrustScopeRequestBridge.Status.REQUEST_READY
        || preview.request() == null || readiness == null || registration == null || recapture == null
        || coherent == null || store == null || epochMs < 0L) {
      return blocked("complete scope-bound commit facts required");
    }
    GeneralTrustedScopeRequest request = preview.request();
    // The preview is rebuilt against the request's own trusted scope, so a preview made from older
    // readiness or registration facts fails the equality test; record equality includes
    // requestIdentity, which hashes every other field.
    GeneratedEligibleTrustScopeRequestBridge.Result fresh = new GeneratedEligibleTrustScopeRequestBridge()
        .preview(readiness, registration, recapture, request.trustedScope());
    if (fresh.status() != GeneratedEligibleTrustScopeRequestBridge.Status.REQUEST_READY
        || !request.equals(fresh.request())) {
      return blocked("request recapture mismatch");
    }
    CandidateDispositionEventStore.StrictReadResult before;
    // A read failure is reported as HEALTH_FAILURE rather than stale, because the log state is
    // unknown.
    try { before = store.inspectStrict(); } catch (IOException failure) { return failure(request, "event authority unavailable"); }
    // Events are matched by eventId equal to the request identity, which is the id the new event
    // receives below, so repeating the same commit finds its own earlier event.
    CandidateDispositionEvent old = before.events().stream()
        .filter(e -> e.eventId().equals(request.requestIdentity())).findFirst().orElse(null);
    if (old != null) {
      // Same identity but a different type, source, candidate, evidence or scope is a conflict and
      // is reported as a failure, not as success.
      if (!exact(old, request)) return failure(request, "request identity event mismatch");
      return result(Status.ALREADY_COMMITTED, request, before.events().size(), false, "exact general scope-bound trust event already committed");
    }
    // Compares the snapshot's recorded log hash, byte length and event count with the log just
    // read. For example, a snapshot taken at 4 events against a log now holding 5 is discarded as
    // stale.
    if (!coherent.ready() || coherent.stale() || coherent.lifecycle() == null
        || !before.sha256().equals(coherent.sources().eventLogHash())
        || before.byteLength() != coherent.sources().eventLogByteLength()
        || before.events().size() != coherent.sources().eventCount()) {
      return stale(request, "coherent lifecycle authority advanced");
    }
    var entry = coherent.lifecycle().candidates().get(request.candidateId().value());
    // Both the snapshot entry and a fresh reducer replay over the events just read must say
    // EXPERIMENTAL.
    if (entry == null || entry.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
        || new CandidateDispositionReducer().effectiveDisposition(request.candidateId(), before.events())
            != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL) {
      return stale(request, "candidate is not current EXPERIMENTAL");
    }
    // The event id is the request identity and the evidence reference is the readiness evidence
    // identity, the fields exact() later compares.
    CandidateDispositionEvent event = new CandidateDispositionEvent(
        5,
        request.requestIdentity(), request.candidateId(), CandidateDispositionEvent.EventType.SCOPED_TRUST_REPRESENTATION,
        CandidateDispositionEvent.Reason.VERIFIED_SCOPE_REPRESENTATION, request.readinessEvidenceIdentity(), epochMs,
        CandidateDispositionEvent.Source.AUTONOMOUS_GENERAL_TRUST, null, null, null, null, request.trustedScope());
    CandidateDispositionEventCodec codec = new CandidateDispositionEventCodec();
    try {
      var append = store.append(event, codec.eventHash(event), epochMs);
      if (append.status() == CandidateDispositionEventStore.AppendStatus.COMMITTED) {
        // The reported count is the pre-append size plus one, not a re-read of the store.
        return result(Status.COMMITTED, request, before.events().size() + 1L, true, "general scope-bound TRUSTED event committed");
      }
      if (append.status() == CandidateDispositionEventStore.AppendStatus.ALREADY_COMMITTED) {
        // Another writer appended the same event first; the count is re-read, and an IOException
        // from that re-read falls into the catch below.
        return result(Status.ALREADY_COMMITTED, request, store.inspectStrict().events().size(), false, "concurrent commit already won");
      }
      return failure(request, append.detail());
    } catch (IOException failure) {
      return failure(request, "event write unavailable");
    }
  }

  /**
   * The timestamp is not compared, so a retry with a different epochMs still matches the stored
   * event.
   */
  private static boolean exact(CandidateDispositionEvent event, GeneralTrustedScopeRequest r) {
    return event.eventType() == CandidateDispositionEvent.EventType.SCOPED_TRUST_REPRESENTATION
        && event.source() == CandidateDispositionEvent.Source.AUTONOMOUS_GENERAL_TRUST
        && event.candidateId().equals(r.candidateId()) && event.evidenceReference().equals(r.readinessEvidenceIdentity())
        && event.trustedAuthorityScope() != null
        && event.trustedAuthorityScope().identity().equals(r.trustedScope().identity());
  }
  /**
   * Disposition is always "TRUSTED" and the source is the enum name; only the write flag varies,
   * true just for the COMMITTED path.
   */
  private static Result result(Status status, GeneralTrustedScopeRequest r, long count, boolean write, String detail) {
    return new Result(status, r.requestIdentity(), r.candidateId().value(), CandidateDispositionEvent.Source.AUTONOMOUS_GENERAL_TRUST.name(),
        "TRUSTED", r.trustedScope().identity(), count, write, false, false, false, false, detail);
  }
  /**
   * Keeps the request and candidate identities but blanks the scope and zeroes the count.
   */
  private static Result stale(GeneralTrustedScopeRequest r, String detail) {
    return new Result(Status.STALE_DISCARDED, r.requestIdentity(), r.candidateId().value(), "", "", "", 0L, false, false, false, false, false, detail);
  }
  private static Result failure(GeneralTrustedScopeRequest r, String detail) {
    return new Result(Status.HEALTH_FAILURE, r.requestIdentity(), r.candidateId().value(), "", "", "", 0L, false, false, false, false, false, detail);
  }
  /**
   * Used before a trusted request exists, so every identity field is blank.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, "", "", "", "", "", 0L, false, false, false, false, false, detail);
  }
}
