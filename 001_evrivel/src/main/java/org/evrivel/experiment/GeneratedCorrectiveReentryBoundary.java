/*
 * Decides whether a registered corrective child of a quarantined parent may re-enter autonomous
 * opportunity selection, delegating the opportunity, admission and reservation flow to
 * GeneratedEvolutionReentryBoundary. evaluate first runs prepare on the initial capture,
 * cross-checking the corrective registration, self-healing result, quarantine event and receipt
 * stores, registry and coherent snapshots. prepare then condenses the checked facts into a
 * material identity hash. The delegate receives a recapture supplier that re-runs prepare and
 * yields the fresh capture only if that hash is unchanged. Counters and the last Snapshot change
 * under the instance lock.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/** Product boundary projecting corrective-child reentry without release, arming, or execution authority. */
public final class GeneratedCorrectiveReentryBoundary {
    public enum Status {
        ALLOW_RESERVED, NO_REGISTERED_CHILD, STALE_DISCARDED, NO_OPPORTUNITY,
        NO_ACTION, ADMISSION_DENIED, DUPLICATE_SUPPRESSED, FAILED
    }

    /**
     * correctiveRegistration and selfHealingResult may be null; prepare turns their absence into a
     * null preparation rather than an exception.
     */
    public record Inputs(GeneratedCorrectiveRegistrationBoundary.Result correctiveRegistration,
            GeneratedStrategySelfHealingEngine.Result selfHealingResult,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            CandidateDispositionEventStore eventStore, AutonomousQuarantineReceiptStore receiptStore,
            GeneratedCandidateAutonomousOpportunityOrchestrator.AdmissionSink admission,
            long reservationTtlNanos) {
        public Inputs {
            Objects.requireNonNull(initial); Objects.requireNonNull(recapture);
            Objects.requireNonNull(eventStore); Objects.requireNonNull(receiptStore);
            Objects.requireNonNull(admission);
            // A zero or negative reservation TTL is rejected at construction, so the delegate
            // always receives a positive value.
            if (reservationTtlNanos <= 0)
                throw new IllegalArgumentException("ttl");
        }
    }

    public record Result(Status status, String parent, String quarantineIdentity,
            String regressionIdentity, String diagnosisIdentity, String correctiveIntent,
            String correctiveChild, String registrationIdentity, String opportunity,
            String selector, String admission, String reservation, String parentDisposition,
            boolean pending, boolean childEvidenceInherited, boolean parentReleased,
            boolean armed, boolean executionStarted,
            GeneratedEvolutionReentryBoundary.Result reentry) {
        /**
         * Setting any of the four authority flags to true makes construction throw, so finish must
         * pass false for all of them.
         */
        public Result {
            if (childEvidenceInherited || parentReleased || armed || executionStarted)
                throw new IllegalArgumentException("corrective reentry authority overflow");
        }
    }

    /**
     * Counters are cumulative since construction. The remaining fields copy the latest Result,
     * with status given as the enum name.
     */
    public record Snapshot(long attempts, long opportunities, long proposals, long admissionAttempts,
            long reservations, long staleDiscards, long duplicateSuppressions, String status,
            String parent, String quarantineIdentity, String regressionIdentity,
            String diagnosisIdentity, String correctiveIntent, String correctiveChild,
            String registrationIdentity, String opportunity, String selector, String admission,
            String reservation, String parentDisposition, boolean pending,
            boolean childEvidenceInherited, boolean parentReleased, boolean armed,
            boolean executionStarted) {}

    private final GeneratedEvolutionReentryBoundary delegate =
        new GeneratedEvolutionReentryBoundary();
    private long attempts; private long opportunities; private long proposals;
    private long admissionAttempts; private long reservations; private long stales;
    /**
     * Counters change only inside synchronized evaluate. last is volatile so snapshot can read it
     * without taking the lock.
     */
    private long duplicates; private volatile Snapshot last = empty();

    public synchronized Result evaluate(Inputs in) {
        // Every call counts as an attempt, including calls with null inputs.
        attempts++;
        Prepared initial = prepare(in, in == null ? null : in.initial());
        // A null preparation becomes NO_REGISTERED_CHILD when the corrective registration is
        // absent or not REGISTERED. Otherwise it is STALE_DISCARDED and counted in stales; for
        // example, a REGISTERED child whose receipt store reports CORRUPT is stale.
        if (initial == null) {
            boolean missing = in == null || in.correctiveRegistration() == null
                || in.correctiveRegistration().status()
                    != GeneratedCorrectiveRegistrationBoundary.Status.REGISTERED;
            if (!missing) stales++;
            return finish(missing ? Status.NO_REGISTERED_CHILD : Status.STALE_DISCARDED,
                null, null, "UNKNOWN");
        }
        var delegated = delegate.evaluate(new GeneratedEvolutionReentryBoundary.Inputs(
            initial.registration(), initial.evolution(), in.initial(), () -> {
                GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
                try { fresh = in.recapture().get(); } catch (RuntimeException failure) { return null; }
                Prepared current = prepare(in, fresh);
                return current != null && initial.materialIdentity().equals(current.materialIdentity())
                    ? fresh : null;
            }, in.admission(), in.reservationTtlNanos()));
        // One-to-one relabelling with no default, so a new delegate constant breaks compilation of
        // this exhaustive switch.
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
        // Counters rise only for a non-empty opportunity identity, the exact selector result
        // PROPOSE_EXPERIMENT and a non-empty admission result. Stale discards reported by the
        // delegate add to those counted before delegation.
        if (!delegated.opportunityIdentity().isEmpty()) opportunities++;
        if ("PROPOSE_EXPERIMENT".equals(delegated.selectorResult())) proposals++;
        if (!delegated.admissionResult().isEmpty()) admissionAttempts++;
        if (status == Status.ALLOW_RESERVED) reservations++;
        if (status == Status.STALE_DISCARDED) stales++;
        if (status == Status.DUPLICATE_SUPPRESSED) duplicates++;
        // The disposition comes from the initial capture, which prepare already required to be
        // QUARANTINED, so on this path it is always "QUARANTINED".
        return finish(status, initial, delegated, parentDisposition(in.initial(), initial.parent()));
    }

    /**
     * Before any evaluate, this is the NOT_EVALUATED snapshot from empty.
     */
    public Snapshot snapshot() { return last; }

    /**
     * Returns null on any missing input, mismatch or store read failure, and otherwise packages
     * the checked facts with a material identity. It runs once for the initial capture and again
     * for each recapture.
     */
    private Prepared prepare(Inputs in,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
        if (in == null || capture == null || in.correctiveRegistration() == null
                || in.selfHealingResult() == null) return null;
        var corrective = in.correctiveRegistration();
        var healing = in.selfHealingResult();
        var registration = corrective.registration();
        // The corrective registration and the healing result must name the same parent, diagnosis,
        // corrective intent, child candidate and child spec. Both registration layers must be
        // REGISTERED and the healing decision must be CORRECTIVE_PREVIEW.
        if (corrective.status() != GeneratedCorrectiveRegistrationBoundary.Status.REGISTERED
                || registration == null
                || registration.status() != GeneratedEvolutionRegistrationBoundary.Status.REGISTERED
                || healing.decision() != GeneratedStrategySelfHealingEngine.Decision.CORRECTIVE_PREVIEW
                || healing.diagnosis() == null || healing.correctiveIntent() == null
                || healing.descendant() == null
                || !corrective.parentCandidateId().equals(healing.correctiveIntent()
                    .parentCandidateId().value())
                || !corrective.diagnosisIdentity().equals(healing.diagnosis().identity())
                || !corrective.correctiveIntentIdentity().equals(healing.correctiveIntent().identity())
                || !corrective.childCandidateId().equals(healing.descendant().candidate()
                    .candidateId().value())
                || !corrective.childSpecIdentity().equals(healing.descendant().strategySpec()
                    .identity().value())) return null;
        CandidateDispositionEventStore.StrictReadResult events; AutonomousQuarantineReceiptStore.Inspection receipts;
        // Only IOException from the stores becomes null; other exceptions propagate out of
        // prepare.
        try { events = in.eventStore().inspectStrict(); receipts = in.receiptStore().inspect(); }
        catch (IOException failure) { return null; }
        // The event and the receipt are both looked up by the quarantine request identity. Because
        // the check below also requires the event id to equal quarantineEventIdentity, those two
        // identities must coincide.
        CandidateDispositionEvent event = events.events().stream()
            .filter(e -> e.eventId().equals(corrective.quarantineRequestIdentity())).findFirst().orElse(null);
        AutonomousQuarantineReceiptStore.Receipt receipt =
            receipts.receipts().get(corrective.quarantineRequestIdentity());
        // The receipt's hash must match a re-encoding of the event, the capture's event log hash
        // must equal the strict read's sha256, and the parent must be QUARANTINED in the capture's
        // lifecycle.
        if (receipts.health() == AutonomousQuarantineReceiptStore.HealthStatus.CORRUPT || event == null
                || receipt == null || event.eventType()
                    != CandidateDispositionEvent.EventType.AUTONOMOUS_QUARANTINE
                || event.autonomousQuarantineProvenance() == null
                || !event.eventId().equals(corrective.quarantineEventIdentity())
                || !event.candidateId().value().equals(corrective.parentCandidateId())
                || !event.evidenceReference().equals(corrective.regressionIdentity())
                || !receipt.eventHash().equals(new CandidateDispositionEventCodec().eventHash(event))
                || !capture.coherent().sources().eventLogHash().equals(events.sha256())
                || !"QUARANTINED".equals(parentDisposition(capture, corrective.parentCandidateId())))
            return null;
        // The live registry entry for the child must keep the registered identity and the
        // descendant's canonical candidate and spec forms. It must also keep the registered
        // semantic fingerprint, a BOUND binding and a spec that validates.
        var current = capture.registry().registrations().get(corrective.childCandidateId());
        if (current == null || !current.registrationIdentity().equals(corrective.registrationIdentity())
                || !current.candidate().canonicalForm().equals(healing.descendant().candidate().canonicalForm())
                || !current.strategySpec().canonicalForm()
                    .equals(healing.descendant().strategySpec().canonicalForm())
                || !GeneratedCandidateSemanticFingerprint.of(current.strategySpec())
                    .equals(registration.semanticFingerprint())
                || current.strategySpec().binding().state() != StrategySpec.BindingState.BOUND
                || !new StrategySpecValidator().validate(current.strategySpec()).valid()) return null;
        var childKnowledge = capture.coherent().knowledge().candidates()
            .get(corrective.childCandidateId());
        // A child with no knowledge entry passes; a child with any recorded raw experiment is
        // rejected.
        if (childKnowledge != null && childKnowledge.global().support().rawExperiments() != 0) return null;
        var childLifecycle = capture.coherent().lifecycle().candidates()
            .get(corrective.childCandidateId());
        // A missing lifecycle entry passes; only a QUARANTINED or SUPERSEDED child disposition
        // rejects.
        if (childLifecycle != null && (childLifecycle.effectiveDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                || childLifecycle.effectiveDisposition()
                    == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED)) return null;
        // Builds an evolution preview holding exactly the one corrective intent, preview and
        // descendant, with zero counts and false flags, for the delegate's Inputs.
        var evolution = new GeneratedStrategyEvolutionFeedbackEngine.Result(
            GeneratedStrategyEvolutionFeedbackEngine.Decision.EVOLUTION_PREVIEW,
            GeneratedStrategyEvolutionFeedbackEngine.Reason.PREVIEW_READY,
            List.of(healing.correctiveIntent()),
            List.of(healing.descendant().preview()), List.of(healing.descendant()),
            0, 0, 0, false, false);
        // Eleven pipe-joined parts feed the hash. The last four come straight from the capture, so
        // two preparations match only if the chain head, canonical identity, session id and reload
        // epoch are also unchanged.
        String material = corrective.parentCandidateId() + "|" + event.eventId() + "|" + receipt.identity()
            + "|" + events.sha256() + "|" + healing.diagnosis().identity() + "|"
            + healing.correctiveIntent().identity() + "|" + current.registrationIdentity() + "|"
            + capture.registry().health().chainHead() + "|" + capture.current().canonicalIdentity()
            + "|" + capture.serverSessionId() + "|" + capture.reloadEpoch();
        return new Prepared(corrective.parentCandidateId(), corrective, healing, registration,
            evolution, "sha256:" + ContractValues.sha256(material));
    }

    private static String parentDisposition(GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c,
            String parent) {
        var e = c.coherent().lifecycle().candidates().get(parent);
        // Yields "MISSING" when the capture's lifecycle has no entry for the parent.
        return e == null ? "MISSING" : e.effectiveDisposition().name();
    }

    /**
     * Without a preparation every identity field is empty, and without a delegate result the
     * opportunity, selector, admission and reservation fields are empty. intent and child come
     * from the evolution registration, and registration is empty when it has no promotion.
     */
    private Result finish(Status status, Prepared p,
            GeneratedEvolutionReentryBoundary.Result r, String disposition) {
        String parent = p == null ? "" : p.parent();
        String quarantine = p == null ? "" : p.corrective().quarantineRequestIdentity();
        String regression = "", diagnosis = "", intent = "", child = "", registration = "";
        String opportunity = "", selector = "", admission = "", reservation = "";
        if (p != null) {
            var cr = p.registration();
            regression = p.corrective().regressionIdentity();
            diagnosis = p.healing().diagnosis().identity();
            intent = cr.evolutionIntentIdentity(); child = cr.descendantCandidateId();
            registration = cr.promotion() == null ? "" : cr.promotion().registrationIdentity();
        }
        if (r != null) {
            opportunity = r.opportunityIdentity(); selector = r.selectorResult();
            admission = r.admissionResult(); reservation = r.reservationIdentity();
        }
        // Only ALLOW_RESERVED leaves a pending reservation.
        boolean pending = status == Status.ALLOW_RESERVED;
        Result out = new Result(status, parent, quarantine, regression, diagnosis, intent, child,
            registration, opportunity, selector, admission, reservation, disposition,
            pending, false, false, false, false, r);
        // Pairs the counters as they stand after this call with the same fields as the returned
        // Result.
        last = new Snapshot(attempts, opportunities, proposals, admissionAttempts, reservations,
            stales, duplicates, status.name(), parent, quarantine, regression, diagnosis,
            intent, child, registration, opportunity, selector, admission, reservation,
            disposition, pending, false, false, false, false);
        return out;
    }

    private record Prepared(String parent, GeneratedCorrectiveRegistrationBoundary.Result corrective,
            GeneratedStrategySelfHealingEngine.Result healing,
            GeneratedEvolutionRegistrationBoundary.Result registration,
            GeneratedStrategyEvolutionFeedbackEngine.Result evolution, String materialIdentity) {}
    private static Snapshot empty() {
        return new Snapshot(0, 0, 0, 0, 0, 0, 0, "NOT_EVALUATED", "", "", "", "", "",
            "", "", "", "", "", "", "UNKNOWN", false, false, false, false, false);
    }
}
