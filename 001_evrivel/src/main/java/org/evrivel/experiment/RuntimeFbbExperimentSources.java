/*
 * Feeds the deterministic experiment harness with live inputs: JVM wall and monotonic clocks,
 * per-window samples built from the server-tick monitor, an exposure count clamped at zero, and a
 * guard snapshot. Each sample or guard call first reads the current runtime observation. It then
 * asks the monitor for that session's ticks after a cursor taken from the last recorded tick
 * sequence, one tick back for samples and twenty for the guard. Tick time comes only from the
 * final Minecraft-recorded sample, and pressure readings are always reported unavailable. Semantic
 * evidence comes per guard call from a pluggable vector supplier and verifier, and any exception
 * they throw becomes unavailable evidence.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

import org.evrivel.FbbProductionSemanticVerifier;
import org.evrivel.FriendlyByteBufPilotIntervention;
import org.evrivel.PhysicalVectorSpec;
import org.evrivel.observation.ServerTickMonitor;
import org.evrivel.observation.ServerTickSample;
import org.evrivel.observation.ServerTickSnapshot;
import org.evrivel.observation.TickDurationProvenance;

/**
 * Runtime wiring for the deliberately narrow FBB pilot. It adapts the passive
 * server-tick monitor to canonical samples and derives guard health only from
 * fault-correlated runtime evidence. No measured pilot outcome is invented.
 */
public final class RuntimeFbbExperimentSources {
    /** Minecraft-recorded server duration paired with its exact provenance marker. */
    record ServerTickReading(MetricReading reading, TickDurationProvenance provenance) {}

    /**
     * Receives the observation read by the current guard call and the vector from the
     * semantic-vector supplier; a thrown exception or a null return is turned into unavailable
     * semantic evidence by semantic().
     */
    @FunctionalInterface
    /** Binds an expected FBB test-vector identity to the currently applied vector. */
    public interface SemanticEvidenceSource {
        BoundSemanticEvidence verify(ExperimentRuntimeObservation current,
                                     PhysicalVectorSpec expected);
    }
    /** Semantic proof plus the immutable physical binding identity it is allowed to represent. */
    public record BoundSemanticEvidence(
            FbbProductionSemanticVerifier.VerificationResult result,
            String expectedEnvironmentIdentity
    ) {
        /**
         * Only the identity is normalized, from null to empty; the result may stay null, as it
         * does with the default verifier.
         */
        public BoundSemanticEvidence {
            expectedEnvironmentIdentity = expectedEnvironmentIdentity == null
                    ? "" : expectedEnvironmentIdentity;
        }
    }

    /**
     * Expected vector for the two constructors that take no vector supplier.
     */
    private static final PhysicalVectorSpec PILOT_VECTOR =
            new PhysicalVectorSpec(true, false, FriendlyByteBufPilotIntervention.PILOT_CAP);

    private final ServerTickMonitor monitor;
    private final MinecraftServer server;
    private final LongSupplier exposure;
    private final Supplier<ExperimentRuntimeObservation> observation;
    private final SemanticEvidenceSource semanticEvidence;
    private final Supplier<PhysicalVectorSpec> semanticVector;
    private final DeterministicExperimentSources sources;

    public RuntimeFbbExperimentSources(ServerTickMonitor monitor, MinecraftServer server,
                                       LongSupplier exposure,
                                       Supplier<ExperimentRuntimeObservation> observation) {
        // The default verifier ignores the observation and binds a null result with an empty
        // identity, so every guard call evaluates semantics with no verification result.
        this(monitor, server, exposure, observation,
                () -> PILOT_VECTOR,
                (ignored, vector) -> new BoundSemanticEvidence(null, ""));
    }

    public RuntimeFbbExperimentSources(ServerTickMonitor monitor, MinecraftServer server,
                                       LongSupplier exposure,
                                       Supplier<ExperimentRuntimeObservation> observation,
                                       SemanticEvidenceSource semanticEvidence) {
        // Uses the fixed pilot vector and the caller's verifier.
        this(monitor, server, exposure, observation, () -> PILOT_VECTOR, semanticEvidence);
    }

    public RuntimeFbbExperimentSources(ServerTickMonitor monitor, MinecraftServer server,
                                       LongSupplier exposure,
                                       Supplier<ExperimentRuntimeObservation> observation,
                                       Supplier<PhysicalVectorSpec> semanticVector,
                                       SemanticEvidenceSource semanticEvidence) {
        // All six dependencies are checked before the harness is built, so a null fails at
        // construction and not on the first tick.
        this.monitor = Objects.requireNonNull(monitor, "monitor");
        this.server = Objects.requireNonNull(server, "server");
        this.exposure = Objects.requireNonNull(exposure, "exposure");
        this.observation = Objects.requireNonNull(observation, "observation");
        this.semanticVector = Objects.requireNonNull(semanticVector, "semanticVector");
        this.semanticEvidence = Objects.requireNonNull(semanticEvidence, "semanticEvidence");
        // Built after every field is assigned, because the callbacks passed here read this
        // instance's monitor, observation and verifier when the harness later invokes them.
        this.sources = new DeterministicExperimentSources(
                new DeterministicExperimentSources.ExperimentClock() {
                    @Override
                    public long epochMillis() {
                        return System.currentTimeMillis();
                    }

                    @Override
                    public long monotonicNanos() {
                        return System.nanoTime();
                    }
                },
                sampleSource(),
                new DeterministicExperimentSources.ServerTickEvidenceSource() {
                    @Override
                    public long sessionId() {
                        // Each call reads the observation again, so sessionId() and
                        // currentSequence() may come from different observations if the supplier
                        // changes between the two calls.
                        return current().serverSessionId();
                    }

                    @Override
                    public long currentSequence() {
                        return current().lastServerTickSequence();
                    }

                    @Override
                    public ServerTickSnapshot snapshotSince(long sessionId, long afterSequence) {
                        // The cursor is passed through unchanged and is not clamped, unlike the
                        // cursors built in capture() and guard().
                        return RuntimeFbbExperimentSources.this.monitor
                                .snapshotSession(sessionId, afterSequence);
                    }
                },
                () -> Math.max(0L, exposure.getAsLong()),
                this::guard);
    }

    /**
     * One harness per instance; it shares this object's monitor, suppliers and verifier.
     */
    public DeterministicExperimentSources sources() {
        return sources;
    }

    private DeterministicExperimentSources.ExperimentSampleSource sampleSource() {
        return new DeterministicExperimentSources.ExperimentSampleSource() {
            @Override
            public MeasurementSample sample(WindowPhase phase, int phaseTick, long sampleMonotonicNs) {
                // Delegates to capture() so both entry points build the same sample; this path
                // drops the historical evidence.
                return capture(phase, phaseTick, sampleMonotonicNs).sample();
            }

            @Override
            public ExperimentSampleCapture capture(WindowPhase phase, int phaseTick, long sampleMonotonicNs) {
                return RuntimeFbbExperimentSources.this.capture(phase, phaseTick, sampleMonotonicNs);
            }
        };
    }

    private ExperimentSampleCapture capture(WindowPhase phase, int phaseTick, long sampleMonotonicNs) {
        ExperimentRuntimeObservation current = current();
        // The cursor is one below the last sequence, clamped at zero, so the latest tick falls
        // after it: last sequence 500 gives after-sequence 499, and last sequence 0 gives 0.
        ServerTickSnapshot snapshot = monitor.snapshotSession(current.serverSessionId(),
                Math.max(0L, current.lastServerTickSequence() - 1L));
        ServerTickReading serverTick = latestMinecraftRecordedTick(snapshot);
        MetricReading tickMs = serverTick.reading();
        TickDurationProvenance tickProvenance = serverTick.provenance();
        // Stays zero when the monitor has no snapshot for the session.
        long overheadNs = 0L;
        if (snapshot != null) {
            var overhead = snapshot.overhead();
            // Takes the larger of the end-handler and record-write maxima, so one figure bounds
            // both overhead sources.
            overheadNs = Math.max(overhead.endHandlerMaxNs(), overhead.recordWriteMaxNs());
        }
        MetricReading unavailable = MetricReading.unavailable();
        // No pressure data is gathered here, so all six readings and the availability flag say
        // unavailable.
        PressureReadings pressure = new PressureReadings(
                unavailable, unavailable, unavailable, unavailable, unavailable, unavailable,
                EvidenceAvailability.UNAVAILABLE, false);
        long exposureCount = Math.max(0L, exposure.getAsLong());
        // Any positive exposure marks the sample treated; the same flag fills both treatment
        // arguments.
        boolean treated = exposureCount > 0L;
        var sample = MeasurementSampleRuntimeAdapter.adapt(sampleMonotonicNs, marker(current),
                sampling(snapshot), treated, treated, pressure, null, tickMs, tickProvenance, overheadNs);
        return new ExperimentSampleCapture(
                sample, HistoricalRuntimeSampleEvidence.capture(sample, current));
    }

    /** Selects the final Minecraft-recorded complete tick, or fails closed. */
    static ServerTickReading latestMinecraftRecordedTick(ServerTickSnapshot snapshot) {
        // A missing or empty snapshot yields an unavailable reading with null provenance, not a
        // zero duration.
        if (snapshot == null || snapshot.samples().isEmpty()) {
            return new ServerTickReading(MetricReading.unavailable(), null);
        }
        List<ServerTickSample> samples = snapshot.samples();
        // Uses only the last sample and converts nanoseconds to milliseconds: 52_300_000 ns gives
        // 52.3 ms.
        MetricReading reading = MetricReading.available(
                samples.get(samples.size() - 1).minecraftRecordedServerTickDurationNs() / 1_000_000d);
        return new ServerTickReading(reading, TickDurationProvenance.MINECRAFT_RECORDED);
    }

    private DeterministicExperimentSources.GuardSnapshot guard() {
        // A null observation throws here, outside semantic()'s catch, so the error leaves guard().
        ExperimentRuntimeObservation current = current();
        // Looks back twenty ticks (clamped at zero), so a lost, anomalous or incomplete record
        // anywhere in that span makes the guard unhealthy.
        ServerTickSnapshot snapshot = monitor.snapshotSession(current.serverSessionId(),
                Math.max(0L, current.lastServerTickSequence() - 20L));
        // Healthy needs an active lifecycle, at least one player, an active snapshot and zero
        // counts for lost records, anomalies, incomplete pairs and thread violations.
        boolean healthy = current.lifecycleActive() && current.playerCount() > 0
                && snapshot != null && snapshot.active()
                && snapshot.lostBeforeCursorCount() == 0L && snapshot.anomalyCount() == 0L
                && snapshot.incompletePairCount() == 0L && snapshot.threadViolationCount() == 0L;
        // Computed whatever the health result is, so a failing semantic check is still reported
        // alongside an unhealthy guard.
        FbbExperimentSemanticEvidence.Snapshot semantics = semantic(current);
        return new DeterministicExperimentSources.GuardSnapshot(current.serverSessionId(), healthy,
                healthy ? SafetyVerdict.SAFE : SafetyVerdict.UNSAFE, semantics.verdict(),
                semantics.source(), semantics.checks(), semantics.available(), semantics.failure());
    }

    private FbbExperimentSemanticEvidence.Snapshot semantic(ExperimentRuntimeObservation current) {
        final PhysicalVectorSpec vector;
        final BoundSemanticEvidence bound;
        try {
            // A null vector throws here and is caught below, giving the detail "semantic verifier
            // exception: NullPointerException".
            vector = Objects.requireNonNull(semanticVector.get(), "semantic vector");
            bound = semanticEvidence.verify(current, vector);
        } catch (Throwable error) {
            return FbbExperimentSemanticEvidence.unavailable(
                    "semantic verifier exception: " + error.getClass().getSimpleName());
        }
        // A verifier that returns null gets its own reason, apart from the exception case.
        if (bound == null) {
            return FbbExperimentSemanticEvidence.unavailable("semantic binding unavailable");
        }
        // The binding identity was already normalized to non-null by BoundSemanticEvidence.
        return FbbExperimentSemanticEvidence.evaluate(
                bound.result(), current, vector, bound.expectedEnvironmentIdentity());
    }

    private SamplingObservation sampling(ServerTickSnapshot snapshot) {
        // Same snapshot checks as the guard, without the lifecycle and player conditions.
        boolean valid = snapshot != null && snapshot.active()
                && snapshot.lostBeforeCursorCount() == 0L && snapshot.anomalyCount() == 0L
                && snapshot.incompletePairCount() == 0L && snapshot.threadViolationCount() == 0L;
        // When degraded, the lost count is 1 if no snapshot exists and otherwise the snapshot's
        // lost-before-cursor count.
        return valid ? SamplingObservation.healthy("SERVER_TICK_MONITOR")
                : new SamplingObservation(false, snapshot == null ? 1L : snapshot.lostBeforeCursorCount(),
                0.0d, snapshot != null, snapshot != null, "SERVER_TICK_MONITOR_DEGRADED");
    }

    private WindowContextMarker marker(ExperimentRuntimeObservation current) {
        // An inactive lifecycle maps to SHUTTING_DOWN; the last argument is 1 when any player is
        // present and 0 otherwise.
        return new WindowContextMarker(current.worldIdentity(), current.dimension(),
                current.reloadEpoch(), current.serverSessionId(),
                current.lifecycleActive() ? LifecycleState.ACTIVE : LifecycleState.SHUTTING_DOWN,
                current.playerCount(), current.playerCount() > 0 ? 1 : 0);
    }

    private ExperimentRuntimeObservation current() {
        // Throws NullPointerException when the supplier has no observation, so each caller fails
        // instead of sampling stale context.
        return Objects.requireNonNull(observation.get(), "runtime observation");
    }
}
