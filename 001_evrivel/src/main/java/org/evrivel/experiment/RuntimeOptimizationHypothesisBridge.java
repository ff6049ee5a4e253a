/*
 * Turns a canonical question source into strategy candidate previews. It passes each question,
 * together with the distinct strategies, to the hypothesis engine, and then passes each hypothesis
 * to the preview service. A preview is kept only if its key is not already among the recently
 * emitted keys, and each kept preview is wrapped in a `Chain` whose identities are recomputed and
 * checked when it is built. `evaluate` and `snapshot` are synchronized because they share the
 * emitted-key set, the counters and the latest snapshot. The key set persists across calls, so
 * repeating the same inputs suppresses previews whose keys are still held.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.evrivel.target.TargetIdentity;

/// Evaluates a canonical runtime question source, then generates deduplicated
/// strategy candidate previews. The bridge grants no registration and no authority.
public final class RuntimeOptimizationHypothesisBridge {
  public enum Status { PREVIEW_GENERATED, NO_HYPOTHESIS, INSUFFICIENT_OBSERVATION, DEGRADED_INPUT }
  public enum Reason {PREVIEWS_READY, SOURCE_INSUFFICIENT, SOURCE_DEGRADED, ENGINE_NO_HYPOTHESIS, PREVIEW_REJECTED, DUPLICATE_SUPPRESSED}

  /**
   * The constructor rejects any chain whose stored identities differ from those recomputed from
   * its parts, so `create` is how a consistent chain is built.
   */
  public record Chain(
      ObservedOptimizationQuestion question,
      OptimizationHypothesis hypothesis,
      GenerativeIntent intent,
      StrategySpec strategySpec,
      CandidateSpec candidate,
      GeneratedCandidatePreview preview,
      String runtimeBindingIdentity,
      String chainIdentity,
      String materialIdentity
  ) {
    public Chain {
      if (question == null || hypothesis == null || intent == null
          || strategySpec == null || candidate == null || preview == null) {
        throw new IllegalArgumentException("complete generative chain required");
      }
      runtimeBindingIdentity = ContractValues.requireText(
          runtimeBindingIdentity, "runtimeBindingIdentity");
      String exact = exactIdentity(question, hypothesis, intent, strategySpec,
          candidate, preview, runtimeBindingIdentity);
      // The material identity covers only the strategy's semantic fingerprint and the hypothesis's
      // class, field, value and context. Chains from different questions that propose the same
      // change therefore share it, while the exact identity still differs.
      String material = materialIdentity(hypothesis, strategySpec);
      if (!exact.equals(chainIdentity) || !material.equals(materialIdentity)) {
        throw new IllegalArgumentException("generative chain identity mismatch");
      }
    }
    static Chain create(ObservedOptimizationQuestion q, OptimizationHypothesis h,
        GeneratedCandidatePreviewService.Result p, String binding) {
      return new Chain(q, h, p.intent(), p.strategySpec(), p.candidate(), p.preview(),
          binding, exactIdentity(q, h, p.intent(), p.strategySpec(), p.candidate(),
              p.preview(), binding), materialIdentity(h, p.strategySpec()));
    }
    /**
     * Each part is appended with its own label before hashing, so a value cannot be mistaken for
     * one in another position.
     */
    private static String exactIdentity(ObservedOptimizationQuestion q,
        OptimizationHypothesis h, GenerativeIntent i, StrategySpec s, CandidateSpec c,
        GeneratedCandidatePreview p, String binding) {
      StringBuilder out = new StringBuilder();
      ContractValues.appendCanonical(out, "question", q.identity());
      ContractValues.appendCanonical(out, "hypothesis", h.identity());
      ContractValues.appendCanonical(out, "intent", i.identity());
      ContractValues.appendCanonical(out, "spec", s.identity().value());
      ContractValues.appendCanonical(out, "candidate", c.candidateId().value());
      ContractValues.appendCanonical(out, "preview",
          GeneratedCandidateRegistration.previewIdentity(p));
      ContractValues.appendCanonical(out, "binding", binding);
      return "sha256:" + ContractValues.sha256(out.toString());
    }
    private static String materialIdentity(OptimizationHypothesis h, StrategySpec s) {
      StringBuilder out = new StringBuilder();
      ContractValues.appendCanonical(out, "semantic",
          GeneratedCandidateSemanticFingerprint.of(s));
      ContractValues.appendCanonical(out, "class", h.transformationClass().name());
      ContractValues.appendCanonical(out, "field", h.targetField());
      ContractValues.appendCanonical(out, "value", h.proposedValue());
      ContractValues.appendCanonical(out, "context", h.canonicalContextIdentity());
      return "sha256:" + ContractValues.sha256(out.toString());
    }
  }

  public record Result(Status status, Set<Reason> reasons,
      List<GeneratedCandidatePreview> previews, List<Chain> chains) {}

  /// Diagnostic snapshot; it exposes at most eight identities per list and
  /// never grants authority.
  public record Snapshot(
      int schemaVersion,
      String inputStatus,
      int questionCount,
      List<String> questionIdentities,
      int hypothesisCount,
      List<String> hypothesisIdentities,
      List<String> previewIdentities,
      long evaluations,
      long dedupeSuppressions,
      boolean productiveRegistration,
      boolean authorityGranted
  ) {
    /**
     * Held until the first `evaluate` call replaces it.
     */
    public static Snapshot empty() {
      return new Snapshot(1, "NOT_EVALUATED", 0, List.of(), 0, List.of(),
          List.of(), 0L, 0L, false, false);
    }
  }

  private final RuntimeOptimizationQuestionSource source;
  private final OptimizationHypothesisEngine engine;
  private final GeneratedCandidatePreviewService previewService;
  /**
   * Insertion order makes the first element the oldest key, which is the one evicted once the cap
   * is passed.
   */
  private final LinkedHashSet<String> emittedPreviewKeys = new LinkedHashSet<>();
  /**
   * Both counters cover the bridge's whole lifetime and are never reset.
   */
  private long evaluations;
  private long dedupeSuppressions;
  private Snapshot snapshot = Snapshot.empty();

  public RuntimeOptimizationHypothesisBridge() {
    this(new RuntimeOptimizationQuestionSource(), new OptimizationHypothesisEngine(),
        new GeneratedCandidatePreviewService());
  }
  /**
   * Lets callers supply their own source, engine and preview service; the public constructor
   * creates default ones.
   */
  RuntimeOptimizationHypothesisBridge(RuntimeOptimizationQuestionSource source,
      OptimizationHypothesisEngine engine, GeneratedCandidatePreviewService previewService) {
    this.source = source;
    this.engine = engine;
    this.previewService = previewService;
  }

  public synchronized Result evaluate(RuntimeOptimizationQuestionSource.Inputs inputs,
      Collection<OptimizationPrimitiveCapability> capabilities,
      StrategyMutationConstraints constraints, String actionId,
      TargetIdentity.Subsystem subsystem) {
    // Counted before any check, so degraded and insufficient calls also increase `evaluations`.
    evaluations++;
    RuntimeOptimizationQuestionSource.Result sourced = source.capture(inputs);
    if (sourced.status() == RuntimeOptimizationQuestionSource.Status.DEGRADED_INPUT) {
      // The snapshot is refreshed even on early returns, recording the source status with no
      // hypotheses or previews.
      update(sourced, List.of(), List.of());
      return result(Status.DEGRADED_INPUT, Reason.SOURCE_DEGRADED, List.of());
    }
    if (sourced.status() != RuntimeOptimizationQuestionSource.Status.READY) {
      update(sourced, List.of(), List.of());
      return result(Status.INSUFFICIENT_OBSERVATION, Reason.SOURCE_INSUFFICIENT, List.of());
    }
    // `distinct` drops repeats when several candidate ids map to an equal strategy, so the engine
    // sees each strategy once.
    List<StrategySpec> strategies = inputs.strategiesByCandidateId().values().stream().distinct().toList();
    ArrayList<OptimizationHypothesis> hypotheses = new ArrayList<>();
    ArrayList<GeneratedCandidatePreview> previews = new ArrayList<>();
    ArrayList<Chain> chains = new ArrayList<>();
    EnumSet<Reason> reasons = EnumSet.noneOf(Reason.class);
    for (ObservedOptimizationQuestion question : sourced.questions()) {
      OptimizationHypothesisEngine.Result generated = engine.generate(question, strategies, capabilities);
      hypotheses.addAll(generated.hypotheses());
      for (OptimizationHypothesis hypothesis : generated.hypotheses()) {
        GeneratedCandidatePreviewService.Result preview = previewService.preview(
            hypothesis, strategies, constraints, actionId, subsystem);
        // A blank runtime binding identity rejects every preview in this call, because a chain
        // cannot be built without it.
        if (!preview.ready() || inputs.detection().runtimeBindingIdentity().isBlank()) {
          reasons.add(Reason.PREVIEW_REJECTED);
          continue;
        }
        // The key combines the question, hypothesis, intent and candidate id, so the same
        // candidate reached through another question counts as new.
        String key = question.identity() + "|" + hypothesis.identity() + "|"
            + preview.intent().identity() + "|" + preview.preview().candidateId();
        // `add` returns false when the key is present. The preview is then dropped and counted,
        // and no chain is made for it.
        if (!emittedPreviewKeys.add(key)) {
          dedupeSuppressions++;
          reasons.add(Reason.DUPLICATE_SUPPRESSED);
          continue;
        }
        // Keep only the most recent 64 emitted keys.
        while (emittedPreviewKeys.size() > 64) {
          // Removing the first element evicts the oldest key. For example, when the 65th key is
          // added, the first key is dropped and may be emitted again later. Re-adding a present
          // key does not move it, so "recent" means recently first added.
          emittedPreviewKeys.remove(emittedPreviewKeys.iterator().next());
        }
        previews.add(preview.preview());
        chains.add(Chain.create(question, hypothesis, preview,
            inputs.detection().runtimeBindingIdentity()));
      }
    }
    // The snapshot counts every generated hypothesis, including those whose previews were rejected
    // or suppressed.
    update(sourced, hypotheses, previews);
    if (!previews.isEmpty()) {
      reasons.add(Reason.PREVIEWS_READY);
      return new Result(Status.PREVIEW_GENERATED, Collections.unmodifiableSet(reasons),
          List.copyOf(previews), List.copyOf(chains));
    }
    // Reasons stay empty only if the engine returned no hypotheses for any question. Rejected or
    // suppressed previews instead leave their reasons on a NO_HYPOTHESIS result.
    if (reasons.isEmpty()) {
      reasons.add(Reason.ENGINE_NO_HYPOTHESIS);
    }
    return new Result(Status.NO_HYPOTHESIS, Collections.unmodifiableSet(reasons),
        List.of(), List.of());
  }

  public synchronized Snapshot snapshot() {
    return snapshot;
  }

  private void update(RuntimeOptimizationQuestionSource.Result source,
      List<OptimizationHypothesis> hypotheses, List<GeneratedCandidatePreview> previews) {
    // Question and preview lists keep the first eight entries. Hypothesis identities are
    // deduplicated before the cap of eight, while `hypothesisCount` is the full total, repeats
    // included.
    snapshot = new Snapshot(1, source.status().name(), source.questions().size(),
        source.questions().stream().map(ObservedOptimizationQuestion::identity).limit(8).toList(),
        hypotheses.size(),
        hypotheses.stream().map(OptimizationHypothesis::identity).distinct().limit(8).toList(),
        previews.stream().map(GeneratedCandidatePreview::candidateId).limit(8).toList(),
        evaluations, dedupeSuppressions, false, false);
  }
  private static Result result(Status status, Reason reason, List<GeneratedCandidatePreview> previews) {
    // Early results carry a single reason and never carry chains.
    return new Result(status, Collections.unmodifiableSet(EnumSet.of(reason)), previews, List.of());
  }
}
