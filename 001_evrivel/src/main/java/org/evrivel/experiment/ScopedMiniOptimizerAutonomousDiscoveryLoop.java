/*
 * Decides, per call, whether a generated mini optimizer scoped to the current target and group
 * should put forward a local hypothesis, and journals what it observes in a learning store. The
 * main evaluate checks its inputs, their health and the freshness of the detection. It resolves
 * the live tools for the scope and first feeds completed trial outcomes back into the store. It
 * then walks the scoped programs in order, taking a signal from detected opportunities, then from
 * stable exact-context knowledge, then from a proactive directive. The first program with a new,
 * unconsumed and unsuppressed observation yields DISCOVERY_READY, and recordProposal later
 * journals the proposal built from that result. Identities are ContractValues.sha256 digests of
 * canonically appended field lists, and the only mutable state is a cursor that rotates outcome
 * rechecks across calls.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Lets the active mini optimizers of the current target and group interpret
 * scoped runtime evidence and derive local hypotheses. Any resulting action
 * still requires normal governance.
 */
public final class ScopedMiniOptimizerAutonomousDiscoveryLoop {
    /**
     * Caps how many recorded proposals one call to learnCompletedOutcomes rechecks. With 200
     * proposals, a call checks 64 of them and the next call resumes where that window ended.
     */
    private static final int MAX_OUTCOME_RECHECKS_PER_PULSE = 64;

    /**
     * Start index of the next outcome recheck window into the store's proposal list. It persists
     * between calls and is only touched from inside the synchronized evaluate. It is reduced
     * modulo the current list size before use, so a shrunken proposal set cannot index past the
     * end.
     */
    private int outcomeCursor;

    /**
     * DISCOVERY_READY carries identities and a signal; OBSERVED_NO_PROPOSAL means some program
     * derived a signal but none was offered; NO_ACTIVE_PROGRAM means no usable program or tool;
     * BLOCKED means bad input, degraded health or a stale context.
     */
    public enum Status {
        DISCOVERY_READY,
        OBSERVED_NO_PROPOSAL,
        NO_ACTIVE_PROGRAM,
        BLOCKED
    }

    /**
     * The signal stays null and the identities stay empty unless the status is DISCOVERY_READY.
     * localCandidates is the candidate count of the winning program and is 0 otherwise.
     */
    public record Result(
            Status status,
            String programIdentity,
            String discoveryObservationIdentity,
            String localHypothesisIdentity,
            GeneratedMiniOptimizerDiscoveryStore.Signal signal,
            int programsExamined,
            int localCandidates,
            int learnedOutcomes,
            String detail) {
        /**
         * Null text fields become empty strings, so callers such as recordProposal can compare
         * identities with equals without null checks. A null status or a negative counter fails
         * construction instead.
         */
        public Result {
            Objects.requireNonNull(status, "status");
            programIdentity = programIdentity == null ? "" : programIdentity;
            discoveryObservationIdentity =
                    discoveryObservationIdentity == null ? "" : discoveryObservationIdentity;
            localHypothesisIdentity =
                    localHypothesisIdentity == null ? "" : localHypothesisIdentity;
            detail = detail == null ? "" : detail;
            if (programsExamined < 0 || localCandidates < 0 || learnedOutcomes < 0) {
                throw new IllegalArgumentException("negative discovery counters");
            }
        }
    }

    /**
     * Passing a null directive makes validProactiveDirective false. Only a READY detection can
     * then proceed, and no proactive fallback signal is ever built.
     */
    public synchronized Result evaluate(
            GeneratedMiniOptimizerStore.Snapshot programs,
            GeneratedCapabilityKernel kernel,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            ExperimentOpportunityDetection detection,
            Map<String, StrategySpec> strategiesByCandidateId,
            SynthesizedOptimizationToolStore.Snapshot tools,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedMiniOptimizerDiscoveryStore learningStore) {
        return evaluate(
                programs,
                kernel,
                coherent,
                current,
                detection,
                strategiesByCandidateId,
                tools,
                registry,
                learningStore,
                null);
    }

    /**
     * The gates run in order: null inputs, store health, detection freshness, target, tool
     * resolution, outcome learning, then the per-program scan. Each early return leaves the
     * journal untouched, except that outcome learning appends before the scan.
     */
    public synchronized Result evaluate(
            GeneratedMiniOptimizerStore.Snapshot programs,
            GeneratedCapabilityKernel kernel,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            ExperimentOpportunityDetection detection,
            Map<String, StrategySpec> strategiesByCandidateId,
            SynthesizedOptimizationToolStore.Snapshot tools,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedMiniOptimizerDiscoveryStore learningStore,
            ProactiveEcosystemDiscoveryEngine.Directive proactiveDirective) {
        // Missing dependencies produce a BLOCKED result rather than an exception, so one pulse can
        // fail without disturbing the caller.
        if (programs == null
                || kernel == null
                || coherent == null
                || current == null
                || detection == null
                || strategiesByCandidateId == null
                || tools == null
                || registry == null
                || learningStore == null) {
            return blocked("incomplete scoped mini optimizer discovery input");
        }
        // Both stores must be non-degraded, the coherent snapshot ready and the current context
        // fully described. Otherwise no program or journal is consulted.
        if (programs.health().status() == GeneratedMiniOptimizerStore.Status.DEGRADED
                || learningStore.snapshot().health().status()
                        == GeneratedMiniOptimizerDiscoveryStore.Status.DEGRADED
                || !coherent.ready()
                || current.availability() != CurrentDecisionContext.Availability.DESCRIBED) {
            return blocked("mini optimizer discovery store or coherent runtime degraded");
        }
        // Computed before the freshness gate because a valid directive relaxes the requirement
        // that detection be READY.
        boolean proactive = validProactiveDirective(proactiveDirective, current);
        // A non-READY detection passes only with a valid directive, but STALE_INPUT and
        // DEGRADED_INPUT block even then. Detection must also come from this exact coherent
        // generation, these sources and this context. A detection computed against an older
        // snapshot is therefore rejected.
        if ((detection.status() != ExperimentOpportunityDetection.Status.READY && !proactive)
                || detection.status() == ExperimentOpportunityDetection.Status.STALE_INPUT
                || detection.status() == ExperimentOpportunityDetection.Status.DEGRADED_INPUT
                || detection.coherentGeneration() != coherent.generationId()
                || !detection.coherentSourceIdentity().equals(
                        ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()))
                || !detection.contextIdentity().equals(current.canonicalIdentity())
                || detection.runtimeBindingIdentity().isBlank()) {
            return blocked("stale mini optimizer discovery runtime context");
        }
        // validProactiveDirective already returns false on a null target, so this check guards
        // only the key lookups below.
        if (current.target() == null) {
            return blocked("mini optimizer target unavailable");
        }
        // These raw key values scope both the program lookup and the tool resolution, so programs
        // and tools are matched to exactly the same target and group.
        String exactTarget = current.target().targetKey().value();
        String exactGroup = current.target().groupKey().value();
        List<GeneratedMiniOptimizerProgram> scopedPrograms =
                programs.programsFor(exactTarget, exactGroup);
        // A fresh resolver is built per call, so no tool state carries over between evaluations.
        SynthesizedOptimizationToolResolver.Result activeTools =
                new SynthesizedOptimizationToolResolver().resolve(
                        tools,
                        coherent,
                        registry,
                        exactTarget,
                        exactGroup);
        // A blocked resolution propagates the resolver's own detail text.
        if (activeTools.status() == SynthesizedOptimizationToolResolver.Status.BLOCKED) {
            return blocked(activeTools.detail());
        }
        // Any other non-ACTIVE tool status, or no scoped program, ends here with zero counters,
        // before outcome learning runs.
        if (activeTools.status() != SynthesizedOptimizationToolResolver.Status.ACTIVE
                || scopedPrograms.isEmpty()) {
            return new Result(
                    Status.NO_ACTIVE_PROGRAM,
                    "",
                    "",
                    "",
                    null,
                    0,
                    0,
                    0,
                    "no generated mini optimizer has current-scope live tool support");
        }
        // Outcomes are learned before signals are derived, so suppression and observation
        // identities reflect the newest outcomes of this pulse.
        int learned = learnCompletedOutcomes(
                programs,
                coherent,
                current,
                detection,
                learningStore);
        // This snapshot is reused for every program and refreshed only after an observation is
        // appended.
        GeneratedMiniOptimizerDiscoveryStore.Snapshot learnedSnapshot = learningStore.snapshot();
        int examined = 0;
        boolean observed = false;
        // Programs are tried in programsFor order and the first ready one returns, so that order
        // decides which program wins. examined counts programs visited up to and including the
        // winner.
        for (GeneratedMiniOptimizerProgram program : scopedPrograms) {
            examined++;
            // The program's source tool must be live in this scope and agree with the program on
            // kernel support, safety invariants, runtime capability and rollback level. Any
            // mismatch skips the program silently.
            SynthesizedOptimizationTool live =
                    activeTools.activeTools().get(program.sourceToolIdentity());
            if (live == null
                    || !kernel.supports(program, live)
                    || !program.requiredSafetyInvariants()
                            .equals(live.requiredSafetyInvariants())
                    || program.runtimeCapability() != live.runtimeCapability()
                    || program.rollbackLevel() != live.rollbackLevel()) {
                continue;
            }
            // Only candidates whose strategy shares the program's target and group count. A
            // program with none cannot derive a signal and is skipped.
            SortedSet<String> localCandidates = localCandidates(program, strategiesByCandidateId);
            if (localCandidates.isEmpty()) {
                continue;
            }
            DiscoverySignal discovery = deriveSignal(
                    program,
                    localCandidates,
                    coherent,
                    current,
                    detection,
                    learnedSnapshot);
            // The proactive fallback applies only when no runtime signal exists and the directive
            // names this program's own target and group.
            if (discovery == null
                    && proactive
                    && program.target().equals(proactiveDirective.exactTargetKey())
                    && program.group().equals(proactiveDirective.exactGroupKey())) {
                // A directive in the NEEDS_REVALIDATION stage maps to ECOSYSTEM_REVALIDATION and
                // every other stage maps to PROACTIVE_COVERAGE_GAP. Set.of rejects null or
                // duplicate elements, so the directive and surface identities must be non-null and
                // distinct.
                GeneratedMiniOptimizerDiscoveryStore.Signal proactiveSignal =
                        proactiveDirective.currentStage()
                                        == ProactiveEcosystemCoverageStore.Stage.NEEDS_REVALIDATION
                                ? GeneratedMiniOptimizerDiscoveryStore.Signal
                                        .ECOSYSTEM_REVALIDATION
                                : GeneratedMiniOptimizerDiscoveryStore.Signal
                                        .PROACTIVE_COVERAGE_GAP;
                discovery = new DiscoverySignal(
                        proactiveSignal,
                        Collections.unmodifiableSortedSet(new TreeSet<>(Set.of(
                                proactiveDirective.directiveIdentity(),
                                proactiveDirective.surfaceIdentity(),
                                "coverage-stage:"
                                        + proactiveDirective.currentStage().name()))));
            }
            if (discovery == null) {
                continue;
            }
            // Set as soon as any signal exists, even if the observation is later consumed or
            // suppressed. This is what separates OBSERVED_NO_PROPOSAL from NO_ACTIVE_PROGRAM at
            // the end.
            observed = true;
            // The identity folds in the program's current learning identity. When new outcomes
            // change that learning, the same signal yields a fresh, unseen observation that can be
            // offered again.
            String observationIdentity = observationIdentity(
                    program,
                    current,
                    discovery,
                    learnedSnapshot.programs().get(program.programIdentity()));
            String observationKey = GeneratedMiniOptimizerDiscoveryStore.observationKey(
                    program.programIdentity(),
                    observationIdentity);
            // Each observation key is appended at most once. A DEGRADED or CONFLICT append blocks
            // the whole evaluation, while any other result continues. After an append the snapshot
            // is re-read so the consumed and learning checks see it.
            if (!learnedSnapshot.seenObservations().contains(observationKey)) {
                GeneratedMiniOptimizerDiscoveryStore.AppendResult append =
                        learningStore.append(GeneratedMiniOptimizerDiscoveryStore.Event.observation(
                                program,
                                detection,
                                current,
                                discovery.signal(),
                                observationIdentity,
                                discovery.evidenceIdentities()));
                if (append == GeneratedMiniOptimizerDiscoveryStore.AppendResult.DEGRADED
                        || append == GeneratedMiniOptimizerDiscoveryStore.AppendResult.CONFLICT) {
                    return blocked("scoped mini optimizer discovery journal rejected observation");
                }
                learnedSnapshot = learningStore.snapshot();
            }
            // An observation already marked consumed in the store is not offered again, so a
            // repeated pulse with unchanged evidence moves on to later programs.
            if (learnedSnapshot.consumedObservations().contains(observationKey)) {
                continue;
            }
            GeneratedMiniOptimizerDiscoveryStore.ProgramLearning learning =
                    learnedSnapshot.programs().get(program.programIdentity());
            // Suppressed observations stay recorded and still count as observed; they simply
            // produce no hypothesis.
            if (suppressedByLocalLearning(discovery.signal(), learning, current)) {
                continue;
            }
            String hypothesis = localHypothesisIdentity(
                    program,
                    observationIdentity,
                    discovery,
                    learning);
            // The first qualifying program ends the scan. Later programs are neither examined nor
            // journaled on this pulse.
            return new Result(
                    Status.DISCOVERY_READY,
                    program.programIdentity(),
                    observationIdentity,
                    hypothesis,
                    discovery.signal(),
                    examined,
                    localCandidates.size(),
                    learned,
                    "mini optimizer independently interpreted scoped runtime evidence; any action still requires normal AO governance");
        }
        // When no program wins, localCandidates is reported as 0 even if some programs had
        // candidates.
        return new Result(
                observed
                        ? Status.OBSERVED_NO_PROPOSAL
                        : Status.NO_ACTIVE_PROGRAM,
                "",
                "",
                "",
                null,
                examined,
                0,
                learned,
                observed
                        ? "scoped observations were learned but no unconsumed safe local hypothesis is ready"
                        : "no active mini optimizer matches current scoped observations");
    }

    /**
     * The method does not take the instance lock and does not touch the outcome cursor. Null
     * inputs return DEGRADED and a result that is not DISCOVERY_READY for this program returns
     * CONFLICT, both without writing to the store. The proposal's evidence set is just the local
     * hypothesis identity.
     */
    public GeneratedMiniOptimizerDiscoveryStore.AppendResult recordProposal(
            GeneratedMiniOptimizerProgram program,
            ExperimentOpportunityDetection detection,
            CurrentDecisionContext current,
            Result discovery,
            GeneratedCandidatePreview preview,
            GeneratedMiniOptimizerDiscoveryStore store) {
        if (program == null
                || detection == null
                || current == null
                || discovery == null
                || preview == null
                || store == null) {
            return GeneratedMiniOptimizerDiscoveryStore.AppendResult.DEGRADED;
        }
        if (discovery.status() != Status.DISCOVERY_READY
                || !program.programIdentity().equals(discovery.programIdentity())) {
            return GeneratedMiniOptimizerDiscoveryStore.AppendResult.CONFLICT;
        }
        return store.append(GeneratedMiniOptimizerDiscoveryStore.Event.proposal(
                program,
                detection,
                current,
                discovery.signal(),
                discovery.discoveryObservationIdentity(),
                preview.candidateId(),
                preview.hypothesisIdentity(),
                Set.of(discovery.localHypothesisIdentity())));
    }

    /**
     * Projects completed governed trial outcomes back into scoped local memory,
     * rechecking a bounded, rotating window of recorded proposals per call.
     */
    private int learnCompletedOutcomes(
            GeneratedMiniOptimizerStore.Snapshot programs,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            ExperimentOpportunityDetection detection,
            GeneratedMiniOptimizerDiscoveryStore store) {
        int learned = 0;
        GeneratedMiniOptimizerDiscoveryStore.Snapshot snapshot = store.snapshot();
        // With no proposals the cursor resets, so the first proposal recorded later is checked
        // from index 0.
        if (snapshot.proposals().isEmpty()) {
            outcomeCursor = 0;
            return 0;
        }
        // The map values are copied into a list so the window can be indexed. Their order is
        // whatever order the snapshot's map yields.
        ArrayList<GeneratedMiniOptimizerDiscoveryStore.ProposalBinding> proposals =
                new ArrayList<>(snapshot.proposals().values());
        // Example: with 100 proposals and cursor 80, count is 64 and the window visits 80 to 99
        // then 0 to 43, leaving the cursor at 44. With 10 proposals every one is visited once and
        // the cursor returns to its start.
        int count = Math.min(MAX_OUTCOME_RECHECKS_PER_PULSE, proposals.size());
        int start = Math.floorMod(outcomeCursor, proposals.size());
        for (int offset = 0; offset < count; offset++) {
            GeneratedMiniOptimizerDiscoveryStore.ProposalBinding proposal =
                    proposals.get((start + offset) % proposals.size());
            // A proposal is skipped when its program is gone, its candidate has no knowledge, or
            // outcome finds nothing decisive yet.
            GeneratedMiniOptimizerProgram program =
                    programs.programs().get(proposal.programIdentity());
            if (program == null) {
                continue;
            }
            CandidateKnowledgeSnapshot.CandidateKnowledge knowledge =
                    coherent.knowledge().candidates().get(proposal.candidateId());
            if (knowledge == null) {
                continue;
            }
            Outcome outcome = outcome(knowledge);
            if (outcome == null) {
                continue;
            }
            String key = GeneratedMiniOptimizerDiscoveryStore.proposalKey(
                    proposal.programIdentity(),
                    proposal.candidateId());
            // An outcome is appended only when its fingerprint differs from the latest one
            // recorded for this program and candidate pair. An unchanged trial record therefore
            // teaches nothing twice.
            if (outcome.fingerprint().equals(snapshot.latestOutcomeFingerprints().get(key))) {
                continue;
            }
            GeneratedMiniOptimizerDiscoveryStore.Event event =
                    GeneratedMiniOptimizerDiscoveryStore.Event.outcome(
                            program,
                            detection,
                            current,
                            outcome.signal(),
                            proposal.candidateId(),
                            proposal.hypothesisIdentity(),
                            outcome.fingerprint(),
                            outcome.evidenceIdentities());
            GeneratedMiniOptimizerDiscoveryStore.AppendResult result = store.append(event);
            // After APPENDED the snapshot is re-read so later fingerprint comparisons see this
            // event. DEGRADED or CONFLICT stops early without advancing the cursor, so the same
            // window is retried next pulse. Any other result is neither counted nor stops the
            // loop.
            if (result == GeneratedMiniOptimizerDiscoveryStore.AppendResult.APPENDED) {
                learned++;
                snapshot = store.snapshot();
            } else if (result == GeneratedMiniOptimizerDiscoveryStore.AppendResult.DEGRADED
                    || result == GeneratedMiniOptimizerDiscoveryStore.AppendResult.CONFLICT) {
                return learned;
            }
        }
        // The cursor only advances after a full window; the next call starts just past the last
        // proposal visited.
        outcomeCursor = (start + count) % Math.max(1, proposals.size());
        return learned;
    }

    /**
     * Classification runs from most to least severe: hazards, then negatives, then positives, then
     * experiments without eligible results. Example: one positive and one negative eligible gives
     * NEGATIVE_OUTCOME. A candidate with no raw experiments yields null and is skipped.
     */
    private static Outcome outcome(CandidateKnowledgeSnapshot.CandidateKnowledge knowledge) {
        if (knowledge == null || knowledge.global() == null) {
            return null;
        }
        CandidateKnowledgeSnapshot.GlobalCandidateKnowledge global = knowledge.global();
        CandidateKnowledgeSnapshot.EvidenceSupport support = global.support();
        CandidateKnowledgeSnapshot.EvidenceHazards hazards = global.hazards();
        CandidateKnowledgeSnapshot.DirectionSummary direction = global.direction();
        GeneratedMiniOptimizerDiscoveryStore.Signal signal;
        if (hazards.unsafe() > 0
                || hazards.semanticFailures() > 0
                || hazards.rollbackFailures() > 0) {
            signal = GeneratedMiniOptimizerDiscoveryStore.Signal.HAZARD_OUTCOME;
        } else if (support.negativeEligible() > 0 || direction.negativeEligible() > 0) {
            signal = GeneratedMiniOptimizerDiscoveryStore.Signal.NEGATIVE_OUTCOME;
        } else if (support.positiveEligible() > 0) {
            signal = GeneratedMiniOptimizerDiscoveryStore.Signal.POSITIVE_OUTCOME;
        } else if (support.rawExperiments() > 0) {
            signal = GeneratedMiniOptimizerDiscoveryStore.Signal.PENDING_OUTCOME;
        } else {
            return null;
        }
        // The fingerprint covers only these counters and the conflict rate. A change elsewhere in
        // the knowledge does not produce a new outcome event, while any change in these fields
        // does.
        StringBuilder out = new StringBuilder(512);
        ContractValues.appendCanonical(out, "candidate", knowledge.candidateId());
        ContractValues.appendCanonical(out, "raw", Long.toString(support.rawExperiments()));
        ContractValues.appendCanonical(out, "eligible", Long.toString(support.eligibleExperiments()));
        ContractValues.appendCanonical(out, "positive", Long.toString(support.positiveEligible()));
        ContractValues.appendCanonical(out, "negative", Long.toString(support.negativeEligible()));
        ContractValues.appendCanonical(
                out,
                "sessions",
                Long.toString(support.independentSessions()));
        ContractValues.appendCanonical(out, "unsafe", Long.toString(hazards.unsafe()));
        ContractValues.appendCanonical(out, "semantic", Long.toString(hazards.semanticFailures()));
        ContractValues.appendCanonical(out, "rollback", Long.toString(hazards.rollbackFailures()));
        ContractValues.appendCanonical(
                out,
                "conflict",
                Double.toString(direction.conflictRate()));
        String fingerprint = "mini-outcome:sha256:" + ContractValues.sha256(out.toString());
        TreeSet<String> evidence = new TreeSet<>();
        evidence.add(fingerprint);
        evidence.add("candidate:" + knowledge.candidateId());
        return new Outcome(signal, fingerprint, Collections.unmodifiableSortedSet(evidence));
    }

    /**
     * Two passes. The first picks the highest-priority opportunity kind among the local
     * candidates. The second runs only when no local candidate has any opportunity, and emits
     * LOCAL_REFINEMENT for candidates with stable positive exact-context evidence. Null means
     * neither pass found anything.
     */
    private static DiscoverySignal deriveSignal(
            GeneratedMiniOptimizerProgram program,
            SortedSet<String> localCandidates,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            ExperimentOpportunityDetection detection,
            GeneratedMiniOptimizerDiscoveryStore.Snapshot learning) {
        GeneratedMiniOptimizerDiscoveryStore.Signal best = null;
        int bestPriority = -1;
        TreeSet<String> evidence = new TreeSet<>();
        // Candidates are visited in sorted order. Finding a higher priority clears the evidence
        // gathered so far, and every opportunity tied at the top priority adds its identities.
        // Example: a with FIRST_TRIAL at 50 and b and c with NEW_CONTEXT at 90 give NEW_CONTEXT
        // with evidence from b and c only.
        for (String candidateId : localCandidates) {
            ExperimentSelectionSignals.Opportunity opportunity =
                    detection.signals().opportunities().get(candidateId);
            if (opportunity == null) {
                continue;
            }
            GeneratedMiniOptimizerDiscoveryStore.Signal signal = map(opportunity.kind());
            int priority = priority(signal);
            if (priority > bestPriority) {
                best = signal;
                bestPriority = priority;
                evidence.clear();
            }
            if (priority == bestPriority) {
                evidence.add(opportunity.canonicalIdentity());
                evidence.add(opportunity.evidenceGapIdentity());
            }
        }
        // Since every mapped priority is at least 0, best is non-null as soon as one opportunity
        // exists.
        if (best != null) {
            return new DiscoverySignal(best, Collections.unmodifiableSortedSet(evidence));
        }
        // Evidence is still empty here, because no opportunity was found in the first pass.
        for (String candidateId : localCandidates) {
            CandidateKnowledgeSnapshot.CandidateKnowledge knowledge =
                    coherent.knowledge().candidates().get(candidateId);
            if (knowledge == null) {
                continue;
            }
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact =
                    knowledge.exactContexts().get(CandidateKnowledgeAccumulator.exactContextKey(current));
            if (!stablePositive(exact)) {
                continue;
            }
            // Each fact hashes the candidate, context, positive count, session count and program.
            // A change in any of them yields a new evidence identity and so a new observation.
            StringBuilder fact = new StringBuilder(384);
            ContractValues.appendCanonical(fact, "candidate", candidateId);
            ContractValues.appendCanonical(fact, "context", current.canonicalIdentity());
            ContractValues.appendCanonical(
                    fact, "positive", Long.toString(exact.support().positiveEligible()));
            ContractValues.appendCanonical(
                    fact,
                    "sessions",
                    Long.toString(exact.support().independentSessions()));
            ContractValues.appendCanonical(fact, "program", program.programIdentity());
            evidence.add("local-refinement:sha256:" + ContractValues.sha256(fact.toString()));
        }
        if (!evidence.isEmpty()) {
            return new DiscoverySignal(
                    GeneratedMiniOptimizerDiscoveryStore.Signal.LOCAL_REFINEMENT,
                    Collections.unmodifiableSortedSet(evidence));
        }
        return null;
    }

    /**
     * A sorted set keeps the candidate order, and the evidence and hashes derived from it,
     * deterministic across calls. Entries with a null strategy are ignored.
     */
    private static SortedSet<String> localCandidates(
            GeneratedMiniOptimizerProgram program,
            Map<String, StrategySpec> strategiesByCandidateId) {
        TreeSet<String> out = new TreeSet<>();
        for (Map.Entry<String, StrategySpec> entry : strategiesByCandidateId.entrySet()) {
            StrategySpec spec = entry.getValue();
            if (spec != null
                    && program.target().equals(spec.target())
                    && program.group().equals(spec.group())) {
                out.add(entry.getKey());
            }
        }
        return Collections.unmodifiableSortedSet(out);
    }

    /**
     * Suppression needs existing learning recorded in the very same context. Revalidation, new
     * context, sampling, exposure and proactive signals are never suppressed. Of the signals
     * evaluate produces, that leaves FIRST_TRIAL, REPEATABILITY and LOCAL_REFINEMENT. These are
     * suppressed after any hazard or when negatives outnumber positives. Example: two negatives
     * and one positive suppress; one of each does not.
     */
    private static boolean suppressedByLocalLearning(
            GeneratedMiniOptimizerDiscoveryStore.Signal signal,
            GeneratedMiniOptimizerDiscoveryStore.ProgramLearning learning,
            CurrentDecisionContext current) {
        if (learning == null) {
            return false;
        }
        boolean sameContext =
                current.canonicalIdentity().equals(learning.lastContextIdentity());
        if (!sameContext) {
            return false;
        }
        if (signal == GeneratedMiniOptimizerDiscoveryStore.Signal.REGRESSION_REVALIDATION
                || signal == GeneratedMiniOptimizerDiscoveryStore.Signal.NEW_CONTEXT
                || signal == GeneratedMiniOptimizerDiscoveryStore.Signal.SAMPLING_RECOVERED
                || signal == GeneratedMiniOptimizerDiscoveryStore.Signal.EXPOSURE_CHANGED
                || signal == GeneratedMiniOptimizerDiscoveryStore.Signal.PROACTIVE_COVERAGE_GAP
                || signal == GeneratedMiniOptimizerDiscoveryStore.Signal.ECOSYSTEM_REVALIDATION) {
            return false;
        }
        return learning.hazardOutcomes() > 0
                || learning.negativeOutcomes() > learning.positiveOutcomes();
    }

    /**
     * Stable means at least one positive result across at least two independent sessions with no
     * negative, hazard or conflict of any kind. The conflict rate must be exactly 0.0.
     */
    private static boolean stablePositive(
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact) {
        if (exact == null) {
            return false;
        }
        CandidateKnowledgeSnapshot.EvidenceSupport support = exact.support();
        CandidateKnowledgeSnapshot.EvidenceHazards hazards = exact.hazards();
        CandidateKnowledgeSnapshot.DirectionSummary direction = exact.direction();
        return support.positiveEligible() > 0
                && support.negativeEligible() == 0
                && support.independentSessions() >= 2
                && hazards.unsafe() == 0
                && hazards.semanticFailures() == 0
                && hazards.rollbackFailures() == 0
                && direction.negativeEligible() == 0
                && direction.conflictedUnits() == 0
                && !direction.withinContextConflict()
                && direction.conflictRate() == 0.0;
    }

    /**
     * The switch expression has no default, so it must name every Kind constant.
     */
    private static GeneratedMiniOptimizerDiscoveryStore.Signal map(
            ExperimentSelectionSignals.Kind kind) {
        return switch (kind) {
            case FIRST_OBSERVABLE_TRIAL ->
                    GeneratedMiniOptimizerDiscoveryStore.Signal.FIRST_TRIAL;
            case REPEATABILITY_IN_NEW_SESSION ->
                    GeneratedMiniOptimizerDiscoveryStore.Signal.REPEATABILITY;
            case SAMPLING_CONDITION_RECOVERED ->
                    GeneratedMiniOptimizerDiscoveryStore.Signal.SAMPLING_RECOVERED;
            case EXPOSURE_CONDITION_CHANGED ->
                    GeneratedMiniOptimizerDiscoveryStore.Signal.EXPOSURE_CHANGED;
            case NEW_CANONICAL_CONTEXT ->
                    GeneratedMiniOptimizerDiscoveryStore.Signal.NEW_CONTEXT;
            case SURVEILLANCE_CAUSAL_REVALIDATION ->
                    GeneratedMiniOptimizerDiscoveryStore.Signal.REGRESSION_REVALIDATION;
        };
    }

    /**
     * Only the relative order matters: the highest value wins in deriveSignal. Signals not listed,
     * such as the outcome signals, rank 0.
     */
    private static int priority(GeneratedMiniOptimizerDiscoveryStore.Signal signal) {
        return switch (signal) {
            case REGRESSION_REVALIDATION -> 100;
            case NEW_CONTEXT -> 90;
            case SAMPLING_RECOVERED -> 80;
            case EXPOSURE_CHANGED -> 70;
            case REPEATABILITY -> 60;
            case FIRST_TRIAL -> 50;
            case LOCAL_REFINEMENT -> 40;
            case ECOSYSTEM_REVALIDATION -> 35;
            case PROACTIVE_COVERAGE_GAP -> 30;
            default -> 0;
        };
    }

    /**
     * Evidence identities are appended in sorted order, and absent learning is encoded as NONE.
     * Equal inputs therefore always hash to the same observation identity.
     */
    private static String observationIdentity(
            GeneratedMiniOptimizerProgram program,
            CurrentDecisionContext current,
            DiscoverySignal signal,
            GeneratedMiniOptimizerDiscoveryStore.ProgramLearning learning) {
        StringBuilder out = new StringBuilder(768);
        ContractValues.appendCanonical(out, "program", program.programIdentity());
        ContractValues.appendCanonical(out, "support", program.sourceSupportIdentity());
        ContractValues.appendCanonical(out, "context", current.canonicalIdentity());
        ContractValues.appendCanonical(out, "signal", signal.signal().name());
        for (String evidence : signal.evidenceIdentities()) {
            ContractValues.appendCanonical(out, "evidence", evidence);
        }
        ContractValues.appendCanonical(
                out,
                "learning",
                learning == null ? "NONE" : learning.learningIdentity());
        return "mini-discovery-observation:sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Capabilities and effect scopes are appended in the order the program returns them. Two
     * programs differing only in that order would get different hypothesis identities.
     */
    private static String localHypothesisIdentity(
            GeneratedMiniOptimizerProgram program,
            String observationIdentity,
            DiscoverySignal signal,
            GeneratedMiniOptimizerDiscoveryStore.ProgramLearning learning) {
        StringBuilder out = new StringBuilder(768);
        ContractValues.appendCanonical(out, "program", program.programIdentity());
        ContractValues.appendCanonical(out, "observation", observationIdentity);
        ContractValues.appendCanonical(out, "signal", signal.signal().name());
        ContractValues.appendCanonical(
                out,
                "learning",
                learning == null ? "NONE" : learning.learningIdentity());
        for (String capability : program.requiredCapabilityIdentities()) {
            ContractValues.appendCanonical(out, "capability", capability);
        }
        for (String scope : program.effectScopes()) {
            ContractValues.appendCanonical(out, "scope", scope);
        }
        return "mini-local-hypothesis:sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * A derived signal together with the sorted evidence identities that justify it.
     */
    private record DiscoverySignal(
            GeneratedMiniOptimizerDiscoveryStore.Signal signal,
            SortedSet<String> evidenceIdentities) {
    }

    /**
     * A classified outcome, its fingerprint, and an evidence set holding the fingerprint and the
     * candidate.
     */
    private record Outcome(
            GeneratedMiniOptimizerDiscoveryStore.Signal signal,
            String fingerprint,
            SortedSet<String> evidenceIdentities) {
    }

    /**
     * A directive is valid only if it grants no authority and matches the current context, target
     * key, group key and runtime side. The side comes from the runtimeSide stable attribute,
     * falling back to the environment's side.
     */
    private static boolean validProactiveDirective(
            ProactiveEcosystemDiscoveryEngine.Directive directive,
            CurrentDecisionContext current) {
        if (directive == null
                || current == null
                || current.environment() == null
                || current.target() == null) {
            return false;
        }
        if (directive.grantsAuthority()
                || !directive.contextIdentity().equals(current.canonicalIdentity())
                || !directive.exactTargetKey().equals(current.target().targetKey().value())
                || !directive.exactGroupKey().equals(current.target().groupKey().value())) {
            return false;
        }
        String side = current.environment()
                .stableAttributes()
                .getOrDefault("runtimeSide", current.environment().side());
        return directive.runtimeSide().equals(side);
    }

    /**
     * Blocked results carry no identities, no signal and zero counters, only the detail text.
     */
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, "", "", "", null, 0, 0, 0, detail);
    }
}
