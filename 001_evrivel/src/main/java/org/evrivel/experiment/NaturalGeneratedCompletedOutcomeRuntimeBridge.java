/*
 * Carries one completed generated-candidate experiment through the candidate lifecycle: knowledge
 * refresh, then either a negative disposition (REJECTED or QUARANTINED) or AVAILABLE
 * materialization, promotion to EXPERIMENTAL and scoped TRUSTED. `observe` first proves that every
 * input names the same experiment, causal record hash and registration, then hands each stage to a
 * bridge held in a field, and each bridge's status decides whether the walk continues or stops
 * with a `Result`. Between stages the runtime is recaptured and compared with the session, reload
 * epoch, registration and side fixed during preparation. After every write, decision inputs are
 * refreshed and a fresh capture must show the new disposition.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.evrivel.EvriVel;

/** Converts exact generated causal and measurement completions into authoritative candidate lifecycle facts. */
public final class NaturalGeneratedCompletedOutcomeRuntimeBridge {
    /**
     * Outcome of one observation. The `*_READY` values name the disposition the candidate holds
     * when the walk stops. DEFERRED means a precondition or capability was not current yet.
     * STALE_DISCARDED means a recapture failed or showed a different runtime. HEALTH_FAILURE and
     * BLOCKED carry a stage's failure detail. NO_GENERAL_ACTION means the result is not an exact
     * ordinary generated candidate, or belongs to the corrective path.
     */
    public enum Status {
        NO_GENERAL_ACTION,
        AVAILABLE_READY,
        EXPERIMENTAL_READY,
        TRUSTED_READY,
        REJECTED_READY,
        QUARANTINED_READY,
        DEFERRED,
        STALE_DISCARDED,
        HEALTH_FAILURE,
        BLOCKED
    }

    /**
     * Only `recapture` and `coordinator` are checked here. The other components may be null, and
     * `observe` turns a missing one into NO_GENERAL_ACTION instead of throwing. `measurement` may
     * be null only for a direct hazard outcome.
     */
    public record Inputs(
            ExperimentCoordinator.CompletedRuntimeExperiment completed,
            ExperimentCoordinator.CompletedRuntimeMeasurement measurement,
            CausalLearningRecord causal,
            GeneratedCandidateExperimentalExecutionBoundary.Snapshot execution,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            ExperimentCoordinator coordinator) {
        public Inputs {
            Objects.requireNonNull(recapture, "recapture");
            Objects.requireNonNull(coordinator, "coordinator");
        }
    }

    /**
     * `knowledgeRefresh` and `lifecycleWrite` report whether this call wrote knowledge or
     * lifecycle state. `experimental` and `trusted` report the disposition the candidate has
     * reached.
     */
    public record Result(Status status, String candidateId, String experimentId, String causalResultIdentity,
            String knowledgeStatus, String lifecycleStatus, boolean knowledgeRefresh, boolean lifecycleWrite,
            boolean experimental, boolean trusted, String detail) {
        /**
         * Null strings are replaced by empty strings, so callers can compare fields without null
         * checks. A result may claim `trusted` only together with `experimental`; each
         * TRUSTED_READY built in this class sets both flags.
         */
        public Result {
            candidateId = text(candidateId);
            experimentId = text(experimentId);
            causalResultIdentity = text(causalResultIdentity);
            knowledgeStatus = text(knowledgeStatus);
            lifecycleStatus = text(lifecycleStatus);
            detail = text(detail);
            if (trusted && !experimental) {
                throw new IllegalArgumentException("TRUSTED general result must have passed through EXPERIMENTAL");
            }
        }
    }

    /**
     * Each stage bridge is created once per instance and shared by every `observe` call. Because
     * `observe` is synchronized, one instance drives at most one walk at a time.
     */
    private final GeneratedCompletedExperimentBenchmarkBindingBridge bindingBridge =
            new GeneratedCompletedExperimentBenchmarkBindingBridge();
    private final GeneratedCausalResultCandidateKnowledgeRefreshBridge knowledgeBridge =
            new GeneratedCausalResultCandidateKnowledgeRefreshBridge();
    private final GeneratedRegistrationInitialLifecycleMaterializationBridge lifecycleBridge =
            new GeneratedRegistrationInitialLifecycleMaterializationBridge();
    private final NaturalGeneratedNegativeDispositionBridge negativeDispositionBridge =
            new NaturalGeneratedNegativeDispositionBridge();
    private final ReservationReplayAvailableModernReevaluationBridge reevaluationBridge =
            new ReservationReplayAvailableModernReevaluationBridge();
    private final ReservationReplayPromotionEligibilityFactsBridge promotionEligibilityBridge =
            new ReservationReplayPromotionEligibilityFactsBridge();
    private final ReservationReplayPromotionRequestPreviewBridge promotionPreviewBridge =
            new ReservationReplayPromotionRequestPreviewBridge();
    private final ReservationReplayPromotionProductiveCommitBridge promotionCommitBridge =
            new ReservationReplayPromotionProductiveCommitBridge();
    private final NaturalGeneratedExperimentalPromotionReconstructionBridge
            experimentalPromotionReconstructionBridge =
                    new NaturalGeneratedExperimentalPromotionReconstructionBridge();
    private final ReservationReplayExperimentalTrustReadinessBridge trustReadinessBridge =
            new ReservationReplayExperimentalTrustReadinessBridge();
    private final GeneratedCandidateCurrentDecisionCapabilityBridge currentDecisionCapabilities =
            new GeneratedCandidateCurrentDecisionCapabilityBridge();
    private final GeneratedRuntimeEffectScopeAuthority runtimeEffectScopeAuthority =
            new GeneratedRuntimeEffectScopeAuthority();
    private final EvidenceBackedExactTrustScopeAuthority trustScopeAuthority =
            new EvidenceBackedExactTrustScopeAuthority();
    private final EvidenceBackedTrustScopePreviewBridge trustPreviewBridge =
            new EvidenceBackedTrustScopePreviewBridge();
    private final LiveTrustCommitCoordinatorWrapper trustCommitCoordinator =
            new LiveTrustCommitCoordinatorWrapper();
    private final CrossEnvironmentKnowledgeExchangeBridge crossEnvironmentExchange =
            new CrossEnvironmentKnowledgeExchangeBridge();
    private final FederatedKnowledgeRuntimeTransferBridge federatedTransfer =
            new FederatedKnowledgeRuntimeTransferBridge();

    /**
     * Early exits are ordered. Missing core inputs give NO_GENERAL_ACTION. A missing measurement
     * is accepted only for a hazard outcome. A capture that is not ready gives DEFERRED, before
     * `prepare` hashes the causal record. Example: a REJECT record with safety SAFE, semantics not
     * FAIL, no ROLLBACK_FAILED reason and a null measurement stops at the second check.
     */
    public synchronized Result observe(Inputs in) {
        if (in == null || in.completed() == null || in.causal() == null || in.execution() == null
                || in.initial() == null) return noAction("complete generated runtime result unavailable");
        boolean terminalHazard = directHazard(in.causal());
        if (in.measurement() == null && !terminalHazard)
            return noAction("complete generated measurement required for non-hazard outcome");
        // Both the capture flag and the registry health must be READY. Otherwise the registration
        // lookup inside `prepare` could read a registry that is not current.
        if (!in.initial().ready()
                || in.initial().registry().health().status() != GeneratedCandidateRegistry.Status.READY)
            return deferred("current generated capture is not ready");
        Prepared p = prepare(in);
        // A null `prepare` result covers any identity or verdict mismatch, an unhashable causal
        // record, and a registration that is not schema version 2.
        if (p == null) return noAction("completed runtime result is not an exact ordinary generated candidate");
        // A candidate whose parent strategy spec currently belongs to a QUARANTINED registration
        // is left to another path. The same check is repeated after every later recapture, because
        // the parent can become quarantined while this walk runs.
        if (hasCurrentQuarantinedParent(p.registration(), in.initial()))
            return noAction("corrective child is owned by the corrective post-experiment runtime bridge");
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
        try {
            // The first recapture happens after `prepare`. Any runtime exception from the supplier
            // is reported as STALE_DISCARDED, not rethrown.
            fresh = in.recapture().get();
        } catch (RuntimeException e) {
            return stale(p, "generated post-result recapture failed");
        }
        if (!sameRuntime(p, fresh))
            return stale(p, "generated registration, context, side, or runtime changed");
        if (hasCurrentQuarantinedParent(p.registration(), fresh))
            return noAction("candidate became corrective-owned before post-result materialization");

        // The completed and causal inputs were already proven to match in `prepare`, so a
        // finalization result is built locally as ALREADY_FINALIZED. It carries the experiment id,
        // verdict name and rollback validity, and the knowledge bridge accepts it as its input.
        GeneratedRecoveryCausalFinalizationBridge.Result finalized =
                new GeneratedRecoveryCausalFinalizationBridge.Result(
                        GeneratedRecoveryCausalFinalizationBridge.Status.ALREADY_FINALIZED,
                        p.registration().candidate().candidateId().value(),
                        in.completed().experimentId(),
                        in.completed().verdict().name(),
                        in.completed().rollbackValid(),
                        true, false, false, false,
                        "authoritative generic generated completion bound to exact durable causal result");
        ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityResult refreshCapabilities =
                in.coordinator().candidateKnowledgeRefreshCapabilities();
        GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result refreshed =
                knowledgeBridge.refresh(finalized, p.registration(), refreshCapabilities);
        // A blocked refresh is reported as a health failure, not BLOCKED. Any other refresh status
        // lets the walk continue, and `knowledgeWrite` is true only for KNOWLEDGE_READY.
        if (refreshed.status() == GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.BLOCKED)
            return health(p, refreshed, null,
                    "Candidate Knowledge refresh blocked: " + refreshed.detail());
        boolean knowledgeWrite =
                refreshed.status() == GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.KNOWLEDGE_READY;
        // Decision inputs are refreshed after the knowledge step so the next two captures read
        // them. Two captures are taken back to back and both must match the prepared runtime; the
        // first is passed on as `captured` and the second as `current`.
        in.coordinator().refreshDecisionInputsIfNeeded();
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured;
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current;
        try {
            captured = in.recapture().get();
            current = in.recapture().get();
        } catch (RuntimeException e) {
            return stale(p, "AVAILABLE lifecycle recapture failed");
        }
        if (!sameRuntime(p, captured) || !sameRuntime(p, current))
            return stale(p, "runtime changed before AVAILABLE materialization");
        if (hasCurrentQuarantinedParent(p.registration(), current))
            return noAction("candidate is now corrective-owned; general lifecycle path stopped");
        // Best-effort exchange of knowledge across environments. It runs only when the journal
        // store has a path, whose normalized parent directory becomes the exchange state root, and
        // when local knowledge exists for this candidate. Only `transferHints` is carried onward,
        // and only when the transfer reports HINTS_READY and the persisted traceable result has at
        // least one hint.
        FederatedKnowledgePriorityHints.Result transferHints = null;
        DurableImportedKnowledgeSource importedKnowledge = null;
        Path exchangeStateRoot = null;
        try {
            ExperimentJournalStore journal = in.coordinator().journalStore();
            exchangeStateRoot = journal == null || journal.path() == null
                    ? null : journal.path().toAbsolutePath().normalize().getParent();
            CandidateKnowledgeSnapshot.CandidateKnowledge localKnowledge =
                    current.coherent().knowledge().candidates().get(p.registration().candidate()
                            .candidateId().value());
            if (exchangeStateRoot != null && localKnowledge != null) {
                crossEnvironmentExchange.exchange(exchangeStateRoot, localKnowledge,
                        current.coherent(), current.current(), System.currentTimeMillis());
                importedKnowledge = DurableImportedKnowledgeSource.fromAoStateRoot(exchangeStateRoot);
                FederatedKnowledgeRuntimeTransferBridge.Result transfer = federatedTransfer.capture(
                        importedKnowledge, current.coherent(), current.current(),
                        p.registration().candidate().candidateId().value());
                if (transfer.status() == FederatedKnowledgeRuntimeTransferBridge.Status.HINTS_READY) {
                    FederatedKnowledgePriorityHints.Result traceable = crossEnvironmentExchange
                            .persistTraceableInfluences(exchangeStateRoot, importedKnowledge,
                                    current.coherent(), current.current(), transfer.hints(), System.currentTimeMillis());
                    if (!traceable.hints().isEmpty()) transferHints = traceable;
                }
            }
        } catch (RuntimeException ignoredExternalKnowledge) {
            transferHints = null;
            importedKnowledge = null;
            exchangeStateRoot = null;
        }
        // A candidate that already holds a terminal or TRUSTED disposition returns immediately,
        // with no lifecycle write. The knowledge refresh flag is still reported.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry existingLifecycle =
                current.coherent().lifecycle().candidates().get(
                        p.registration().candidate().candidateId().value());
        if (existingLifecycle != null) {
            if (existingLifecycle.effectiveDisposition()
                    == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED)
                return new Result(Status.TRUSTED_READY, p.registration().candidate()
                        .candidateId().value(), in.completed().experimentId(), p.causalIdentity(),
                        refreshed.status().name(), "ALREADY_TRUSTED", knowledgeWrite, false,
                        true, true, "ordinary generated candidate is already authoritatively TRUSTED");
            if (existingLifecycle.effectiveDisposition()
                    == CandidateLifecycleSnapshot.CandidateDisposition.REJECTED)
                return terminalNegative(Status.REJECTED_READY, in, p, refreshed,
                        knowledgeWrite, false, "ALREADY_REJECTED",
                        "ordinary generated candidate is already authoritatively REJECTED");
            if (existingLifecycle.effectiveDisposition()
                    == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
                return terminalNegative(Status.QUARANTINED_READY, in, p, refreshed,
                        knowledgeWrite, false, "ALREADY_QUARANTINED",
                        "ordinary generated candidate is already authoritatively QUARANTINED");
        }

        // A REJECT verdict or a direct hazard takes the negative path. Both captures, the
        // measurement (possibly null for hazards) and the recapture supplier are handed to the
        // negative disposition bridge.
        if (in.causal().experimentVerdict() == ExperimentVerdict.REJECT || terminalHazard) {
            CanonicalModernExecutorWiring negativeWiring =
                    EvriVel.modernExecutorWiringForReplay();
            // The negative path requires replay wiring that reports an exact productive reference;
            // missing or inexact wiring defers the whole observation.
            if (negativeWiring == null || !negativeWiring.exactProductiveReference())
                return deferred(p, refreshed,
                        "negative generated disposition deferred because productive modern wiring is unavailable");
            NaturalGeneratedNegativeDispositionBridge.Result negative = negativeDispositionBridge.evaluate(
                    new NaturalGeneratedNegativeDispositionBridge.Inputs(refreshed, p.registration(),
                            in.causal(), in.completed(), in.measurement(), in.execution(),
                            negativeWiring, captured, current, in.recapture(), in.coordinator()));
            switch (negative.status()) {
                case REJECTED -> { return terminalNegative(Status.REJECTED_READY, in, p, refreshed,
                        knowledgeWrite, negative.dispositionWrite(), "REJECTED", negative.detail()); }
                case QUARANTINED -> { return terminalNegative(Status.QUARANTINED_READY, in, p,
                        refreshed, knowledgeWrite, negative.dispositionWrite(), "QUARANTINED",
                        negative.detail()); }
                // Pending negative evidence leaves the disposition unchanged. An existing
                // EXPERIMENTAL candidate reports EXPERIMENTAL_READY. Anything else, including no
                // lifecycle entry, reports AVAILABLE_READY, although no AVAILABLE entry was
                // written here.
                case NEGATIVE_EVIDENCE_PENDING -> {
                    if (existingLifecycle != null && existingLifecycle.effectiveDisposition()
                            == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL)
                        return new Result(Status.EXPERIMENTAL_READY, p.registration().candidate()
                                .candidateId().value(), in.completed().experimentId(), p.causalIdentity(),
                                refreshed.status().name(), "NEGATIVE_EVIDENCE_PENDING", knowledgeWrite,
                                false, true, false, negative.detail());
                    return new Result(Status.AVAILABLE_READY, p.registration().candidate()
                            .candidateId().value(), in.completed().experimentId(), p.causalIdentity(),
                            refreshed.status().name(), "NEGATIVE_EVIDENCE_PENDING", knowledgeWrite,
                            false, false, false, negative.detail());
                }
                case DEFERRED -> { return deferred(p, refreshed,
                        "negative generated disposition deferred: " + negative.detail()); }
                case STALE_DISCARDED -> { return stale(p,
                        "negative generated disposition became stale: " + negative.detail()); }
                case HEALTH_FAILURE -> { return health(p, refreshed, null,
                        "negative generated disposition health failure: " + negative.detail()); }
                case BLOCKED -> { return blocked(p, refreshed, null,
                        "negative generated disposition blocked: " + negative.detail()); }
                // A REJECT or hazard outcome that produced no negative action is deferred. It is
                // not allowed to fall through into the positive lifecycle path.
                case NO_NEGATIVE_ACTION -> { return deferred(p, refreshed,
                        "REJECT result produced no positive lifecycle action: " + negative.detail()); }
            }
        }
        // Reached only when the negative branch did not return. Everything from here needs the
        // measurement, because the effect-scope authority later uses the benchmark binding that
        // `prepare` built from it.
        if (in.measurement() == null)
            return blocked(p, refreshed, null,
                    "measurement-less terminal outcome cannot enter the positive lifecycle path");
        // Only ACCEPT counts as positive. Any other non-REJECT verdict may still materialize
        // AVAILABLE for a candidate that has no lifecycle entry, but it never promotes.
        boolean positiveOutcome =
                in.causal().experimentVerdict() == ExperimentVerdict.ACCEPT;
        // For a non-positive outcome, an existing EXPERIMENTAL or AVAILABLE entry is reported as
        // it stands, with no write. Other dispositions go on to the general checks below.
        if (!positiveOutcome && existingLifecycle != null) {
            if (existingLifecycle.effectiveDisposition()
                    == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL)
                return new Result(Status.EXPERIMENTAL_READY, p.registration().candidate()
                        .candidateId().value(), in.completed().experimentId(), p.causalIdentity(),
                        refreshed.status().name(), "NON_POSITIVE_OUTCOME", knowledgeWrite, false,
                        true, false,
                        "non-positive terminal outcome cannot advance an EXPERIMENTAL candidate to TRUSTED");
            if (existingLifecycle.effectiveDisposition()
                    == CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE)
                return new Result(Status.AVAILABLE_READY, p.registration().candidate()
                        .candidateId().value(), in.completed().experimentId(), p.causalIdentity(),
                        refreshed.status().name(), "NON_POSITIVE_OUTCOME", knowledgeWrite, false,
                        false, false,
                        "non-positive terminal outcome preserves AVAILABLE without positive promotion");
        }
        if (existingLifecycle != null) {
            if (existingLifecycle.effectiveDisposition()
                    == CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL) {
                // An EXPERIMENTAL candidate has no promotion result from this call. The durable
                // promotion is rebuilt so trust evaluation has a promotion record to work from.
                // `materialized` is null on this route, so results built from it leave the
                // lifecycle status empty.
                NaturalGeneratedExperimentalPromotionReconstructionBridge.Result reconstructed =
                        experimentalPromotionReconstructionBridge.reconstruct(
                                p.registration(), current, in.coordinator());
                if (reconstructed.status()
                        == NaturalGeneratedExperimentalPromotionReconstructionBridge.Status.HEALTH_FAILURE)
                    return health(p, refreshed, null,
                            "EXPERIMENTAL promotion reconstruction failed: " + reconstructed.detail());
                if (reconstructed.status()
                        == NaturalGeneratedExperimentalPromotionReconstructionBridge.Status.STALE_OR_MISMATCHED)
                    return stale(p,
                            "EXPERIMENTAL promotion reconstruction drifted: " + reconstructed.detail());
                if (reconstructed.status()
                        == NaturalGeneratedExperimentalPromotionReconstructionBridge.Status.RECONSTRUCTED
                        && reconstructed.promotion() != null)
                    return evaluateNaturalTrust(in, p, refreshed, null, knowledgeWrite, false,
                            reconstructed.promotion(), "reconstructed durable EXPERIMENTAL promotion");
                // Reconstruction that neither failed nor drifted but produced no promotion leaves
                // the candidate EXPERIMENTAL without attempting trust.
                return new Result(Status.EXPERIMENTAL_READY, p.registration().candidate()
                        .candidateId().value(), in.completed().experimentId(), p.causalIdentity(),
                        refreshed.status().name(), "ALREADY_EXPERIMENTAL", knowledgeWrite, false,
                        true, false,
                        "ordinary generated candidate remains EXPERIMENTAL; durable promotion proof unavailable");
            }
            // Only AVAILABLE or a missing entry continues. Any other disposition that was not
            // handled above ends with NO_GENERAL_ACTION and names it.
            if (existingLifecycle.effectiveDisposition()
                    != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE)
                return noAction("ordinary generated candidate lifecycle is already "
                        + existingLifecycle.effectiveDisposition().name());
        }
        // Capabilities are resolved against both recent captures. Any status other than
        // INITIAL_AVAILABLE_CAPABILITIES_AVAILABLE, or a null capabilities bundle, defers the
        // observation instead of blocking it.
        ExperimentCoordinator.InitialAvailableCapabilityResult availableCapabilities =
                in.coordinator().initialAvailableCapabilities(
                        p.registration(), captured, current);
        if (availableCapabilities.status()
                != ExperimentCoordinator.InitialAvailableCapabilityStatus.INITIAL_AVAILABLE_CAPABILITIES_AVAILABLE
                || availableCapabilities.capabilities() == null)
            return deferred(p, refreshed, "initial AVAILABLE capabilities not current: "
                    + availableCapabilities.detail());
        ExperimentCoordinator.InitialAvailableCapabilities exact =
                availableCapabilities.capabilities();
        // Materialization is idempotent from this class's view. AVAILABLE_COMMITTED means this
        // call wrote the entry. Any other status except BLOCKED means it was already present, and
        // `lifecycleWrite` stays false.
        GeneratedRegistrationInitialLifecycleMaterializationBridge.Result materialized =
                lifecycleBridge.materialize(p.registration(), exact.registry(), exact.knowledge(),
                        exact.dispositionEventPath(), exact.lifecycleStore(), exact.recapture(),
                        exact.epochMs());
        if (materialized.status()
                == GeneratedRegistrationInitialLifecycleMaterializationBridge.Status.BLOCKED)
            return blocked(p, refreshed, materialized,
                    "general AVAILABLE materialization blocked: " + materialized.detail());
        boolean lifecycleWrite = materialized.status()
                == GeneratedRegistrationInitialLifecycleMaterializationBridge.Status.AVAILABLE_COMMITTED;
        // Invalidation runs only after a real write, so the refresh that follows rebuilds decision
        // inputs that include the new AVAILABLE entry.
        if (lifecycleWrite) in.coordinator().invalidateDecisionInputsAfterInitialAvailable();
        in.coordinator().refreshDecisionInputsIfNeeded();
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture verified;
        try {
            verified = in.recapture().get();
        } catch (RuntimeException e) {
            return stale(p, "post-AVAILABLE verification recapture failed");
        }
        if (!sameRuntime(p, verified))
            return stale(p, "runtime changed after AVAILABLE materialization");
        // The write is accepted only when a fresh capture shows the candidate as AVAILABLE. A
        // missing entry or another disposition is BLOCKED, with the materialization status
        // attached.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle =
                verified.coherent().lifecycle().candidates().get(
                        p.registration().candidate().candidateId().value());
        if (lifecycle == null || lifecycle.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE)
            return blocked(p, refreshed, materialized,
                    "candidate is not authoritatively AVAILABLE after materialization");
        if (!positiveOutcome)
            return available(p, in, refreshed, materialized, knowledgeWrite, lifecycleWrite,
                    "non-positive terminal outcome materialized AVAILABLE but cannot promote");
        // Only an ACCEPT outcome whose candidate is verified AVAILABLE reaches promotion, and the
        // exchange hints travel with it.
        return promoteAvailable(in, p, refreshed, materialized,
                knowledgeWrite, lifecycleWrite, transferHints);
    }

    /**
     * Promotion chain: wiring check, recapture pair, decision capabilities, effect-scope
     * authority, reevaluation, eligibility, preview, a fresh recapture pair, commit, and
     * verification of EXPERIMENTAL. A stage that reports insufficient or not-ready evidence leaves
     * the candidate at AVAILABLE_READY, while a stage that reports BLOCKED ends with BLOCKED.
     */
    private Result promoteAvailable(Inputs in, Prepared p,
            GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result refreshed,
            GeneratedRegistrationInitialLifecycleMaterializationBridge.Result materialized,
            boolean knowledgeWrite, boolean availableWrite,
            FederatedKnowledgePriorityHints.Result transferHints) {
        CanonicalModernExecutorWiring wiring =
                EvriVel.modernExecutorWiringForReplay();
        if (wiring == null || !wiring.exactProductiveReference())
            return deferred(p, refreshed,
                    "productive modern executor wiring is not currently authoritative");
        // Promotion review gets its own capture pair, because the AVAILABLE verification capture
        // may already be older than the latest registry or lifecycle change.
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured;
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current;
        try {
            captured = in.recapture().get();
            current = in.recapture().get();
        } catch (RuntimeException e) {
            return stale(p, "promotion recapture failed");
        }
        if (!sameRuntime(p, captured) || !sameRuntime(p, current))
            return stale(p, "runtime changed before general promotion review");
        if (hasCurrentQuarantinedParent(p.registration(), current))
            return noAction("candidate became corrective-owned before general promotion review");
        GeneratedCandidateCurrentDecisionCapabilityBridge.Result promotionDecision =
                currentDecisionCapabilities.resolve(refreshed, p.registration(), in.coordinator(),
                        wiring, captured, current);
        // RUNTIME_NOT_CURRENT is treated as drift, so the result is STALE_DISCARDED. Any other
        // status that lacks a capability bundle only defers.
        if (promotionDecision.status()
                == GeneratedCandidateCurrentDecisionCapabilityBridge.Status.RUNTIME_NOT_CURRENT)
            return stale(p, "runtime changed before promotion effect-scope authority");
        if (promotionDecision.status()
                != GeneratedCandidateCurrentDecisionCapabilityBridge.Status.DECISION_CAPABILITIES_AVAILABLE
                || promotionDecision.bundle() == null)
            return deferred(p, refreshed,
                    "promotion effect-scope capabilities unavailable: " + promotionDecision.detail());
        // Effect-scope authority checks the measurement binding and causal record against the
        // current decision bundle. INSUFFICIENT proof keeps the candidate AVAILABLE rather than
        // failing the walk.
        GeneratedRuntimeEffectScopeAuthority.Result promotionScope =
                runtimeEffectScopeAuthority.authorize(p.binding(), in.causal(), p.registration(),
                        in.coordinator(), promotionDecision.bundle());
        if (promotionScope.status()
                == GeneratedRuntimeEffectScopeAuthority.Status.INSUFFICIENT)
            return available(p, in, refreshed, materialized,
                    knowledgeWrite, availableWrite,
                    "candidate remains AVAILABLE; ownership/measurement/effect scope proof is insufficient: "
                            + promotionScope.detail());
        if (promotionScope.status()
                == GeneratedRuntimeEffectScopeAuthority.Status.STALE_OR_MISMATCHED)
            return stale(p, "promotion effect-scope authority became stale: "
                    + promotionScope.detail());
        if (promotionScope.status()
                != GeneratedRuntimeEffectScopeAuthority.Status.AUTHORIZED
                || promotionScope.facts() == null)
            return blocked(p, refreshed, materialized,
                    "promotion effect-scope authority blocked: " + promotionScope.detail());
        // Translates the materialization status into the commit bridge's vocabulary:
        // AVAILABLE_COMMITTED stays AVAILABLE_COMMITTED, and any other non-blocked status becomes
        // ALREADY_COMMITTED. The reevaluation bridge expects an AVAILABLE commit result, so one is
        // built here from the materialization result.
        GeneratedInitialAvailableLifecycleCommitBridge.Status availableStatus =
                materialized.status()
                        == GeneratedRegistrationInitialLifecycleMaterializationBridge.Status
                        .AVAILABLE_COMMITTED
                        ? GeneratedInitialAvailableLifecycleCommitBridge.Status.AVAILABLE_COMMITTED
                        : GeneratedInitialAvailableLifecycleCommitBridge.Status.ALREADY_COMMITTED;
        GeneratedInitialAvailableLifecycleCommitBridge.Result available =
                new GeneratedInitialAvailableLifecycleCommitBridge.Result(availableStatus,
                        materialized, false, false, false, false, false, false, false,
                        "natural generated AVAILABLE materialization");
        ReservationReplayAvailableModernReevaluationBridge.Result reevaluated =
                reevaluationBridge.evaluate(available, refreshed, p.registration(),
                        in.coordinator(), wiring, captured, current, transferHints);
        if (reevaluated.status()
                == ReservationReplayAvailableModernReevaluationBridge.Status.BLOCKED)
            return blocked(p, refreshed, materialized,
                    "general AVAILABLE reevaluation blocked: " + reevaluated.detail());
        // Every reevaluation status other than ELIGIBLE or BLOCKED, for example one reporting
        // insufficient evidence, keeps the candidate AVAILABLE and puts the status name in the
        // detail.
        if (reevaluated.status()
                != ReservationReplayAvailableModernReevaluationBridge.Status.ELIGIBLE)
            return available(p, in, refreshed, materialized,
                    knowledgeWrite, availableWrite,
                    "general candidate remains AVAILABLE: " + reevaluated.status().name());
        ReservationReplayPromotionEligibilityFactsBridge.Result eligibility =
                promotionEligibilityBridge.evaluate(reevaluated, refreshed, p.registration(),
                        in.coordinator(), wiring, captured, current);
        if (eligibility.status()
                == ReservationReplayPromotionEligibilityFactsBridge.Status.BLOCKED)
            return blocked(p, refreshed, materialized,
                    "general promotion eligibility blocked: " + eligibility.detail());
        if (eligibility.status()
                != ReservationReplayPromotionEligibilityFactsBridge.Status.ELIGIBLE)
            return available(p, in, refreshed, materialized,
                    knowledgeWrite, availableWrite,
                    "general candidate remains AVAILABLE: promotion "
                            + eligibility.status().name());
        ReservationReplayPromotionRequestPreviewBridge.Result preview =
                promotionPreviewBridge.preview(eligibility, reevaluated, refreshed, p.registration(),
                        in.coordinator(), wiring, captured, current);
        if (preview.status()
                == ReservationReplayPromotionRequestPreviewBridge.Status.BLOCKED)
            return blocked(p, refreshed, materialized,
                    "general promotion preview blocked: " + preview.detail());
        if (preview.status()
                != ReservationReplayPromotionRequestPreviewBridge.Status.PREVIEW_READY)
            return available(p, in, refreshed, materialized,
                    knowledgeWrite, availableWrite,
                    "general candidate remains AVAILABLE: promotion preview "
                            + preview.status().name());
        // The commit runs on captures taken after the preview, so the preview's inputs are checked
        // against the runtime once more just before the write.
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture commitCaptured;
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture commitCurrent;
        try {
            commitCaptured = in.recapture().get();
            commitCurrent = in.recapture().get();
        } catch (RuntimeException e) {
            return stale(p, "productive promotion recapture failed");
        }
        if (!sameRuntime(p, commitCaptured) || !sameRuntime(p, commitCurrent))
            return stale(p, "runtime changed before productive general promotion commit");
        if (hasCurrentQuarantinedParent(p.registration(), commitCurrent))
            return noAction("candidate became corrective-owned before productive promotion commit");
        ReservationReplayPromotionProductiveCommitBridge.Result promoted =
                promotionCommitBridge.commit(preview, eligibility, reevaluated, refreshed,
                        p.registration(), in.coordinator(), wiring, commitCaptured, commitCurrent);
        // Both COMMITTED and ALREADY_COMMITTED count as success. INSUFFICIENT keeps the candidate
        // AVAILABLE, and any other status is BLOCKED.
        if (promoted.status()
                != ReservationReplayPromotionProductiveCommitBridge.Status.COMMITTED
                && promoted.status()
                != ReservationReplayPromotionProductiveCommitBridge.Status.ALREADY_COMMITTED) {
            if (promoted.status()
                    == ReservationReplayPromotionProductiveCommitBridge.Status.INSUFFICIENT)
                return available(p, in, refreshed, materialized,
                        knowledgeWrite, availableWrite,
                        "general candidate remains AVAILABLE: " + promoted.detail());
            return blocked(p, refreshed, materialized,
                    "productive general promotion blocked: " + promoted.detail());
        }
        // A promotion counts as written when either the lifecycle or the disposition store
        // changed. This flag is combined with the AVAILABLE write and passed on as the lifecycle
        // write flag for trust evaluation.
        boolean promotionWrite = promoted.lifecycleWrite() || promoted.dispositionWrite();
        in.coordinator().refreshDecisionInputsIfNeeded();
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture verified;
        try {
            verified = in.recapture().get();
        } catch (RuntimeException e) {
            return stale(p, "post-EXPERIMENTAL verification recapture failed");
        }
        if (!sameRuntime(p, verified))
            return stale(p, "runtime changed after productive general promotion");
        // The promotion is accepted only when a fresh capture shows EXPERIMENTAL. The trust stage
        // then starts from this committed or already committed promotion.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle =
                verified.coherent().lifecycle().candidates().get(
                        p.registration().candidate().candidateId().value());
        if (lifecycle == null || lifecycle.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL)
            return blocked(p, refreshed, materialized,
                    "candidate is not authoritatively EXPERIMENTAL after productive promotion");
        return evaluateNaturalTrust(in, p, refreshed, materialized,
                knowledgeWrite, availableWrite || promotionWrite, promoted,
                "fresh AVAILABLE-to-EXPERIMENTAL promotion");
    }

    /**
     * Trust chain: wiring check, recapture pair, disposition recheck, readiness, decision
     * capabilities, runtime effect scope, exact trust scope, preview, commit recapture, commit,
     * and verification of TRUSTED. Evidence gaps leave EXPERIMENTAL_READY, drift gives
     * STALE_DISCARDED, and any other failure gives BLOCKED. `source` is appended to the success
     * detail to record which route supplied the promotion.
     */
    private Result evaluateNaturalTrust(Inputs in, Prepared p,
            GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result refreshed,
            GeneratedRegistrationInitialLifecycleMaterializationBridge.Result materialized,
            boolean knowledgeWrite, boolean lifecycleWrite,
            ReservationReplayPromotionProductiveCommitBridge.Result promotion,
            String source) {
        CanonicalModernExecutorWiring wiring =
                EvriVel.modernExecutorWiringForReplay();
        // Unlike the earlier stages, missing wiring here does not defer. The candidate is already
        // EXPERIMENTAL, so the result reports EXPERIMENTAL_READY and keeps the write flags
        // gathered so far.
        if (wiring == null || !wiring.exactProductiveReference())
            return experimental(p, in, refreshed, knowledgeWrite, lifecycleWrite,
                    "candidate is EXPERIMENTAL; trust deferred because productive wiring is unavailable");
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured;
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current;
        try {
            captured = in.recapture().get();
            current = in.recapture().get();
        } catch (RuntimeException e) {
            return stale(p, "trust-readiness recapture failed");
        }
        if (!sameRuntime(p, captured) || !sameRuntime(p, current))
            return stale(p, "runtime changed before natural general trust readiness");
        if (hasCurrentQuarantinedParent(p.registration(), current))
            return noAction("candidate became corrective-owned before natural general trust");
        CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle =
                current.coherent().lifecycle().candidates().get(
                        p.registration().candidate().candidateId().value());
        // The disposition is read again, because trust may have been committed since the
        // promotion. An existing TRUSTED entry returns success without a new commit. Any
        // disposition other than TRUSTED or EXPERIMENTAL is treated as drift.
        if (lifecycle != null && lifecycle.effectiveDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED)
            return new Result(Status.TRUSTED_READY, p.registration().candidate().candidateId().value(),
                    in.completed().experimentId(), p.causalIdentity(), refreshed.status().name(),
                    "ALREADY_TRUSTED", knowledgeWrite, lifecycleWrite, true, true,
                    "ordinary generated candidate is already TRUSTED during trust recapture");
        if (lifecycle == null || lifecycle.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL)
            return stale(p, "candidate is no longer current EXPERIMENTAL before trust review");
        ReservationReplayExperimentalTrustReadinessBridge.Result readiness =
                trustReadinessBridge.evaluate(promotion, refreshed, p.registration(),
                        in.coordinator(), wiring, captured, current);
        if (readiness.status()
                == ReservationReplayExperimentalTrustReadinessBridge.Status.INSUFFICIENT)
            return experimental(p, in, refreshed, knowledgeWrite, lifecycleWrite,
                    "candidate remains EXPERIMENTAL; trust needs more evidence: "
                            + readiness.detail());
        if (readiness.status()
                == ReservationReplayExperimentalTrustReadinessBridge.Status.NOT_ELIGIBLE)
            return experimental(p, in, refreshed, knowledgeWrite, lifecycleWrite,
                    "candidate remains EXPERIMENTAL; trust is not eligible: "
                            + readiness.detail());
        // Only READY with a readiness payload continues. A missing payload or any status not
        // handled above is BLOCKED.
        if (readiness.status()
                != ReservationReplayExperimentalTrustReadinessBridge.Status.READY
                || readiness.readiness() == null)
            return blocked(p, refreshed, materialized,
                    "general trust readiness blocked: " + readiness.detail());

        GeneratedCandidateCurrentDecisionCapabilityBridge.Result currentDecision =
                currentDecisionCapabilities.resolve(refreshed, p.registration(),
                        in.coordinator(), wiring, captured, current);
        if (currentDecision.status()
                == GeneratedCandidateCurrentDecisionCapabilityBridge.Status.RUNTIME_NOT_CURRENT)
            return stale(p, "runtime changed before exact trust scope authority");
        if (currentDecision.status()
                != GeneratedCandidateCurrentDecisionCapabilityBridge.Status.DECISION_CAPABILITIES_AVAILABLE
                || currentDecision.bundle() == null)
            return deferred(p, refreshed,
                    "current trust decision capabilities unavailable: "
                            + currentDecision.detail());
        // The runtime effect scope is authorized again with the decision bundle resolved for this
        // trust step, and its result is passed both to the exact trust scope authority and to the
        // commit.
        GeneratedRuntimeEffectScopeAuthority.Result runtimeScope =
                runtimeEffectScopeAuthority.authorize(p.binding(), in.causal(), p.registration(),
                        in.coordinator(), currentDecision.bundle());
        if (runtimeScope.status() == GeneratedRuntimeEffectScopeAuthority.Status.INSUFFICIENT)
            return experimental(p, in, refreshed, knowledgeWrite, lifecycleWrite,
                    "candidate remains EXPERIMENTAL; ownership/measurement/effect scope needs more evidence: "
                            + runtimeScope.detail());
        if (runtimeScope.status() == GeneratedRuntimeEffectScopeAuthority.Status.STALE_OR_MISMATCHED)
            return stale(p, "trust effect-scope authority became stale: " + runtimeScope.detail());
        if (runtimeScope.status() != GeneratedRuntimeEffectScopeAuthority.Status.AUTHORIZED
                || runtimeScope.facts() == null)
            return blocked(p, refreshed, materialized,
                    "trust effect-scope authority blocked: " + runtimeScope.detail());

        // The exact trust scope combines trust readiness with the effect-scope result.
        // INSUFFICIENT and NOT_ELIGIBLE both keep the candidate EXPERIMENTAL.
        EvidenceBackedExactTrustScopeAuthority.Result scope =
                trustScopeAuthority.authorize(readiness, p.registration(), currentDecision.bundle(),
                        runtimeScope);
        if (scope.status() == EvidenceBackedExactTrustScopeAuthority.Status.INSUFFICIENT
                || scope.status() == EvidenceBackedExactTrustScopeAuthority.Status.NOT_ELIGIBLE)
            return experimental(p, in, refreshed, knowledgeWrite, lifecycleWrite,
                    "candidate remains EXPERIMENTAL; exact trust scope unavailable: "
                            + scope.detail());
        if (scope.status() != EvidenceBackedExactTrustScopeAuthority.Status.SCOPE_AUTHORIZED
                || scope.scope() == null)
            return blocked(p, refreshed, materialized,
                    "exact trust scope authority blocked: " + scope.detail());

        EvidenceBackedTrustScopePreviewBridge.Result preview = trustPreviewBridge.preview(
                scope, readiness, p.registration(), currentDecision.bundle(), runtimeScope,
                in.coordinator());
        if (preview.status() != EvidenceBackedTrustScopePreviewBridge.Status.PREVIEW_READY
                || preview.preview() == null)
            return blocked(p, refreshed, materialized,
                    "scope-bound trust preview blocked: " + preview.detail());
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture commitCaptured;
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture commitCurrent;
        try {
            commitCaptured = in.recapture().get();
            commitCurrent = in.recapture().get();
        } catch (RuntimeException e) {
            return stale(p, "productive trust commit recapture failed");
        }
        if (!sameRuntime(p, commitCaptured) || !sameRuntime(p, commitCurrent))
            return stale(p, "runtime changed before productive scope-bound trust commit");
        if (hasCurrentQuarantinedParent(p.registration(), commitCurrent))
            return noAction("candidate became corrective-owned before productive general trust commit");
        // The commit is given the runtime scope together with the preview and the fresh capture
        // pair. STALE_LIVE_AUTHORITY means the scope authority moved after the preview, so the
        // outcome is stale, not blocked.
        LiveTrustCommitCoordinatorWrapper.Result committed = trustCommitCoordinator.commit(
                preview, readiness, refreshed, p.registration(), in.coordinator(), wiring,
                commitCaptured, commitCurrent, runtimeScope);
        if (committed.status() == LiveTrustCommitCoordinatorWrapper.Status.STALE_LIVE_AUTHORITY)
            return stale(p, "scope-bound trust authority changed before commit");
        if (committed.status() != LiveTrustCommitCoordinatorWrapper.Status.COMMITTED_AND_INVALIDATED
                && committed.status() != LiveTrustCommitCoordinatorWrapper.Status.ALREADY_COMMITTED)
            return blocked(p, refreshed, materialized,
                    "productive scope-bound trust commit blocked: " + committed.detail());
        // A trust commit counts as a write when either the trust store or the lifecycle store
        // changed. The success result then reports a lifecycle write if any earlier stage or this
        // commit wrote.
        boolean trustWrite = committed.trustWrite() || committed.lifecycleWrite();
        in.coordinator().refreshDecisionInputsIfNeeded();
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture verified;
        try {
            verified = in.recapture().get();
        } catch (RuntimeException e) {
            return stale(p, "post-TRUSTED verification recapture failed");
        }
        if (!sameRuntime(p, verified))
            return stale(p, "runtime changed after productive scope-bound trust commit");
        // TRUSTED is reported only after a fresh capture shows it, and the result's lifecycle
        // status is the commit status name, such as ALREADY_COMMITTED.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry trustedLifecycle =
                verified.coherent().lifecycle().candidates().get(
                        p.registration().candidate().candidateId().value());
        if (trustedLifecycle == null || trustedLifecycle.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED)
            return blocked(p, refreshed, materialized,
                    "candidate is not authoritatively TRUSTED after productive trust commit");
        return new Result(Status.TRUSTED_READY, p.registration().candidate().candidateId().value(),
                in.completed().experimentId(), p.causalIdentity(), refreshed.status().name(),
                committed.status().name(), knowledgeWrite, lifecycleWrite || trustWrite,
                true, true,
                "ordinary generated candidate reached scoped TRUSTED through existing authority (" + source + ")");
    }

    /**
     * Builds a result for a candidate that is, or remains, EXPERIMENTAL. The lifecycle status is
     * fixed to "EXPERIMENTAL", and the write flags are passed through unchanged.
     */
    private static Result experimental(Prepared p, Inputs in,
            GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
            boolean knowledgeWrite, boolean lifecycleWrite, String detail) {
        return new Result(Status.EXPERIMENTAL_READY, p.registration().candidate().candidateId().value(),
                in.completed().experimentId(), p.causalIdentity(), knowledge.status().name(),
                "EXPERIMENTAL", knowledgeWrite, lifecycleWrite, true, false, detail);
    }

    /**
     * Builds AVAILABLE_READY with the materialization status name as the lifecycle status, so
     * callers can tell a fresh write from an entry that was already present. `lifecycle` must be
     * non-null here.
     */
    private static Result available(Prepared p, Inputs in,
            GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
            GeneratedRegistrationInitialLifecycleMaterializationBridge.Result lifecycle,
            boolean knowledgeWrite, boolean lifecycleWrite, String detail) {
        return new Result(Status.AVAILABLE_READY, p.registration().candidate().candidateId().value(),
                in.completed().experimentId(), p.causalIdentity(), knowledge.status().name(),
                lifecycle.status().name(), knowledgeWrite, lifecycleWrite, false, false, detail);
    }

    /**
     * Returns null instead of throwing on any mismatch. The causal record hash must equal the
     * identity named by the completed result and by the execution snapshot. All seven verdict-like
     * fields of the completed result must equal the causal record's fields. Example: completed
     * verdict ACCEPT with causal verdict REJECT gives null.
     */
    private Prepared prepare(Inputs in) {
        String causalIdentity;
        try {
            causalIdentity = new CausalLearningRecordCodec().recordHash(in.causal());
        } catch (RuntimeException invalid) {
            return null;
        }
        if (!in.completed().experimentId().equals(in.causal().experimentId().value())
                || !in.completed().experimentId().equals(in.execution().experimentId())
                || !in.completed().causalRecordIdentity().equals(causalIdentity)
                || !in.execution().causalRecordIdentity().equals(causalIdentity)
                || in.completed().verdict() != in.causal().experimentVerdict()
                || in.completed().learningEligibility() != in.causal().learningEligibility()
                || in.completed().performance() != in.causal().performanceVerdict()
                || in.completed().safety() != in.causal().safetyVerdict()
                || in.completed().semantics() != in.causal().semanticVerdict()
                || in.completed().comparability() != in.causal().comparabilityVerdict()
                || in.completed().evidenceQuality() != in.causal().evidenceQuality()) return null;
        // The registration is looked up in the initial capture by the causal candidate id. It must
        // be schema version 2, must carry the same candidate id, canonical form and runtime
        // context, and must match the execution snapshot's provenance, registration identity and
        // strategy spec identity.
        GeneratedCandidateRegistration registration =
                in.initial().registry().registrations().get(in.causal().candidateId().value());
        GeneratedExecutionV2Provenance v2 = in.execution().executionProvenance();
        if (registration == null || registration.schemaVersion() != 2
                || !registration.candidate().candidateId().equals(in.causal().candidateId())
                || !registration.candidate().canonicalForm().equals(in.causal().candidateCanonicalForm())
                || !registration.canonicalRuntimeContext().equals(in.initial().current().canonicalIdentity())
                || v2 == null || !v2.experimentId().equals(in.completed().experimentId())
                || !v2.matches(registration)
                || !in.execution().candidateId().equals(in.causal().candidateId().value())
                || !in.execution().registrationIdentity().equals(registration.registrationIdentity())
                || !in.execution().strategySpecIdentity().equals(registration.strategySpec().identity().value()))
            return null;
        GeneratedCompletedExperimentBenchmarkBindingBridge.Binding completedBinding = null;
        // With a measurement, the measurement must name the same experiment, causal identity,
        // verdict and learning eligibility, and the benchmark binding must resolve READY against
        // the same candidate, registration and strategy spec. That binding is later used for
        // effect-scope authority.
        if (in.measurement() != null) {
            if (!in.completed().experimentId().equals(in.measurement().experimentId())
                    || !in.measurement().causalRecordIdentity().equals(causalIdentity)
                    || in.measurement().verdict() != in.causal().experimentVerdict()
                    || in.measurement().learningEligibility()
                    != in.causal().learningEligibility()) return null;
            GeneratedCompletedExperimentBenchmarkBindingBridge.Result bound =
                    bindingBridge.bind(in.measurement(), in.execution(), in.initial().registry());
            if (bound.status() != GeneratedCompletedExperimentBenchmarkBindingBridge.Status.READY
                    || bound.binding() == null
                    || !bound.binding().candidateId().equals(in.causal().candidateId().value())
                    || !bound.binding().causalRecordIdentity().equals(causalIdentity)
                    || !registration.registrationIdentity().equals(bound.binding().registrationIdentity())
                    || !registration.strategySpec().identity().value()
                    .equals(bound.binding().strategySpecIdentity())) return null;
            completedBinding = bound.binding();
        } else {
            if (!directHazard(in.causal())
                    || in.completed().serverSessionId() != in.causal().serverSessionId()
                    || in.completed().serverSessionId() != in.initial().serverSessionId()) return null;
            EnvironmentDescriptor environment = in.causal().environmentDescriptorOptional().orElse(null);
            if (environment == null || environment.reloadEpoch() != in.initial().reloadEpoch()
                    || !environment.fingerprintHash().equals(in.causal().environmentFingerprintHash())) return null;
        }
        // The session id and reload epoch are taken from the initial capture. Every later
        // `sameRuntime` check compares against these values, so any reload after this point makes
        // the walk stale.
        return new Prepared(registration, causalIdentity, in.initial().serverSessionId(),
                in.initial().reloadEpoch(), completedBinding);
    }

    /**
     * A direct hazard is any one of: semantic verdict FAIL, safety verdict UNSAFE, or a
     * ROLLBACK_FAILED experiment reason. A null record is never a hazard.
     */
    private static boolean directHazard(CausalLearningRecord causal) {
        return causal != null && (causal.semanticVerdict() == SemanticVerdict.FAIL
                || causal.safetyVerdict() == SafetyVerdict.UNSAFE
                || causal.experimentReasons().contains(ExperimentReason.ROLLBACK_FAILED));
    }

    /**
     * Scans every registration in the capture's registry for one whose strategy spec identity is
     * among this candidate's parent spec identities, and returns true when that parent's lifecycle
     * entry is QUARANTINED. Example: with parents {A, B}, a registration with spec B that is
     * QUARANTINED returns true, while one that is only AVAILABLE does not. An empty parent set or
     * a missing lifecycle view gives false.
     */
    private static boolean hasCurrentQuarantinedParent(GeneratedCandidateRegistration registration,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
        if (registration == null || capture == null || capture.coherent() == null
                || capture.coherent().lifecycle() == null) return false;
        Set<String> parentSpecs = registration.strategySpec().lineage().parentSpecIdentities();
        if (parentSpecs.isEmpty()) return false;
        for (GeneratedCandidateRegistration candidate : capture.registry().registrations().values()) {
            if (!parentSpecs.contains(candidate.strategySpec().identity().value())) continue;
            CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle =
                    capture.coherent().lifecycle().candidates()
                            .get(candidate.candidate().candidateId().value());
            if (lifecycle != null && lifecycle.effectiveDisposition()
                    == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) return true;
        }
        return false;
    }

    /**
     * All checks must pass: the capture is ready, the registry is READY, the session id and reload
     * epoch are unchanged, the stored registration equals the prepared one, and the runtime
     * context is the same. The registered runtime side must also map to a known domain equal to
     * the live side.
     */
    private static boolean sameRuntime(Prepared p,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
        if (p == null || current == null || !current.ready()
                || current.registry().health().status() != GeneratedCandidateRegistry.Status.READY
                || current.serverSessionId() != p.sessionId()
                || current.reloadEpoch() != p.reloadEpoch()) return false;
        GeneratedCandidateRegistration durable =
                current.registry().registrations().get(p.registration().candidate().candidateId().value());
        if (durable == null || !durable.equals(p.registration())
                || !p.registration().canonicalRuntimeContext().equals(current.current().canonicalIdentity())) return false;
        try {
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain registered =
                    CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(p.registration().runtimeSide());
            // A capture with no environment maps to UNKNOWN, and the registered side is never
            // allowed to be UNKNOWN, so a missing environment always counts as a different
            // runtime.
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain live = current.current().environment() == null
                    ? CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
                    : CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(
                    current.current().environment().side());
            return registered != CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
                    && registered == live;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Used before, or instead of, preparation, so every identity field is empty and no write is
     * reported.
     */
    private static Result noAction(String detail) {
        return new Result(Status.NO_GENERAL_ACTION, "", "", "", "", "", false, false, false, false, detail);
    }

    private static Result deferred(String detail) {
        return new Result(Status.DEFERRED, "", "", "", "", "", false, false, false, false, detail);
    }

    /**
     * Deferred results carry the candidate and causal identity but no experiment id or lifecycle
     * status. The knowledge refresh flag is derived from the refresh status, so a refresh already
     * written is still reported.
     */
    private static Result deferred(Prepared p, GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
            String detail) {
        return new Result(Status.DEFERRED,
                p.registration().candidate().candidateId().value(), "", p.causalIdentity(),
                knowledge == null ? "" : knowledge.status().name(), "",
                knowledge != null && knowledge.status()
                == GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.KNOWLEDGE_READY,
                false, false, false, detail);
    }

    /**
     * Stale results report no writes and no knowledge status, even when this call wrote knowledge
     * or lifecycle state before the drift was seen. `p` may be null.
     */
    private static Result stale(Prepared p, String detail) {
        return new Result(Status.STALE_DISCARDED, p == null ? "" : p.registration().candidate()
                .candidateId().value(), "", p == null ? "" : p.causalIdentity(), "", "", false, false,
                false, false, detail);
    }

    private static Result health(Prepared p, GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
            GeneratedRegistrationInitialLifecycleMaterializationBridge.Result lifecycle, String detail) {
        return result(Status.HEALTH_FAILURE, p, knowledge, lifecycle, detail);
    }

    private static Result blocked(Prepared p, GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
            GeneratedRegistrationInitialLifecycleMaterializationBridge.Result lifecycle, String detail) {
        return result(Status.BLOCKED, p, knowledge, lifecycle, detail);
    }

    /**
     * Used for REJECTED and QUARANTINED outcomes. `dispositionWrite` fills the lifecycle write
     * flag, and neither `experimental` nor `trusted` is ever set.
     */
    private static Result terminalNegative(Status status, Inputs in, Prepared p,
            GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
            boolean knowledgeWrite, boolean dispositionWrite, String lifecycleStatus,
            String detail) {
        return new Result(status, p.registration().candidate().candidateId().value(),
                in.completed().experimentId(), p.causalIdentity(),
                knowledge == null ? "" : knowledge.status().name(), lifecycleStatus,
                knowledgeWrite, dispositionWrite, false, false, detail);
    }

    /**
     * Shared builder for HEALTH_FAILURE and BLOCKED. The knowledge flag is true only for
     * KNOWLEDGE_READY, and the lifecycle flag is true only for an AVAILABLE_COMMITTED
     * materialization, so a promotion or trust write made before a later block is not reported.
     */
    private static Result result(Status status, Prepared p,
            GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
            GeneratedRegistrationInitialLifecycleMaterializationBridge.Result lifecycle, String detail) {
        return new Result(status, p == null ? "" : p.registration().candidate().candidateId().value(),
                "", p == null ? "" : p.causalIdentity(),
                knowledge == null ? "" : knowledge.status().name(),
                lifecycle == null ? "" : lifecycle.status().name(),
                knowledge != null && knowledge.status()
                == GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.KNOWLEDGE_READY,
                lifecycle != null && lifecycle.status()
                == GeneratedRegistrationInitialLifecycleMaterializationBridge.Status.AVAILABLE_COMMITTED,
                false, false, detail);
    }

    private static String text(String text) { return text == null ? "" : text; }

    /**
     * Identity fixed by `prepare` for the rest of one walk: the exact registration, the causal
     * record hash, and the session and reload epoch to compare against. `binding` is null on the
     * measurement-less hazard route.
     */
    private record Prepared(GeneratedCandidateRegistration registration,
                            String causalIdentity, long sessionId, long reloadEpoch,
                            GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding) {}
}
