/*
 * Holds an exact scope revocation request whose canonical form and "sha256:" identity are
 * recomputed from its thirteen value fields on every construction, so an instance with
 * inconsistent fields cannot be built. create derives those values from authority facts and
 * computes the canonical form and identity that the constructor then re-checks.
 */
package org.evrivel.experiment;

/** Identity-checked request produced by the authority gate for an exact scope revocation. */
public record ScopeBoundTrustRevocationRequest(String regressionResponseIdentity,
    CandidateId candidateId,String trustProvenanceIdentity,String trustedScopeIdentity,
    String affectedScope,String remainingScope,String causalEvidenceIdentity,
    String lifecycleBaseIdentity,String runtimeSide,String contextIdentity,
    String strategyIdentity,String semanticFingerprint,String policyVersion,
    String canonicalForm,String identity){
 public ScopeBoundTrustRevocationRequest{ String c=canonical(regressionResponseIdentity,candidateId,
   trustProvenanceIdentity,trustedScopeIdentity,affectedScope,remainingScope,causalEvidenceIdentity,
   lifecycleBaseIdentity,runtimeSide,contextIdentity,strategyIdentity,semanticFingerprint,policyVersion);
   // Both the stored canonical form and its hash must match the recomputation, so changing any
   // field requires rebuilding both.
   if(!c.equals(canonicalForm)||!("sha256:"+ContractValues.sha256(c)).equals(identity))throw new IllegalArgumentException("scope revocation request mismatch");}
 public static ScopeBoundTrustRevocationRequest create(ScopeBoundTrustRevocationAuthorityFacts f){
   // The runtime side is passed to canonical as the enum, while the record stores its name.
   var s=f.responseFacts().surveillanceFacts(); String c=canonical(f.responseResult().responseIdentity(),s.candidateId(),f.trustProvenanceIdentity(),s.trustedScope().identity(),f.affectedScope(),f.remainingScope(),f.causalEvidenceIdentity(),f.lifecycleBaseIdentity(),s.trustedScope().runtimeSide(),s.contextIdentity(),s.strategyIdentity(),s.semanticFingerprint(),ScopeBoundTrustRevocationAuthorityPolicy.POLICY_VERSION);
   return new ScopeBoundTrustRevocationRequest(f.responseResult().responseIdentity(),s.candidateId(),f.trustProvenanceIdentity(),s.trustedScope().identity(),f.affectedScope(),f.remainingScope(),f.causalEvidenceIdentity(),f.lifecycleBaseIdentity(),s.trustedScope().runtimeSide().name(),s.contextIdentity(),s.strategyIdentity(),s.semanticFingerprint(),ScopeBoundTrustRevocationAuthorityPolicy.POLICY_VERSION,c,"sha256:"+ContractValues.sha256(c));}
 /**
  * Each value is labelled by position, v0 through v12, so reordering the parameters changes every
  * identity; a null value is rendered as "null" by String.valueOf.
  */
 private static String canonical(Object... v){StringBuilder b=new StringBuilder("scope-bound-trust-revocation-request-v1|");for(int i=0;i<v.length;i++)ContractValues.appendCanonical(b,"v"+i,String.valueOf(v[i]));return b.toString();}
}
