/*
 * Admits one corrective follow-up child into the autonomous opportunity path, but only after
 * re-checking that the productive registration, the bridge preflight, the registry entry, the
 * quarantined parent and the child's empty evidence still agree. evaluate runs prepare against the
 * initial capture. It then hands the registered child and a synthesized preview feedback to
 * GeneratedEvolutionReentryBoundary, along with a recapture supplier that repeats prepare on a
 * fresh capture and returns it only if the handoff identity is unchanged. The delegate's status is
 * mapped one to one and wrapped with the productive registration's identities. Every reported
 * execution, trust, apply and release flag is false.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Admits one corrective follow-up through registry-owned opportunity facts.
 */
public final class CorrectiveReentryAutonomousAdmissionBoundary {

    /**
     * initial, recapture and admission must be non-null and the TTL positive; productive and the
     * bridge inputs may be null, which makes evaluate return an empty result.
     */
    public record Inputs(
            CorrectiveReentryProductiveSynthesisRegistrationBoundary.Result productive,
            CorrectiveReentryPipelineBridgeFacts bridgeFacts,
            CorrectiveReentryPipelineBridgePreflight.Result bridgeResult,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            GeneratedCandidateAutonomousOpportunityOrchestrator.AdmissionSink admission,
            long reservationTtlNanos) {
        public Inputs {
            Objects.requireNonNull(initial);
            Objects.requireNonNull(recapture);
            Objects.requireNonNull(admission);
            if (reservationTtlNanos <= 0L) {
                throw new IllegalArgumentException("ttl");
            }
        }
    }

    /**
     * Mirrors the delegate's statuses so evaluate can map each one by name.
     */
    public enum Status {
        ALLOW_RESERVED, NO_REGISTERED_CHILD, STALE_DISCARDED, NO_OPPORTUNITY, NO_ACTION,
        ADMISSION_DENIED, DUPLICATE_SUPPRESSED, FAILED
    }

    /** Re-entry fields are delegated facts; this boundary never reports execution as started. */
    public record Result(
            Status status,
            String handoffIdentity,
            String synthesisRegistrationRequestIdentity,
            String bridgeIdentity,
            String reentryIntentIdentity,
            String parentCandidateId,
            String parentQuarantineIdentity,
            String childCandidateId,
            String childSpecIdentity,
            String childFingerprint,
            String registrationIdentity,
            String opportunityIdentity,
            String selectionResult,
            String admissionResult,
            String reservationIdentity,
            boolean reservationCreated,
            boolean pending,
            boolean armed,
            boolean executionStarted,
            boolean applyAttempted,
            boolean trustGranted,
            boolean evidenceInherited,
            boolean parentReleased,
            boolean p2cAttempted,
            boolean permanentApplied,
            GeneratedEvolutionReentryBoundary.Result reentry) {}

    /**
     * One delegate is shared by all calls; evaluate is synchronized, so calls on one instance run
     * one at a time.
     */
    private final GeneratedEvolutionReentryBoundary delegate = new GeneratedEvolutionReentryBoundary();

    /**
     * A failed prepare reports STALE_DISCARDED when a productive result exists and
     * NO_REGISTERED_CHILD otherwise, including when inputs is null.
     */
    public synchronized Result evaluate(Inputs inputs) {
        var first = prepare(inputs, inputs == null ? null : inputs.initial());
        if (first == null) {
            return empty(inputs != null && inputs.productive() != null
                    ? Status.STALE_DISCARDED : Status.NO_REGISTERED_CHILD);
        }
        // The recapture supplier turns supplier exceptions into null and returns the fresh capture
        // only when prepare still succeeds with the same handoff identity; a changed registry
        // chain head, context, session or reload epoch therefore yields null.
        var delegated = delegate.evaluate(new GeneratedEvolutionReentryBoundary.Inputs(
                first.child(), first.feedback(), inputs.initial(), () -> {
                    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
                    try {
                        fresh = inputs.recapture().get();
                    } catch (RuntimeException ex) {
                        return null;
                    }
                    var current = prepare(inputs, fresh);
                    return current != null && first.handoffIdentity().equals(current.handoffIdentity()) ? fresh : null;
                }, inputs.admission(), inputs.reservationTtlNanos()));
        // The switch expression must cover every delegate status, so a new constant there stops
        // this from compiling until it is mapped.
        Status status = switch (delegated.status()) {
            case ALLOW_RESERVED -> Status.ALLOW_RESERVED;
            case NO_REGISTERED_CHILD -> Status.NO_REGISTERED_CHILD;
            case STALE_DISCARDED -> Status.STALE_DISCARDED;
            case NO_OPPORTUNITY -> Status.NO_OPPORTUNITY;
            case NO_ACTION -> Status.NO_ACTION;
            case ADMISSION_DENIED -> Status.ADMISSION_DENIED;
            case DUPLICATE_SUPPRESSED -> Status.DUPLICATE_SUPPRESSED;
            case FAILED -> Status.FAILED;
        };
        return result(status, inputs, first, delegated);
    }

    /**
     * Returns null on the first failed check; null inputs, a missing capture or missing productive
     * or bridge inputs fail immediately.
     */
    private Prepared prepare(
            Inputs inputs, GeneratedCandidateAutonomousOpportunityOrchestrator.Capture discovery) {
        if (inputs == null || discovery == null || inputs.productive() == null
                || inputs.bridgeFacts() == null || inputs.bridgeResult() == null) {
            return null;
        }
        var productive = inputs.productive();
        // The bridge preflight is recomputed from the facts and must equal both the supplied
        // result and the productive bridge identity, so a stale or altered bridge result is
        // rejected.
        var recomputedBridge = new CorrectiveReentryPipelineBridgePreflight()
                .evaluate(inputs.bridgeFacts());
        // The productive result must be REGISTERED and untouched: no child evidence or
        // experiments, not trusted or quarantined, and no reservation, arming, execution or parent
        // release.
        if (productive.status() != CorrectiveReentryProductiveSynthesisRegistrationBoundary.Status.REGISTERED
                || productive.registration() == null || productive.synthesis() == null
                || !recomputedBridge.equals(inputs.bridgeResult())
                || !recomputedBridge.bridgeIdentity().equals(productive.bridgeIdentity())
                || !productive.correctiveIntentIdentity().equals(
                        inputs.bridgeFacts().intentResult().intent().identity())
                || productive.childEvidenceCount() != 0 || productive.childExperimentCount() != 0
                || productive.childTrusted() || productive.childQuarantined()
                || productive.reservationCreated() || productive.armed()
                || productive.executionStarted() || productive.parentReleased()) {
            return null;
        }
        // The registry must not be DEGRADED and must hold the child under the same registration,
        // spec and fingerprint, with the parent spec in its lineage and a candidate id different
        // from the parent's.
        var child = discovery.registry().registrations().get(productive.childCandidateId());
        if (discovery.registry().health().status() == GeneratedCandidateRegistry.Status.DEGRADED
                || child == null || !child.registrationIdentity().equals(productive.registrationIdentity())
                || !child.strategySpec().identity().value().equals(productive.childSpecIdentity())
                || !GeneratedCandidateSemanticFingerprint.of(child.strategySpec())
                        .equals(productive.childSemanticFingerprint())
                || !child.strategySpec().lineage().parentSpecIdentities()
                        .contains(productive.parentSpecIdentity())
                || child.candidate().candidateId().equals(new CandidateId(productive.parentCandidateId()))) {
            return null;
        }
        // The parent must still be effectively QUARANTINED in the capture's coherent lifecycle
        // view.
        var parent = discovery.coherent().lifecycle().candidates().get(productive.parentCandidateId());
        if (parent == null || parent.effectiveDisposition() != CandidateLifecycleSnapshot
                .CandidateDisposition.QUARANTINED) {
            return null;
        }
        // A child with no knowledge entry passes; an existing entry must show zero raw global
        // experiments.
        var childKnowledge = discovery.coherent().knowledge().candidates().get(productive.childCandidateId());
        if (childKnowledge != null && childKnowledge.global().support().rawExperiments() != 0) {
            return null;
        }
        // The synthesized descendant must match the registered child's candidate id and spec
        // identity.
        var generation = productive.synthesis();
        if (generation.descendant() == null || !generation.descendant().candidate().candidateId()
                .value().equals(productive.childCandidateId())
                || !generation.descendant().strategySpec().identity().value()
                        .equals(productive.childSpecIdentity())) {
            return null;
        }
        // Builds a preview-ready feedback holding only this intent, preview and descendant, with
        // zeros and false for its remaining fields.
        var feedback = new GeneratedStrategyEvolutionFeedbackEngine.Result(
                GeneratedStrategyEvolutionFeedbackEngine.Decision.EVOLUTION_PREVIEW,
                GeneratedStrategyEvolutionFeedbackEngine.Reason.PREVIEW_READY,
                List.of(generation.correctiveIntent()), List.of(generation.descendant().preview()),
                List.of(generation.descendant()), 0, 0, 0, false, false);
        // Besides the productive identities, the handoff identity includes the registry chain
        // head, the context identity, the session and the reload epoch, which is what lets
        // recapture detect any change in them.
        var identity = new StringBuilder(768);
        ContractValues.appendCanonical(identity, "synthesisRequest",
                productive.registrationRequestIdentity());
        ContractValues.appendCanonical(identity, "bridge", productive.bridgeIdentity());
        ContractValues.appendCanonical(identity, "intent", productive.correctiveIntentIdentity());
        ContractValues.appendCanonical(identity, "parent", productive.parentCandidateId());
        ContractValues.appendCanonical(identity, "quarantine",
                productive.quarantineProvenanceIdentity());
        ContractValues.appendCanonical(identity, "child", productive.childCandidateId());
        ContractValues.appendCanonical(identity, "spec", productive.childSpecIdentity());
        ContractValues.appendCanonical(identity, "fingerprint",
                productive.childSemanticFingerprint());
        ContractValues.appendCanonical(identity, "registration",
                productive.registrationIdentity());
        ContractValues.appendCanonical(identity, "registryHead",
                discovery.registry().health().chainHead());
        ContractValues.appendCanonical(identity, "context",
                discovery.current().canonicalIdentity());
        ContractValues.appendCanonical(identity, "session",
                Long.toString(discovery.serverSessionId()));
        ContractValues.appendCanonical(identity, "reload",
                Long.toString(discovery.reloadEpoch()));
        return new Prepared(productive.registration(), feedback,
                "sha256:" + ContractValues.sha256(identity.toString()));
    }

    /**
     * reservationCreated and pending are true only for ALLOW_RESERVED; the other eight flags are
     * always false here.
     */
    private static Result result(
            Status status, Inputs inputs, Prepared prepared,
            GeneratedEvolutionReentryBoundary.Result delegated) {
        var productive = inputs.productive();
        boolean reserved = status == Status.ALLOW_RESERVED;
        return new Result(status, prepared.handoffIdentity(), productive.registrationRequestIdentity(),
                productive.bridgeIdentity(), productive.correctiveIntentIdentity(),
                productive.parentCandidateId(), productive.quarantineProvenanceIdentity(),
                productive.childCandidateId(), productive.childSpecIdentity(),
                productive.childSemanticFingerprint(), productive.registrationIdentity(),
                delegated.opportunityIdentity(), delegated.selectorResult(), delegated.admissionResult(),
                delegated.reservationIdentity(), reserved, reserved, false, false, false,
                false, false, false, false, false, delegated);
    }

    /**
     * Every string is empty, every flag false and reentry null, so callers must handle a null
     * reentry for these statuses.
     */
    private static Result empty(Status status) {
        return new Result(status, "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                false, false, false, false, false, false, false, false, false, false, null);
    }

    /**
     * Carries the registered child, the synthesized feedback and the handoff identity from prepare
     * to the delegate call and the result.
     */
    private record Prepared(
            GeneratedEvolutionRegistrationBoundary.Result child,
            GeneratedStrategyEvolutionFeedbackEngine.Result feedback,
            String handoffIdentity) {}
}
