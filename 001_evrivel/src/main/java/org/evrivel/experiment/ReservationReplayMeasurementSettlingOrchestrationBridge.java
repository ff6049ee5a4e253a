/*
 * Runs post-rollback settling for an applied measurement and reports its outcome together with a
 * fixed audit of what a later finalization step would need. The public constructor wires a real
 * settling bridge behind a one-method seam that unpacks Inputs into that bridge's arguments. The
 * seam is what run calls, under the object's lock, so calls on one instance are serialized. Each
 * outcome with a settling result carries the same eleven-entry audit. Every result reports no
 * reconstruction, reapply, remeasure, finalization or write.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Invokes the settling bridge and reports which finalization dependencies are available. */
public final class ReservationReplayMeasurementSettlingOrchestrationBridge {
    private final Settling settling;
    public enum Status { SETTLING_COMPLETED, ALREADY_SETTLED, STALE_OR_BLOCKED, BLOCKED }
    public enum Dependency { SETTLING_RESULT, APPLIED_DELEGATE, START_RESULT, FULL_ADMISSION, REGISTRATION_V2, COORDINATOR, PILOT, FRESH_IDENTITY, RECOVERY_SUFFICIENT, ADVANCE_EVIDENCE, MAX_TICKS }
    public enum Availability { AVAILABLE_FROM_SETTLING_RESULT, AVAILABLE_FROM_MEASUREMENT_RESULT, AVAILABLE_FROM_POST_APPLY_HANDOFF, AVAILABLE_DURABLY, AVAILABLE_FROM_LIVE_CALLER, MISSING_LIVE_CAPABILITY, MISSING_DURABLE_FACT, NOT_REQUIRED, BLOCKED }
    public record Inputs(GeneratedAppliedMeasurementInitialRollbackBridge.Result measurement, ReservationReplayPhysicalApplyOrchestrationBridge.PostApplyHandoff handoff, GeneratedCandidateRegistration registration, ExperimentCoordinator coordinator, FriendlyByteBufPilotIntervention pilot, BooleanSupplier freshIdentity, Runnable advanceEvidence, int maxTicks) {}
    /**
     * The map is copied into a new EnumMap and wrapped read-only, so later changes to the caller's
     * map do not show through; an empty map that is not itself an EnumMap is rejected by the
     * EnumMap copy constructor.
     */
    public record FinalizationDependencyAudit(String boundary, Map<Dependency, Availability> inputs) { public FinalizationDependencyAudit { inputs = Collections.unmodifiableMap(new EnumMap<>(inputs)); } }
    public record Result(Status status, GeneratedRollingBackPostRollbackSettlingBridge.Result settling, FinalizationDependencyAudit finalizationAudit, int settlingCalls, boolean admissionReconstructed, boolean reapplied, boolean remeasured, boolean finalization, boolean lifecycleWrite, boolean trustWrite, boolean promotion, String detail) {}
    interface Settling { GeneratedRollingBackPostRollbackSettlingBridge.Result run(Inputs inputs); }

    public ReservationReplayMeasurementSettlingOrchestrationBridge() { var bridge = new GeneratedRollingBackPostRollbackSettlingBridge(); settling = inputs -> bridge.settle(inputs.measurement(), inputs.handoff(), inputs.registration(), inputs.coordinator(), inputs.pilot(), inputs.freshIdentity(), inputs.advanceEvidence(), inputs.maxTicks()); }
    ReservationReplayMeasurementSettlingOrchestrationBridge(Settling settling) { this.settling = settling; }

    public synchronized Result run(Inputs inputs) {
        // A null seam is also checked here because the package-private constructor accepts one;
        // settlingCalls stays 0 because settling was never invoked.
        if (inputs == null || inputs.measurement() == null || inputs.handoff() == null || settling == null) return out(Status.BLOCKED, null, null, 0, "measurement and post-APPLY handoff required");
        var result = settling.run(inputs);
        // From here on, settlingCalls is 1, because the seam has been invoked even if it returned
        // nothing.
        if (result == null) return out(Status.BLOCKED, null, null, 1, "settling unavailable");
        // The audit does not depend on the inputs or the settling outcome, so it is the same for
        // every call that reaches this point.
        var audit = audit();
        // The switch lists exactly the three settling statuses; POST_ROLLBACK_READY maps to
        // SETTLING_COMPLETED, ALREADY_READY maps to ALREADY_SETTLED, and BLOCKED passes through
        // with the settling detail.
        return switch (result.status()) {
            case POST_ROLLBACK_READY -> out(Status.SETTLING_COMPLETED, result, audit, 1, "CLOSED settling invoked");
            case ALREADY_READY -> out(Status.ALREADY_SETTLED, result, audit, 1, "settling already complete");
            case BLOCKED -> out(Status.BLOCKED, result, audit, 1, result.detail());
        };
    }
    /**
     * Records, for each argument of the named finalization call, where it would come from.
     * FULL_ADMISSION and RECOVERY_SUFFICIENT are marked as missing live capabilities, registration
     * is durable, five values come from the live caller, two come from the post-APPLY handoff, and
     * one comes from the settling result.
     */
    static FinalizationDependencyAudit audit() {
        EnumMap<Dependency, Availability> values = new EnumMap<>(Dependency.class);
        values.put(Dependency.SETTLING_RESULT, Availability.AVAILABLE_FROM_SETTLING_RESULT);
        values.put(Dependency.APPLIED_DELEGATE, Availability.AVAILABLE_FROM_POST_APPLY_HANDOFF);
        values.put(Dependency.START_RESULT, Availability.AVAILABLE_FROM_POST_APPLY_HANDOFF);
        values.put(Dependency.FULL_ADMISSION, Availability.MISSING_LIVE_CAPABILITY);
        values.put(Dependency.REGISTRATION_V2, Availability.AVAILABLE_DURABLY);
        values.put(Dependency.COORDINATOR, Availability.AVAILABLE_FROM_LIVE_CALLER);
        values.put(Dependency.PILOT, Availability.AVAILABLE_FROM_LIVE_CALLER);
        values.put(Dependency.FRESH_IDENTITY, Availability.AVAILABLE_FROM_LIVE_CALLER);
        values.put(Dependency.RECOVERY_SUFFICIENT, Availability.MISSING_LIVE_CAPABILITY);
        values.put(Dependency.ADVANCE_EVIDENCE, Availability.AVAILABLE_FROM_LIVE_CALLER);
        values.put(Dependency.MAX_TICKS, Availability.AVAILABLE_FROM_LIVE_CALLER);
        return new FinalizationDependencyAudit("GeneratedRecoveryCausalFinalizationBridge.finish(...)", values);
    }
    /**
     * A null detail, such as one from a blocked settling result, is stored as an empty string so
     * Result.detail is never null.
     */
    private static Result out(Status status, GeneratedRollingBackPostRollbackSettlingBridge.Result settling, FinalizationDependencyAudit audit, int calls, String detail) { return new Result(status, settling, audit, calls, false, false, false, false, false, false, false, detail == null ? "" : detail); }
}
