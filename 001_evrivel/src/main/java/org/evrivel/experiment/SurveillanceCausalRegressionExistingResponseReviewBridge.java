/*
 * Turns a confirmed causal regression qualification into a read-only response review by running it
 * through the existing surveillance preflight and regression-response preflight. review() first
 * maps non-regression qualification outcomes directly to result statuses. It then requires a bound
 * completion, a ready intent and a ready capture, and re-resolves the capture for the intent's
 * candidate. Qualification, completion, intent and live registry/lifecycle state must all agree on
 * the same identities before it builds surveillance facts. Those facts feed the surveillance
 * assessment, which feeds the response facts and decision. Only a quarantine or scope-revocation
 * decision yields a Review, whose SHA-256 identity binds every upstream identity.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Read-only adapter from an exact confirmed causal regression qualification to the existing
 * CLOSED surveillance assessment and regression response policies. It publishes at most a
 * quarantine or scope-revocation review; every result and review carries only false write flags
 * (lifecycle, trust, revocation, quarantine, corrective, execution).
 */
public final class SurveillanceCausalRegressionExistingResponseReviewBridge {
    /**
     * Only the two *_REVIEW_READY statuses carry a Review; Result's constructor enforces this.
     */
    public enum Status { SCOPE_REVOCATION_REVIEW_READY, QUARANTINE_REVIEW_READY, NO_RESPONSE_REQUIRED, INSUFFICIENT_EVIDENCE, STALE_OR_MISMATCHED, BLOCKED }

    /**
     * Immutable record of one routed response, pairing upstream identities with the facts and
     * results of both preflights; the six trailing flags must all be false.
     */
    public record Review(String identity, String qualificationIdentity, String completionBindingIdentity,
                         String intentIdentity, String candidateId, String registrationIdentity,
                         String trustedScopeIdentity, String evidenceIdentity,
                         TrustedStrategySurveillanceFacts surveillanceFacts,
                         TrustedStrategySurveillancePolicy.Result surveillanceResult,
                         TrustedStrategyRegressionResponseFacts responseFacts,
                         TrustedStrategyRegressionResponsePolicy.Result responseResult,
                         boolean lifecycleWrite, boolean trustWrite, boolean revocationCommitted,
                         boolean quarantineCommitted, boolean correctiveWrite, boolean executionWrite) {
        public Review {
            // Each identity must pass ContractValues.requireText, and the canonical form it
            // returns replaces the argument, so identity is checked against normalised values.
            identity=ContractValues.requireText(identity,"response review identity"); qualificationIdentity=ContractValues.requireText(qualificationIdentity,"qualification identity"); completionBindingIdentity=ContractValues.requireText(completionBindingIdentity,"completion binding identity"); intentIdentity=ContractValues.requireText(intentIdentity,"intent identity"); candidateId=ContractValues.requireText(candidateId,"candidateId"); registrationIdentity=ContractValues.requireText(registrationIdentity,"registration identity"); trustedScopeIdentity=ContractValues.requireText(trustedScopeIdentity,"trusted scope identity"); evidenceIdentity=ContractValues.requireText(evidenceIdentity,"evidence identity");
            Objects.requireNonNull(surveillanceFacts,"surveillanceFacts"); Objects.requireNonNull(surveillanceResult,"surveillanceResult"); Objects.requireNonNull(responseFacts,"responseFacts"); Objects.requireNonNull(responseResult,"responseResult");
            // Any true write flag rejects construction, so a Review can never report a lifecycle,
            // trust, revocation, quarantine, corrective or execution write.
            if(lifecycleWrite||trustWrite||revocationCommitted||quarantineCommitted||correctiveWrite||executionWrite) throw new IllegalArgumentException("read-only existing response review required");
            // The identity is recomputed from the eleven bound identities, the last four read from
            // the facts and results, so a Review with any substituted component fails
            // construction.
            if(!identity.equals(canonicalIdentity(qualificationIdentity,completionBindingIdentity,intentIdentity,candidateId,registrationIdentity,trustedScopeIdentity,evidenceIdentity,surveillanceFacts.identity(),surveillanceResult.assessmentIdentity(),responseFacts.identity(),responseResult.responseIdentity()))) throw new IllegalArgumentException("response review identity mismatch");
        }
    }
    public record Result(Status status, Review review, String detail, boolean lifecycleWrite, boolean trustWrite, boolean revocationCommitted, boolean quarantineCommitted, boolean correctiveWrite, boolean executionWrite) {
        public Result {
            Objects.requireNonNull(status,"status"); detail=detail==null?"":detail;
            boolean ready=status==Status.SCOPE_REVOCATION_REVIEW_READY||status==Status.QUARANTINE_REVIEW_READY;
            // Ready status and a present review must go together: a ready status with null review,
            // or any other status with a review, throws, as does any true write flag.
            if(ready!=(review!=null)||lifecycleWrite||trustWrite||revocationCommitted||quarantineCommitted||correctiveWrite||executionWrite) throw new IllegalArgumentException("response review result authority overflow");
        }
        public Optional<Review> reviewed(){ return Optional.ofNullable(review); }
    }

    /** Review without writes: the resolver supplies the current capture; the existing CLOSED assessment/response policies decide. */
    public Result review(SurveillanceCausalRegressionQualificationBridge.Result qualified,
                         SurveillanceCausalRevalidationCompletionBindingBridge.Result completion,
                         SurveillanceCausalRevalidationIntentBridge.Result source,
                         GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
        // Each qualification status other than REGRESSION_CONFIRMED maps to its own outcome here,
        // before any completion, intent or capture is inspected.
        if(qualified==null) return blocked("causal regression qualification required");
        // NON_REGRESSION_CONFIRMED returns NO_RESPONSE_REQUIRED; INSUFFICIENT_EVIDENCE and
        // STALE_OR_MISMATCHED pass through, the stale case keeping the qualification's own detail.
        if(qualified.status()==SurveillanceCausalRegressionQualificationBridge.Status.NON_REGRESSION_CONFIRMED) return out(Status.NO_RESPONSE_REQUIRED,null,"CLOSED causal evaluator confirmed no material performance regression");
        if(qualified.status()==SurveillanceCausalRegressionQualificationBridge.Status.INSUFFICIENT_EVIDENCE) return out(Status.INSUFFICIENT_EVIDENCE,null,"causal regression qualification requires more evidence");
        if(qualified.status()==SurveillanceCausalRegressionQualificationBridge.Status.STALE_OR_MISMATCHED) return out(Status.STALE_OR_MISMATCHED,null,qualified.detail());
        if(qualified.status()!=SurveillanceCausalRegressionQualificationBridge.Status.REGRESSION_CONFIRMED||qualified.qualification()==null) return blocked("confirmed exact causal regression qualification required");
        // Completion must be COMPLETION_BOUND or ALREADY_BOUND with a binding, the intent
        // INTENT_READY, and the supplied capture ready, coherent, not stale and carrying lifecycle
        // and environment; otherwise BLOCKED.
        if(completion==null||completion.binding()==null||(completion.status()!=SurveillanceCausalRevalidationCompletionBindingBridge.Status.COMPLETION_BOUND&&completion.status()!=SurveillanceCausalRevalidationCompletionBindingBridge.Status.ALREADY_BOUND)||source==null||source.status()!=SurveillanceCausalRevalidationIntentBridge.Status.INTENT_READY||source.intent()==null||current==null||!current.ready()||current.coherent()==null||!current.coherent().ready()||current.coherent().stale()||current.coherent().lifecycle()==null||current.current()==null||current.current().environment()==null) return blocked("exact completion, intent and current generated state required");
        // The capture is replaced by whatever the resolver returns for the intent's candidate; an
        // empty result becomes STALE_OR_MISMATCHED rather than BLOCKED. The checks above ran on
        // the supplied capture.
        var q=qualified.qualification(); var binding=completion.binding(); var intent=source.intent(); current=GeneralTrustedSurveillanceRuntimeResolver.exactOrSupplied(current,intent.candidateId()).orElse(null); if(current==null) return stale("exact trusted target is not currently observable");
        // Cross-checks that qualification, binding and intent name the same binding, intent,
        // candidate, registration and scope, and that the qualification still asserts regression,
        // REGRESSED performance, causal attribution, significance, valid rollback and sufficient
        // exposure.
        if(!q.completionBindingIdentity().equals(binding.identity())||!q.intentIdentity().equals(intent.identity())||!binding.intentIdentity().equals(intent.identity())||!q.candidateId().equals(intent.candidateId())||!q.registrationIdentity().equals(intent.registrationIdentity())||!q.trustedScopeIdentity().equals(intent.scopeIdentity())||!binding.candidateId().equals(intent.candidateId())||!binding.registrationIdentity().equals(intent.registrationIdentity())||!binding.trustedScopeIdentity().equals(intent.scopeIdentity())||!q.regressionConfirmed()||q.performance()!=PerformanceVerdict.REGRESSED||!q.causalAttributionConfirmed()||!q.existingSignificanceAuthoritySatisfied()||!q.rollbackValid()||!q.exposureSufficient()) return stale("causal qualification/completion/intent provenance drift");
        var registration=current.registry().registrations().get(q.candidateId()); var lifecycle=current.coherent().lifecycle().candidates().get(q.candidateId());
        // The resolved state must match exactly: a schema 2 registration with the same identity,
        // context and runtime side, plus the same session and reload epoch. Lifecycle must be
        // TRUSTED with a KNOWN scope, whose effective scope is context plus "|" plus side, e.g.
        // "ctx|CLIENT" for context "ctx" and side "CLIENT".
        boolean exactCurrent=registration!=null&&registration.schemaVersion()==2&&registration.registrationIdentity().equals(q.registrationIdentity())&&registration.candidate().candidateId().value().equals(q.candidateId())&&registration.canonicalRuntimeContext().equals(intent.context())&&registration.runtimeSide().equals(intent.runtimeSide())&&current.current().canonicalIdentity().equals(intent.context())&&current.serverSessionId()==intent.serverSessionId()&&current.reloadEpoch()==intent.reloadEpoch()&&lifecycle!=null&&lifecycle.effectiveDisposition()==CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED&&lifecycle.authorityScope()!=null&&lifecycle.authorityScope().health()==TrustedAuthorityScope.Health.KNOWN&&lifecycle.authorityScope().identity().equals(q.trustedScopeIdentity())&&lifecycle.authorityScope().identity().equals(intent.scopeIdentity())&&lifecycle.authorityScope().effectiveScope().equals(intent.context()+"|"+intent.runtimeSide());
        if(!exactCurrent) return stale("current TRUSTED registration/scope/context/session drift");
        // The registration's side string must name a RuntimeSideDomain constant; valueOf throws on
        // any other name, and that case is reported as BLOCKED.
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side; try{side=CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(registration.runtimeSide());}catch(RuntimeException invalid){return blocked("registration runtime side is not a CLOSED surveillance side");}
        // One REGRESSED evidence entry, carrying the qualification's semantic and safety verdicts
        // and both healths set to VERIFIED, is the only evidence passed to the surveillance
        // capture.
        var evidence=TrustedStrategySurveillanceFacts.Evidence.create(q.candidateId(),intent.context(),side,TrustedStrategySurveillanceFacts.Signal.REGRESSED,q.semantics(),q.safety(),TrustedStrategySurveillanceFacts.Health.VERIFIED,TrustedStrategySurveillanceFacts.Health.VERIFIED,true,true);
        // Registry chain head, coherent source identity, generation and reload epoch are read once
        // here so every paired argument below uses identical values.
        String registryHead=current.registry().health().chainHead(), coherentSource=ModernDecisionEvidence.coherentSourceIdentity(current.coherent().sources()); long generation=current.coherent().generationId(), reload=current.current().environment().reloadEpoch();
        // Each paired argument gets the same current value, spec identity, fingerprint,
        // registration, head, source, generation, reload and context, so both sides of every pair
        // agree by construction.
        var surveillanceFacts=TrustedStrategySurveillanceFacts.capture(registration.candidate().candidateId(),CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED,lifecycle.authorityScope(),q.trustedScopeIdentity(),registration.strategySpec().identity().value(),registration.strategySpec().identity().value(),GeneratedCandidateSemanticFingerprint.of(registration.strategySpec()),GeneratedCandidateSemanticFingerprint.of(registration.strategySpec()),registration.registrationIdentity(),registration.registrationIdentity(),registryHead,registryHead,coherentSource,coherentSource,generation,generation,reload,reload,intent.context(),intent.context(),List.of(evidence));
        var surveillanceResult=new TrustedStrategySurveillancePreflight().evaluate(surveillanceFacts);
        // Any semantic verdict other than PASS counts as a correctness failure, and any safety
        // verdict other than SAFE counts as a safety failure; these two flags are the only
        // response inputs that vary.
        String evidenceIdentity=q.evidenceHash(); boolean correctnessFailure=q.semantics()!=SemanticVerdict.PASS; boolean safetyFailure=q.safety()!=SafetyVerdict.SAFE;
        // The qualification's evidence hash is passed twice as the evidence identity, alongside
        // the assessment identity from the surveillance result; the remaining boolean and string
        // arguments are fixed constants.
        var responseFacts=TrustedStrategyRegressionResponseFacts.capture(surveillanceFacts,surveillanceResult,surveillanceResult.assessmentIdentity(),evidenceIdentity,evidenceIdentity,true,correctnessFailure,safetyFailure,false,false,false,false,true,"");
        var responseResult=new TrustedStrategyRegressionResponsePreflight().evaluate(responseFacts);
        // Scope-trust revocation and quarantine gate decisions become ready statuses,
        // NEEDS_MORE_EVIDENCE becomes INSUFFICIENT_EVIDENCE, and any other decision is BLOCKED
        // with its name appended to the detail.
        Status status; if(responseResult.decision()==TrustedStrategyRegressionResponsePolicy.Decision.ELIGIBLE_FOR_SCOPE_TRUST_REVOCATION_GATE) status=Status.SCOPE_REVOCATION_REVIEW_READY; else if(responseResult.decision()==TrustedStrategyRegressionResponsePolicy.Decision.ELIGIBLE_FOR_QUARANTINE_GATE) status=Status.QUARANTINE_REVIEW_READY; else if(responseResult.decision()==TrustedStrategyRegressionResponsePolicy.Decision.NEEDS_MORE_EVIDENCE) return out(Status.INSUFFICIENT_EVIDENCE,null,"existing CLOSED response policy requests more evidence"); else return blocked("confirmed causal regression did not map to an existing CLOSED response gate: "+responseResult.decision());
        // Argument order must match the Review constructor's own recomputation; the qualification
        // slot takes q.identity(), which is also what the Review stores.
        String id=canonicalIdentity(q.identity(),binding.identity(),intent.identity(),q.candidateId(),q.registrationIdentity(),q.trustedScopeIdentity(),evidence.identity(),surveillanceFacts.identity(),surveillanceResult.assessmentIdentity(),responseFacts.identity(),responseResult.responseIdentity());
        // A constructor rejection, such as a blank identity or identity mismatch, is reported as
        // BLOCKED instead of propagating.
        Review review; try{review=new Review(id,q.identity(),binding.identity(),intent.identity(),q.candidateId(),q.registrationIdentity(),q.trustedScopeIdentity(),evidence.identity(),surveillanceFacts,surveillanceResult,responseFacts,responseResult,false,false,false,false,false,false);}catch(RuntimeException invalid){return blocked("existing response review could not be bound canonically");}
        return out(status,review,status==Status.QUARANTINE_REVIEW_READY?"existing CLOSED response policy routed exact causal regression to quarantine review":"existing CLOSED response policy routed exact causal regression to scope-revocation review");
    }
    /**
     * Every result is built through out(), which fixes all six write flags to false; stale and
     * blocked attach no review.
     */
    private static Result out(Status status,Review review,String detail){return new Result(status,review,detail,false,false,false,false,false,false);} private static Result stale(String detail){return out(Status.STALE_OR_MISMATCHED,null,detail);} private static Result blocked(String detail){return out(Status.BLOCKED,null,detail);}
    /**
     * Appends eleven labelled values to a fixed versioned prefix in a fixed order, hashes the text
     * with SHA-256 and prefixes "sha256:"; changing the prefix, a label or the order changes every
     * identity produced.
     */
    private static String canonicalIdentity(String qualification,String completion,String intent,String candidate,String registration,String trustedScope,String evidence,String surveillanceFacts,String assessment,String responseFacts,String response){StringBuilder out=new StringBuilder("surveillance-causal-regression-existing-response-review-v1|"); ContractValues.appendCanonical(out,"qualification",qualification); ContractValues.appendCanonical(out,"completion",completion); ContractValues.appendCanonical(out,"intent",intent); ContractValues.appendCanonical(out,"candidate",candidate); ContractValues.appendCanonical(out,"registration",registration); ContractValues.appendCanonical(out,"trustedScope",trustedScope); ContractValues.appendCanonical(out,"evidence",evidence); ContractValues.appendCanonical(out,"surveillanceFacts",surveillanceFacts); ContractValues.appendCanonical(out,"assessment",assessment); ContractValues.appendCanonical(out,"responseFacts",responseFacts); ContractValues.appendCanonical(out,"response",response); return "sha256:"+ContractValues.sha256(out.toString());}
}
