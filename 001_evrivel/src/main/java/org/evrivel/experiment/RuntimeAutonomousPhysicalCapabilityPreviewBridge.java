/*
 * Turns active synthesized physical capability definitions that exactly match the current target,
 * group and pack into one governed preview for a bootstrap experiment, without running anything.
 * Both entry points first reject null or stale input, then walk the store's active definitions in
 * order. They drop any definition refused by the behavior-preservation policy, lacking a driver
 * with the same identity, or refused by the player-intent policy. For the first definition that
 * synthesizes a not-yet-emitted candidate, they build an observation hash, hypothesis, strategy,
 * preview and question chain. A bounded emitted-key set, shared by both entry points under the
 * instance lock, keeps a definition, candidate and context combination from being returned twice.
 */
package org.evrivel.experiment;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.target.TargetIdentity;

/** Bridges active synthesized physical capability into ordinary previews; it builds previews and does not execute them. */
public final class RuntimeAutonomousPhysicalCapabilityPreviewBridge {
    public static final String ADAPTER_IDENTITY =
        "ao:runtime-autonomous-physical-capability-v1";
    /**
     * Each outcome pairs with a delegate status: PREVIEW_GENERATED with the delegate's
     * PREVIEW_GENERATED, NO_READY_CAPABILITY with NO_HYPOTHESIS, and BLOCKED with DEGRADED_INPUT.
     */
    public enum Status { PREVIEW_GENERATED, NO_READY_CAPABILITY, BLOCKED }
    /**
     * definitionIdentity is empty except when a preview was generated. definitionsExamined counts
     * every definition visited, including skipped ones, and is 0 when the input was blocked.
     */
    public record Result(
        Status status,
        RuntimeOptimizationHypothesisBridge.Result delegate,
        String definitionIdentity,
        String detail,
        int definitionsExamined) {}
    /**
     * Holds keys of the form definition|candidate|context that were already returned. It is
     * insertion-ordered, so the iterator's first element is the oldest key, which eviction relies
     * on. Both synchronized methods read and write it.
     */
    private final LinkedHashSet<String> emitted = new LinkedHashSet<>();

    /**
     * Returns at most one preview per call: the first eligible definition whose synthesized
     * candidate is new. Because its key is recorded before returning, an identical second call
     * skips that definition and moves to the next one, or ends with NO_READY_CAPABILITY.
     */
    public synchronized Result evaluate(
        CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
        ExperimentOpportunityDetection detection,
        Map<String, StrategySpec> strategiesByCandidateId,
        SynthesizedPhysicalCapabilityStore.Snapshot capabilities,
        SortedMap<String, PhysicalInterventionDriver.Descriptor> drivers,
        String actionId, TargetIdentity.Subsystem subsystem) {
        // Any missing argument gives BLOCKED with no definitions examined and the emitted set
        // unchanged.
        if (coherent == null || current == null || detection == null
            || strategiesByCandidateId == null || capabilities == null
            || drivers == null || actionId == null || subsystem == null) {
            return blocked("incomplete generated physical capability preview input");
        }
        // The detection must be READY and bound to this exact snapshot: the same generation, the
        // same coherent source identity recomputed from the snapshot's sources, and the same
        // context identity. A degraded capability store also blocks, so previews are never built
        // from a mismatched or unhealthy view.
        if (!coherent.ready() || current.availability()
            != CurrentDecisionContext.Availability.DESCRIBED
            || capabilities.health().status()
            == SynthesizedPhysicalCapabilityStore.Status.DEGRADED
            || detection.status()
            != ExperimentOpportunityDetection.Status.READY
            || detection.coherentGeneration() != coherent.generationId()
            || !detection.coherentSourceIdentity().equals(
                ModernDecisionEvidence.coherentSourceIdentity(
                    coherent.sources()))
            || !detection.contextIdentity().equals(current.canonicalIdentity())) {
            return blocked("stale generated physical capability preview input");
        }
        String target = current.target().targetKey().value();
        String group = current.target().groupKey().value();
        // The pack key falls back to the environment fingerprint hash when no packExactId
        // attribute exists. Definitions stored under a different pack id are then skipped by the
        // exact check below.
        String pack = current.environment().stableAttributes()
            .getOrDefault("packExactId",
                current.environment().fingerprintHash());
        // Re-keys the supplied strategies by their own identity value rather than by candidate id.
        // If two candidates share a strategy identity, the later value in the map's iteration
        // order wins.
        Map<String, StrategySpec> poolByIdentity = new TreeMap<>();
        strategiesByCandidateId.values().forEach(
            v -> poolByIdentity.put(v.identity().value(), v));
        // Incremented before any filtering, so the count includes definitions later rejected.
        int examined = 0;
        for (SynthesizedPhysicalCapabilityDefinition def
            : capabilities.activeDefinitionsFor(target, group, pack)) {
            examined++;
            // The exact keys are checked again even though the store was queried with the same
            // values, so a definition returned by a broader store lookup is still ignored.
            if (!def.exactTargetKey().equals(target)
                || !def.exactGroupKey().equals(group)
                || !def.packExactId().equals(pack)) {
                continue;
            }
            if (!new ModBehaviorPreservationPolicy().evaluate(def)
                .allowed()) continue;
            // The driver is looked up by the definition's implementation key. It must also carry
            // the same driver identity the definition was synthesized against, and the
            // player-intent policy must accept the definition's default vector on that driver.
            PhysicalInterventionDriver.Descriptor driver =
                drivers.get(def.implementationKey());
            if (driver == null || !driver.driverIdentity().equals(
                def.driverIdentity())
                || !new PlayerIntentProtectionPolicy().evaluate(
                    driver, def.defaultPhysicalVector()).allowed()) {
                continue;
            }
            // A deterministic hash of definition, surface, context and detection, so the same
            // inputs always give the same observation.
            String observation = observation(def, current, detection);
            // Declared as information-seeking exploration of a new family, with a 1.0 value and 0
            // of the following count, and freshness bound to the detection's generation, source,
            // server session and reload epoch.
            OptimizationHypothesis hypothesis = OptimizationHypothesis.create(
                Set.of(observation), target, current.canonicalIdentity(),
                Set.of(), "", def.sourceGapIdentity(),
                Set.of("proactive-coverage-gap",
                    "synthesized-physical-driver",
                    def.semanticProbe().probeIdentity()),
                OptimizationHypothesis.TransformationClass
                    .NEW_FAMILY_EXPLORATION,
                OptimizationHypothesis.Direction.INFORMATION_SEEKING,
                1.0, 0, Set.of(
                    OptimizationHypothesis.Reason.EXPLICIT_EVIDENCE_GAP,
                    OptimizationHypothesis.Reason.INFORMATION_GAIN,
                    OptimizationHypothesis.Reason.BOUNDED_EXPERIMENT_COST,
                    OptimizationHypothesis.Reason
                        .BOTTLENECK_CAPABILITY_MATCH,
                    OptimizationHypothesis.Reason.NOVEL_NON_DUPLICATE),
                def.provenanceIdentity(),
                new OptimizationHypothesis.FreshnessBinding(
                    Long.toString(detection.coherentGeneration()),
                    detection.coherentSourceIdentity(),
                    Long.toString(detection.serverSessionId()),
                    detection.reloadEpoch()),
                "capability", def.definitionIdentity());
            StrategySpec spec = strategy(def, current, hypothesis);
            // Synthesis may decline. In that case the loop simply tries the next definition rather
            // than failing the call.
            GenerativeCandidateSynthesizer.Result synthesized =
                new GenerativeCandidateSynthesizer().synthesize(
                    spec, actionId, subsystem);
            if (synthesized.synthesized()) {
                CandidateSpec candidate = synthesized.candidate().candidate();
                // For example, definition d1, candidate c1 and context ctx give the key
                // "d1|c1|ctx".
                String dedupe = def.definitionIdentity() + '|'
                    + candidate.candidateId().value() + '|'
                    + current.canonicalIdentity();
                // A key seen before means this exact preview was already handed out, so the next
                // definition is tried instead.
                if (!emitted.add(dedupe)) continue;
                // Caps the set at 256 keys. The 257th insertion evicts the oldest key, which can
                // later be emitted again.
                while (emitted.size() > 256) {
                    emitted.remove(emitted.iterator().next());
                }
                GenerativeIntent intent = GenerativeIntent.from(
                    hypothesis, poolByIdentity);
                // The preview reuses the hypothesis identity in both hypothesis slots and an empty
                // sorted set. Its blast radius and rollback level are taken as enum names from the
                // strategy just built.
                GeneratedCandidatePreview preview =
                    new GeneratedCandidatePreview(
                        candidate.candidateId().value(),
                        spec.identity().value(), new TreeSet<>(),
                        hypothesis.identity(), hypothesis.identity(),
                        spec.binding().state(), true,
                        spec.safety().maximumBlastRadius().name(),
                        spec.rollback().level().name(), false, false);
                // Wraps intent, strategy, candidate and preview in a ready preview-service result,
                // so downstream code sees the same shape as an ordinary generated preview.
                GeneratedCandidatePreviewService.Result previewResult =
                    new GeneratedCandidatePreviewService.Result(true,
                        GeneratedCandidatePreviewService.Reason
                            .PREVIEW_READY,
                        intent, spec, candidate, preview);
                ObservedOptimizationQuestion question = question(
                    observation, def, current, hypothesis, detection,
                    candidate.candidateId().value());
                // The chain links question, hypothesis and preview to the detection's runtime
                // binding identity.
                RuntimeOptimizationHypothesisBridge.Chain chain =
                    RuntimeOptimizationHypothesisBridge.Chain.create(question,
                        hypothesis, previewResult,
                        detection.runtimeBindingIdentity());
                return new Result(Status.PREVIEW_GENERATED,
                    new RuntimeOptimizationHypothesisBridge.Result(
                        RuntimeOptimizationHypothesisBridge.Status.PREVIEW_GENERATED,
                        Set.of(RuntimeOptimizationHypothesisBridge.Reason
                            .PREVIEWS_READY),
                        List.of(preview), List.of(chain)),
                    def.definitionIdentity(),
                    "synthesized physical capability materialized as ordinary governed bootstrap candidate",
                    examined);
            }
        }
        // Reached when no definition survived the filters, synthesis declined for each, or every
        // synthesized key was already emitted.
        return new Result(Status.NO_READY_CAPABILITY,
            new RuntimeOptimizationHypothesisBridge.Result(
                RuntimeOptimizationHypothesisBridge.Status.NO_HYPOTHESIS,
                Set.of(RuntimeOptimizationHypothesisBridge.Reason
                    .ENGINE_NO_HYPOTHESIS),
                List.of(), List.of()),
            "", "no exact current synthesized physical capability requires a bootstrap experiment",
            examined);
    }

    /** Client-side variant: accepts only a CLIENT_MAIN observed context on the client runtime side. */
    public synchronized Result evaluateClient(
        CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
        Map<String, StrategySpec> strategiesByCandidateId,
        SynthesizedPhysicalCapabilityStore.Snapshot capabilities,
        SortedMap<String, PhysicalInterventionDriver.Descriptor> drivers,
        String actionId, TargetIdentity.Subsystem subsystem) {
        // Takes no detection. Freshness and runtime binding are instead derived from the snapshot
        // and context by ClientObservedTargetRuntimeContext.
        if (coherent == null || current == null
            || strategiesByCandidateId == null || capabilities == null
            || drivers == null || actionId == null || subsystem == null) {
            return blocked("incomplete CLIENT physical capability preview input");
        }
        // Environment and target are null-checked here because they are dereferenced below. Only
        // the client runtime side on the CLIENT_MAIN thread role is accepted. The store health
        // check matches the server path.
        if (!coherent.ready() || current.availability()
                != CurrentDecisionContext.Availability.DESCRIBED
            || current.environment() == null || current.target() == null
            || !ClientObservedTargetRuntimeContext.RUNTIME_SIDE.equals(current.environment().side())
            || !"CLIENT_MAIN".equals(current.environment().threadRole())
            || capabilities.health().status()
                == SynthesizedPhysicalCapabilityStore.Status.DEGRADED) {
            return blocked("stale or non-CLIENT physical capability preview input");
        }
        String target = current.target().targetKey().value();
        String group = current.target().groupKey().value();
        String pack = current.environment().stableAttributes()
            .getOrDefault("packExactId", current.environment().fingerprintHash());
        Map<String, StrategySpec> poolByIdentity = new TreeMap<>();
        strategiesByCandidateId.values().forEach(v -> poolByIdentity.put(v.identity().value(), v));
        int examined = 0;
        for (SynthesizedPhysicalCapabilityDefinition def : capabilities.activeDefinitionsFor(target, group, pack)) {
            examined++;
            if (!def.exactTargetKey().equals(target) || !def.exactGroupKey().equals(group) || !def.packExactId().equals(pack)
                || !new ModBehaviorPreservationPolicy().evaluate(def).allowed()) continue;
            PhysicalInterventionDriver.Descriptor driver = drivers.get(def.implementationKey());
            if (driver == null || !driver.driverIdentity().equals(def.driverIdentity())
                || !new PlayerIntentProtectionPolicy().evaluate(driver, def.defaultPhysicalVector()).allowed()) continue;
            // Hashes generation and coherent source identity in place of a detection identity.
            String observation = clientObservation(def, current, coherent);
            OptimizationHypothesis hypothesis = OptimizationHypothesis.create(Set.of(observation), target,
                current.canonicalIdentity(), Set.of(), "", def.sourceGapIdentity(),
                Set.of("proactive-client-coverage-gap", "synthesized-physical-driver", def.semanticProbe().probeIdentity()),
                OptimizationHypothesis.TransformationClass.NEW_FAMILY_EXPLORATION,
                OptimizationHypothesis.Direction.INFORMATION_SEEKING, 1.0, 0,
                Set.of(OptimizationHypothesis.Reason.EXPLICIT_EVIDENCE_GAP,
                    OptimizationHypothesis.Reason.INFORMATION_GAIN,
                    OptimizationHypothesis.Reason.BOUNDED_EXPERIMENT_COST,
                    OptimizationHypothesis.Reason.BOTTLENECK_CAPABILITY_MATCH,
                    OptimizationHypothesis.Reason.NOVEL_NON_DUPLICATE),
                def.provenanceIdentity(), ClientObservedTargetRuntimeContext.freshness(coherent, current),
                "capability", def.definitionIdentity());
            StrategySpec spec = strategy(def, current, hypothesis);
            GenerativeCandidateSynthesizer.Result synthesized = new GenerativeCandidateSynthesizer().synthesize(spec, actionId, subsystem);
            // Unlike the server path, a declined synthesis exits this iteration early. The effect
            // is the same: the next definition is tried.
            if (!synthesized.synthesized()) continue;
            CandidateSpec candidate = synthesized.candidate().candidate();
            String dedupe = def.definitionIdentity() + '|' + candidate.candidateId().value() + '|'
                + current.canonicalIdentity();
            // Shares the emitted set and the 256-key cap with evaluate, so a key emitted by either
            // entry point suppresses the same key in the other.
            if (!emitted.add(dedupe)) continue;
            while (emitted.size() > 256) emitted.remove(emitted.iterator().next());
            GenerativeIntent intent = GenerativeIntent.from(hypothesis, poolByIdentity);
            GeneratedCandidatePreview preview = new GeneratedCandidatePreview(candidate.candidateId().value(),
                spec.identity().value(), new TreeSet<>(), hypothesis.identity(), hypothesis.identity(), spec.binding().state(),
                true, spec.safety().maximumBlastRadius().name(), spec.rollback().level().name(), false, false);
            GeneratedCandidatePreviewService.Result previewResult = new GeneratedCandidatePreviewService.Result(true,
                GeneratedCandidatePreviewService.Reason.PREVIEW_READY, intent, spec, candidate, preview);
            // Selects the client overload of question, which adds the client-frame causal tags.
            ObservedOptimizationQuestion question = question(observation, def, current, hypothesis, candidate.candidateId().value());
            String runtimeBinding = ClientObservedTargetRuntimeContext.runtimeBindingIdentity(coherent, current);
            RuntimeOptimizationHypothesisBridge.Chain chain = RuntimeOptimizationHypothesisBridge.Chain.create(question, hypothesis,
                previewResult, runtimeBinding);
            return new Result(Status.PREVIEW_GENERATED,
                new RuntimeOptimizationHypothesisBridge.Result(RuntimeOptimizationHypothesisBridge.Status.PREVIEW_GENERATED,
                    Set.of(RuntimeOptimizationHypothesisBridge.Reason.PREVIEWS_READY), List.of(preview), List.of(chain)),
                def.definitionIdentity(), "CLIENT synthesized physical capability materialized as ordinary governed candidate", examined);
        }
        return new Result(Status.NO_READY_CAPABILITY,
            new RuntimeOptimizationHypothesisBridge.Result(RuntimeOptimizationHypothesisBridge.Status.NO_HYPOTHESIS,
                Set.of(RuntimeOptimizationHypothesisBridge.Reason.ENGINE_NO_HYPOTHESIS), List.of(), List.of()), "",
            "no exact current CLIENT synthesized physical capability requires a bootstrap experiment", examined);
    }

    /**
     * Encodes fixed key/value pairs in a set order and hashes them. Changing a key, value or order
     * changes every resulting observation identity.
     */
    private static String clientObservation(SynthesizedPhysicalCapabilityDefinition def, CurrentDecisionContext current,
        CoherentDecisionInputSnapshot coherent) {
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "kind", "autonomous-client-physical-capability-bootstrap-v1");
        ContractValues.appendCanonical(out, "definition", def.definitionIdentity());
        ContractValues.appendCanonical(out, "surface", def.semanticSurfaceKey());
        ContractValues.appendCanonical(out, "context", current.canonicalIdentity());
        ContractValues.appendCanonical(out, "generation", Long.toString(coherent.generationId()));
        ContractValues.appendCanonical(out, "source", ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()));
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Builds a question carrying one new-family proposal tied to the candidate and hypothesis.
     * Compared with the server overload, it also requires a client-frame causal tag and a
     * client-frame causal measurement check.
     */
    private static ObservedOptimizationQuestion question(String observation,
        SynthesizedPhysicalCapabilityDefinition def, CurrentDecisionContext current,
        OptimizationHypothesis hypothesis, String candidateId) {
        ObservedOptimizationQuestion.Proposal proposal =
            new ObservedOptimizationQuestion.Proposal(
                OptimizationHypothesis.TransformationClass.NEW_FAMILY_EXPLORATION,
                Set.of(), "capability", def.definitionIdentity(),
                OptimizationHypothesis.Direction.INFORMATION_SEEKING,
                1.0, 0, false, candidateId, hypothesis.identity());
        return new ObservedOptimizationQuestion(observation,
            def.exactTargetKey(), current.canonicalIdentity(),
            def.sourceGapIdentity(), Set.of("synthesized-physical-driver",
                def.semanticProbe().probeIdentity(), "client-frame-causal-required"),
            def.effectScopes(), Set.of("exact-readback", "exact-rollback",
                "driver-bound-semantic-probe", "client-frame-causal-measurement"),
            Set.of(current.canonicalIdentity()), true, false, false,
            def.provenanceIdentity(), hypothesis.freshness(),
            List.of(proposal));
    }

    /**
     * Assembles a bootstrap strategy bound to the definition's driver and implementation key. It
     * is scoped to the exact target and group, with subsystem blast radius and an exact-rollback
     * reference of the form driverIdentity#exact-rollback.
     */
    private static StrategySpec strategy(
        SynthesizedPhysicalCapabilityDefinition def,
        CurrentDecisionContext current, OptimizationHypothesis hypothesis) {
        Map<String, StrategySpec.Parameter> params = new TreeMap<>();
        // A definition vector without a cap entry falls back to 65536.
        String cap = def.defaultPhysicalVector().getOrDefault("cap", "65536");
        params.put("enabled", new StrategySpec.Parameter(
            "enabled", StrategySpec.ParameterType.BOOLEAN, "true", "", "",
            Set.of(), "", ""));
        // The cap is declared as an integer with bounds 1 to 1048576, given both as range and as
        // limits.
        params.put("cap", new StrategySpec.Parameter("cap",
            StrategySpec.ParameterType.INTEGER, cap, "1", "1048576",
            Set.of(), "1", "1048576"));
        StrategySpec.Primitive primitive = new StrategySpec.Primitive(
            StrategySpec.OpenIdentity.of(def.primitiveKind()), Map.of(),
            Set.of());
        // A TreeSet is used so the merged invariants are sorted and duplicates between probe and
        // policy collapse.
        TreeSet<String> invariants = new TreeSet<>(
            def.semanticProbe().invariants());
        ModBehaviorPreservationPolicy behaviorPolicy =
            new ModBehaviorPreservationPolicy();
        invariants.addAll(behaviorPolicy.requiredInvariants());
        // Only definitions in the RESOURCE domain also demand visual output equivalence.
        if (def.domain() == ProactiveEcosystemSurface.Domain.RESOURCE) {
            invariants.add("visual-output-equivalence");
        }
        // Forbidden effects merge probe, policy and three fixed entries into one sorted,
        // duplicate-free set.
        TreeSet<String> forbidden = new TreeSet<>(
            def.semanticProbe().forbiddenEffects());
        forbidden.addAll(behaviorPolicy.requiredForbiddenEffects());
        forbidden.add("player-options-immutable");
        forbidden.add("visual-fidelity-immutable");
        forbidden.add("visible-content-omission-forbidden");
        // The strategy's supporting evidence names the coverage gap and semantic probe. Its
        // invalidation triggers name a missing driver and pack drift. Its final policy set records
        // the player-intent policy version, the mod-behavior policy and the probe.
        return new StrategySpec(
            StrategySpec.OpenIdentity.of(
                "ao:family/autonomous-physical-capability"),
            StrategySpec.OpenIdentity.of(
                "ao:origin/autonomous-capability-synthesis"),
            def.exactTargetKey(), def.exactGroupKey(), List.of(primitive),
            params, Set.of("coverage-gap:" + def.sourceGapIdentity(),
                "semantic-probe:" + def.semanticProbe().probeIdentity()),
            Set.of("driver-unavailable:" + def.implementationKey(),
                "pack-drift:" + def.packExactId()), declaredScope(def), Set.of(
                    current.canonicalIdentity(),
                    "packExact:" + def.packExactId()), new StrategySpec.Safety(
                        def.exactTargetKey(), Set.of(def.primitiveKind()),
                        StrategySpec.BlastRadius.SUBSYSTEM, true, forbidden,
                        invariants, def.runtimeCapability(), true),
            new StrategySpec.Rollback(def.driverIdentity() + "#exact-rollback",
                def.rollbackLevel(), true), new StrategySpec.Binding(
                    StrategySpec.BindingState.BOUND, def.driverIdentity(),
                    "generated-physical-v1", def.implementationKey(),
                    def.defaultPhysicalVector()), new StrategySpec.Lineage(
                        StrategySpec.LineageRelation.BOOTSTRAP, Set.of(),
                        def.definitionIdentity(), def.sourceGapIdentity(), 0),
            hypothesis.identity(), Set.of(
                "player-intent-policy:"
                    + def.playerIntentPolicyVersion(),
                "mod-behavior-policy:ao-mod-behavior-preservation-v1",
                "semantic-probe:"
                    + def.semanticProbe().probeIdentity()));
    }

    /**
     * Picks one effect scope for the strategy's declared scope. The question builders pass the
     * full scope set instead.
     */
    private static String declaredScope(
        SynthesizedPhysicalCapabilityDefinition def) {
        // Throws rather than returning a default. The exception leaves evaluate or evaluateClient
        // before the emitted set is touched for that definition.
        if (def == null || def.effectScopes().isEmpty()) {
            throw new IllegalArgumentException(
                "generated physical capability requires declared effect scope");
        }
        // Takes the first element in the scope set's sort order, so the choice is deterministic
        // for a given set.
        return def.effectScopes().first();
    }

    /**
     * Server-side observation hash. It is tied to the detection identity, so a new detection gives
     * a new observation, hypothesis and chain.
     */
    private static String observation(
        SynthesizedPhysicalCapabilityDefinition def,
        CurrentDecisionContext current,
        ExperimentOpportunityDetection detection) {
        StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "kind", "autonomous-physical-capability-bootstrap-v1");
        ContractValues.appendCanonical(out, "definition", def.definitionIdentity());
        ContractValues.appendCanonical(out, "surface", def.semanticSurfaceKey());
        ContractValues.appendCanonical(out, "context", current.canonicalIdentity());
        ContractValues.appendCanonical(out, "detection", detection.detectionIdentity());
        // The prefix marks the value as a SHA-256 digest of the canonical text.
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Server overload of question. Its tags and checks lack the client-frame entries used by the
     * client overload.
     */
    private static ObservedOptimizationQuestion question(String observation,
        SynthesizedPhysicalCapabilityDefinition def,
        CurrentDecisionContext current, OptimizationHypothesis hypothesis,
        ExperimentOpportunityDetection detection, String candidateId) {
        ObservedOptimizationQuestion.Proposal proposal =
            new ObservedOptimizationQuestion.Proposal(
                OptimizationHypothesis.TransformationClass.NEW_FAMILY_EXPLORATION,
                Set.of(), "capability", def.definitionIdentity(),
                OptimizationHypothesis.Direction.INFORMATION_SEEKING,
                1.0, 0, false, candidateId, hypothesis.identity());
        return new ObservedOptimizationQuestion(observation,
            def.exactTargetKey(), current.canonicalIdentity(),
            def.sourceGapIdentity(), Set.of("synthesized-physical-driver",
                def.semanticProbe().probeIdentity()),
            def.effectScopes(), Set.of("exact-readback", "exact-rollback",
                "driver-bound-semantic-probe"), Set.of(current.canonicalIdentity()),
            true, false, false, def.provenanceIdentity(),
            hypothesis.freshness(), List.of(proposal));
    }

    /**
     * Carries only the detail text, with an empty definition identity and empty preview and chain
     * lists on a degraded-source delegate.
     */
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED,
            new RuntimeOptimizationHypothesisBridge.Result(
                RuntimeOptimizationHypothesisBridge.Status.DEGRADED_INPUT,
                Set.of(RuntimeOptimizationHypothesisBridge.Reason
                    .SOURCE_DEGRADED), List.of(), List.of()),
            "", detail, 0);
    }
}
