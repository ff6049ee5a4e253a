/*
 * Wraps a candidate identifier string that is validated by ContractValues.requireText.
 */
package org.evrivel.experiment;

public record CandidateId(String value) {
  public CandidateId {
    value = ContractValues.requireText(value, "candidateId");
  }
}
