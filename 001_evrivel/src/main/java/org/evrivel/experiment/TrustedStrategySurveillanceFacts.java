/*
 * Holds a trusted candidate's recorded identities beside their current values, plus evidence
 * items. The compact constructor rebuilds a canonical string from every other component and
 * rejects the record unless canonicalForm and the sha256 identity of that string both match.
 * capture is therefore the normal way to build one: it computes both values first. Evidence items
 * check their own hash the same way. The evidence list enters the canonical string through its
 * string form, so each item's identity also feeds the facts identity.
 */
package org.evrivel.experiment;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public record TrustedStrategySurveillanceFacts(CandidateId candidateId, CandidateLifecycleSnapshot.CandidateDisposition disposition, TrustedAuthorityScope trustedScope, String expectedTrustedScopeIdentity, String strategyIdentity, String currentStrategyIdentity, String semanticFingerprint, String currentSemanticFingerprint, String registrationIdentity, String currentRegistrationIdentity, String registryHead, String currentRegistryHead, String coherentSourceIdentity, String currentCoherentSourceIdentity, long sessionId, long currentSessionId, long reloadEpoch, long currentReloadEpoch, String contextIdentity, String currentContextIdentity, java.util.List<Evidence> evidence, String canonicalForm, String identity) {

    public enum Signal { IMPROVED, REGRESSED, INCONCLUSIVE, MATERIAL_INCOMPATIBILITY }
    public enum Health { VERIFIED, DEGRADED, FAILED, UNKNOWN }
    public record Evidence(String candidateIdentity, String contextIdentity, CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side, Signal signal, SemanticVerdict correctness, SafetyVerdict safety, Health rollback, Health recovery, boolean causal, boolean newEvidence, String identity){
        /**
         * Only the enum and verdict components are null-checked; the two identity strings may be
         * null. The hash covers the ten values in declaration order, excluding identity, and any
         * mismatch throws.
         */
        public Evidence{Objects.requireNonNull(side);Objects.requireNonNull(signal);Objects.requireNonNull(correctness);Objects.requireNonNull(safety);Objects.requireNonNull(rollback);Objects.requireNonNull(recovery);String x=id(candidateIdentity,contextIdentity,side,signal,correctness,safety,rollback,recovery,causal,newEvidence);if(!x.equals(identity)){throw new IllegalArgumentException("evidence identity mismatch");}}
        /**
         * Builds the identity from the same ten values in the same order the constructor uses, so
         * the constructor's check always passes here.
         */
        public static Evidence create(String candidate,String context,CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,Signal signal,SemanticVerdict correctness,SafetyVerdict safety,Health rollback,Health recovery,boolean causal,boolean fresh){return new Evidence(candidate,context,side,signal,correctness,safety,rollback,recovery,causal,fresh,id(candidate,context,side,signal,correctness,safety,rollback,recovery,causal,fresh));}
        /**
         * The hash input is the bracketed, comma-separated rendering that Arrays.toString gives
         * the values, prefixed with "sha256:" after hashing.
         */
        private static String id(Object...v){return"sha256:"+ContractValues.sha256(Arrays.toString(v));}
    }

    /**
     * Null evidence becomes an empty list, and List.copyOf rejects null elements. The copy is made
     * before the canonical form is computed, so the check runs against the normalized list,
     * rendered as "[]" when empty.
     */
    public TrustedStrategySurveillanceFacts{Objects.requireNonNull(candidateId);Objects.requireNonNull(disposition);Objects.requireNonNull(trustedScope);evidence=List.copyOf(evidence==null?List.of():evidence);String c=canonical(candidateId,disposition,trustedScope,expectedTrustedScopeIdentity,strategyIdentity,currentStrategyIdentity,semanticFingerprint,currentSemanticFingerprint,registrationIdentity,currentRegistrationIdentity,registryHead,currentRegistryHead,coherentSourceIdentity,currentCoherentSourceIdentity,sessionId,currentSessionId,reloadEpoch,currentReloadEpoch,contextIdentity,currentContextIdentity,evidence);if(!c.equals(canonicalForm)||!("sha256:"+ContractValues.sha256(c)).equals(identity)){throw new IllegalArgumentException("surveillance facts mismatch");}}

    /**
     * Callers must pass an empty list rather than null evidence. Here null is rendered as "null",
     * while the constructor normalizes it to an empty list rendered "[]", so the two canonical
     * forms differ and the constructor throws.
     */
    public static TrustedStrategySurveillanceFacts capture(CandidateId id, CandidateLifecycleSnapshot.CandidateDisposition disposition, TrustedAuthorityScope scope, String expectedScope, String strategy, String currentStrategy, String fingerprint, String currentFingerprint, String registration, String currentRegistration, String registry, String currentRegistry, String source, String currentSource, long session, long currentSession, long reload, long currentReload, String context, String currentContext, java.util.List<Evidence> evidence){ String c=canonical(id,disposition,scope,expectedScope,strategy,currentStrategy,fingerprint,currentFingerprint,registration,currentRegistration,registry,currentRegistry,source,currentSource,session,currentSession,reload,currentReload,context,currentContext,evidence); return new TrustedStrategySurveillanceFacts(id,disposition,scope,expectedScope,strategy,currentStrategy,fingerprint,currentFingerprint,registration,currentRegistration,registry,currentRegistry,source,currentSource,session,currentSession,reload,currentReload,context,currentContext,evidence,c,"sha256:"+ContractValues.sha256(c)); }
    /**
     * Each value is labelled by its position (v0, v1, ...), so the argument order in the
     * constructor and in capture must stay identical. The versioned prefix keeps these strings
     * distinct from other canonical forms.
     */
    private static String canonical(Object... v){StringBuilder b=new StringBuilder("trusted-strategy-surveillance-facts-v1|");for(int i=0;i<v.length;i++)ContractValues.appendCanonical(b,"v"+i,String.valueOf(v[i]));return b.toString();}
}
