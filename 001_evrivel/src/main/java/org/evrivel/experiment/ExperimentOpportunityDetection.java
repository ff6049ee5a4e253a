/*
 * Carries the result of one experiment opportunity detection. It holds an overall status and
 * reason, the identities and generation of its input, and the observed sequence range. It also
 * holds the selection signals, an assessment per candidate, and the signal kinds whose sources
 * were unsupported, each with a note. Both constructors validate and copy their inputs, so a built
 * instance is immutable.
 */
package org.evrivel.experiment;

import org.evrivel.experiment.ExperimentSelectionSignals.Kind;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public record ExperimentOpportunityDetection(
        Status status,
        String reason,
        String detectionIdentity,
        long coherentGeneration,
        String coherentSourceIdentity,
        String contextIdentity,
        String runtimeBindingIdentity,
        long serverSessionId,
        long reloadEpoch,
        long firstObservedSequence,
        long lastObservedSequence,
        ExperimentSelectionSignals signals,
        List<CandidateAssessment> assessments,
        Map<Kind, String> unsupportedSources,
        String detail) {

    public enum Status {
        READY,
        INSUFFICIENT_OBSERVATION,
        STALE_INPUT,
        DEGRADED_INPUT
    }

    public enum CandidateStatus {
        EMITTED,
        NOT_APPLICABLE,
        INSUFFICIENT_OBSERVATION,
        ALREADY_COVERED
    }

    /**
     * One candidate's result, with the kind emitted for it, its opportunity identity and its
     * reasons.
     */
    public record CandidateAssessment(
            CandidateId candidateId,
            CandidateStatus status,
            Kind emittedKind,
            String opportunityIdentity,
            List<String> reasons) {

        /**
         * candidateId and status are required, but emittedKind is not checked and may be null. A
         * null identity becomes empty, and List.copyOf makes reasons immutable, throwing on a null
         * element.
         */
        public CandidateAssessment(
                CandidateId candidateId,
                CandidateStatus status,
                Kind emittedKind,
                String opportunityIdentity,
                List<String> reasons) {
            if (candidateId == null || status == null) {
                throw new IllegalArgumentException("candidate assessment required");
            }
            opportunityIdentity = opportunityIdentity == null ? "" : opportunityIdentity;
            reasons = List.copyOf(reasons == null ? List.of() : reasons);
            this.candidateId = candidateId;
            this.status = status;
            this.emittedKind = emittedKind;
            this.opportunityIdentity = opportunityIdentity;
            this.reasons = reasons;
        }
    }

    /**
     * Status, signals, reason and detectionIdentity are required; the last two are stored as
     * returned by ContractValues.requireText. Other identity strings and detail default to empty,
     * and the numeric fields are stored as given.
     */
    public ExperimentOpportunityDetection(
            Status status,
            String reason,
            String detectionIdentity,
            long coherentGeneration,
            String coherentSourceIdentity,
            String contextIdentity,
            String runtimeBindingIdentity,
            long serverSessionId,
            long reloadEpoch,
            long firstObservedSequence,
            long lastObservedSequence,
            ExperimentSelectionSignals signals,
            List<CandidateAssessment> assessments,
            Map<Kind, String> unsupportedSources,
            String detail) {
        if (status == null || signals == null) {
            throw new IllegalArgumentException("detection fields required");
        }
        reason = ContractValues.requireText(reason, "reason");
        detectionIdentity = ContractValues.requireText(detectionIdentity, "detectionIdentity");
        coherentSourceIdentity = coherentSourceIdentity == null ? "" : coherentSourceIdentity;
        contextIdentity = contextIdentity == null ? "" : contextIdentity;
        runtimeBindingIdentity = runtimeBindingIdentity == null ? "" : runtimeBindingIdentity;
        detail = detail == null ? "" : detail;
        // The list is copied before the size check, so the caller cannot grow it afterwards: 128
        // assessments pass and 129 throw.
        assessments = List.copyOf(assessments == null ? List.of() : assessments);
        if (assessments.size() > 128) {
            throw new IllegalArgumentException("assessment bound exceeded");
        }
        // The TreeMap copy orders entries by Kind's natural ordering and throws
        // NullPointerException on a null key. The record exposes an unmodifiable view over this
        // private copy.
        TreeMap<Kind, String> unsupported = new TreeMap<>();
        if (unsupportedSources != null) {
            unsupported.putAll(unsupportedSources);
        }
        unsupportedSources = Collections.unmodifiableMap(unsupported);
        this.status = status;
        this.reason = reason;
        this.detectionIdentity = detectionIdentity;
        this.coherentGeneration = coherentGeneration;
        this.coherentSourceIdentity = coherentSourceIdentity;
        this.contextIdentity = contextIdentity;
        this.runtimeBindingIdentity = runtimeBindingIdentity;
        this.serverSessionId = serverSessionId;
        this.reloadEpoch = reloadEpoch;
        this.firstObservedSequence = firstObservedSequence;
        this.lastObservedSequence = lastObservedSequence;
        this.signals = signals;
        this.assessments = assessments;
        this.unsupportedSources = unsupportedSources;
        this.detail = detail;
    }

    public boolean allowedToRun() {
        return false;
    }
}
