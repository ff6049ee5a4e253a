/*
 * Decides whether trust-readiness evidence, a candidate registration and the current decision
 * bundle agree closely enough to grant one TrustedAuthorityScope for the recaptured context and
 * side. Both authorize overloads follow the same order: pass through readiness outcomes, reject
 * incomplete input, cross-check identities across readiness, registry, recapture, coherent
 * snapshot and lifecycle entry, require EXACT or STRONG_MATCH applicability, then hash the bound
 * facts into a canonical identity embedded in the scope's provenance. The public overload also
 * requires a matching AUTHORIZED runtime effect scope. Every Result comes from out, so its effect
 * flags are false.
 */
package org.evrivel.experiment;

/**
 * Creates one exact compatibility scope from canonical evidence. It is not a runtime commit authority.
 */
public final class EvidenceBackedExactTrustScopeAuthority {
    /**
     * Written as the first canonical field of every identity hash and into scope provenance and
     * BindingFacts, so changing it changes every canonical identity produced.
     */
    public static final String POLICY_VERSION = "ao-evidence-backed-exact-trust-scope-v1-r2";

    /**
     * BLOCKED means missing or drifted input; INSUFFICIENT and NOT_ELIGIBLE pass readiness
     * outcomes through, and INSUFFICIENT also covers applicability weaker than STRONG_MATCH.
     */
    public enum Status { SCOPE_AUTHORIZED, INSUFFICIENT, NOT_ELIGIBLE, BLOCKED }

    /**
     * Snapshot of the identities the scope was granted on; canonicalIdentity is "sha256:" plus the
     * hash of a canonical key/value string over these facts, which includes the runtime effect
     * fields on the public path but not on the compatibility path.
     */
    public record BindingFacts(String candidateId, String registrationIdentity, String contextIdentity,
                               CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
                               String evidenceIdentity, String readinessDecisionIdentity,
                               long coherentGeneration, String coherentSourceIdentity,
                               String knowledgeIdentity, String lifecycleIdentity, String optimizationValueIdentity,
                               String applicability, String evidenceState,
                               CorrectiveChildPromotionReviewFacts.RuntimeSideDomain ownershipSide,
                               CorrectiveChildPromotionReviewFacts.RuntimeSideDomain measurementSide,
                               String effectScope, String effectScopeIdentity,
                               String runtimeScopeAuthorityIdentity, String runtimeScopeSampleEvidenceIdentity,
                               String policyVersion, String canonicalIdentity) {}
    /**
     * scope and facts are set only for SCOPE_AUTHORIZED; every boolean flag is false as built by
     * out.
     */
    public record Result(Status status, TrustedAuthorityScope scope, BindingFacts facts,
                         boolean trustPreview, boolean lifecycleWrite, boolean dispositionWrite,
                         boolean evidenceWrite, boolean trustWrite, boolean surveillance,
                         boolean execution, String detail) {}

    /** Legacy compatibility/test-only path without runtime effect proof. */
    Result authorize(ReservationReplayExperimentalTrustReadinessBridge.Result readiness,
                     GeneratedCandidateRegistration registration,
                     GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle currentBundle) {
        // A null readiness is BLOCKED; INSUFFICIENT and NOT_ELIGIBLE are returned before the
        // completeness check, so those outcomes win even when registration or bundle is missing.
        if (readiness == null) return blocked("trust readiness required");
        if (readiness.status() == ReservationReplayExperimentalTrustReadinessBridge.Status.INSUFFICIENT) {
            return out(Status.INSUFFICIENT, null, null, "readiness evidence is insufficient");
        }
        if (readiness.status() == ReservationReplayExperimentalTrustReadinessBridge.Status.NOT_ELIGIBLE) {
            return out(Status.NOT_ELIGIBLE, null, null, "readiness is not eligible");
        }
        // Only schema version 2 registrations are accepted.
        if (readiness.status() != ReservationReplayExperimentalTrustReadinessBridge.Status.READY
                || readiness.readiness() == null || readiness.evidence() == null
                || registration == null || registration.schemaVersion() != 2
                || currentBundle == null) return blocked("complete READY canonical scope facts required");
        var evidence = readiness.evidence();
        var r = readiness.readiness();
        var coherent = currentBundle.coherent();
        var recapture = currentBundle.recapture();
        // Lifecycle entry for this candidate from the coherent snapshot; null when the snapshot,
        // its lifecycle or the candidate is absent, which then fails the exact check.
        var entry = coherent != null && coherent.lifecycle() != null
                ? coherent.lifecycle().candidates().get(registration.candidate().candidateId().value()) : null;
        // Every identity must agree across readiness, the registry entry, the recapture, the
        // current canonical context and the coherent sources; the snapshot must be ready and not
        // stale, generations must match, and both lifecycle and evidence must show EXPERIMENTAL.
        // Any mismatch counts as drift.
        boolean exact = coherent != null && coherent.ready() && !coherent.stale()
                && readiness.coherentGeneration() == coherent.generationId()
                && registration.equals(currentBundle.registry().registrations()
                .get(registration.candidate().candidateId().value()))
                && registration.registrationIdentity().equals(recapture.registrationIdentity())
                && registration.candidate().candidateId().value().equals(recapture.candidateId())
                && registration.canonicalRuntimeContext().equals(currentBundle.current().canonicalIdentity())
                && registration.canonicalRuntimeContext().equals(recapture.context())
                && registration.runtimeSide().equals(recapture.side().name())
                && registration.adapterSourceIdentity().equals(recapture.sourceIdentity())
                && entry != null
                && entry.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                && evidence.currentDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                && evidence.candidateId().equals(registration.candidate().candidateId())
                && evidence.coherentGenerationId() == coherent.generationId()
                && evidence.coherentSourceIdentity().equals(ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()))
                && evidence.candidateKnowledgeIdentity().equals(coherent.sources().knowledgePayloadHash())
                && evidence.candidateLifecycleIdentity().equals(coherent.sources().lifecyclePayloadHash())
                && r.status() == GeneratedExperimentalTrustReadinessBridge.Status.ELIGIBLE
                && r.evidenceIdentity().equals(evidence.evidenceIdentity()) && !r.decisionIdentity().isBlank();
        // Drift is checked before applicability, so drifted facts give BLOCKED even when
        // applicability is also too weak.
        if (!exact) return blocked("canonical readiness, lifecycle, or runtime scope facts drifted");
        // Only EXACT and STRONG_MATCH support a single-context scope; weaker classifications are
        // INSUFFICIENT rather than BLOCKED.
        if (evidence.applicability() != ApplicabilityClassification.EXACT
                && evidence.applicability() != ApplicabilityClassification.STRONG_MATCH) {
            return out(Status.INSUFFICIENT, null, null, "evidence does not support exact-context scope");
        }

        // Effect scope here comes from the registration's strategy scope, not from a runtime
        // measurement: context c, side named s and strategy scope p give "c|s|p", which is then
        // hashed.
        String effectScope = recapture.context() + "|" + recapture.side().name() + "|" + registration.strategySpec().scope();
        String effectIdentity = "sha256:" + ContractValues.sha256(effectScope);
        // Fixed marker stored in the facts where the runtime scope authority identity would go; it
        // is not part of the canonical hash.
        String runtimeIdentity = "COMPATIBILITY_TEST_ONLY";
        // Falls back to the evidence identity when the optimization value identity is blank.
        String sampleIdentity = evidence.optimizationValueIdentity().isBlank()
                ? evidence.evidenceIdentity() : evidence.optimizationValueIdentity();

        // Field order fixes the canonical string, so reordering or renaming keys changes the hash
        // even for identical facts; no runtime effect fields are added on this path.
        StringBuilder b = new StringBuilder(1_024);
        add(b, "policy", POLICY_VERSION);
        add(b, "candidate", registration.candidate().candidateId().value());
        add(b, "registration", registration.registrationIdentity());
        add(b, "context", recapture.context());
        add(b, "side", recapture.side().name());
        add(b, "evidence", evidence.evidenceIdentity());
        add(b, "decision", r.decisionIdentity());
        add(b, "generation", coherent.generationId());
        add(b, "coherent", evidence.coherentSourceIdentity());
        add(b, "knowledge", evidence.candidateKnowledgeIdentity());
        add(b, "lifecycle", evidence.candidateLifecycleIdentity());
        add(b, "value", evidence.optimizationValueIdentity());
        add(b, "applicability", evidence.applicability().name());
        add(b, "evidenceState", evidence.evidenceState().name());
        // This prefixed hash is both stored in BindingFacts and appended to the scope provenance.
        String canonicalIdentity = "sha256:" + ContractValues.sha256(b.toString());
        // Ownership and measurement sides both take the recaptured side because this path has no
        // runtime facts.
        BindingFacts facts = new BindingFacts(registration.candidate().candidateId().value(),
                registration.registrationIdentity(), recapture.context(), recapture.side(),
                evidence.evidenceIdentity(), r.decisionIdentity(), coherent.generationId(),
                evidence.coherentSourceIdentity(), evidence.candidateKnowledgeIdentity(),
                evidence.candidateLifecycleIdentity(), evidence.optimizationValueIdentity(),
                evidence.applicability().name(), evidence.evidenceState().name(),
                recapture.side(), recapture.side(), effectScope, effectIdentity, runtimeIdentity, sampleIdentity, POLICY_VERSION, canonicalIdentity);
        // Provenance is POLICY_VERSION, "|", then the canonical identity, so any change in the
        // hashed facts yields a different provenance.
        TrustedAuthorityScope scope = TrustedAuthorityScope.known(recapture.context(), recapture.side(),
                POLICY_VERSION + "|" + canonicalIdentity);
        return out(Status.SCOPE_AUTHORIZED, scope, facts,
                "legacy deterministic test scope authorized; productive AO67 path requires runtime effect proof");
    }

    /**
     * Runs the same checks as the overload above plus an AUTHORIZED runtime effect scope whose
     * facts must match; provenance then records the runtime authority identity, ownership and
     * measurement sides and effect identity.
     */
    public Result authorize(ReservationReplayExperimentalTrustReadinessBridge.Result readiness,
                            GeneratedCandidateRegistration registration,
                            GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle currentBundle,
                            GeneratedRuntimeEffectScopeAuthority.Result runtime) {
        if (readiness == null) return blocked("trust readiness required");
        if (readiness.status() == ReservationReplayExperimentalTrustReadinessBridge.Status.INSUFFICIENT) {
            return out(Status.INSUFFICIENT, null, null, "readiness evidence is insufficient");
        }
        if (readiness.status() == ReservationReplayExperimentalTrustReadinessBridge.Status.NOT_ELIGIBLE) {
            return out(Status.NOT_ELIGIBLE, null, null, "readiness is not eligible");
        }
        // The runtime effect scope must be present, AUTHORIZED and carry facts, otherwise the
        // result is BLOCKED.
        if (readiness.status() != ReservationReplayExperimentalTrustReadinessBridge.Status.READY
                || readiness.readiness() == null || readiness.evidence() == null || registration == null
                || registration.schemaVersion() != 2 || currentBundle == null || runtime == null
                || runtime.status() != GeneratedRuntimeEffectScopeAuthority.Status.AUTHORIZED
                || runtime.facts() == null) return blocked("complete READY canonical scope facts required");
        var evidence = readiness.evidence();
        var r = readiness.readiness();
        var coherent = currentBundle.coherent();
        var recapture = currentBundle.recapture();
        var rf = runtime.facts();
        var entry = coherent != null && coherent.lifecycle() != null
                ? coherent.lifecycle().candidates().get(registration.candidate().candidateId().value()) : null;
        // Runtime facts must name the same candidate, registration, strategy spec identity,
        // context and adapter source, the bundle's server session and reload epoch, and ownership,
        // measurement and current sides all equal to the recaptured side; a blank effect scope,
        // effect identity or sample evidence identity fails the match.
        boolean runtimeExact = rf.candidateId().equals(registration.candidate().candidateId().value())
                && rf.registrationIdentity().equals(registration.registrationIdentity())
                && rf.strategySpecIdentity().equals(registration.strategySpec().identity().value())
                && rf.canonicalContext().equals(recapture.context())
                && rf.ownershipSide() == recapture.side() && rf.measurementSide() == recapture.side()
                && rf.currentSide() == recapture.side()
                && rf.adapterSourceIdentity().equals(recapture.sourceIdentity())
                && rf.serverSessionId() == currentBundle.serverSessionId()
                && rf.reloadEpoch() == currentBundle.reloadEpoch()
                && !rf.effectScope().isBlank() && !rf.effectScopeIdentity().isBlank()
                && !rf.sampleEvidenceIdentity().isBlank();
        // Same cross-checks as the compatibility path with the runtime match folded in, so a
        // runtime mismatch reports the same drift detail.
        boolean exact = coherent != null && coherent.ready() && !coherent.stale()
                && readiness.coherentGeneration() == coherent.generationId()
                && registration.equals(currentBundle.registry().registrations()
                .get(registration.candidate().candidateId().value()))
                && registration.registrationIdentity().equals(recapture.registrationIdentity())
                && registration.candidate().candidateId().value().equals(recapture.candidateId())
                && registration.canonicalRuntimeContext().equals(currentBundle.current().canonicalIdentity())
                && registration.canonicalRuntimeContext().equals(recapture.context())
                && registration.runtimeSide().equals(recapture.side().name())
                && registration.adapterSourceIdentity().equals(recapture.sourceIdentity())
                && entry != null
                && entry.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                && evidence.currentDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL
                && evidence.candidateId().equals(registration.candidate().candidateId())
                && evidence.coherentGenerationId() == coherent.generationId()
                && evidence.coherentSourceIdentity().equals(ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()))
                && evidence.candidateKnowledgeIdentity().equals(coherent.sources().knowledgePayloadHash())
                && evidence.candidateLifecycleIdentity().equals(coherent.sources().lifecyclePayloadHash())
                && r.status() == GeneratedExperimentalTrustReadinessBridge.Status.ELIGIBLE
                && r.evidenceIdentity().equals(evidence.evidenceIdentity()) && !r.decisionIdentity().isBlank()
                && runtimeExact;
        if (!exact) return blocked("canonical readiness, lifecycle, or runtime scope facts drifted");
        if (evidence.applicability() != ApplicabilityClassification.EXACT
                && evidence.applicability() != ApplicabilityClassification.STRONG_MATCH) {
            return out(Status.INSUFFICIENT, null, null, "evidence does not support exact-context scope");
        }

        // The facts helper builds the runtime-backed canonical identity; embedding it in
        // provenance below binds scope and facts together.
        BindingFacts facts = facts(registration, recapture, evidence, r, coherent, rf);
        // Provenance reads
        // POLICY_VERSION|runtimeScope=<id>|owner=<side>|measurement=<side>|effect=<effect
        // identity>|facts=<canonical identity>.
        String provenance = POLICY_VERSION + "|runtimeScope=" + rf.identity()
                + "|owner=" + rf.ownershipSide().name()
                + "|measurement=" + rf.measurementSide().name()
                + "|effect=" + rf.effectScopeIdentity()
                + "|facts=" + facts.canonicalIdentity();
        TrustedAuthorityScope scope = TrustedAuthorityScope.known(recapture.context(), recapture.side(), provenance);
        return out(Status.SCOPE_AUTHORIZED, scope, facts,
                "canonical evidence authorizes exact current context, side, and measured effect scope");
    }

    /**
     * Hashes the same fourteen keys, in the same order, as the compatibility path, then six
     * runtime keys from rf; coherent is non-null here because the exact check already required it.
     */
    private static BindingFacts facts(GeneratedCandidateRegistration registration,
                                      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
                                      ModernDecisionEvidence evidence,
                                      GeneratedExperimentalTrustReadinessBridge.Result r,
                                      CoherentDecisionInputSnapshot coherent,
                                      GeneratedRuntimeEffectScopeAuthority.Facts rf) {
        StringBuilder b = new StringBuilder(1_536);
        add(b, "policy", POLICY_VERSION);
        add(b, "candidate", registration.candidate().candidateId().value());
        add(b, "registration", registration.registrationIdentity());
        add(b, "context", recapture.context());
        add(b, "side", recapture.side().name());
        add(b, "evidence", evidence.evidenceIdentity());
        add(b, "decision", r.decisionIdentity());
        add(b, "generation", coherent.generationId());
        add(b, "coherent", evidence.coherentSourceIdentity());
        add(b, "knowledge", evidence.candidateKnowledgeIdentity());
        add(b, "lifecycle", evidence.candidateLifecycleIdentity());
        add(b, "value", evidence.optimizationValueIdentity());
        add(b, "applicability", evidence.applicability().name());
        add(b, "evidenceState", evidence.evidenceState().name());
        add(b, "ownershipSide", rf.ownershipSide().name());
        add(b, "measurementSide", rf.measurementSide().name());
        add(b, "effectScope", rf.effectScope());
        add(b, "effectScopeIdentity", rf.effectScopeIdentity());
        add(b, "runtimeScopeAuthority", rf.identity());
        add(b, "runtimeScopeSamples", rf.sampleEvidenceIdentity());
        // Effect scope, its identity, the runtime authority identity and the sample evidence
        // identity all come from rf, with no fallback to the evidence identity as on the
        // compatibility path.
        return new BindingFacts(registration.candidate().candidateId().value(),
                registration.registrationIdentity(), recapture.context(), recapture.side(),
                evidence.evidenceIdentity(), r.decisionIdentity(), coherent.generationId(),
                evidence.coherentSourceIdentity(), evidence.candidateKnowledgeIdentity(),
                evidence.candidateLifecycleIdentity(), evidence.optimizationValueIdentity(),
                evidence.applicability().name(), evidence.evidenceState().name(),
                rf.ownershipSide(), rf.measurementSide(), rf.effectScope(), rf.effectScopeIdentity(),
                rf.identity(), rf.sampleEvidenceIdentity(), POLICY_VERSION, "sha256:" + ContractValues.sha256(b.toString()));
    }
    /**
     * String.valueOf renders the long generation as decimal and a null value as "null" before
     * canonical appending.
     */
    private static void add(StringBuilder b, String k, Object v) { ContractValues.appendCanonical(b, k, String.valueOf(v)); }
    /**
     * Blocked results never carry a scope or facts.
     */
    private static Result blocked(String detail) { return out(Status.BLOCKED, null, null, detail); }
    /**
     * Single construction point for Result; all seven effect flags are false.
     */
    private static Result out(Status s, TrustedAuthorityScope scope, BindingFacts facts, String detail) {
        return new Result(s, scope, facts, false, false, false, false, false, false, false, detail);
    }
}
