/*
 * Turns one raw benchmark observation into a normalized sample with a content-derived identity,
 * and records identities so repeats are flagged. observe checks, in order, that attribution is
 * complete, that the observed context and side equal the attributed ones, the window length, and
 * that the declared activity agrees with the measurement context. Only then does it pick the
 * workload reading and derive the identity. A new identity is recorded before the evidence check,
 * so a sample that ends as INSUFFICIENT_EVIDENCE still uses capacity and repeats as DUPLICATE.
 * Identities are never removed, so the cap applies for the object's whole lifetime.
 */
package org.evrivel.experiment;

import java.util.LinkedHashSet;

/**
 * Bounded observation boundary for real workload benchmark evidence.
 */
public final class RealTimeOptimizationBenchmarkObservationContract {
  public enum Status {
    ACCEPTED,
    DUPLICATE,
    INSUFFICIENT_EVIDENCE,
    BLOCKED
  }

  public enum Activity {
    ACTIVE_GAMEPLAY,
    IDLE_OR_BACKGROUND
  }

  public enum Causality {
    CORRELATIONAL_ONLY,
    ATTRIBUTABLE_EFFECT
  }

  /**
   * v1 allows 64 samples and window lengths from 1 ms to 60 s, given in nanoseconds.
   */
  public record Budget(int maxSamplesPerWindow, long minimumWindowNs, long maximumWindowNs) {
    public Budget {
      if (maxSamplesPerWindow < 1
          || maxSamplesPerWindow > 256
          || minimumWindowNs < 1L
          || maximumWindowNs < minimumWindowNs) {
        throw new IllegalArgumentException("explicit bounded sampling budget required");
      }
    }

    public static Budget v1() {
      return new Budget(64, 1_000_000L, 60_000_000_000L);
    }
  }

  /**
   * Fields are trimmed, null becomes empty, and completeness requires all four to be non-blank.
   */
  public record Attribution(
      String candidateId, String strategyIdentity, String canonicalContext, String runtimeSide) {
    public Attribution {
      candidateId = text(candidateId);
      strategyIdentity = text(strategyIdentity);
      canonicalContext = text(canonicalContext);
      runtimeSide = text(runtimeSide);
    }

    public boolean complete() {
      return !candidateId.isBlank()
          && !strategyIdentity.isBlank()
          && !canonicalContext.isBlank()
          && !runtimeSide.isBlank();
    }
  }

  public record Input(
      Attribution attribution,
      String observedContext,
      String observedSide,
      long windowStartNs,
      long windowEndNs,
      Activity activity,
      ExperimentRuntimeObservation runtime,
      MeasurementSample measurement,
      MetricReading optimizationEffect,
      Causality causality) {
    /**
     * Only context and side are normalized; attribution may be null here and observe reports it as
     * insufficient evidence instead of throwing.
     */
    public Input {
      observedContext = text(observedContext);
      observedSide = text(observedSide);
      if (windowStartNs < 0
          || windowEndNs < windowStartNs
          || activity == null
          || runtime == null
          || measurement == null
          || optimizationEffect == null
          || causality == null) {
        throw new IllegalArgumentException("complete observation input required");
      }
    }
  }

  /**
   * Samples built by observe always carry the three write flags false.
   */
  public record Sample(
      String identity,
      String candidateId,
      String strategyIdentity,
      String canonicalContext,
      String runtimeSide,
      long capturedAtEpochMs,
      long windowStartNs,
      long windowEndNs,
      Activity activity,
      MetricReading workloadPerformance,
      MetricReading optimizationEffect,
      long aoObserverOverheadNs,
      Causality causality,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean executionWrite) {}

  public record Result(
      Status status,
      Sample sample,
      int retainedSamples,
      Budget budget,
      String detail) {}

  private final Budget budget;
  private final LinkedHashSet<String> identities = new LinkedHashSet<>();

  public RealTimeOptimizationBenchmarkObservationContract(Budget budget) {
    this.budget = budget == null ? Budget.v1() : budget;
  }

  /**
   * Missing attribution yields INSUFFICIENT_EVIDENCE, whereas the mismatches checked below yield
   * BLOCKED.
   */
  public synchronized Result observe(Input input) {
    if (input == null || input.attribution() == null || !input.attribution().complete()) {
      return result(Status.INSUFFICIENT_EVIDENCE, null, "authoritative strategy attribution unavailable");
    }
    if (!input.attribution().canonicalContext().equals(input.observedContext())
        || !input.attribution().runtimeSide().equals(input.observedSide())) {
      return result(Status.BLOCKED, null, "cross-context or cross-side observation");
    }
    // Duration is end minus start, with inclusive limits: under v1 a window from 0 to 500_000 ns
    // is 0.5 ms and blocked, while exactly 1_000_000 ns passes.
    var duration = input.windowEndNs() - input.windowStartNs();
    if (duration < budget.minimumWindowNs() || duration > budget.maximumWindowNs()) {
      return result(Status.BLOCKED, null, "window outside bounded sampling budget");
    }
    var context = input.measurement().context();
    var active = context.isActiveGameplay();
    // == and != share precedence and group left, so this tests whether the declared activity being
    // ACTIVE_GAMEPLAY disagrees with the context's active flag.
    if (input.activity() == Activity.ACTIVE_GAMEPLAY != active) {
      return result(Status.BLOCKED, null, "activity attribution mismatch");
    }
    // Server tick duration is preferred; otherwise frame interval is used even if it is also
    // unavailable, which then yields INSUFFICIENT_EVIDENCE.
    var workload = input.measurement().serverTickDurationMs().isAvailable()
        ? input.measurement().serverTickDurationMs()
        : input.measurement().frameIntervalMs();
    // The identity covers attribution, context, side, capture time, window and activity but no
    // measured values, so two inputs that differ only in their readings share an identity and the
    // second is DUPLICATE.
    var identity = "sha256:" + ContractValues.sha256(
        input.attribution().candidateId() + "|" + input.attribution().strategyIdentity()
            + "|" + input.observedContext() + "|" + input.observedSide() + "|"
            + input.runtime().capturedAtEpochMs() + "|" + input.windowStartNs() + "|"
            + input.windowEndNs() + "|" + input.activity());
    var sample = new Sample(
        identity,
        input.attribution().candidateId(),
        input.attribution().strategyIdentity(),
        input.observedContext(),
        input.observedSide(),
        input.runtime().capturedAtEpochMs(),
        input.windowStartNs(),
        input.windowEndNs(),
        input.activity(),
        workload,
        input.optimizationEffect(),
        input.measurement().observerOverheadNs(),
        input.causality(),
        false,
        false,
        false);
    // The duplicate check comes before the capacity check, so a repeat still reports DUPLICATE
    // with the rebuilt sample once capacity is full.
    if (identities.contains(identity)) {
      return result(Status.DUPLICATE, sample, "same semantic sample already observed");
    }
    // Capacity is measured against every identity this instance has ever recorded.
    if (identities.size() >= budget.maxSamplesPerWindow()) {
      return result(Status.BLOCKED, null, "bounded sample capacity reached");
    }
    identities.add(identity);
    // && binds tighter than ||: the result is insufficient when workload is unavailable, or when
    // an attributable observation lacks an effect value; a correlational observation is accepted
    // without one.
    return !workload.isAvailable()
        || input.causality() == Causality.ATTRIBUTABLE_EFFECT
            && !input.optimizationEffect().isAvailable()
        ? result(Status.INSUFFICIENT_EVIDENCE, sample, "measurement or causal attribution unavailable")
        : result(
            Status.ACCEPTED,
            sample,
            input.causality() == Causality.CORRELATIONAL_ONLY
                ? "correlational observation only"
                : "attributable effect observation");
  }

  /**
   * retainedSamples reports the number of recorded identities.
   */
  private Result result(Status status, Sample sample, String detail) {
    return new Result(status, sample, identities.size(), budget, detail);
  }

  private static String text(String value) {
    return value == null ? "" : value.trim();
  }
}
