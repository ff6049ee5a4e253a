/*
 * Drives one reservation replay through six stages in fixed order: ARM, preflight, START,
 * registration binding, admission view and APPLY. Each stage runs only if the one before it
 * returned a usable, non-null result. Otherwise `run` stops and returns a status, a detail message
 * and how many times each stage was called. `run` is synchronized, so one instance handles one
 * replay at a time. Only a committed apply, or an already-applied result that carries a delegate,
 * returns a `PostApplyHandoff` holding the artifacts for the next step.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Ordered-once adapter from ARM through the existing physical APPLY preparation chain. */
public final class ReservationReplayPhysicalApplyOrchestrationBridge {
    /**
     * Replay outcomes. `REPLAY_STALE` comes only from the ARM stage. Any stage that fails, is null
     * or has an unmapped status ends as `BLOCKED`.
     */
    public enum Status {
        REPLAY_APPLY_COMMITTED, REPLAY_ALREADY_APPLIED, REPLAY_ALREADY_STARTED, REPLAY_STALE, BLOCKED
    }

    /**
     * Holds everything the six stages need. Each stage lambda reads only its own part, such as
     * `armInputs` for ARM or `registry` for binding and target lookup.
     */
    public record Inputs(DurableReservationReplayArmBridge.Inputs armInputs,
            ExperimentCoordinator coordinator,
            GeneratedCandidateExperimentalExecutionBoundary.PreflightInputs preflightInputs,
            DeterministicExperimentSources sources, DeterministicExperimentConfig config, Path journal,
            GeneratedCandidateRegistry.Snapshot registry, FriendlyByteBufPilotIntervention pilot,
            BooleanSupplier finalRecapture, Runnable advanceEvidence, int maxTicks) {
    }

    /**
     * Keeps the apply result, the START result and the admission view together, so the step after
     * APPLY can reuse them without rebuilding admission.
     */
    public record PostApplyHandoff(GeneratedPrePhysicalApplyBridge.Result applied,
            GeneratedReadyToApplyStartAuthorityHandoff.Result start,
            PhysicalApplyAdmissionView admissionView) {
    }

    /**
     * Counts each stage call, each 0 or 1, so callers can see how far the chain got. Every boolean
     * flag is always false because both `out` overloads hard-code them.
     */
    public record Result(Status status, int armCalls, int preflightCalls, int startCalls, int bindingCalls,
            int viewCalls, int applyCalls, boolean admissionReconstructed, boolean selectionRecaptured,
            boolean opportunityRecaptured, boolean syntheticReservation, boolean measurement,
            boolean rollback, boolean lifecycleWrite, boolean trustWrite, boolean evidenceWrite,
            PostApplyHandoff postApplyHandoff, String detail) {
    }

    /**
     * Each of the six stage interfaces stands for one step. The public constructor builds them
     * from the real bridges, and the package-private constructor accepts replacements.
     */
    interface Arm { DurableReservationReplayArmBridge.Result run(Inputs inputs);
    }

    interface Preflight {
        GeneratedArmedApplyPreflightBridge.ReplayResult run(DurableReservationReplayArmBridge.Result arm,
                Inputs inputs);
    }

    interface Start {
        GeneratedArmedApplyPreflightBridge.StartResult run(GeneratedArmedApplyPreflightBridge.ReplayResult preflight,
                DurableReservationReplayArmBridge.Result arm, Inputs inputs);
    }

    interface Binding {
        RegistrationV2BindingResolutionContract.Result run(String registrationId, Inputs inputs);
    }

    interface View {
        PhysicalApplyAdmissionViewContract.Result run(
                ReservationProvenanceFactOwnershipContract.ReservationStaticProvenance staticProvenance,
                RegistrationV2BindingResolutionContract.Result binding);
    }

    interface Apply {
        GeneratedPrePhysicalApplyBridge.MinimalResult run(GeneratedReadyToApplyStartAuthorityHandoff.Result start,
                GeneratedArmedApplyPreflightBridge.Result preflight, PhysicalApplyAdmissionView view,
                GeneratedCandidateRegistration targetOnly, Inputs inputs);
    }

    /**
     * Stage functions used by `run`, in the order their fields are declared.
     */
    private final Arm arm;
    private final Preflight preflight;
    private final Start start;
    private final Binding binding;
    private final View view;
    private final Apply apply;

    /**
     * Creates one ARM bridge, one preflight/START bridge and one pre-apply bridge, and shares them
     * across every `run` call on this instance. Binding and view instead build a new contract on
     * each call.
     */
    public ReservationReplayPhysicalApplyOrchestrationBridge() {
        DurableReservationReplayArmBridge armBridge = new DurableReservationReplayArmBridge();
        GeneratedArmedApplyPreflightBridge bridge = new GeneratedArmedApplyPreflightBridge();
        GeneratedPrePhysicalApplyBridge preApply = new GeneratedPrePhysicalApplyBridge();
        this.arm = inputs -> armBridge.arm(inputs.armInputs());
        // Preflight and START both read the live handoff from the ARM result, so they cannot run
        // before ARM succeeds.
        this.preflight = (arm, inputs) -> bridge.replayPreflight(arm.handoff(), inputs.coordinator(),
                inputs.preflightInputs());
        this.start = (replay, arm, inputs) -> bridge.replayStart(replay, arm.handoff(), inputs.coordinator(),
                inputs.preflightInputs(), inputs.sources(), inputs.config(), inputs.journal());
        this.binding = (id, inputs) -> new RegistrationV2BindingResolutionContract().resolve(id,
                inputs.registry());
        this.view = (provenance, resolved) -> new PhysicalApplyAdmissionViewContract().project(
                provenance, resolved);
        this.apply = (readyStart, readyPreflight, admission, target, inputs) -> preApply.applyMinimal(
                readyStart, readyPreflight, admission, target, inputs.coordinator(), inputs.pilot(),
                inputs.finalRecapture(), inputs.advanceEvidence(), inputs.maxTicks());
    }

    /**
     * Lets code in the same package supply each stage directly. No null checks are made here, so a
     * null stage fails only when `run` reaches it.
     */
    ReservationReplayPhysicalApplyOrchestrationBridge(Arm a, Preflight p, Start s,
            Binding b, View v, Apply x) {
        arm = a;
        preflight = p;
        start = s;
        binding = b;
        view = v;
        apply = x;
    }

    /**
     * If ARM is blocked, the result is `BLOCKED` with counts (1,0,0,0,0,0). If binding fails, the
     * counts are (1,1,1,1,0,0). Null inputs give all zeros.
     */
    public synchronized Result run(Inputs inputs) {
        if (inputs == null) {
            return out(Status.BLOCKED, 0, 0, 0, 0, 0, 0, "inputs required");
        }
        // The ARM count is set to 1 before the call, so even a null ARM result reports one call.
        int armCalls = 1;
        int preflightCalls = 0;
        int startCalls = 0;
        int bindingCalls = 0;
        int viewCalls = 0;
        int applyCalls = 0;
        DurableReservationReplayArmBridge.Result armed = arm.run(inputs);
        if (armed == null) {
            return out(Status.BLOCKED, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls,
                    applyCalls, "ARM unavailable");
        }
        if (armed.status() == DurableReservationReplayArmBridge.Status.STALE_OR_RELEASED) {
            return out(Status.REPLAY_STALE, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls,
                    applyCalls, armed.detail());
        }
        if (armed.status() == DurableReservationReplayArmBridge.Status.BLOCKED) {
            return out(Status.BLOCKED, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls,
                    applyCalls, armed.detail());
        }
        // If either live handoff is missing after a non-stale, non-blocked ARM, the reservation is
        // treated as already in progress rather than blocked. Preflight and START need `handoff`
        // and binding needs the provenance.
        if (armed.handoff() == null || armed.staticProvenanceHandoff() == null) {
            return out(Status.REPLAY_ALREADY_STARTED, armCalls, preflightCalls, startCalls,
                    bindingCalls, viewCalls, applyCalls, "live ARM/provenance handoff absent");
        }
        preflightCalls++;
        GeneratedArmedApplyPreflightBridge.ReplayResult replayPreflight = preflight.run(armed, inputs);
        if (replayPreflight == null) {
            return out(Status.BLOCKED, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls,
                    applyCalls, "preflight unavailable");
        }
        if (replayPreflight.status() == GeneratedArmedApplyPreflightBridge.ReplayStatus
                .ALREADY_APPLIED_OR_STARTED) {
            // Preflight cannot tell applied from started. The coordinator's count of physical
            // applications decides: any count above 0 means `REPLAY_ALREADY_APPLIED`. A null
            // coordinator or a count of 0 means `REPLAY_ALREADY_STARTED`.
            Status mapped = inputs.coordinator() != null
                    && inputs.coordinator().runtimeSnapshot().physicalApplications() > 0
                            ? Status.REPLAY_ALREADY_APPLIED
                            : Status.REPLAY_ALREADY_STARTED;
            return out(mapped, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls, applyCalls,
                    replayPreflight.detail());
        }
        // A ready status alone is not enough. APPLY later needs `preflight()` itself, so a null
        // payload also blocks.
        if (replayPreflight.status() != GeneratedArmedApplyPreflightBridge.ReplayStatus
                .APPLY_PREFLIGHT_READY || replayPreflight.preflight() == null) {
            return out(Status.BLOCKED, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls,
                    applyCalls, replayPreflight.detail());
        }
        startCalls++;
        GeneratedArmedApplyPreflightBridge.StartResult prepared = start.run(replayPreflight, armed,
                inputs);
        if (prepared == null) {
            return out(Status.BLOCKED, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls,
                    applyCalls, "START unavailable");
        }
        if (prepared.status() == GeneratedArmedApplyPreflightBridge.StartStatus.ALREADY_STARTED) {
            return out(Status.REPLAY_ALREADY_STARTED, armCalls, preflightCalls, startCalls, bindingCalls,
                    viewCalls, applyCalls, prepared.detail());
        }
        if (prepared.status() != GeneratedArmedApplyPreflightBridge.StartStatus.START_PREPARED
                || prepared.start() == null) {
            return out(Status.BLOCKED, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls,
                    applyCalls, prepared.detail());
        }
        // Binding, the registration check and the view all use this ARM provenance, so all three
        // look at the same reservation.
        ReservationProvenanceFactOwnershipContract.ReservationStaticProvenance provenance = armed
                .staticProvenanceHandoff();
        bindingCalls++;
        RegistrationV2BindingResolutionContract.Result resolved = binding.run(
                provenance.registrationIdentity(), inputs);
        // Only an exact binding resolution goes on. Every other status, including a null result,
        // reports the generic "binding unresolved".
        if (resolved == null || resolved.status()
                != RegistrationV2BindingResolutionContract.Status.BINDING_RESOLVED_EXACT) {
            return out(Status.BLOCKED, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls,
                    applyCalls, "binding unresolved");
        }
        if (inputs.registry() == null) {
            return out(Status.BLOCKED, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls,
                    applyCalls, "registry absent");
        }
        // The target registration is looked up by the provenance candidate id. It must carry the
        // same registration identity that was just bound, or APPLY would act on a different
        // registration.
        GeneratedCandidateRegistration registration = inputs.registry().registrations()
                .get(provenance.candidateId());
        if (registration == null || !registration.registrationIdentity().equals(
                provenance.registrationIdentity())) {
            return out(Status.BLOCKED, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls,
                    applyCalls, "registration mismatch");
        }
        viewCalls++;
        PhysicalApplyAdmissionViewContract.Result projected = view.run(provenance, resolved);
        // The view needs both a ready status and a non-null view, because APPLY receives
        // `projected.view()`.
        if (projected == null || projected.status()
                != PhysicalApplyAdmissionViewContract.Status.ADMISSION_VIEW_READY
                || projected.view() == null) {
            return out(Status.BLOCKED, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls,
                    applyCalls, "admission view unavailable");
        }
        applyCalls++;
        // The registration found above is passed as the only target. Preflight and START come from
        // the earlier stages of this same call.
        GeneratedPrePhysicalApplyBridge.MinimalResult applied = apply.run(prepared.start(),
                replayPreflight.preflight(), projected.view(), registration, inputs);
        if (applied == null) {
            return out(Status.BLOCKED, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls,
                    applyCalls, "APPLY unavailable");
        }
        // A switch expression over an enum must cover every constant, so these four cases are all
        // the possible APPLY statuses.
        return switch (applied.status()) {
        case APPLY_COMMITTED -> out(Status.REPLAY_APPLY_COMMITTED, armCalls, preflightCalls,
                startCalls, bindingCalls, viewCalls, applyCalls,
                new PostApplyHandoff(applied.delegate(), prepared.start(), projected.view()),
                applied.detail());
        // Already-applied yields a handoff only when APPLY returned a delegate. Otherwise the
        // handoff is null.
        case ALREADY_APPLIED -> out(Status.REPLAY_ALREADY_APPLIED, armCalls, preflightCalls,
                startCalls, bindingCalls, viewCalls, applyCalls, applied.delegate() == null ? null
                        : new PostApplyHandoff(applied.delegate(), prepared.start(), projected.view()),
                applied.detail());
        case STALE_OR_BLOCKED, BLOCKED ->
            out(Status.BLOCKED, armCalls, preflightCalls, startCalls, bindingCalls, viewCalls,
                    applyCalls, applied.detail());
        };
    }

    /**
     * Overload for results with no handoff. Every early exit goes through it.
     */
    private static Result out(Status status, int a, int p, int s, int b, int v, int x, String detail) {
        return out(status, a, p, s, b, v, x, null, detail);
    }

    private static Result out(Status status, int a, int p, int s, int b, int v, int x,
            PostApplyHandoff handoff, String detail) {
        // A null detail becomes the empty string, so `Result.detail()` is never null.
        return new Result(status, a, p, s, b, v, x, false, false, false, false, false, false, false,
                false, false, handoff, detail == null ? "" : detail);
    }
}
