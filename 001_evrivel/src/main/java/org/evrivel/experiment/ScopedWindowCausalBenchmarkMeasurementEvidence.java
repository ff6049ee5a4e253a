/*
 * Turns an assessed window-causal comparison into an evidence record that checks itself. capture
 * first confirms that the evaluator's result belongs to the given input and repeats its counts,
 * domain and key figures bit for bit. It then hashes the input-side values into an identity,
 * builds an Evidence from the same values, and re-hashes that Evidence through canonical. The
 * record is returned as CAPTURED only when both hashes agree. identity and canonical share the
 * common, partition and tail writers, so the keys and field order they emit must stay in step.
 */
package org.evrivel.experiment;

import java.util.Optional;

import org.evrivel.observation.TickDurationProvenance;

public final class ScopedWindowCausalBenchmarkMeasurementEvidence {
  /**
   * Evidence and canonical accept V1 records, but capture never emits them; a V1 hash omits the
   * partition block and a V1 record has no longitudinal key.
   */
  public static final String DISCRIMINATOR_V1 = "WINDOW_CAUSAL_V1";
  public static final String DISCRIMINATOR = "WINDOW_CAUSAL_V2";

  /**
   * Only CAPTURED results carry evidence; the other two come from out with null evidence.
   * INSUFFICIENT_EVIDENCE covers missing or unassessed input, and BLOCKED covers results that
   * contradict the bound input.
   */
  public enum Status {
    CAPTURED,
    INSUFFICIENT_EVIDENCE,
    BLOCKED
  }

  public record Evidence(
      String discriminator,
      String identity,
      String inputIdentity,
      String comparisonIdentity,
      String experimentId,
      String causalRecordIdentity,
      String bindingIdentity,
      String preAggregationIdentity,
      String treatmentAggregationIdentity,
      int preSampleCount,
      int treatmentSampleCount,
      String boundDeltaIdentity,
      String temporalDomainIdentity,
      String overheadAuthorityIdentity,
      NaturalRuntimeMetricsFeed.Domain domain,
      String selectedMetricIdentity,
      String metricDomainIdentity,
      String unit,
      double nanosecondsPerUnit,
      CompletedNaturalMetricSelection.Direction direction,
      TickDurationProvenance provenance,
      String runtimeSide,
      String partitionAuthorityIdentity,
      String candidateId,
      String strategyIdentity,
      String canonicalContext,
      RealTimeOptimizationBenchmarkObservationContract.Activity activity,
      NetCausalOptimizationOverheadAuthority.Classification overheadClassification,
      double workloadDelta,
      double windowCausalEffect,
      double aoObserverOverhead,
      double optimizationOverhead,
      double netBenefit) {
    /**
     * Both sample counts must be at least 2, every double must be finite, nanosecondsPerUnit must
     * be strictly positive and the enum fields must be non-null; any violation throws instead of
     * building a partial record.
     */
    public Evidence {
      boolean v1 = DISCRIMINATOR_V1.equals(discriminator);
      boolean v2 = DISCRIMINATOR.equals(discriminator);
      if ((!v1 && !v2)
          || preSampleCount < 2
          || treatmentSampleCount < 2
          || domain == null
          || direction == null
          || provenance == null
          || overheadClassification == null
          || !finite(nanosecondsPerUnit)
          || nanosecondsPerUnit <= 0d
          || !finite(workloadDelta)
          || !finite(windowCausalEffect)
          || !finite(aoObserverOverhead)
          || !finite(optimizationOverhead)
          || !finite(netBenefit)) {
        throw new IllegalArgumentException("complete window-causal evidence required");
      }
      // Partition fields are only demanded for V2, because the V1 hash and key never read them.
      if (v2
          && (blank(partitionAuthorityIdentity)
              || blank(candidateId)
              || blank(strategyIdentity)
              || blank(canonicalContext)
              || activity == null)) {
        throw new IllegalArgumentException("complete window-causal evidence required");
      }
    }

    /**
     * V1 evidence yields empty even if its partition fields happen to be filled, since only V2
     * guarantees they were validated.
     */
    public Optional<RealTimeOptimizationBenchmarkLongitudinal.Key> longitudinalKey() {
      return DISCRIMINATOR.equals(discriminator)
          ? Optional.of(new RealTimeOptimizationBenchmarkLongitudinal.Key(candidateId,
              strategyIdentity, canonicalContext, runtimeSide, activity, metricDomainIdentity))
          : Optional.empty();
    }
  }

  public record Result(
      Status status,
      Evidence evidence,
      String detail) {}

  /**
   * Missing input gives INSUFFICIENT_EVIDENCE and contradicting facts give BLOCKED. A value that
   * passes these checks but breaks the Evidence rules surfaces as an IllegalArgumentException from
   * the constructor, not as a Result. For example, a baseline count of 1 that matches a pre count
   * of 1 does this.
   */
  public Result capture(WindowCausalComparisonInput input,
      WindowCausalComparisonEvaluator.Result result) {
    if (input == null || result == null) {
      return out(Status.INSUFFICIENT_EVIDENCE, "input and result required");
    }
    if (result.status() != WindowCausalComparisonEvaluator.Status.ASSESSED || result.assessment() == null) {
      return out(Status.INSUFFICIENT_EVIDENCE, "assessed comparison required");
    }
    WindowCausalComparisonEvaluator.Assessment assessment = result.assessment();
    WindowCausalComparisonInput.Partition partition =
        input.longitudinalPartition();
    if (!input.identity().equals(assessment.inputIdentity())) {
      return out(Status.BLOCKED, "result belongs to another input");
    }
    // Doubles are compared by raw bits, so 0.0 against -0.0 blocks even though == would accept it.
    // The partition must also name the same runtime side and metric domain as the domain binding.
    if (assessment.baselineSampleCount() != input.pre().sampleCount()
        || assessment.treatmentSampleCount() != input.treatment().sampleCount()
        || !assessment.domainIdentity().equals(input.domain().metricDomainIdentity())
        || bits(assessment.windowCausalEffect()) != bits(input.causal().windowCausalEffect())
        || bits(assessment.optimizationOverhead())
            != bits(input.optimizationCost().reading().value())
        || !partition.runtimeSide().equals(input.domain().runtimeSide())
        || !partition.metricDomain()
            .equals(input.domain().metricDomainIdentity())) {
      return out(Status.BLOCKED, "comparison or partition facts differ from bound input");
    }
    // id comes straight from input and result, independent of the Evidence built below.
    String id = identity(input, result);
    Evidence evidence = new Evidence(
        DISCRIMINATOR,
        id,
        input.identity(),
        result.identity(),
        input.experimentId(),
        input.causalRecordIdentity(),
        input.bindingIdentity(),
        input.pre().aggregationIdentity(),
        input.treatment().aggregationIdentity(),
        input.pre().sampleCount(),
        input.treatment().sampleCount(),
        input.causal().boundDeltaIdentity(),
        input.domain().temporalAuthorityIdentity(),
        input.optimizationCost().authorityIdentity(),
        input.domain().requestedDomain(),
        input.domain().selectedMetricIdentity(),
        input.domain().metricDomainIdentity(),
        input.domain().unit(),
        input.domain().nanosecondsPerUnit(),
        input.domain().direction(),
        input.domain().provenance(),
        input.domain().runtimeSide(),
        partition.authorityIdentity(),
        partition.candidateId(),
        partition.strategyIdentity(),
        partition.canonicalContext(),
        partition.activity(),
        input.optimizationCost().classification(),
        assessment.workloadDelta(),
        assessment.windowCausalEffect(),
        assessment.aoObserverOverhead(),
        assessment.optimizationOverhead(),
        assessment.netBenefit());
    // Re-hashing the built record catches any value placed in a different Evidence slot than
    // identity hashes it; swapping two differing strings changes the hash and blocks.
    return canonical(evidence).equals(id)
        ? new Result(Status.CAPTURED, evidence, "window-causal V2 evidence captured")
        : out(Status.BLOCKED, "canonical evidence mismatch");
  }

  /**
   * Must pass common, partition and tail the same values, in the same order, that capture gives
   * the Evidence constructor. It always writes the partition block because capture always uses
   * DISCRIMINATOR.
   */
  private static String identity(WindowCausalComparisonInput input,
      WindowCausalComparisonEvaluator.Result result) {
    WindowCausalComparisonEvaluator.Assessment assessment = result.assessment();
    WindowCausalComparisonInput.Partition partition =
        input.longitudinalPartition();
    StringBuilder b = new StringBuilder(1_792);
    common(b,
        DISCRIMINATOR,
        input.identity(),
        result.identity(),
        input.experimentId(),
        input.causalRecordIdentity(),
        input.bindingIdentity(),
        input.pre().aggregationIdentity(),
        input.treatment().aggregationIdentity(),
        input.pre().sampleCount(),
        input.treatment().sampleCount(),
        input.causal().boundDeltaIdentity(),
        input.domain().temporalAuthorityIdentity(),
        input.optimizationCost().authorityIdentity(),
        input.domain().requestedDomain(),
        input.domain().selectedMetricIdentity(),
        input.domain().metricDomainIdentity(),
        input.domain().unit(),
        input.domain().nanosecondsPerUnit(),
        input.domain().direction(),
        input.domain().provenance(),
        input.domain().runtimeSide());
    partition(b,
        partition.authorityIdentity(),
        partition.candidateId(),
        partition.strategyIdentity(),
        partition.canonicalContext(),
        partition.activity());
    tail(b,
        input.optimizationCost().classification(),
        assessment.workloadDelta(),
        assessment.windowCausalEffect(),
        assessment.aoObserverOverhead(),
        assessment.optimizationOverhead(),
        assessment.netBenefit());
    return hash(b);
  }

  /**
   * Recomputes the identity from an Evidence. For V2 the partition block sits between common and
   * tail, and for V1 it is left out, so the same values hash differently under the two
   * discriminators.
   */
  static String canonical(Evidence evidence) {
    StringBuilder b = new StringBuilder(1_792);
    common(b,
        evidence.discriminator(),
        evidence.inputIdentity(),
        evidence.comparisonIdentity(),
        evidence.experimentId(),
        evidence.causalRecordIdentity(),
        evidence.bindingIdentity(),
        evidence.preAggregationIdentity(),
        evidence.treatmentAggregationIdentity(),
        evidence.preSampleCount(),
        evidence.treatmentSampleCount(),
        evidence.boundDeltaIdentity(),
        evidence.temporalDomainIdentity(),
        evidence.overheadAuthorityIdentity(),
        evidence.domain(),
        evidence.selectedMetricIdentity(),
        evidence.metricDomainIdentity(),
        evidence.unit(),
        evidence.nanosecondsPerUnit(),
        evidence.direction(),
        evidence.provenance(),
        evidence.runtimeSide());
    if (DISCRIMINATOR.equals(evidence.discriminator())) {
      partition(b,
          evidence.partitionAuthorityIdentity(),
          evidence.candidateId(),
          evidence.strategyIdentity(),
          evidence.canonicalContext(),
          evidence.activity());
    }
    tail(b,
        evidence.overheadClassification(),
        evidence.workloadDelta(),
        evidence.windowCausalEffect(),
        evidence.aoObserverOverhead(),
        evidence.optimizationOverhead(),
        evidence.netBenefit());
    return hash(b);
  }

  /**
   * Pairs each positional value with a fixed key and reads only the first 21 values; fewer throws
   * ArrayIndexOutOfBoundsException. Renaming or reordering a key changes every identity.
   */
  private static void common(StringBuilder b, Object... v) {
    String[] names =
        {
          "schema", "input", "comparison", "experiment", "record", "binding", "pre",
          "treatment", "preN", "treatmentN", "delta", "temporal", "overheadAuthority",
          "domain", "metric", "mapped", "unit", "scale", "direction", "provenance",
          "side"
        };
    for (int i = 0; i < names.length; i++) {
      add(b, names[i], v[i]);
    }
  }

  private static void partition(StringBuilder b,
      String authority,
      String candidate,
      String strategy,
      String context,
      Object activity) {
    add(b, "partition", authority);
    add(b, "candidate", candidate);
    add(b, "strategy", strategy);
    add(b, "context", context);
    add(b, "activity", activity);
  }

  private static void tail(StringBuilder b,
      Object classification,
      double workload,
      double effect,
      double observer,
      double optimization,
      double net) {
    add(b, "overheadClass", classification);
    add(b, "workload", workload);
    add(b, "effect", effect);
    add(b, "observer", observer);
    add(b, "optimization", optimization);
    add(b, "net", net);
  }

  /**
   * The algorithm name is prefixed, so the identity string states how it was derived.
   */
  private static String hash(StringBuilder b) {
    return "sha256:" + ContractValues.sha256(b.toString());
  }

  /**
   * Values are rendered with String.valueOf: null becomes "null", an enum uses its toString, a
   * double uses Double.toString (0.5 gives "0.5"), and an int sample count of 12 gives "12".
   */
  private static void add(StringBuilder b, String key, Object value) {
    ContractValues.appendCanonical(b, key, String.valueOf(value));
  }

  /**
   * Bit comparison makes two identical NaNs match and separates the two zeros, unlike ==.
   */
  private static long bits(double v) {
    return Double.doubleToLongBits(v);
  }

  private static boolean finite(double v) {
    return Double.isFinite(v);
  }

  private static boolean blank(String v) {
    return v == null || v.isBlank();
  }

  private static Result out(Status status, String detail) {
    return new Result(status, null, detail);
  }
}
