/*
 * Joins a ready runtime regression envelope with separately derived signal, causality and
 * freshness facts into surveillance Evidence, its runtime provenance and a sha256 identity. The
 * window-bound overload only unwraps facts that are READY and then delegates to the facts
 * overload, which runs every check in a fixed order: envelope readiness, recomputed envelope
 * identity, fact completeness, partition match, signal and causality agreement, and side mapping.
 * Missing inputs yield INSUFFICIENT while contradictions yield BLOCKED. Nothing is written; every
 * Adapted flag is false.
 */
package org.evrivel.experiment;

/** Pure join of authority-derived facts with an exact ready regression envelope. */
public final class RuntimeRegressionSurveillanceEvidenceAdapter {
  public enum Status { SURVEILLANCE_EVIDENCE_READY, INSUFFICIENT, BLOCKED }
  /**
   * Boxed Booleans let a null mark a fact that was not supplied, which the completeness check
   * treats as insufficient.
   */
  public record EvidenceFacts(RealTimeOptimizationBenchmarkLongitudinal.Key scope,
      TrustedStrategySurveillanceFacts.Signal signal, String signalAuthorityIdentity,
      Boolean causal, String causalAuthorityIdentity, Boolean fresh,
      String freshnessAuthorityIdentity) {}
  public record RuntimeProvenance(String envelopeIdentity,
      String regressionSignalIdentity, RealTimeOptimizationBenchmarkObservationContract
          .Activity activity, String metricDomain, String signalAuthorityIdentity,
      String causalAuthorityIdentity, String freshnessAuthorityIdentity) {}
  public record Adapted(String identity, TrustedStrategySurveillanceFacts.Evidence evidence,
      RuntimeProvenance runtimeProvenance, boolean policyEvaluated, boolean authorityGranted,
      boolean persistenceWrite, boolean lifecycleWrite, boolean trustWrite,
      boolean quarantineWrite, boolean executionWrite) {}
  public record Result(Status status, Adapted adapted, String detail) {}

  /**
   * A missing or not-READY window result is INSUFFICIENT rather than BLOCKED, since the facts may
   * simply not be derived yet.
   */
  public Result adapt(RuntimeRegressionEvidenceEnvelope.Result source,
      WindowBoundCurrentRegressionFactsBridge.Result currentFacts) {
    if (currentFacts == null
        || currentFacts.status() != WindowBoundCurrentRegressionFactsBridge.Status.READY
        || currentFacts.evidenceFacts() == null) {
      return new Result(Status.INSUFFICIENT, null,
          "derived current window Evidence facts required");
    }
    return adapt(source, currentFacts.evidenceFacts());
  }

  @Deprecated
  public Result adapt(RuntimeRegressionEvidenceEnvelope.Result source, EvidenceFacts facts) {
    if (source == null || source.status() != RuntimeRegressionEvidenceEnvelope.Status
        .EVIDENCE_READY || source.envelope() == null) {
      return blocked("exact ready runtime regression envelope required");
    }
    var envelope = source.envelope();
    var key = envelope.scope();
    // Envelope integrity is checked before facts, so a tampered envelope is blocked even when
    // facts are missing.
    if (!validEnvelopeIdentity(envelope)) {
      return blocked("runtime regression envelope authority identity tampered");
    }
    if (facts == null || facts.signal() == null || blank(facts.signalAuthorityIdentity())
        || facts.causal() == null || blank(facts.causalAuthorityIdentity())
        || facts.fresh() == null || blank(facts.freshnessAuthorityIdentity())) {
      return new Result(Status.INSUFFICIENT, null,
          "all Evidence-required authoritative facts required");
    }
    // Scope keys are compared with equals, so facts for any other candidate, context, side,
    // activity or metric domain are blocked.
    if (facts.scope() == null || !key.equals(facts.scope())) {
      return blocked("Evidence facts belong to another partition");
    }
    // Causality must equal the envelope's attribution: with attributable true, causal FALSE is
    // blocked, and with attributable false, causal TRUE is blocked.
    if (facts.signal() != TrustedStrategySurveillanceFacts.Signal.REGRESSED
        || facts.causal().booleanValue() != envelope.attributable()) {
      return blocked("authoritative signal or causality contradicts runtime regression");
    }
    var side = CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(
        key.runtimeSide());
    if (side == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN) {
      return blocked("runtime side cannot map to surveillance Evidence");
    }
    // Outcome values come from the envelope while signal, causality and freshness come from the
    // facts.
    var evidence = TrustedStrategySurveillanceFacts.Evidence.create(
        key.candidateId(), key.canonicalContext(), side, facts.signal(),
        envelope.correctness(), envelope.safety(), envelope.rollback(),
        envelope.recovery(), facts.causal(), facts.fresh());
    var provenance = new RuntimeProvenance(envelope.identity(), envelope.regressionSignalIdentity(),
        key.activity(), key.metricDomain(), facts.signalAuthorityIdentity(),
        facts.causalAuthorityIdentity(), facts.freshnessAuthorityIdentity());
    // The identity covers the Evidence identity, the provenance record's string form and the
    // envelope's four outcome authority identities, so a change in any of them changes the id.
    String id = "sha256:" + ContractValues.sha256(evidence.identity() + "|" + provenance + "|"
        + envelope.correctnessAuthorityIdentity() + "|"
        + envelope.safetyAuthorityIdentity() + "|"
        + envelope.rollbackAuthorityIdentity() + "|"
        + envelope.recoveryAuthorityIdentity());
    return new Result(Status.SURVEILLANCE_EVIDENCE_READY, new Adapted(id, evidence, provenance,
        false, false, false, false, false, false, false), "legacy Evidence plus exact external runtime provenance");
  }

  /**
   * Recomputes the envelope identity from the signal identity, scope and each outcome with its
   * authority identity; a change to any part makes the stored identity unequal.
   */
  private static boolean validEnvelopeIdentity(RuntimeRegressionEvidenceEnvelope.Envelope e) {
    String material = e.regressionSignalIdentity() + "|" + e.scope()
        + "|" + e.correctness() + "|" + e.correctnessAuthorityIdentity()
        + "|" + e.safety() + "|" + e.safetyAuthorityIdentity() + "|" + e.rollback()
        + "|" + e.rollbackAuthorityIdentity() + "|" + e.recovery() + "|"
        + e.recoveryAuthorityIdentity();
    return e.identity().equals("sha256:" + ContractValues.sha256(material));
  }

  private static boolean blank(String value) { return value == null || value.isBlank(); }
  private static Result blocked(String detail) { return new Result(Status.BLOCKED, null, detail); }
}
