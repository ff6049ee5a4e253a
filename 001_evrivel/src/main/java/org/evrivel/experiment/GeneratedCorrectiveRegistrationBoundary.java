/*
 * Registers the corrective child of a parent that an autonomous quarantine left QUARANTINED, but
 * only after the evidence has been proven again. register first runs prepare on the initial
 * inputs. prepare checks the self-healing preview, reruns the self-healing engine, matches the
 * quarantine event against its receipt and the lifecycle hash, and digests the agreed facts into a
 * material identity. The evolution registration boundary then receives a one-entry evolution
 * result and a recapture callback, which re-prepares fresh inputs and accepts them only when the
 * material identity is unchanged. After registration the parent's disposition is read again, and
 * any value other than QUARANTINED overrides the outcome.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Registers exactly the evidence-bound corrective descendant of an autonomously
 * quarantined parent.
 *
 * <p>The method does not create a diagnosis, corrective intent, schedule,
 * mutation, admission, or execution. The parent must remain QUARANTINED.
 */
public final class GeneratedCorrectiveRegistrationBoundary {
    /**
     * The first six values correspond one to one with the evolution boundary's statuses in
     * register's switch. QUARANTINE_HEALTH_FAILURE is produced only here, when the parent is no
     * longer QUARANTINED after registration.
     */
    public enum Status {
        REGISTERED,
        NO_OP_DUPLICATE,
        DEFERRED,
        BLOCKED,
        STALE_DISCARDED,
        PERSISTENCE_FAILED,
        QUARANTINE_HEALTH_FAILURE
    }

    public record Inputs(GeneratedStrategySelfHealingEngine.Input selfHealingInput,
                         GeneratedStrategySelfHealingEngine.Result selfHealingResult,
                         String quarantineRequestIdentity,
                         CandidateDispositionEventStore eventStore,
                         AutonomousQuarantineReceiptStore receiptStore,
                         GeneratedCandidateRegistry registry,
                         CandidateCatalog bootstrap,
                         GeneratedEvolutionRegistrationBoundary.PromotionAssessment assessment) {
        /**
         * Rejects null collaborators eagerly. The stored quarantineRequestIdentity is whatever
         * requireText returns, not necessarily the argument as passed.
         */
        public Inputs {
            Objects.requireNonNull(selfHealingInput);
            Objects.requireNonNull(selfHealingResult);
            quarantineRequestIdentity = ContractValues.requireText(
                    quarantineRequestIdentity, "quarantineRequestIdentity");
            Objects.requireNonNull(eventStore);
            Objects.requireNonNull(receiptStore);
            Objects.requireNonNull(registry);
            Objects.requireNonNull(bootstrap);
            Objects.requireNonNull(assessment);
        }
    }

    public record Result(Status status,
                         String parentCandidateId,
                         String quarantineEventIdentity,
                         String quarantineRequestIdentity,
                         String regressionIdentity,
                         String diagnosisIdentity,
                         String correctiveIntentIdentity,
                         String childCandidateId,
                         String childSpecIdentity,
                         String registrationIdentity,
                         String parentDispositionAfter,
                         boolean childEvidenceInherited,
                         boolean parentReleased,
                         boolean opportunityAttempted,
                         boolean admissionAttempted,
                         boolean executionAttempted,
                         GeneratedEvolutionRegistrationBoundary.Result registration) {
        /**
         * Every Result built by finish passes false for all five flags, so this guard makes a true
         * authority flag impossible to construct.
         */
        public Result {
            if (childEvidenceInherited || parentReleased || opportunityAttempted
                    || admissionAttempted || executionAttempted) {
                throw new IllegalArgumentException("corrective registration authority overflow");
            }
        }
    }

    /**
     * Holds the cumulative counters together with the fields of the most recent Result.
     * registrationResult holds the status name, and that is NOT_ATTEMPTED before the first call.
     */
    public record Snapshot(long attempts,
                           long registrations,
                           long duplicateNoOps,
                           long staleDiscards,
                           String parent,
                           String quarantineEventIdentity,
                           String quarantineRequestIdentity,
                           String regressionIdentity,
                           String diagnosisIdentity,
                           String correctiveIntent,
                           String child,
                           String childSpec,
                           String registrationIdentity,
                           String registrationResult,
                           String parentDispositionAfter,
                           boolean childEvidenceInherited,
                           boolean parentReleased,
                           boolean opportunityAttempted,
                           boolean admissionAttempted,
                           boolean executionAttempted) { }

    private final GeneratedEvolutionRegistrationBoundary registrationBoundary;
    /**
     * These counters are only changed inside the synchronized register. They are published to
     * readers only through the snapshot written by finish.
     */
    private long attempts;
    private long registrations;
    private long duplicates;
    private long stales;
    /**
     * Declared volatile so snapshot() can return the latest value without taking the lock that
     * register holds.
     */
    private volatile Snapshot last = empty();

    public GeneratedCorrectiveRegistrationBoundary() {
        this(new GeneratedEvolutionRegistrationBoundary());
    }

    /**
     * Package-private so a different evolution registration boundary can be supplied in place of
     * the default one.
     */
    GeneratedCorrectiveRegistrationBoundary(GeneratedEvolutionRegistrationBoundary boundary) {
        this.registrationBoundary = boundary;
    }

    /**
     * Counts every call as an attempt, including blocked ones. A null initial makes prepare return
     * null, so the call ends as BLOCKED before any field of initial is read.
     */
    public synchronized Result register(Inputs initial, Supplier<Inputs> recapture) {
        attempts++;
        Prepared prepared = prepare(initial);
        // A blocked call leaves the registration, duplicate and stale counters unchanged, and
        // every identity field in the result is blank.
        if (prepared == null) return finish(Status.BLOCKED, null, null, "UNKNOWN");
        // With no recapture supplier, the call is counted as stale. The disposition is reported as
        // QUARANTINED without a fresh read, because prepare has just verified it.
        if (recapture == null) {
            stales++;
            return finish(Status.STALE_DISCARDED, prepared, null, "QUARANTINED");
        }
        // The template and the evolution result come from the initial inputs. Only the template is
        // re-supplied by the recapture callback.
        GeneratedEvolutionRegistrationBoundary.Result registered = registrationBoundary.register(
                initial.selfHealingInput().evolutionTemplate(),
                prepared.evolutionResult(),
                () -> {
                    Inputs fresh;
                    // An exception from the supplier is swallowed, and the callback returns null
                    // in place of a template.
                    try { fresh = recapture.get(); } catch (RuntimeException failure) { return null; }
                    // Re-runs every check on the fresh inputs, including the store reads. Any
                    // change to the parent, event, receipt, lifecycle hash, diagnosis, intent or
                    // child yields a different material identity, and the callback then returns
                    // null.
                    Prepared current = prepare(fresh);
                    return current != null && prepared.materialIdentity().equals(current.materialIdentity())
                            ? fresh.selfHealingInput().evolutionTemplate()
                            : null;
                },
                initial.registry(),
                initial.bootstrap(),
                initial.assessment());
        // The switch has no default branch, so it must name every status of the evolution
        // boundary.
        Status outcome = switch (registered.status()) {
            case REGISTERED -> Status.REGISTERED;
            case NO_OP_DUPLICATE -> Status.NO_OP_DUPLICATE;
            case DEFERRED -> Status.DEFERRED;
            case BLOCKED -> Status.BLOCKED;
            case STALE_DISCARDED -> Status.STALE_DISCARDED;
            case PERSISTENCE_FAILED -> Status.PERSISTENCE_FAILED;
        };
        // The counters follow the boundary's outcome even if the health check below replaces it. A
        // REGISTERED outcome therefore increments registrations even when the call returns
        // QUARANTINE_HEALTH_FAILURE.
        if (outcome == Status.REGISTERED) registrations++;
        if (outcome == Status.NO_OP_DUPLICATE) duplicates++;
        if (outcome == Status.STALE_DISCARDED) stales++;
        // The disposition is read from the lifecycle in the initial inputs, not from the
        // recaptured ones.
        String disposition = currentDisposition(initial);
        // The registration result is still attached to the health-failure Result, so a caller can
        // see what the boundary did.
        if (!"QUARANTINED".equals(disposition)) {
            return finish(Status.QUARANTINE_HEALTH_FAILURE, prepared, registered, disposition);
        }
        return finish(outcome, prepared, registered, disposition);
    }

    public Snapshot snapshot() { return last; }

    /**
     * Returns null at the first failed check. Cheap field checks come first, then the engine
     * rerun, then the store reads.
     */
    private Prepared prepare(Inputs in) {
        if (in == null) return null;
        GeneratedStrategySelfHealingEngine.Input input = in.selfHealingInput();
        GeneratedStrategySelfHealingEngine.Result result = in.selfHealingResult();
        // The result must be a ready corrective preview that has a diagnosis, an intent and a
        // descendant. Rollback must be verified, with no specialist ownership and no duplicate or
        // cycle suppression.
        if (result.decision() != GeneratedStrategySelfHealingEngine.Decision.CORRECTIVE_PREVIEW
                || result.reason() != GeneratedStrategySelfHealingEngine.Reason.PREVIEW_READY
                || result.diagnosis() == null || result.correctiveIntent() == null
                || result.descendant() == null || !result.rollbackVerified()
                || result.specialistOwnership() || result.duplicateOrCycleSuppressed()) return null;
        GeneratedCandidateRegistration source = input.source();
        if (source == null) return null;
        String parent = source.candidate().candidateId().value();
        // The diagnosis and intent must name the source candidate and its spec, and the confidence
        // must be SUFFICIENT. The intent's causal result must be the regression evidence. The
        // child must differ from the parent, which rules out a self-descendant.
        if (!result.diagnosis().candidateId().equals(source.candidate().candidateId())
                || !result.diagnosis().strategySpecIdentity().equals(source.strategySpec().identity().value())
                || result.diagnosis().confidence() != RegressionDiagnosis.Confidence.SUFFICIENT
                || !result.correctiveIntent().parentCandidateId().equals(source.candidate().candidateId())
                || !result.correctiveIntent().parentStrategyIdentity().equals(source.strategySpec().identity())
                || !result.correctiveIntent().causalResultIdentity().equals(result.diagnosis().regressionEvidence())
                || result.descendant().candidate().candidateId().equals(source.candidate().candidateId())) return null;
        // A fresh engine must reproduce the same diagnosis, intent, child id and child spec from
        // the same input. A result that the engine would not produce is therefore refused.
        GeneratedStrategySelfHealingEngine.Result rerun =
                new GeneratedStrategySelfHealingEngine().evaluate(input);
        if (rerun.decision() != GeneratedStrategySelfHealingEngine.Decision.CORRECTIVE_PREVIEW
                || !rerun.diagnosis().identity().equals(result.diagnosis().identity())
                || !rerun.correctiveIntent().identity().equals(result.correctiveIntent().identity())
                || !rerun.descendant().candidate().candidateId().equals(
                        result.descendant().candidate().candidateId())
                || !rerun.descendant().strategySpec().identity().equals(
                        result.descendant().strategySpec().identity())) return null;
        CandidateDispositionEventStore.StrictReadResult events;
        AutonomousQuarantineReceiptStore.Inspection receipts;
        // An IOException from either store becomes a blocked preparation. Other exceptions
        // propagate out of register.
        try {
            events = in.eventStore().inspectStrict();
            receipts = in.receiptStore().inspect();
        } catch (IOException failure) { return null; }
        // A CORRUPT receipt store blocks the call even when the specific receipt is present.
        if (receipts.health() == AutonomousQuarantineReceiptStore.HealthStatus.CORRUPT) return null;
        // The event id and the receipt key are both matched against the quarantine request
        // identity. Only the first event with that id is used.
        CandidateDispositionEvent event = events.events().stream()
                .filter(e -> e.eventId().equals(in.quarantineRequestIdentity()))
                .findFirst().orElse(null);
        AutonomousQuarantineReceiptStore.Receipt receipt = receipts.receipts().get(in.quarantineRequestIdentity());
        // The event must be an autonomous quarantine of this parent, cite the diagnosis's
        // regression evidence, and carry provenance for this request. The receipt must point at
        // that event, carry its recomputed hash, name the parent and target QUARANTINED.
        if (event == null || receipt == null
                || event.eventType() != CandidateDispositionEvent.EventType.AUTONOMOUS_QUARANTINE
                || event.source() != CandidateDispositionEvent.Source.AUTONOMOUS_QUARANTINE
                || event.autonomousQuarantineProvenance() == null
                || !event.candidateId().equals(source.candidate().candidateId())
                || !event.evidenceReference().equals(result.diagnosis().regressionEvidence())
                || !event.autonomousQuarantineProvenance().requestIdentity().equals(in.quarantineRequestIdentity())
                || !receipt.eventIdentity().equals(event.eventId())
                || !receipt.eventHash().equals(new CandidateDispositionEventCodec().eventHash(event))
                || !receipt.candidateId().equals(parent)
                || !"QUARANTINED".equals(receipt.targetDisposition())) return null;
        // The event log's digest must equal the input's lifecycle snapshot identity, which must in
        // turn equal the current identity. The parent must still be QUARANTINED.
        if (!events.sha256().equals(input.lifecycleSnapshotIdentity())
                || !input.lifecycleSnapshotIdentity().equals(input.currentLifecycleSnapshotIdentity())
                || !"QUARANTINED".equals(currentDisposition(in))) return null;
        // Wraps the single corrective intent and descendant into an evolution preview, which is
        // the shape that the evolution boundary accepts.
        GeneratedStrategyEvolutionFeedbackEngine.Result evolution =
                new GeneratedStrategyEvolutionFeedbackEngine.Result(
                        GeneratedStrategyEvolutionFeedbackEngine.Decision.EVOLUTION_PREVIEW,
                        GeneratedStrategyEvolutionFeedbackEngine.Reason.PREVIEW_READY,
                        List.of(result.correctiveIntent()),
                        List.of(result.descendant().preview()),
                        List.of(result.descendant()),
                        0L, 0L, 0L, false, false);
        // The field order is fixed. Recapture compares two identities built by this same code, so
        // both sides always use the same layout.
        StringBuilder material = new StringBuilder(768);
        ContractValues.appendCanonical(material, "parent", parent);
        ContractValues.appendCanonical(material, "parentSpec", source.strategySpec().identity().value());
        ContractValues.appendCanonical(material, "quarantineRequest", in.quarantineRequestIdentity());
        ContractValues.appendCanonical(material, "quarantineEvent", event.eventId());
        ContractValues.appendCanonical(material, "quarantineEventHash", receipt.eventHash());
        ContractValues.appendCanonical(material, "quarantineReceipt", receipt.identity());
        ContractValues.appendCanonical(material, "lifecycle", events.sha256());
        ContractValues.appendCanonical(material, "regression", result.diagnosis().regressionEvidence());
        ContractValues.appendCanonical(material, "diagnosis", result.diagnosis().identity());
        ContractValues.appendCanonical(material, "intent", result.correctiveIntent().identity());
        ContractValues.appendCanonical(material, "child", result.descendant().candidate().candidateId().value());
        ContractValues.appendCanonical(material, "childSpec", result.descendant().strategySpec().identity().value());
        // The identity is the SHA-256 digest of the canonical material, prefixed with "sha256:".
        return new Prepared(parent, event, result, evolution,
                "sha256:" + ContractValues.sha256(material.toString()));
    }

    /**
     * Returns UNKNOWN when the inputs or the lifecycle are absent, and MISSING when the parent has
     * no lifecycle entry. Otherwise it returns the name of the entry's effective disposition.
     */
    private static String currentDisposition(Inputs in) {
        if (in == null || in.selfHealingInput() == null || in.selfHealingInput().source() == null
                || in.selfHealingInput().lifecycle() == null) return "UNKNOWN";
        var entry = in.selfHealingInput().lifecycle().candidates()
                .get(in.selfHealingInput().source().candidate().candidateId().value());
        return entry == null ? "MISSING" : entry.effectiveDisposition().name();
    }

    /**
     * Builds the Result and the new last Snapshot from the same values. Fields are blank when no
     * preparation exists, and the registration identity is blank unless the boundary returned a
     * promotion.
     */
    private Result finish(Status status, Prepared prepared,
                          GeneratedEvolutionRegistrationBoundary.Result registration,
                          String disposition) {
        String parent = prepared == null ? "" : prepared.parent();
        String event = prepared == null ? "" : prepared.event().eventId();
        // prepare verified that this provenance request identity equals the quarantine request
        // identity.
        String request = prepared == null ? "" : prepared.event().autonomousQuarantineProvenance().requestIdentity();
        String regression = prepared == null ? "" : prepared.selfHealing().diagnosis().regressionEvidence();
        String diagnosis = prepared == null ? "" : prepared.selfHealing().diagnosis().identity();
        String intent = prepared == null ? "" : prepared.selfHealing().correctiveIntent().identity();
        String child = prepared == null ? "" : prepared.selfHealing().descendant().candidate().candidateId().value();
        String spec = prepared == null ? "" : prepared.selfHealing().descendant().strategySpec().identity().value();
        String reg = registration == null || registration.promotion() == null
                ? "" : registration.promotion().registrationIdentity();
        Result out = new Result(status, parent, event, request, regression, diagnosis, intent,
                child, spec, reg, disposition, false, false, false, false, false, registration);
        last = new Snapshot(attempts, registrations, duplicates, stales, parent, event, request,
                regression, diagnosis, intent, child, spec, reg, status.name(), disposition,
                false, false, false, false, false);
        return out;
    }

    /**
     * Carries the facts that prepare verified, along with the digest that recapture must
     * reproduce.
     */
    private record Prepared(String parent, CandidateDispositionEvent event,
                            GeneratedStrategySelfHealingEngine.Result selfHealing,
                            GeneratedStrategyEvolutionFeedbackEngine.Result evolutionResult,
                            String materialIdentity) { }

    /**
     * Used as the initial snapshot so that snapshot() never returns null before the first call.
     */
    private static Snapshot empty() {
        return new Snapshot(0, 0, 0, 0, "", "", "", "", "", "", "", "", "",
                "NOT_ATTEMPTED", "UNKNOWN", false, false, false, false, false);
    }
}
