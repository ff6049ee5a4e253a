/*
 * Durably registers a generated candidate taken from a preview bridge result, only after
 * recapturing the preview and checking that both captures agree with each other and with the
 * caller's Expected values. register holds the registry's monitor across recapture, comparison and
 * the registry write, so other code synchronizing on the same registry cannot interleave. Rejected
 * inputs and a failed recapture come back as BLOCKED results. Both result builders set evidence
 * count 0 and the trusted, armed, applied and experimentStarted flags false.
 */
package org.evrivel.experiment;

import java.util.Objects;
import java.util.function.Supplier;

public final class GenerativeHypothesisDurableRegistrationHandoff {
  public enum Status { REGISTERED, IDEMPOTENT, BLOCKED, PERSISTENCE_FAILED }
  public record Expected(String candidateId, String specIdentity, String fingerprint,
      String previewIdentity, String hypothesisIdentity, String transformationIdentity,
      String target, String context, CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
      String sourceIdentity) {}
  public record Result(Status status, String registrationIdentity, String candidateId,
      String specIdentity, String fingerprint, String lineageIdentity, String target, String context,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side, String sourceIdentity,
      String lifecycle, int evidenceCount, boolean trusted, boolean armed, boolean applied,
      boolean experimentStarted, String detail) {}

  private final GeneratedCandidateRegistrationService service =
      new GeneratedCandidateRegistrationService();

  public Result register(CanonicalRuntimeQuestionHypothesisPreviewBridge.Result initial,
      Supplier<CanonicalRuntimeQuestionHypothesisPreviewBridge.Result> recapture,
      Expected expected, GeneratedCandidateRegistry registry) {
    // The initial capture must already match expected before the recapture supplier is called.
    if (recapture == null || expected == null || registry == null
        || !matches(initial, expected)) return blocked("invalid initial preview");
    synchronized (registry) {
      CanonicalRuntimeQuestionHypothesisPreviewBridge.Result fresh;
      // Only RuntimeException is turned into BLOCKED; Errors propagate.
      try { fresh = recapture.get(); }
      catch (RuntimeException e) { return blocked("recapture failed"); }
      // The fresh capture must match expected and also equal the initial one on source,
      // fingerprint, context, side and chain identity; any difference means the preview changed
      // between the two captures.
      if (!matches(fresh, expected) || !same(initial, fresh))
        return blocked("stale or mismatched recapture");
      // matches has already ensured there is exactly one chain.
      var chain = fresh.delegate().chains().get(0);
      var persisted = service.register(chain.preview(), chain.strategySpec(), chain.candidate(),
          registry, fresh.context(), fresh.side(), fresh.sourceIdentity());
      if (!persisted.accepted())
        return terminal(Status.PERSISTENCE_FAILED, null, fresh, "registry rejected registration");
      // An accepted IDEMPOTENT reason maps to IDEMPOTENT and any other accepted reason to
      // REGISTERED. The detail is the lowercased name, for example "registered".
      var status = persisted.reason()
          == GeneratedCandidateRegistrationService.Reason.IDEMPOTENT
          ? Status.IDEMPOTENT : Status.REGISTERED;
      return terminal(status, persisted.registration(), fresh, status.name().toLowerCase());
    }
  }

  /**
   * Requires PREVIEW status, exactly one chain, and equality on all ten Expected fields. All five
   * write, arm and apply flags must be false, so a preview that has already written or armed
   * anything is refused.
   */
  private static boolean matches(CanonicalRuntimeQuestionHypothesisPreviewBridge.Result r,
      Expected e) {
    if (r == null
        || r.status() != CanonicalRuntimeQuestionHypothesisPreviewBridge.Status.PREVIEW
        || r.delegate() == null || r.delegate().chains().size() != 1) return false;
    var c = r.delegate().chains().get(0);
    return e.candidateId().equals(c.candidate().candidateId().value())
        && e.specIdentity().equals(c.strategySpec().identity().value())
        && e.fingerprint().equals(r.logicalFingerprint())
        && e.previewIdentity().equals(GeneratedCandidateRegistration.previewIdentity(c.preview()))
        && e.hypothesisIdentity().equals(c.hypothesis().identity())
        && e.transformationIdentity().equals(c.preview().transformationIdentity())
        && e.target().equals(r.target()) && e.context().equals(r.context())
        && e.side() == r.side() && e.sourceIdentity().equals(r.sourceIdentity())
        && !r.registryWrite() && !r.lifecycleWrite() && !r.evidenceWrite()
        && !r.arm() && !r.apply();
  }

  /**
   * Uses Objects.equals, so two null fields count as equal. It reads chain 0 of both results,
   * relying on matches having passed for each.
   */
  private static boolean same(
      CanonicalRuntimeQuestionHypothesisPreviewBridge.Result a,
      CanonicalRuntimeQuestionHypothesisPreviewBridge.Result b) {
    return Objects.equals(a.sourceIdentity(), b.sourceIdentity())
        && Objects.equals(a.logicalFingerprint(), b.logicalFingerprint())
        && Objects.equals(a.context(), b.context()) && a.side() == b.side()
        && Objects.equals(a.delegate().chains().get(0).chainIdentity(),
        b.delegate().chains().get(0).chainIdentity());
  }

  /**
   * registrationIdentity is empty when no registration exists. lineageIdentity is "sha256:" plus
   * the hash of the lineage's toString, so it follows that string form.
   */
  private static Result terminal(Status status, GeneratedCandidateRegistration r,
      CanonicalRuntimeQuestionHypothesisPreviewBridge.Result p, String detail) {
    var c = p.delegate().chains().get(0);
    return new Result(status, r == null ? "" : r.registrationIdentity(),
        c.candidate().candidateId().value(), c.strategySpec().identity().value(),
        p.logicalFingerprint(), "sha256:" + ContractValues.sha256(c.strategySpec().lineage().toString()),
        p.target(), p.context(), p.side(), p.sourceIdentity(), "AVAILABLE", 0, false, false, false,
        false, detail);
  }
  /**
   * All identity fields are empty and side is null because no preview could be relied on.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, "", "", "", "", "", "", "", null, "",
        "", 0, false, false, false, false, detail);
  }
}
