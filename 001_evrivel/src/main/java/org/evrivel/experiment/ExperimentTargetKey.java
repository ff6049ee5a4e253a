/*
 * Wraps a target key string, checked by ContractValues.requireText on construction.
 */
package org.evrivel.experiment;

public record ExperimentTargetKey(String value) {
    public ExperimentTargetKey {
        value = ContractValues.requireText(value, "targetKey");
    }
}
