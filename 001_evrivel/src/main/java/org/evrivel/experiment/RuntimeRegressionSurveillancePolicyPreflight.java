/*
 * Confirms that adapted surveillance Evidence recaptures exactly from its source envelope, checks
 * policy facts against that envelope's scope, then runs TrustedStrategySurveillancePolicy and maps
 * its decision to a preflight status. Recapture happens by rebuilding EvidenceFacts from the
 * adapted result and running the adapter again. The result identity hashes the adapted identity,
 * the policy assessment, the provenance and the status. All write flags stay false; any revocation
 * follows as a separate review.
 */
package org.evrivel.experiment;

/** Bridges exact policy evidence while requiring a separate revocation review afterward. */
public final class RuntimeRegressionSurveillancePolicyPreflight {
  /**
   * READY_FOR_EXISTING_REVOCATION_REVIEW covers both trust-revocation and quarantine eligibility.
   */
  public enum Status { NO_ACTION, READY_FOR_EXISTING_REVOCATION_REVIEW, INSUFFICIENT, BLOCKED }
  public record Result(Status status, String identity,
      TrustedStrategySurveillancePolicy.Result policyResult,
      RuntimeRegressionSurveillanceEvidenceAdapter.RuntimeProvenance runtimeProvenance,
      boolean trustWrite, boolean quarantineWrite, boolean revocationWrite,
      boolean lifecycleWrite, boolean executionWrite, String detail) {}

  public Result evaluate(RuntimeRegressionSurveillanceEvidenceAdapter.Result adapted,
      RuntimeRegressionEvidenceEnvelope.Result source,
      TrustedStrategySurveillanceFacts policyFacts) {
    // Ready Evidence is incomplete until the required current policy facts are supplied.
    // That waiting state is explicit and non-authoritative, never a policy block.
    if (adapted == null || adapted.status()
        == RuntimeRegressionSurveillanceEvidenceAdapter.Status.INSUFFICIENT || policyFacts == null) {
      return insufficient("complete policy facts required");
    }
    // Reached only with non-null policy facts and an adapted status other than INSUFFICIENT, so a
    // BLOCKED adaptation ends here.
    if (adapted.status() != RuntimeRegressionSurveillanceEvidenceAdapter.Status
        .SURVEILLANCE_EVIDENCE_READY || adapted.adapted() == null || source == null
        || source.envelope() == null) {
      return blocked("ready adapted evidence and source envelope required");
    }
    var a = adapted.adapted(); var e = a.evidence();
    var p = a.runtimeProvenance(); var env = source.envelope();
    // Freshness is read back from the Evidence's newEvidence value, since the Evidence record
    // stores the fresh fact under that name.
    var recapturedFacts = new RuntimeRegressionSurveillanceEvidenceAdapter.EvidenceFacts(
        env.scope(), e.signal(), p.signalAuthorityIdentity(), e.causal(),
        p.causalAuthorityIdentity(), e.newEvidence(), p.freshnessAuthorityIdentity());
    // Whole-Result equality covers status, detail, identity, Evidence and provenance, so any
    // altered field fails recapture.
    var recaptured = new RuntimeRegressionSurveillanceEvidenceAdapter()
        .adapt(source, recapturedFacts);
    if (!adapted.equals(recaptured)) return blocked("Evidence or runtime provenance does not recapture exactly");
    var side = CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(env.scope().runtimeSide());
    // Both the recorded and current strategy and context identities must equal the envelope scope,
    // and the policy's Evidence collection must contain this exact Evidence.
    if (!policyFacts.candidateId().value().equals(env.scope().candidateId())
        || !policyFacts.strategyIdentity().equals(env.scope().strategyIdentity())
        || !policyFacts.currentStrategyIdentity().equals(env.scope().strategyIdentity())
        || !policyFacts.contextIdentity().equals(env.scope().canonicalContext())
        || !policyFacts.currentContextIdentity().equals(env.scope().canonicalContext())
        || policyFacts.trustedScope().runtimeSide() != side
        || !policyFacts.evidence().contains(e))
      return blocked("policy candidate, strategy, context, side, or Evidence mismatch");
    var policy = new TrustedStrategySurveillancePolicy().evaluate(policyFacts);
    // The seven named decisions collapse onto four statuses; NEEDS_MORE_EVIDENCE stays
    // insufficient, not blocked.
    var status = switch (policy.decision()) {
      case ELIGIBLE_FOR_TRUST_REVOCATION_REVIEW, ELIGIBLE_FOR_QUARANTINE_REVIEW -> Status.READY_FOR_EXISTING_REVOCATION_REVIEW;
      case NEEDS_MORE_EVIDENCE -> Status.INSUFFICIENT;
      case BLOCKED -> Status.BLOCKED;
      case TRUST_HEALTHY, CONTINUE_SURVEILLANCE, NO_ACTION -> Status.NO_ACTION;
    };
    // Including the status means the same policy assessment yields a different identity if its
    // decision maps to another status.
    String id = "sha256:" + ContractValues.sha256(a.identity()
        + "|" + policy.assessmentIdentity() + "|" + p + "|" + status);
    return new Result(status, id, policy, p, false, false, false, false, false,
        "CLOSED surveillance policy evaluated read-only");
  }

  /**
   * Both helpers leave the identity empty and the policy result and provenance null.
   */
  private static Result insufficient(String d) { return new Result(Status.INSUFFICIENT, "", null, null, false, false, false, false, false, d); }
  private static Result blocked(String d) { return new Result(Status.BLOCKED, "", null, null, false, false, false, false, false, d); }
}
