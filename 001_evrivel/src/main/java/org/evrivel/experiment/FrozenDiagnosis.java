/*
 * Immutable diagnosis values in which null kind, locality, trend and reference become UNKNOWN,
 * NONE, SPORADIC and an empty string, and confidence is passed through ContractValues.unit under a
 * "diagnosis confidence" label.
 */
package org.evrivel.experiment;

import org.evrivel.diagnosis.TargetDiagnosisSnapshot;

public record FrozenDiagnosis(TargetDiagnosisSnapshot.DiagnosisKind kind,
                              double confidence01, TargetDiagnosisSnapshot.EvidenceLocality locality,
                              TargetDiagnosisSnapshot.Trend trend, String evidenceReference) {
    public FrozenDiagnosis {
        kind = kind == null ? TargetDiagnosisSnapshot.DiagnosisKind.UNKNOWN : kind;
        confidence01 = ContractValues.unit(confidence01, "diagnosis confidence");
        locality = locality == null ? TargetDiagnosisSnapshot.EvidenceLocality.NONE : locality;
        trend = trend == null ? TargetDiagnosisSnapshot.Trend.SPORADIC : trend;
        evidenceReference = evidenceReference == null ? "" : evidenceReference;
    }
}
