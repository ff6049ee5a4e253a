/*
 * Holds one fully specified request to select a historical sample inside a time window, tied to an
 * experiment binding and tagged with a hash of all its facts. capture copies the binding's nine
 * identity strings and adds the window facts. It then computes the hash and passes everything to
 * the canonical constructor. The constructor validates every field and recomputes the hash,
 * throwing if the supplied identity differs. Two records with the same facts therefore carry the
 * same identity, and a record whose identity was computed from other facts cannot be built.
 */
package org.evrivel.experiment;

public record HistoricalWindowSampleSelectionInput(
    String experimentId,
    String causalRecordIdentity,
    String bindingIdentity,
    String candidateId,
    String registrationIdentity,
    String strategySpecIdentity,
    String canonicalRuntimeContext,
    String runtimeSide,
    String adapterSourceIdentity,
    WindowPhase phase,
    String windowIdentity,
    long windowStartNs,
    long windowEndNs,
    int sampleIndex,
    String historicalSampleIdentity,
    NaturalRuntimeMetricsFeed.Domain requestedDomain,
    String identity) {
  /**
   * Field checks run before the hash is recomputed, so the identity covers the values returned by
   * required rather than the raw arguments.
   */
  public HistoricalWindowSampleSelectionInput {
    experimentId = required(experimentId);
    causalRecordIdentity = required(causalRecordIdentity);
    bindingIdentity = required(bindingIdentity);
    candidateId = required(candidateId);
    registrationIdentity = required(registrationIdentity);
    strategySpecIdentity = required(strategySpecIdentity);
    canonicalRuntimeContext = required(canonicalRuntimeContext);
    runtimeSide = required(runtimeSide);
    adapterSourceIdentity = required(adapterSourceIdentity);
    windowIdentity = required(windowIdentity);
    historicalSampleIdentity = required(historicalSampleIdentity);
    // Numeric rules are that start is zero or more, end is strictly after start, and index is zero
    // or more; for example, start 100 with end 100 is rejected, while start 100 with end 101
    // passes.
    if (phase == null
        || requestedDomain == null
        || windowStartNs < 0
        || windowEndNs <= windowStartNs
        || sampleIndex < 0) {
      throw new IllegalArgumentException("complete historical selection request required");
    }
    String expected =
        identity(
            experimentId,
            causalRecordIdentity,
            bindingIdentity,
            candidateId,
            registrationIdentity,
            strategySpecIdentity,
            canonicalRuntimeContext,
            runtimeSide,
            adapterSourceIdentity,
            phase,
            windowIdentity,
            windowStartNs,
            windowEndNs,
            sampleIndex,
            historicalSampleIdentity,
            requestedDomain);
    // Any record whose identity was computed from different facts, or from a different key layout,
    // throws here.
    if (!expected.equals(identity)) {
      throw new IllegalArgumentException("selection input identity mismatch");
    }
  }

  static HistoricalWindowSampleSelectionInput capture(
      GeneratedCompletedExperimentBenchmarkBindingBridge.Binding binding,
      WindowPhase phase,
      String windowIdentity,
      long start,
      long end,
      int index,
      String historicalIdentity,
      NaturalRuntimeMetricsFeed.Domain domain) {
    // The identity is computed from exactly the arguments later passed to the constructor, so the
    // constructor's recomputation matches.
    String identity =
        identity(
            binding.experimentId(),
            binding.causalRecordIdentity(),
            binding.bindingIdentity(),
            binding.candidateId(),
            binding.registrationIdentity(),
            binding.strategySpecIdentity(),
            binding.canonicalRuntimeContext(),
            binding.runtimeSide(),
            binding.adapterSourceIdentity(),
            phase,
            windowIdentity,
            start,
            end,
            index,
            historicalIdentity,
            domain);
    return new HistoricalWindowSampleSelectionInput(
        binding.experimentId(),
        binding.causalRecordIdentity(),
        binding.bindingIdentity(),
        binding.candidateId(),
        binding.registrationIdentity(),
        binding.strategySpecIdentity(),
        binding.canonicalRuntimeContext(),
        binding.runtimeSide(),
        binding.adapterSourceIdentity(),
        phase,
        windowIdentity,
        start,
        end,
        index,
        historicalIdentity,
        domain,
        identity);
  }

  /**
   * Builds a canonical key/value text with a fixed schema marker first and every other fact in a
   * fixed order, then hashes it and prefixes the result with "sha256:". Changing a key name, the
   * order or the schema value changes every identity, so records created before such a change
   * would fail the constructor's check.
   */
  private static String identity(
      String experiment,
      String causal,
      String binding,
      String candidate,
      String registration,
      String strategy,
      String context,
      String side,
      String source,
      WindowPhase phase,
      String window,
      long start,
      long end,
      int index,
      String historical,
      NaturalRuntimeMetricsFeed.Domain domain) {
    // 768 is only the initial buffer capacity; longer text still grows the builder.
    StringBuilder out = new StringBuilder(768);
    ContractValues.appendCanonical(out, "schema", "1");
    ContractValues.appendCanonical(out, "experiment", experiment);
    ContractValues.appendCanonical(out, "causal", causal);
    ContractValues.appendCanonical(out, "binding", binding);
    ContractValues.appendCanonical(out, "candidate", candidate);
    ContractValues.appendCanonical(out, "registration", registration);
    ContractValues.appendCanonical(out, "strategy", strategy);
    ContractValues.appendCanonical(out, "context", context);
    ContractValues.appendCanonical(out, "side", side);
    ContractValues.appendCanonical(out, "source", source);
    // Enums contribute their constant name, so renaming a WindowPhase or Domain constant changes
    // the identity of otherwise equal facts.
    ContractValues.appendCanonical(out, "phase", phase.name());
    ContractValues.appendCanonical(out, "window", window);
    ContractValues.appendCanonical(out, "start", Long.toString(start));
    ContractValues.appendCanonical(out, "end", Long.toString(end));
    ContractValues.appendCanonical(out, "index", Integer.toString(index));
    ContractValues.appendCanonical(out, "historical", historical);
    ContractValues.appendCanonical(out, "requestedDomain", domain.name());
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  private static String required(String value) {
    return ContractValues.requireText(value, "selection fact");
  }
}
