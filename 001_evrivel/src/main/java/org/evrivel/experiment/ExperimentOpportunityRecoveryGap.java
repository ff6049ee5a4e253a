/*
 * Records one historical recovery gap for a candidate and derives a stable hash identity from it.
 * The constructor checks the text fields with requireText, requires a positive session id, and
 * copies the evidence into a sorted, unmodifiable map (null becomes empty).
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public record ExperimentOpportunityRecoveryGap(
    CandidateId candidateId,
    String diagnostic,
    String evidenceHash,
    String environmentFingerprintHash,
    long historicalSessionId,
    Map<String, String> evidence) {
  public ExperimentOpportunityRecoveryGap {
    if (candidateId == null) throw new IllegalArgumentException("candidateId is required");
    diagnostic = ContractValues.requireText(diagnostic, "diagnostic");
    evidenceHash = ContractValues.requireText(evidenceHash, "evidenceHash");
    environmentFingerprintHash =
        ContractValues.requireText(environmentFingerprintHash, "environmentFingerprintHash");
    if (historicalSessionId <= 0L) throw new IllegalArgumentException("historical session required");
    evidence = Collections.unmodifiableMap(new TreeMap<>(evidence == null ? Map.of() : evidence));
  }

  public String canonicalIdentity() {
    var out = new StringBuilder(512);
    ContractValues.appendCanonical(out, "candidate", candidateId.value());
    ContractValues.appendCanonical(out, "diagnostic", diagnostic);
    ContractValues.appendCanonical(out, "evidenceHash", evidenceHash);
    ContractValues.appendCanonical(out, "environment", environmentFingerprintHash);
    ContractValues.appendCanonical(out, "session", Long.toString(historicalSessionId));
    // Evidence is appended in sorted key order, so the hash does not depend on the order of the
    // map passed in. The "evidence." prefix keeps an evidence key such as "candidate" distinct
    // from the fixed field labels.
    evidence.forEach((key, value) -> ContractValues.appendCanonical(out, "evidence." + key, value));
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
