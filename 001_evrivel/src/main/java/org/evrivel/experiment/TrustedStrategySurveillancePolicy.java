/*
 * Classifies what a trusted candidate's surveillance facts call for, using a fixed cascade in
 * which the first failing check wins. It checks for null facts, then non-trusted disposition,
 * unknown scope health, any recorded-versus-current mismatch and foreign evidence, then tests the
 * owned evidence by severity. Every result carries a hash over the facts identity, decision,
 * reason, count and policy version. All six action flags are false, so the policy only classifies
 * and triggers nothing.
 */
package org.evrivel.experiment;

import java.util.List;

public final class TrustedStrategySurveillancePolicy {

    /**
     * Part of every assessment hash input, so changing it changes every assessmentIdentity, even
     * for identical facts.
     */
    public static final String POLICY_VERSION = "ao-trusted-strategy-long-term-regression-surveillance-v1";

    public enum Decision {
        TRUST_HEALTHY,
        CONTINUE_SURVEILLANCE,
        NEEDS_MORE_EVIDENCE,
        ELIGIBLE_FOR_TRUST_REVOCATION_REVIEW,
        ELIGIBLE_FOR_QUARANTINE_REVIEW,
        BLOCKED,
        NO_ACTION
    }

    public enum Reason {
        COHERENT_NEW_POSITIVE,
        NO_NEW_SCOPE_EVIDENCE,
        INCONCLUSIVE_OR_CONFLICTING,
        LATE_CAUSAL_REGRESSION,
        CORRECTNESS_FAILURE,
        SAFETY_FAILURE,
        ROLLBACK_RECOVERY_DEGRADATION,
        MATERIAL_INCOMPATIBILITY,
        FOREIGN_EVIDENCE,
        UNKNOWN_SCOPE,
        IDENTITY_DRIFT,
        NOT_TRUSTED
    }

    /**
     * ownedNewEvidence is 0 on every exit before the owned list exists; after that it is the size
     * of that list.
     */
    public record Result(
            Decision decision,
            Reason reason,
            String assessmentIdentity,
            String candidateIdentity,
            String trustedScopeIdentity,
            int ownedNewEvidence,
            boolean trustRevocationCommitted,
            boolean quarantineWritten,
            boolean lifecycleWriteAttempted,
            boolean p2cAttempted,
            boolean executionTriggered,
            boolean permanentApplied
    ) {}

    public Result evaluate(TrustedStrategySurveillanceFacts f) {
        // Null facts yield empty candidate and scope strings, and the hash input starts with an
        // empty identity.
        if (f == null) return out(null, Decision.BLOCKED, Reason.IDENTITY_DRIFT, 0);
        // Disposition is checked before scope health, so a non-trusted candidate gets NO_ACTION
        // even when its scope is unknown.
        if (f.disposition() != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED) return out(f, Decision.NO_ACTION, Reason.NOT_TRUSTED, 0);
        if (f.trustedScope().health() != TrustedAuthorityScope.Health.KNOWN) return out(f, Decision.BLOCKED, Reason.UNKNOWN_SCOPE, 0);
        // All nine recorded/current pairs must agree, and the recorded strings must be non-null
        // because equals is called on them. For example, reloadEpoch 4 against currentReloadEpoch
        // 5 returns BLOCKED with IDENTITY_DRIFT.
        if (!f.trustedScope().identity().equals(f.expectedTrustedScopeIdentity()) || !f.strategyIdentity().equals(f.currentStrategyIdentity()) || !f.semanticFingerprint().equals(f.currentSemanticFingerprint()) || !f.registrationIdentity().equals(f.currentRegistrationIdentity()) || !f.registryHead().equals(f.currentRegistryHead()) || !f.coherentSourceIdentity().equals(f.currentCoherentSourceIdentity()) || f.sessionId()!=f.currentSessionId() || f.reloadEpoch()!=f.currentReloadEpoch() || !f.contextIdentity().equals(f.currentContextIdentity())) return out(f, Decision.BLOCKED, Reason.IDENTITY_DRIFT, 0);
        // This runs before ownership filtering, so a single item for another candidate blocks
        // everything, even when that item is stale or non-causal.
        if (f.evidence().stream().anyMatch(e->!f.candidateId().value().equals(e.candidateIdentity()))) return out(f, Decision.BLOCKED, Reason.FOREIGN_EVIDENCE, 0);
        // An item is owned only if it is causal, new, on the scope's runtime side and in the
        // facts' context; all other items are ignored from here on.
        List<TrustedStrategySurveillanceFacts.Evidence> owned=f.evidence().stream().filter(e->e.causal()&&e.newEvidence()&&e.side()==f.trustedScope().runtimeSide()&&e.contextIdentity().equals(f.contextIdentity())).toList();
        if (owned.isEmpty()) return out(f, Decision.CONTINUE_SURVEILLANCE, Reason.NO_NEW_SCOPE_EVIDENCE, 0);
        // The three quarantine checks rank above revocation checks. An item that is both unsafe
        // and rollback-degraded reports SAFETY_FAILURE, and one bad item among many is enough.
        if (owned.stream().anyMatch(e->e.correctness()!=SemanticVerdict.PASS)) return out(f, Decision.ELIGIBLE_FOR_QUARANTINE_REVIEW, Reason.CORRECTNESS_FAILURE, owned.size());
        if (owned.stream().anyMatch(e->e.safety()!=SafetyVerdict.SAFE)) return out(f, Decision.ELIGIBLE_FOR_QUARANTINE_REVIEW, Reason.SAFETY_FAILURE, owned.size());
        if (owned.stream().anyMatch(e->e.signal()==TrustedStrategySurveillanceFacts.Signal.MATERIAL_INCOMPATIBILITY)) return out(f, Decision.ELIGIBLE_FOR_QUARANTINE_REVIEW, Reason.MATERIAL_INCOMPATIBILITY, owned.size());
        // Any health other than VERIFIED, including UNKNOWN, counts as degradation.
        if (owned.stream().anyMatch(e->e.rollback()!=TrustedStrategySurveillanceFacts.Health.VERIFIED || e.recovery()!=TrustedStrategySurveillanceFacts.Health.VERIFIED)) return out(f, Decision.ELIGIBLE_FOR_TRUST_REVOCATION_REVIEW, Reason.ROLLBACK_RECOVERY_DEGRADATION, owned.size());
        if (owned.stream().anyMatch(e->e.signal()==TrustedStrategySurveillanceFacts.Signal.REGRESSED)) return out(f, Decision.ELIGIBLE_FOR_TRUST_REVOCATION_REVIEW, Reason.LATE_CAUSAL_REGRESSION, owned.size());
        // For example, two IMPROVED items and one INCONCLUSIVE item return NEEDS_MORE_EVIDENCE
        // with a count of 3.
        if (owned.stream().anyMatch(e->e.signal()==TrustedStrategySurveillanceFacts.Signal.INCONCLUSIVE) || owned.stream().map(TrustedStrategySurveillanceFacts.Evidence::signal).distinct().count()>1) return out(f, Decision.NEEDS_MORE_EVIDENCE, Reason.INCONCLUSIVE_OR_CONFLICTING, owned.size());
        // This is reached only when every owned item is IMPROVED, PASS and SAFE, with verified
        // rollback and recovery.
        return out(f, Decision.TRUST_HEALTHY, Reason.COHERENT_NEW_POSITIVE, owned.size());
    }

    /**
     * Hash input example: a null-facts result hashes "|BLOCKED|IDENTITY_DRIFT|0|" followed by the
     * policy version.
     */
    private static Result out(TrustedStrategySurveillanceFacts f,Decision d,Reason r,int n){ String c=(f==null?"":f.identity())+"|"+d+"|"+r+"|"+n+"|"+POLICY_VERSION; return new Result(d,r,"sha256:"+ContractValues.sha256(c),f==null?"":f.candidateId().value(),f==null?"":f.trustedScope().identity(),n,false,false,false,false,false,false); }
}
