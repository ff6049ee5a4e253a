/*
 * Builds a hashed admission request either from a selection proposal and the signals it was
 * computed from, or from a surveillance causal-revalidation intent and its matching lease seed.
 * Both factories check that their inputs agree, then derive a dedupe key and a request identity
 * with the static helpers `dedupe` and `identity` and pass everything to the canonical
 * constructor. The constructor recomputes both hashes from the stored fields and rejects any
 * mismatch, so every instance, however it is built, carries identities consistent with its
 * content. All hashes are `sha256` over `appendCanonical` text, prefixed with "sha256:".
 */
package org.evrivel.experiment;

import static org.evrivel.experiment.ContractValues.appendCanonical;
import static org.evrivel.experiment.ContractValues.sha256;

/** Exact non-authorizing handoff from one current selection proposal into manual lease admission. */
public record AutonomousExperimentAdmissionRequest(
        String requestIdentity,
        String dedupeKey,
        String selectionIdentity,
        CandidateId candidateId,
        String signalsIdentity,
        String opportunityIdentity,
        ExperimentSelectionSignals.Kind opportunityKind,
        String evidenceGapIdentity,
        long coherentGeneration,
        String coherentSourceIdentity,
        String currentContextIdentity,
        ManualExperimentAdmissionRequest.AdmissionPurpose policyPurpose,
        long serverSessionId,
        long reloadEpoch) {
    /**
     * Each text field is reassigned from `requireText`'s return value, so the record stores
     * whatever that call hands back rather than the raw argument.
     */
    public AutonomousExperimentAdmissionRequest {
        requestIdentity = ContractValues.requireText(requestIdentity, "requestIdentity");
        dedupeKey = ContractValues.requireText(dedupeKey, "dedupeKey");
        selectionIdentity = ContractValues.requireText(selectionIdentity, "selectionIdentity");
        // This must run before the hash recomputation below, which calls `candidateId.value()`,
        // `opportunityKind.name()` and `policyPurpose.name()`; without it a null would surface as
        // a NullPointerException instead of this message.
        if (candidateId == null || opportunityKind == null || policyPurpose == null) {
            throw new IllegalArgumentException("candidate/purpose required");
        }
        signalsIdentity = ContractValues.requireText(signalsIdentity, "signalsIdentity");
        opportunityIdentity = ContractValues.requireText(opportunityIdentity, "opportunityIdentity");
        evidenceGapIdentity = ContractValues.requireText(evidenceGapIdentity, "evidenceGapIdentity");
        coherentSourceIdentity =
                ContractValues.requireText(coherentSourceIdentity, "coherentSourceIdentity");
        currentContextIdentity =
                ContractValues.requireText(currentContextIdentity, "currentContextIdentity");
        // Generation and reload epoch may be zero, but the server session id must be at least 1.
        if (coherentGeneration < 0 || serverSessionId <= 0 || reloadEpoch < 0) {
            throw new IllegalArgumentException("invalid generation/session/reload identity");
        }
        // The dedupe key covers only candidate, context, opportunity kind and evidence gap. For
        // example, the same candidate re-proposed after the reload epoch moves from 3 to 4 keeps
        // its dedupe key but gets a new request identity.
        String expectedDedupe =
                dedupe(
                        candidateId,
                        currentContextIdentity,
                        opportunityKind,
                        evidenceGapIdentity);
        if (!expectedDedupe.equals(dedupeKey)) {
            throw new IllegalArgumentException("dedupe identity mismatch");
        }
        // The request identity hashes every field plus the dedupe key, so a caller cannot pair a
        // valid dedupe key with altered content. Field order here must stay identical to the
        // factories' calls, since both go through the same helper.
        String expectedRequest =
                identity(
                        selectionIdentity,
                        candidateId,
                        signalsIdentity,
                        opportunityIdentity,
                        opportunityKind,
                        evidenceGapIdentity,
                        coherentGeneration,
                        coherentSourceIdentity,
                        currentContextIdentity,
                        policyPurpose,
                        serverSessionId,
                        reloadEpoch,
                        dedupeKey);
        if (!expectedRequest.equals(requestIdentity)) {
            throw new IllegalArgumentException("request identity mismatch");
        }
    }

    /** Converts only a real proposal whose selected candidate matches the freshly observed session signals. */
    public static AutonomousExperimentAdmissionRequest from(
            ExperimentSelection selection,
            ExperimentSelectionSignals signals,
            long serverSessionId,
            long reloadEpoch) {
        if (selection == null || signals == null) {
            throw new IllegalArgumentException("selection/signals required");
        }
        // Any other status, or a proposal with no candidate, is refused before any assessment is
        // looked at.
        if (selection.status() != ExperimentSelection.Status.PROPOSE_EXPERIMENT
                || selection.proposedCandidateId() == null) {
            throw new IllegalArgumentException("only a real proposal can become a request");
        }
        CandidateId candidateId = selection.proposedCandidateId();
        // An assessment for the right candidate counts only when its disposition is PROPOSABLE;
        // one with any other disposition leads to the "lacks exact candidate assessment" failure.
        ExperimentSelection.CandidateAssessment candidate =
                selection.assessments().stream()
                        .filter(value -> value.candidateId().equals(candidateId))
                        .filter(
                                value ->
                                        value.disposition()
                                                == ExperimentSelection.CandidateDisposition
                                                        .PROPOSABLE)
                        .findFirst()
                        .orElseThrow(
                                () ->
                                        new IllegalArgumentException(
                                                "proposal lacks exact candidate assessment"));
        String opportunity =
                ContractValues.requireText(candidate.opportunityIdentity(), "opportunityIdentity");
        // Signals are keyed by the candidate's string value, and the assessment's opportunity
        // identity must equal the observed opportunity's canonical identity exactly.
        ExperimentSelectionSignals.Opportunity selectedOpportunity =
                signals.opportunities().get(candidateId.value());
        if (selectedOpportunity == null
                || !opportunity.equals(selectedOpportunity.canonicalIdentity())) {
            throw new IllegalArgumentException("proposal lacks exact observed opportunity");
        }
        // Ties the signals argument to the exact signals snapshot the selection was computed from,
        // not just one with a matching opportunity.
        if (!signals.canonicalIdentity().equals(selection.signalsIdentity())) {
            throw new IllegalArgumentException("selection/signals identity mismatch");
        }
        // FIRST_TRIAL maps to MANUAL_CONTROLLED_TRIAL; every other evidence gap becomes
        // MANUAL_RETEST.
        ManualExperimentAdmissionRequest.AdmissionPurpose purpose =
                candidate.value().evidenceGap() == ExperimentSelection.EvidenceGap.FIRST_TRIAL
                        ? ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_CONTROLLED_TRIAL
                        : ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_RETEST;
        // Kind and evidence gap are taken from the observed opportunity, not the assessment. The
        // constructor call below recomputes both hashes and so re-checks these values.
        String dedupe =
                dedupe(
                        candidateId,
                        selection.currentContextIdentity(),
                        selectedOpportunity.kind(),
                        selectedOpportunity.evidenceGapIdentity());
        String identity =
                identity(
                        selection.canonicalIdentity(),
                        candidateId,
                        signals.canonicalIdentity(),
                        opportunity,
                        selectedOpportunity.kind(),
                        selectedOpportunity.evidenceGapIdentity(),
                        selection.coherentGeneration(),
                        selection.coherentSourceIdentity(),
                        selection.currentContextIdentity(),
                        purpose,
                        serverSessionId,
                        reloadEpoch,
                        dedupe);
        return new AutonomousExperimentAdmissionRequest(
                identity,
                dedupe,
                selection.canonicalIdentity(),
                candidateId,
                signals.canonicalIdentity(),
                opportunity,
                selectedOpportunity.kind(),
                selectedOpportunity.evidenceGapIdentity(),
                selection.coherentGeneration(),
                selection.coherentSourceIdentity(),
                selection.currentContextIdentity(),
                purpose,
                serverSessionId,
                reloadEpoch);
    }

    /** Converts a causal-revalidation intent and the matching Experiment lease seed. */
    public static AutonomousExperimentAdmissionRequest fromSurveillanceCausalRevalidation(
            SurveillanceCausalRevalidationIntent intent,
            ManualExperimentAdmissionPolicy.LeaseSeed seed) {
        if (intent == null || seed == null) {
            throw new IllegalArgumentException(
                    "surveillance intent and lease seed required");
        }
        CandidateId candidateId = seed.candidateId();
        // The seed must be a TRUSTED-disposition MANUAL_RETEST seed whose candidate, request id
        // and context all equal the intent's. Any single difference rejects the pair.
        if (!candidateId.value().equals(intent.candidateId())
                || seed.purpose() != ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_RETEST
                || seed.effectiveDisposition()
                        != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
                || !seed.requestId().equals(intent.identity())
                || !seed.currentContextIdentity().equals(intent.context())) {
            throw new IllegalArgumentException("intent/lease seed mismatch");
        }
        // No observed opportunity exists on this path, so the kind is fixed and the intent
        // identity serves as both opportunity and evidence gap. The dedupe key is therefore unique
        // per candidate, context and intent.
        ExperimentSelectionSignals.Kind kind =
                ExperimentSelectionSignals.Kind.SURVEILLANCE_CAUSAL_REVALIDATION;
        // With no `ExperimentSelection` or signals snapshot available, both identities are
        // synthesized as hashes over the intent and seed.
        String selection = causalSelectionIdentity(intent, seed);
        String signals = causalSignalsIdentity(intent);
        String opportunity = intent.identity();
        String evidenceGap = intent.identity();
        String dedupe = dedupe(candidateId, seed.currentContextIdentity(), kind, evidenceGap);
        String identity =
                identity(
                        selection,
                        candidateId,
                        signals,
                        opportunity,
                        kind,
                        evidenceGap,
                        seed.coherentGenerationId(),
                        seed.coherentSourceIdentity(),
                        seed.currentContextIdentity(),
                        seed.purpose(),
                        intent.serverSessionId(),
                        intent.reloadEpoch(),
                        dedupe);
        return new AutonomousExperimentAdmissionRequest(
                identity,
                dedupe,
                selection,
                candidateId,
                signals,
                opportunity,
                kind,
                evidenceGap,
                seed.coherentGenerationId(),
                seed.coherentSourceIdentity(),
                seed.currentContextIdentity(),
                seed.purpose(),
                intent.serverSessionId(),
                intent.reloadEpoch());
    }

    /**
     * Hashes a versioned prefix plus the intent, qualification envelope, latest comparison and
     * lease seed identities, so a change in any of the four yields a different selection identity.
     */
    private static String causalSelectionIdentity(
            SurveillanceCausalRevalidationIntent intent,
            ManualExperimentAdmissionPolicy.LeaseSeed seed) {
        StringBuilder canonical = new StringBuilder("surveillance-causal-selection-v1|");
        appendCanonical(canonical, "intent", intent.identity());
        appendCanonical(
                canonical, "qualification", intent.qualificationEnvelopeIdentity());
        appendCanonical(canonical, "latestComparison", intent.latestComparisonIdentity());
        appendCanonical(canonical, "leaseSeed", seed.leaseSeedIdentity());
        return "sha256:" + sha256(canonical.toString());
    }

    /**
     * Metrics are labelled by index, so order matters: [a, b] and [b, a] hash differently. An
     * empty list hashes only the prefix and the intent identity.
     */
    private static String causalSignalsIdentity(
            SurveillanceCausalRevalidationIntent intent) {
        StringBuilder canonical = new StringBuilder("surveillance-causal-signals-v1|");
        appendCanonical(canonical, "intent", intent.identity());
        for (int i = 0; i < intent.observedMetricIdentities().size(); i++) {
            appendCanonical(canonical, "metric." + i, intent.observedMetricIdentities().get(i));
        }
        return "sha256:" + sha256(canonical.toString());
    }

    /**
     * Package-private so other code in this package can compute the same key; the capacity of 256
     * is only a sizing hint for the builder.
     */
    static String dedupe(
            CandidateId candidateId,
            String context,
            ExperimentSelectionSignals.Kind opportunityKind,
            String evidenceGapIdentity) {
        StringBuilder canonical = new StringBuilder(256);
        appendCanonical(canonical, "candidate", candidateId.value());
        appendCanonical(canonical, "context", context);
        appendCanonical(canonical, "opportunityKind", opportunityKind.name());
        appendCanonical(canonical, "evidenceGapIdentity", evidenceGapIdentity);
        return "sha256:" + sha256(canonical.toString());
    }

    /**
     * Thirteen labelled fields in fixed order, with longs rendered by `Long.toString`; changing
     * the order or a label changes every request identity.
     */
    private static String identity(
            String selection,
            CandidateId candidate,
            String signals,
            String opportunity,
            ExperimentSelectionSignals.Kind opportunityKind,
            String evidenceGapIdentity,
            long generation,
            String source,
            String context,
            ManualExperimentAdmissionRequest.AdmissionPurpose purpose,
            long session,
            long reload,
            String dedupe) {
        StringBuilder canonical = new StringBuilder(512);
        appendCanonical(canonical, "selection", selection);
        appendCanonical(canonical, "candidate", candidate.value());
        appendCanonical(canonical, "signals", signals);
        appendCanonical(canonical, "opportunity", opportunity);
        appendCanonical(canonical, "opportunityKind", opportunityKind.name());
        appendCanonical(canonical, "evidenceGapIdentity", evidenceGapIdentity);
        appendCanonical(canonical, "generation", Long.toString(generation));
        appendCanonical(canonical, "source", source);
        appendCanonical(canonical, "context", context);
        appendCanonical(canonical, "purpose", purpose.name());
        appendCanonical(canonical, "session", Long.toString(session));
        appendCanonical(canonical, "reload", Long.toString(reload));
        appendCanonical(canonical, "dedupe", dedupe);
        return "sha256:" + sha256(canonical.toString());
    }
}
