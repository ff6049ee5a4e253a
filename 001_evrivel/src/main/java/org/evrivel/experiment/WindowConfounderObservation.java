/*
 * Holds one confounder reading for a window. The constructor requires kind and availability,
 * normalizes level01 through ContractValues.unit and replaces a null evidence string with an empty
 * one.
 */
package org.evrivel.experiment;

/** Per-window confounder evidence. */
public record WindowConfounderObservation(
        ConfounderKind kind,
        EvidenceAvailability availability,
        double level01,
        String evidence) {

    public WindowConfounderObservation(
            ConfounderKind kind,
            EvidenceAvailability availability,
            double level01,
            String evidence) {
        if (kind == null || availability == null) {
            throw new IllegalArgumentException("kind and availability are required");
        }
        level01 = ContractValues.unit(level01, "level01");
        evidence = evidence == null ? "" : evidence;
        // The check runs after normalization, so it tests the stored level rather than the raw
        // argument.
        if (availability == EvidenceAvailability.UNAVAILABLE && level01 != 0.0) {
            throw new IllegalArgumentException("unavailable observation must have neutral level 0");
        }
        this.kind = kind;
        this.availability = availability;
        this.level01 = level01;
        this.evidence = evidence;
    }
}
