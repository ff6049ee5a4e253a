/*
 * Holds one quarantine request whose canonicalForm and identity are bound to its fourteen other
 * fields. The constructor recomputes the canonical string from those fields and throws unless
 * canonicalForm matches it and identity equals "sha256:" plus its hash. create derives every field
 * from authority facts with a fixed policy version, so callers need not compute canonicalForm or
 * identity themselves.
 */
package org.evrivel.experiment;

/** Canonical exact-strategy request for an autonomous quarantine commit. */
public record TrustedStrategyQuarantineRequest(String regressionResponseIdentity, CandidateId candidateId, String lifecycleBaseIdentity, String trustedScopeIdentity, String trustProvenanceIdentity, String failureEvidenceIdentity, String correctnessState, String safetyState, String recoveryState, String runtimeSide, String contextIdentity, String strategyIdentity, String semanticFingerprint, String policyVersion, String canonicalForm, String identity) {
    /**
     * An explicit canonical constructor replaces the implicit one, so every instance, however
     * built, is checked; a null field is rendered as "null" by String.valueOf rather than
     * rejected.
     */
    public TrustedStrategyQuarantineRequest(String regressionResponseIdentity,CandidateId candidateId,String lifecycleBaseIdentity,String trustedScopeIdentity,String trustProvenanceIdentity,String failureEvidenceIdentity,String correctnessState,String safetyState,String recoveryState,String runtimeSide,String contextIdentity,String strategyIdentity,String semanticFingerprint,String policyVersion,String canonicalForm,String identity){String c=canonical(regressionResponseIdentity,candidateId,lifecycleBaseIdentity,trustedScopeIdentity,trustProvenanceIdentity,failureEvidenceIdentity,correctnessState,safetyState,recoveryState,runtimeSide,contextIdentity,strategyIdentity,semanticFingerprint,policyVersion);if(!c.equals(canonicalForm)||!(("sha256:"+ContractValues.sha256(c)).equals(identity)))throw new IllegalArgumentException("trusted quarantine request mismatch");this.regressionResponseIdentity=regressionResponseIdentity;this.candidateId=candidateId;this.lifecycleBaseIdentity=lifecycleBaseIdentity;this.trustedScopeIdentity=trustedScopeIdentity;this.trustProvenanceIdentity=trustProvenanceIdentity;this.failureEvidenceIdentity=failureEvidenceIdentity;this.correctnessState=correctnessState;this.safetyState=safetyState;this.recoveryState=recoveryState;this.runtimeSide=runtimeSide;this.contextIdentity=contextIdentity;this.strategyIdentity=strategyIdentity;this.semanticFingerprint=semanticFingerprint;this.policyVersion=policyVersion;this.canonicalForm=canonicalForm;this.identity=identity;}
    /**
     * Reads the candidate, scope, context, strategy and fingerprint from the surveillance facts
     * nested inside the response facts, and the remaining states and identities from the authority
     * facts.
     */
    public static TrustedStrategyQuarantineRequest create(TrustedStrategyQuarantineAuthorityFacts f){var s=f.responseFacts().surveillanceFacts();var c=canonical(f.responseResult().responseIdentity(),s.candidateId(),f.lifecycleBaseIdentity(),s.trustedScope().identity(),f.trustProvenanceIdentity(),f.failureEvidenceIdentity(),f.correctnessState(),f.safetyState(),f.recoveryState(),s.trustedScope().runtimeSide(),s.contextIdentity(),s.strategyIdentity(),s.semanticFingerprint(),"ao-trusted-strategy-quarantine-authority-v1");return new TrustedStrategyQuarantineRequest(f.responseResult().responseIdentity(),s.candidateId(),f.lifecycleBaseIdentity(),s.trustedScope().identity(),f.trustProvenanceIdentity(),f.failureEvidenceIdentity(),f.correctnessState(),f.safetyState(),f.recoveryState(),s.trustedScope().runtimeSide().name(),s.contextIdentity(),s.strategyIdentity(),s.semanticFingerprint(),"ao-trusted-strategy-quarantine-authority-v1",c,"sha256:"+ContractValues.sha256(c));}
    /**
     * Each value is appended under a positional key v0, v1 and so on, so reordering the arguments
     * changes every canonical form and identity.
     */
    private static String canonical(Object... v){var b=new StringBuilder("trusted-strategy-quarantine-request-v1|");for(int i=0;i<v.length;i++)ContractValues.appendCanonical(b,"v"+i,String.valueOf(v[i]));return b.toString();}
}
