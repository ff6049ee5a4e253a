/*
 * Builds a read-only checklist of what a physical apply step would depend on, from the handoff
 * results and live-capability flags passed in Inputs. audit first checks the start, ready and arm
 * handoffs. It then appends one Entry per Dependency in enum order, each with an Availability and
 * an identity string. The audit is complete only when no entry is BLOCKED. The execution and write
 * flags on Result are false on every path, so the audit reports no side effects of its own.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;

public final class PhysicalApplyDependencyAudit {
    public enum Dependency { START_RESULT, READY_RESULT, ADMISSION_RESULT, REGISTRATION, COORDINATOR, PILOT, FINAL_RECAPTURE, ADVANCE_EVIDENCE, MAX_TICKS, LIVE_ARM_BRIDGE, LIVE_ARM_RESULT, EXECUTION_SESSION_ID, CANDIDATE_GENERATION_CONTEXT_SESSION_RELOAD }
    public enum Availability { AVAILABLE_FROM_START_HANDOFF, AVAILABLE_FROM_LIVE_ARM_HANDOFF, AVAILABLE_DURABLY, MISSING_LIVE_CAPABILITY, MISSING_DURABLE_FACT, BLOCKED }
    public record Inputs(GeneratedArmedApplyPreflightBridge.StartResult start, GeneratedArmedApplyPreflightBridge.ReplayResult ready, DurableReservationReplayArmBridge.ArmHandoff arm, GeneratedOpportunityAdmissionReadOnlyHandoff.Result admission, GeneratedCandidateRegistration registration, boolean coordinatorLive, boolean pilotLive, boolean finalRecaptureLive, boolean advanceEvidenceLive, int maxTicks) {}
    public record Entry(Dependency dependency, Availability availability, String identity, boolean synthetic) {}
    public record Result(List<Entry> entries, boolean complete, boolean applyExecuted, boolean startExecuted, boolean reserveOrRenew, boolean lifecycleWrite, boolean trustWrite, boolean evidenceWrite, String detail) {}
    /**
     * A null inputs returns blocked with an empty entry list. Every other call yields exactly
     * thirteen entries, so an empty list marks a missing request rather than an incomplete one.
     */
    public Result audit(Inputs inputs) {
        if (inputs == null) return blocked("audit inputs required");
        List<Entry> e = new ArrayList<>();
        // A start handoff counts only when its status is START_PREPARED and it carries a start.
        // Its experimentId then feeds both START_RESULT and EXECUTION_SESSION_ID.
        var start = inputs.start() != null && inputs.start().status() == GeneratedArmedApplyPreflightBridge.StartStatus.START_PREPARED && inputs.start().start() != null;
        var ready = inputs.ready() != null && inputs.ready().status() == GeneratedArmedApplyPreflightBridge.ReplayStatus.APPLY_PREFLIGHT_READY && inputs.ready().preflight() != null;
        // The arm handoff needs both bridge and result. This one flag decides three entries:
        // LIVE_ARM_BRIDGE, LIVE_ARM_RESULT and the session-reload entry.
        var arm = inputs.arm() != null && inputs.arm().bridge() != null && inputs.arm().result() != null;
        add(e, Dependency.START_RESULT, start ? Availability.AVAILABLE_FROM_START_HANDOFF : Availability.BLOCKED, start ? inputs.start().start().experimentId() : "");
        add(e, Dependency.READY_RESULT, ready ? Availability.AVAILABLE_FROM_START_HANDOFF : Availability.BLOCKED, ready ? inputs.ready().preflight().experimentId() : "");
        // A missing admission or registration yields a status other than BLOCKED, so unlike the
        // three handoffs they cannot make the audit incomplete.
        add(e, Dependency.ADMISSION_RESULT, inputs.admission() != null ? Availability.AVAILABLE_FROM_START_HANDOFF : Availability.MISSING_DURABLE_FACT, inputs.admission() == null ? "" : inputs.admission().requestIdentity());
        add(e, Dependency.REGISTRATION, inputs.registration() != null ? Availability.AVAILABLE_DURABLY : Availability.MISSING_LIVE_CAPABILITY, inputs.registration() == null ? "" : inputs.registration().registrationIdentity());
        // Each live flag maps true to MISSING_LIVE_CAPABILITY and false to BLOCKED. For maxTicks,
        // 0 gives identity "0" and BLOCKED, while 20 gives "20" and MISSING_LIVE_CAPABILITY.
        add(e, Dependency.COORDINATOR, inputs.coordinatorLive() ? Availability.MISSING_LIVE_CAPABILITY : Availability.BLOCKED, "runtime-only"); add(e, Dependency.PILOT, inputs.pilotLive() ? Availability.MISSING_LIVE_CAPABILITY : Availability.BLOCKED, "runtime-only"); add(e, Dependency.FINAL_RECAPTURE, inputs.finalRecaptureLive() ? Availability.MISSING_LIVE_CAPABILITY : Availability.BLOCKED, "runtime-only"); add(e, Dependency.ADVANCE_EVIDENCE, inputs.advanceEvidenceLive() ? Availability.MISSING_LIVE_CAPABILITY : Availability.BLOCKED, "runtime-only"); add(e, Dependency.MAX_TICKS, inputs.maxTicks() > 0 ? Availability.MISSING_LIVE_CAPABILITY : Availability.BLOCKED, Integer.toString(inputs.maxTicks()));
        // The bridge identity is the hex identity hash of the bridge object, so it names that
        // instance within the running process rather than a stored value.
        add(e, Dependency.LIVE_ARM_BRIDGE, arm ? Availability.AVAILABLE_FROM_LIVE_ARM_HANDOFF : Availability.BLOCKED, arm ? Integer.toHexString(System.identityHashCode(inputs.arm().bridge())) : ""); add(e, Dependency.LIVE_ARM_RESULT, arm ? Availability.AVAILABLE_FROM_LIVE_ARM_HANDOFF : Availability.BLOCKED, arm ? inputs.arm().result().status().name() : "");
        // Without an arm handoff, the session-reload entry is MISSING_DURABLE_FACT rather than
        // BLOCKED, so on its own it does not block completion.
        add(e, Dependency.EXECUTION_SESSION_ID, start ? Availability.AVAILABLE_FROM_START_HANDOFF : Availability.BLOCKED, start ? inputs.start().start().experimentId() : ""); add(e, Dependency.CANDIDATE_GENERATION_CONTEXT_SESSION_RELOAD, arm ? Availability.AVAILABLE_FROM_LIVE_ARM_HANDOFF : Availability.MISSING_DURABLE_FACT, arm ? inputs.arm().result().status().name() : "");
        // Example: all three handoffs valid, every live flag true and maxTicks 5 give complete
        // true, even with admission and registration both null.
        boolean complete = e.stream().noneMatch(x -> x.availability() == Availability.BLOCKED);
        // The entries are copied, so later changes to the working list cannot reach the returned
        // Result.
        return new Result(List.copyOf(e), complete, false, false, false, false, false, false, complete ? "deterministic dependency audit" : "incomplete dependency audit");
    }
    /**
     * Every entry built here has synthetic set to false.
     */
    private static void add(List<Entry> e, Dependency d, Availability a, String id) { e.add(new Entry(d, a, id, false)); }
    private static Result blocked(String d) { return new Result(List.of(), false, false, false, false, false, false, false, d); }
}
