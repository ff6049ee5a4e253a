/*
 * Wraps an experiment id checked by ContractValues.requireText. random builds one from a random
 * UUID string.
 */
package org.evrivel.experiment;

import java.util.UUID;

public record ExperimentId(String value) {
  public ExperimentId {
    value = ContractValues.requireText(value, "experimentId");
  }

  public static ExperimentId random() {
    return new ExperimentId(UUID.randomUUID().toString());
  }
}
