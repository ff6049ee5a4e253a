/*
 * Drives a bounded pilot that switches three global hook values in EvriVel.Hooks: the FBB pack
 * flag, the VarInt fast flag and the VarInt fast cap, read and compared together as a
 * PhysicalState. apply and rollback require a current lane token, write each value through the
 * ownership-gated hook writer, and confirm the result by reading all three back. A failed apply
 * rolls back to the captured control state, and a failure in rollback or restart recovery ends in
 * emergencySafe, which turns both flags off. A FaultInjector is called at named points between
 * writes so tests can fail a sequence partway.
 */
package org.evrivel;

import java.util.Objects;

public final class FriendlyByteBufPilotIntervention {
    public static final String ACTION_ID = "FBB_PACK";
    /**
     * Cap used by the no-argument expectedAppliedState.
     */
    public static final int PILOT_CAP = 69;

    @FunctionalInterface
    public interface FaultInjector {
        /**
         * Default injector that does nothing at every point.
         */
        FaultInjector NONE = point -> {
        };

        void at(MutationPoint point);
    }

    public enum MutationPoint {
        BEFORE_CAP,
        AFTER_CAP,
        AFTER_FBB_FLAG,
        BEFORE_VERIFY,
        ROLLBACK_AFTER_FBB_FLAG,
        ROLLBACK_AFTER_VARINT_FLAG,
        ROLLBACK_AFTER_CAP
    }

    public record PhysicalState(
            boolean ao2FbbPack,
            boolean varintFastEnabled,
            int varintFastCap
    ) {
        public PhysicalState {
            // Caps outside 8..1024 are rejected, so a snapshot taken while the hook holds such a
            // value would throw here.
            if (varintFastCap < 8 || varintFastCap > 1024) {
                throw new IllegalArgumentException("VarInt cap outside physical bounds");
            }
        }

        /**
         * Neutral ignores the cap: with both flags off the state counts as neutral at any cap.
         */
        public boolean neutral() {
            return !ao2FbbPack && !varintFastEnabled;
        }
    }

    public static final class InterventionFailure extends RuntimeException {
        public InterventionFailure(String message, Throwable cause) {
            super(message, cause);
        }

        public InterventionFailure(String message) {
            super(message);
        }
    }

    private final LegacyInterventionLane lane;
    private final OperationalOwnershipBoundary ownership;
    private final FaultInjector faults;

    public FriendlyByteBufPilotIntervention(LegacyInterventionLane lane) {
        this(lane, EvriVel.OPERATIONAL_OWNERSHIP, FaultInjector.NONE);
    }

    public FriendlyByteBufPilotIntervention(LegacyInterventionLane lane, FaultInjector faults) {
        this(lane, EvriVel.OPERATIONAL_OWNERSHIP, faults);
    }

    FriendlyByteBufPilotIntervention(
            LegacyInterventionLane lane,
            OperationalOwnershipBoundary ownership,
            FaultInjector faults
    ) {
        this.lane = Objects.requireNonNull(lane, "lane");
        this.ownership = Objects.requireNonNull(ownership, "ownership");
        // A null injector falls back to NONE.
        this.faults = faults == null ? FaultInjector.NONE : faults;
    }

    public PhysicalState snapshot() {
        return new PhysicalState(
                EvriVel.Hooks.AO2_FBB_PACK,
                EvriVel.Hooks.VARINT_FAST_ENABLED,
                EvriVel.Hooks.AO2_VARINT_FAST_CAP.get()
        );
    }

    public boolean isReadyControlState() {
        return snapshot().neutral();
    }

    public PhysicalState expectedAppliedState() {
        return expectedAppliedState(PILOT_CAP);
    }

    /**
     * Pack on and VarInt fast off at the given cap; a cap outside 8..1024 throws from
     * PhysicalState.
     */
    public PhysicalState expectedAppliedState(int cap) {
        return new PhysicalState(true, false, cap);
    }

    public void apply(
            LegacyInterventionLane.CoordinatedToken token,
            PhysicalState capturedControl
    ) {
        apply(token, capturedControl, expectedAppliedState());
    }

    public void apply(
            LegacyInterventionLane.CoordinatedToken token,
            PhysicalState capturedControl,
            PhysicalState target
    ) {
        Objects.requireNonNull(capturedControl, "capturedControl");
        Objects.requireNonNull(target, "target");
        // All checks run before any write: the token is current, the captured state is neutral,
        // the target enables the pack flag, and the live state still equals the capture, cap
        // included.
        lane.requireCurrent(token);
        if (!capturedControl.neutral()) {
            throw new InterventionFailure("pilot control state is not neutral");
        }
        if (!target.ao2FbbPack()) {
            throw new InterventionFailure("unsupported generated FBB treatment vector");
        }
        if (!snapshot().equals(capturedControl)) {
            throw new InterventionFailure("physical state changed after capture");
        }

        try {
            // Writes the cap, then the pack flag, then the VarInt flag, with an injection point
            // before, between and after them; the read-back must match the whole target.
            faults.at(MutationPoint.BEFORE_CAP);
            writeCap(target.varintFastCap());
            faults.at(MutationPoint.AFTER_CAP);
            writeFbb(target.ao2FbbPack());
            faults.at(MutationPoint.AFTER_FBB_FLAG);
            writeVarint(target.varintFastEnabled());
            faults.at(MutationPoint.BEFORE_VERIFY);
            if (!snapshot().equals(target)) {
                throw new InterventionFailure("applied FBB vector failed read-back verification");
            }
        } catch (Throwable failure) {
            // Any failure, including a failed read-back, restores the captured state; if that
            // restore throws, its error is attached as suppressed and both flags are forced off.
            try {
                rollback(token, capturedControl);
            } catch (Throwable rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
                emergencySafe();
            }
            // An InterventionFailure is rethrown as is, and other throwables are wrapped.
            if (failure instanceof InterventionFailure interventionFailure) {
                throw interventionFailure;
            }
            throw new InterventionFailure("FBB apply failed", failure);
        }
    }

    public void rollback(
            LegacyInterventionLane.CoordinatedToken token,
            PhysicalState capturedControl
    ) {
        Objects.requireNonNull(capturedControl, "capturedControl");
        lane.requireCurrent(token);
        // Flags are restored before the cap, so when the captured state is neutral both features
        // are off before the cap changes.
        try {
            writeFbb(capturedControl.ao2FbbPack());
            faults.at(MutationPoint.ROLLBACK_AFTER_FBB_FLAG);
            writeVarint(capturedControl.varintFastEnabled());
            faults.at(MutationPoint.ROLLBACK_AFTER_VARINT_FLAG);
            writeCap(capturedControl.varintFastCap());
            faults.at(MutationPoint.ROLLBACK_AFTER_CAP);
            if (!snapshot().equals(capturedControl)) {
                throw new InterventionFailure(
                        "rolled-back FBB vector failed read-back verification"
                );
            }
        } catch (Throwable failure) {
            // Any failure leaves both flags off and then propagates.
            emergencySafe();
            if (failure instanceof InterventionFailure interventionFailure) {
                throw interventionFailure;
            }
            throw new InterventionFailure("FBB rollback failed", failure);
        }
    }

    public PhysicalState recoverAfterRestartExact(PhysicalState capturedControl) {
        // Unlike apply and rollback this takes no lane token; it writes the captured values in
        // rollback order and returns the read-back only on an exact match.
        Objects.requireNonNull(capturedControl, "capturedControl");
        try {
            writeFbb(capturedControl.ao2FbbPack());
            writeVarint(capturedControl.varintFastEnabled());
            writeCap(capturedControl.varintFastCap());
            PhysicalState restored = snapshot();
            if (!restored.equals(capturedControl)) {
                throw new InterventionFailure(
                        "restart recovery failed exact FBB read-back verification"
                );
            }
            return restored;
        } catch (Throwable failure) {
            emergencySafe();
            if (failure instanceof InterventionFailure interventionFailure) {
                throw interventionFailure;
            }
            throw new InterventionFailure("FBB restart recovery failed", failure);
        }
    }

    public PhysicalState emergencySafe() {
        // Only the flags are cleared and the cap is left as it is; the read-back must show both
        // flags off.
        writeFbb(false);
        writeVarint(false);
        PhysicalState safe = snapshot();
        if (!safe.neutral()) {
            throw new InterventionFailure("emergency safe read-back failed");
        }
        return safe;
    }

    public boolean verify(PhysicalState expected) {
        // A null expected state never matches.
        return expected != null && snapshot().equals(expected);
    }

    private void writeFbb(boolean value) {
        // A false return from the gated writer becomes an InterventionFailure, so callers treat a
        // refused write like any other failure.
        if (!EvriVel.Hooks.boundedExperimentFbbVarintPhysicalWrite(
                ownership,
                () -> EvriVel.Hooks.AO2_FBB_PACK = value
        )) {
            throw new InterventionFailure("bounded pilot write denied by operational owner");
        }
    }

    private void writeVarint(boolean value) {
        if (!EvriVel.Hooks.boundedExperimentFbbVarintPhysicalWrite(
                ownership,
                () -> EvriVel.Hooks.VARINT_FAST_ENABLED = value
        )) {
            throw new InterventionFailure("bounded pilot write denied by operational owner");
        }
    }

    private void writeCap(int value) {
        // Clamps into 8..1024, the range PhysicalState accepts; for example, 2000 becomes 1024 and
        // 3 becomes 8.
        int bounded = Math.max(8, Math.min(1024, value));
        if (!EvriVel.Hooks.boundedExperimentFbbVarintPhysicalWrite(
                ownership,
                () -> EvriVel.Hooks.AO2_VARINT_FAST_CAP.set(bounded)
        )) {
            throw new InterventionFailure("bounded pilot write denied by operational owner");
        }
    }
}
