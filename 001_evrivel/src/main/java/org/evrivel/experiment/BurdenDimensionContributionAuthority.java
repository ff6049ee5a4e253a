/*
 * Turns a historical burden observation into a dimension assessment. Only observer overhead is
 * ever compared, against the envelope's maximum observer cost in nanoseconds, inclusive. Other
 * dimensions get a BLOCKED assessment from unsupported, and every non-comparison result is built
 * by unavailable. Identities are digests from ContractValues.sha256 over a canonical encoding of
 * the schema version, a kind label and the inputs, so equal inputs give equal identities.
 */
package org.evrivel.experiment;

public final class BurdenDimensionContributionAuthority {
    /**
     * Encoded first into every identity, so changing it changes all identities produced here.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Checks in order: a missing observation, envelope or envelope identity gives BLOCKED;
     * unavailable and not-applicable evidence map to those statuses; a non-ns unit or absent raw
     * value gives BLOCKED. Only then is a comparison made.
     */
    public BurdenDimensionContributionAssessment assessObserverOverhead(
            HistoricalBurdenObservation observation, SafetyEnvelope envelope, String envelopeIdentity) {
        var dimension = BurdenDimensionContributionAssessment.Dimension.OBSERVER_OVERHEAD;
        if (observation == null || envelope == null || envelopeIdentity == null || envelopeIdentity.isBlank()) {
            return unavailable(BurdenDimensionContributionAssessment.Status.BLOCKED, dimension, observation,
                    "complete observation and frozen safety-envelope identity required");
        }
        DimensionObservation value = observation.observerOverhead();
        if (value.availability() == DimensionObservation.Availability.UNAVAILABLE) {
            return unavailable(BurdenDimensionContributionAssessment.Status.UNAVAILABLE, dimension, observation,
                    "observer-overhead evidence unavailable");
        }
        if (value.availability() == DimensionObservation.Availability.NOT_APPLICABLE) {
            return unavailable(BurdenDimensionContributionAssessment.Status.NOT_APPLICABLE, dimension, observation,
                    "observer-overhead evidence not applicable");
        }
        // No unit conversion is attempted; anything other than exactly "ns" is blocked.
        if (!"ns".equals(value.unit()) || value.rawObservation().isEmpty()) {
            return unavailable(BurdenDimensionContributionAssessment.Status.BLOCKED, dimension, observation,
                    "observer-overhead value is not compatible with the ns safety bound");
        }
        double observed = value.rawObservation().getAsDouble();
        double bound = envelope.maxObserverCostNs();
        // Built from the envelope identity, dimension, unit, the bound's Double.toString text and
        // the range, so the same envelope and bound always give the same identity.
        String boundIdentity = identity("bound", envelopeIdentity, dimension.name(), "ns",
                Double.toString(bound), BurdenDimensionContributionAssessment.BoundRange.MAXIMUM_INCLUSIVE.name());
        // Inclusive: with a bound of 200000.0, an observation of 200000.0 is WITHIN_BOUND and
        // 200000.5 is EXCEEDS_BOUND. This method never yields ELEVATED.
        BurdenDimensionContributionAssessment.Status status = observed <= bound
                ? BurdenDimensionContributionAssessment.Status.WITHIN_BOUND
                : BurdenDimensionContributionAssessment.Status.EXCEEDS_BOUND;
        // Also covers the observed value and status, so a different reading or verdict changes the
        // identity.
        String assessment = identity("assessment", observation.observationIdentity(), value.sourceIdentity(),
                observation.provenanceIdentity(), boundIdentity, Double.toString(observed), status.name());
        return new BurdenDimensionContributionAssessment(status, dimension, "ns", observed, boundIdentity, bound,
                BurdenDimensionContributionAssessment.BoundRange.MAXIMUM_INCLUSIVE, value.sourceIdentity(),
                observation.provenanceIdentity(), assessment, false,
                "ordinal observer-overhead comparison only; no cost01 or admission authority");
    }

    /**
     * Observer overhead is refused with an exception so callers use assessObserverOverhead. A null
     * observation is accepted and leaves the identities empty.
     */
    public BurdenDimensionContributionAssessment unsupported(BurdenDimensionContributionAssessment.Dimension dimension,
            HistoricalBurdenObservation observation) {
        if (dimension == BurdenDimensionContributionAssessment.Dimension.OBSERVER_OVERHEAD) {
            throw new IllegalArgumentException("observer overhead has a compatible safety-envelope bound");
        }
        return unavailable(BurdenDimensionContributionAssessment.Status.BLOCKED, dimension, observation,
                "no compatible CLOSED tolerability bound exists for this dimension");
    }

    /**
     * Leaves unit, value, bound and range empty, as the record requires for non-assessed statuses.
     * The observation identity doubles as the source identity, and status and detail enter the
     * hash, so different reasons give different identities.
     */
    private static BurdenDimensionContributionAssessment unavailable(BurdenDimensionContributionAssessment.Status status,
            BurdenDimensionContributionAssessment.Dimension dimension, HistoricalBurdenObservation observation,
            String detail) {
        String observationIdentity = observation == null ? "" : observation.observationIdentity();
        String provenance = observation == null ? "" : observation.provenanceIdentity();
        String id = identity("assessment", observationIdentity, provenance, dimension.name(), status.name(), detail);
        return new BurdenDimensionContributionAssessment(status, dimension, "", null, "", null, null,
                observationIdentity, provenance, id, false, detail);
    }

    /**
     * Entries are appended as schema, kind, then one value per argument in order, so argument
     * order matters. A null value encodes as empty text and hashes the same as an empty string.
     */
    private static String identity(String kind, String... values) {
        var out = new StringBuilder(512);
        ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "kind", kind);
        for (String value : values) ContractValues.appendCanonical(out, "value", value == null ? "" : value);
        return "sha256:" + ContractValues.sha256(out.toString());
    }
}
