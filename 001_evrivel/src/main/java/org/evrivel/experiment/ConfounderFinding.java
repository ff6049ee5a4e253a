/*
 * Holds one confounder's outcome: its kind, whether evidence existed, whether it fired, a severity
 * in [0,1] and an evidence note.
 */
package org.evrivel.experiment;

public record ConfounderFinding(ConfounderKind kind,
                                EvidenceAvailability availability,
                                boolean triggered,
                                double severity01,
                                String evidence) {
    public ConfounderFinding {
        if (kind == null) throw new IllegalArgumentException("kind is required");
        if (availability == null) throw new IllegalArgumentException("availability is required");
        severity01 = ContractValues.unit(severity01, "severity01");
        evidence = evidence == null ? "" : evidence;
        // Kind and availability are required, null evidence becomes an empty string, and an
        // unavailable finding must be untriggered with severity exactly 0.0.
        if (availability == EvidenceAvailability.UNAVAILABLE
                && (triggered || severity01 != 0.0)) {
            throw new IllegalArgumentException("unavailable confounder cannot be triggered");
        }
    }

    /**
     * Builds the only shape the constructor accepts for missing evidence.
     */
    public static ConfounderFinding unavailable(ConfounderKind kind, String evidence) {
        return new ConfounderFinding(kind, EvidenceAvailability.UNAVAILABLE, false, 0.0, evidence);
    }
}
