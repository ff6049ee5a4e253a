/*
 * Wraps a group key whose text passes ContractValues.requireText.
 */
package org.evrivel.experiment;

public record ExperimentGroupKey(String value) {
  public ExperimentGroupKey {
    value = ContractValues.requireText(value, "groupKey");
  }
}
