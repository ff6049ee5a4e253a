package org.evrivel.experiment;

/**
 * Validated plan reference text.
 */
public record PlanReference(String value) {
  /**
   * Stores whatever requireText returns for the planReference field.
   */
  public PlanReference {
    value = ContractValues.requireText(value, "planReference");
  }
}
