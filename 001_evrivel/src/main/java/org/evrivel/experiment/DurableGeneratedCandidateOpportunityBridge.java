/*
 * Declares the outcome shape of the bridge. It holds a status, the underlying opportunity result,
 * the provenance strings, the runtime side, a source identity, six action flags and a detail text.
 */
package org.evrivel.experiment;

/**
 * Read-only pairing of a durable generated registration's first-trial opportunity with the exact
 * provenance of that registration: candidate, spec, fingerprint, registration, lineage, canonical
 * runtime context, runtime side and adapter source. It writes nothing, so every write flag stays
 * false.
 */
public final class DurableGeneratedCandidateOpportunityBridge {
    public enum Status { EVALUATED, NO_OPPORTUNITY }

    /**
     * Fields are stored as given; nothing in this record checks that the flags are false or that
     * the strings are present.
     */
    public record Result(
            Status status,
            GeneratedCandidateExperimentOpportunitySource.Result opportunity,
            String candidateId,
            String specIdentity,
            String fingerprint,
            String registrationIdentity,
            String lineageIdentity,
            String context,
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
            String sourceIdentity,
            boolean lifecycleWrite,
            boolean evidenceWrite,
            boolean trustWrite,
            boolean reservation,
            boolean arm,
            boolean apply,
            String detail) {}
}
