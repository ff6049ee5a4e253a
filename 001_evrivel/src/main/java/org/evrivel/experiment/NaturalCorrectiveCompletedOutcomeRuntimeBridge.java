/*
 * Checks that a completed generated-runtime experiment, its measurement, its causal record and its
 * execution snapshot all describe the same corrective child. It then drives that child through a
 * fixed sequence of durable stages inside one synchronized observe call. Between stages, observe
 * re-reads the runtime through the recapture supplier and stops with STALE_DISCARDED when session,
 * reload epoch, registration or context drift from the values prepare pinned. Promotion, trust and
 * parent supersession each rebuild their facts in a capture builder that returns null on any
 * mismatch or exception, and the same builder serves as the commit boundary's recapture. After
 * each lifecycle write, the coordinator's decision inputs are invalidated or marked dirty and then
 * refreshed, so later captures see the write.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * Observes the authoritative completed generated-runtime result of a corrective child and carries it
 * through Candidate Knowledge refresh, initial AVAILABLE materialization, corrective governance,
 * promotion, trust and quarantined-parent supersession, each behind its own authority boundary.
 */
public final class NaturalCorrectiveCompletedOutcomeRuntimeBridge {
    /**
     * Outcomes reported by observe. The PROMOTION_, TRUST_ and PARENT_SUPERSESSION_ groups come
     * from the three commit stages. The remaining values describe earlier exits or a run that
     * stopped at corrective readiness.
     */
    public enum Status {
        NO_CORRECTIVE_ACTION,
        AVAILABLE_READY,
        READY_FOR_MORE_TESTING,
        READY_FOR_PROMOTION_REVIEW,
        PROMOTED_EXPERIMENTAL,
        PROMOTION_ALREADY_COMMITTED,
        PROMOTION_RECONCILED,
        PROMOTION_DEFERRED,
        PROMOTION_BLOCKED,
        PROMOTION_HEALTH_FAILURE,
        TRUSTED,
        TRUST_ALREADY_COMMITTED,
        TRUST_RECONCILED,
        TRUST_DEFERRED,
        TRUST_BLOCKED,
        TRUST_HEALTH_FAILURE,
        PARENT_SUPERSEDED,
        PARENT_SUPERSESSION_ALREADY_COMMITTED,
        PARENT_SUPERSESSION_RECONCILED,
        PARENT_SUPERSESSION_DEFERRED,
        PARENT_SUPERSESSION_BLOCKED,
        PARENT_SUPERSESSION_HEALTH_FAILURE,
        REJECTED,
        DEFERRED,
        STALE_DISCARDED,
        HEALTH_FAILURE,
        BLOCKED
    }

    /**
     * Everything one observe call needs. Only recapture, coordinator and events are required at
     * construction; the other components may be null, and observe answers NO_CORRECTIVE_ACTION for
     * them instead of failing.
     */
    public record Inputs(
            ExperimentCoordinator.CompletedRuntimeExperiment completed,
            ExperimentCoordinator.CompletedRuntimeMeasurement measurement,
            CausalLearningRecord causal,
            GeneratedCandidateExperimentalExecutionBoundary.Snapshot execution,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            CandidateExecutorRegistry executors,
            ExperimentCoordinator coordinator,
            CandidateDispositionEventStore events) {
        /**
         * Rejects a null recapture, coordinator or events eagerly with NullPointerException,
         * because every stage after prepare calls them and no result status covers their absence.
         */
        public Inputs {
            Objects.requireNonNull(recapture, "recapture");
            Objects.requireNonNull(coordinator, "coordinator");
            Objects.requireNonNull(events, "events");
        }
    }

    /**
     * Single report of one observe call: parent, child, experiment, causal and quarantine-request
     * identities, the names of the stage statuses and decisions reached, evidence counts from the
     * corrective readiness facts, and flags for the durable writes that happened. Early exits
     * leave unknown fields empty or zero.
     */
    public record Result(
            Status status,
            String parentCandidateId,
            String childCandidateId,
            String experimentId,
            String causalResultIdentity,
            String quarantineRequestIdentity,
            String knowledgeStatus,
            String lifecycleStatus,
            String governanceDecision,
            String readinessDecision,
            int childEvidenceCount,
            int eligibleEvidenceCount,
            int positiveEvidenceCount,
            int negativeEvidenceCount,
            int inconclusiveEvidenceCount,
            boolean knowledgeRefresh,
            boolean lifecycleWrite,
            boolean promotionAttempted,
            boolean trustedGranted,
            boolean parentReleased,
            String detail) {
        /**
         * Enforces that no result ever claims the parent was released. Every construction in this
         * class passes false, so a true value fails with IllegalArgumentException instead of being
         * reported.
         */
        public Result {
            if (parentReleased) {
                throw new IllegalArgumentException("natural corrective trust cannot release the parent");
            }
        }
    }

    /**
     * These bridge and policy instances are built once per bridge object and reused by every
     * observe call; observe is synchronized, so two calls on the same bridge do not run at once.
     */
    private final GeneratedCausalResultCandidateKnowledgeRefreshBridge knowledgeBridge =
            new GeneratedCausalResultCandidateKnowledgeRefreshBridge();
    private final GeneratedRegistrationInitialLifecycleMaterializationBridge lifecycleBridge =
            new GeneratedRegistrationInitialLifecycleMaterializationBridge();
    private final SuccessfulCorrectiveOutcomeGovernancePolicy governancePolicy =
            new SuccessfulCorrectiveOutcomeGovernancePolicy();
    private final CorrectiveRepairReadinessPolicy readinessPolicy =
            new CorrectiveRepairReadinessPolicy();

    /**
     * Runs the stages in a fixed order and returns at the first one that cannot proceed. Missing
     * inputs or a non-corrective result give NO_CORRECTIVE_ACTION, runtime drift gives
     * STALE_DISCARDED, storage or evidence faults give HEALTH_FAILURE, and failing policy or
     * materialization gives BLOCKED or DEFERRED. Promotion, trust and supersession are attempted
     * only when corrective readiness reaches READY_FOR_PROMOTION_REVIEW, and each one is gated on
     * the previous one succeeding.
     */
    public synchronized Result observe(Inputs in) {
        // The Inputs constructor already guarantees recapture, coordinator and events are
        // non-null, so only the nullable components are checked here.
        if (in == null || in.completed() == null || in.measurement() == null || in.causal() == null
                || in.execution() == null || in.initial() == null || in.executors() == null) {
            return noAction("complete generated runtime result unavailable");
        }
        // A capture that is not ready cannot anchor session, reload or registration, so this
        // defers without any identities.
        if (!in.initial().ready()) {
            return deferred("current generated capture is not ready");
        }
        // prepare pins the child registration, causal hash, session id and reload epoch from the
        // initial capture; every later sameRuntime check compares against these pins.
        Prepared prepared = prepare(in.completed(), in.measurement(), in.causal(), in.execution(), in.initial());
        if (prepared == null) {
            return noAction("completed generated experiment is not an exact corrective child result");
        }
        final GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
        // A fresh capture taken after prepare exposes changes made while the completed result was
        // being observed. An exception from the supplier is treated as staleness, not as a health
        // fault.
        try {
            fresh = in.recapture().get();
        } catch (RuntimeException failure) {
            return stale(prepared, "corrective post-result recapture failed");
        }
        if (!sameRuntime(prepared, fresh)) {
            return stale(prepared, "corrective registration, context, side, or runtime changed");
        }
        // The parent is resolved from the fresh capture, not the initial one. Its binding identity
        // is kept so the governance stage can confirm the same quarantine still applies.
        ParentBinding parent = resolveParent(prepared.child(), fresh, in.events());
        if (parent == null) {
            return noAction("generated child is not bound to a current trusted-strategy quarantine parent");
        }

        // Builds an in-memory finalization result that marks the causal result as already
        // finalized, so the knowledge refresh bridge can consume this completion directly. The
        // experiment id, verdict name and rollback flag come straight from the completed
        // experiment.
        final GeneratedRecoveryCausalFinalizationBridge.Result finalized =
                new GeneratedRecoveryCausalFinalizationBridge.Result(
                        GeneratedRecoveryCausalFinalizationBridge.Status.ALREADY_FINALIZED,
                        prepared.child().candidate().candidateId().value(),
                        in.completed().experimentId(), in.completed().verdict().name(),
                        in.completed().rollbackValid(), true, false, false, false,
                        "authoritative generic generated completion bound to exact durable causal result");
        // This one capability result is reused by every later ledger read, including those inside
        // the capture builders that the commit boundaries call back.
        ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityResult refreshCapabilities =
                in.coordinator().candidateKnowledgeRefreshCapabilities();
        final GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result refreshed =
                knowledgeBridge.refresh(finalized, prepared.child(), refreshCapabilities);
        // A BLOCKED refresh is reported as a health failure; any other status continues, and only
        // KNOWLEDGE_READY counts as a knowledge write.
        if (refreshed.status() == GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.BLOCKED) {
            return health(prepared, parent, "Candidate Knowledge refresh blocked: " + refreshed.detail());
        }
        boolean knowledgeWrite = refreshed.status()
                == GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.KNOWLEDGE_READY;

        // Refreshes coordinator decision inputs so the recaptures below reflect the knowledge
        // refresh. Two captures are then taken back to back; both must match the pinned runtime,
        // and the coordinator receives them as the before and current views for its initial
        // AVAILABLE check.
        in.coordinator().refreshDecisionInputsIfNeeded();
        final GeneratedCandidateAutonomousOpportunityOrchestrator.Capture beforeLifecycle;
        final GeneratedCandidateAutonomousOpportunityOrchestrator.Capture currentLifecycle;
        try {
            beforeLifecycle = in.recapture().get();
            currentLifecycle = in.recapture().get();
        } catch (RuntimeException failure) {
            return stale(prepared, "AVAILABLE lifecycle recapture failed");
        }
        if (!sameRuntime(prepared, beforeLifecycle) || !sameRuntime(prepared, currentLifecycle)) {
            return stale(prepared, "runtime changed before AVAILABLE materialization");
        }
        ExperimentCoordinator.InitialAvailableCapabilityResult availableCapabilities =
                in.coordinator().initialAvailableCapabilities(prepared.child(), beforeLifecycle, currentLifecycle);
        // Anything other than available, non-null capabilities defers. The knowledge-write flag is
        // kept so the caller still learns that knowledge was refreshed.
        if (availableCapabilities.status()
                != ExperimentCoordinator.InitialAvailableCapabilityStatus
                .INITIAL_AVAILABLE_CAPABILITIES_AVAILABLE
                || availableCapabilities.capabilities() == null) {
            return deferred(prepared, parent, refreshed,
                    "initial AVAILABLE capabilities not current: "
                            + availableCapabilities.detail());
        }
        ExperimentCoordinator.InitialAvailableCapabilities exact =
                availableCapabilities.capabilities();
        // Materializes the child's initial AVAILABLE disposition using exactly the registry,
        // knowledge, event path, lifecycle store, recapture and epoch the coordinator returned,
        // not values captured in this method.
        final GeneratedRegistrationInitialLifecycleMaterializationBridge.Result materialized =
                lifecycleBridge.materialize(
                        prepared.child(), exact.registry(), exact.knowledge(),
                        exact.dispositionEventPath(), exact.lifecycleStore(), exact.recapture(),
                        exact.epochMs());
        if (materialized.status()
                == GeneratedRegistrationInitialLifecycleMaterializationBridge.Status.BLOCKED) {
            return blocked(prepared, parent, refreshed,
                    "corrective AVAILABLE materialization blocked: " + materialized.detail());
        }
        // Only AVAILABLE_COMMITTED means this call wrote the lifecycle. Other non-blocked statuses
        // continue, and the lifecycle check after governance recapture confirms the child really
        // is AVAILABLE.
        boolean lifecycleWrite = materialized.status()
                == GeneratedRegistrationInitialLifecycleMaterializationBridge.Status.AVAILABLE_COMMITTED;
        // After a fresh write, the coordinator's cached decision inputs are invalidated first, so
        // the refresh that follows rebuilds them instead of treating them as current.
        if (lifecycleWrite) {
            in.coordinator().invalidateDecisionInputsAfterInitialAvailable();
        }
        in.coordinator().refreshDecisionInputsIfNeeded();

        // Governance needs a capture taken after materialization so that its lifecycle view
        // includes the AVAILABLE disposition.
        final GeneratedCandidateAutonomousOpportunityOrchestrator.Capture governanceCapture;
        try {
            governanceCapture = in.recapture().get();
        } catch (RuntimeException failure) {
            return stale(prepared, "governance recapture failed");
        }
        if (!sameRuntime(prepared, governanceCapture)) {
            return stale(prepared, "runtime changed before corrective governance");
        }
        // The binding identity hashes the parent registration, the quarantine request and the
        // child registration. A mismatch therefore means one of them changed after the first
        // resolution.
        ParentBinding currentParent = resolveParent(prepared.child(), governanceCapture, in.events());
        if (currentParent == null || !parent.identity().equals(currentParent.identity())) {
            return stale(prepared, "parent quarantine authority changed before governance");
        }
        // The child must read AVAILABLE in this capture's coherent lifecycle; a missing entry or
        // any other disposition blocks, because the governance facts assume that starting state.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry childLife =
                governanceCapture.coherent().lifecycle().candidates().get(
                        prepared.child().candidate().candidateId().value());
        if (childLife == null
                || childLife.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE) {
            return blocked(prepared, currentParent, refreshed,
                    "corrective child is not authoritatively AVAILABLE after materialization");
        }

        // Reads every ledger record for the child. An unavailable capability surfaces as
        // IOException, and any failure becomes a health failure that reports only the exception
        // class.
        final List<CausalLearningRecord> evidence;
        try {
            evidence = readChildEvidence(refreshCapabilities, prepared.child().candidate().candidateId());
        } catch (IOException | RuntimeException failure) {
            return health(prepared, currentParent,
                    "causal evidence scan failed: " + failure.getClass().getSimpleName());
        }
        // The completed causal record must appear in the child's ledger evidence under the hash
        // prepare computed; otherwise the evidence set would not contain the result being acted
        // on.
        if (evidence.stream().noneMatch(record -> new CausalLearningRecordCodec().recordHash(record)
                .equals(prepared.causalIdentity()))) {
            return health(prepared, currentParent,
                    "completed causal result missing from authoritative child evidence");
        }
        // The same coherent source identity is passed twice into the governance facts below.
        String coherent = ModernDecisionEvidence.coherentSourceIdentity(
                governanceCapture.coherent().sources());
        // completedReload returns -1 when the measurement windows disagree. A negative value, or a
        // value that differs from this capture's reload epoch, means the result belongs to another
        // reload; for example, windows all at 7 while the runtime now reports 8 gives stale.
        long reload = completedReload(in.measurement());
        if (reload < 0L || reload != governanceCapture.reloadEpoch()) {
            return stale(prepared, "completed experiment reload identity does not match current runtime");
        }
        // Rollback and recovery are reduced to VERIFIED or FAILED only, so a measurement without a
        // recovery window counts as FAILED.
        CorrectiveOutcomeGovernanceFacts.Status rollback = in.completed().rollbackValid()
                ? CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
                : CorrectiveOutcomeGovernanceFacts.Status.FAILED;
        CorrectiveOutcomeGovernanceFacts.Status recovery = recoveryVerified(in.measurement())
                ? CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
                : CorrectiveOutcomeGovernanceFacts.Status.FAILED;
        final CorrectiveOutcomeGovernanceFacts facts;
        final SuccessfulCorrectiveOutcomeGovernancePolicy.Result governance;
        final CorrectiveRepairReadinessFacts readinessFacts;
        final CorrectiveRepairReadinessPolicy.Result readiness;
        // Fact capture and both policies share one try block, so any runtime exception they raise
        // blocks with only the exception class in the detail. The governance result feeds the
        // readiness facts, so the two policies must run in this order.
        try {
            facts = CorrectiveOutcomeGovernanceFacts.capture(
                    currentParent.parent().candidate().candidateId(),
                    currentParent.parent().strategySpec().identity().value(),
                    CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED,
                    currentParent.quarantineRequestIdentity(), prepared.child(), in.causal(), evidence,
                    prepared.causalIdentity(), rollback, recovery, CorrectiveOutcomeGovernanceFacts.Scope.CONTEXT_EXACT,
                    in.causal().environmentFingerprintHash(), coherent, coherent,
                    in.causal().serverSessionId(), governanceCapture.serverSessionId(),
                    reload, governanceCapture.reloadEpoch());
            governance = governancePolicy.evaluate(facts, in.causal());
            readinessFacts = CorrectiveRepairReadinessFacts.capture(facts, governance, evidence);
            readiness = readinessPolicy.evaluate(readinessFacts);
        } catch (RuntimeException invalid) {
            return blocked(prepared, currentParent, refreshed,
                    "corrective governance facts invalid: " + invalid.getClass().getSimpleName());
        }
        // Only this decision enters the promotion path. The result then reports the furthest stage
        // reached, and the readiness status mapping below is not used.
        if (readiness.decision() == CorrectiveRepairReadinessPolicy.Decision.READY_FOR_PROMOTION_REVIEW) {
            PromotionOutcome promotion = promote(in, prepared, currentParent, refreshCapabilities, facts,
                    governance, readinessFacts, readiness);
            // Each lifecycle write is followed by marking inputs dirty with a stage label and
            // refreshing them, so the next stage's captures see the new disposition.
            if (promotion.lifecycleWrite()) {
                in.coordinator().markDecisionInputsDirty("natural-corrective-available-to-experimental");
                in.coordinator().refreshDecisionInputsIfNeeded();
            }
            // trustEligible is true only when promotion committed, reconciled or was already in
            // place; deferred, blocked and health outcomes stop at promotion.
            if (promotion.trustEligible()) {
                TrustOutcome trust = trust(in, prepared, currentParent, refreshCapabilities,
                        promotion.promotionRequestIdentity());
                if (trust.lifecycleWrite()) {
                    in.coordinator().markDecisionInputsDirty("natural-corrective-experimental-to-trusted");
                    in.coordinator().refreshDecisionInputsIfNeeded();
                }
                // Supersession needs both the granted flag and one of the three successful trust
                // statuses. A reconciliation-required trust can report trustedGranted yet still
                // stops here with TRUST_HEALTH_FAILURE.
                if (trust.trustedGranted()
                        && (trust.status() == Status.TRUSTED
                            || trust.status() == Status.TRUST_ALREADY_COMMITTED
                            || trust.status() == Status.TRUST_RECONCILED)) {
                    SupersessionOutcome supersession = supersede(in, prepared, currentParent, refreshCapabilities);
                    if (supersession.lifecycleWrite()) {
                        in.coordinator().markDecisionInputsDirty(
                                "natural-corrective-parent-quarantined-to-superseded");
                        in.coordinator().refreshDecisionInputsIfNeeded();
                    }
                    // The lifecycle-write flag is true if any of the four stages wrote.
                    // trustedGranted is fixed to true because only granted trust reaches this
                    // return.
                    return new Result(supersession.status(),
                            currentParent.parent().candidate().candidateId().value(),
                            prepared.child().candidate().candidateId().value(),
                            in.completed().experimentId(), prepared.causalIdentity(),
                            currentParent.quarantineRequestIdentity(), refreshed.status().name(),
                            materialized.status().name(), governance.decision().name(),
                            readiness.decision().name(), readinessFacts.experimentCount(),
                            readinessFacts.eligibleCount(), readinessFacts.positiveCount(),
                            readinessFacts.negativeCount(), readinessFacts.inconclusiveCount(),
                            knowledgeWrite,
                            lifecycleWrite || promotion.lifecycleWrite() || trust.lifecycleWrite()
                                || supersession.lifecycleWrite(),
                            promotion.attempted(), true, false, supersession.detail());
                }
                // Reported when trust did not reach a successful status or was not granted; the
                // trust stage's own granted flag and detail pass through unchanged.
                return new Result(trust.status(),
                        currentParent.parent().candidate().candidateId().value(),
                        prepared.child().candidate().candidateId().value(),
                        in.completed().experimentId(), prepared.causalIdentity(),
                        currentParent.quarantineRequestIdentity(), refreshed.status().name(),
                        materialized.status().name(), governance.decision().name(),
                        readiness.decision().name(), readinessFacts.experimentCount(),
                        readinessFacts.eligibleCount(), readinessFacts.positiveCount(),
                        readinessFacts.negativeCount(), readinessFacts.inconclusiveCount(),
                        knowledgeWrite, lifecycleWrite || promotion.lifecycleWrite() || trust.lifecycleWrite(),
                        promotion.attempted(), trust.trustedGranted(), false, trust.detail());
            }
            // Reported when promotion did not make the child trust-eligible, so trustedGranted
            // stays false.
            return new Result(promotion.status(),
                    currentParent.parent().candidate().candidateId().value(),
                    prepared.child().candidate().candidateId().value(),
                    in.completed().experimentId(), prepared.causalIdentity(),
                    currentParent.quarantineRequestIdentity(), refreshed.status().name(),
                    materialized.status().name(), governance.decision().name(),
                    readiness.decision().name(), readinessFacts.experimentCount(),
                    readinessFacts.eligibleCount(), readinessFacts.positiveCount(),
                    readinessFacts.negativeCount(), readinessFacts.inconclusiveCount(),
                    knowledgeWrite, lifecycleWrite || promotion.lifecycleWrite(),
                    promotion.attempted(), false, false, promotion.detail());
        }
        // Maps the readiness decision onto a result status; NOT_READY is reported as
        // AVAILABLE_READY because the child is still durably AVAILABLE.
        Status resultStatus = switch (readiness.decision()) {
            case READY_FOR_MORE_TESTING -> Status.READY_FOR_MORE_TESTING;
            case READY_FOR_PROMOTION_REVIEW -> Status.READY_FOR_PROMOTION_REVIEW;
            case REJECTED -> Status.REJECTED;
            case NOT_READY -> Status.AVAILABLE_READY;
            case BLOCKED -> Status.BLOCKED;
        };
        // Only the BLOCKED detail includes the readiness policy's own reason.
        String detail = switch (resultStatus) {
            case READY_FOR_MORE_TESTING ->
                    "corrective child durable and AVAILABLE; repeatability evidence still required";
            case READY_FOR_PROMOTION_REVIEW ->
                    "corrective child durable and AVAILABLE with repeated positive repair evidence";
            case REJECTED -> "corrective child evidence rejects repair promotion";
            case AVAILABLE_READY ->
                    "corrective child durable and AVAILABLE; repair policy not yet promotion-ready";
            case BLOCKED -> "corrective repair readiness blocked: " + readiness.reason();
            default -> "corrective post-experiment state evaluated";
        };
        // No promotion was attempted on this path, so promotionAttempted, trustedGranted and
        // parentReleased are all false.
        return new Result(resultStatus,
                currentParent.parent().candidate().candidateId().value(),
                prepared.child().candidate().candidateId().value(),
                in.completed().experimentId(), prepared.causalIdentity(),
                currentParent.quarantineRequestIdentity(), refreshed.status().name(),
                materialized.status().name(), governance.decision().name(), readiness.decision().name(),
                readinessFacts.experimentCount(), readinessFacts.eligibleCount(),
                readinessFacts.positiveCount(), readinessFacts.negativeCount(),
                readinessFacts.inconclusiveCount(), knowledgeWrite, lifecycleWrite,
                false, false, false, detail);
    }

    /**
     * Internal result of promote: the status for the caller, whether the commit path was entered,
     * whether the lifecycle was written, whether trust may follow, and the preflight's request
     * identity, which trust uses to locate the promotion event.
     */
    private record PromotionOutcome(
            Status status,
            boolean attempted,
            boolean lifecycleWrite,
            boolean trustEligible,
            String promotionRequestIdentity,
            String detail) {
    }

    /**
     * Builds an authoritative capture whose recomputed governance and readiness must equal the
     * values observe computed, runs the promotion authority preflight, and commits through the
     * promotion boundary with a receipt store.
     */
    private PromotionOutcome promote(
            Inputs in,
            Prepared prepared,
            ParentBinding parent,
            ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityResult refreshCapabilities,
            CorrectiveOutcomeGovernanceFacts initialGovernance,
            SuccessfulCorrectiveOutcomeGovernancePolicy.Result initialGovernanceResult,
            CorrectiveRepairReadinessFacts initialReadiness,
            CorrectiveRepairReadinessPolicy.Result initialReadinessResult) {
        // Returns before any capture, with attempted false, when readiness is not
        // READY_FOR_PROMOTION_REVIEW.
        if (initialReadinessResult.decision()
                != CorrectiveRepairReadinessPolicy.Decision.READY_FOR_PROMOTION_REVIEW) {
            return new PromotionOutcome(Status.PROMOTION_DEFERRED, false, false, false, "",
                    "corrective repair is not ready for promotion review");
        }
        // Passing the observe-time facts makes buildPromotionCapture return null when
        // recomputation from a newer capture yields different governance or readiness. A change
        // since governance therefore blocks promotion here.
        CorrectiveChildPromotionCommitBoundary.Capture initial = buildPromotionCapture(
                in, prepared, parent, refreshCapabilities, initialGovernance,
                initialGovernanceResult, initialReadiness, initialReadinessResult);
        if (initial == null) {
            return new PromotionOutcome(Status.PROMOTION_BLOCKED, true, false, false, "",
                    "authoritative corrective promotion capture unavailable");
        }
        // The request identity is returned even on refusal, so the outcome names the refused
        // request. DEFER maps to deferred and any other refusal to blocked.
        var preflight = new CorrectiveChildPromotionAuthorityPreflight().evaluate(initial.facts());
        if (preflight.decision() != CorrectiveChildPromotionAuthorityPolicy.Decision
                .ALLOW_PROMOTION_REQUEST) {
            Status status = preflight.decision()
                    == CorrectiveChildPromotionAuthorityPolicy.Decision.DEFER
                    ? Status.PROMOTION_DEFERRED : Status.PROMOTION_BLOCKED;
            return new PromotionOutcome(status, true, false, false,
                    preflight.promotionRequestIdentity(),
                    "corrective promotion authority: " + preflight.decision() + "/" + preflight.reason());
        }
        // Receipts are stored in a sibling file of the disposition event log's path.
        CorrectiveChildPromotionReceiptStore receipts = new CorrectiveChildPromotionReceiptStore(
                in.events().path().resolveSibling("corrective-child-promotion-receipts.jsonl"));
        // The boundary gets the initial capture plus a supplier that rebuilds it with no expected
        // facts, so its recheck compares only against current state. The commit timestamp is
        // wall-clock milliseconds.
        var committed = new CorrectiveChildPromotionCommitBoundary().commit(
                new CorrectiveChildPromotionCommitBoundary.Inputs(
                        preflight, initial,
                        () -> buildPromotionCapture(in, prepared, parent, refreshCapabilities, null, null, null, null),
                        in.events(), receipts, System.currentTimeMillis()));
        String request = preflight.promotionRequestIdentity();
        // COMMITTED, ALREADY_COMMITTED, RECONCILED and ALREADY_AT_TARGET all let trust follow, but
        // only COMMITTED reports a lifecycle write. Incomplete durable commits and health failures
        // map to PROMOTION_HEALTH_FAILURE, and a stale recapture maps to deferred.
        return switch (committed.status()) {
            case COMMITTED -> new PromotionOutcome(Status.PROMOTED_EXPERIMENTAL, true, true, true,
                    request, "corrective child promoted AVAILABLE -> EXPERIMENTAL exactly once");
            case ALREADY_COMMITTED -> new PromotionOutcome(Status.PROMOTION_ALREADY_COMMITTED,
                    true, false, true, request, "corrective child promotion already committed");
            case RECONCILED -> new PromotionOutcome(Status.PROMOTION_RECONCILED, true, false, true,
                    request, "corrective child promotion event/receipt reconciled");
            case RECONCILIATION_REQUIRED, EVENT_WRITE_FAILED -> new PromotionOutcome(
                    Status.PROMOTION_HEALTH_FAILURE, true, false, false, request,
                    "corrective promotion durable commit incomplete: " + committed.status());
            case HEALTH_FAILURE -> new PromotionOutcome(Status.PROMOTION_HEALTH_FAILURE,
                    true, false, false, request, "corrective promotion authority health failure");
            case STALE_DISCARDED -> new PromotionOutcome(Status.PROMOTION_DEFERRED, true, false, false,
                    request, "corrective promotion recapture became stale");
            case ALREADY_AT_TARGET -> new PromotionOutcome(Status.PROMOTION_ALREADY_COMMITTED,
                    true, false, true, request, "corrective child already at or beyond EXPERIMENTAL");
            case BLOCKED -> new PromotionOutcome(Status.PROMOTION_BLOCKED, true, false, false,
                    request, "corrective promotion commit blocked");
        };
    }

    /**
     * Internal result of trust; trustedGranted tells observe whether the child may be treated as
     * trusted when deciding on supersession.
     */
    private record TrustOutcome(
            Status status,
            boolean lifecycleWrite,
            boolean trustedGranted,
            String detail) {
    }

    /**
     * Requires the promotion request identity, because the trust capture locates the promotion
     * event by it. It then builds the trust capture, runs the trust authority preflight and
     * commits through the trust boundary. A null capture defers, covering both an unreadable state
     * and a child not yet trust-ready.
     */
    private TrustOutcome trust(
            Inputs in,
            Prepared prepared,
            ParentBinding parent,
            ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityResult refreshCapabilities,
            String promotionRequestIdentity) {
        if (promotionRequestIdentity == null || promotionRequestIdentity.isBlank()) {
            return new TrustOutcome(Status.TRUST_DEFERRED, false, false,
                    "corrective promotion identity unavailable for trust handoff");
        }
        CorrectiveChildTrustCommitBoundary.Capture initial =
                buildTrustCapture(in, prepared, parent, refreshCapabilities, promotionRequestIdentity);
        if (initial == null) {
            return new TrustOutcome(Status.TRUST_DEFERRED, false, false,
                    "authoritative corrective trust capture unavailable or not trust-ready");
        }
        var preflight = new CorrectiveChildTrustAuthorityPreflight().evaluate(initial.facts());
        if (preflight.decision()
                != CorrectiveChildTrustAuthorityPolicy.Decision.ALLOW_TRUST_REQUEST) {
            // DEFER and NO_ACTION both defer; any other refusal blocks.
            Status status = preflight.decision() == CorrectiveChildTrustAuthorityPolicy.Decision.DEFER
                    || preflight.decision() == CorrectiveChildTrustAuthorityPolicy.Decision.NO_ACTION
                    ? Status.TRUST_DEFERRED : Status.TRUST_BLOCKED;
            return new TrustOutcome(status, false, false,
                    "corrective trust authority: " + preflight.decision() + "/" + preflight.reason());
        }
        // Trust receipts are stored in a sibling file of the disposition event log, separate from
        // promotion receipts.
        CorrectiveChildTrustReceiptStore receipts = new CorrectiveChildTrustReceiptStore(
                in.events().path().resolveSibling("corrective-child-trust-receipts.jsonl"));
        var committed = new CorrectiveChildTrustCommitBoundary().commit(
                new CorrectiveChildTrustCommitBoundary.Inputs(
                        preflight, initial,
                        () -> buildTrustCapture(in, prepared, parent, refreshCapabilities, promotionRequestIdentity),
                        in.events(), receipts, System.currentTimeMillis()));
        // RECONCILIATION_REQUIRED passes the boundary's trustedGranted into both the write flag
        // and the granted flag. A durable trust event with an incomplete receipt therefore still
        // counts as written and granted while the status reports a health failure.
        return switch (committed.status()) {
            case COMMITTED -> new TrustOutcome(Status.TRUSTED, true, true,
                    "corrective child promoted EXPERIMENTAL -> TRUSTED with exact scope");
            case ALREADY_COMMITTED -> new TrustOutcome(Status.TRUST_ALREADY_COMMITTED, false, true,
                    "corrective child trust was already committed for the exact scope");
            case RECONCILED -> new TrustOutcome(Status.TRUST_RECONCILED, false, true,
                    "corrective child trust event/receipt reconciled");
            case RECONCILIATION_REQUIRED -> new TrustOutcome(Status.TRUST_HEALTH_FAILURE,
                    committed.trustedGranted(), committed.trustedGranted(),
                    "corrective trust event committed but receipt reconciliation is required");
            case STALE_DISCARDED -> new TrustOutcome(Status.TRUST_DEFERRED, false, false,
                    "corrective trust recapture became stale");
            case BLOCKED -> new TrustOutcome(Status.TRUST_BLOCKED, false, false,
                    "corrective trust commit blocked");
            case HEALTH_FAILURE -> new TrustOutcome(Status.TRUST_HEALTH_FAILURE, false, false,
                    "corrective trust authority health failure");
        };
    }

    /**
     * Internal result of supersede; parentSuperseded records whether the parent ends superseded,
     * which also holds for already-committed and reconciled outcomes.
     */
    private record SupersessionOutcome(
            Status status,
            boolean lifecycleWrite,
            boolean parentSuperseded,
            String detail) {
    }

    /**
     * Disposition facts paired with the SHA-256 of the strictly read event log they were derived
     * from. Comparing this hash across two states reveals any event appended in between.
     */
    private record SupersessionState(
            QuarantinedParentDispositionFacts facts,
            String lifecycleBase) {
    }

    /**
     * Builds the supersession capture, then re-evaluates the review preflight and the authority
     * policy on its facts before committing through the supersession boundary. Review BLOCKED and
     * authority BLOCK map to blocked; every other refusal defers.
     */
    private SupersessionOutcome supersede(
            Inputs in,
            Prepared prepared,
            ParentBinding expectedParent,
            ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityResult refreshCapabilities) {
        QuarantinedParentSupersessionCommitBoundary.Capture initial =
                buildSupersessionCapture(in, prepared, expectedParent, refreshCapabilities);
        if (initial == null) {
            return new SupersessionOutcome(Status.PARENT_SUPERSESSION_DEFERRED, false, false,
                    "current trusted corrective coverage is not eligible for exact parent supersession");
        }
        var review = new QuarantinedParentSupersessionReviewPreflight().evaluate(initial.facts());
        if (review.decision()
                != QuarantinedParentSupersessionReviewPolicy.Decision
                .ELIGIBLE_FOR_PRODUCTIVE_SUPERSESSION_GATE) {
            Status status = review.decision()
                    == QuarantinedParentSupersessionReviewPolicy.Decision.BLOCKED
                    ? Status.PARENT_SUPERSESSION_BLOCKED
                    : Status.PARENT_SUPERSESSION_DEFERRED;
            return new SupersessionOutcome(status, false, false,
                    "parent supersession review: " + review.decision() + "/" + review.reason());
        }
        // The authority policy takes both the facts and the review result, so it runs only after
        // review eligibility is established.
        var preflight = new QuarantinedParentSupersessionAuthorityPolicy()
                .evaluate(initial.facts(), review);
        if (preflight.decision()
                != QuarantinedParentSupersessionAuthorityPolicy.Decision.ALLOW_SUPERSESSION_REQUEST) {
            Status status = preflight.decision()
                    == QuarantinedParentSupersessionAuthorityPolicy.Decision.BLOCK
                    ? Status.PARENT_SUPERSESSION_BLOCKED
                    : Status.PARENT_SUPERSESSION_DEFERRED;
            return new SupersessionOutcome(status, false, false,
                    "parent supersession authority: " + preflight.decision() + "/" + preflight.reason());
        }
        QuarantinedParentSupersessionReceiptStore receipts =
                new QuarantinedParentSupersessionReceiptStore(
                        in.events().path().resolveSibling(
                                "quarantined-parent-supersession-receipts.jsonl"));
        // The recapture supplier rebuilds the whole two-phase capture, so the boundary's recheck
        // repeats every approval below.
        var committed = new QuarantinedParentSupersessionCommitBoundary().commit(
                new QuarantinedParentSupersessionCommitBoundary.Inputs(
                        preflight, initial,
                        () -> buildSupersessionCapture(in, prepared, expectedParent, refreshCapabilities),
                        in.events(), receipts, System.currentTimeMillis()));
        // RECONCILIATION_REQUIRED passes the boundary's parentSuperseded into both flags, so a
        // durable event with an incomplete receipt counts as a write while the status reports a
        // health failure.
        return switch (committed.status()) {
            case COMMITTED -> new SupersessionOutcome(Status.PARENT_SUPERSEDED, true, true,
                    "quarantined parent superseded exactly once by the scope-trusted corrective child");
            case ALREADY_COMMITTED -> new SupersessionOutcome(
                    Status.PARENT_SUPERSESSION_ALREADY_COMMITTED, false, true,
                    "exact corrective parent supersession was already committed");
            case RECONCILED -> new SupersessionOutcome(Status.PARENT_SUPERSESSION_RECONCILED,
                    false, true, "parent supersession event/receipt reconciled");
            case RECONCILIATION_REQUIRED -> new SupersessionOutcome(
                    Status.PARENT_SUPERSESSION_HEALTH_FAILURE, committed.parentSuperseded(),
                    committed.parentSuperseded(),
                    "parent supersession event is durable but receipt reconciliation is required");
            case STALE_DISCARDED -> new SupersessionOutcome(Status.PARENT_SUPERSESSION_DEFERRED,
                    false, false, "parent supersession recapture became stale");
            case BLOCKED -> new SupersessionOutcome(Status.PARENT_SUPERSESSION_BLOCKED,
                    false, false, "parent supersession commit blocked");
            case HEALTH_FAILURE -> new SupersessionOutcome(
                    Status.PARENT_SUPERSESSION_HEALTH_FAILURE, false, false,
                    "parent supersession authority health failure");
        };
    }

    /**
     * Two-phase capture: an approved state passes the disposition preflight, a second state is
     * captured, and the review compares the two. The event-log hash must be identical in both, so
     * any disposition event written in between returns null. Every failure, including I/O and
     * runtime exceptions, collapses to null, which callers treat as not eligible.
     */
    private QuarantinedParentSupersessionCommitBoundary.Capture buildSupersessionCapture(
            Inputs in,
            Prepared prepared,
            ParentBinding expectedParent,
            ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityResult refreshCapabilities) {
        try {
            SupersessionState approved =
                    captureSupersessionState(in, prepared, expectedParent, refreshCapabilities);
            if (approved == null) {
                return null;
            }
            var approval = new QuarantinedParentDispositionPreflight().evaluate(approved.facts());
            if (approval.decision()
                    != QuarantinedParentDispositionPolicy.Decision
                    .ELIGIBLE_FOR_SUPERSESSION_REVIEW) {
                return null;
            }
            SupersessionState current =
                    captureSupersessionState(in, prepared, expectedParent, refreshCapabilities);
            if (current == null || !approved.lifecycleBase().equals(current.lifecycleBase())) {
                return null;
            }
            QuarantinedParentSupersessionReviewFacts reviewFacts =
                    QuarantinedParentSupersessionReviewFacts.capture(
                            approved.facts(), approval, current.facts());
            var review = new QuarantinedParentSupersessionReviewPreflight()
                    .evaluate(reviewFacts);
            if (review.decision()
                    != QuarantinedParentSupersessionReviewPolicy.Decision
                    .ELIGIBLE_FOR_PRODUCTIVE_SUPERSESSION_GATE) {
                return null;
            }
            return QuarantinedParentSupersessionCommitBoundary.Capture.create(
                    reviewFacts, current.lifecycleBase());
        } catch (IOException | RuntimeException failure) {
            return null;
        }
    }

    /**
     * Reconstructs parent and child state from the durable event log instead of the capture's
     * lifecycle view, then derives every flag the disposition facts need. Returns null on runtime
     * drift, a changed parent binding, differing registrations, a parent not QUARANTINED, a child
     * not TRUSTED with KNOWN scope, or an unmatched quarantine, parent-trust or child-trust event.
     */
    private SupersessionState captureSupersessionState(
            Inputs in,
            Prepared prepared,
            ParentBinding expectedParent,
            ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityResult refreshCapabilities)
            throws IOException {
        GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture = in.recapture().get();
        if (!sameRuntime(prepared, capture)) {
            return null;
        }
        ParentBinding parent = resolveParent(prepared.child(), capture, in.events());
        if (parent == null
                || expectedParent == null
                || !parent.identity().equals(expectedParent.identity())) {
            return null;
        }
        GeneratedCandidateRegistration child = capture.registry().registrations()
                .get(prepared.child().candidate().candidateId().value());
        GeneratedCandidateRegistration currentParent = capture.registry().registrations()
                .get(parent.parent().candidate().candidateId().value());
        // Registrations are compared by equality with the pinned ones, so any registration change
        // for child or parent ends supersession for this call.
        if (child == null || currentParent == null
                || !child.equals(prepared.child())
                || !currentParent.equals(parent.parent())) {
            return null;
        }
        CandidateDispositionEventStore.StrictReadResult eventState =
                in.events().inspectStrict();
        // Materializes with an empty knowledge snapshot, so dispositions come only from the
        // strictly read events, whose hash becomes the lifecycle base.
        CandidateLifecycleMaterializedSnapshot materialized =
                new CandidateLifecycleMaterializer().materialize(
                        new CandidateKnowledgeSnapshot(Map.of()),
                        eventState.events());
        CandidateLifecycleMaterializedSnapshot.CandidateEntry parentLife =
                materialized.candidates().get(currentParent.candidate().candidateId().value());
        CandidateLifecycleMaterializedSnapshot.CandidateEntry childLife =
                materialized.candidates().get(child.candidate().candidateId().value());
        if (parentLife == null || childLife == null
                || parentLife.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || childLife.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                || childLife.authorityScope() == null
                || childLife.authorityScope().health()
                != TrustedAuthorityScope.Health.KNOWN) {
            return null;
        }
        // Takes the first event that matches the quarantine request identity, the parent
        // candidate, the quarantine event type and source, and carries quarantine provenance.
        CandidateDispositionEvent quarantineEvent = eventState.events().stream()
                .filter(event -> event.eventId().equals(parent.quarantineRequestIdentity())
                        && event.candidateId().equals(currentParent.candidate().candidateId())
                        && event.eventType()
                        == CandidateDispositionEvent.EventType
                        .AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE
                        && event.source()
                        == CandidateDispositionEvent.Source
                        .AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE
                        && event.autonomousTrustedStrategyQuarantineProvenance() != null)
                .findFirst()
                .orElse(null);
        if (quarantineEvent == null) {
            return null;
        }
        AutonomousTrustedStrategyQuarantineProvenance quarantine =
                quarantineEvent.autonomousTrustedStrategyQuarantineProvenance();
        // The provenance must agree with the binding resolved earlier on request identity and
        // provenance identity. Its failure evidence must also be the evidence that the event
        // itself references.
        if (!quarantine.requestIdentity().equals(parent.quarantineRequestIdentity())
                || !quarantine.identity().equals(
                        parent.quarantineEvent()
                                .autonomousTrustedStrategyQuarantineProvenance().identity())
                || !quarantine.failureEvidenceIdentity().equals(quarantineEvent.evidenceReference())) {
            return null;
        }
        // Locates the parent's scoped trust event named by the quarantine provenance and carrying
        // the scope the quarantine recorded; only KNOWN scope health qualifies.
        CandidateDispositionEvent parentTrust = eventState.events().stream()
                .filter(event -> event.candidateId().equals(currentParent.candidate().candidateId())
                        && event.eventType()
                        == CandidateDispositionEvent.EventType
                        .SCOPED_TRUST_REPRESENTATION
                        && event.eventId().equals(quarantine.trustProvenanceIdentity())
                        && event.trustedAuthorityScope() != null
                        && event.trustedAuthorityScope().identity()
                        .equals(quarantine.trustedScopeIdentity()))
                .findFirst()
                .orElse(null);
        if (parentTrust == null
                || parentTrust.trustedAuthorityScope().health()
                != TrustedAuthorityScope.Health.KNOWN) {
            return null;
        }
        // reduce keeps the last matching event, so when the child's scope was trusted more than
        // once, the latest corrective trust event in log order is used.
        CandidateDispositionEvent childTrust = eventState.events().stream()
                .filter(event -> event.candidateId().equals(child.candidate().candidateId())
                        && event.eventType()
                        == CandidateDispositionEvent.EventType
                        .SCOPED_TRUST_REPRESENTATION
                        && event.source()
                        == CandidateDispositionEvent.Source.AUTONOMOUS_CORRECTIVE_TRUST
                        && event.trustedAuthorityScope() != null
                        && event.trustedAuthorityScope().identity().equals(
                                childLife.authorityScope().identity()))
                .reduce((first, second) -> second)
                .orElse(null);
        if (childTrust == null
                || childTrust.trustedAuthorityScope().health()
                != TrustedAuthorityScope.Health.KNOWN) {
            return null;
        }
        // The child's evidence set identity must equal the one recorded on its trust event. A
        // single extra or missing child record changes the hash and returns null.
        List<CausalLearningRecord> childEvidence = readChildEvidence(
                refreshCapabilities, child.candidate().candidateId());
        if (childEvidence.isEmpty()) {
            return null;
        }
        String childEvidenceSet = promotionEvidenceSetIdentity(childEvidence);
        if (!childEvidenceSet.equals(childTrust.evidenceReference())) {
            return null;
        }
        // parentOwnNewEvidence is true when any parent record finished strictly after the
        // quarantine event's timestamp; equal timestamps do not count.
        List<CausalLearningRecord> parentEvidence = readCandidateEvidence(
                refreshCapabilities, currentParent.candidate().candidateId());
        boolean parentOwnNewEvidence = parentEvidence.stream().anyMatch(record ->
                record.finishedAtEpochMs() > quarantineEvent.timestampEpochMs());
        String parentScope = parentTrust.trustedAuthorityScope().effectiveScope();
        TrustedAuthorityScope childScope = childTrust.trustedAuthorityScope();
        // exactLineage requires exactly one parent spec in the child's lineage, and it must be
        // this parent's spec; a child listing two parents fails even when one of them matches.
        boolean exactLineage = child.strategySpec().lineage().parentSpecIdentities().size() == 1
                && child.strategySpec().lineage().parentSpecIdentities()
                .contains(currentParent.strategySpec().identity().value());
        boolean registryHealthy = capture.registry().health().status()
                == GeneratedCandidateRegistry.Status.READY;
        boolean specsUnchanged = child.equals(prepared.child())
                && currentParent.equals(expectedParent.parent());
        boolean bindingValid = child.strategySpec().binding().state()
                == StrategySpec.BindingState.BOUND;
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain childSide =
                CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(child.runtimeSide());
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain currentSide =
                capture.current().environment() == null
                        ? CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
                        : CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(
                                capture.current().environment().side());
        boolean contextExact = child.canonicalRuntimeContext()
                .equals(capture.current().canonicalIdentity());
        // Applicability requires an exact context, a known child side equal to both the current
        // side and the scope side, and a scope string equal to the context, a bar and the side
        // name. For context C and side S, the scope must be exactly C|S.
        boolean applicabilityValid = contextExact
                && childSide != CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
                && childSide == currentSide
                && childScope.runtimeSide() == childSide
                && childScope.effectiveScope().equals(
                        child.canonicalRuntimeContext() + "|" + childSide.name());
        boolean correctnessHealthy = childEvidence.stream().allMatch(record ->
                record.semanticVerdict() == SemanticVerdict.PASS);
        boolean safetyHealthy = childEvidence.stream().allMatch(record ->
                record.safetyVerdict() == SafetyVerdict.SAFE);
        // Late regression is true for any REGRESSED or NO_EFFECT performance, or any non-PASS
        // semantic or non-SAFE safety verdict, in the child's evidence.
        boolean childLateRegression = childEvidence.stream().anyMatch(record ->
                record.performanceVerdict() == PerformanceVerdict.REGRESSED
                        || record.performanceVerdict() == PerformanceVerdict.NO_EFFECT
                        || record.semanticVerdict() != SemanticVerdict.PASS
                        || record.safetyVerdict() != SafetyVerdict.SAFE);
        boolean foreignEvidence = childEvidence.stream().anyMatch(record ->
                !record.candidateId().equals(child.candidate().candidateId()));
        boolean freshContext = contextExact;
        // The source counts as current only when the child kept the adapter source it had at
        // prepare, shares that source with the parent, and the source is not the literal ABSENT.
        boolean sourceCurrent = child.adapterSourceIdentity()
                .equals(prepared.child().adapterSourceIdentity())
                && child.adapterSourceIdentity().equals(currentParent.adapterSourceIdentity())
                && !"ABSENT".equals(child.adapterSourceIdentity());
        // Both flags hold whenever this line is reached, because sameRuntime already returned true
        // for this same capture.
        boolean sessionCurrent = capture.serverSessionId() == prepared.sessionId();
        boolean reloadCurrent = capture.reloadEpoch() == prepared.reloadEpoch();
        String lineage = lineageIdentity(child);
        // Parent and child dispositions are fixed to QUARANTINED and TRUSTED because the lifecycle
        // checks above have already proven them.
        QuarantinedParentDispositionFacts facts = QuarantinedParentDispositionFacts.capture(
                currentParent.candidate().candidateId(),
                child.candidate().candidateId(),
                lineage,
                child.registrationIdentity(),
                currentParent.strategySpec().identity().value(),
                GeneratedCandidateSemanticFingerprint.of(currentParent.strategySpec()),
                child.strategySpec().identity().value(),
                GeneratedCandidateSemanticFingerprint.of(child.strategySpec()),
                quarantine.requestIdentity(),
                quarantine.identity(),
                childTrust.eventId(),
                childScope.provenance(),
                quarantine.failureEvidenceIdentity(),
                childEvidenceSet,
                CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED,
                CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED,
                childScope,
                List.of(parentScope),
                exactLineage,
                registryHealthy,
                specsUnchanged,
                bindingValid,
                applicabilityValid,
                correctnessHealthy,
                safetyHealthy,
                childLateRegression,
                foreignEvidence,
                freshContext,
                sourceCurrent,
                sessionCurrent,
                reloadCurrent,
                parentOwnNewEvidence,
                false,
                quarantine.failureEvidenceIdentity());
        // Returns the event-log hash as the lifecycle base so the caller can compare two
        // successive states.
        return new SupersessionState(facts, eventState.sha256());
    }

    /**
     * Hashes relation, parent spec identities, transformation, reason and generation joined by
     * bars, so a change in any lineage field yields a different identity; the parent set
     * contributes through its string form.
     */
    private static String lineageIdentity(GeneratedCandidateRegistration child) {
        StrategySpec.Lineage lineage = child.strategySpec().lineage();
        return "sha256:" + ContractValues.sha256(
                lineage.relation() + "|" + lineage.parentSpecIdentities()
                        + "|" + lineage.transformationIdentity()
                        + "|" + lineage.reasonIdentity()
                        + "|" + lineage.generation());
    }

    /**
     * Rebuilds the trust chain from a fresh capture. The child must still be EXPERIMENTAL with the
     * current causal result in its evidence, and the promotion event must match parent,
     * quarantine, side and evidence set. Governance and repair readiness are then recomputed, and
     * trust readiness, review and authority must each pass. Any mismatch or exception returns
     * null, and the same method serves as the boundary's recapture.
     */
    private CorrectiveChildTrustCommitBoundary.Capture buildTrustCapture(
            Inputs in,
            Prepared prepared,
            ParentBinding expectedParent,
            ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityResult refreshCapabilities,
            String promotionRequestIdentity) {
        try {
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture = in.recapture().get();
            if (!sameRuntime(prepared, capture)) {
                return null;
            }
            ParentBinding parent = resolveParent(prepared.child(), capture, in.events());
            if (parent == null || expectedParent == null
                    || !parent.identity().equals(expectedParent.identity())) {
                return null;
            }
            GeneratedCandidateRegistration child = capture.registry().registrations()
                    .get(prepared.child().candidate().candidateId().value());
            if (child == null
                    || !child.registrationIdentity().equals(prepared.child().registrationIdentity())) {
                return null;
            }
            CandidateLifecycleMaterializedSnapshot.CandidateEntry childLife =
                    capture.coherent().lifecycle().candidates().get(
                            child.candidate().candidateId().value());
            // Trust starts only from EXPERIMENTAL, so a child that is still AVAILABLE or is
            // already beyond EXPERIMENTAL returns null.
            if (childLife == null
                    || childLife.effectiveDisposition()
                    != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL) {
                return null;
            }
            List<CausalLearningRecord> evidence = readChildEvidence(
                    refreshCapabilities, child.candidate().candidateId());
            if (evidence.isEmpty()) {
                return null;
            }
            String currentCausal = new CausalLearningRecordCodec().recordHash(in.causal());
            if (evidence.stream().noneMatch(record ->
                    new CausalLearningRecordCodec().recordHash(record).equals(currentCausal))) {
                return null;
            }
            // The promotion event is found by the request identity that the promotion stage
            // returned; its type, source, owner and provenance must all match.
            CandidateDispositionEventStore.StrictReadResult eventState = in.events().inspectStrict();
            CandidateDispositionEvent promotionEvent = eventState.events().stream()
                    .filter(event -> event.eventId().equals(promotionRequestIdentity))
                    .findFirst()
                    .orElse(null);
            if (promotionEvent == null
                    || promotionEvent.eventType()
                    != CandidateDispositionEvent.EventType.AUTONOMOUS_CORRECTIVE_PROMOTION
                    || promotionEvent.source()
                    != CandidateDispositionEvent.Source.AUTONOMOUS_CORRECTIVE_PROMOTION
                    || !promotionEvent.candidateId().equals(child.candidate().candidateId())
                    || promotionEvent.autonomousCorrectivePromotionProvenance() == null) {
                return null;
            }
            AutonomousCorrectivePromotionEventProvenance promotion =
                    promotionEvent.autonomousCorrectivePromotionProvenance();
            if (!promotion.promotionRequestIdentity().equals(promotionRequestIdentity)
                    || !promotion.parentCandidateId().equals(
                            parent.parent().candidate().candidateId().value())
                    || !promotion.quarantineRequestIdentity().equals(
                            parent.quarantineRequestIdentity())
                    || !promotion.runtimeSide().equals(child.runtimeSide())) {
                return null;
            }
            // The evidence set must equal the one recorded at promotion, in both the provenance
            // and the event reference, so any child evidence appended after promotion stops trust
            // here.
            String evidenceSet = promotionEvidenceSetIdentity(evidence);
            if (!promotion.evidenceSetIdentity().equals(evidenceSet)
                    || !promotionEvent.evidenceReference().equals(evidenceSet)) {
                return null;
            }
            String coherent = ModernDecisionEvidence.coherentSourceIdentity(
                    capture.coherent().sources());
            long reload = completedReload(in.measurement());
            if (reload < 0L || reload != capture.reloadEpoch()) {
                return null;
            }
            CorrectiveOutcomeGovernanceFacts.Status rollback = in.completed().rollbackValid()
                    ? CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
                    : CorrectiveOutcomeGovernanceFacts.Status.FAILED;
            CorrectiveOutcomeGovernanceFacts.Status recovery = recoveryVerified(in.measurement())
                    ? CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
                    : CorrectiveOutcomeGovernanceFacts.Status.FAILED;
            CorrectiveOutcomeGovernanceFacts governance = CorrectiveOutcomeGovernanceFacts.capture(
                    parent.parent().candidate().candidateId(),
                    parent.parent().strategySpec().identity().value(),
                    CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED,
                    parent.quarantineRequestIdentity(), child, in.causal(), evidence,
                    currentCausal, rollback, recovery,
                    CorrectiveOutcomeGovernanceFacts.Scope.CONTEXT_EXACT,
                    in.causal().environmentFingerprintHash(), coherent, coherent,
                    in.causal().serverSessionId(), capture.serverSessionId(),
                    reload, capture.reloadEpoch());
            var governanceResult = governancePolicy.evaluate(governance, in.causal());
            CorrectiveRepairReadinessFacts repair = CorrectiveRepairReadinessFacts.capture(
                    governance, governanceResult, evidence);
            var repairResult = readinessPolicy.evaluate(repair);
            // Repair readiness recomputed on the current evidence must still be
            // READY_FOR_PROMOTION_REVIEW before any trust facts are built.
            if (repairResult.decision()
                    != CorrectiveRepairReadinessPolicy.Decision.READY_FOR_PROMOTION_REVIEW) {
                return null;
            }
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain candidateSide =
                    CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(child.runtimeSide());
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain currentSide =
                    capture.current().environment() == null
                            ? CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
                            : CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(
                                    capture.current().environment().side());
            if (candidateSide == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
                    || currentSide != candidateSide) {
                return null;
            }
            // Splits the promoted scope into context and side: for side name S and scope X|S,
            // scopeContext is X. A scope ending in another side returns null, as does a blank
            // context or one still containing a bar, so X|Y|S fails.
            String suffix = "|" + candidateSide.name();
            String effectiveScope = promotion.effectiveScope();
            if (!effectiveScope.endsWith(suffix)) {
                return null;
            }
            String scopeContext = effectiveScope.substring(0, effectiveScope.length() - suffix.length());
            if (scopeContext.isBlank() || scopeContext.contains("|")) {
                return null;
            }
            String binding = child.strategySpec().binding().state().name();
            boolean contextExact = child.canonicalRuntimeContext().equals(
                    capture.current().canonicalIdentity());
            String applicability = contextExact && "BOUND".equals(binding)
                    ? "COMPATIBLE" : "MISMATCH";
            boolean ownership = evidence.stream().allMatch(record ->
                    record.candidateId().equals(child.candidate().candidateId()));
            // Always true at this point, because a differing evidence set already returned null
            // above.
            boolean evidenceFresh = evidenceSet.equals(promotion.evidenceSetIdentity());
            // Representable means exact-context scope with exactly one context identity.
            // Repeatability is the positive count and breadth is the context count, so three
            // positive records in one context give 3 and 1.
            boolean representable = repair.scope()
                    == CorrectiveOutcomeGovernanceFacts.Scope.CONTEXT_EXACT
                    && repair.contextIdentities().size() == 1;
            int repeatability = repair.positiveCount();
            int breadth = repair.contextIdentities().size();
            String lifecycleBase = eventState.sha256();
            String contextState = contextStateIdentity(child, capture);
            String fingerprint = GeneratedCandidateSemanticFingerprint.of(child.strategySpec());
            CorrectiveChildTrustReadinessFacts readinessFacts =
                    CorrectiveChildTrustReadinessFacts.capture(
                            parent.parent().candidate().candidateId(),
                            child.candidate().candidateId(),
                            CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL,
                            CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED,
                            promotionRequestIdentity, child.strategySpec().identity().value(),
                            fingerprint, lifecycleBase, child.registrationIdentity(),
                            capture.registry().health().chainHead(),
                            capture.registry().health().status(), evidenceSet,
                            repair.eligibleCount(), repair.positiveCount(),
                            repair.negativeCount(), repair.inconclusiveCount(), repeatability,
                            breadth, repair.negativeCount() > 0, repair.conflict(),
                            repair.uncertainty(), ownership, evidenceFresh, representable,
                            effectiveScope, candidateSide,
                            CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility.COMPATIBLE,
                            repair.correctness(), repair.safety(), rollback, recovery,
                            binding, applicability, coherent,
                            capture.serverSessionId(), capture.reloadEpoch(), contextState);
            var readiness = new CorrectiveChildTrustReadinessPreflight().evaluate(readinessFacts);
            if (readiness.decision()
                    != CorrectiveChildTrustReadinessPolicy.Decision.READY_FOR_TRUST_REVIEW) {
                return null;
            }
            CorrectiveChildTrustReviewFacts.CurrentState reviewCurrent =
                    new CorrectiveChildTrustReviewFacts.CurrentState(
                            readinessFacts.identity(), child.candidate().candidateId(),
                            CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL,
                            CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED,
                            promotionRequestIdentity, child.strategySpec().identity().value(),
                            fingerprint, lifecycleBase, child.registrationIdentity(),
                            capture.registry().health().chainHead(),
                            capture.registry().health().status(), evidenceSet,
                            repeatability, breadth, repair.negativeCount() > 0,
                            repair.conflict(), repair.uncertainty(), ownership, evidenceFresh,
                            representable, effectiveScope, candidateSide,
                            CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility.COMPATIBLE,
                            repair.correctness(), repair.safety(), rollback, recovery,
                            binding, applicability, coherent,
                            capture.serverSessionId(), capture.reloadEpoch(), contextState,
                            parent.quarantineRequestIdentity());
            CorrectiveChildTrustReviewFacts reviewFacts =
                    CorrectiveChildTrustReviewFacts.capture(readinessFacts, readiness, reviewCurrent);
            var review = new CorrectiveChildTrustReviewPreflight().evaluate(reviewFacts);
            if (review.decision()
                    != CorrectiveChildTrustReviewPolicy.Decision.ELIGIBLE_FOR_PRODUCTIVE_TRUST_GATE) {
                return null;
            }
            // The trusted scope's provenance joins a versioned prefix, the promotion request, the
            // evidence set and the quarantine request, which ties the granted scope to this exact
            // promotion.
            String scopeProvenance = "ao-corrective-child-productive-trust-authority-v1|"
                    + promotionRequestIdentity + "|" + evidenceSet
                    + "|" + parent.quarantineRequestIdentity();
            TrustedAuthorityScope trustedScope = TrustedAuthorityScope.known(
                    scopeContext, candidateSide, scopeProvenance);
            CorrectiveChildTrustAuthorityFacts.CurrentState authorityCurrent =
                    new CorrectiveChildTrustAuthorityFacts.CurrentState(
                            review.reviewIdentity(), child.candidate().candidateId(),
                            CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL,
                            CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED,
                            child.strategySpec().identity().value(), fingerprint,
                            child.registrationIdentity(), capture.registry().health().chainHead(),
                            capture.registry().health().status(), lifecycleBase,
                            promotionRequestIdentity, evidenceSet, repeatability, breadth,
                            repair.negativeCount() > 0, repair.conflict(), repair.uncertainty(),
                            ownership, evidenceFresh, effectiveScope, candidateSide,
                            CorrectiveChildPromotionReviewFacts.RuntimeSideCompatibility.COMPATIBLE,
                            trustedScope, repair.correctness(), repair.safety(), rollback, recovery,
                            binding, applicability, coherent, capture.serverSessionId(),
                            capture.reloadEpoch(), contextState, parent.quarantineRequestIdentity());
            CorrectiveChildTrustAuthorityFacts authorityFacts =
                    CorrectiveChildTrustAuthorityFacts.capture(reviewFacts, review, authorityCurrent);
            var authority = new CorrectiveChildTrustAuthorityPreflight().evaluate(authorityFacts);
            // A capture is produced only when authority would allow the request, paired with the
            // hash of the event log read above.
            if (authority.decision()
                    != CorrectiveChildTrustAuthorityPolicy.Decision.ALLOW_TRUST_REQUEST) {
                return null;
            }
            return CorrectiveChildTrustCommitBoundary.Capture.create(authorityFacts, lifecycleBase);
        } catch (IOException | RuntimeException failure) {
            return null;
        }
    }

    /**
     * Order-independent identity of an evidence list: record hashes are sorted and deduplicated,
     * joined by bars after a versioned prefix, and hashed. For hashes b, a, a, the hashed text is
     * authority-evidence-v1|a|b.
     */
    private static String promotionEvidenceSetIdentity(List<CausalLearningRecord> evidence) {
        TreeSet<String> identities = new TreeSet<>();
        CausalLearningRecordCodec codec = new CausalLearningRecordCodec();
        for (CausalLearningRecord record : evidence) {
            identities.add(codec.recordHash(record));
        }
        StringJoiner joined = new StringJoiner("|");
        identities.forEach(joined::add);
        return "sha256:" + ContractValues.sha256("authority-evidence-v1|" + joined);
    }

    /**
     * Recomputes governance and repair readiness from a fresh capture, requires them to equal any
     * supplied values, recovers the parent's regression diagnosis, and runs the promotion review
     * before building authority facts. A null supplied value skips its comparison, which is how
     * the commit boundary's recapture calls this method.
     */
    private CorrectiveChildPromotionCommitBoundary.Capture buildPromotionCapture(
            Inputs in,
            Prepared prepared,
            ParentBinding expectedParent,
            ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityResult refreshCapabilities,
            CorrectiveOutcomeGovernanceFacts suppliedGovernance,
            SuccessfulCorrectiveOutcomeGovernancePolicy.Result suppliedGovernanceResult,
            CorrectiveRepairReadinessFacts suppliedReadiness,
            CorrectiveRepairReadinessPolicy.Result suppliedReadinessResult) {
        try {
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture = in.recapture().get();
            if (!sameRuntime(prepared, capture)) {
                return null;
            }
            ParentBinding parent = resolveParent(prepared.child(), capture, in.events());
            if (parent == null || expectedParent == null
                    || !parent.identity().equals(expectedParent.identity())) {
                return null;
            }
            GeneratedCandidateRegistration child = capture.registry().registrations()
                    .get(prepared.child().candidate().candidateId().value());
            if (child == null
                    || !child.registrationIdentity().equals(prepared.child().registrationIdentity())) {
                return null;
            }
            CandidateLifecycleMaterializedSnapshot.CandidateEntry childLife =
                    capture.coherent().lifecycle().candidates().get(
                            child.candidate().candidateId().value());
            // Promotion starts only from AVAILABLE, so once the child has moved on, a recapture
            // returns null.
            if (childLife == null
                    || childLife.effectiveDisposition()
                    != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE) {
                return null;
            }
            List<CausalLearningRecord> evidence = readChildEvidence(
                    refreshCapabilities, child.candidate().candidateId());
            if (evidence.isEmpty()) {
                return null;
            }
            String currentCausal = new CausalLearningRecordCodec().recordHash(in.causal());
            if (evidence.stream().noneMatch(record ->
                    new CausalLearningRecordCodec().recordHash(record).equals(currentCausal))) {
                return null;
            }
            String coherent = ModernDecisionEvidence.coherentSourceIdentity(
                    capture.coherent().sources());
            long reload = completedReload(in.measurement());
            if (reload < 0L || reload != capture.reloadEpoch()) {
                return null;
            }
            CorrectiveOutcomeGovernanceFacts.Status rollback = in.completed().rollbackValid()
                    ? CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
                    : CorrectiveOutcomeGovernanceFacts.Status.FAILED;
            CorrectiveOutcomeGovernanceFacts.Status recovery = recoveryVerified(in.measurement())
                    ? CorrectiveOutcomeGovernanceFacts.Status.VERIFIED
                    : CorrectiveOutcomeGovernanceFacts.Status.FAILED;
            CorrectiveOutcomeGovernanceFacts governance =
                    CorrectiveOutcomeGovernanceFacts.capture(
                            parent.parent().candidate().candidateId(),
                            parent.parent().strategySpec().identity().value(),
                            CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED,
                            parent.quarantineRequestIdentity(), child, in.causal(), evidence, currentCausal,
                            rollback, recovery, CorrectiveOutcomeGovernanceFacts.Scope.CONTEXT_EXACT,
                            in.causal().environmentFingerprintHash(), coherent, coherent,
                            in.causal().serverSessionId(), capture.serverSessionId(), reload,
                            capture.reloadEpoch());
            var governanceResult =
                    governancePolicy.evaluate(governance, in.causal());
            CorrectiveRepairReadinessFacts readiness =
                    CorrectiveRepairReadinessFacts.capture(
                            governance, governanceResult, evidence);
            var readinessResult = readinessPolicy.evaluate(readiness);
            if (readinessResult.decision()
                    != CorrectiveRepairReadinessPolicy.Decision.READY_FOR_PROMOTION_REVIEW) {
                return null;
            }
            // Record equality against the observe-time values: if evidence, session, reload or
            // sources changed so that any fact differs, the capture is refused.
            if (suppliedGovernance != null && !suppliedGovernance.equals(governance)) {
                return null;
            }
            if (suppliedGovernanceResult != null
                    && !suppliedGovernanceResult.equals(governanceResult)) {
                return null;
            }
            if (suppliedReadiness != null && !suppliedReadiness.equals(readiness)) {
                return null;
            }
            if (suppliedReadinessResult != null
                    && !suppliedReadinessResult.equals(readinessResult)) {
                return null;
            }

            // A repair is reviewed only against a diagnosis of the parent's regression with
            // SUFFICIENT confidence; without one, promotion has no capture.
            RegressionDiagnosis diagnosis =
                    recoverRepairDiagnosis(refreshCapabilities, parent, child);
            if (diagnosis == null
                    || diagnosis.confidence()
                    != RegressionDiagnosis.Confidence.SUFFICIENT) {
                return null;
            }

            // The event-log hash read here becomes both the lifecycle identity in the facts and
            // the base the commit boundary receives.
            CandidateDispositionEventStore.StrictReadResult eventState = in.events().inspectStrict();
            String lifecycleIdentity = eventState.sha256();
            String causalState = childCausalStateIdentity(evidence);
            String contextState = contextStateIdentity(child, capture);
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain candidateSide =
                    CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(child.runtimeSide());
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain currentSide =
                    capture.current().environment() == null
                            ? CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
                            : CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(
                                    capture.current().environment().side());
            // Both sides must be known and equal; UNKNOWN on either side returns null.
            if (candidateSide == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
                    || currentSide == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
                    || candidateSide != currentSide) {
                return null;
            }
            String binding = child.strategySpec().binding().state().name();
            boolean contextExact = child.canonicalRuntimeContext().equals(
                    capture.current().canonicalIdentity());
            String applicability = contextExact && "BOUND".equals(binding)
                    ? "COMPATIBLE" : "MISMATCH";
            boolean ownership = evidence.stream().allMatch(record ->
                    record.candidateId().equals(child.candidate().candidateId()));
            // Here the lineage only has to include the parent's spec; supersession later requires
            // it to be the single parent.
            boolean lineage = child.strategySpec().lineage()
                    .parentSpecIdentities()
                    .contains(parent.parent().strategySpec().identity().value());
            // heterogeneous is true when readiness counted more than one context identity.
            boolean heterogeneous = readiness.contextIdentities().size() > 1;
            // Several pairs of arguments receive the same value twice, each taken from this one
            // capture.
            CorrectiveChildPromotionReviewFacts.CurrentState reviewCurrent =
                    new CorrectiveChildPromotionReviewFacts.CurrentState(
                            CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE,
                            CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED,
                            applicability, binding, candidateSide, currentSide, candidateSide,
                            child.strategySpec().identity().value(),
                            GeneratedCandidateSemanticFingerprint.of(child.strategySpec()),
                            causalState, causalState, contextState, contextState,
                            rollback, recovery, readiness.identity(),
                            readinessResult.decisionIdentity(),
                            governance.identity(), governanceResult.decisionIdentity(),
                            readiness.negativeCount(), readiness.inconclusiveCount(),
                            readiness.conflict(), readiness.uncertainty(),
                            ownership, lineage,
                            governance.scope()
                                    != CorrectiveOutcomeGovernanceFacts.Scope.UNREPRESENTABLE,
                            heterogeneous,
                            readiness.correctness(), readiness.safety(), lifecycleIdentity,
                            lifecycleIdentity, capture.registry().health().status(),
                            capture.registry().health().chainHead(),
                            capture.registry().health().chainHead(), child.registrationIdentity(),
                            coherent, coherent, capture.serverSessionId(),
                            capture.serverSessionId(), capture.reloadEpoch(),
                            capture.reloadEpoch());
            CorrectiveChildPromotionReviewFacts review =
                    CorrectiveChildPromotionReviewFacts.capture(
                            readiness, readinessResult, governance, child, evidence,
                            diagnosis.regressionEvidence(), diagnosis.identity(), reviewCurrent);
            var reviewResult = new CorrectiveChildPromotionReviewPreflight().evaluate(review);
            if (reviewResult.decision()
                    != CorrectiveChildPromotionReviewPolicy.Decision.ELIGIBLE_FOR_PRODUCTIVE_PROMOTION_GATE) {
                return null;
            }

            // The authority evidence identity is derived from the review facts alone, while the
            // authority state repeats the current registry, lifecycle, causal and context
            // identities.
            String authorityEvidence = CorrectiveChildPromotionAuthorityFacts.evidenceIdentity(review);
            CorrectiveChildPromotionAuthorityFacts.CurrentState authorityCurrent =
                    new CorrectiveChildPromotionAuthorityFacts.CurrentState(
                            review.identity(), child.candidate().candidateId(),
                            CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE,
                            CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED,
                            authorityEvidence,
                            readiness.negativeCount(), readiness.conflict(), readiness.uncertainty(),
                            reviewResult.scope(), child.strategySpec().identity().value(),
                            GeneratedCandidateSemanticFingerprint.of(child.strategySpec()),
                            capture.registry().health().status(),
                            capture.registry().health().chainHead(), child.registrationIdentity(),
                            lifecycleIdentity, causalState, contextState,
                            readiness.identity(), readinessResult.decisionIdentity(),
                            governance.identity(), governanceResult.decisionIdentity(),
                            readiness.correctness(), readiness.safety(),
                            rollback, recovery, binding, applicability, coherent,
                            capture.serverSessionId(), capture.reloadEpoch());
            CorrectiveChildPromotionAuthorityFacts authority =
                    CorrectiveChildPromotionAuthorityFacts.capture(review, reviewResult, authorityCurrent);
            return CorrectiveChildPromotionCommitBoundary.Capture.create(authority, lifecycleIdentity);
        } catch (IOException | RuntimeException failure) {
            return null;
        }
    }

    /**
     * Reconstructs why the parent was quarantined, using the self-healing provenance store next to
     * the causal ledger and the parent's own ledger records. Returns null unless every recorded
     * primary evidence record is found and at least one contributing regression and one
     * contributing improvement exist.
     */
    private RegressionDiagnosis recoverRepairDiagnosis(
            ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityResult refreshCapabilities,
            ParentBinding parent,
            GeneratedCandidateRegistration child) {
        if (refreshCapabilities == null
                || refreshCapabilities.status()
                != ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityStatus
                .REFRESH_CAPABILITIES_AVAILABLE
                || refreshCapabilities.capabilities() == null
                || parent == null || parent.quarantineEvent() == null
                || parent.quarantineEvent()
                .autonomousTrustedStrategyQuarantineProvenance() == null) {
            return null;
        }
        try {
            Path ledgerPath = refreshCapabilities.capabilities().causalLedgerPath();
            // The provenance store is a sibling file of the causal ledger and must report READY
            // before any entry is trusted.
            SelfHealingDurableProvenanceStore.Snapshot snapshot =
                    new SelfHealingDurableProvenanceStore(
                            ledgerPath.resolveSibling("self-healing-durable-provenance.jsonl"))
                            .snapshot();
            if (snapshot.health()
                    != SelfHealingDurableProvenanceStore.Health.READY) {
                return null;
            }
            SelfHealingDurableProvenanceStore.Provenance provenance =
                    snapshot.entries().get(parent.parent().candidate().candidateId().value());
            // The parent's provenance entry must have known binding and environmental presence and
            // must match the parent's quarantine request, context, side and adapter source.
            if (provenance == null
                    || provenance.bindingPresence()
                    != SelfHealingDurableProvenanceStore.Presence.KNOWN
                    || provenance.environmentalPresence()
                    != SelfHealingDurableProvenanceStore.Presence.KNOWN
                    || !provenance.quarantineIdentity()
                    .equals(parent.quarantineRequestIdentity())
                    || !provenance.contextIdentity()
                    .equals(parent.parent().canonicalRuntimeContext())
                    || !provenance.runtimeSide()
                    .equals(parent.parent().runtimeSide())
                    || !provenance.sourceIdentity()
                    .equals(parent.parent().adapterSourceIdentity())) {
                return null;
            }
            ArrayList<CausalLearningRecord> selected = new ArrayList<>();
            // Selects the parent records whose hash is listed as primary evidence. The selected
            // count must then equal the listed count, so with three listed identities and only two
            // found, the diagnosis is refused.
            new CandidateKnowledgeLedgerReader().scan(ledgerPath, candidateRecord -> {
                if (!candidateRecord.candidateId()
                        .equals(parent.parent().candidate().candidateId())) {
                    return;
                }
                String identity = new CausalLearningRecordCodec().recordHash(candidateRecord);
                if (provenance.primaryCausalEvidenceIdentities().contains(identity)) {
                    selected.add(candidateRecord);
                }
            });
            if (selected.size() != provenance.primaryCausalEvidenceIdentities().size()) {
                return null;
            }
            // The regression is the lowest-hash contributing REGRESSED record, which makes the
            // choice independent of ledger order; firstGood is picked the same way among IMPROVED
            // records and supplies the environment fingerprint.
            CausalLearningRecord regression = selected.stream()
                    .filter(candidateRecord -> candidateRecord.contributesCausalLearning()
                            && candidateRecord.performanceVerdict()
                            == PerformanceVerdict.REGRESSED)
                    .min(Comparator.comparing(candidateRecord ->
                            new CausalLearningRecordCodec().recordHash(candidateRecord)))
                    .orElse(null);
            List<CausalLearningRecord> good = selected.stream()
                    .filter(candidateRecord -> candidateRecord.contributesCausalLearning()
                            && candidateRecord.performanceVerdict()
                            == PerformanceVerdict.IMPROVED)
                    .toList();
            if (regression == null || good.isEmpty()) {
                return null;
            }
            SortedSet<String> goodIds = new TreeSet<>();
            for (CausalLearningRecord record : good) {
                goodIds.add(new CausalLearningRecordCodec().recordHash(record));
            }
            CausalLearningRecord firstGood = good.stream()
                    .min(Comparator.comparing(candidateRecord ->
                            new CausalLearningRecordCodec().recordHash(candidateRecord)))
                    .orElseThrow();
            AutonomousTrustedStrategyQuarantineProvenance quarantine =
                    parent.quarantineEvent()
                            .autonomousTrustedStrategyQuarantineProvenance();
            // Correctness is PRESERVED only when the quarantine recorded PASS; any other value
            // maps to VIOLATED.
            String correctness = "PASS".equals(quarantine.correctnessState())
                    ? "PRESERVED" : "VIOLATED";
            // The diagnosis is created with SUFFICIENT confidence, but the lineage check after it
            // still returns null when the child does not descend from this parent's spec.
            RegressionDiagnosis diagnosis = RegressionDiagnosis.create(
                    parent.parent().candidate().candidateId(),
                    parent.parent().strategySpec().identity().value(),
                    goodIds,
                    new CausalLearningRecordCodec().recordHash(regression),
                    provenance.contextIdentity(),
                    firstGood.environmentFingerprintHash(),
                    provenance.environmentalDelta(),
                    regression.performanceDiagnostic(),
                    correctness,
                    RegressionDiagnosis.Confidence.SUFFICIENT);
            if (!child.strategySpec().lineage().parentSpecIdentities()
                    .contains(parent.parent().strategySpec().identity().value())) {
                return null;
            }
            return diagnosis;
        } catch (IOException | RuntimeException failure) {
            return null;
        }
    }

    /**
     * Like the authority evidence set, this uses sorted unique record hashes, but with canonical
     * key encoding and a different prefix, so the two identities differ even for the same records.
     */
    private static String childCausalStateIdentity(List<CausalLearningRecord> evidence) {
        TreeSet<String> identities = new TreeSet<>();
        CausalLearningRecordCodec codec = new CausalLearningRecordCodec();
        for (CausalLearningRecord record : evidence) {
            identities.add(codec.recordHash(record));
        }
        StringBuilder canonical = new StringBuilder("natural-corrective-child-causal-state-v1|");
        for (String identity : identities) {
            ContractValues.appendCanonical(canonical, "evidence", identity);
        }
        return "sha256:" + ContractValues.sha256(canonical.toString());
    }

    /**
     * Hashes child context, current context, environment fingerprint, target descriptor, side,
     * session and reload, so a change in any of them gives a new identity. Returns an empty string
     * when the capture lacks current, environment or target.
     */
    private static String contextStateIdentity(
            GeneratedCandidateRegistration child,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
        if (child == null || capture == null || capture.current() == null
                || capture.current().environment() == null
                || capture.current().target() == null) {
            return "";
        }
        StringBuilder canonical = new StringBuilder("natural-corrective-context-state-v1|");
        ContractValues.appendCanonical(canonical, "childContext", child.canonicalRuntimeContext());
        ContractValues.appendCanonical(canonical, "currentContext",
                capture.current().canonicalIdentity());
        ContractValues.appendCanonical(canonical, "environment",
                capture.current().environment().fingerprintHash());
        ContractValues.appendCanonical(canonical, "target",
                capture.current().target().descriptorHash());
        ContractValues.appendCanonical(canonical, "side", child.runtimeSide());
        ContractValues.appendCanonical(canonical, "session",
                Long.toString(capture.serverSessionId()));
        ContractValues.appendCanonical(canonical, "reload",
                Long.toString(capture.reloadEpoch()));
        return "sha256:" + ContractValues.sha256(canonical.toString());
    }

    /**
     * Pins taken from the initial capture: the exact child registration, the causal record hash,
     * the session id and the reload epoch. sameRuntime compares every later capture with these.
     */
    private record Prepared(
            GeneratedCandidateRegistration child,
            String causalIdentity,
            long sessionId,
            long reloadEpoch) {
    }

    /**
     * Parent registration, quarantine request identity, binding identity and quarantine event. The
     * binding identity hashes the parent registration, the request and the child registration, so
     * it changes if any of them does.
     */
    private record ParentBinding(
            GeneratedCandidateRegistration parent,
            String quarantineRequestIdentity,
            String identity,
            CandidateDispositionEvent quarantineEvent) {
    }

    /**
     * Accepts the completed result only when all four inputs name the same experiment and causal
     * hash and the verdict fields agree with the causal record. It then finds the child by the
     * causal record's candidate id and checks it against the execution snapshot. Returns null for
     * any mismatch, an unready registry, or a child without a parent spec.
     */
    private static Prepared prepare(
            ExperimentCoordinator.CompletedRuntimeExperiment completed,
            ExperimentCoordinator.CompletedRuntimeMeasurement measurement,
            CausalLearningRecord causal,
            GeneratedCandidateExperimentalExecutionBoundary.Snapshot execution,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
        if (completed == null || measurement == null || causal == null || execution == null
                || capture == null
                || capture.registry().health().status() != GeneratedCandidateRegistry.Status.READY) {
            return null;
        }
        final String causalIdentity;
        // A causal record that cannot be hashed is treated as not a corrective result rather than
        // as an error.
        try {
            causalIdentity = new CausalLearningRecordCodec().recordHash(causal);
        } catch (RuntimeException invalid) {
            return null;
        }
        if (!completed.experimentId().equals(measurement.experimentId())
                || !completed.experimentId().equals(causal.experimentId().value())
                || !completed.experimentId().equals(execution.experimentId())
                || !completed.causalRecordIdentity().equals(causalIdentity)
                || !measurement.causalRecordIdentity().equals(causalIdentity)
                || !execution.causalRecordIdentity().equals(causalIdentity)
                || completed.verdict() != causal.experimentVerdict()
                || completed.learningEligibility() != causal.learningEligibility()
                || completed.performance() != causal.performanceVerdict()
                || completed.safety() != causal.safetyVerdict()
                || completed.semantics() != causal.semanticVerdict()
                || completed.comparability() != causal.comparabilityVerdict()
                || completed.evidenceQuality() != causal.evidenceQuality()
                || measurement.verdict() != causal.experimentVerdict()
                || measurement.learningEligibility() != causal.learningEligibility()) {
            return null;
        }
        GeneratedCandidateRegistration child = capture.registry().registrations()
                .get(causal.candidateId().value());
        // Execution provenance must name the same experiment and match the registration, and the
        // child's context must be the current one. An empty lineage marks a candidate that is not
        // a corrective child.
        if (child == null
                || !child.candidate().candidateId().value().equals(execution.candidateId())
                || !child.registrationIdentity().equals(execution.registrationIdentity())
                || !child.strategySpec().identity().value()
                .equals(execution.strategySpecIdentity())
                || execution.executionProvenance() == null
                || !execution.executionProvenance().experimentId()
                .equals(completed.experimentId())
                || !execution.executionProvenance().matches(child)
                || !child.canonicalRuntimeContext()
                .equals(capture.current().canonicalIdentity())
                || child.strategySpec().lineage().parentSpecIdentities().isEmpty()) {
            return null;
        }
        return new Prepared(child, causalIdentity, capture.serverSessionId(), capture.reloadEpoch());
    }

    /**
     * Finds the single registration whose spec appears in the child's lineage and requires
     * matching context, side and adapter source. The parent must also have a QUARANTINED lifecycle
     * entry and a trusted-strategy quarantine event among that entry's disposition events. Returns
     * null for zero or several parents, a coherent view that is not ready or is stale, or an
     * unreadable event log.
     */
    private static ParentBinding resolveParent(
            GeneratedCandidateRegistration child,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture,
            CandidateDispositionEventStore events) {
        if (child == null || capture == null || capture.coherent() == null
                || !capture.coherent().ready() || capture.coherent().stale()) {
            return null;
        }
        Set<String> parentSpecs = child.strategySpec().lineage().parentSpecIdentities();
        ArrayList<GeneratedCandidateRegistration> parents = new ArrayList<>();
        for (GeneratedCandidateRegistration registration : capture.registry().registrations().values()) {
            if (parentSpecs.contains(registration.strategySpec().identity().value())) {
                parents.add(registration);
            }
        }
        // Zero matches and several matches are both refused; for example, when two parent specs
        // are both registered, no binding is made.
        if (parents.size() != 1) {
            return null;
        }
        GeneratedCandidateRegistration parent = parents.get(0);
        if (!child.canonicalRuntimeContext().equals(parent.canonicalRuntimeContext())
                || !child.runtimeSide().equals(parent.runtimeSide())
                || !child.adapterSourceIdentity().equals(parent.adapterSourceIdentity())) {
            return null;
        }
        CandidateLifecycleMaterializedSnapshot.CandidateEntry life =
                capture.coherent().lifecycle().candidates().get(parent.candidate().candidateId().value());
        if (life == null
                || life.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return null;
        }
        HashSet<String> currentIds = new HashSet<>(life.dispositionEventIds());
        CandidateDispositionEvent quarantine = null;
        try {
            // Scans all strict events and keeps the last match, so when several quarantine events
            // qualify, the latest in log order is used.
            for (CandidateDispositionEvent event : events.inspectStrict().events()) {
                if (event.candidateId().equals(parent.candidate().candidateId())
                        && currentIds.contains(event.eventId())
                        && event.eventType()
                        == CandidateDispositionEvent.EventType
                        .AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE
                        && event.autonomousTrustedStrategyQuarantineProvenance() != null) {
                    quarantine = event;
                }
            }
        } catch (IOException | RuntimeException failure) {
            return null;
        }
        if (quarantine == null) {
            return null;
        }
        String request = quarantine.autonomousTrustedStrategyQuarantineProvenance().requestIdentity();
        // The quarantine request identity must equal the event's own id, which is how later stages
        // find this event again.
        if (!request.equals(quarantine.eventId())) {
            return null;
        }
        String identity = "sha256:" + ContractValues.sha256(parent.registrationIdentity()
                + "|" + request + "|" + child.registrationIdentity());
        return new ParentBinding(parent, request, identity, quarantine);
    }

    /**
     * True only when the capture is ready, the registry is READY, session and reload equal the
     * pins, the durable child registration equals the pinned one, and the child's context is still
     * the current one.
     */
    private static boolean sameRuntime(
            Prepared prepared,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
        if (prepared == null || current == null || !current.ready()
                || current.registry().health().status() != GeneratedCandidateRegistry.Status.READY
                || current.serverSessionId() != prepared.sessionId()
                || current.reloadEpoch() != prepared.reloadEpoch()) {
            return false;
        }
        GeneratedCandidateRegistration durable = current.registry().registrations()
                .get(prepared.child().candidate().candidateId().value());
        return durable != null && durable.equals(prepared.child())
                && prepared.child().canonicalRuntimeContext()
                .equals(current.current().canonicalIdentity());
    }

    /**
     * Reads the child's ledger records through the same scan used for any candidate.
     */
    private static List<CausalLearningRecord> readChildEvidence(
            ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityResult capabilities,
            CandidateId child) throws IOException {
        return readCandidateEvidence(capabilities, child);
    }

    /**
     * Scans the causal ledger for one candidate's records in ledger order and returns an
     * unmodifiable copy; an empty ledger gives an empty list. Unavailable capabilities raise
     * IOException, so callers handle them like a read failure.
     */
    private static List<CausalLearningRecord> readCandidateEvidence(
            ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityResult capabilities,
            CandidateId candidate) throws IOException {
        if (capabilities == null
                || capabilities.status()
                != ExperimentCoordinator.CandidateKnowledgeRefreshCapabilityStatus
                .REFRESH_CAPABILITIES_AVAILABLE
                || capabilities.capabilities() == null) {
            throw new IOException("causal ledger capability unavailable");
        }
        ArrayList<CausalLearningRecord> evidence = new ArrayList<>();
        new CandidateKnowledgeLedgerReader().scan(
                capabilities.capabilities().causalLedgerPath(), record -> {
                    if (record.candidateId().equals(candidate)) {
                        evidence.add(record);
                    }
                });
        return List.copyOf(evidence);
    }

    /**
     * Derives one reload epoch from the pre, treatment and recovery windows. Each window needs
     * start and end markers with the same epoch, and all three windows must agree. Epochs 5/5,
     * 5/5, 5/6 give -1; 5/5 in all three give 5.
     */
    private static long completedReload(ExperimentCoordinator.CompletedRuntimeMeasurement measurement) {
        if (measurement == null) {
            return -1L;
        }
        Long value = null;
        for (MeasurementWindow window : new MeasurementWindow[] {
                measurement.pre(), measurement.treatment(), measurement.recovery()
        }) {
            WindowContextMarker start = window.summary().startContext().orElse(null);
            WindowContextMarker end = window.summary().endContext().orElse(null);
            if (start == null || end == null || start.reloadEpoch() != end.reloadEpoch()) {
                return -1L;
            }
            if (value == null) {
                value = start.reloadEpoch();
            } else if (value != start.reloadEpoch()) {
                return -1L;
            }
        }
        return value == null ? -1L : value;
    }

    /**
     * Recovery counts as verified only when its window lasted longer than zero, took at least one
     * sample and one valid sample, and kept the lifecycle active throughout.
     */
    private static boolean recoveryVerified(ExperimentCoordinator.CompletedRuntimeMeasurement measurement) {
        if (measurement == null || measurement.recovery() == null) {
            return false;
        }
        WindowSummary summary = measurement.recovery().summary();
        return summary.durationNs() > 0L && summary.sampleCount() > 0
                && summary.validSampleCount() > 0 && summary.activeLifecycleThroughout();
    }

    /**
     * Exits before any child is pinned produce results with empty identities and zero counts.
     */
    private static Result noAction(String detail) {
        return new Result(Status.NO_CORRECTIVE_ACTION, "", "", "", "", "",
                "", "", "", "", 0, 0, 0, 0, 0, false, false, false, false, false, detail);
    }

    private static Result deferred(String detail) {
        return new Result(Status.DEFERRED, "", "", "", "", "",
                "", "", "", "", 0, 0, 0, 0, 0, false, false, false, false, false, detail);
    }

    /**
     * Keeps the knowledge-write flag when the earlier refresh reached KNOWLEDGE_READY, because
     * that write has already happened.
     */
    private static Result deferred(Prepared prepared, ParentBinding parent,
            GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge, String detail) {
        return base(Status.DEFERRED, prepared, parent, knowledge, "", "", 0, 0, 0, 0, 0,
                knowledge != null && knowledge.status()
                        == GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.KNOWLEDGE_READY,
                false, detail);
    }

    /**
     * Stale results pass neither parent nor knowledge result, so parent id, knowledge status and
     * experiment id stay empty and the knowledge-write flag is false.
     */
    private static Result stale(Prepared prepared, String detail) {
        return base(Status.STALE_DISCARDED, prepared, null, null, "", "", 0, 0, 0, 0, 0,
                false, false, detail);
    }

    /**
     * Health results carry the parent when it is known, but they pass no knowledge result and
     * report no writes.
     */
    private static Result health(Prepared prepared, ParentBinding parent, String detail) {
        return base(Status.HEALTH_FAILURE, prepared, parent, null, "", "", 0, 0, 0, 0, 0,
                false, false, detail);
    }

    /**
     * Blocked results keep the knowledge-write flag in the same way as the deferred variant.
     */
    private static Result blocked(Prepared prepared, ParentBinding parent,
            GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge, String detail) {
        return base(Status.BLOCKED, prepared, parent, knowledge, "", "", 0, 0, 0, 0, 0,
                knowledge != null && knowledge.status()
                        == GeneratedCausalResultCandidateKnowledgeRefreshBridge.Status.KNOWLEDGE_READY,
                false, detail);
    }

    /**
     * Fills optional fields from whichever of prepared, parent and knowledge are present. The
     * experiment id comes from the knowledge result, so it is empty when none is passed, and the
     * lifecycle status is always empty.
     */
    private static Result base(Status status, Prepared prepared, ParentBinding parent,
            GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
            String governance, String readiness,
            int experiments, int eligible, int positive, int negative, int inconclusive,
            boolean knowledgeWrite, boolean lifecycleWrite, String detail) {
        return new Result(status,
                parent == null ? "" : parent.parent().candidate().candidateId().value(),
                prepared == null ? "" : prepared.child().candidate().candidateId().value(),
                prepared == null || prepared.child() == null ? "" : knowledge == null ? "" : knowledge.experimentId(),
                prepared == null ? "" : prepared.causalIdentity(),
                parent == null ? "" : parent.quarantineRequestIdentity(),
                knowledge == null ? "" : knowledge.status().name(),
                "", governance, readiness, experiments, eligible, positive,
                negative, inconclusive, knowledgeWrite, lifecycleWrite, false, false, false, detail);
    }
}
