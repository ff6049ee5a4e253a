/*
 * Runs the measurement and initial-rollback bridge once, starting from a post-APPLY handoff, and
 * maps its four outcomes to this class's status. Every result that reaches the measurement bridge
 * and gets a non-null answer also carries a fixed audit. The audit lists, for each input the next
 * settling boundary needs, where that input can come from. `run` is synchronized, and the
 * measurement function is fixed when the object is built.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Linear adapter from already-APPLIED authority to measurement/initial-rollback materialization. */
public final class ReservationReplayPostApplyMeasurementOrchestrationBridge {
    public enum Status {
        MEASUREMENT_STARTED, ALREADY_MEASURING_OR_COMPLETED, STALE_OR_BLOCKED, BLOCKED
    }

    /**
     * Inputs the next boundary needs. The audit pairs each one with an `Availability`.
     */
    public enum Dependency {
        MEASUREMENT_RESULT, APPLIED_DELEGATE, START_RESULT, FULL_ADMISSION, REGISTRATION_V2,
        COORDINATOR, PILOT, FRESH_IDENTITY, ADVANCE_EVIDENCE, MAX_TICKS
    }

    public enum Availability {
        AVAILABLE_FROM_MEASUREMENT_RESULT, AVAILABLE_FROM_POST_APPLY_HANDOFF, AVAILABLE_DURABLY,
        MISSING_LIVE_CAPABILITY, MISSING_DURABLE_FACT, NOT_REQUIRED, BLOCKED
    }

    public record NextCapabilityAudit(String boundary, Map<Dependency, Availability> inputs) {
        /**
         * Copies into a new `EnumMap` and wraps it as unmodifiable, so later changes to the
         * caller's map do not show. The `EnumMap` copy constructor rejects an empty map that is
         * not itself an `EnumMap`.
         */
        public NextCapabilityAudit {
            inputs = Collections.unmodifiableMap(new EnumMap<>(inputs));
        }
    }

    /**
     * The handoff must be non-null. The other fields pass unchanged to the measurement bridge,
     * including the sample, tick-pair and exposure thresholds.
     */
    public record Inputs(ReservationReplayPhysicalApplyOrchestrationBridge.PostApplyHandoff handoff,
            GeneratedCandidateRegistration registration, ExperimentCoordinator coordinator,
            FriendlyByteBufPilotIntervention pilot, BooleanSupplier freshIdentity,
            Runnable advanceEvidence, int maxTicks, int minimumSamples, int minimumTickPairs,
            long minimumExposure) {
    }

    /**
     * `measurementCalls` is 0 or 1. All boolean flags are always false because `out` hard-codes
     * them.
     */
    public record Result(Status status,
            GeneratedAppliedMeasurementInitialRollbackBridge.Result measurement,
            NextCapabilityAudit nextCapabilityAudit, int measurementCalls, boolean admissionReconstructed,
            boolean reapplied, boolean settling, boolean finalization, boolean lifecycleWrite,
            boolean trustWrite, boolean promotion, String detail) {
    }

    interface Measurement {
        GeneratedAppliedMeasurementInitialRollbackBridge.Result run(Inputs inputs);
    }

    private final Measurement measurement;

    /**
     * Uses one measurement bridge for the life of this object and forwards every `Inputs` field to
     * its `measure` call.
     */
    public ReservationReplayPostApplyMeasurementOrchestrationBridge() {
        GeneratedAppliedMeasurementInitialRollbackBridge bridge = new GeneratedAppliedMeasurementInitialRollbackBridge();
        this.measurement = inputs -> bridge.measure(inputs.handoff(), inputs.registration(),
                inputs.coordinator(), inputs.pilot(), inputs.freshIdentity(), inputs.advanceEvidence(),
                inputs.maxTicks(), inputs.minimumSamples(), inputs.minimumTickPairs(),
                inputs.minimumExposure());
    }

    /**
     * Accepts a replacement measurement function. A null one is caught by `run` and reported as
     * `BLOCKED`.
     */
    ReservationReplayPostApplyMeasurementOrchestrationBridge(Measurement measurement) {
        this.measurement = measurement;
    }

    /**
     * Missing inputs, a missing handoff or a missing function blocks with 0 calls and no audit.
     */
    public synchronized Result run(Inputs inputs) {
        if (inputs == null || inputs.handoff() == null || measurement == null) {
            return out(Status.BLOCKED, null, null, 0, "post-APPLY handoff required");
        }
        GeneratedAppliedMeasurementInitialRollbackBridge.Result result = measurement.run(inputs);
        // A null measurement result counts as one call but has no audit, because the audit is
        // built only after a usable result.
        if (result == null) {
            return out(Status.BLOCKED, null, null, 1, "measurement unavailable");
        }
        NextCapabilityAudit audit = audit();
        // Both ready outcomes get fixed detail text. `INSUFFICIENT` and `BLOCKED` pass the
        // bridge's own detail through, and `INSUFFICIENT` is reported as `STALE_OR_BLOCKED`.
        return switch (result.status()) {
        case MEASUREMENT_READY -> out(Status.MEASUREMENT_STARTED, result, audit, 1,
                "CLOSED measurement and initial rollback invoked");
        case ALREADY_READY -> out(Status.ALREADY_MEASURING_OR_COMPLETED, result, audit, 1,
                "measurement/initial rollback already complete");
        case INSUFFICIENT -> out(Status.STALE_OR_BLOCKED, result, audit, 1, result.detail());
        case BLOCKED -> out(Status.BLOCKED, result, audit, 1, result.detail());
        };
    }

    /**
     * Builds the same table on every call, whatever the result. Three dependencies come from the
     * measurement result or the post-APPLY handoff, the registration is available durably, and the
     * rest are marked as missing live capabilities.
     */
    static NextCapabilityAudit audit() {
        EnumMap<Dependency, Availability> inputs = new EnumMap<>(Dependency.class);
        inputs.put(Dependency.MEASUREMENT_RESULT, Availability.AVAILABLE_FROM_MEASUREMENT_RESULT);
        inputs.put(Dependency.APPLIED_DELEGATE, Availability.AVAILABLE_FROM_POST_APPLY_HANDOFF);
        inputs.put(Dependency.START_RESULT, Availability.AVAILABLE_FROM_POST_APPLY_HANDOFF);
        inputs.put(Dependency.FULL_ADMISSION, Availability.MISSING_LIVE_CAPABILITY);
        inputs.put(Dependency.REGISTRATION_V2, Availability.AVAILABLE_DURABLY);
        inputs.put(Dependency.COORDINATOR, Availability.MISSING_LIVE_CAPABILITY);
        inputs.put(Dependency.PILOT, Availability.MISSING_LIVE_CAPABILITY);
        inputs.put(Dependency.FRESH_IDENTITY, Availability.MISSING_LIVE_CAPABILITY);
        inputs.put(Dependency.ADVANCE_EVIDENCE, Availability.MISSING_LIVE_CAPABILITY);
        inputs.put(Dependency.MAX_TICKS, Availability.MISSING_LIVE_CAPABILITY);
        // The boundary text names the next step the audit describes. It is a label and nothing
        // calls it.
        return new NextCapabilityAudit("GeneratedRollingBackPostRollbackSettlingBridge.settle(...)", inputs);
    }

    private static Result out(Status status,
            GeneratedAppliedMeasurementInitialRollbackBridge.Result result, NextCapabilityAudit audit,
            int calls, String detail) {
        // A null detail becomes the empty string.
        return new Result(status, result, audit, calls, false, false, false, false, false, false, false,
                detail == null ? "" : detail);
    }
}
