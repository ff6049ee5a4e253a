/*
 * Turns a corrective reentry for a quarantined parent candidate into a registered child candidate,
 * but only after checking twice that nothing changed in between. execute runs prepare on the
 * initial inputs and again on recaptured inputs. prepare re-derives the bridge preflight, checks
 * the reentry intent against the synthesis source, runs self-healing synthesis and condenses the
 * whole chain into a sha256 request identity. When the two identities match, execute hands a
 * one-item evolution preview to the registration boundary, together with a recapture supplier that
 * repeats the same identity check. Every result reports zero evidence and experiments and all
 * flags false.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

public final class CorrectiveReentryProductiveSynthesisRegistrationBoundary {
    /**
     * Mirrors the registration boundary's statuses one-to-one. BLOCKED and STALE_DISCARDED are
     * also raised here before registration: BLOCKED when the first preparation fails,
     * STALE_DISCARDED when the recaptured request identity differs.
     */
    public enum Status { REGISTERED, NO_OP_DUPLICATE, DEFERRED, BLOCKED, STALE_DISCARDED, PERSISTENCE_FAILED }

    public record Inputs(CorrectiveReentryPipelineBridgeFacts bridgeFacts,
                         CorrectiveReentryPipelineBridgePreflight.Result bridgeResult,
                         GeneratedStrategySelfHealingEngine.Input synthesisInput, GeneratedCandidateRegistry registry,
                         CandidateCatalog bootstrap,
                         GeneratedEvolutionRegistrationBoundary.PromotionAssessment assessment) {
        /**
         * All six components are mandatory, and a null in any of them throws NullPointerException
         * at construction. Because of this, prepare only null-checks nested values such as the
         * intent and the source.
         */
        public Inputs {
            Objects.requireNonNull(bridgeFacts);
            Objects.requireNonNull(bridgeResult);
            Objects.requireNonNull(synthesisInput);
            Objects.requireNonNull(registry);
            Objects.requireNonNull(bootstrap);
            Objects.requireNonNull(assessment);
        }
    }

    /**
     * Identity fields come from the initial inputs and the first preparation, not from the
     * recaptured ones. Blocked results leave these fields empty and set parentDispositionAfter to
     * UNKNOWN.
     */
    public record Result(Status status, String registrationRequestIdentity, String bridgeIdentity,
                         String correctiveIntentIdentity, String parentCandidateId, String parentSpecIdentity,
                         String quarantineRequestIdentity, String quarantineProvenanceIdentity,
                         String regressionEvidenceIdentity, String childCandidateId, String childSpecIdentity,
                         String childSemanticFingerprint, String registrationIdentity,
                         String parentDispositionAfter, int childEvidenceCount, int childExperimentCount,
                         boolean childTrusted, boolean childQuarantined, boolean reservationCreated,
                         boolean armed, boolean executionStarted, boolean parentReleased,
                         GeneratedStrategySelfHealingEngine.Result synthesis,
                         GeneratedEvolutionRegistrationBoundary.Result registration) {}

    /**
     * Both engines are created once per boundary and reused by every call. execute is
     * synchronized, so its calls on one instance run one at a time.
     */
    private final GeneratedStrategySelfHealingEngine synthesis;
    private final GeneratedEvolutionRegistrationBoundary registration;
    public CorrectiveReentryProductiveSynthesisRegistrationBoundary() {
        this.synthesis = new GeneratedStrategySelfHealingEngine();
        this.registration = new GeneratedEvolutionRegistrationBoundary();
    }

    /**
     * The order of steps matters. The initial inputs must prepare successfully, or the result is
     * BLOCKED, before a recapture is even requested. A missing supplier, a throwing supplier or a
     * changed request identity all give STALE_DISCARDED. For example, if the quarantine provenance
     * identity changes between captures, the hashed material differs and the recaptured identity
     * no longer equals the first.
     */
    public synchronized Result execute(Inputs initial, Supplier<Inputs> recapture) {
        Prepared first = prepare(initial);
        if (first == null) return blocked(Status.BLOCKED, initial, null);
        if (recapture == null) return blocked(Status.STALE_DISCARDED, initial, first);
        // Any runtime failure of the supplier is treated as an absent recapture. prepare turns
        // that into null, and execute then returns STALE_DISCARDED.
        Inputs fresh; try { fresh = recapture.get(); } catch (RuntimeException e) { fresh = null; }
        Prepared current = prepare(fresh);
        if (current == null || !first.requestIdentity().equals(current.requestIdentity()))
            return blocked(Status.STALE_DISCARDED, initial, first);

        // Wraps the already-synthesized corrective intent, preview and descendant as a ready
        // evolution preview with zero counters and false flags. Registration therefore receives
        // exactly the synthesis that was just checked.
        GeneratedStrategyEvolutionFeedbackEngine.Result evolved = new GeneratedStrategyEvolutionFeedbackEngine.Result(
                GeneratedStrategyEvolutionFeedbackEngine.Decision.EVOLUTION_PREVIEW,
                GeneratedStrategyEvolutionFeedbackEngine.Reason.PREVIEW_READY,
                List.of(first.healing().correctiveIntent()), List.of(first.healing().descendant().preview()),
                List.of(first.healing().descendant()), 0L, 0L, 0L, false, false);
        // Passed to registration as its freshness source. Each call re-captures and re-prepares,
        // and yields the recaptured evolution template only while the request identity still
        // equals the first; otherwise it yields null.
        Supplier<GeneratedStrategyEvolutionFeedbackEngine.Input> freshEvolution = () -> {
            Inputs again; try { again = recapture.get(); } catch (RuntimeException e) { return null; }
            Prepared prepared = prepare(again);
            return prepared != null && first.requestIdentity().equals(prepared.requestIdentity())
                    ? again.synthesisInput().evolutionTemplate() : null;
        };
        // Sources with schema version 2 go through the V2 corrective registration, and all others
        // use the ordinary register path. Both paths receive the initial, not the recaptured,
        // template, registry, bootstrap catalog and assessment.
        GeneratedEvolutionRegistrationBoundary.Result registered =
                initial.synthesisInput().source().schemaVersion() == 2
                        ? registration.registerCorrectiveV2(initial.synthesisInput().evolutionTemplate(), evolved,
                        freshEvolution, initial.registry(), initial.bootstrap(), initial.assessment())
                        : registration.register(initial.synthesisInput().evolutionTemplate(), evolved, freshEvolution,
                        initial.registry(), initial.bootstrap(), initial.assessment());
        // This enum switch expression has no default, so adding a registration status without a
        // matching case here stops compilation.
        Status outcome = switch (registered.status()) {
            case REGISTERED -> Status.REGISTERED;
            case NO_OP_DUPLICATE -> Status.NO_OP_DUPLICATE;
            case DEFERRED -> Status.DEFERRED;
            case BLOCKED -> Status.BLOCKED;
            case STALE_DISCARDED -> Status.STALE_DISCARDED;
            case PERSISTENCE_FAILED -> Status.PERSISTENCE_FAILED;
        };
        return result(outcome, initial, first, registered);
    }

    /**
     * Returns null for any failed check. Otherwise it returns the synthesis result, the child
     * fingerprint and a request identity derived from every identity involved.
     */
    private Prepared prepare(Inputs in) {
        if (in == null) return null;
        CorrectiveReentryPipelineBridgePreflight.Result bridge =
                new CorrectiveReentryPipelineBridgePreflight().evaluate(in.bridgeFacts());
        // The supplied bridge result must equal a fresh evaluation of the same facts, so a result
        // computed from other facts is rejected. Its decision must also be ready for the existing
        // corrective pipeline.
        if (!bridge.equals(in.bridgeResult()) || bridge.decision()
                != CorrectiveReentryPipelineBridgePreflight.Decision.READY_FOR_EXISTING_CORRECTIVE_PIPELINE)
            return null;
        CorrectiveReentryIntent reentry = in.bridgeFacts().intentResult().intent();
        GeneratedCandidateRegistration source = in.synthesisInput().source();
        // Binds the reentry intent to the synthesis source. The source candidate must be the
        // quarantined parent, with the same spec identity, semantic fingerprint and failing
        // context.
        if (reentry == null || source == null
                || !source.candidate().candidateId().equals(reentry.quarantinedParent())
                || !source.strategySpec().identity().value().equals(reentry.strategyIdentity())
                || !GeneratedCandidateSemanticFingerprint.of(source.strategySpec())
                .equals(reentry.semanticFingerprint())
                || !in.synthesisInput().failingContext().equals(reentry.contextIdentity())) return null;
        GeneratedStrategySelfHealingEngine.Result healing = synthesis.evaluate(in.synthesisInput());
        // Synthesis must produce a ready corrective preview. Its child must have a new candidate
        // id, list the parent spec among its lineage parents and pass spec validation.
        if (healing.decision() != GeneratedStrategySelfHealingEngine.Decision.CORRECTIVE_PREVIEW
                || healing.reason() != GeneratedStrategySelfHealingEngine.Reason.PREVIEW_READY
                || healing.descendant() == null || healing.correctiveIntent() == null
                || healing.descendant().candidate().candidateId().equals(source.candidate().candidateId())
                || !healing.descendant().strategySpec().lineage().parentSpecIdentities()
                .contains(reentry.strategyIdentity())
                || !new StrategySpecValidator().validate(healing.descendant().strategySpec()).valid()) return null;
        String fingerprint = GeneratedCandidateSemanticFingerprint.of(healing.descendant().strategySpec());
        // A child with the parent's semantic fingerprint would be the same strategy again, so it
        // is rejected.
        if (fingerprint.equals(reentry.semanticFingerprint())) return null;
        // Fifteen labelled fields are appended canonically, covering the bridge, reentry, parent,
        // quarantine, regression evidence, lineage, runtime, context and child. A change in any of
        // them produces a different digest, and so a different request identity for the staleness
        // checks.
        StringBuilder material = new StringBuilder(1024);
        ContractValues.appendCanonical(material, "bridge", bridge.bridgeIdentity());
        ContractValues.appendCanonical(material, "reentryIntent", reentry.identity());
        ContractValues.appendCanonical(material, "parent", reentry.quarantinedParent().value());
        ContractValues.appendCanonical(material, "parentSpec", reentry.strategyIdentity());
        ContractValues.appendCanonical(material, "parentFingerprint", reentry.semanticFingerprint());
        ContractValues.appendCanonical(material, "quarantineRequest", reentry.quarantineRequestIdentity());
        ContractValues.appendCanonical(material, "quarantineProvenance", reentry.quarantineProvenanceIdentity());
        ContractValues.appendCanonical(material, "regressionEvidence", reentry.regressionEvidenceIdentity());
        ContractValues.appendCanonical(material, "lineage", reentry.lineageIdentity());
        ContractValues.appendCanonical(material, "runtime", reentry.runtimeSide());
        ContractValues.appendCanonical(material, "context", reentry.contextIdentity());
        ContractValues.appendCanonical(material, "correctiveIntent", healing.correctiveIntent().identity());
        ContractValues.appendCanonical(material, "child", healing.descendant().candidate().candidateId().value());
        ContractValues.appendCanonical(material, "childSpec", healing.descendant().strategySpec().identity().value());
        ContractValues.appendCanonical(material, "childFingerprint", fingerprint);
        return new Prepared(healing, fingerprint,
                "sha256:" + ContractValues.sha256(material.toString()));
    }

    /**
     * Registration identity is empty when registration returned no promotion. The parent
     * disposition is reported as QUARANTINED whatever the registration status.
     */
    private static Result result(Status status, Inputs in, Prepared p,
                                 GeneratedEvolutionRegistrationBoundary.Result r) {
        CorrectiveReentryIntent i = in.bridgeFacts().intentResult().intent();
        String registrationIdentity = r == null || r.promotion() == null
                ? "" : r.promotion().registrationIdentity();
        return new Result(status, p.requestIdentity(), in.bridgeResult().bridgeIdentity(), i.identity(),
                i.quarantinedParent().value(), i.strategyIdentity(), i.quarantineRequestIdentity(),
                i.quarantineProvenanceIdentity(), i.regressionEvidenceIdentity(),
                p.healing().descendant().candidate().candidateId().value(),
                p.healing().descendant().strategySpec().identity().value(), p.fingerprint(),
                registrationIdentity, "QUARANTINED", 0, 0, false,
                false, false, false, false, false, p.healing(), r);
    }
    /**
     * Used before any registration takes place. Only the bridge identity, and the request identity
     * when the first preparation succeeded, are filled in; other text is empty and the disposition
     * is UNKNOWN. A null initial input gives an empty bridge identity.
     */
    private static Result blocked(Status status, Inputs in, Prepared p) {
        String bridge = in == null ? "" : in.bridgeResult().bridgeIdentity();
        return new Result(status, p == null ? "" : p.requestIdentity(), bridge, "", "", "", "", "", "",
                "", "", "", "", "UNKNOWN", 0, 0, false,
                false, false, false, false, false, null, null);
    }
    /**
     * Holds what one successful prepare yields. requestIdentity is the sha256-prefixed digest that
     * is compared across captures.
     */
    private record Prepared(GeneratedStrategySelfHealingEngine.Result healing, String fingerprint,
                            String requestIdentity) {}
}
