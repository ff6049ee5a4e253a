/*
 * Produces a preview for a generated mini optimizer program by combining a scoped discovery loop
 * with live revalidation through the synthesized tool application bridge. The full evaluate lets
 * the discovery loop select one program, and it ends early unless the loop reports
 * DISCOVERY_READY. evaluateDirect then resolves active tools for the current target and group, and
 * filters candidate programs through intent, behavior, kernel and invariant checks. The first
 * program whose tool application yields a matching preview wins. A successful preview is recorded
 * back into the discovery store, and a conflicting or degraded append turns the result into
 * BLOCKED.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.evrivel.target.TargetIdentity;

/** Current-scope bridge that previews an already-generated mini optimizer through existing authority. */
public final class RuntimeGeneratedMiniOptimizerBridge {
    public static final String ADAPTER_IDENTITY = "ao:runtime-generated-mini-optimizer-v1";
    public enum Status { PREVIEW_GENERATED, NO_ACTIVE_PROGRAM, INSUFFICIENT_EVIDENCE, BLOCKED }

    public record Result(Status status,
                         RuntimeOptimizationHypothesisBridge.Result delegate,
                         String programIdentity,
                         String capabilityKernelIdentity,
                         int programsExamined,
                         String detail) {
        /**
         * status and delegate may not be null, which is why every path without a tool preview
         * supplies emptyDelegate(); null strings become "".
         */
        public Result {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(delegate, "delegate");
            programIdentity = programIdentity == null ? "" : programIdentity;
            capabilityKernelIdentity = capabilityKernelIdentity == null ? "" : capabilityKernelIdentity;
            detail = detail == null ? "" : detail;
        }
    }

    /**
     * Both collaborators live as long as this bridge; because the public methods are synchronized,
     * calls into them from this instance never overlap.
     */
    private final RuntimeSynthesizedToolApplicationBridge toolApplication =
            new RuntimeSynthesizedToolApplicationBridge();
    private final ScopedMiniOptimizerAutonomousDiscoveryLoop discoveryLoop =
            new ScopedMiniOptimizerAutonomousDiscoveryLoop();

    public synchronized Result evaluate(GeneratedMiniOptimizerStore.Snapshot programSnapshot,
                                        GeneratedCapabilityKernel kernel,
                                        CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
                                        ExperimentOpportunityDetection detection,
                                        Map<String, StrategySpec> liveStrategies,
                                        SynthesizedOptimizationToolStore.Snapshot tools,
                                        GeneratedCandidateRegistry.Snapshot registry, String contextId,
                                        TargetIdentity.Subsystem sourceSubsystem) {
        // Skips the discovery loop entirely: a blank required identity makes evaluateDirect
        // consider every program for the current target and group, with no proactive directive.
        return evaluateDirect(programSnapshot, kernel, coherent, current, detection, liveStrategies,
                tools, registry, contextId, sourceSubsystem, "", null);
    }

    public synchronized Result evaluate(GeneratedMiniOptimizerStore.Snapshot programSnapshot,
                                        GeneratedCapabilityKernel kernel,
                                        CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
                                        ExperimentOpportunityDetection detection,
                                        Map<String, StrategySpec> liveStrategies,
                                        SynthesizedOptimizationToolStore.Snapshot tools,
                                        GeneratedCandidateRegistry.Snapshot registry,
                                        GeneratedMiniOptimizerDiscoveryStore discoveryStore,
                                        String contextId, TargetIdentity.Subsystem sourceSubsystem) {
        // Forwards to the full overload with a null proactive directive.
        return evaluate(programSnapshot, kernel, coherent, current, detection, liveStrategies, tools,
                registry, discoveryStore, null, contextId, sourceSubsystem);
    }

    public synchronized Result evaluate(GeneratedMiniOptimizerStore.Snapshot programSnapshot,
                                        GeneratedCapabilityKernel kernel,
                                        CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
                                        ExperimentOpportunityDetection detection,
                                        Map<String, StrategySpec> liveStrategies,
                                        SynthesizedOptimizationToolStore.Snapshot tools,
                                        GeneratedCandidateRegistry.Snapshot registry,
                                        GeneratedMiniOptimizerDiscoveryStore discoveryStore,
                                        ProactiveEcosystemDiscoveryEngine.Directive proactiveDirective,
                                        String contextId, TargetIdentity.Subsystem sourceSubsystem) {
        // A missing store blocks before the discovery loop runs, since a later proposal could not
        // be recorded.
        if (discoveryStore == null) return blocked("mini optimizer discovery store unavailable", kernel);
        ScopedMiniOptimizerAutonomousDiscoveryLoop.Result selected =
                discoveryLoop.evaluate(programSnapshot, kernel, coherent, current, detection, liveStrategies,
                        tools, registry, discoveryStore, proactiveDirective);
        if (selected.status() == ScopedMiniOptimizerAutonomousDiscoveryLoop.Status.BLOCKED) {
            return blocked(selected.detail(), kernel);
        }
        if (selected.status() == ScopedMiniOptimizerAutonomousDiscoveryLoop.Status.NO_ACTIVE_PROGRAM) {
            // NO_ACTIVE_PROGRAM and the other non-ready statuses keep the loop's programsExamined
            // count and detail rather than a count from this class.
            return new Result(Status.NO_ACTIVE_PROGRAM, emptyDelegate(), "", kernel.snapshot().identity(),
                    selected.programsExamined(), selected.detail());
        }
        if (selected.status() != ScopedMiniOptimizerAutonomousDiscoveryLoop.Status.DISCOVERY_READY) {
            return new Result(Status.INSUFFICIENT_EVIDENCE, emptyDelegate(), "",
                    kernel.snapshot().identity(), selected.programsExamined(), selected.detail());
        }
        // Passing the selected identity restricts evaluateDirect to at most that one program.
        Result delegated = evaluateDirect(programSnapshot, kernel, coherent, current, detection, liveStrategies,
                tools, registry, contextId, sourceSubsystem, selected.programIdentity(), proactiveDirective);
        // Non-preview results are returned as they are, without the discovery fields appended
        // below.
        if (delegated.status() != Status.PREVIEW_GENERATED) return delegated;
        GeneratedMiniOptimizerProgram program =
                programSnapshot.programs().get(selected.programIdentity());
        // The selected program must still be in the snapshot and the delegate must hold a preview;
        // only the first preview is recorded.
        if (program == null || delegated.delegate().previews().isEmpty()) {
            return blocked("discovery-selected mini optimizer lost exact proposal binding", kernel);
        }
        GeneratedCandidatePreview preview = delegated.delegate().previews().get(0);
        GeneratedMiniOptimizerDiscoveryStore.AppendResult observation =
                discoveryLoop.recordProposal(program, detection, current, selected, preview, discoveryStore);
        // Only CONFLICT and DEGRADED block; any other append outcome is accepted.
        if (observation == GeneratedMiniOptimizerDiscoveryStore.AppendResult.CONFLICT
                || observation == GeneratedMiniOptimizerDiscoveryStore.AppendResult.DEGRADED) {
            return blocked("mini optimizer proposal could not be durably linked to local discovery", kernel);
        }
        // The detail gains three fields, e.g. "...; scopedDiscovery=D; localHypothesis=H;
        // localSignal=S", linking the preview to its discovery record.
        return new Result(Status.PREVIEW_GENERATED, delegated.delegate(), delegated.programIdentity(),
                delegated.capabilityKernelIdentity(), delegated.programsExamined(), delegated.detail()
                + "; scopedDiscovery=" + selected.discoveryObservationIdentity()
                + "; localHypothesis=" + selected.localHypothesisIdentity()
                + "; localSignal=" + selected.signal().name());
    }

    private Result evaluateDirect(GeneratedMiniOptimizerStore.Snapshot programSnapshot,
                                  GeneratedCapabilityKernel kernel,
                                  CoherentDecisionInputSnapshot coherent, CurrentDecisionContext current,
                                  ExperimentOpportunityDetection detection,
                                  Map<String, StrategySpec> liveStrategies,
                                  SynthesizedOptimizationToolStore.Snapshot tools,
                                  GeneratedCandidateRegistry.Snapshot registry, String contextId,
                                  TargetIdentity.Subsystem sourceSubsystem, String requiredProgramIdentity,
                                  ProactiveEcosystemDiscoveryEngine.Directive proactiveDirective) {
        // A null in any argument except the last two blocks; a null kernel still works because
        // blocked() then reports an empty kernel identity.
        if (programSnapshot == null || kernel == null || coherent == null || current == null || detection == null
                || liveStrategies == null || tools == null || registry == null || contextId == null
                || sourceSubsystem == null) {
            return blocked("incomplete mini optimizer runtime input", kernel);
        }
        // A degraded program store or a coherent snapshot that is not ready blocks before any tool
        // resolution.
        if (programSnapshot.health().status() == GeneratedMiniOptimizerStore.Status.DEGRADED
                || !coherent.ready()) {
            return blocked("mini optimizer store or coherent runtime degraded", kernel);
        }
        if (current.target() == null) return blocked("mini optimizer target unavailable", kernel);
        // The target and group keys drive both tool resolution and program lookup, so tools and
        // programs come from the same scope.
        String targetKey = current.target().targetKey().value();
        String groupKey = current.target().groupKey().value();
        SynthesizedOptimizationToolResolver.Result resolved =
                new SynthesizedOptimizationToolResolver().resolve(
                        tools, coherent, registry, targetKey, groupKey);
        // Only a BLOCKED resolution stops here; other statuses continue with whatever activeTools
        // holds.
        if (resolved.status() == SynthesizedOptimizationToolResolver.Status.BLOCKED) {
            return blocked(resolved.detail(), kernel);
        }
        // Counts every program iterated, including ones skipped later, and reports the total in
        // both the success and the fallback results.
        int considered = 0;
        Collection<GeneratedMiniOptimizerProgram> current_programs;
        // With a required identity the candidate list holds zero or one program; a missing program
        // gives an empty list and so NO_ACTIVE_PROGRAM at the end.
        if (requiredProgramIdentity != null && !requiredProgramIdentity.isBlank()) {
            GeneratedMiniOptimizerProgram selected =
                    programSnapshot.programs().get(requiredProgramIdentity);
            current_programs = selected == null ? List.of() : List.of(selected);
        } else {
            current_programs = programSnapshot.programsFor(targetKey, groupKey);
        }
        for (GeneratedMiniOptimizerProgram program : current_programs) {
            considered++;
            // Skips a stored program whose own identity differs from the key it was looked up
            // under; it has already been counted.
            if (requiredProgramIdentity != null && !requiredProgramIdentity.isBlank()
                    && !requiredProgramIdentity.equals(program.programIdentity())) continue;
            // A program whose source tool is not among the currently active tools is skipped
            // rather than blocked.
            SynthesizedOptimizationTool tool =
                    resolved.activeTools().get(program.sourceToolIdentity());
            if (tool == null) continue;
            var intentDecision =
                    new PlayerIntentProtectionPolicy().evaluate(program, tool, kernel);
            if (!intentDecision.allowed()) continue;
            // Besides the behavior checks, the kernel must support the pair, and program and tool
            // must have equal safety invariants, runtime capability and rollback level; any
            // mismatch moves on to the next program.
            ModBehaviorPreservationPolicy behaviorPolicy = new ModBehaviorPreservationPolicy();
            // A rejected program is still accepted when the live tool's reason is the historical semantic guard.
            if (!behaviorPolicy.evaluate(tool).allowed()
                    || (!behaviorPolicy.evaluate(program).allowed()
                            && !behaviorPolicy.evaluate(tool).reason()
                                    .equals(ModBehaviorPreservationPolicy.Reason.HISTORICAL_FBB_SEMANTIC_GUARD))
                    || !kernel.supports(program, tool)
                    || !program.requiredSafetyInvariants().equals(tool.requiredSafetyInvariants())
                    || program.runtimeCapability() != tool.runtimeCapability()
                    || program.rollbackLevel() != tool.rollbackLevel()) continue;
            // The tool application bridge runs for the program's source tool, with the same kernel
            // and directive.
            RuntimeSynthesizedToolApplicationBridge.Result inner =
                    toolApplication.evaluate(coherent, current, detection, liveStrategies, tools,
                            registry, contextId, sourceSubsystem, program.sourceToolIdentity(),
                            proactiveDirective, kernel);
            // The preview counts only if it names the program's source tool and the live tool's
            // current support identity; otherwise the loop tries the next program.
            if (inner.status() == RuntimeSynthesizedToolApplicationBridge.Status.PREVIEW_GENERATED
                    && inner.toolIdentity().equals(program.sourceToolIdentity())
                    && inner.supportIdentity().equals(tool.supportIdentity())) {
                // A rebind is when the live tool's support identity differs from the one the
                // program recorded, e.g. recorded "supA" and live "supB" adds ";
                // semantic-support-rebind" to the detail.
                boolean rebindAccepted =
                        !tool.supportIdentity().equals(program.sourceSupportIdentity());
                return new Result(Status.PREVIEW_GENERATED, inner.delegate(), program.programIdentity(),
                        kernel.snapshot().identity(), considered,
                        "generated mini optimizer revalidated current live support and executed only through safe capability kernel"
                        + (rebindAccepted ? "; semantic-support-rebind" : ""));
            }
        }
        // No candidates gives NO_ACTIVE_PROGRAM, and candidates that all failed give
        // INSUFFICIENT_EVIDENCE; the kernel is known to be non-null here.
        return new Result(current_programs.isEmpty() ? Status.NO_ACTIVE_PROGRAM
                : Status.INSUFFICIENT_EVIDENCE, emptyDelegate(), "", kernel.snapshot().identity(),
                considered, current_programs.isEmpty()
                ? "no generated mini optimizer program for current target/group"
                : "no current-scope program has executable authority");
    }

    /**
     * Blocked results always report zero programs examined and an empty program identity.
     */
    private static Result blocked(String detail, GeneratedCapabilityKernel kernel) {
        return new Result(Status.BLOCKED, emptyDelegate(), "",
                kernel == null ? "" : kernel.snapshot().identity(), 0, detail);
    }

    /**
     * A fresh NO_HYPOTHESIS delegate with empty lists fills Result's required delegate when no
     * tool preview exists.
     */
    private static RuntimeOptimizationHypothesisBridge.Result emptyDelegate() {
        return new RuntimeOptimizationHypothesisBridge.Result(
                RuntimeOptimizationHypothesisBridge.Status.NO_HYPOTHESIS,
                Set.of(RuntimeOptimizationHypothesisBridge.Reason.ENGINE_NO_HYPOTHESIS),
                List.of(), List.of());
    }
}
