/*
 * Records a nanosecond tick-duration treatment effect, where lower is better, with the time
 * windows it came from and a hash identity over all of it. capture derives the delta and effect
 * fraction from the two means, computes the identity and calls the canonical constructor. The
 * constructor recomputes every derived value and the identity and rejects any difference, so a
 * stored record is accepted back only when each number reproduces bit for bit.
 */
package org.evrivel.experiment;

import org.evrivel.observation.TickDurationProvenance;

/** Causal treatment delta derived from observed treatment and counterfactual means. */
public record AuthoritativeCausalDelta(
    TickDurationProvenance provenance,
    Mode mode,
    double counterfactualMeanNs,
    double observedTreatmentMeanNs,
    double causalDeltaNs,
    double effectFraction,
    long preStartNs,
    long preEndNs,
    long treatmentStartNs,
    long treatmentEndNs,
    long recoveryStartNs,
    long recoveryEndNs,
    String modelEvidenceIdentity,
    Unit unit,
    Direction direction,
    String identity) {
  public enum Mode {
    RAW_BASELINE,
    BRACKETED_CONTROL
  }

  /**
   * These single-value enums pin the unit and direction; the constructor rejects anything else,
   * and their names enter the identity hash.
   */
  public enum Unit { NANOSECONDS }

  public enum Direction { LOWER_IS_BETTER }

  public AuthoritativeCausalDelta {
    if (provenance == null || mode == null || unit != Unit.NANOSECONDS
        || direction != Direction.LOWER_IS_BETTER) {
      throw new IllegalArgumentException("exact tick-duration semantics required");
    }
    // Both means must be finite and above zero, so the effect fraction always divides by a
    // positive number. The delta itself may be negative, which means the treatment ran slower than
    // the counterfactual.
    if (!Double.isFinite(counterfactualMeanNs) || counterfactualMeanNs <= 0
        || !Double.isFinite(observedTreatmentMeanNs) || observedTreatmentMeanNs <= 0
        || !Double.isFinite(causalDeltaNs) || !Double.isFinite(effectFraction)) {
      throw new IllegalArgumentException("finite positive means and finite effects required");
    }
    // Comparing raw bits demands the exact double produced by the subtraction and the division,
    // not a nearby value. For example, counterfactual 100.0 and observed 80.0 give a delta of 20.0
    // but a fraction of 1.0 - 0.8 = 0.19999999999999996, so passing 0.2 is rejected.
    if (Double.doubleToLongBits(causalDeltaNs)
        != Double.doubleToLongBits(counterfactualMeanNs - observedTreatmentMeanNs)) {
      throw new IllegalArgumentException("causal delta must be captured from exact means");
    }
    if (Double.doubleToLongBits(effectFraction)
        != Double.doubleToLongBits(1.0 - (observedTreatmentMeanNs / counterfactualMeanNs))) {
      throw new IllegalArgumentException("effect fraction must match exact absolute facts");
    }
    // Only these orderings are required: PRE starts at zero or later, treatment starts after PRE
    // starts, recovery starts after treatment starts, and each window ends after it begins. The
    // windows may still overlap.
    if (preStartNs < 0 || preEndNs <= preStartNs || treatmentStartNs <= preStartNs
        || treatmentEndNs <= treatmentStartNs || recoveryStartNs <= treatmentStartNs
        || recoveryEndNs <= recoveryStartNs) {
      throw new IllegalArgumentException("ordered PRE/treatment/recovery bounds required");
    }
    modelEvidenceIdentity = ContractValues.requireText(modelEvidenceIdentity, "modelEvidenceIdentity");
    var expected = identity(
        provenance,
        mode,
        counterfactualMeanNs,
        observedTreatmentMeanNs,
        causalDeltaNs,
        effectFraction,
        preStartNs,
        preEndNs,
        treatmentStartNs,
        treatmentEndNs,
        recoveryStartNs,
        recoveryEndNs,
        modelEvidenceIdentity,
        unit,
        direction);
    if (!expected.equals(identity)) {
      throw new IllegalArgumentException("causal delta identity mismatch");
    }
  }

  public static AuthoritativeCausalDelta capture(
      TickDurationProvenance provenance,
      Mode mode,
      double counterfactualMeanNs,
      double observedTreatmentMeanNs,
      long preStartNs,
      long preEndNs,
      long treatmentStartNs,
      long treatmentEndNs,
      long recoveryStartNs,
      long recoveryEndNs,
      String modelEvidenceIdentity) {
    // No checks happen here; invalid means or bounds pass straight through to the constructor,
    // which rejects them.
    var delta = counterfactualMeanNs - observedTreatmentMeanNs;
    var fraction = 1.0 - (observedTreatmentMeanNs / counterfactualMeanNs);
    var identity = identity(
        provenance,
        mode,
        counterfactualMeanNs,
        observedTreatmentMeanNs,
        delta,
        fraction,
        preStartNs,
        preEndNs,
        treatmentStartNs,
        treatmentEndNs,
        recoveryStartNs,
        recoveryEndNs,
        modelEvidenceIdentity,
        Unit.NANOSECONDS,
        Direction.LOWER_IS_BETTER);
    return new AuthoritativeCausalDelta(
        provenance,
        mode,
        counterfactualMeanNs,
        observedTreatmentMeanNs,
        delta,
        fraction,
        preStartNs,
        preEndNs,
        treatmentStartNs,
        treatmentEndNs,
        recoveryStartNs,
        recoveryEndNs,
        modelEvidenceIdentity,
        Unit.NANOSECONDS,
        Direction.LOWER_IS_BETTER,
        identity);
  }

  /**
   * Builds a canonical text of labelled fields in a fixed order, starting with schema 1, hashes it
   * with ContractValues.sha256 and prefixes the result with "sha256:". Doubles go through
   * Double.toString and enums through their names, so reordering, relabelling or renaming anything
   * here changes every identity and makes existing records fail the constructor's comparison.
   */
  private static String identity(
      TickDurationProvenance provenance,
      Mode mode,
      double counterfactual,
      double observed,
      double delta,
      double fraction,
      long preStart,
      long preEnd,
      long treatmentStart,
      long treatmentEnd,
      long recoveryStart,
      long recoveryEnd,
      String model,
      Unit unit,
      Direction direction) {
    var out = new StringBuilder(512);
    ContractValues.appendCanonical(out, "schema", "1");
    ContractValues.appendCanonical(out, "provenance", String.valueOf(provenance));
    ContractValues.appendCanonical(out, "mode", String.valueOf(mode));
    ContractValues.appendCanonical(out, "counterfactualMeanNs", Double.toString(counterfactual));
    ContractValues.appendCanonical(out, "observedTreatmentMeanNs", Double.toString(observed));
    ContractValues.appendCanonical(out, "causalDeltaNs", Double.toString(delta));
    ContractValues.appendCanonical(out, "effectFraction", Double.toString(fraction));
    ContractValues.appendCanonical(out, "pre", preStart + ":" + preEnd);
    ContractValues.appendCanonical(out, "treatment", treatmentStart + ":" + treatmentEnd);
    ContractValues.appendCanonical(out, "recovery", recoveryStart + ":" + recoveryEnd);
    ContractValues.appendCanonical(out, "model", model);
    ContractValues.appendCanonical(out, "unit", String.valueOf(unit));
    ContractValues.appendCanonical(out, "direction", String.valueOf(direction));
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
