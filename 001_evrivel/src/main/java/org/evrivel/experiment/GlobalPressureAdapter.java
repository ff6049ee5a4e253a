/*
 * Builds PressureReadings for one measurement role from a GlobalPressureSnapshot. It picks the
 * role's CPU and lock-wait signals and copies the GC, heap and network signals. It sets a global
 * reading to the highest score among all available signals, and turns the warmup signal into an
 * availability flag plus an observed flag. Null arguments are rejected with
 * IllegalArgumentException.
 */
package org.evrivel.experiment;

import org.evrivel.diagnosis.GlobalPressureSnapshot;

/**
 * Copies a snapshot into role-specific readings, in 0..1 scores.
 */
public final class GlobalPressureAdapter {
    /**
     * Private constructor: the adapter offers only static methods.
     */
    private GlobalPressureAdapter() { }

    public static PressureReadings copy(GlobalPressureSnapshot snapshot, MeasurementRole role) {
        if (snapshot == null) throw new IllegalArgumentException("snapshot is required");
        if (role == null) throw new IllegalArgumentException("role is required");
        // Only SERVER reads the server CPU and lock-wait signals; every other role reads the
        // client ones.
        GlobalPressureSnapshot.SignalKind cpu = role == MeasurementRole.SERVER
                ? GlobalPressureSnapshot.SignalKind.SERVER_CPU : GlobalPressureSnapshot.SignalKind.CLIENT_CPU;
        GlobalPressureSnapshot.SignalKind lock = role == MeasurementRole.SERVER
                ? GlobalPressureSnapshot.SignalKind.LOCK_WAIT_SERVER : GlobalPressureSnapshot.SignalKind.LOCK_WAIT_CLIENT;
        // Each named signal goes through reading, so a missing signal becomes an unavailable
        // reading.
        MetricReading gc = reading(snapshot.signal(GlobalPressureSnapshot.SignalKind.GC_PAUSE));
        MetricReading heap = reading(snapshot.signal(GlobalPressureSnapshot.SignalKind.HEAP_GROWTH));
        MetricReading roleCpu = reading(snapshot.signal(cpu));
        MetricReading lockWait = reading(snapshot.signal(lock));
        MetricReading network = reading(snapshot.signal(GlobalPressureSnapshot.SignalKind.NETWORK_SERIALIZATION_ACTIVITY));
        // Global pressure is the highest score among all available signals.
        double global = 0.0;
        boolean globalAvailable = false;
        // Unavailable signals are skipped. If none are available, the reading is unavailable
        // rather than 0. Example: available scores 0.2 and 0.7 give 0.7.
        for (GlobalPressureSnapshot.Signal signal : snapshot.signals().values()) {
            // Every signal kind counts toward the global maximum, including warmup and the CPU and
            // lock-wait signals of the other role.
            if (signal.available()) { globalAvailable = true; global = Math.max(global, signal.score01()); }
        }
        GlobalPressureSnapshot.Signal warmup = snapshot.signal(GlobalPressureSnapshot.SignalKind.WARMUP);
        // warmupObserved is true only when warmup is available and its score is above zero, which
        // satisfies the readings constructor.
        return new PressureReadings(roleCpu, globalAvailable ? MetricReading.available(global) : MetricReading.unavailable(),
                gc, heap, lockWait, network, warmup.available() ? EvidenceAvailability.AVAILABLE : EvidenceAvailability.UNAVAILABLE,
                warmup.available() && warmup.score01() > 0.0);
    }

    /**
     * A missing or unavailable signal becomes an unavailable reading, never a zero.
     */
    private static MetricReading reading(GlobalPressureSnapshot.Signal signal) {
        // An available signal's score is passed on as is, with no clamping here.
        return signal != null && signal.available() ? MetricReading.available(signal.score01()) : MetricReading.unavailable();
    }
}
