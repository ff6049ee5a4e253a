/*
 * Runs one experimental cycle for a corrective child whose parent is quarantined by wrapping a
 * single evolved experimental cycle boundary. start checks the reserved corrective re-entry
 * against the disposition event log, the quarantine receipts and the current capture. It then
 * gives the delegate a recapture supplier that yields null unless the same check passes on a fresh
 * capture, plus guard sources that turn UNSAFE once that check fails. The delegate's status is
 * mapped to this boundary's status. A STARTED run's inputs are kept so observeRuntime can forward
 * runtime snapshots until a completed experiment arrives. Counters and the last result are
 * published through snapshot, and every result reports parent evidence unchanged, parent not
 * released, nothing permanently applied and no second repair.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Supplier;

public final class GeneratedCorrectiveExperimentalCycleBoundary {
    public enum Status { NO_ADMITTED_CHILD, ARM_REJECTED, STARTED, STALE_DISCARDED, FAILED_SAFE }
    public record Inputs(GeneratedCorrectiveReentryBoundary.Result correctiveReentry,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            CandidateDispositionEventStore eventStore, AutonomousQuarantineReceiptStore receiptStore,
            String runtimeBindingIdentity, GeneratedCandidateArmBoundary.SeedRevalidator seedRevalidator,
            GeneratedCandidateArmBoundary.ArmSink armSink, Runnable cancelReservation,
            GeneratedCandidateExperimentalExecutionBoundary.ContextFactory contextFactory,
            DeterministicExperimentSources sources, DeterministicExperimentConfig config, Path journalPath,
            GeneratedCandidateExperimentalExecutionBoundary.StartSink startSink) {
        /**
         * Every collaborator except correctiveReentry must be non-null; a null re-entry is allowed
         * and makes start report NO_ADMITTED_CHILD. runtimeBindingIdentity is replaced by the
         * value ContractValues.requireText returns.
         */
        public Inputs {
            Objects.requireNonNull(current); Objects.requireNonNull(recapture); Objects.requireNonNull(eventStore);
            Objects.requireNonNull(receiptStore);
            runtimeBindingIdentity = ContractValues.requireText(runtimeBindingIdentity, "runtimeBindingIdentity");
            Objects.requireNonNull(seedRevalidator); Objects.requireNonNull(armSink); Objects.requireNonNull(cancelReservation);
            Objects.requireNonNull(contextFactory); Objects.requireNonNull(sources); Objects.requireNonNull(config);
            Objects.requireNonNull(journalPath); Objects.requireNonNull(startSink);
        }
    }
    public record Result(Status status, String parentCandidateId, int parentGeneration,
                         String parentQuarantineIdentity, String regressionIdentity, String diagnosisIdentity,
                         String correctiveIntent, String childCandidateId, int childGeneration,
                         String correctiveRegistrationIdentity, String opportunity, String selection,
                         String admission, String reservation, String armStatus, String executionIdentity,
                         String phase, int applyCount, int rollbackCount, String rollbackStatus,
                         boolean neutralVerified, String causalResultIdentity, String causalResultStatus,
                         boolean childEvidencePersisted, boolean parentEvidenceChanged, boolean parentReleased,
                         boolean permanentApplied, boolean secondRepairAttempted) {
        /**
         * The four parent and repair flags must be false; from and empty always pass false, so any
         * true value here throws.
         */
        public Result {
            if (parentEvidenceChanged || parentReleased || permanentApplied || secondRepairAttempted)
                throw new IllegalArgumentException("corrective cycle authority overflow");
        }
    }
    /**
     * Combines the boundary's counters with a copy of the last result's fields.
     */
    public record Snapshot(long attempts, long arms, long starts, String parentCandidateId, int parentGeneration,
                           String parentQuarantineIdentity, String regressionIdentity, String diagnosisIdentity,
                           String correctiveIntent, String childCandidateId, int childGeneration,
                           String correctiveRegistrationIdentity, String opportunity, String selection,
                           String admission, String reservation, String armStatus, String executionIdentity,
                           String phase, int applyCount, int rollbackCount, String rollbackStatus,
                           boolean neutralVerified, String causalResultIdentity, String causalResultStatus,
                           boolean childEvidencePersisted, boolean parentEvidenceChanged, boolean parentReleased,
                           boolean permanentApplied, boolean secondRepairAttempted) {}

    /**
     * One delegate serves every call, and its cumulative arm and start counts are mirrored into
     * this boundary's counters after each start.
     */
    private final GeneratedEvolvedExperimentalCycleBoundary delegate = new GeneratedEvolvedExperimentalCycleBoundary();
    /**
     * attempts counts every start call, including rejected ones; arms and starts follow the
     * delegate's totals.
     */
    private long attempts, arms, starts;
    /**
     * Holds the inputs of the run that last reached STARTED, until observeRuntime sees a completed
     * experiment.
     */
    private Inputs active;
    /**
     * Volatile because snapshot reads it without holding the lock that start and observeRuntime
     * use.
     */
    private volatile Result last = empty(Status.NO_ADMITTED_CHILD);

    public synchronized Result start(Inputs in) {
        attempts++;
        if (!valid(in, in == null ? null : in.current())) {
            // admitted separates a re-entry that was reserved but fails the stored-fact checks,
            // which becomes STALE_DISCARDED, from one never admitted, which becomes
            // NO_ADMITTED_CHILD.
            boolean admitted = in != null && in.correctiveReentry() != null
                    && in.correctiveReentry().status() == GeneratedCorrectiveReentryBoundary.Status.ALLOW_RESERVED;
            return remember(empty(admitted ? Status.STALE_DISCARDED : Status.NO_ADMITTED_CHILD));
        }
        // The delegate runs with guard sources that re-validate on every guard read, so provenance
        // drift during the run shows up as an unsafe guard.
        DeterministicExperimentSources guarded = guardedSources(in);
        // The delegate only sees the underlying evolution re-entry; the corrective parent,
        // quarantine and diagnosis identities are added back by from.
        GeneratedEvolutionReentryBoundary.Result base = in.correctiveReentry().reentry();
        GeneratedEvolvedExperimentalCycleBoundary.Result result = delegate.start(new GeneratedEvolvedExperimentalCycleBoundary.Inputs(
                base, in.current(), () -> {
                    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
                    try { fresh = in.recapture().get(); }
                    catch (RuntimeException failure) { return null; }
                    return valid(in, fresh) ? fresh : null;
                }, in.runtimeBindingIdentity(), in.seedRevalidator(), in.armSink(), in.cancelReservation(),
                in.contextFactory(), guarded, in.config(), in.journalPath(), in.startSink()));
        // ARMED_NOT_STARTED is folded into ARM_REJECTED because this boundary has no separate
        // armed-but-idle status.
        Status status = switch (result.status()) {
            case STARTED -> Status.STARTED; case STALE_DISCARDED -> Status.STALE_DISCARDED;
            case ARM_REJECTED, ARMED_NOT_STARTED -> Status.ARM_REJECTED;
            case NO_ADMITTED_CHILD -> Status.NO_ADMITTED_CHILD; case FAILED_SAFE -> Status.FAILED_SAFE;
        };
        // The counters are only raised, never lowered. For example, if the delegate reports 3 arms
        // while arms is 2, arms becomes 3.
        if (delegate.snapshot().arms() > arms) arms = delegate.snapshot().arms();
        if (delegate.snapshot().starts() > starts) starts = delegate.snapshot().starts();
        // Non-started outcomes leave active unchanged, so an earlier started run stays observed.
        if (status == Status.STARTED) active = in;
        return remember(from(in.correctiveReentry(), result, status));
    }

    public synchronized Result observeRuntime(ExperimentCoordinator.RuntimeSnapshot runtime,
            ExperimentCoordinator.CompletedRuntimeExperiment completed) {
        // Runtime observations are forwarded only while a started run is retained. Otherwise the
        // last result is returned unchanged.
        if (active == null) return last;
        // Any delegate status other than STARTED is reported as FAILED_SAFE while observing a run.
        var result = delegate.observeRuntime(runtime, completed);
        Status status = result.status() == GeneratedEvolvedExperimentalCycleBoundary.Status.STARTED
                ? Status.STARTED : Status.FAILED_SAFE;
        Result out = from(active.correctiveReentry(), result, status);
        // A completed experiment ends observation; later calls return the stored last result
        // without reaching the delegate.
        if (completed != null) active = null;
        return remember(out);
    }

    /**
     * Reads last once, so all result fields come from one result; the counters are read without
     * the lock.
     */
    public Snapshot snapshot() {
        Result r = last;
        return new Snapshot(attempts, arms, starts, r.parentCandidateId(), r.parentGeneration(),
                r.parentQuarantineIdentity(), r.regressionIdentity(), r.diagnosisIdentity(), r.correctiveIntent(),
                r.childCandidateId(), r.childGeneration(), r.correctiveRegistrationIdentity(), r.opportunity(),
                r.selection(), r.admission(), r.reservation(), r.armStatus(), r.executionIdentity(), r.phase(),
                r.applyCount(), r.rollbackCount(), r.rollbackStatus(), r.neutralVerified(),
                r.causalResultIdentity(), r.causalResultStatus(), r.childEvidencePersisted(), false, false, false, false);
    }

    // Re-checks the reserved corrective re-entry against the stored parent quarantine and the child registration.
    private static boolean valid(Inputs in,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
        // A missing input, capture or re-entry counts as invalid.
        if (in == null || capture == null || in.correctiveReentry() == null) return false;
        var c = in.correctiveReentry();
        // The re-entry must be reserved, pending, neither armed nor started. Its child,
        // registration and reservation identities must equal those of the nested evolution
        // re-entry, and the parent disposition must be exactly QUARANTINED.
        if (c.status() != GeneratedCorrectiveReentryBoundary.Status.ALLOW_RESERVED || !c.pending() || c.armed()
                || c.executionStarted() || c.reentry() == null || !c.correctiveChild().equals(c.reentry().childCandidateId())
                || !c.registrationIdentity().equals(c.reentry().registrationIdentity())
                || !c.reservation().equals(c.reentry().reservationIdentity()) || !"QUARANTINED".equals(c.parentDisposition()))
            return false;
        try {
            // Both stores are read fresh on each check, so any call to valid, including from the
            // suppliers, reflects their current contents.
            CandidateDispositionEventStore.StrictReadResult events = in.eventStore().inspectStrict();
            AutonomousQuarantineReceiptStore.Inspection receipts = in.receiptStore().inspect();
            // The quarantine event is found by matching its event id to the re-entry's quarantine
            // identity; the receipt is keyed by that same identity.
            var event = events.events().stream().filter(e -> e.eventId().equals(c.quarantineIdentity()))
                    .findFirst().orElse(null);
            var receipt = receipts.receipts().get(c.quarantineIdentity());
            // Checks that the receipt store is not CORRUPT and that the event is an
            // AUTONOMOUS_QUARANTINE for this parent, citing this regression. The receipt's event
            // hash must equal the hash recomputed by the codec, and the log's sha256 must equal
            // the event-log hash in the capture's coherent sources. That last test ties the
            // capture to this exact log.
            if (receipts.health() == AutonomousQuarantineReceiptStore.HealthStatus.CORRUPT || event == null
                    || receipt == null || event.eventType() != CandidateDispositionEvent.EventType.AUTONOMOUS_QUARANTINE
                    || !event.candidateId().value().equals(c.parent())
                    || !event.evidenceReference().equals(c.regressionIdentity())
                    || !receipt.eventHash().equals(new CandidateDispositionEventCodec().eventHash(event))
                    || !events.sha256().equals(capture.coherent().sources().eventLogHash())) return false;
        } catch (IOException failure) { return false; }
        // The capture's own lifecycle must still show the parent QUARANTINED, separately from the
        // disposition string the re-entry carried.
        var parent = capture.coherent().lifecycle().candidates().get(c.parent());
        if (parent == null || parent.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
            return false;
        // The child must still be registered under the reserved registration identity, with a
        // BOUND strategy spec that passes validation.
        var child = capture.registry().registrations().get(c.correctiveChild());
        return child != null && child.registrationIdentity().equals(c.registrationIdentity())
                && child.strategySpec().binding().state() == StrategySpec.BindingState.BOUND
                && new StrategySpecValidator().validate(child.strategySpec()).valid();
    }

    // Wraps the guard source so every guard read fails unsafe once the corrective provenance no longer holds.
    private static DeterministicExperimentSources guardedSources(Inputs in) {
        DeterministicExperimentSources s = in.sources();
        // Only the guard supplier is replaced; clock, samples, server ticks and exposure pass
        // through unchanged.
        return new DeterministicExperimentSources(s.clock(), s.samples(), s.serverTicks(), s.exposure(), () -> {
            // The underlying guard snapshot is taken before validation, so its server session id
            // can be carried into the unsafe replacement.
            var original = s.guards().snapshot();
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
            try { fresh = in.recapture().get(); }
            catch (RuntimeException failure) { fresh = null; }
            // A failed check yields a guard marked UNSAFE and NOT_VERIFIED, naming the corrective
            // parent-quarantine guard and PARENT_QUARANTINE_CURRENT as its check.
            return valid(in, fresh) ? original
                    : new DeterministicExperimentSources.GuardSnapshot(original.serverSessionId(), false,
                    SafetyVerdict.UNSAFE,
                    SemanticVerdict.NOT_VERIFIED,
                    "CORRECTIVE_PARENT_QUARANTINE_GUARD", "PARENT_QUARANTINE_CURRENT", true,
                    "parent quarantine or corrective provenance changed");
        });
    }
    /**
     * The corrective identities (parent, quarantine, regression, diagnosis, intent, registration)
     * come from the re-entry; generations, run identities, phase and rollback facts come from the
     * delegate.
     */
    private Result from(GeneratedCorrectiveReentryBoundary.Result c,
            GeneratedEvolvedExperimentalCycleBoundary.Result r, Status status) {
        return new Result(status, c.parent(), r.parentGeneration(), c.quarantineIdentity(), c.regressionIdentity(),
                c.diagnosisIdentity(), c.correctiveIntent(), r.childCandidateId(), r.childGeneration(),
                c.registrationIdentity(), r.opportunityIdentity(), r.selectionIdentity(), r.admissionRequestIdentity(),
                r.reservationIdentity(), r.armStatus(), r.experimentIdentity(), r.phase(), r.applyCount(),
                r.rollbackCount(), r.rollbackStatus(), r.neutralVerified(), r.causalResultIdentity(),
                r.causalResultStatus(), r.childEvidencePersisted(), false, false, false, false);
    }
    /**
     * Every outcome of start and observeRuntime passes through here, so snapshot always reflects
     * the latest returned result.
     */
    private Result remember(Result r) { last = r; return r; }
    /**
     * Defaults describe a run that never began: NOT_STARTED phase, zero applies and rollbacks,
     * rollback NOT_REQUIRED and neutral marked verified.
     */
    private static Result empty(Status s) {
        return new Result(s, "", 0, "", "", "", "", "", 0, "", "", "", "", "", "", "",
                "NOT_STARTED", 0, 0, "NOT_REQUIRED", true, "", "", false, false, false, false, false);
    }
}
