/*
 * Runs a generated candidate through a fixed series of gates: input presence, registry health and
 * size, current registration, spec validity, binding, catalog visibility, executor binding,
 * context, target, lifecycle, prior testing and semantic duplicates. The first gate that fails
 * returns a terminal Result with one status and one reason. When every gate passes, evaluate
 * hashes the lineage into a Freshness and compares it with one supplied by the caller's recapture
 * Supplier, which can be built with the static freshness method over the same sources. It then
 * overlays placeholder knowledge and lifecycle entries, checks applicability, and returns a
 * first-trial Result. Result.select later feeds that Result's one-entry catalog, executor registry
 * and overlay input to ModernAutonomousExperimentSelector.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

/// Fail-closed source that converts one exact coherent generated registration snapshot into a first-trial opportunity.
public final class GeneratedCandidateExperimentOpportunitySource {
    /**
     * evaluate blocks with REGISTRY_BOUND_EXCEEDED when the registry holds more registrations than
     * this, so 128 passes and 129 blocks; it also caps the length of the duplicate-fingerprint
     * loop.
     */
    public static final int MAX_GENERATED_CANDIDATES = 128;

    /**
     * Written as the "kind" field of every evidence gap hash, so changing it changes each gap
     * identity produced by both evaluate and freshness.
     */
    private static final String EVIDENCE_GAP_KIND = "UNTESTED_GENERATED_CANDIDATE_IN_CONTEXT";

    /**
     * Outcome of evaluate; the Result constructor lets only FIRST_OBSERVABLE_TRIAL carry candidate
     * and selector material.
     */
    public enum Status {
        FIRST_OBSERVABLE_TRIAL,
        NO_OPPORTUNITY,
        DEFERRED,
        BLOCKED,
        DEGRADED_INPUT,
        STALE_DISCARDED
    }

    /**
     * Terminal results from evaluate carry exactly one of these; the grant carries
     * UNTESTED_GENERATED_CANDIDATE_IN_CONTEXT, and TARGET_INCOMPATIBLE is returned by two
     * different target checks.
     */
    public enum Reason {
        UNTESTED_GENERATED_CANDIDATE_IN_CONTEXT,
        INPUT_MISSING,
        REGISTRY_DEGRADED,
        REGISTRATION_NOT_CURRENT,
        REGISTRY_BOUND_EXCEEDED,
        CANDIDATE_NOT_VISIBLE,
        SPEC_INVALID,
        NOT_BOUND,
        EXECUTOR_NOT_BOUND,
        CONTEXT_UNAVAILABLE,
        TARGET_INCOMPATIBLE,
        TARGET_UNKNOWN,
        APPLICABILITY_MISMATCH,
        APPLICABILITY_UNKNOWN,
        SAFETY_INVALID,
        ROLLBACK_INVALID,
        LIFECYCLE_BLOCKED,
        ALREADY_TESTED_IN_CONTEXT,
        SEMANTIC_DUPLICATE,
        FRESHNESS_CHANGED
    }

    /// Complete lineage copied from the exact source snapshot and re-captured immediately before grant.
    public record Freshness(
            long coherentGeneration,
            String coherentSourceIdentity,
            String currentContextIdentity,
            long sessionIdentity,
            long reloadIdentity,
            String registryChainHead,
            String bindingIdentity,
            String evidenceGapIdentity
    ) {
        /**
         * Rejects negative counters and maps null strings to "", so a null identity and an empty
         * one are equal under exact.
         */
        public Freshness {
            if (coherentGeneration < 0L || sessionIdentity < 0L || reloadIdentity < 0L) {
                throw new IllegalArgumentException("freshness counters must be non-negative");
            }
            coherentSourceIdentity = text(coherentSourceIdentity);
            currentContextIdentity = text(currentContextIdentity);
            registryChainHead = text(registryChainHead);
            bindingIdentity = text(bindingIdentity);
            evidenceGapIdentity = text(evidenceGapIdentity);
        }

        /**
         * Uses the record's component-wise equals, so a difference in any one of the eight
         * components, such as reloadIdentity 4 against 5, makes the recapture stale; a null
         * argument yields false.
         */
        public boolean exact(Freshness other) {
            return equals(other);
        }

        private static String text(String value) {
            return value == null ? "" : value;
        }
    }

    /// One immutable grant or one terminal non-grant.
    public record Result(
            Status status,
            Set<Reason> reasons,
            CandidateId candidateId,
            String evidenceGapIdentity,
            String opportunityIdentity,
            ExperimentSelectionSignals signals,
            CoherentDecisionInputSnapshot selectorInput,
            CandidateCatalog selectorCatalog,
            CandidateExecutorRegistry selectorExecutors,
            boolean evidenceGranted,
            boolean authorityGranted
    ) {
        /**
         * Copies reasons into an EnumSet before freezing it, so later changes to the caller's set
         * are not seen, and a null or empty input becomes Set.of(). Both grant flags must be
         * false. The status decides the shape: a first trial must have a candidate id, all three
         * selector parts and a signals entry keyed by that id, while any other status must lack at
         * least one of them, else construction throws.
         */
        public Result {
            if (status == null || signals == null) {
                throw new IllegalArgumentException("result required");
            }
            EnumSet<Reason> copy = EnumSet.noneOf(Reason.class);
            if (reasons != null) {
                copy.addAll(reasons);
            }
            reasons = copy.isEmpty() ? Set.of() : Collections.unmodifiableSet(copy);
            evidenceGapIdentity = evidenceGapIdentity == null ? "" : evidenceGapIdentity;
            opportunityIdentity = opportunityIdentity == null ? "" : opportunityIdentity;
            if (evidenceGranted || authorityGranted) {
                throw new IllegalArgumentException("opportunity grants nothing");
            }
            boolean grant = status == Status.FIRST_OBSERVABLE_TRIAL;
            boolean material = candidateId != null && selectorInput != null && selectorCatalog != null
                    && selectorExecutors != null && signals.opportunities().containsKey(candidateId.value());
            if (grant != material) {
                throw new IllegalArgumentException("only first trial carries selector input");
            }
        }

        /// Recompose the same pure selector only for a first-trial opportunity. Every other state throws.
        public ExperimentSelection select(CurrentDecisionContext current) {
            // Guards against building a selector from the null material that terminal results
            // hold.
            if (status != Status.FIRST_OBSERVABLE_TRIAL) {
                throw new IllegalStateException("no legitimate opportunity");
            }
            // A new selector is built on each call, and its catalog, executors and signals name
            // only this candidate; the context passed here is the caller's and is not checked
            // against the one evaluated.
            return new ModernAutonomousExperimentSelector(selectorCatalog, selectorExecutors)
                    .select(selectorInput, current, signals);
        }
    }

    /**
     * Gates run in a fixed order, and the first failure wins. With several problems only the
     * earliest reason is reported; for example, a stale registration in a degraded registry
     * reports REGISTRY_DEGRADED, not REGISTRATION_NOT_CURRENT. Reordering the checks therefore
     * changes which status callers see.
     */
    public Result evaluate(
            GeneratedCandidateRegistration registration,
            GeneratedCandidateRegistry.Snapshot registry,
            CandidateCatalog catalog,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            CandidateExecutorRegistry executors,
            String observedTargetKey,
            long sessionIdentity,
            long reloadIdentity,
            Supplier<Freshness> recapture
    ) {
        // A blank observed target key counts as missing input, the same as a null argument.
        if (registration == null || registry == null || catalog == null || coherent == null
                || current == null || executors == null || observedTargetKey == null
                || observedTargetKey.isBlank() || recapture == null) {
            return terminal(Status.DEGRADED_INPUT, Reason.INPUT_MISSING);
        }
        // A coherent snapshot that is not ready and a degraded registry both end as DEGRADED_INPUT
        // with one shared reason.
        if (!coherent.ready() || registry.health().status() == GeneratedCandidateRegistry.Status.DEGRADED) {
            return terminal(Status.DEGRADED_INPUT, Reason.REGISTRY_DEGRADED);
        }
        if (registry.registrations().size() > MAX_GENERATED_CANDIDATES) {
            return terminal(Status.BLOCKED, Reason.REGISTRY_BOUND_EXCEEDED);
        }
        // Looks up the durable registration by the caller's candidate id. A caller holding a
        // registration whose identity no longer matches is discarded as stale. From here on the
        // durable copy, not the caller's, supplies the spec and candidate id.
        GeneratedCandidateRegistration durable = registry.registrations().get(
                registration.candidate().candidateId().value());
        if (durable == null || !durable.registrationIdentity().equals(registration.registrationIdentity())) {
            return terminal(Status.STALE_DISCARDED, Reason.REGISTRATION_NOT_CURRENT);
        }

        StrategySpec spec = durable.strategySpec();
        CandidateId candidateId = durable.candidate().candidateId();
        StrategySpecValidator.Result validation = new StrategySpecValidator().validate(spec);
        // When validation fails, an UNSUPPORTED_ROLLBACK reason is reported as ROLLBACK_INVALID
        // even if other validator reasons are present too; every other failure becomes
        // SPEC_INVALID.
        if (!validation.valid()) {
            if (validation.reasons().contains(StrategySpecValidator.Reason.UNSUPPORTED_ROLLBACK)) {
                return terminal(Status.BLOCKED, Reason.ROLLBACK_INVALID);
            }
            return terminal(Status.BLOCKED, Reason.SPEC_INVALID);
        }
        // Safety and rollback level are checked again after validation, and each has its own
        // BLOCKED reason.
        if (spec.safety() == null) {
            return terminal(Status.BLOCKED, Reason.SAFETY_INVALID);
        }
        if (spec.rollback().level() == StrategySpec.RollbackLevel.UNSUPPORTED) {
            return terminal(Status.BLOCKED, Reason.ROLLBACK_INVALID);
        }
        // An unbound spec is not a fault of the candidate, so it yields NO_OPPORTUNITY rather than
        // BLOCKED.
        if (spec.binding().state() != StrategySpec.BindingState.BOUND) {
            return terminal(Status.NO_OPPORTUNITY, Reason.NOT_BOUND);
        }
        // The catalog entry found here supplies the target key, compatibility and fields for the
        // single-entry selection catalog built later.
        CandidateCatalogEntry entry = catalog.find(candidateId).orElse(null);
        if (entry == null) {
            return terminal(Status.NO_OPPORTUNITY, Reason.CANDIDATE_NOT_VISIBLE);
        }
        CandidateResolution resolution = new CandidateResolver(catalog).resolve(candidateId, true);
        // The executor registry must report the resolved candidate as bound; otherwise no
        // opportunity is offered.
        if (!executors.resolve(resolution).bound()) {
            return terminal(Status.NO_OPPORTUNITY, Reason.EXECUTOR_NOT_BOUND);
        }
        // Only a DESCRIBED context proceeds; any other availability defers rather than rejects.
        if (current.availability() != CurrentDecisionContext.Availability.DESCRIBED) {
            return terminal(Status.DEFERRED, Reason.CONTEXT_UNAVAILABLE);
        }
        // The observed key must equal both the spec's target and the catalog entry's target key; a
        // mismatch in either one is TARGET_INCOMPATIBLE.
        if (!observedTargetKey.equals(spec.target())
                || !observedTargetKey.equals(entry.targetCompatibility().targetKey().value())) {
            return terminal(Status.NO_OPPORTUNITY, Reason.TARGET_INCOMPATIBLE);
        }
        TargetContractCompatibility.Result target = TargetContractCompatibility.assess(entry, current);
        // Only an INCOMPATIBLE assessment stops here; every other result continues.
        if (target == TargetContractCompatibility.Result.INCOMPATIBLE) {
            return terminal(Status.NO_OPPORTUNITY, Reason.TARGET_INCOMPATIBLE);
        }

        CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle =
                coherent.lifecycle().candidates().get(candidateId.value());
        // A missing lifecycle entry passes and is later treated as available; a present entry must
        // be AVAILABLE or EXPERIMENTAL.
        if (lifecycle != null
                && lifecycle.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE
                && lifecycle.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.EXPERIMENTAL) {
            return terminal(Status.BLOCKED, Reason.LIFECYCLE_BLOCKED);
        }

        CandidateKnowledgeSnapshot.CandidateKnowledge knowledge =
                coherent.knowledge().candidates().get(candidateId.value());
        // The key must be the accumulator's exact-context key, as in freshness() and
        // zeroKnowledge(). Otherwise tested contexts are not found.
        String contextKey = CandidateKnowledgeAccumulator.exactContextKey(current);
        // Counts as tested only when the exact context exists with rawExperiments above zero; no
        // knowledge, no entry for this context, or zero raw experiments all continue.
        if (knowledge != null) {
            CandidateKnowledgeSnapshot.ExactContextKnowledge exact = knowledge.exactContexts().get(contextKey);
            if (exact != null && exact.support().rawExperiments() > 0L) {
                return terminal(Status.NO_OPPORTUNITY, Reason.ALREADY_TESTED_IN_CONTEXT);
            }
        }

        String fingerprint = GeneratedCandidateSemanticFingerprint.of(spec);
        // Compares the spec's fingerprint with every other registration's, skipping entries with
        // the same candidate id, and blocks on the first match.
        for (GeneratedCandidateRegistration other : registry.registrations().values()) {
            if (!other.candidate().candidateId().equals(candidateId)
                    && fingerprint.equals(GeneratedCandidateSemanticFingerprint.of(other.strategySpec()))) {
                return terminal(Status.BLOCKED, Reason.SEMANTIC_DUPLICATE);
            }
        }

        // These lineage values are computed with the same formulas as in freshness(). If the
        // recapture Supplier uses freshness() and the two drift apart, every call ends as
        // FRESHNESS_CHANGED.
        String binding = bindingIdentity(spec);
        String lifecycleBase = lifecycle == null ? "DERIVED_AVAILABLE"
                : lifecycle.effectiveDisposition().name() + "|" + lifecycle.dispositionEventIds();
        String evidenceBase = knowledge == null ? "ZERO" : knowledgeIdentity(knowledge, contextKey);
        String gap = evidenceGap(candidateId, spec, current, binding, lifecycleBase, evidenceBase);
        // Built from the durable spec, whereas freshness() hashes the spec of the registration
        // passed to it.
        Freshness initial = new Freshness(
                coherent.generationId(),
                ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()),
                current.canonicalIdentity(),
                sessionIdentity,
                reloadIdentity,
                registry.health().chainHead(),
                binding,
                gap
        );
        final Freshness fresh;
        try {
            // The Supplier is called once, after all gates, and an exception from it becomes
            // DEGRADED_INPUT rather than propagating.
            fresh = recapture.get();
        } catch (RuntimeException failure) {
            return terminal(Status.DEGRADED_INPUT, Reason.INPUT_MISSING);
        }
        // A null recapture or any differing component discards the result as stale.
        if (fresh == null || !initial.exact(fresh)) {
            return terminal(Status.STALE_DISCARDED, Reason.FRESHNESS_CHANGED);
        }

        // Gives the assessment service and the selector knowledge and lifecycle entries for the
        // candidate even when the coherent snapshot had none for it.
        CoherentDecisionInputSnapshot overlay = overlay(coherent, durable, entry, current, knowledge, lifecycle, contextKey);
        DecisionCandidateAssessment assessment = new DecisionCandidateAssessmentService(
                new CandidateResolver(catalog),
                new ContextApplicabilityMatcher()
        ).assess(overlay, current, candidateId);
        // Takes the best classification across assessed contexts by rank. For example, contexts
        // PARTIAL and MISMATCH give PARTIAL (3 over 1) and continue. No contexts gives UNKNOWN and
        // defers, and only an all-MISMATCH set is rejected as a mismatch.
        ApplicabilityClassification applicability = assessment.contexts().stream()
                .map(view -> view.applicability().classification())
                .max(Comparator.comparingInt(GeneratedCandidateExperimentOpportunitySource::rank))
                .orElse(ApplicabilityClassification.UNKNOWN);
        if (applicability == ApplicabilityClassification.MISMATCH) {
            return terminal(Status.NO_OPPORTUNITY, Reason.APPLICABILITY_MISMATCH);
        }
        if (applicability == ApplicabilityClassification.UNKNOWN) {
            return terminal(Status.DEFERRED, Reason.APPLICABILITY_UNKNOWN);
        }

        // The opportunity is keyed by the current context identity and the gap hash, and its
        // canonical identity becomes the Result's opportunityIdentity.
        ExperimentSelectionSignals.Opportunity opportunity = new ExperimentSelectionSignals.Opportunity(
                ExperimentSelectionSignals.Kind.FIRST_OBSERVABLE_TRIAL,
                current.canonicalIdentity(),
                gap
        );
        // Holds one entry keyed by the candidate id, which the Result constructor requires for a
        // grant.
        ExperimentSelectionSignals signals = new ExperimentSelectionSignals(
                Map.of(candidateId.value(), opportunity)
        );
        // Copies the catalog entry unchanged except for the target compatibility's third field,
        // which is replaced with the current target's subsystem.
        CandidateCatalogEntry selectionEntry = new CandidateCatalogEntry(
                entry.candidateId(),
                entry.candidateCanonicalForm(),
                entry.candidateFamily(),
                entry.capability(),
                entry.transactionalRollbackRequired(),
                entry.physicalVector(),
                new CandidateCatalogEntry.TargetCompatibility(
                        entry.targetCompatibility().targetKey(),
                        entry.targetCompatibility().groupKey(),
                        current.target().subsystem()
                )
        );
        // The selection catalog and executor registry contain only this entry, bound through the
        // spec's implementation key.
        CandidateCatalog selectionCatalog = new CandidateCatalog(List.of(selectionEntry));
        CandidateExecutorRegistry selectionExecutors = new CandidateExecutorRegistry(List.of(
                CandidateExecutorBinding.fromCatalog(selectionEntry, spec.binding().implementationKey())
        ));
        // Both grant flags stay false because the Result constructor throws on either.
        return new Result(
                Status.FIRST_OBSERVABLE_TRIAL,
                Set.of(Reason.UNTESTED_GENERATED_CANDIDATE_IN_CONTEXT),
                candidateId,
                gap,
                opportunity.canonicalIdentity(),
                signals,
                overlay,
                selectionCatalog,
                selectionExecutors,
                false,
                false
        );
    }

    /// Capture every opportunity-affecting identity from one already coherent source tuple.
    public static Freshness freshness(
            GeneratedCandidateRegistration registration,
            GeneratedCandidateRegistry.Snapshot registry,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            long session,
            long reload
    ) {
        // Computes the same eight lineage components as evaluate, with lifecycle and knowledge
        // looked up by the registration's candidate id. A missing lifecycle entry contributes
        // "DERIVED_AVAILABLE", and missing knowledge contributes "ZERO".
        String contextKey = CandidateKnowledgeAccumulator.exactContextKey(current);
        CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle =
                coherent.lifecycle().candidates().get(registration.candidate().candidateId().value());
        CandidateKnowledgeSnapshot.CandidateKnowledge knowledge =
                coherent.knowledge().candidates().get(registration.candidate().candidateId().value());
        String lifecycleBase = lifecycle == null ? "DERIVED_AVAILABLE"
                : lifecycle.effectiveDisposition().name() + "|" + lifecycle.dispositionEventIds();
        String evidenceBase = knowledge == null ? "ZERO" : knowledgeIdentity(knowledge, contextKey);
        String binding = bindingIdentity(registration.strategySpec());
        return new Freshness(
                coherent.generationId(),
                ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()),
                current.canonicalIdentity(),
                session,
                reload,
                registry.health().chainHead(),
                binding,
                evidenceGap(
                        registration.candidate().candidateId(),
                        registration.strategySpec(),
                        current,
                        binding,
                        lifecycleBase,
                        evidenceBase
                )
        );
    }

    /**
     * Copies the knowledge and lifecycle maps into TreeMaps, keeping existing entries as they are.
     * It adds a candidate entry to each map only when that map has none, and carries every other
     * field of the coherent snapshot over unchanged, including status and generation id.
     */
    private static CoherentDecisionInputSnapshot overlay(
            CoherentDecisionInputSnapshot coherent,
            GeneratedCandidateRegistration registration,
            CandidateCatalogEntry entry,
            CurrentDecisionContext current,
            CandidateKnowledgeSnapshot.CandidateKnowledge existing,
            CandidateLifecycleMaterializedSnapshot.CandidateEntry existingLifecycle,
            String contextKey
    ) {
        TreeMap<String, CandidateKnowledgeSnapshot.CandidateKnowledge> knowledge =
                new TreeMap<>(coherent.knowledge().candidates());
        if (existing == null) {
            knowledge.put(registration.candidate().candidateId().value(), zeroKnowledge(
                    registration,
                    entry,
                    current,
                    contextKey
            ));
        }
        TreeMap<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> lifecycle =
                new TreeMap<>(coherent.lifecycle().candidates());
        if (existingLifecycle == null) {
            // Placeholder lifecycle entry with AVAILABLE disposition, empty collections and null
            // for the remaining fields.
            lifecycle.put(registration.candidate().candidateId().value(),
                    new CandidateLifecycleMaterializedSnapshot.CandidateEntry(
                            registration.candidate().candidateId().value(),
                            null,
                            CandidateLifecycleSnapshot.CandidateDisposition.AVAILABLE,
                            List.of(),
                            Set.of(),
                            null
                    ));
        }
        return new CoherentDecisionInputSnapshot(
                coherent.status(),
                coherent.generationId(),
                coherent.sources(),
                coherent.knowledgeHealth(),
                coherent.lifecycleHealth(),
                new CandidateKnowledgeSnapshot(knowledge),
                new CandidateLifecycleMaterializedSnapshot(lifecycle),
                coherent.refreshReason(),
                coherent.refreshedAtEpochMs(),
                coherent.refreshAttempts(),
                coherent.lastReadyGenerationId(),
                coherent.detail()
        );
    }

    /**
     * Builds knowledge with all-zero support, hazards and direction and empty distributions. These
     * are shared by the exact-context, target and global levels, so rawExperiments is 0 in each of
     * them.
     */
    private static CandidateKnowledgeSnapshot.CandidateKnowledge zeroKnowledge(
            GeneratedCandidateRegistration registration,
            CandidateCatalogEntry entry,
            CurrentDecisionContext current,
            String contextKey
    ) {
        CandidateKnowledgeSnapshot.EvidenceSupport support = new CandidateKnowledgeSnapshot.EvidenceSupport(
                0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L
        );
        CandidateKnowledgeSnapshot.AxisDistributions axes =
                new CandidateKnowledgeSnapshot.AxisDistributions(Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
        CandidateKnowledgeSnapshot.EvidenceHazards hazards =
                new CandidateKnowledgeSnapshot.EvidenceHazards(0L, 0L, 0L, 0L, Map.of());
        CandidateKnowledgeSnapshot.DirectionSummary direction =
                new CandidateKnowledgeSnapshot.DirectionSummary(0L, 0L, 0L, 0L, 0L, 0.0d, false, false);
        // The target descriptor hash keys the target map and is also stored in the exact-context
        // record.
        String targetIdentity = current.target().descriptorHash();
        String targetKey = entry.targetCompatibility().targetKey().value();
        // Keyed by the same contextKey that evaluate uses for its lookup, so this entry is found
        // in the exact-context map.
        CandidateKnowledgeSnapshot.ExactContextKnowledge exact =
                new CandidateKnowledgeSnapshot.ExactContextKnowledge(
                        contextKey,
                        targetIdentity,
                        targetKey,
                        current.environment().fingerprintHash(),
                        current.target(),
                        current.environment(),
                        CandidateKnowledgeSnapshot.ContextRichness.DESCRIBED,
                        CandidateKnowledgeSnapshot.EffectRichness.AXES_ONLY,
                        support,
                        axes,
                        hazards,
                        direction,
                        Map.of(),
                        CandidateKnowledgeSnapshot.CrossSideFrameEffectDistribution.empty()
                );
        CandidateKnowledgeSnapshot.TargetKnowledge target = new CandidateKnowledgeSnapshot.TargetKnowledge(
                targetIdentity,
                targetKey,
                current.target(),
                CandidateKnowledgeSnapshot.ContextRichness.DESCRIBED,
                CandidateKnowledgeSnapshot.EffectRichness.AXES_ONLY,
                support,
                axes,
                hazards,
                direction,
                Map.of(),
                CandidateKnowledgeSnapshot.CrossSideFrameEffectDistribution.empty()
        );
        CandidateKnowledgeSnapshot.GlobalCandidateKnowledge global =
                new CandidateKnowledgeSnapshot.GlobalCandidateKnowledge(
                        CandidateKnowledgeSnapshot.ContextRichness.DESCRIBED,
                        CandidateKnowledgeSnapshot.EffectRichness.AXES_ONLY,
                        support,
                        axes,
                        hazards,
                        direction,
                        Map.of(),
                        CandidateKnowledgeSnapshot.CrossSideFrameEffectDistribution.empty()
                );
        return new CandidateKnowledgeSnapshot.CandidateKnowledge(
                registration.candidate().candidateId().value(),
                Map.of(registration.candidate().candidateId().value(),
                        CandidateDescriptor.capture(registration.candidate())),
                Map.of(contextKey, exact),
                Map.of(targetIdentity, target),
                global
        );
    }

    /**
     * Appends seven fields in a fixed order and hashes them with a "sha256:" prefix. A change to
     * any input alters the gap; for example, a disposition moving from AVAILABLE to EXPERIMENTAL
     * changes the lifecycle base, so the recapture no longer matches.
     */
    private static String evidenceGap(
            CandidateId candidate,
            StrategySpec spec,
            CurrentDecisionContext current,
            String binding,
            String lifecycle,
            String evidence
    ) {
        StringBuilder out = new StringBuilder(768);
        ContractValues.appendCanonical(out, "kind", EVIDENCE_GAP_KIND);
        ContractValues.appendCanonical(out, "candidate", candidate.value());
        ContractValues.appendCanonical(out, "spec", spec.identity().value());
        ContractValues.appendCanonical(out, "context", current.canonicalIdentity());
        ContractValues.appendCanonical(out, "binding", binding);
        ContractValues.appendCanonical(out, "lifecycle", lifecycle);
        ContractValues.appendCanonical(out, "evidence", evidence);
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Hashes the binding state, executor, version and key, then each physical vector pair in the
     * map's iteration order, so the identity depends on that order.
     */
    private static String bindingIdentity(StrategySpec spec) {
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "state", spec.binding().state().name());
        ContractValues.appendCanonical(out, "executor", spec.binding().executorId());
        ContractValues.appendCanonical(out, "version", spec.binding().implementationVersion());
        ContractValues.appendCanonical(out, "key", spec.binding().implementationKey());
        spec.binding().physicalVector().forEach((k, v) -> ContractValues.appendCanonical(out, k, v));
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Hashes the candidate id, the context key and the toString of this context's support and
     * hazards, or "ABSENT" when the context has no entry. Changes in other contexts therefore
     * leave the identity, and so the gap, unchanged.
     */
    private static String knowledgeIdentity(
            CandidateKnowledgeSnapshot.CandidateKnowledge knowledge,
            String contextKey
    ) {
        CandidateKnowledgeSnapshot.ExactContextKnowledge exact = knowledge.exactContexts().get(contextKey);
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "candidate", knowledge.candidateId());
        ContractValues.appendCanonical(out, "context", contextKey);
        ContractValues.appendCanonical(out, "support", exact == null ? "ABSENT" : exact.support().toString());
        ContractValues.appendCanonical(out, "hazards", exact == null ? "ABSENT" : exact.hazards().toString());
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Used only to pick the maximum classification in evaluate. The switch has no default, so
     * adding a classification constant fails to compile until it is ranked.
     */
    private static int rank(ApplicabilityClassification value) {
        return switch (value) {
            case EXACT -> 5;
            case STRONG_MATCH -> 4;
            case PARTIAL -> 3;
            case UNKNOWN -> 2;
            case MISMATCH -> 1;
        };
    }

    /**
     * Returns a non-grant with a single reason, empty signals and null selector material, which
     * satisfies the Result rule that non-grants lack material.
     */
    private static Result terminal(Status status, Reason reason) {
        return new Result(
                status,
                Set.of(reason),
                null,
                "",
                "",
                ExperimentSelectionSignals.none(),
                null,
                null,
                null,
                false,
                false
        );
    }
}
