/*
 * Runs one corrective re-entry child through the generated evolved experimental cycle, rechecking
 * the admission reservation against fresh captures throughout. start validates the admission,
 * wraps the recapture supplier and the guard source so that later provenance drift yields null or
 * an UNSAFE guard, and delegates. One accepted run at a time is held in active, and observeRuntime
 * forwards runtime data until the run completes or leaves STARTED. Each outcome is stored in the
 * volatile last, which snapshot reads without the lock.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Supplier;

/** Consumes corrective admission reservations directly into the experimental boundary. */
public final class CorrectiveReentryControlledExperimentalCycleBoundary {
    /**
     * ARM_REJECTED also covers a delegate run that armed but did not start, and a start call made
     * while another run is active.
     */
    public enum Status { NO_ADMITTED_CHILD, ARM_REJECTED, STARTED, STALE_DISCARDED, FAILED_SAFE }
    public record Inputs(CorrectiveReentryAutonomousAdmissionBoundary.Result admission,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            String runtimeBindingIdentity, GeneratedCandidateArmBoundary.SeedRevalidator seedRevalidator,
            GeneratedCandidateArmBoundary.ArmSink armSink, Runnable cancelReservation,
            GeneratedCandidateExperimentalExecutionBoundary.ContextFactory contextFactory,
            DeterministicExperimentSources sources, DeterministicExperimentConfig config,
            Path journalPath, GeneratedCandidateExperimentalExecutionBoundary.StartSink startSink) {
        /**
         * A null or stale admission is not rejected here; start reports it as NO_ADMITTED_CHILD or
         * STALE_DISCARDED.
         */
        public Inputs { Objects.requireNonNull(current); Objects.requireNonNull(recapture);
            runtimeBindingIdentity = ContractValues.requireText(runtimeBindingIdentity, "runtimeBindingIdentity");
            Objects.requireNonNull(seedRevalidator); Objects.requireNonNull(armSink); Objects.requireNonNull(cancelReservation);
            Objects.requireNonNull(contextFactory); Objects.requireNonNull(sources); Objects.requireNonNull(config);
            Objects.requireNonNull(journalPath); Objects.requireNonNull(startSink);
        }
    }
    /**
     * The trust, promotion, release, parent-evidence, p2c and permanent flags are built false by
     * both from and empty.
     */
    public record Result(Status status, String handoffIdentity, String parentCandidateId, String parentQuarantineIdentity,
            String childCandidateId, String registrationIdentity, String reservationIdentity, String armStatus,
            String experimentIdentity, String phase, int applyCount, int rollbackCount, String rollbackStatus,
            boolean experimentExecuted, boolean rollbackAttempted, boolean rollbackVerified, boolean neutralVerified,
            String causalResultIdentity, String causalResultStatus, String causalResultOwner,
            boolean childEvidencePersisted, boolean parentEvidenceChanged, boolean trustGranted,
            boolean childPromoted, boolean parentReleased, boolean p2cAttempted, boolean permanentApplied) {}

    private final GeneratedEvolvedExperimentalCycleBoundary delegate = new GeneratedEvolvedExperimentalCycleBoundary();
    /**
     * active is read and cleared only inside the synchronized methods, while last is volatile so
     * snapshot can be read from other threads.
     */
    private Inputs active; private volatile Result last = empty(Status.NO_ADMITTED_CHILD);

    public synchronized Result start(Inputs in) {
        // A second start while a run is active is refused without touching last, so snapshot keeps
        // showing the running experiment.
        if (active != null) return empty(Status.ARM_REJECTED);
        // A present admission that no longer matches the current capture is reported as
        // STALE_DISCARDED; a null input or admission gives NO_ADMITTED_CHILD.
        if (!valid(in, in == null ? null : in.current())) return
                last = empty(in != null && in.admission() != null ? Status.STALE_DISCARDED : Status.NO_ADMITTED_CHILD);
        GeneratedEvolutionReentryBoundary.Result base = in.admission().reentry();
        // The delegate's recapture returns null both when the caller's supplier throws and when
        // the fresh capture fails valid.
        var result = delegate.start(new GeneratedEvolvedExperimentalCycleBoundary.Inputs(base, in.current(), () -> {
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
            try { fresh = in.recapture().get(); } catch (RuntimeException failure) { return null; }
            return valid(in, fresh) ? fresh : null;
        }, in.runtimeBindingIdentity(), in.seedRevalidator(), in.armSink(), in.cancelReservation(),
                in.contextFactory(), guarded(in), in.config(), in.journalPath(), in.startSink()));
        // The switch has no default, so a new delegate status will not compile here until it is
        // mapped.
        Status mapped = switch (result.status()) {
            case STARTED -> Status.STARTED;
            case STALE_DISCARDED -> Status.STALE_DISCARDED;
            case ARM_REJECTED, ARMED_NOT_STARTED -> Status.ARM_REJECTED;
            case NO_ADMITTED_CHILD -> Status.NO_ADMITTED_CHILD;
            case FAILED_SAFE -> Status.FAILED_SAFE;
        };
        // Only a STARTED run claims the slot; any other outcome leaves it free for the next start.
        if (mapped == Status.STARTED) active = in;
        return last = from(in.admission(), result, mapped);
    }
    public synchronized Result observeRuntime(ExperimentCoordinator.RuntimeSnapshot runtime,
            ExperimentCoordinator.CompletedRuntimeExperiment completed) {
        // Runtime observations are forwarded only while an experiment is active and the last
        // reported status is STARTED.
        if (active == null || last.status() != Status.STARTED) return last;
        var result = delegate.observeRuntime(runtime, completed);
        Status status = result.status() == GeneratedEvolvedExperimentalCycleBoundary.Status.STARTED
                ? Status.STARTED : Status.FAILED_SAFE;
        last = from(active.admission(), result, status);
        // The slot is freed when a completed experiment is passed in or the run is no longer STARTED.
        if (completed != null || status != Status.STARTED) active = null;
        return last;
    }
    public Result snapshot() { return last; }

    /**
     * The reservation must still be ALLOW_RESERVED, pending and created, with nothing armed,
     * started, applied, trusted, inherited, released or made permanent.
     */
    private static boolean valid(Inputs in, GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {
        if (in == null || capture == null || in.admission() == null) return false;
        CorrectiveReentryAutonomousAdmissionBoundary.Result admission = in.admission();
        if (admission.status() != CorrectiveReentryAutonomousAdmissionBoundary.Status.ALLOW_RESERVED
                || !admission.pending() || !admission.reservationCreated() || admission.armed()
                || admission.executionStarted() || admission.applyAttempted() || admission.trustGranted()
                || admission.evidenceInherited() || admission.parentReleased() || admission.p2cAttempted()
                || admission.permanentApplied() || admission.reentry() == null) return false;
        // Lookups use the given capture, so passing a fresh capture revalidates against current
        // state.
        var parent = capture.coherent().lifecycle().candidates().get(admission.parentCandidateId());
        var child = capture.registry().registrations().get(admission.childCandidateId());
        // The child's lineage must contain the first parent spec identity of the handoff
        // registration, and the re-entry reservation identity must equal the admission's.
        return parent != null
                && parent.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
                && child != null
                && child.registrationIdentity().equals(admission.registrationIdentity())
                && child.strategySpec().identity().value().equals(admission.childSpecIdentity())
                && GeneratedCandidateSemanticFingerprint.of(child.strategySpec()).equals(admission.childFingerprint())
                && child.strategySpec().lineage().parentSpecIdentities().contains(admission.reentry().handoff()
                    .registration().strategySpec().lineage().parentSpecIdentities().iterator().next())
                && admission.reentry().reservationIdentity().equals(admission.reservationIdentity());
    }
    /**
     * Keeps clock, samples, server ticks and exposure, replacing only the guard supplier.
     */
    private static DeterministicExperimentSources guarded(Inputs in) {
        var source = in.sources();
        return new DeterministicExperimentSources(source.clock(), source.samples(), source.serverTicks(),
                source.exposure(), () -> {
                    // On each guard read the underlying snapshot is taken first, then the capture
                    // is refetched; if that throws or fails valid, a snapshot with the same server
                    // session id but UNSAFE and NOT_VERIFIED is returned instead.
                    var original = source.guards().snapshot();
                    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh;
                    try { fresh = in.recapture().get(); } catch (RuntimeException failure) { fresh = null; }
                    return valid(in, fresh) ? original : new DeterministicExperimentSources.GuardSnapshot(
                            original.serverSessionId(), false, SafetyVerdict.UNSAFE, SemanticVerdict.NOT_VERIFIED,
                            "CORRECTIVE_REENTRY_GUARD", "PARENT_QUARANTINE_CURRENT", true,
                            "re-entry provenance changed");
                });
    }
    private static Result from(CorrectiveReentryAutonomousAdmissionBoundary.Result admission,
            GeneratedEvolvedExperimentalCycleBoundary.Result evolved, Status status) {
        // For example, applyCount 2 with rollbackCount 1 sets experimentExecuted and
        // rollbackAttempted; applyCount 0 clears both whatever rollbackCount is.
        boolean applied = evolved.applyCount() > 0, verified = "VERIFIED".equals(evolved.rollbackStatus());
        // causalResultOwner is the child id only when the delegate reports a non-empty causal
        // result identity.
        return new Result(status, admission.handoffIdentity(), admission.parentCandidateId(),
                admission.parentQuarantineIdentity(), admission.childCandidateId(), admission.registrationIdentity(),
                admission.reservationIdentity(), evolved.armStatus(), evolved.experimentIdentity(),
                evolved.phase(), evolved.applyCount(), evolved.rollbackCount(), evolved.rollbackStatus(),
                applied, applied && evolved.rollbackCount() > 0, verified, evolved.neutralVerified(),
                evolved.causalResultIdentity(), evolved.causalResultStatus(),
                evolved.causalResultIdentity().isEmpty() ? "" : admission.childCandidateId(),
                evolved.childEvidencePersisted(), false, false, false, false, false, false);
    }
    /**
     * Result for outcomes with no delegate run and the initial value of last: phase NOT_STARTED,
     * zero counts, rollback NOT_REQUIRED and neutralVerified true.
     */
    private static Result empty(Status status) { return new Result(status, "", "", "", "", "", "", "", "", "NOT_STARTED",
            0, 0, "NOT_REQUIRED", false, false, false, true, "", "", "", false, false, false, false, false, false, false); }
}
