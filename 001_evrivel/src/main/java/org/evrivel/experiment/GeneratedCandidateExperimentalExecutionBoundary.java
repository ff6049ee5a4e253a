/*
 * Sits between a captured ARM reservation and an experiment START, re-deriving every admission
 * decision from fresh captures before anything reaches a start sink. observeArmed records one
 * provenance token. evaluate checks that token against the current capture, recaptures, and checks
 * it again. Both passes must yield the same prepared identity before evaluate acquires the global
 * coordination gate, builds and checks the experiment context, and routes the start request to a
 * parameter, generated-physical or default sink chosen by two execution authorities. A failed
 * check consumes and clears the token and calls release on the gate; the stale and restart paths
 * also run the cancel callback. preflight runs the same checks without touching that state, and
 * observeRuntime folds runtime progress into the last result after a START; every public method is
 * synchronized, so armed, consumed, the counters and last change together.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * The generated-experiment executor edge. It accepts an ARM provenance,
 * recaptures immediately before START,
 * repeats deterministic source discovery/selection/admission,
 * rebuilds the frozen context from scratch, and only then starts;
 * otherwise it safely disarms.
 */
public final class GeneratedCandidateExperimentalExecutionBoundary {
    /**
     * Outcomes carried by Result: PREFLIGHT_READY comes from observeArmed or a passing preflight,
     * STARTED only from a sink that reports started, STALE_DISARMED and BLOCKED_RESTART_REQUIRED
     * from failed revalidation, and the rest from sink or authority outcomes and caught
     * throwables.
     */
    public enum Status {
        NO_ARM, PREFLIGHT_READY, STARTED, COMPLETED, STALE_DISARMED, EXECUTOR_UNAVAILABLE,
        BLOCKED_RESTART_REQUIRED, START_REJECTED, FAILED_SAFE
    }

    /**
     * Builds the frozen context for an experiment id and candidate; both evaluate and preflight
     * reject a context whose candidate id, target key or group key disagrees with the token and
     * the catalog entry.
     */
    @FunctionalInterface public interface ContextFactory {
        ExperimentContext create(String experimentId, CandidateSpec candidate);
    }
    /**
     * Default sink, reached only when the parameter authority reports NOT_PARAMETER_REFINEMENT and
     * the generated-physical authority reports NOT_GENERAL_GENERATED_DRIVER.
     */
    @FunctionalInterface public interface StartSink {
        ExperimentCoordinator.AutonomousStartResult start(ExperimentCoordinator.AutonomousStartRequest request,
                                 ExperimentContext context, DeterministicExperimentSources sources, DeterministicExperimentConfig config,
                                 Path journal);
    }
    /**
     * Sink for candidates the parameter-refinement authority marks AUTHORIZED; it also receives
     * the capability returned by that authorization.
     */
    @FunctionalInterface public interface ParameterStartSink {
        ExperimentCoordinator.AutonomousStartResult start(
                FbbParameterRefinementExecutionAuthority.Capability capability,
                ExperimentCoordinator.AutonomousStartRequest request,
                ExperimentContext context, DeterministicExperimentSources sources,
                DeterministicExperimentConfig config, Path journal);
    }
    /**
     * Sink for candidates the generated-physical authority marks AUTHORIZED, passed the capability
     * that authorization returned.
     */
    @FunctionalInterface public interface GeneratedPhysicalStartSink {
        ExperimentCoordinator.AutonomousStartResult start(
                GeneratedPhysicalCapabilityExecutionAuthority.Capability capability,
                ExperimentCoordinator.AutonomousStartRequest request,
                ExperimentContext context, DeterministicExperimentSources sources,
                DeterministicExperimentConfig config, Path journal);
    }

    /**
     * Per-call inputs for evaluate: recapture is called once and runtimeBindingIdentity twice per
     * evaluation, and physicalDriverDescriptors only when the parameter authority declines the
     * candidate. The parameter and generated-physical sinks may be null; evaluate then reports
     * EXECUTOR_UNAVAILABLE when the matching authority authorizes.
     */
    public record Inputs(
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            Supplier<String> runtimeBindingIdentity,
            GeneratedCandidateArmBoundary.SeedRevalidator seedRevalidator,
            ContextFactory contextFactory, DeterministicExperimentSources sources,
            DeterministicExperimentConfig config, Path journalPath, StartSink startSink,
            ParameterStartSink parameterStartSink,
            GeneratedPhysicalStartSink generatedPhysicalStartSink,
            Supplier<SortedMap<String, PhysicalInterventionDriver.Descriptor>>
                    physicalDriverDescriptors,
            Runnable cancel) {
        /**
         * Null-checks every component except the two optional sinks, so a null there is only
         * detected at dispatch time in evaluate.
         */
        public Inputs {
            Objects.requireNonNull(current, "current");
            Objects.requireNonNull(recapture, "recapture");
            Objects.requireNonNull(runtimeBindingIdentity, "runtimeBindingIdentity");
            Objects.requireNonNull(seedRevalidator, "seedRevalidator");
            Objects.requireNonNull(contextFactory, "contextFactory");
            Objects.requireNonNull(sources, "sources");
            Objects.requireNonNull(config, "config");
            Objects.requireNonNull(journalPath, "journalPath");
            Objects.requireNonNull(startSink, "startSink");
            Objects.requireNonNull(physicalDriverDescriptors,
                    "physicalDriverDescriptors");
            Objects.requireNonNull(cancel, "cancel");
        }

        /**
         * Leaves both specialised sinks null and supplies an empty descriptor map, so any
         * candidate the parameter authority, or the generated-physical authority for that empty
         * map, authorizes ends as EXECUTOR_UNAVAILABLE.
         */
        public Inputs(
                GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
                Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture>
                        recapture, Supplier<String> runtimeBindingIdentity,
                GeneratedCandidateArmBoundary.SeedRevalidator seedRevalidator,
                ContextFactory contextFactory,
                DeterministicExperimentSources sources,
                DeterministicExperimentConfig config, Path journalPath,
                StartSink startSink, Runnable cancel) {
            this(current, recapture, runtimeBindingIdentity, seedRevalidator,
                    contextFactory, sources, config, journalPath, startSink,
                    null, null, TreeMap::new, cancel);
        }

        /**
         * Same as the shorter constructor but with a parameter sink; the generated-physical sink
         * stays null.
         */
        public Inputs(
                GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
                Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture>
                        recapture, Supplier<String> runtimeBindingIdentity,
                GeneratedCandidateArmBoundary.SeedRevalidator seedRevalidator,
                ContextFactory contextFactory,
                DeterministicExperimentSources sources,
                DeterministicExperimentConfig config, Path journalPath,
                StartSink startSink, ParameterStartSink parameterStartSink,
                Runnable cancel) {
            this(current, recapture, runtimeBindingIdentity, seedRevalidator,
                    contextFactory, sources, config, journalPath, startSink,
                    parameterStartSink, null, TreeMap::new, cancel);
        }
    }
    /**
     * Only what preflight needs: no sinks, sources, journal or cancel callback, because preflight
     * never starts or disarms.
     */
    public record PreflightInputs(
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            Supplier<String> runtimeBindingIdentity,
            GeneratedCandidateArmBoundary.SeedRevalidator seedRevalidator,
            ContextFactory contextFactory) {
        /**
         * Rejects any null component with a plain NullPointerException.
         */
        public PreflightInputs { Objects.requireNonNull(current); Objects.requireNonNull(recapture);
            Objects.requireNonNull(runtimeBindingIdentity); Objects.requireNonNull(seedRevalidator);
            Objects.requireNonNull(contextFactory); }
    }
    /**
     * One evaluation outcome plus the execution and evidence fields later updated by
     * observeRuntime; armIdentity holds the token's lease identity.
     */
    public record Result(Status status, String candidateId, String strategySpecIdentity,
                         String registrationIdentity, String armIdentity, String experimentId,
                         String executionPhase, int applyCount, int rollbackCount,
                         String rollbackStatus, boolean neutralVerified,
                         String measurementStatus, String causalRecordIdentity,
                         String causalResult, boolean evidencePersisted,
                         String lifecycleDisposition, boolean permanentApplied,
                         String detail) {
        /**
         * Every string component is normalised so null becomes an empty string, letting callers
         * compare fields without null checks.
         */
        public Result { Objects.requireNonNull(status, "status");
            candidateId = GeneratedCandidateExperimentalExecutionBoundary.text(candidateId);
            strategySpecIdentity = GeneratedCandidateExperimentalExecutionBoundary.text(strategySpecIdentity);
            registrationIdentity = GeneratedCandidateExperimentalExecutionBoundary.text(registrationIdentity);
            armIdentity = GeneratedCandidateExperimentalExecutionBoundary.text(armIdentity);
            experimentId = GeneratedCandidateExperimentalExecutionBoundary.text(experimentId);
            executionPhase = GeneratedCandidateExperimentalExecutionBoundary.text(executionPhase);
            rollbackStatus = GeneratedCandidateExperimentalExecutionBoundary.text(rollbackStatus);
            measurementStatus = GeneratedCandidateExperimentalExecutionBoundary.text(measurementStatus);
            causalRecordIdentity = GeneratedCandidateExperimentalExecutionBoundary.text(causalRecordIdentity);
            causalResult = GeneratedCandidateExperimentalExecutionBoundary.text(causalResult);
            lifecycleDisposition = GeneratedCandidateExperimentalExecutionBoundary.text(lifecycleDisposition);
            detail = GeneratedCandidateExperimentalExecutionBoundary.text(detail);
            // Each Result built in this class passes false here; a true value throws, so a
            // permanent application can never be recorded.
            if (permanentApplied) throw new IllegalArgumentException("generated experiment is never permanent"); }
    }
    /**
     * Read-only view for reporting: the monotonic counters plus the fields of the last Result,
     * with the ARM identity exposed only as a prefixed hash.
     */
    public record Snapshot(long armObservations, long startAttempts, long starts,
                           long staleDisarms, long executorRejections, long duplicateStarts,
                           String candidateId, String strategySpecIdentity,
                           String registrationIdentity, String armIdentityHash,
                           String experimentId, String executionPhase,
                           int applyCount, int rollbackCount, String rollbackStatus,
                           boolean neutralVerified, String measurementStatus,
                           String causalRecordIdentity, String causalResult,
                           boolean evidencePersisted, String lifecycleDisposition,
                           boolean permanentApplied,
                           GeneratedExecutionV2Provenance executionProvenance,
                           String detail) {}

    /**
     * Shared across calls; prepare asks it to re-evaluate the opportunity on every revalidation
     * pass.
     */
    private final GeneratedCandidateExperimentOpportunitySource opportunitySource =
            new GeneratedCandidateExperimentOpportunitySource();
    /**
     * Consulted first for every start request that passes revalidation.
     */
    private final FbbParameterRefinementExecutionAuthority
            parameterExecutionAuthority = new FbbParameterRefinementExecutionAuthority();
    /**
     * Consulted only when the parameter authority reports NOT_PARAMETER_REFINEMENT.
     */
    private final GeneratedPhysicalCapabilityExecutionAuthority
            generatedPhysicalExecutionAuthority =
            new GeneratedPhysicalCapabilityExecutionAuthority();
    /**
     * The live reservation token, or null when none was observed or after a disarm, rejection or
     * caught failure; after a successful START it stays set with consumed true.
     */
    private GeneratedCandidateArmBoundary.ReservationProvenance armed;
    /**
     * Becomes true once a start attempt begins or the token is disarmed, so later evaluate calls
     * only replay last; only observeArmed with a different provenance clears it.
     */
    private boolean consumed;
    /**
     * Set only on a successful START and only for schema-version-2 registrations; otherwise null.
     */
    private GeneratedExecutionV2Provenance executionProvenance;
    /**
     * Set when observeRuntime sees a completed experiment, after which runtime updates are ignored
     * until a new ARM is observed.
     */
    private boolean terminalized;
    /**
     * Counters are only incremented in this class, never reset, so a snapshot shows totals since
     * construction.
     */
    private long armObservations; private long startAttempts; private long starts;
    private long staleDisarms; private long executorRejections; private long duplicateStarts;
    /**
     * Starts as a NO_ARM result so snapshot has fields to read before any ARM arrives.
     */
    private Result last = empty(Status.NO_ARM, "no generated ARM observed");

    /**
     * Records a new ARM token and resets per-token state; a null provenance or one equal to the
     * current token is ignored, so re-observing the same token after a START cannot re-enable
     * starting. Once armed has been cleared by a disarm, an equal provenance is treated as new.
     */
    public synchronized void observeArmed(GeneratedCandidateArmBoundary.ReservationProvenance provenance) {
        if (provenance == null) return;
        if (armed != null && armed.equals(provenance)) return;
        // Resetting consumed and terminalized here makes the new token startable and lets
        // observeRuntime track its run.
        armed = provenance; consumed = false; terminalized = false;
        executionProvenance = null; armObservations++;
        // Strategy spec and registration identities stay blank until evaluate or preflight
        // resolves the registration.
        last = new Result(Status.PREFLIGHT_READY, provenance.candidateId(), "",
                "", provenance.leaseIdentity(), "", "ARMED", 0, 0, "NOT_STARTED", true,
                "NOT_STARTED", "", "", false, "GOVERNED", false,
                "generated ARM captured for final revalidation");
    }
    /**
     * Order matters: hot-runtime check, first revalidation, recapture, second revalidation with
     * identity comparison, gate acquisition, context check, then dispatch. Every outcome after the
     * consumed check except STARTED clears armed and calls release on the gate, so a rejected or
     * failed token cannot be retried.
     */
    public synchronized Result evaluate(Inputs inputs) {
        Objects.requireNonNull(inputs, "inputs");
        GeneratedCandidateArmBoundary.ReservationProvenance token = armed;
        if (token == null) return remember(empty(Status.NO_ARM, "no generated ARM observed"));
        // A token already consumed returns the previous result unchanged and only counts the
        // repeat.
        if (consumed) { duplicateStarts++; return last; }
        try {
            // Restart-blocked candidates are disarmed before any revalidation work is done.
            if (hotRuntimeBlocked(token, inputs.current())) return restartBlocked(inputs, token);
            // First pass against the capture supplied with the inputs; a null result means some
            // field no longer matches the token.
            Prepared prepared = prepare(token, inputs.current(), inputs.runtimeBindingIdentity().get(),
                    inputs.seedRevalidator());
            if (prepared == null) return stale(inputs, token, "FINAL_PRESTART_REVALIDATION_FAILED");
            // Recapturing after the first pass catches changes that happened while the first pass
            // ran.
            var fresh = inputs.recapture().get();
            if (hotRuntimeBlocked(token, fresh)) return restartBlocked(inputs, token);
            String freshRuntimeBinding = inputs.runtimeBindingIdentity().get();
            Prepared finalPrepared = prepare(token, fresh, freshRuntimeBinding, inputs.seedRevalidator());
            // Prepared identity hashes registration, opportunity, selection, admission request and
            // runtime binding, so a change in any of them between passes disarms the token.
            if (finalPrepared == null || !prepared.identity().equals(finalPrepared.identity()))
                return stale(inputs, token, "FINAL_RECAPTURE_CHANGED");
            // Acquire across the fresh recapture/final revalidation and physical START.
            OptimizationCoordinationRuntimeGate.Result coordination =
                    OptimizationCoordinationRuntimeGate.global().acquire(
                            finalPrepared.registration(), fresh.current(),
                            token.opportunityIdentity(), fresh.serverSessionId(),
                            fresh.reloadEpoch());
            // A refused grant disarms with the gate's status name appended, e.g.
            // PEER_COORDINATION_ followed by that name.
            if (!coordination.granted()) {
                return stale(inputs, token, "PEER_COORDINATION_" + coordination.status().name());
            }
            // For arm generation 7 the id is "generated-experiment-7-" plus the first 16
            // characters of the candidate id's SHA-256; preflight uses the same formula, so it
            // reports the id evaluate would use.
            String experimentId = "generated-experiment-" + token.armGeneration() + "-"
                    + ContractValues.sha256(token.candidateId()).substring(0, 16);
            // The context is built only after the gate is held, so a mismatch below goes through
            // stale, which calls release.
            ExperimentContext context = inputs.contextFactory()
                    .create(experimentId, finalPrepared.registration().candidate());
            // The context must name the token's candidate and the target and group keys of the
            // catalog entry found in the final pass.
            if (!context.candidate().candidateId().value().equals(token.candidateId())
                    || !context.target().targetKey().equals(
                    finalPrepared.entry().targetCompatibility().targetKey())
                    || !context.target().groupKey().equals(
                    finalPrepared.entry().targetCompatibility().groupKey()))
                return stale(inputs, token, "FROZEN_CONTEXT_MISMATCH");
            // Consumed is set before any sink call, so a sink that throws or declines still cannot
            // be retried with this token; startAttempts counts each evaluation that reaches this
            // point.
            consumed = true; startAttempts++;
            // Provenance is captured only for schema version 2 and is kept only if the START
            // succeeds.
            GeneratedExecutionV2Provenance provenance = finalPrepared.registration()
                    .schemaVersion() == 2
                    ? GeneratedExecutionV2Provenance.capture(
                    experimentId, finalPrepared.registration()) : null;
            // Most fields come from the token, which prepare has just checked against the fresh
            // capture; implementation key and physical vector come from the final registration.
            ExperimentCoordinator.AutonomousStartRequest startRequest =
                    new ExperimentCoordinator.AutonomousStartRequest(
                            token.admissionRequestIdentity(),
                            finalPrepared.registration().candidate().candidateId(),
                            token.leaseIdentity(),
                            token.armGeneration(),
                            token.coherentSourceIdentity(),
                            token.currentContextIdentity(),
                            token.serverSessionId(),
                            token.reloadEpoch(),
                            finalPrepared.registration().strategySpec().binding()
                                    .implementationKey(),
                            finalPrepared.registration().strategySpec().binding()
                                    .physicalVector());
            // Dispatch depends on this result: AUTHORIZED uses the parameter sink,
            // NOT_PARAMETER_REFINEMENT falls through to the generated-physical authority, and any
            // other status rejects.
            FbbParameterRefinementExecutionAuthority.Result parameterExecution =
                    parameterExecutionAuthority.authorize(
                            finalPrepared.registration(), finalPrepared.entry(), startRequest);
            ExperimentCoordinator.AutonomousStartResult started;
            // An AUTHORIZED parameter candidate cannot fall back to the default sink; without a
            // parameter sink it is rejected.
            if (parameterExecution.status()
                    == FbbParameterRefinementExecutionAuthority.Status.AUTHORIZED) {
                // Missing sink is reported as EXECUTOR_UNAVAILABLE with a fixed detail; consumed
                // stays true from above.
                if (inputs.parameterStartSink() == null) {
                    executorRejections++;
                    // Calls release on the gate before returning because no experiment will start
                    // to hold it.
                    OptimizationCoordinationRuntimeGate.global()
                            .release(token.candidateId());
                    armed = null;
                    return remember(new Result(Status.EXECUTOR_UNAVAILABLE,
                            token.candidateId(),
                            finalPrepared.registration().strategySpec().identity().value(),
                            finalPrepared.registration().registrationIdentity(),
                            token.leaseIdentity(), experimentId, "NOT_STARTED", 0, 0,
                            "NOT_REQUIRED", true, "NOT_STARTED", "", "", false,
                            "GOVERNED", false,
                            "parameter-refinement start boundary unavailable"));
                }
                // The capability from the authorization is passed through so the sink can act
                // under that grant.
                started = inputs.parameterStartSink().start(
                        parameterExecution.capability(), startRequest, context,
                        inputs.sources(), inputs.config(), inputs.journalPath());
            } else if (parameterExecution.status()
                    != FbbParameterRefinementExecutionAuthority.Status
                    .NOT_PARAMETER_REFINEMENT) {
                // Any other authority status rejects with the authority's own detail text.
                executorRejections++;
                OptimizationCoordinationRuntimeGate.global()
                        .release(token.candidateId());
                armed = null;
                return remember(new Result(Status.EXECUTOR_UNAVAILABLE,
                        token.candidateId(),
                        finalPrepared.registration().strategySpec().identity().value(),
                        finalPrepared.registration().registrationIdentity(),
                        token.leaseIdentity(), experimentId, "NOT_STARTED", 0, 0,
                        "NOT_REQUIRED", true, "NOT_STARTED", "", "", false,
                        "GOVERNED", false, parameterExecution.detail()));
            } else {
                // Descriptors are fetched here, at the moment of authorization, from the supplier
                // in the inputs.
                GeneratedPhysicalCapabilityExecutionAuthority.Result generatedPhysical =
                        generatedPhysicalExecutionAuthority.authorize(
                                finalPrepared.registration(), finalPrepared.entry(),
                                startRequest, inputs.physicalDriverDescriptors().get());
                // Same three-way split as the parameter authority: AUTHORIZED,
                // NOT_GENERAL_GENERATED_DRIVER or rejection.
                if (generatedPhysical.status()
                        == GeneratedPhysicalCapabilityExecutionAuthority.Status.AUTHORIZED) {
                    // Without a generated-physical sink an authorized candidate is rejected
                    // instead of using the default sink.
                    if (inputs.generatedPhysicalStartSink() == null) {
                        executorRejections++;
                        OptimizationCoordinationRuntimeGate.global()
                                .release(token.candidateId());
                        armed = null;
                        return remember(new Result(Status.EXECUTOR_UNAVAILABLE,
                                token.candidateId(),
                                finalPrepared.registration().strategySpec().identity().value(),
                                finalPrepared.registration().registrationIdentity(),
                                token.leaseIdentity(), experimentId, "NOT_STARTED", 0, 0,
                                "NOT_REQUIRED", true, "NOT_STARTED", "", "", false,
                                "GOVERNED", false,
                                "generated physical START boundary unavailable"));
                    }
                    // The generated-physical capability is handed to the sink together with the
                    // shared request and context.
                    started = inputs.generatedPhysicalStartSink().start(
                            generatedPhysical.capability(), startRequest, context,
                            inputs.sources(), inputs.config(), inputs.journalPath());
                } else if (generatedPhysical.status()
                        != GeneratedPhysicalCapabilityExecutionAuthority.Status
                        .NOT_GENERAL_GENERATED_DRIVER) {
                    // Authority statuses other than AUTHORIZED and NOT_GENERAL_GENERATED_DRIVER
                    // reject with the authority's detail.
                    executorRejections++;
                    OptimizationCoordinationRuntimeGate.global()
                            .release(token.candidateId());
                    armed = null;
                    return remember(new Result(Status.EXECUTOR_UNAVAILABLE,
                            token.candidateId(),
                            finalPrepared.registration().strategySpec().identity().value(),
                            finalPrepared.registration().registrationIdentity(),
                            token.leaseIdentity(), experimentId, "NOT_STARTED", 0, 0,
                            "NOT_REQUIRED", true, "NOT_STARTED", "", "", false,
                            "GOVERNED", false, generatedPhysical.detail()));
                } else {
                    // Only candidates declined by both authorities reach the default sink.
                    started = inputs.startSink().start(
                            startRequest, context, inputs.sources(), inputs.config(),
                            inputs.journalPath());
                }
            }
            // On success the gate is not released and armed stays set; the hold ends when
            // observeRuntime sees completion. Rollback is PENDING and neutrality unverified
            // because the experiment is now live.
            if (started.started()) {
                executionProvenance = provenance; starts++;
                return remember(new Result(Status.STARTED, token.candidateId(),
                    finalPrepared.registration().strategySpec().identity().value(),
                    finalPrepared.registration().registrationIdentity(),
                    token.leaseIdentity(), started.experimentId(), "PRE", 0, 0, "PENDING",
                    false, "PRE_BASELINE", "", "", false, "GOVERNED", false, started.detail()));
            }
            // EXECUTOR_UNAVAILABLE and FAILED_SAFE map to the same statuses here; any other
            // non-started outcome becomes START_REJECTED.
            Status status = started.status() == ExperimentCoordinator.AutonomousStartStatus.EXECUTOR_UNAVAILABLE
                    ? Status.EXECUTOR_UNAVAILABLE
                    : started.status() == ExperimentCoordinator.AutonomousStartStatus.FAILED_SAFE
                    ? Status.FAILED_SAFE : Status.START_REJECTED;
            // Only executor unavailability counts as an executor rejection; FAILED_SAFE and
            // START_REJECTED leave the counter unchanged.
            if (status == Status.EXECUTOR_UNAVAILABLE) executorRejections++;
            // A declined START holds nothing, so the gate is called to release and the token is
            // cleared.
            OptimizationCoordinationRuntimeGate.global().release(token.candidateId());
            armed = null;
            return remember(new Result(status, token.candidateId(),
                    finalPrepared.registration().strategySpec().identity().value(),
                    finalPrepared.registration().registrationIdentity(),
                    token.leaseIdentity(), started.experimentId(), "NOT_STARTED", 0, 0,
                    "NOT_REQUIRED", true, "NOT_STARTED", "", "", false, "GOVERNED", false,
                    started.detail()));
        } catch (Throwable failure) {
            // Catches any throwable from suppliers, revalidation, the gate, the context factory or
            // a sink; rollback is marked ATTEMPTED and neutrality unverified because the failure
            // may have occurred inside a sink.
            consumed = true;
            OptimizationCoordinationRuntimeGate.global().release(token.candidateId());
            armed = null;
            // Cancel runs after the token is cleared, so a throwing cancel escapes this method
            // with state already disarmed.
            inputs.cancel().run();
            return remember(new Result(Status.FAILED_SAFE, token.candidateId(), "", "",
                    token.leaseIdentity(), "", "FAILED_SAFE", 0, 0, "ATTEMPTED", false,
                    "FAILED", "", "", false, "GOVERNED", false, failure.getClass().getSimpleName()));
        }
    }
    /**
     * Drops the sinks, sources, journal and cancel callback and delegates to the side-effect-free
     * preflight.
     */
    public synchronized Result preflight(Inputs inputs) {
        return preflight(new PreflightInputs(inputs.current(), inputs.recapture(),
                inputs.runtimeBindingIdentity(), inputs.seedRevalidator(),
                inputs.contextFactory()));
    }

    /**
     * Repeats evaluate's checks up to the context check but leaves every field unchanged: no
     * consume, no gate acquire or release, no cancel, no counter, and no update of last.
     * PREFLIGHT_READY therefore does not promise the gate will grant in evaluate.
     */
    public synchronized Result preflight(PreflightInputs inputs) {
        Objects.requireNonNull(inputs, "inputs");
        GeneratedCandidateArmBoundary.ReservationProvenance token = armed;
        // A consumed token reports NO_ARM here, although evaluate would replay the last result for
        // it.
        if (token == null || consumed) return empty(Status.NO_ARM, "no live generated ARM");
        try {
            // Failures are reported with empty results, so no token identities appear in preflight
            // output.
            if (hotRuntimeBlocked(token, inputs.current()))
                return empty(Status.BLOCKED_RESTART_REQUIRED, "RESTART_REQUIRED_OR_LIFECYCLE_MISMATCH");
            Prepared first = prepare(token, inputs.current(), inputs.runtimeBindingIdentity().get(),
                    inputs.seedRevalidator());
            // A null first pass means the supplied capture no longer matches the token.
            if (first == null) return empty(Status.STALE_DISARMED, "FINAL_PRESTART_REVALIDATION_FAILED");
            var fresh = inputs.recapture().get();
            if (hotRuntimeBlocked(token, fresh))
                return empty(Status.BLOCKED_RESTART_REQUIRED, "RESTART_REQUIRED_OR_LIFECYCLE_MISMATCH");
            // The runtime binding supplier is called again so a change after the first pass shows
            // up in the identity.
            Prepared second = prepare(token, fresh,
                    inputs.runtimeBindingIdentity().get(), inputs.seedRevalidator());
            // Same identity comparison as evaluate: any difference between the two passes is
            // reported as stale.
            if (second == null || !first.identity().equals(second.identity()))
                return empty(Status.STALE_DISARMED, "FINAL_RECAPTURE_CHANGED");
            // Identical to evaluate's id formula so the ready result names the same experiment id.
            String experimentId = "generated-experiment-" + token.armGeneration() + "-"
                    + ContractValues.sha256(token.candidateId()).substring(0, 16);
            // The context is created only to check it; it is not kept or passed anywhere.
            ExperimentContext context = inputs.contextFactory()
                    .create(experimentId, second.registration().candidate());
            // Same candidate, target key and group key comparison evaluate applies before
            // consuming the token.
            if (!context.candidate().candidateId().value().equals(token.candidateId())
                    || !context.target().targetKey().equals(
                    second.entry().targetCompatibility().targetKey())
                    || !context.target().groupKey().equals(
                    second.entry().targetCompatibility().groupKey()))
                return empty(Status.STALE_DISARMED, "FROZEN_CONTEXT_MISMATCH");
            // Returned directly rather than through remember, so snapshot keeps showing the last
            // evaluate or observeArmed outcome.
            return new Result(Status.PREFLIGHT_READY, token.candidateId(),
                    second.registration().strategySpec().identity().value(),
                    second.registration().registrationIdentity(), token.leaseIdentity(),
                    experimentId, "ARMED", 0, 0, "NOT_STARTED", true, "NOT_STARTED",
                    "", "", false, "GOVERNED", false, "ready without APPLY");
        } catch (Throwable failure) {
            // Any throwable is reported by simple class name and the token stays armed.
            return empty(Status.FAILED_SAFE, failure.getClass().getSimpleName());
        }
    }
    /**
     * Updates a STARTED result with runtime progress. With no completion it calls requireLive on
     * the gate for the candidate; a completion triggers release and terminalizes the result so
     * later calls return early.
     */
    public synchronized void observeRuntime(ExperimentCoordinator.RuntimeSnapshot runtime,
                                            ExperimentCoordinator.CompletedRuntimeExperiment completed) {
        if (last.status() != Status.STARTED || terminalized) return;
        // While the run is in progress the gate must still hold the candidate; completion instead
        // ends the hold.
        if (completed == null) OptimizationCoordinationRuntimeGate.global()
                .requireLive(last.candidateId());
        else OptimizationCoordinationRuntimeGate.global().release(last.candidateId());
        // Clamps the application count so the int cast cannot wrap, e.g. 3,000,000,000 becomes
        // 2,147,483,647; a null runtime keeps the previous count.
        int applies = runtime == null ? last.applyCount()
                : (int) Math.min(Integer.MAX_VALUE, runtime.physicalApplications());
        // A missing runtime or phase keeps the last phase, which Result normalisation guarantees
        // is non-null for the comparisons below.
        String phase = runtime == null || runtime.phase() == null ? last.executionPhase() : runtime.phase();
        // The rollback count is a flag: 1 while rolling back or recovering, or once completed,
        // otherwise 0.
        int rollbacks = phase.equals("ROLLING_BACK") || phase.equals("RECOVERY")
                || completed != null ? 1 : 0;
        // Neutrality is verified only when a completed experiment reports a valid rollback.
        boolean neutral = completed != null && completed.rollbackValid();
        // Terminalizing here makes this the last update for this token.
        if (completed != null) terminalized = true;
        // Completion overrides the runtime phase with FINALIZED.
        String terminalPhase = completed == null ? phase : "FINALIZED";
        // Status stays STARTED throughout; completion fills rollback, measurement, causal record
        // and verdict, sets evidencePersisted true and marks the disposition
        // GOVERNED_NO_AUTO_TRUST.
        last = new Result(last.status(), last.candidateId(), last.strategySpecIdentity(),
                last.registrationIdentity(), last.armIdentity(), last.experimentId(),
                terminalPhase, applies, rollbacks,
                completed == null ? "PENDING" : completed.rollbackValid() ? "VERIFIED" : "FAILED",
                neutral, completed == null ? "IN_PROGRESS" : "COMPLETE",
                completed == null ? "" : completed.causalRecordIdentity(),
                completed == null ? "" : completed.verdict().name(),
                completed != null, "GOVERNED_NO_AUTO_TRUST", false, last.detail());
    }
    /**
     * The lease identity is exposed as "sha256:" plus its hash, or blank when there is none;
     * permanentApplied is reported false.
     */
    public synchronized Snapshot snapshot() {
        return new Snapshot(armObservations, startAttempts, starts, staleDisarms, executorRejections,
                duplicateStarts, last.candidateId(), last.strategySpecIdentity(), last.registrationIdentity(),
                last.armIdentity().isBlank() ? "" : "sha256:" + ContractValues.sha256(last.armIdentity()),
                last.experimentId(), last.executionPhase(), last.applyCount(), last.rollbackCount(),
                last.rollbackStatus(), last.neutralVerified(), last.measurementStatus(),
                last.causalRecordIdentity(), last.causalResult(), last.evidencePersisted(),
                last.lifecycleDisposition(), false, executionProvenance, last.detail());
    }
    /**
     * True only between observeArmed and the first evaluate that consumes or disarms the token.
     */
    public synchronized boolean hasArmedProvenance() {
        return armed != null && !consumed;
    }

    /**
     * Rebuilds the whole admission chain from one capture and compares each derived identity with
     * the value stored in the token, returning null at the first mismatch. Success yields the
     * registration, catalog entry and a combined identity hash that evaluate and preflight compare
     * across the two passes.
     */
    private Prepared prepare(GeneratedCandidateArmBoundary.ReservationProvenance token,
                             GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture,
                             String runtimeBinding,
                             GeneratedCandidateArmBoundary.SeedRevalidator revalidator) {
        // Capture-level checks: readiness, runtime binding, registry health and chain head, server
        // session, reload epoch, current context and coherent source identity all must equal the
        // token's recorded values.
        if (capture == null || !capture.ready() || runtimeBinding == null
                || !runtimeBinding.equals(token.runtimeBindingIdentity())
                || capture.registry().health().status() != GeneratedCandidateRegistry.Status.READY
                || !capture.registry().health().chainHead().equals(token.registryChainHead())
                || capture.serverSessionId() != token.serverSessionId()
                || capture.reloadEpoch() != token.reloadEpoch()
                || !capture.current().canonicalIdentity().equals(token.currentContextIdentity())
                || !ModernDecisionEvidence.coherentSourceIdentity(capture.coherent().sources())
                .equals(token.coherentSourceIdentity())) return null;
        // The registration must match the token's identities and semantic fingerprint, validate
        // against StrategySpecValidator, and have a BOUND binding state.
        GeneratedCandidateRegistration registration = capture.registry().registrations().get(token.candidateId());
        if (registration == null || !registration.registrationIdentity().equals(token.registrationIdentity())
                || !registration.strategySpec().identity().value().equals(token.strategySpecIdentity())
                || !GeneratedCandidateSemanticFingerprint.of(registration.strategySpec())
                .equals(token.semanticFingerprint())
                || !new StrategySpecValidator().validate(registration.strategySpec()).valid()
                || registration.strategySpec().binding().state()
                != StrategySpec.BindingState.BOUND) return null;
        // The candidate must still be present in the catalog captured with the registry.
        Optional<CandidateCatalogEntry> maybeEntry = capture.catalog().find(registration.candidate().candidateId());
        if (maybeEntry.isEmpty()) return null;
        CandidateCatalogEntry entry = maybeEntry.get();
        // The executor binding is rebuilt from the catalog entry for the registration's
        // implementation key.
        CandidateExecutorBinding binding = CandidateExecutorBinding.fromCatalog(
                entry, registration.strategySpec().binding().implementationKey());
        // Recomputing freshness from the current capture makes any change in registry, sources,
        // context, session or epoch show up as a different binding identity.
        String bindingIdentity = GeneratedCandidateExperimentOpportunitySource.freshness(
                registration, capture.registry(), capture.coherent(), capture.current(),
                capture.serverSessionId(), capture.reloadEpoch()).bindingIdentity();
        // The catalog binding's physical vector must equal the one the strategy spec declares.
        if (!bindingIdentity.equals(token.executorBindingIdentity())
                || !binding.physicalVector().equals(registration.strategySpec().binding().physicalVector()))
            return null;
        // A registry holding only this binding limits the opportunity source to this candidate's
        // executor.
        CandidateExecutorRegistry executors = new CandidateExecutorRegistry(List.of(binding));
        // The freshness supplier repeats the computation above so the source can recheck freshness
        // during its own evaluation.
        var opportunity = opportunitySource.evaluate(registration, capture.registry(),
                capture.catalog(), capture.coherent(), capture.current(), executors,
                capture.observedTargetKey(), capture.serverSessionId(), capture.reloadEpoch(),
                () -> GeneratedCandidateExperimentOpportunitySource.freshness(
                        registration, capture.registry(), capture.coherent(),
                        capture.current(), capture.serverSessionId(), capture.reloadEpoch()));
        // Only a first observable trial with the token's opportunity and evidence-gap identities
        // passes.
        if (opportunity.status() != GeneratedCandidateExperimentOpportunitySource.Status.FIRST_OBSERVABLE_TRIAL
                || !opportunity.opportunityIdentity().equals(token.opportunityIdentity())
                || !opportunity.evidenceGapIdentity().equals(token.evidenceGapIdentity())) return null;
        // Selection is redone against the current context and must still propose the experiment
        // the token recorded.
        ExperimentSelection selection = opportunity.select(capture.current());
        if (selection.status() != ExperimentSelection.Status.PROPOSE_EXPERIMENT
                || !selection.canonicalIdentity().equals(token.selectionIdentity())) return null;
        // The admission request is rebuilt from selection, signals, session and epoch and must
        // reproduce the token's request identity.
        AutonomousExperimentAdmissionRequest request = AutonomousExperimentAdmissionRequest.from(
                selection, opportunity.signals(), capture.serverSessionId(), capture.reloadEpoch());
        // A different request identity means admission inputs changed since the ARM was issued.
        if (!request.requestIdentity().equals(token.admissionRequestIdentity())) return null;
        // The revalidator must return a seed for the same candidate, coherent sources and current
        // context; a null seed fails the pass.
        var seed = revalidator.revalidate(opportunity, selection, request, capture.current());
        if (seed == null || !seed.candidateId().value().equals(token.candidateId())
                || !seed.coherentSourceIdentity().equals(token.coherentSourceIdentity())
                || !seed.currentContextIdentity().equals(token.currentContextIdentity())) return null;
        // Joins registration, opportunity, selection, request and runtime binding identities with
        // "|" and hashes them, so two passes match only if all five agree.
        return new Prepared(registration, entry,
                ContractValues.sha256(registration.registrationIdentity() + "|"
                        + opportunity.opportunityIdentity() + "|" + selection.canonicalIdentity()
                        + "|" + request.requestIdentity() + "|" + runtimeBinding));
    }
    /**
     * Consumes the token, counts a stale disarm, calls release on the gate, clears armed and runs
     * cancel; identities come from the token because the failing pass may not have resolved a
     * registration.
     */
    private Result stale(Inputs inputs, GeneratedCandidateArmBoundary.ReservationProvenance token,
                         String reason) {
        staleDisarms++; consumed = true;
        OptimizationCoordinationRuntimeGate.global().release(token.candidateId());
        armed = null; inputs.cancel().run();
        return remember(new Result(Status.STALE_DISARMED, token.candidateId(), token.strategySpecIdentity(),
                token.registrationIdentity(), token.leaseIdentity(), "", "NOT_STARTED", 0, 0,
                "NOT_REQUIRED", true, "NOT_STARTED", "", "", false, "GOVERNED", false, reason));
    }
    /**
     * Same side effects as stale, also counted as a stale disarm, but reported with the
     * restart-required status and fixed detail.
     */
    private Result restartBlocked(Inputs inputs, GeneratedCandidateArmBoundary.ReservationProvenance token) {
        staleDisarms++; consumed = true;
        OptimizationCoordinationRuntimeGate.global().release(token.candidateId());
        armed = null; inputs.cancel().run();
        return remember(new Result(Status.BLOCKED_RESTART_REQUIRED, token.candidateId(), token.strategySpecIdentity(),
                token.registrationIdentity(), token.leaseIdentity(), "", "NOT_STARTED", 0, 0,
                "NOT_REQUIRED", true, "NOT_STARTED", "", "", false, "GOVERNED", false,
                "RESTART_REQUIRED_OR_LIFECYCLE_MISMATCH"));
    }
    /**
     * True when either the strategy spec's runtime capability or the catalog lifecycle type is not
     * LIVE_RUNTIME.
     */
    private static boolean hotRuntimeBlocked(GeneratedCandidateArmBoundary.ReservationProvenance token,
                                             GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
        // A missing capture, registration or catalog entry is not treated as blocked here; prepare
        // then returns null and the token is disarmed as stale instead.
        if (capture == null) return false;
        GeneratedCandidateRegistration registration = capture.registry().registrations().get(token.candidateId());
        if (registration == null) return false;
        var entry = capture.catalog().find(registration.candidate().candidateId()).orElse(null);
        if (entry == null) return false;
        // Either side alone blocks, e.g. a LIVE_RUNTIME spec whose catalog entry has another
        // lifecycle type.
        return registration.strategySpec().safety().runtimeCapability()
                != StrategySpec.RuntimeCapability.LIVE_RUNTIME
                || entry.capability().lifecycleType()
                != ExecutionCapability.LifecycleType.LIVE_RUNTIME;
    }
    /**
     * Stores the result as last so snapshot and duplicate evaluate calls return it.
     */
    private Result remember(Result value) { last = value; return value; }
    /**
     * Builds a result with blank identities, used for NO_ARM and every preflight failure, with
     * rollback NOT_REQUIRED and neutrality true since nothing was applied.
     */
    private static Result empty(Status status, String detail) {
        return new Result(status, "", "", "", "", "", "NOT_STARTED", 0, 0,
                "NOT_REQUIRED", true, "NOT_STARTED", "", "", false, "GOVERNED", false, detail);
    }

    /**
     * Normalises null strings to empty ones for Result's compact constructor.
     */
    private static String text(String value) { return value == null ? "" : value; }

    /**
     * Holds one revalidation pass's registration and catalog entry plus the identity hash compared
     * between the two passes.
     */
    private record Prepared(GeneratedCandidateRegistration registration, CandidateCatalogEntry entry,
                            String identity) {}
}
