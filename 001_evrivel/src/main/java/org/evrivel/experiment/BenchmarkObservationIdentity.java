/*
 * Holds one benchmark observation whose identity is a sha256 hash over a canonical text of its
 * other facts. The create factory first checks the inputs against each other. The comparison
 * identity must match the evidence, the classification must equal a fresh classification, and the
 * baseline and treatment windows must share one partition. It then hashes the text built by
 * canonical. The compact constructor rebuilds the same text and rejects any mismatch, so an
 * instance made directly must carry exactly the hash create would compute.
 */
package org.evrivel.experiment;

/**
 * Deterministic fingerprint over the same-partition facts of one benchmark observation.
 */
public record BenchmarkObservationIdentity(
    String identity,
    String scopedEvidenceIdentity,
    String comparisonIdentity,
    String classificationIdentity,
    String candidateId,
    String strategyIdentity,
    String canonicalContext,
    String runtimeSide,
    RealTimeOptimizationBenchmarkObservationContract.Activity activity,
    long baselineStartNs,
    long baselineEndNs,
    long treatmentStartNs,
    long treatmentEndNs)
{
  public BenchmarkObservationIdentity
  {
    String expected = canonical(scopedEvidenceIdentity, comparisonIdentity, classificationIdentity,
        candidateId, strategyIdentity, canonicalContext, runtimeSide, activity, baselineStartNs,
        baselineEndNs, treatmentStartNs, treatmentEndNs);
    // The canonical text is built before the activity check; a null activity is rendered as "null"
    // there without throwing and is then rejected here.
    if (activity == null || !identity.equals("sha256:" + ContractValues.sha256(expected)))
      throw new IllegalArgumentException("benchmark observation identity mismatch");
  }

  public static BenchmarkObservationIdentity create(
      ScopedBenchmarkMeasurementEvidence.Evidence evidence,
      RealTimeOptimizationBenchmarkComparison.Result comparison,
      RealTimeOptimizationBenchmarkSignificance.Result classification)
  {
    // The classification must equal a new classify call using its own policy and confidence, so a
    // result altered after classification fails this check.
    if (evidence == null || comparison == null || classification == null
        || evidence.baselineWindow() == null || evidence.treatmentWindow() == null
        || !evidence.comparisonIdentity().equals(comparison.identity())
        || !classification.equals(new RealTimeOptimizationBenchmarkSignificance().classify(
            comparison, classification.policy(), classification.confidence())))
      throw new IllegalArgumentException("exact CLOSED benchmark facts required");
    var baseline = evidence.baselineWindow();
    var treatment = evidence.treatmentWindow();
    // Only the partition fields are compared; the two windows' start and end times may differ.
    if (!baseline.candidateId().equals(treatment.candidateId())
        || !baseline.strategyIdentity().equals(treatment.strategyIdentity())
        || !baseline.canonicalContext().equals(treatment.canonicalContext())
        || !baseline.runtimeSide().equals(treatment.runtimeSide())
        || baseline.activity() != treatment.activity())
      throw new IllegalArgumentException("cross-partition observation");
    // Partition fields come from the treatment window, which the check above shows equal the
    // baseline's.
    String canonical = canonical(evidence.identity(), comparison.identity(),
        classification.identity(), treatment.candidateId(), treatment.strategyIdentity(),
        treatment.canonicalContext(), treatment.runtimeSide(), treatment.activity(),
        baseline.windowStartNs(), baseline.windowEndNs(), treatment.windowStartNs(),
        treatment.windowEndNs());
    return new BenchmarkObservationIdentity("sha256:" + ContractValues.sha256(canonical),
        evidence.identity(), comparison.identity(), classification.identity(),
        treatment.candidateId(), treatment.strategyIdentity(), treatment.canonicalContext(),
        treatment.runtimeSide(), treatment.activity(), baseline.windowStartNs(),
        baseline.windowEndNs(), treatment.windowStartNs(), treatment.windowEndNs());
  }

  private static String canonical(
      String evidence, String comparison, String classification, String candidate, String strategy,
      String context, String side, RealTimeOptimizationBenchmarkObservationContract.Activity activity,
      long baselineStartNs, long baselineEndNs, long treatmentStartNs, long treatmentEndNs)
  {
    // 768 is only the starting capacity; the builder grows if the fields are longer.
    StringBuilder out = new StringBuilder(768);
    // The schema entry comes first, so a change of schema value changes every resulting hash.
    ContractValues.appendCanonical(out, "schema", "1");
    // String.valueOf writes a null field as the text "null" instead of throwing.
    ContractValues.appendCanonical(out, "evidence", String.valueOf(evidence));
    ContractValues.appendCanonical(out, "comparison", String.valueOf(comparison));
    ContractValues.appendCanonical(out, "classification", String.valueOf(classification));
    ContractValues.appendCanonical(out, "candidate", String.valueOf(candidate));
    ContractValues.appendCanonical(out, "strategy", String.valueOf(strategy));
    ContractValues.appendCanonical(out, "context", String.valueOf(context));
    ContractValues.appendCanonical(out, "side", String.valueOf(side));
    ContractValues.appendCanonical(out, "activity", String.valueOf(activity));
    // Start and end are joined with ":". For example, a baseline from 100 to 250 becomes
    // "100:250".
    ContractValues.appendCanonical(out, "baseline", baselineStartNs + ":" + baselineEndNs);
    ContractValues.appendCanonical(out, "treatment", treatmentStartNs + ":" + treatmentEndNs);
    return out.toString();
  }
}
