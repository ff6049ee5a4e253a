/*
 * Maps bound regression response facts to one decision without writing anything. It re-runs the
 * surveillance policy and blocks on any staleness. It then returns NO_ACTION for an untrusted
 * candidate, blocks foreign evidence, and sends any hard-failure flag or quarantine review to the
 * quarantine gate. Only after that does it consider scope revocation, healthy trust and
 * uncertainty.
 */
package org.evrivel.experiment;

/**
 * Cold response authority over a bound surveillance assessment and explicit triggered facts.
 *
 * <p>Quarantine triggers take precedence over scope revocation; evaluation itself writes no authority or
 * receipts.</p>
 */
public final class TrustedStrategyRegressionResponsePolicy {
    /**
     * Folded into every response identity, so changing it changes all identities.
     */
    public static final String POLICY_VERSION = "ao-trusted-strategy-regression-response-review-v1";
    public enum Decision { RETAIN_TRUST, ELIGIBLE_FOR_SCOPE_TRUST_REVOCATION_GATE, ELIGIBLE_FOR_QUARANTINE_GATE, NEEDS_MORE_EVIDENCE, BLOCKED, NO_ACTION }
    public enum Reason { TRUST_HEALTHY, SCOPE_REGRESSION, QUARANTINE_DOMINATES, UNCERTAIN, STALE_OR_MISMATCH, NOT_TRUSTED, SCOPE_REVOCATION_UNREPRESENTABLE, FOREIGN_EVIDENCE }
    /**
     * All six attempted and triggered flags are always false; revocationRequest is set only for
     * ELIGIBLE_FOR_SCOPE_TRUST_REVOCATION_GATE.
     */
    public record Result(Decision decision, Reason reason, String responseIdentity, TrustedScopeRevocationRequest revocationRequest, boolean trustRevocationAttempted, boolean quarantineAttempted, boolean lifecycleWriteAttempted, boolean executionTriggered, boolean p2cAttempted, boolean permanentApplied) {}
    /**
     * Foreign evidence is checked before the triggers, so it blocks even a correctness failure.
     * Example: with all staleness checks passing and a TRUSTED candidate, correctnessFailure true
     * with a TRUST_HEALTHY assessment still yields ELIGIBLE_FOR_QUARANTINE_GATE with
     * QUARANTINE_DOMINATES and no revocation request. A surveillance decision not named here falls
     * through to BLOCKED.
     */
    public Result evaluate(TrustedStrategyRegressionResponseFacts f){if(f==null)return out(null,Decision.BLOCKED,Reason.STALE_OR_MISMATCH,null);var s=f.surveillanceFacts();var expected=new TrustedStrategySurveillancePolicy().evaluate(s);if(!expected.equals(f.surveillanceResult())||!expected.assessmentIdentity().equals(f.expectedAssessmentIdentity())||!f.currentEvidenceIdentity().equals(f.expectedEvidenceIdentity())||!f.runtimeSideExact()||s.trustedScope().health()!=TrustedAuthorityScope.Health.KNOWN||!s.trustedScope().identity().equals(s.expectedTrustedScopeIdentity()))return out(f,Decision.BLOCKED,Reason.STALE_OR_MISMATCH,null);if(s.disposition()!=CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED)return out(f,Decision.NO_ACTION,Reason.NOT_TRUSTED,null);if(f.foreignEvidence())return out(f,Decision.BLOCKED,Reason.FOREIGN_EVIDENCE,null);boolean q=f.correctnessFailure()||f.safetyFailure()||f.rollbackRecoveryUnsafe()||f.crossScopeHarm()||f.compatibilityCorruption()||expected.decision()==TrustedStrategySurveillancePolicy.Decision.ELIGIBLE_FOR_QUARANTINE_REVIEW;if(q)return out(f,Decision.ELIGIBLE_FOR_QUARANTINE_GATE,Reason.QUARANTINE_DOMINATES,null);if(expected.decision()==TrustedStrategySurveillancePolicy.Decision.ELIGIBLE_FOR_TRUST_REVOCATION_REVIEW){if(!f.partialRevocationRepresentable())return out(f,Decision.BLOCKED,Reason.SCOPE_REVOCATION_UNREPRESENTABLE,null);var rr=TrustedScopeRevocationRequest.create(s.candidateId(),s.trustedScope(),f.unaffectedScope(),expected.assessmentIdentity(),f.currentEvidenceIdentity(),"SCOPE_REGRESSION");return out(f,Decision.ELIGIBLE_FOR_SCOPE_TRUST_REVOCATION_GATE,Reason.SCOPE_REGRESSION,rr);}if(expected.decision()==TrustedStrategySurveillancePolicy.Decision.TRUST_HEALTHY)return out(f,Decision.RETAIN_TRUST,Reason.TRUST_HEALTHY,null);if(expected.decision()==TrustedStrategySurveillancePolicy.Decision.NEEDS_MORE_EVIDENCE||expected.decision()==TrustedStrategySurveillancePolicy.Decision.CONTINUE_SURVEILLANCE)return out(f,Decision.NEEDS_MORE_EVIDENCE,Reason.UNCERTAIN,null);return out(f,Decision.BLOCKED,Reason.STALE_OR_MISMATCH,null);}
    /**
     * The identity hashes the facts identity, decision, reason, request identity and version
     * joined by bars, using empty strings for null facts or a null request, so a null input still
     * gets an identity.
     */
    private static Result out(TrustedStrategyRegressionResponseFacts f,Decision d,Reason r,TrustedScopeRevocationRequest q){String c=(f==null?"":f.identity())+"|"+d+"|"+r+"|"+(q==null?"":q.identity())+"|"+POLICY_VERSION;return new Result(d,r,"sha256:"+ContractValues.sha256(c),q,false,false,false,false,false,false);}
}
