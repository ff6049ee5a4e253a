/*
 * Holds response facts tied to one surveillance result, with canonicalForm and identity bound to
 * the other fields. capture first re-runs the surveillance policy on the given facts and throws
 * unless it reproduces the given result exactly. It then builds the canonical string and its
 * sha256 identity; the constructor recomputes both and throws on any difference.
 */
package org.evrivel.experiment;

/** Bound current evidence plus trigger/recovery/scope facts over one exact surveillance result. */
public record TrustedStrategyRegressionResponseFacts(TrustedStrategySurveillanceFacts surveillanceFacts, TrustedStrategySurveillancePolicy.Result surveillanceResult, String expectedAssessmentIdentity, String currentEvidenceIdentity, String expectedEvidenceIdentity, boolean runtimeSideExact, boolean correctnessFailure, boolean safetyFailure, boolean rollbackRecoveryUnsafe, boolean crossScopeHarm, boolean compatibilityCorruption, boolean foreignEvidence, boolean partialRevocationRepresentable, String unaffectedScope, String canonicalForm, String identity) {
    /**
     * Only the identities of the surveillance facts and result enter the canonical string, not the
     * whole objects; both must be non-null, since the constructor calls identity methods on them.
     * Booleans are rendered as true or false.
     */
    public TrustedStrategyRegressionResponseFacts(TrustedStrategySurveillanceFacts surveillanceFacts, TrustedStrategySurveillancePolicy.Result surveillanceResult, String expectedAssessmentIdentity, String currentEvidenceIdentity, String expectedEvidenceIdentity, boolean runtimeSideExact, boolean correctnessFailure, boolean safetyFailure, boolean rollbackRecoveryUnsafe, boolean crossScopeHarm, boolean compatibilityCorruption, boolean foreignEvidence, boolean partialRevocationRepresentable, String unaffectedScope, String canonicalForm, String identity) {String c=canonical(surveillanceFacts.identity(),surveillanceResult.assessmentIdentity(),expectedAssessmentIdentity,currentEvidenceIdentity,expectedEvidenceIdentity,runtimeSideExact,correctnessFailure,safetyFailure,rollbackRecoveryUnsafe,crossScopeHarm,compatibilityCorruption,foreignEvidence,partialRevocationRepresentable,unaffectedScope);if(!c.equals(canonicalForm)||!(("sha256:"+ContractValues.sha256(c)).equals(identity)))throw new IllegalArgumentException("response facts mismatch");this.surveillanceFacts=surveillanceFacts;this.surveillanceResult=surveillanceResult;this.expectedAssessmentIdentity=expectedAssessmentIdentity;this.currentEvidenceIdentity=currentEvidenceIdentity;this.expectedEvidenceIdentity=expectedEvidenceIdentity;this.runtimeSideExact=runtimeSideExact;this.correctnessFailure=correctnessFailure;this.safetyFailure=safetyFailure;this.rollbackRecoveryUnsafe=rollbackRecoveryUnsafe;this.crossScopeHarm=crossScopeHarm;this.compatibilityCorruption=compatibilityCorruption;this.foreignEvidence=foreignEvidence;this.partialRevocationRepresentable=partialRevocationRepresentable;this.unaffectedScope=unaffectedScope;this.canonicalForm=canonicalForm;this.identity=identity;}
    /**
     * Example: if evaluate(f) yields a result whose assessment identity differs from r's, capture
     * throws before anything is hashed; otherwise the fourteen values in v, in this order, form
     * the canonical string.
     */
    public static TrustedStrategyRegressionResponseFacts capture(TrustedStrategySurveillanceFacts f,TrustedStrategySurveillancePolicy.Result r,String assessment,String currentEvidence,String expectedEvidence,boolean side,boolean correctness,boolean safety,boolean recovery,boolean crossScope,boolean compatibility,boolean foreign,boolean representable,String unaffected){if(!new TrustedStrategySurveillancePolicy().evaluate(f).equals(r))throw new IllegalArgumentException("exact surveillance result required");Object[] v={f.identity(),r.assessmentIdentity(),assessment,currentEvidence,expectedEvidence,side,correctness,safety,recovery,crossScope,compatibility,foreign,representable,unaffected};var c=canonical(v);return new TrustedStrategyRegressionResponseFacts(f,r,assessment,currentEvidence,expectedEvidence,side,correctness,safety,recovery,crossScope,compatibility,foreign,representable,unaffected,c,"sha256:"+ContractValues.sha256(c));}
    /**
     * Uses its own prefix, so a response-facts string never equals a request string built from the
     * same values.
     */
    private static String canonical(Object... v){var b=new StringBuilder("trusted-regression-response-facts-v1|");for(int i=0;i<v.length;i++)ContractValues.appendCanonical(b,"v"+i,String.valueOf(v[i]));return b.toString();}
}
