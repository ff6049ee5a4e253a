/*
 * Adapts the FriendlyByteBuf pilot to the generic physical-driver contract by converting between
 * the pilot's typed physical state (two flags and an int cap) and the string-keyed State maps the
 * driver interface exchanges. The descriptor is built once per instance from templateDescriptor. A
 * vector is accepted only when packing is "true", both varint keys are present and the cap parses
 * to 8..1024. Apply, rollback and recovery convert through toPhysical before calling the pilot,
 * while snapshot and verify convert the pilot's state back through from.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.evrivel.FriendlyByteBufPilotIntervention;
import org.evrivel.LegacyInterventionLane;

public final class FbbPhysicalInterventionDriver implements PhysicalInterventionDriver {
    private final FriendlyByteBufPilotIntervention pilot;
    private final Descriptor descriptor;

    public FbbPhysicalInterventionDriver(FriendlyByteBufPilotIntervention pilot) {
        this.pilot = Objects.requireNonNull(pilot, "pilot");
        this.descriptor = templateDescriptor();
    }

    /**
     * Static, so the descriptor can be inspected without a pilot; each Set.of is copied into a
     * TreeSet because Set.of has no defined iteration order, and the sorted copy gives a stable
     * order.
     */
    public static Descriptor templateDescriptor() {
        return new Descriptor("ao:physical-driver/fbb-varint-v1",
                "org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1",
                StrategySpec.RuntimeCapability.LIVE_RUNTIME, StrategySpec.RollbackLevel.EXACT,
                new TreeSet<>(Set.of("BATCH", "VARINT_FAST")),
                new TreeSet<>(Set.of("network:friendly-byte-buf", "serialization:varint")),
                new TreeSet<>(Set.of("ao:fbb-pack-selector", "ao:varint-fast-selector", "ao:varint-cap")),
                new TreeSet<>(Set.of(ProactiveEcosystemSurface.Domain.NETWORK)),
                PlayerIntentProtectionPolicy.PlayerPreferenceImpact.NONE,
                PlayerIntentProtectionPolicy.VisualImpact.NOT_VISUAL, SemanticProofMode.EXTERNAL_BOUND_GUARD, false,
                true, true);
    }

    @Override
    public Descriptor descriptor() {
        return descriptor;
    }

    @Override
    public boolean supportsVector(Map<String, String> vector) {
        if (vector == null) {
            return false;
        }
        // Both parse failures and missing values land in the catch, so a malformed vector reads as
        // unsupported instead of throwing. For example, cap "7" or "abc" gives false and "8" gives
        // true; the varintFastEnabled value is only checked for presence, not content.
        try {
            return "true".equals(vector.get("ao2FbbPack")) && vector.containsKey("varintFastEnabled")
                    && vector.containsKey("varintFastCap") && Integer.parseInt(vector.get("varintFastCap")) >= 8
                    && Integer.parseInt(vector.get("varintFastCap")) <= 1024;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    @Override
    public boolean readyControlState() {
        return pilot.isReadyControlState();
    }

    @Override
    public State snapshot() {
        return from(pilot.snapshot());
    }

    @Override
    public State expectedAppliedState(Map<String, String> vector) {
        if (!supportsVector(vector)) {
            throw new IllegalArgumentException("unsupported FBB physical vector");
        }
        // Values are copied from the vector as given. toPhysical later reads the flags with
        // Boolean.parseBoolean, so any flag text other than a case-insensitive "true" is applied
        // as false.
        return State.of(Map.of("ao2FbbPack", vector.get("ao2FbbPack"), "varintFastEnabled",
                vector.get("varintFastEnabled"), "varintFastCap", vector.get("varintFastCap")));
    }

    @Override
    public void apply(LegacyInterventionLane.CoordinatedToken token, State captured, State target) {
        pilot.apply(token, toPhysical(captured), toPhysical(target));
    }

    @Override
    public void rollback(LegacyInterventionLane.CoordinatedToken token, State captured) {
        pilot.rollback(token, toPhysical(captured));
    }

    @Override
    public boolean verify(State expected) {
        // Succeeds only when every string in the current snapshot, formatted by from, equals the
        // expected State.
        return snapshot().equals(expected);
    }

    @Override
    public boolean recoverAfterRestart(State captured) {
        FriendlyByteBufPilotIntervention.PhysicalState target = toPhysical(captured);
        // Recovery counts only if the state the pilot reports after exact recovery equals the
        // captured state converted back to physical form.
        return pilot.recoverAfterRestartExact(target).equals(target);
    }

    @Override
    public void emergencyContain() {
        pilot.emergencySafe();
    }

    private static State from(FriendlyByteBufPilotIntervention.PhysicalState state) {
        return State.of(Map.of("ao2FbbPack", Boolean.toString(state.ao2FbbPack()), "varintFastEnabled",
                Boolean.toString(state.varintFastEnabled()), "varintFastCap", Integer.toString(state.varintFastCap())));
    }

    /**
     * A cap that does not parse as an int makes this throw, so apply, rollback and recovery fail
     * before the pilot is called.
     */
    private static FriendlyByteBufPilotIntervention.PhysicalState toPhysical(State state) {
        return new FriendlyByteBufPilotIntervention.PhysicalState(Boolean.parseBoolean(state.value("ao2FbbPack")),
                Boolean.parseBoolean(state.value("varintFastEnabled")), Integer.parseInt(state.value("varintFastCap")));
    }
}
