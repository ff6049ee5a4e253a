/*
 * Turns an active synthesized optimization tool into a single generated-candidate preview, but
 * only when the runtime context, the opportunity detection and the exact-context knowledge all
 * agree. evaluate first checks inputs and freshness, then resolves the active tools for the
 * current target and group. For each tool it walks parent strategies in candidate-id order,
 * filters them by eligibility and stable positive evidence, and picks one primitive to add. It
 * then tries three binders in turn: the FBB binder, exact projection and composite projection. The
 * first child that binds, synthesizes and is not already in the instance's bounded dedupe set
 * becomes the result. Every evaluate overload is synchronized, so only one caller at a time
 * touches that shared set.
 */
package org.evrivel.experiment;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.target.TargetIdentity;

public final class RuntimeSynthesizedToolApplicationBridge {
  public static final String ADAPTER_IDENTITY = "ao:runtime-synthesized-tool-application-v1";

  /**
   * Outcomes of evaluate: a returned preview chain, no tool the resolver considers active, active
   * tools that yielded no preview, or missing or stale input.
   */
  public enum Status {
    PREVIEW_GENERATED,
    NO_ACTIVE_TOOL,
    INSUFFICIENT_EVIDENCE,
    BLOCKED
  }

  /**
   * Pairs the delegate bridge result with the identities of the tool that produced a preview and
   * the number of tools visited up to that point.
   */
  public record Result(
      Status status,
      RuntimeOptimizationHypothesisBridge.Result delegate,
      String toolIdentity,
      String supportIdentity,
      int toolsExamined,
      String detail) {
    /**
     * Null strings become empty, so callers can test them with isBlank. Status and delegate must
     * be present, and a negative tool count is rejected.
     */
    public Result {
      Objects.requireNonNull(status, "status");
      Objects.requireNonNull(delegate, "delegate");
      toolIdentity = toolIdentity == null ? "" : toolIdentity;
      supportIdentity = supportIdentity == null ? "" : supportIdentity;
      detail = detail == null ? "" : detail;
      if (toolsExamined < 0) throw new IllegalArgumentException("negative tool count");
    }
  }

  /**
   * First binder tried, and only when both the tool and the parent pass the exact FBB checks.
   */
  private final FbbVarintPrimitiveAddAuthority fbbBinder = new FbbVarintPrimitiveAddAuthority();
  /**
   * Second binder, used when the FBB binder was skipped or did not bind.
   */
  private final SynthesizedToolExactProjectionAuthority exactProjection =
      new SynthesizedToolExactProjectionAuthority();
  /**
   * Last binder; if it also fails to bind, the candidate is skipped.
   */
  private final SynthesizedToolCompositeProjectionAuthority compositeProjection =
      new SynthesizedToolCompositeProjectionAuthority();
  /**
   * Insertion-ordered keys of previews already returned by this instance. Because of the 128-entry
   * cap, a combination can be emitted again once its key has been evicted.
   */
  private final LinkedHashSet<String> emitted = new LinkedHashSet<>();

  /**
   * Applies any active tool (the empty required identity matches all), with no proactive directive
   * and a fresh kernel.
   */
  public synchronized Result evaluate(
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      ExperimentOpportunityDetection detection,
      Map<String, StrategySpec> strategiesByCandidateId,
      SynthesizedOptimizationToolStore.Snapshot tools,
      GeneratedCandidateRegistry.Snapshot registry,
      String actionId,
      TargetIdentity.Subsystem subsystem) {
    return evaluate(
        coherent,
        current,
        detection,
        strategiesByCandidateId,
        tools,
        registry,
        actionId,
        subsystem,
        "",
        null,
        new GeneratedCapabilityKernel());
  }

  /**
   * A null or blank requiredToolIdentity matches every tool; otherwise only the tool with that
   * exact identity is tried.
   */
  public synchronized Result evaluate(
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      ExperimentOpportunityDetection detection,
      Map<String, StrategySpec> strategiesByCandidateId,
      SynthesizedOptimizationToolStore.Snapshot tools,
      GeneratedCandidateRegistry.Snapshot registry,
      String actionId,
      TargetIdentity.Subsystem subsystem,
      String requiredToolIdentity) {
    return evaluate(
        coherent,
        current,
        detection,
        strategiesByCandidateId,
        tools,
        registry,
        actionId,
        subsystem,
        requiredToolIdentity,
        null,
        new GeneratedCapabilityKernel());
  }

  /**
   * Like the previous overload, but a matching directive can open the proactive path.
   */
  public synchronized Result evaluate(
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      ExperimentOpportunityDetection detection,
      Map<String, StrategySpec> strategiesByCandidateId,
      SynthesizedOptimizationToolStore.Snapshot tools,
      GeneratedCandidateRegistry.Snapshot registry,
      String actionId,
      TargetIdentity.Subsystem subsystem,
      String requiredToolIdentity,
      ProactiveEcosystemDiscoveryEngine.Directive proactiveDirective) {
    return evaluate(
        coherent,
        current,
        detection,
        strategiesByCandidateId,
        tools,
        registry,
        actionId,
        subsystem,
        requiredToolIdentity,
        proactiveDirective,
        new GeneratedCapabilityKernel());
  }

  /**
   * Returns on the first preview found, so at most one preview and one chain are ever produced per
   * call.
   */
  public synchronized Result evaluate(
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current,
      ExperimentOpportunityDetection detection,
      Map<String, StrategySpec> strategiesByCandidateId,
      SynthesizedOptimizationToolStore.Snapshot tools,
      GeneratedCandidateRegistry.Snapshot registry,
      String actionId,
      TargetIdentity.Subsystem subsystem,
      String requiredToolIdentity,
      ProactiveEcosystemDiscoveryEngine.Directive proactiveDirective,
      GeneratedCapabilityKernel kernel) {
    // requiredToolIdentity and proactiveDirective may be null; every other argument must be
    // present or the call is blocked with a zero tool count.
    if (coherent == null
        || current == null
        || detection == null
        || strategiesByCandidateId == null
        || tools == null
        || registry == null
        || actionId == null
        || subsystem == null
        || kernel == null) {
      return blocked("incomplete synthesized-tool input");
    }
    // True only when the directive grants no authority and matches the current context identity,
    // exact target key, group key and runtime side.
    var proactive = validProactiveDirective(proactiveDirective, current);
    // A valid proactive directive lets a detection that is not READY through, but STALE_INPUT and
    // DEGRADED_INPUT block regardless. The detection must carry the same coherent generation,
    // source identity and context as the current inputs, plus a non-blank runtime binding
    // identity, which the chain is later created with.
    if (!coherent.ready()
        || current.availability() != CurrentDecisionContext.Availability.DESCRIBED
        || (detection.status() != ExperimentOpportunityDetection.Status.READY && !proactive)
        || detection.status() == ExperimentOpportunityDetection.Status.STALE_INPUT
        || detection.status() == ExperimentOpportunityDetection.Status.DEGRADED_INPUT
        || detection.coherentGeneration() != coherent.generationId()
        || !detection
            .coherentSourceIdentity()
            .equals(ModernDecisionEvidence.coherentSourceIdentity(coherent.sources()))
        || !detection.contextIdentity().equals(current.canonicalIdentity())
        || detection.runtimeBindingIdentity().isBlank()) {
      return blocked("stale synthesized-tool runtime context");
    }
    // The resolver needs the target and group keys. Because validProactiveDirective returns false
    // when the target is null, proactive is already false here in that case.
    if (current.target() == null) return blocked("synthesized-tool target unavailable");
    var resolved =
        new SynthesizedOptimizationToolResolver()
            .resolve(
                tools,
                coherent,
                registry,
                current.target().targetKey().value(),
                current.target().groupKey().value());
    // A blocked resolver passes its own detail through. Any status other than ACTIVE is reported
    // as NO_ACTIVE_TOOL, with the resolver's supportsExamined in place of a tool count.
    if (resolved.status() == SynthesizedOptimizationToolResolver.Status.BLOCKED)
      return blocked(resolved.detail());
    if (resolved.status() != SynthesizedOptimizationToolResolver.Status.ACTIVE)
      return no(
          Status.NO_ACTIVE_TOOL,
          "no synthesized tool has current TRUSTED support",
          resolved.supportsExamined());
    // Distinct strategies sorted by identity; the identity map built from them is what
    // GenerativeIntent.from reads.
    var pool =
        strategiesByCandidateId.values().stream()
            .distinct()
            .sorted(Comparator.comparing(v -> v.identity().value()))
            .toList();
    var poolByIdentity = new TreeMap<String, StrategySpec>();
    pool.forEach(v -> poolByIdentity.put(v.identity().value(), v));
    // Counts every tool entered, including tools skipped by the filters below.
    var examined = 0;
    var intentPolicy = new PlayerIntentProtectionPolicy();
    for (var tool : resolved.activeTools().values()) {
      examined++;
      // Because && binds tighter than ||, the tool is skipped when a required identity is given
      // and differs, or when either policy disallows it.
      if (requiredToolIdentity != null
              && !requiredToolIdentity.isBlank()
              && !requiredToolIdentity.equals(tool.toolIdentity())
          || !intentPolicy.evaluate(tool, kernel).allowed()
          || !new ModBehaviorPreservationPolicy().evaluate(tool).allowed()) continue;
      // Computed once per tool, since it depends only on the tool.
      var exactFbbTool = exactExecutableFbbTool(tool);
      // Copying into a TreeMap visits candidates in ascending id order, so the chosen preview does
      // not depend on the caller's map iteration order.
      for (var entry : new TreeMap<>(strategiesByCandidateId).entrySet()) {
        var candidateId = entry.getKey();
        var parent = entry.getValue();
        if (!eligibleParent(parent, tool)) continue;
        // Candidates with no accumulated knowledge cannot show stable evidence and are skipped.
        var knowledge = coherent.knowledge().candidates().get(candidateId);
        if (knowledge == null) continue;
        // Knowledge is keyed as the accumulator keys the current context. Only evidence from this
        // exact context counts.
        var exact = knowledge.exactContexts().get(CandidateKnowledgeAccumulator.exactContextKey(current));
        // Proactive mode additionally restricts parents to the directive's exact target and group.
        if (!stablePositive(exact)
            || (proactive
                && (!parent.target().equals(proactiveDirective.exactTargetKey())
                    || !parent.group().equals(proactiveDirective.exactGroupKey()))))
          continue;
        // The FBB path fixes the primitive as VARINT_FAST. Otherwise a blank result means the tool
        // does not add exactly one primitive to this parent. A projection binder may later replace
        // this value with its own added primitive.
        var primitiveIdentity = "";
        if (exactFbbTool && eligibleFbbParent(parent, tool)) {
          primitiveIdentity = "VARINT_FAST";
        } else {
          primitiveIdentity = singleMissingPrimitive(parent, tool);
          if (primitiveIdentity.isBlank()) continue;
        }
        // The proactive prefix keeps observations from the proactive and reactive paths distinct
        // for the same inputs.
        var observation = observation(parent, candidateId, tool, current, coherent, detection, exact);
        if (proactive) observation = "proactive:" + proactiveDirective.directiveIdentity() + ":" + observation;
        // Proactive provenance names only the directive; reactive provenance names the tool and
        // the detection.
        var provenance =
            proactive
                ? "runtime-proactive-ecosystem:" + proactiveDirective.directiveIdentity()
                : "runtime-synthesized-tool:"
                    + tool.toolIdentity()
                    + ":"
                    + detection.detectionIdentity();
        var hypothesis =
            hypothesis(
                parent,
                candidateId,
                tool,
                current,
                detection,
                provenance,
                observation,
                primitiveIdentity,
                proactive);
        // Binders run in a fixed order and the first BOUND result wins. A failed FBB bind falls
        // through to the projections rather than skipping the candidate.
        StrategySpec child = null;
        var bindingDetail = "";
        if (exactFbbTool && eligibleFbbParent(parent, tool)) {
          var bound = fbbBinder.bind(parent, hypothesis);
          if (bound.status() == FbbVarintPrimitiveAddAuthority.Status.BOUND) {
            child = bound.strategySpec();
            bindingDetail = "historical exact FBB binder";
          }
        }
        if (child == null) {
          var projected = exactProjection.bind(parent, tool, registry, hypothesis, kernel);
          if (projected.status()
              == SynthesizedToolExactProjectionAuthority.Status.BOUND) {
            child = projected.strategySpec();
            primitiveIdentity = projected.addedPrimitiveIdentity();
            bindingDetail =
                "exact support projection=" + projected.supportStrategyIdentity();
          }
        }
        if (child == null) {
          var projected = compositeProjection.bind(parent, tool, registry, hypothesis, kernel);
          if (projected.status()
              != SynthesizedToolCompositeProjectionAuthority.Status.BOUND) continue;
          child = projected.strategySpec();
          primitiveIdentity = projected.addedPrimitiveIdentity();
          bindingDetail =
              "exact composite physical projection=" + projected.compositeImplementationKey();
        }
        // A child that binds but does not synthesize is skipped, and later candidates and tools
        // are still tried.
        var synthesized = new GenerativeCandidateSynthesizer().synthesize(child, actionId, subsystem);
        if (!synthesized.synthesized()) continue;
        var candidate = synthesized.candidate().candidate();
        var intent = GenerativeIntent.from(hypothesis, poolByIdentity);
        // Validity is recomputed from the child spec itself, and the hypothesis identity fills
        // both of those positions.
        var preview =
            new GeneratedCandidatePreview(
                candidate.candidateId().value(),
                child.identity().value(),
                new TreeSet<>(child.lineage().parentSpecIdentities()),
                hypothesis.identity(),
                hypothesis.identity(),
                child.binding().state(),
                new StrategySpecValidator().validate(child).valid(),
                child.safety().maximumBlastRadius().name(),
                child.rollback().level().name(),
                false,
                false);
        var previewResult =
            new GeneratedCandidatePreviewService.Result(
                true,
                GeneratedCandidatePreviewService.Reason.PREVIEW_READY,
                intent,
                child,
                candidate,
                preview);
        // Key made of support, parent, child and directive identity, or "reactive". Worked case:
        // two calls with unchanged inputs produce the same key, so the second call skips this
        // candidate and may end with INSUFFICIENT_EVIDENCE.
        var dedupe =
            tool.supportIdentity()
                + "|"
                + parent.identity().value()
                + "|"
                + child.identity().value()
                + "|"
                + (proactive ? proactiveDirective.directiveIdentity() : "reactive");
        if (!emitted.add(dedupe)) continue;
        // Keep only the most recent emissions, evicting the oldest first.
        while (emitted.size() > 128) emitted.remove(emitted.iterator().next());
        // Built only after the dedupe check, so work for an already-emitted preview stops before
        // the question and chain are created.
        var question =
            question(
                observation,
                parent,
                candidateId,
                tool,
                current,
                detection,
                provenance,
                hypothesis,
                primitiveIdentity);
        // Binds the question, hypothesis and preview to the detection's runtime binding identity
        // that the freshness check required to be non-blank.
        var chain =
            RuntimeOptimizationHypothesisBridge.Chain.create(
                question, hypothesis, previewResult, detection.runtimeBindingIdentity());
        // examined here includes the tool that produced the preview.
        return new Result(
            Status.PREVIEW_GENERATED,
            new RuntimeOptimizationHypothesisBridge.Result(
                RuntimeOptimizationHypothesisBridge.Status.PREVIEW_GENERATED,
                Set.of(RuntimeOptimizationHypothesisBridge.Reason.PREVIEWS_READY),
                List.of(preview),
                List.of(chain)),
            tool.toolIdentity(),
            tool.supportIdentity(),
            examined,
            proactive
                ? "proactive ecosystem coverage gap expanded through "
                    + bindingDetail
                    + "; candidate remains a normal governed experiment"
                : "synthesized tool expanded through "
                    + bindingDetail
                    + "; candidate remains a normal generated experiment");
      }
    }
    // Reached when every resolved tool and every candidate was filtered, failed to bind, failed to
    // synthesize or was already emitted.
    return no(
        Status.INSUFFICIENT_EVIDENCE,
        "active tools exist but no exact currently-supported tool application is ready",
        examined);
  }

  /**
   * Builds an information-seeking PRIMITIVE_ADD hypothesis with fixed 1.0 and 0.0 values. The
   * proactive reason set leaves out BOTTLENECK_CAPABILITY_MATCH. The freshness binding records the
   * detection's generation, source, server session and reload epoch.
   */
  private static OptimizationHypothesis hypothesis(
      StrategySpec parent,
      String candidateId,
      SynthesizedOptimizationTool tool,
      CurrentDecisionContext current,
      ExperimentOpportunityDetection detection,
      String provenance,
      String observation,
      String primitiveIdentity,
      boolean proactive) {
    return OptimizationHypothesis.create(
        Set.of(observation),
        parent.target(),
        current.canonicalIdentity(),
        Set.of(parent.identity().value()),
        candidateId,
        tool.supportIdentity(),
        Set.of(tool.toolIdentity(), "synthesized-tool-application"),
        OptimizationHypothesis.TransformationClass.PRIMITIVE_ADD,
        OptimizationHypothesis.Direction.INFORMATION_SEEKING,
        1.0,
        0.0,
        proactive
            ? Set.of(
                OptimizationHypothesis.Reason.EXPLICIT_EVIDENCE_GAP,
                OptimizationHypothesis.Reason.INFORMATION_GAIN,
                OptimizationHypothesis.Reason.BOUNDED_EXPERIMENT_COST)
            : Set.of(
                OptimizationHypothesis.Reason.EXPLICIT_EVIDENCE_GAP,
                OptimizationHypothesis.Reason.INFORMATION_GAIN,
                OptimizationHypothesis.Reason.BOUNDED_EXPERIMENT_COST,
                OptimizationHypothesis.Reason.BOTTLENECK_CAPABILITY_MATCH),
        provenance,
        new OptimizationHypothesis.FreshnessBinding(
            Long.toString(detection.coherentGeneration()),
            detection.coherentSourceIdentity(),
            Long.toString(detection.serverSessionId()),
            detection.reloadEpoch()),
        "primitive",
        primitiveIdentity);
  }

  /**
   * Any missing directive, context, environment or target yields false instead of throwing.
   */
  private static boolean validProactiveDirective(
      ProactiveEcosystemDiscoveryEngine.Directive directive, CurrentDecisionContext current) {
    if (directive == null
        || current == null
        || current.environment() == null
        || current.target() == null) return false;
    if (directive.grantsAuthority()) return false;
    if (!directive.contextIdentity().equals(current.canonicalIdentity())) return false;
    if (!directive.exactTargetKey().equals(current.target().targetKey().value())
        || !directive.exactGroupKey().equals(current.target().groupKey().value())) return false;
    // The runtimeSide stable attribute, when present, overrides the environment's reported side
    // for this comparison.
    var side =
        current
            .environment()
            .stableAttributes()
            .getOrDefault("runtimeSide", current.environment().side());
    return directive.runtimeSide().equals(side);
  }

  /**
   * Requires a live-runtime tool with exact rollback and primitive kinds exactly {BATCH,
   * VARINT_FAST}, where the VARINT_FAST expansion depends on BATCH and nothing else. A tool with
   * an extra kind fails the check.
   */
  private static boolean exactExecutableFbbTool(SynthesizedOptimizationTool tool) {
    if (tool == null
        || tool.runtimeCapability() != StrategySpec.RuntimeCapability.LIVE_RUNTIME
        || tool.rollbackLevel() != StrategySpec.RollbackLevel.EXACT
        || !tool.primitiveKinds().equals(Set.of("BATCH", "VARINT_FAST"))) return false;
    var varint =
        tool.expansion().stream()
            .filter(p -> p.kind().value().equals("VARINT_FAST"))
            .findFirst()
            .orElse(null);
    return varint != null && varint.dependsOn().equals(Set.of("BATCH"));
  }

  /**
   * Parent must share the tool's target and group, be bound, have rollback and safety data, sit at
   * lineage generation 0 to 7 and pass validation.
   */
  private static boolean eligibleParent(StrategySpec parent, SynthesizedOptimizationTool tool) {
    return parent != null
        && tool != null
        && parent.target().equals(tool.target())
        && parent.group().equals(tool.group())
        && parent.binding().state() == StrategySpec.BindingState.BOUND
        && parent.rollback() != null
        && parent.safety() != null
        && parent.lineage().generation() < 8
        && new StrategySpecValidator().validate(parent).valid();
  }

  /**
   * On top of general eligibility, requires the FBB pilot implementation key, exact rollback, and
   * safety invariants that include every invariant the tool requires.
   */
  private static boolean eligibleFbbParent(StrategySpec parent, SynthesizedOptimizationTool tool) {
    if (!eligibleParent(parent, tool)
        || !"org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
            .equals(parent.binding().implementationKey())
        || parent.rollback().level() != StrategySpec.RollbackLevel.EXACT
        || !parent.safety().semanticInvariants().containsAll(tool.requiredSafetyInvariants()))
      return false;
    // The boolean varintFast parameter must currently read "false"; a missing parameter or one of
    // another type disqualifies the parent.
    var fast = parent.parameters().get("varintFast");
    if (fast == null
        || fast.type() != StrategySpec.ParameterType.BOOLEAN
        || !"false".equals(fast.value())) return false;
    // A parent that already has VARINT_FAST is rejected at once; otherwise BATCH must be present,
    // since VARINT_FAST depends on it.
    var batch = false;
    for (var primitive : parent.primitives()) {
      if (primitive.kind().value().equals("VARINT_FAST")) return false;
      if (primitive.kind().value().equals("BATCH")) batch = true;
    }
    return batch;
  }

  /**
   * Each parent primitive must match the tool's primitive of the same kind exactly. Exactly one
   * tool kind must be missing from the parent, and its dependencies must already be on the parent.
   * Example: tool {A, B, C} with C depending on A, parent {A, B} gives "C"; parent {A} leaves two
   * missing and gives "".
   */
  private static String singleMissingPrimitive(
      StrategySpec parent, SynthesizedOptimizationTool tool) {
    if (parent == null || tool == null) return "";
    var toolKinds = new TreeMap<String, StrategySpec.Primitive>();
    // If the expansion repeats a kind, the later entry replaces the earlier one in this map.
    for (var primitive : tool.expansion()) toolKinds.put(primitive.kind().value(), primitive);
    var parentKinds = new TreeMap<String, StrategySpec.Primitive>();
    for (var primitive : parent.primitives()) {
      var expected = toolKinds.get(primitive.kind().value());
      if (expected == null || !expected.equals(primitive)) return "";
      parentKinds.put(primitive.kind().value(), primitive);
    }
    var missing = new TreeSet<>(toolKinds.keySet());
    missing.removeAll(parentKinds.keySet());
    if (missing.size() != 1) return "";
    var added = toolKinds.get(missing.first());
    return parentKinds.keySet().containsAll(added.dependsOn()) ? missing.first() : "";
  }

  /**
   * Needs at least one positive and no negative eligible unit, at least two independent sessions,
   * zero unsafe, semantic or rollback hazards, and no direction conflict of any kind; a null
   * argument gives false.
   */
  private static boolean stablePositive(
      CandidateKnowledgeSnapshot.ExactContextKnowledge exact) {
    if (exact == null) return false;
    var support = exact.support();
    var hazards = exact.hazards();
    var direction = exact.direction();
    return support.positiveEligible() > 0
        && support.negativeEligible() == 0
        && support.independentSessions() >= 2
        && hazards.unsafe() == 0
        && hazards.semanticFailures() == 0
        && hazards.rollbackFailures() == 0
        && direction.negativeEligible() == 0
        && direction.conflictedUnits() == 0
        && !direction.withinContextConflict()
        && direction.conflictRate() == 0.0D;
  }

  /**
   * Hashes a canonical record of tool, support, candidate, strategy, context, generation and
   * source. Including the support summary means a change in evidence counts yields a different
   * observation identity.
   */
  private static String observation(
      StrategySpec parent,
      String candidateId,
      SynthesizedOptimizationTool tool,
      CurrentDecisionContext current,
      CoherentDecisionInputSnapshot coherent,
      ExperimentOpportunityDetection detection,
      CandidateKnowledgeSnapshot.ExactContextKnowledge exact) {
    var out = new StringBuilder(640);
    ContractValues.appendCanonical(out, "kind", "synthesized-tool-application-v2");
    ContractValues.appendCanonical(out, "tool", tool.toolIdentity());
    ContractValues.appendCanonical(out, "support", tool.supportIdentity());
    ContractValues.appendCanonical(out, "candidate", candidateId);
    ContractValues.appendCanonical(out, "strategy", parent.identity().value());
    ContractValues.appendCanonical(out, "context", current.canonicalIdentity());
    ContractValues.appendCanonical(out, "generation", Long.toString(coherent.generationId()));
    ContractValues.appendCanonical(out, "source", detection.coherentSourceIdentity());
    ContractValues.appendCanonical(out, "kernel", "dynamic-registered-driver-set");
    ContractValues.appendCanonical(out, "evidence", exact.support().toString());
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  /**
   * The proposal repeats the hypothesis's transformation, parent, primitive, direction and fixed
   * values, and links back through the hypothesis identity.
   */
  private static ObservedOptimizationQuestion question(
      String observation,
      StrategySpec parent,
      String candidateId,
      SynthesizedOptimizationTool tool,
      CurrentDecisionContext current,
      ExperimentOpportunityDetection detection,
      String provenance,
      OptimizationHypothesis hypothesis,
      String primitiveIdentity) {
    var proposal =
        new ObservedOptimizationQuestion.Proposal(
            OptimizationHypothesis.TransformationClass.PRIMITIVE_ADD,
            Set.of(parent.identity().value()),
            "primitive",
            primitiveIdentity,
            OptimizationHypothesis.Direction.INFORMATION_SEEKING,
            1.0,
            0.0,
            false,
            candidateId,
            hypothesis.identity());
    return new ObservedOptimizationQuestion(
        observation,
        parent.target(),
        current.canonicalIdentity(),
        tool.supportIdentity(),
        Set.of(tool.toolIdentity(), "synthesized-tool-application"),
        Set.of("target:" + parent.target()),
        Set.of(
            "exact-context-causal-knowledge",
            "synthesized-tool-support",
            "exact-live-support-binding"),
        Set.of(current.canonicalIdentity()),
        true,
        false,
        false,
        provenance,
        hypothesis.freshness(),
        List.of(proposal));
  }

  /**
   * Non-blocking empty outcome: the delegate reports NO_HYPOTHESIS with no previews or chains, and
   * the caller's examined count is kept.
   */
  private static Result no(Status status, String detail, int examined) {
    return new Result(
        status,
        new RuntimeOptimizationHypothesisBridge.Result(
            RuntimeOptimizationHypothesisBridge.Status.NO_HYPOTHESIS,
            Set.of(RuntimeOptimizationHypothesisBridge.Reason.ENGINE_NO_HYPOTHESIS),
            List.of(),
            List.of()),
        "",
        "",
        examined,
        detail);
  }

  /**
   * Blocking outcome: the delegate reports degraded input and the tool count is always zero, even
   * when tools were resolved.
   */
  private static Result blocked(String detail) {
    return new Result(
        Status.BLOCKED,
        new RuntimeOptimizationHypothesisBridge.Result(
            RuntimeOptimizationHypothesisBridge.Status.DEGRADED_INPUT,
            Set.of(RuntimeOptimizationHypothesisBridge.Reason.SOURCE_DEGRADED),
            List.of(),
            List.of()),
        "",
        "",
        0,
        detail);
  }
}
