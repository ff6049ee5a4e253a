/*
 * Turns three measured windows (pre, experiment, recovery) into one performance verdict with an
 * evidence quality, a string diagnostic map and per-provenance causal deltas. evaluate fills a
 * single insertion-ordered map as it goes: first every window's tick statistics, then exposure,
 * then whatever each gate adds. It passes the gates in a fixed order: comparability and exposure,
 * then complete tick pairs in every window, then recovery deviation. When recovery deviation is
 * too large it may switch to drift-adjusted effects. Effects that survive these gates go to
 * classifyEffects, which builds delta-method 95% intervals per provenance and picks the verdict
 * from how they sit against ±minimumEffectFraction.
 */
package org.evrivel.experiment;

import java.util.LinkedHashMap;
import java.util.Map;

import org.evrivel.observation.TickDurationProvenance;

/**
 * Combines independent diagnostics into a performance verdict.
 *
 * <p>Comparability failure is checked before either metric provenance can affect classification.
 * Within an exposed, comparable run, evidence quality is derived from complete tick interval pairs,
 * recovery-window adequacy and the confidence of each provenance's effect.
 */
public final class PilotPerformanceEvaluator {
  /** Two-sided 95% normal critical value. */
  private static final double CONFIDENCE_Z_95 = 1.959963984540054;

  /** Minimum effective sample size for a confidence interval to be available. */
  static final double MINIMUM_EFFECTIVE_SAMPLE_SIZE = 30.0;

  /** Relative Forge/Minecraft posture disagreement accepted as one causal exposure delta. */
  static final double MAXIMUM_EXPOSURE_DELTA_MISMATCH = 0.20;

  /**
   * Consulted only when either provenance's recovery deviation exceeds the threshold; otherwise
   * the raw pre-to-experiment effects are classified directly.
   */
  private final BracketedControlTrendEvaluator driftEvaluator =
      new BracketedControlTrendEvaluator();

  /**
   * Classification criteria; the fractions are relative to the Pre baseline.
   */
  public record Thresholds(
      int minimumCompleteTickPairs,
      /** Relative improvement/regression needed before the pilot makes a performance claim. */
      double minimumEffectFraction,
      /** Maximum accepted deviation of Recovery relative to Pre before recovery fails. */
      double maximumRecoveryDeviationFraction) {
    /**
     * A pair count of at least 1 means the count check in complete always rejects a window with
     * zero ticks. Both fractions are stored as ContractValues.unit returns them.
     */
    public Thresholds {
      if (minimumCompleteTickPairs < 1)
        throw new IllegalArgumentException("minimumCompleteTickPairs must be positive");
      minimumEffectFraction = ContractValues.unit(minimumEffectFraction, "minimumEffectFraction");
      maximumRecoveryDeviationFraction =
          ContractValues.unit(maximumRecoveryDeviationFraction, "maximumRecoveryDeviationFraction");
    }
  }

  /**
   * A complete classification. {@code effectSummary} records the classification inputs and
   * diagnostics; {@code causalDeltas} contains only per-provenance raw or drift-adjusted deltas.
   */
  public record Result(
      PerformanceVerdict verdict,
      EvidenceQuality evidenceQuality,
      Map<String, String> effectSummary,
      Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas) {
    /**
     * Used by the early-exit gates, which attach no causal deltas.
     */
    public Result(
        PerformanceVerdict verdict,
        EvidenceQuality evidenceQuality,
        Map<String, String> effectSummary) {
      this(verdict, evidenceQuality, effectSummary, Map.of());
    }

    /**
     * Null maps become empty, and Map.copyOf detaches the result from the caller's still-mutable
     * map. The copy does not keep the LinkedHashMap's insertion order.
     */
    public Result {
      if (verdict == null || evidenceQuality == null)
        throw new IllegalArgumentException("verdict and evidenceQuality are required");
      effectSummary = Map.copyOf(effectSummary == null ? Map.of() : effectSummary);
      causalDeltas = Map.copyOf(causalDeltas == null ? Map.of() : causalDeltas);
    }
  }

  /** Causal-posture deltas used to recognize an FBB decision change. */
  public record ExposureEvidence(
      long preDelta, long experimentDelta, boolean fbbSpecific) {
    /**
     * Non-negative deltas keep relativeMismatch's difference no larger than its max-based
     * denominator, so the mismatch stays within 0 to 1.
     */
    public ExposureEvidence {
      if (preDelta < 0 || experimentDelta < 0)
        throw new IllegalArgumentException("exposure deltas must be non-negative");
    }
  }

  /**
   * With no exposure evidence, exposure.observable is recorded as false and the exposure-mismatch
   * gate can never fire.
   */
  public Result evaluate(
      WindowSummary pre,
      WindowSummary experiment,
      WindowSummary recovery,
      ComparabilityResult comparability,
      boolean exposureSufficient,
      Thresholds thresholds) {
    return evaluate(pre, experiment, recovery, comparability, exposureSufficient, thresholds, null);
  }

  public Result evaluate(
      WindowSummary pre,
      WindowSummary experiment,
      WindowSummary recovery,
      ComparabilityResult comparability,
      boolean exposureSufficient,
      Thresholds thresholds,
      ExposureEvidence exposure) {
    // Every input except the optional exposure evidence is mandatory.
    if (pre == null
        || experiment == null
        || recovery == null
        || comparability == null
        || thresholds == null)
      throw new IllegalArgumentException("complete evaluation input is required");
    // Later steps overwrite keys in place, for example effectFraction and
    // performanceClassification on the drift path, so a key's final value reflects the last stage
    // reached.
    Map<String, String> effects = new LinkedHashMap<>();
    appendWindowEvidence(effects, "pre", pre);
    appendWindowEvidence(effects, "experiment", experiment);
    appendWindowEvidence(effects, "recovery", recovery);
    // classifyEffects calls this again with the same evidence, so the repeat only rewrites
    // identical values; it exists so direct callers of classifyEffects also get exposure keys.
    appendExposure(effects, exposure);
    if (comparability.status() != ComparabilityStatus.VALID || !exposureSufficient) {
      // Insufficient exposure takes precedence: if exposure is insufficient and comparability is
      // also invalid, the diagnostic is INSUFFICIENT_EXPOSURE, and COMPARABILITY_INVALID appears
      // only when exposure was sufficient.
      effects.put("evaluation", exposureSufficient ? "not-comparable" : "insufficient-exposure");
      effects.put(
          "performanceDiagnostic",
          exposureSufficient ? "COMPARABILITY_INVALID" : "INSUFFICIENT_EXPOSURE");
      appendUnavailableEffects(effects, "INCONCLUSIVE_INSUFFICIENT_EVIDENCE");
      return new Result(
          PerformanceVerdict.INCONCLUSIVE, EvidenceQuality.INSUFFICIENT, effects);
    }

    // Metric summaries supply availability, counts and means for gating and point effects. The
    // ServerTickStatistics below supply variance, effective sample size and means for intervals
    // and raw deltas; recovery statistics are not needed for those.
    MetricSummary preForge = pre.metric(MetricSignal.FORGE_SERVER_TICK_EVENT_SPAN);
    MetricSummary expForge = experiment.metric(MetricSignal.FORGE_SERVER_TICK_EVENT_SPAN);
    MetricSummary recForge = recovery.metric(MetricSignal.FORGE_SERVER_TICK_EVENT_SPAN);
    MetricSummary preMc = pre.metric(MetricSignal.MINECRAFT_RECORDED_SERVER_TICK_DURATION);
    MetricSummary expMc = experiment.metric(MetricSignal.MINECRAFT_RECORDED_SERVER_TICK_DURATION);
    MetricSummary recMc = recovery.metric(MetricSignal.MINECRAFT_RECORDED_SERVER_TICK_DURATION);
    ServerTickStatistics preForgeStatistics =
        pre.serverTickMeasurement().forgeServerTickEventSpan();
    ServerTickStatistics expForgeStatistics =
        experiment.serverTickMeasurement().forgeServerTickEventSpan();
    ServerTickStatistics preMcStatistics =
        pre.serverTickMeasurement().minecraftRecordedServerTickDuration();
    ServerTickStatistics expMcStatistics =
        experiment.serverTickMeasurement().minecraftRecordedServerTickDuration();

    // Both provenances must be available with at least the minimum count in all three windows.
    // With a minimum of 100, a recovery Forge count of 99 alone makes the whole evaluation
    // inconclusive.
    if (!complete(preForge, expForge, recForge, thresholds.minimumCompleteTickPairs())
        || !complete(preMc, expMc, recMc, thresholds.minimumCompleteTickPairs())) {
      effects.put("evaluation", "insufficient-complete-tick-pairs");
      effects.put("performanceDiagnostic", "INSUFFICIENT_COMPLETE_TICK_PAIRS");
      appendUnavailableEffects(effects, "INCONCLUSIVE_INSUFFICIENT_EVIDENCE");
      return new Result(
          PerformanceVerdict.INCONCLUSIVE, EvidenceQuality.INSUFFICIENT, effects);
    }

    // Positive means the experiment ticked faster: a pre mean of 50 ms and experiment mean of 45
    // ms give (50 − 45) / 50 = 0.10.
    double forgeEffect = relativeImprovement(preForge.mean(), expForge.mean());
    double mcEffect = relativeImprovement(preMc.mean(), expMc.mean());
    // Computed even when the drift path later replaces these with the drift model's deltas.
    Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas =
        rawDeltas(
            pre, experiment, recovery,
            preForgeStatistics, expForgeStatistics, preMcStatistics, expMcStatistics);
    // Deviation counts drift in either direction: pre 50 ms and recovery 53 ms give 0.06. A
    // non-positive baseline yields infinity, which exceeds any threshold and forces the drift
    // path.
    double forgeRecovery = relativeDeviation(preForge.mean(), recForge.mean());
    double mcRecovery = relativeDeviation(preMc.mean(), recMc.mean());
    effects.put("forge.effectFraction", Double.toString(forgeEffect));
    effects.put("minecraft.effectFraction", Double.toString(mcEffect));
    effects.put("forge.recoveryDeviationFraction", Double.toString(forgeRecovery));
    effects.put("minecraft.recoveryDeviationFraction", Double.toString(mcRecovery));
    // A failed recovery marks the provenance INCONCLUSIVE_RECOVERY_DEVIATION regardless of its
    // effect size.
    effects.put(
        "forge.performanceClassification",
        classifyProvenance(forgeEffect, forgeRecovery, thresholds));
    effects.put(
        "minecraft.performanceClassification", classifyProvenance(mcEffect, mcRecovery, thresholds));

    // The comparison is strict, so a deviation exactly equal to the maximum still counts as
    // recovered. One failing provenance is enough to take both through the drift model.
    if (forgeRecovery > thresholds.maximumRecoveryDeviationFraction()
        || mcRecovery > thresholds.maximumRecoveryDeviationFraction()) {
      BracketedControlTrendEvaluator.Result drift =
          driftEvaluator.evaluate(
              BracketedControlTrendEvaluator.bucketize(pre.serverTickMeasurement()),
              BracketedControlTrendEvaluator.bucketize(experiment.serverTickMeasurement()),
              BracketedControlTrendEvaluator.bucketize(recovery.serverTickMeasurement()),
              BracketedControlTrendEvaluator.Policy.conservativeDefaults());
      // Drift evidence is merged before the modelable check, so it is reported even when the run
      // ends inconclusive.
      effects.putAll(drift.evidence());
      if (!drift.modelable()) {
        effects.put("evaluation", "recovery-did-not-return");
        effects.put("performanceDiagnostic", "RECOVERY_DEVIATION_EXCEEDED");
        // No causal deltas are attached here, so the raw deltas computed above are discarded.
        return new Result(
            PerformanceVerdict.INCONCLUSIVE, EvidenceQuality.INSUFFICIENT, effects);
      }
      // The raw effects are preserved under separate keys before effectFraction is overwritten
      // with the drift model's net effects.
      effects.put("forge.rawEffectFraction", Double.toString(forgeEffect));
      effects.put("minecraft.rawEffectFraction", Double.toString(mcEffect));
      forgeEffect = drift.forgeNetEffectFraction();
      mcEffect = drift.minecraftNetEffectFraction();
      effects.put("forge.effectFraction", Double.toString(forgeEffect));
      effects.put("minecraft.effectFraction", Double.toString(mcEffect));
      // classifyEffect, not classifyProvenance, is used so the recovery deviation that led here no
      // longer marks the provenance inconclusive.
      effects.put("forge.performanceClassification", classifyEffect(forgeEffect, thresholds));
      effects.put("minecraft.performanceClassification", classifyEffect(mcEffect, thresholds));
      // Intervals are still built from raw pre and experiment variances but centred on the
      // drift-adjusted effects. Evaluation labels gain the drift-adjusted- prefix.
      return classifyEffects(
          forgeEffect, mcEffect, preForgeStatistics, expForgeStatistics,
          preMcStatistics, expMcStatistics, effects, thresholds, exposure, "drift-adjusted-",
          drift.causalDeltas());
    }
    return classifyEffects(
        forgeEffect, mcEffect, preForgeStatistics, expForgeStatistics,
        preMcStatistics, expMcStatistics, effects, thresholds, exposure, "", causalDeltas);
  }

  /**
   * Classifies measured effects after recovery and comparability gates. Without a confidence
   * interval for both provenances the result is UNCERTAIN with insufficient evidence; an FBB-specific
   * exposure mismatch is UNCERTAIN; opposite confident effects are INCONCLUSIVE.
   */
  static Result classifyEffects(
      double forgeEffect,
      double mcEffect,
      ServerTickStatistics preForge,
      ServerTickStatistics expForge,
      ServerTickStatistics preMc,
      ServerTickStatistics expMc,
      Map<String, String> effects,
      Thresholds thresholds,
      ExposureEvidence exposure,
      String evaluationPrefix) {
    // Supplies an empty causal-delta map for callers that have none.
    return classifyEffects(
        forgeEffect, mcEffect, preForge, expForge, preMc, expMc,
        effects, thresholds, exposure, evaluationPrefix, Map.of());
  }

  /**
   * The checks run in a fixed order, and the first match wins: missing intervals, exposure
   * mismatch, discordance, concordant improvement, concordant regression, robust no-effect, then
   * uncertainty. From the discordance check onward, evidence quality is SUFFICIENT.
   */
  static Result classifyEffects(
      double forgeEffect,
      double mcEffect,
      ServerTickStatistics preForge,
      ServerTickStatistics expForge,
      ServerTickStatistics preMc,
      ServerTickStatistics expMc,
      Map<String, String> effects,
      Thresholds thresholds,
      ExposureEvidence exposure,
      String evaluationPrefix,
      Map<TickDurationProvenance, AuthoritativeCausalDelta> causalDeltas) {
    appendExposure(effects, exposure);
    double minimum = thresholds.minimumEffectFraction();
    // Each interval is centred on the effect passed in, which need not equal 1 − treatment /
    // baseline when drift-adjusted.
    ConfidenceInterval forge = confidence(forgeEffect, preForge, expForge);
    ConfidenceInterval minecraft = confidence(mcEffect, preMc, expMc);
    appendConfidence(effects, "forge", forge);
    appendConfidence(effects, "minecraft", minecraft);
    // One provenance without an interval is enough to block any claim.
    if (!forge.available || !minecraft.available) {
      effects.put("evaluation", evaluationPrefix + "uncertain-near-threshold");
      effects.put("performanceDiagnostic", "UNCERTAIN_LOW_EFFECTIVE_SAMPLE_SIZE");
      return new Result(
          PerformanceVerdict.UNCERTAIN_NEAR_THRESHOLD,
          EvidenceQuality.INSUFFICIENT,
          effects,
          causalDeltas);
    }
    // Checked after interval availability, so a low effective sample size is the reported reason
    // when both problems exist.
    if (exposureMismatch(exposure)) {
      effects.put("evaluation", evaluationPrefix + "uncertain-exposure-mismatch");
      effects.put("performanceDiagnostic", "UNCERTAIN_EXPOSURE_MISMATCH");
      return new Result(
          PerformanceVerdict.UNCERTAIN_NEAR_THRESHOLD,
          EvidenceQuality.INSUFFICIENT,
          effects,
          causalDeltas);
    }
    // Discordance needs one interval wholly at or above +minimum and the other wholly at or below
    // −minimum. With minimum 0.05, Forge [0.06, 0.12] and Minecraft [−0.15, −0.07] qualify.
    if ((forge.lower >= minimum && minecraft.upper <= -minimum)
        || (minecraft.lower >= minimum && forge.upper <= -minimum)) {
      effects.put("evaluation", evaluationPrefix + "discordant-provenance");
      effects.put("performanceDiagnostic", "PROVENANCE_DISAGREEMENT");
      return new Result(
          PerformanceVerdict.INCONCLUSIVE, EvidenceQuality.SUFFICIENT, effects, causalDeltas);
    }
    // Both lower bounds must clear the minimum; a point estimate above it is not enough.
    if (forge.lower >= minimum && minecraft.lower >= minimum) {
      effects.put("evaluation", evaluationPrefix + "concordant-improvement");
      effects.put("performanceDiagnostic", "CONCORDANT_IMPROVEMENT");
      return new Result(PerformanceVerdict.IMPROVED, EvidenceQuality.SUFFICIENT, effects, causalDeltas);
    }
    if (forge.upper <= -minimum && minecraft.upper <= -minimum) {
      effects.put("evaluation", evaluationPrefix + "concordant-regression");
      effects.put("performanceDiagnostic", "CONCORDANT_REGRESSION");
      return new Result(PerformanceVerdict.REGRESSED, EvidenceQuality.SUFFICIENT, effects, causalDeltas);
    }
    // Both intervals must sit strictly between the negative and positive minimum, so neither
    // provenance can plausibly show an improvement or regression of that size.
    if (forge.upper < minimum && minecraft.upper < minimum
        && forge.lower > -minimum && minecraft.lower > -minimum) {
      // With minimum 0.05, Forge [−0.02, 0.03] and Minecraft [0.00, 0.04] land here. With minimum
      // 0 this branch is unreachable, since no interval has upper < 0 and lower > 0.
      effects.put("evaluation", evaluationPrefix + "robust-below-minimum-effect");
      effects.put("performanceDiagnostic", "EFFECT_BELOW_THRESHOLD");
      return new Result(PerformanceVerdict.NO_EFFECT, EvidenceQuality.SUFFICIENT, effects, causalDeltas);
    }
    // Reached when an interval straddles ±minimum, for example Forge [0.02, 0.09] with minimum
    // 0.05: the data are adequate but not decisive.
    effects.put("evaluation", evaluationPrefix + "uncertain-near-threshold");
    effects.put("performanceDiagnostic", "UNCERTAIN_NEAR_THRESHOLD");
    return new Result(
        PerformanceVerdict.UNCERTAIN_NEAR_THRESHOLD, EvidenceQuality.SUFFICIENT, effects, causalDeltas);
  }

  /** Raw baseline deltas; each stays within one timing provenance. */
  private static Map<TickDurationProvenance, AuthoritativeCausalDelta> rawDeltas(
      WindowSummary pre,
      WindowSummary treatment,
      WindowSummary recovery,
      ServerTickStatistics preForge,
      ServerTickStatistics treatmentForge,
      ServerTickStatistics preMinecraft,
      ServerTickStatistics treatmentMinecraft) {
    // The model identifier is a ContractValues.sha256 digest of a versioned label plus all six
    // window boundaries. Identical windows therefore yield the same identifier, and both
    // provenances share it.
    String model =
        "sha256:"
            + ContractValues.sha256(
                "raw-baseline-v1|" + pre.startMonotonicNs() + ':' + pre.endMonotonicNs()
                    + '|' + treatment.startMonotonicNs() + ':' + treatment.endMonotonicNs()
                    + '|' + recovery.startMonotonicNs() + ':' + recovery.endMonotonicNs());
    // Each capture pairs only its own provenance's pre and treatment means. Recovery enters only
    // through its boundaries, and no Forge value is mixed into the Minecraft delta.
    return Map.of(
        TickDurationProvenance.FORGE_EVENT_SPAN,
        AuthoritativeCausalDelta.capture(
            TickDurationProvenance.FORGE_EVENT_SPAN,
            AuthoritativeCausalDelta.Mode.RAW_BASELINE,
            preForge.meanNs(), treatmentForge.meanNs(),
            pre.startMonotonicNs(), pre.endMonotonicNs(),
            treatment.startMonotonicNs(), treatment.endMonotonicNs(),
            recovery.startMonotonicNs(), recovery.endMonotonicNs(), model),
        TickDurationProvenance.MINECRAFT_RECORDED,
        AuthoritativeCausalDelta.capture(
            TickDurationProvenance.MINECRAFT_RECORDED,
            AuthoritativeCausalDelta.Mode.RAW_BASELINE,
            preMinecraft.meanNs(), treatmentMinecraft.meanNs(),
            pre.startMonotonicNs(), pre.endMonotonicNs(),
            treatment.startMonotonicNs(), treatment.endMonotonicNs(),
            recovery.startMonotonicNs(), recovery.endMonotonicNs(), model));
  }

  /**
   * Keys take the form phase.provenance.field, for example pre.forge.meanNs.
   */
  private static void appendWindowEvidence(
      Map<String, String> effects, String phase, WindowSummary window) {
    ServerTickWindowMeasurement measurement = window.serverTickMeasurement();
    appendStatistics(effects, phase + ".forge", measurement.forgeServerTickEventSpan());
    appendStatistics(
        effects, phase + ".minecraft", measurement.minecraftRecordedServerTickDuration());
  }

  /**
   * Writes eleven keys per provenance, so each window adds twenty-two entries whether or not its
   * statistics are available.
   */
  private static void appendStatistics(
      Map<String, String> effects, String prefix, ServerTickStatistics statistics) {
    effects.put(prefix + ".availability", statistics.availability().name());
    effects.put(prefix + ".count", Integer.toString(statistics.count()));
    effects.put(prefix + ".meanNs", Double.toString(statistics.meanNs()));
    effects.put(prefix + ".p50Ns", Long.toString(statistics.p50Ns()));
    effects.put(prefix + ".p95Ns", Long.toString(statistics.p95Ns()));
    effects.put(prefix + ".p99Ns", Long.toString(statistics.p99Ns()));
    effects.put(prefix + ".maxNs", Long.toString(statistics.maximumNs()));
    effects.put(prefix + ".overBudgetFraction", Double.toString(statistics.overBudgetFraction01()));
    effects.put(prefix + ".sampleVarianceNs2", Double.toString(statistics.sampleVarianceNs2()));
    effects.put(prefix + ".lagOneAutocorrelation", Double.toString(statistics.lagOneAutocorrelation()));
    effects.put(prefix + ".effectiveSampleSize", Double.toString(statistics.effectiveSampleSize()));
  }

  /**
   * Null evidence records only the observable flag, leaving no delta keys.
   */
  private static void appendExposure(Map<String, String> effects, ExposureEvidence exposure) {
    if (exposure == null) {
      effects.put("exposure.observable", "false");
      return;
    }
    effects.put("exposure.observable", "true");
    effects.put("exposure.fbbSpecific", Boolean.toString(exposure.fbbSpecific()));
    effects.put("exposure.preDelta", Long.toString(exposure.preDelta()));
    effects.put("exposure.experimentDelta", Long.toString(exposure.experimentDelta()));
    effects.put(
        "exposure.relativeMismatch",
        Double.toString(relativeMismatch(exposure.preDelta(), exposure.experimentDelta())));
  }

  /**
   * Only FBB-specific evidence can mismatch, and the limit is strict. Deltas of 100 and 75 give 25
   * / 100 = 0.25, a mismatch; 100 and 82 give 0.18, which passes.
   */
  private static boolean exposureMismatch(ExposureEvidence exposure) {
    return exposure != null
        && exposure.fbbSpecific()
        && relativeMismatch(exposure.preDelta(), exposure.experimentDelta())
            > MAXIMUM_EXPOSURE_DELTA_MISMATCH;
  }

  /**
   * Symmetric in its arguments, and dividing by the larger delta keeps the result within 0 to 1.
   * Two zero deltas count as no mismatch rather than dividing by zero.
   */
  private static double relativeMismatch(long left, long right) {
    long maximum = Math.max(left, right);
    return maximum == 0 ? 0.0 : (double) Math.abs(left - right) / maximum;
  }

  private static ConfidenceInterval confidence(
      double effect, ServerTickStatistics pre, ServerTickStatistics experiment) {
    // A positive pre mean is required because it is the divisor below. Both windows also need an
    // effective sample size of at least 30.
    if (pre == null || experiment == null || !pre.isAvailable() || !experiment.isAvailable()
        || pre.meanNs() <= 0.0
        || pre.effectiveSampleSize() < MINIMUM_EFFECTIVE_SAMPLE_SIZE
        || experiment.effectiveSampleSize() < MINIMUM_EFFECTIVE_SAMPLE_SIZE)
      return ConfidenceInterval.unavailable();
    double baseline = pre.meanNs();
    double treatment = experiment.meanNs();
    // Each variance of the mean divides the sample variance by the effective sample size rather
    // than the raw tick count.
    double preVarianceOfMean = pre.sampleVarianceNs2() / pre.effectiveSampleSize();
    double experimentVarianceOfMean = experiment.sampleVarianceNs2() / experiment.effectiveSampleSize();
    // Delta method for 1 - treatment / baseline.
    double baselineDerivative = treatment / (baseline * baseline);
    // These are the partial derivatives of 1 − t/b. No covariance term is added, so the two
    // windows are treated as independent.
    double treatmentDerivative = -1.0 / baseline;
    // Example: b = 50, t = 45 and both variances of the mean 1 give 0.018² + 0.02² = 0.000724. The
    // standard error is ≈ 0.0269 and the margin ≈ 0.0527.
    double variance =
        baselineDerivative * baselineDerivative * preVarianceOfMean
            + treatmentDerivative * treatmentDerivative * experimentVarianceOfMean;
    // A non-finite or negative variance yields no interval rather than NaN bounds that would fail
    // every comparison.
    if (!Double.isFinite(variance) || variance < 0.0) return ConfidenceInterval.unavailable();
    double standardError = Math.sqrt(variance);
    double margin = CONFIDENCE_Z_95 * standardError;
    // The report keeps the smaller effective sample size and the larger autocorrelation, so it
    // shows the weaker of the two windows.
    return new ConfidenceInterval(
        true,
        effect - margin,
        effect + margin,
        standardError,
        Math.min(pre.effectiveSampleSize(), experiment.effectiveSampleSize()),
        Math.max(pre.lagOneAutocorrelation(), experiment.lagOneAutocorrelation()));
  }

  /**
   * Unavailable intervals record only the flag, and the standard error is never written to the
   * map.
   */
  private static void appendConfidence(
      Map<String, String> effects, String prefix, ConfidenceInterval confidence) {
    effects.put(prefix + ".confidenceAvailable", Boolean.toString(confidence.available));
    if (!confidence.available) return;
    effects.put(prefix + ".effectCi95Lower", Double.toString(confidence.lower));
    effects.put(prefix + ".effectCi95Upper", Double.toString(confidence.upper));
    effects.put(
        prefix + ".minimumEffectiveSampleSize", Double.toString(confidence.minimumEffectiveSampleSize));
    effects.put(
        prefix + ".maximumLagOneAutocorrelation",
        Double.toString(confidence.maximumLagOneAutocorrelation));
  }

  /**
   * The zeros in unavailable() are not a real interval; classifyEffects reads the bounds only
   * after checking available.
   */
  private record ConfidenceInterval(
      boolean available,
      double lower,
      double upper,
      double standardError,
      double minimumEffectiveSampleSize,
      double maximumLagOneAutocorrelation) {
    private static ConfidenceInterval unavailable() {
      return new ConfidenceInterval(false, 0.0, 0.0, 0.0, 0.0, 0.0);
    }
  }

  /**
   * Gives early exits the same key set as full runs, with UNAVAILABLE in place of numbers.
   */
  private static void appendUnavailableEffects(
      Map<String, String> effects, String classification) {
    for (String provenance : new String[] {"forge", "minecraft"}) {
      effects.put(provenance + ".effectFraction", "UNAVAILABLE");
      effects.put(provenance + ".recoveryDeviationFraction", "UNAVAILABLE");
      effects.put(provenance + ".performanceClassification", classification);
    }
  }

  /**
   * The recovery check runs before the effect check, so a failed recovery hides even a large
   * effect.
   */
  private static String classifyProvenance(
      double effect, double recovery, Thresholds thresholds) {
    if (recovery > thresholds.maximumRecoveryDeviationFraction())
      return "INCONCLUSIVE_RECOVERY_DEVIATION";
    return classifyEffect(effect, thresholds);
  }

  /**
   * Both bounds are inclusive, so an effect exactly at the minimum is IMPROVED. With a minimum of
   * 0, every effect is IMPROVED or REGRESSED and NO_EFFECT is never returned.
   */
  private static String classifyEffect(double effect, Thresholds thresholds) {
    if (effect >= thresholds.minimumEffectFraction()) return "IMPROVED";
    if (effect <= -thresholds.minimumEffectFraction()) return "REGRESSED";
    return "NO_EFFECT";
  }

  /**
   * A null or unavailable summary in any of the three windows fails the check, as does a count
   * below the minimum.
   */
  private static boolean complete(
      MetricSummary a, MetricSummary b, MetricSummary c, int minimum) {
    return a != null && b != null && c != null
        && a.isAvailable() && b.isAvailable() && c.isAvailable()
        && a.count() >= minimum && b.count() >= minimum && c.count() >= minimum;
  }

  /**
   * A non-positive baseline yields 0, read as no effect, whereas relativeDeviation below yields
   * infinity for the same baseline.
   */
  private static double relativeImprovement(double baseline, double treatment) {
    return baseline <= 0.0 ? 0.0 : (baseline - treatment) / baseline;
  }

  private static double relativeDeviation(double baseline, double recovered) {
    return baseline <= 0.0 ? Double.POSITIVE_INFINITY : Math.abs(recovered - baseline) / baseline;
  }
}
