/*
 * Checks that a PRE selection, an EXPERIMENT-phase treatment selection and a causal delta all
 * belong to one completed benchmark binding and agree on the server-tick metric domain, unit,
 * direction and provenance. The record is built from these facts and carries a SHA-256 identity
 * over them. bind runs its checks in a fixed order and returns the first failing status with no
 * authority attached. Only when every check passes does it compute the identity with id and build
 * the record. The constructor recomputes the same id and rejects any other identity, so a record
 * built directly must carry the matching hash.
 */
package org.evrivel.experiment;

import org.evrivel.observation.TickDurationProvenance;

/** Binds a completed causal delta to the exact benchmark metric domain of its PRE and treatment selections. */
public record TemporalBenchmarkDomainAuthority(
    String experimentId,
    String causalRecordIdentity,
    String bindingIdentity,
    String preSelectionIdentity,
    String treatmentSelectionIdentity,
    String boundDeltaIdentity,
    NaturalRuntimeMetricsFeed.Domain domain,
    String selectedMetricIdentity,
    String metricDomainIdentity,
    String unit,
    double nanosecondsPerUnit,
    CompletedNaturalMetricSelection.Direction direction,
    TickDurationProvenance provenance,
    String runtimeSide,
    String identity) {
  /**
   * BOUND is the only success value; every other value names the first check that failed in bind,
   * and BLOCKED covers null inputs.
   */
  public enum Status {
    BOUND,
    BINDING_MISMATCH,
    PHASE_MISMATCH,
    WINDOW_MISMATCH,
    METRIC_MISMATCH,
    PROVENANCE_UNAVAILABLE,
    PROVENANCE_MISMATCH,
    DOMAIN_MISMATCH,
    UNIT_MISMATCH,
    DIRECTION_MISMATCH,
    DELTA_MISMATCH,
    SIDE_UNSUPPORTED,
    UNSUPPORTED_DOMAIN,
    BLOCKED
  }

  /**
   * The authority is null for every status except BOUND, because out always passes null.
   */
  public record Result(
      Status status, TemporalBenchmarkDomainAuthority authority, String detail) {}

  /**
   * The text fields are normalised through req, and the scale must be finite and positive, so 0,
   * -1, NaN and infinity are all rejected before the identity is checked.
   */
  public TemporalBenchmarkDomainAuthority {
    experimentId = req(experimentId);
    causalRecordIdentity = req(causalRecordIdentity);
    bindingIdentity = req(bindingIdentity);
    preSelectionIdentity = req(preSelectionIdentity);
    treatmentSelectionIdentity = req(treatmentSelectionIdentity);
    boundDeltaIdentity = req(boundDeltaIdentity);
    selectedMetricIdentity = req(selectedMetricIdentity);
    metricDomainIdentity = req(metricDomainIdentity);
    unit = req(unit);
    runtimeSide = req(runtimeSide);
    if (domain == null
        || direction == null
        || provenance == null
        || !Double.isFinite(nanosecondsPerUnit)
        || nanosecondsPerUnit <= 0) {
      throw new IllegalArgumentException("complete temporal domain authority required");
    }
    // The identity is recomputed from the normalised fields rather than trusted as given, so
    // changing any single field, such as the unit, changes the expected hash and makes
    // construction fail.
    String expected =
        id(
            experimentId,
            causalRecordIdentity,
            bindingIdentity,
            preSelectionIdentity,
            treatmentSelectionIdentity,
            boundDeltaIdentity,
            domain,
            selectedMetricIdentity,
            metricDomainIdentity,
            unit,
            nanosecondsPerUnit,
            direction,
            provenance,
            runtimeSide);
    if (!expected.equals(identity)) {
      throw new IllegalArgumentException("temporal domain authority identity mismatch");
    }
  }

  /**
   * Each check compares against facts already confirmed by the checks before it. For example, the
   * treatment is only compared with the CLOSED descriptor indirectly, through its earlier equality
   * with pre.
   */
  public static Result bind(
      GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding,
      CompletedNaturalMetricSelection pre,
      CompletedNaturalMetricSelection treatment,
      BoundAuthoritativeCausalDelta delta) {
    if (binding == null || pre == null || treatment == null || delta == null) {
      return out(Status.BLOCKED, "complete authorities required");
    }
    // Both selections must share the binding's experiment, causal record and binding identities,
    // which sameBinding compares with equals.
    if (!sameBinding(binding, pre) || !sameBinding(binding, treatment)) {
      return out(Status.BINDING_MISMATCH, "selections do not belong to exact completed binding");
    }
    // Order matters: pre must be PRE and treatment must be EXPERIMENT, so swapping the two
    // arguments fails here.
    if (pre.phase() != WindowPhase.PRE || treatment.phase() != WindowPhase.EXPERIMENT) {
      return out(Status.PHASE_MISMATCH, "PRE and treatment phases required");
    }
    // sameWindow also rechecks the phase against the binding's window, and the start and end must
    // match to the exact nanosecond.
    if (!sameWindow(pre, binding.pre())) {
      return out(Status.WINDOW_MISMATCH, "PRE selection bounds differ from completed window");
    }
    if (!sameWindow(treatment, binding.treatment())) {
      return out(Status.WINDOW_MISMATCH, "treatment selection bounds differ from completed window");
    }
    if (pre.requestedDomain() != treatment.requestedDomain()) {
      return out(Status.DOMAIN_MISMATCH, "selection domains differ");
    }
    // Only SERVER_TICK_MSPT proceeds, because the causal delta describes tick durations.
    NaturalRuntimeMetricsFeed.Domain domain = pre.requestedDomain();
    if (domain != NaturalRuntimeMetricsFeed.Domain.SERVER_TICK_MSPT) {
      return out(Status.UNSUPPORTED_DOMAIN, "causal tick delta requires server tick domain");
    }
    if (!pre.selectedMetricIdentity().equals(treatment.selectedMetricIdentity())
        || !pre.metricDomainIdentity().equals(treatment.metricDomainIdentity())) {
      return out(Status.METRIC_MISMATCH, "selected metric identities differ");
    }
    // Comparing the scales with doubleToLongBits requires identical bits: 0.0 and -0.0 count as
    // different, and two NaN values count as equal, unlike ==.
    if (!pre.unit().equals(treatment.unit())
        || Double.doubleToLongBits(pre.nanosecondsPerUnit())
            != Double.doubleToLongBits(treatment.nanosecondsPerUnit())) {
      return out(Status.UNIT_MISMATCH, "selection units or scale differ");
    }
    if (pre.direction() != treatment.direction()) {
      return out(Status.DIRECTION_MISMATCH, "selection directions differ");
    }
    // Once pre and treatment are known to agree, only pre needs to be matched against the domain's
    // fixed descriptor.
    NaturalRuntimeMetricsFeed.Descriptor descriptor = NaturalRuntimeMetricsFeed.descriptor(domain);
    if (!pre.selectedMetricIdentity().equals(descriptor.metricIdentity())
        || !pre.metricDomainIdentity().equals(descriptor.metricDomainIdentity())) {
      return out(Status.METRIC_MISMATCH, "selection differs from CLOSED domain mapping");
    }
    if (!pre.unit().equals(descriptor.unit())
        || Double.doubleToLongBits(pre.nanosecondsPerUnit())
            != Double.doubleToLongBits(descriptor.nanosecondsPerUnit())) {
      return out(Status.UNIT_MISMATCH, "selection differs from CLOSED unit mapping");
    }
    // The selection and the descriptor must both say lower is better; agreement on
    // higher-is-better is still rejected.
    if (pre.direction() != CompletedNaturalMetricSelection.Direction.LOWER_IS_BETTER
        || !descriptor.lowerIsBetter()) {
      return out(Status.DIRECTION_MISMATCH, "direction differs from CLOSED mapping");
    }
    // Selections may carry no tick provenance, and that case is reported separately from a
    // mismatch.
    if (pre.serverTickDurationProvenance() == null
        || treatment.serverTickDurationProvenance() == null) {
      return out(Status.PROVENANCE_UNAVAILABLE, "server tick provenance required");
    }
    // The enum values are compared with ==, so all three sources must report the same provenance
    // constant.
    if (pre.serverTickDurationProvenance() != treatment.serverTickDurationProvenance()
        || pre.serverTickDurationProvenance() != delta.provenance()) {
      return out(Status.PROVENANCE_MISMATCH, "natural and causal provenance differ");
    }
    // The delta must belong to the same binding by the same three identities that the selections
    // were checked against.
    if (!delta.experimentId().equals(binding.experimentId())
        || !delta.causalRecordIdentity().equals(binding.causalRecordIdentity())
        || !delta.bindingIdentity().equals(binding.bindingIdentity())) {
      return out(Status.DELTA_MISMATCH, "delta does not belong to exact completed binding");
    }
    // All six bounds must match, including the recovery window, which neither selection covers.
    if (delta.preStartNs() != binding.pre().startMonotonicNs()
        || delta.preEndNs() != binding.pre().endMonotonicNs()
        || delta.treatmentStartNs() != binding.treatment().startMonotonicNs()
        || delta.treatmentEndNs() != binding.treatment().endMonotonicNs()
        || delta.recoveryStartNs() != binding.recovery().startMonotonicNs()
        || delta.recoveryEndNs() != binding.recovery().endMonotonicNs()) {
      return out(Status.DELTA_MISMATCH, "delta bounds differ from completed binding");
    }
    if (delta.unit() != AuthoritativeCausalDelta.Unit.NANOSECONDS) {
      return out(Status.UNIT_MISMATCH, "causal delta is not expressed in nanoseconds");
    }
    if (delta.direction() != AuthoritativeCausalDelta.Direction.LOWER_IS_BETTER) {
      return out(Status.DIRECTION_MISMATCH, "causal direction differs");
    }
    // The runtime side is checked last. A side that cannot produce the domain blocks binding even
    // if every other fact agrees.
    if (!NaturalRuntimeMetricsFeed.sideSupports(domain, binding.runtimeSide())) {
      return out(Status.SIDE_UNSUPPORTED, "runtime side does not support requested domain");
    }
    // These arguments are the same values passed to the constructor below, in the same order, so
    // its identity check succeeds.
    String identity =
        id(
            binding.experimentId(),
            binding.causalRecordIdentity(),
            binding.bindingIdentity(),
            pre.identity(),
            treatment.identity(),
            delta.identity(),
            domain,
            pre.selectedMetricIdentity(),
            pre.metricDomainIdentity(),
            pre.unit(),
            pre.nanosecondsPerUnit(),
            pre.direction(),
            pre.serverTickDurationProvenance(),
            binding.runtimeSide());
    return new Result(
        Status.BOUND,
        new TemporalBenchmarkDomainAuthority(
            binding.experimentId(),
            binding.causalRecordIdentity(),
            binding.bindingIdentity(),
            pre.identity(),
            treatment.identity(),
            delta.identity(),
            domain,
            pre.selectedMetricIdentity(),
            pre.metricDomainIdentity(),
            pre.unit(),
            pre.nanosecondsPerUnit(),
            pre.direction(),
            pre.serverTickDurationProvenance(),
            binding.runtimeSide(),
            identity),
        "exact temporal benchmark domain bound");
  }

  /**
   * Compares only the three identity strings and not the window bounds, which sameWindow checks
   * separately.
   */
  private static boolean sameBinding(
      GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding,
      CompletedNaturalMetricSelection selection) {
    return selection.experimentId().equals(binding.experimentId())
        && selection.causalRecordIdentity().equals(binding.causalRecordIdentity())
        && selection.bindingIdentity().equals(binding.bindingIdentity());
  }

  /**
   * Bounds are compared exactly, so a window that differs by one nanosecond fails.
   */
  private static boolean sameWindow(CompletedNaturalMetricSelection selection, MeasurementWindow w) {
    return selection.phase() == w.phase()
        && selection.windowStartNs() == w.startMonotonicNs()
        && selection.windowEndNs() == w.endMonotonicNs();
  }

  private static Result out(Status status, String detail) {
    return new Result(status, null, detail);
  }

  private static String req(String text) {
    return ContractValues.requireText(text, "temporal authority fact");
  }

  /**
   * The field order and labels define the hash, so reordering or renaming them changes every
   * identity this method produces.
   */
  private static String id(
      String experiment,
      String causal,
      String binding,
      String pre,
      String treatment,
      String delta,
      NaturalRuntimeMetricsFeed.Domain domain,
      String metric,
      String mapped,
      String unit,
      double scale,
      CompletedNaturalMetricSelection.Direction direction,
      TickDurationProvenance provenance,
      String side) {
    // The schema tag leads the canonical text, so a future layout can be told apart from this one.
    StringBuilder out = new StringBuilder(768);
    ContractValues.appendCanonical(out, "schema", "1");
    ContractValues.appendCanonical(out, "experiment", experiment);
    ContractValues.appendCanonical(out, "causal", causal);
    ContractValues.appendCanonical(out, "binding", binding);
    ContractValues.appendCanonical(out, "preSelection", pre);
    ContractValues.appendCanonical(out, "treatmentSelection", treatment);
    ContractValues.appendCanonical(out, "boundDelta", delta);
    ContractValues.appendCanonical(out, "domain", domain.name());
    ContractValues.appendCanonical(out, "metric", metric);
    ContractValues.appendCanonical(out, "mapped", mapped);
    ContractValues.appendCanonical(out, "unit", unit);
    // Double.toString formats the scale, so 1e6 becomes "1000000.0" while 1e7 becomes "1.0E7".
    // This formatting is part of the hashed text.
    ContractValues.appendCanonical(out, "nsPerUnit", Double.toString(scale));
    ContractValues.appendCanonical(out, "direction", direction.name());
    ContractValues.appendCanonical(out, "provenance", provenance.name());
    ContractValues.appendCanonical(out, "runtimeSide", side);
    // The "sha256:" prefix is part of the identity that the constructor compares with equals.
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
