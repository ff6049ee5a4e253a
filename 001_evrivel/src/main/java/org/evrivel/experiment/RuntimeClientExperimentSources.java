/*
 * Supplies a DeterministicExperimentSources with client-frame evidence: system clocks, per-window
 * samples built from the frame monitor, server-tick evidence looked up through the runtime
 * observation's session and sequence, a clamped frame-sample counter, and a guard snapshot. Both
 * the sample path and the guard compare the live client context against the expected context fixed
 * at construction. Capture is synchronized because it advances lastConsumedFrameSamples, so a
 * given frame count is reported as fresh at most once. Pressure readings are always unavailable
 * here, and frame time is the only metric that can carry a value.
 */
package org.evrivel.experiment;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

import org.evrivel.observation.FrameMonitor;
import org.evrivel.observation.FrameStats;
import org.evrivel.observation.ServerTickMonitor;
import org.evrivel.observation.ServerTickSnapshot;

/** CLIENT_MAIN frame evidence producer. */
public final class RuntimeClientExperimentSources {
    private final FrameMonitor frames;
    private final ServerTickMonitor serverTicks;
    private final MinecraftServer server;
    private final Supplier<ExperimentRuntimeObservation> runtimeObservation;
    private final Supplier<CurrentDecisionContext> clientContext;
    /**
     * Checked once by requireClient, then used as the reference for every sameClientContext
     * comparison and as the fallback environment in marker.
     */
    private final CurrentDecisionContext expected;
    private final DeterministicExperimentSources sources;
    /**
     * Starts at -1, below any clamped count, so the first capture whose stats show a positive
     * lastNs is fresh even when the sample count is 0.
     */
    private long lastConsumedFrameSamples = -1L;

    public RuntimeClientExperimentSources(
            FrameMonitor frames,
            ServerTickMonitor serverTicks,
            MinecraftServer server,
            Supplier<ExperimentRuntimeObservation> runtimeObservation,
            Supplier<CurrentDecisionContext> clientContext,
            CurrentDecisionContext expectedClientContext) {
        this.frames = Objects.requireNonNull(frames, "frames");
        this.serverTicks = Objects.requireNonNull(serverTicks, "serverTicks");
        this.server = Objects.requireNonNull(server, "server");
        this.runtimeObservation = Objects.requireNonNull(runtimeObservation, "runtimeObservation");
        this.clientContext = Objects.requireNonNull(clientContext, "clientContext");
        // Fails construction with IllegalArgumentException unless the context is DESCRIBED, has an
        // environment and a target, and is on the client runtime side with thread role
        // CLIENT_MAIN.
        this.expected = requireClient(expectedClientContext);
        this.sources = new DeterministicExperimentSources(
                new DeterministicExperimentSources.ExperimentClock() {
                    @Override public long epochMillis() { return System.currentTimeMillis(); }
                    @Override public long monotonicNanos() { return System.nanoTime(); }
                },
                sampleSource(),
                new DeterministicExperimentSources.ServerTickEvidenceSource() {
                    // Session id and sequence are read from the runtime observation on every call,
                    // so they follow session changes without any cached state.
                    @Override public long sessionId() { return runtime().serverSessionId(); }
                    @Override public long currentSequence() { return runtime().lastServerTickSequence(); }
                    @Override public ServerTickSnapshot snapshotSince(long sessionId, long afterSequence) {
                        return RuntimeClientExperimentSources.this.serverTicks.snapshotSession(sessionId, afterSequence);
                    }
                },
                () -> Math.max(0L, this.frames.samples()),
                this::guard);
    }

    public DeterministicExperimentSources sources() { return sources; }

    private DeterministicExperimentSources.ExperimentSampleSource sampleSource() {
        return new DeterministicExperimentSources.ExperimentSampleSource() {
            @Override
            public MeasurementSample sample(WindowPhase phase, int phaseTick, long monotonicNs) {
                // Both sample paths ignore phase and phaseTick; sample keeps only the measurement
                // and drops the historical evidence that capture also builds.
                return capture(phase, phaseTick, monotonicNs).sample();
            }

            @Override
            public ExperimentSampleCapture capture(WindowPhase phase, int phaseTick, long monotonicNs) {
                return RuntimeClientExperimentSources.this.capture(monotonicNs);
            }
        };
    }

    /**
     * Builds one measurement from the current frame snapshot. Example: if lastConsumedFrameSamples
     * is 5 and the snapshot still shows 5 samples, the frame is stale, frame time is unavailable
     * and the reason is CLIENT_FRAME_NOT_FRESH. If it shows 6 samples with a positive lastNs and
     * the contexts match, the sample is healthy and 6 becomes the consumed mark.
     */
    private synchronized ExperimentSampleCapture capture(long monotonicNs) {
        long started = System.nanoTime();
        ExperimentRuntimeObservation runtime = runtime();
        CurrentDecisionContext current = currentClient();
        FrameStats stats = frames.snapshot();
        long sampleCount = Math.max(0L, stats.samples());
        boolean freshFrame = sampleCount > lastConsumedFrameSamples && stats.lastNs() > 0D;
        if (freshFrame) lastConsumedFrameSamples = sampleCount;
        boolean exact = sameClientContext(expected, current);
        // When the frame is stale, the reason names staleness even if the context has also
        // drifted; CLIENT_CONTEXT_DRIFT appears only for a fresh frame on a mismatched context.
        SamplingObservation sampling = freshFrame && exact
                ? SamplingObservation.healthy("CLIENT_FRAME_MONITOR")
                : new SamplingObservation(false, freshFrame ? 0L : 1L, 0D, true, exact,
                freshFrame ? "CLIENT_CONTEXT_DRIFT" : "CLIENT_FRAME_NOT_FRESH");
        MetricReading unavailable = MetricReading.unavailable();
        PressureReadings pressure = new PressureReadings(unavailable, unavailable,
                unavailable, unavailable, unavailable, unavailable, EvidenceAvailability.UNAVAILABLE,
                false);
        // Converts the last frame time from nanoseconds to milliseconds, e.g. 16_600_000 ns gives
        // 16.6.
        MetricReading frame = freshFrame
                ? MetricReading.available(stats.lastNs() / 1_000_000D)
                : MetricReading.unavailable();
        // Overhead covers everything since the method started and is clamped at zero in case the
        // clock readings go backwards.
        long overhead = Math.max(0L, System.nanoTime() - started);
        MeasurementSample sample = MeasurementSampleRuntimeAdapter.adapt(monotonicNs,
                marker(runtime, current), sampling, exact, exact, pressure, frame,
                MetricReading.unavailable(), null, overhead);
        return new ExperimentSampleCapture(sample,
                HistoricalRuntimeSampleEvidence.capture(sample, runtime));
    }

    /**
     * Looks back over the last 20 server-tick sequences of the current session, clamped at 0, so a
     * session with fewer than 20 ticks is read from its start.
     */
    private DeterministicExperimentSources.GuardSnapshot guard() {
        ExperimentRuntimeObservation runtime = runtime();
        CurrentDecisionContext current = currentClient();
        ServerTickSnapshot latest = serverTicks.snapshotSession(
                runtime.serverSessionId(), Math.max(0L, runtime.lastServerTickSequence() - 20L));
        // The session counts as healthy only while the lifecycle is active, server.m_6982_() is
        // false, a snapshot exists and is active, and it records zero lost, anomalous,
        // incomplete-pair and thread-violation ticks.
        boolean sessionHealthy = runtime.lifecycleActive() && !server.m_6982_()
                && latest != null && latest.active()
                && latest.lostBeforeCursorCount() == 0L && latest.anomalyCount() == 0L
                && latest.incompletePairCount() == 0L && latest.threadViolationCount() == 0L;
        // Also requires the exact client context and at least one frame sample ever recorded. The
        // verdict, SAFE or UNSAFE, and the empty or filled reason both follow this one flag.
        boolean healthy = sessionHealthy && sameClientContext(expected, current)
                && frames.samples() > 0L;
        return new DeterministicExperimentSources.GuardSnapshot(runtime.serverSessionId(), healthy,
                healthy ? SafetyVerdict.SAFE : SafetyVerdict.UNSAFE,
                SemanticVerdict.NOT_VERIFIED,
                "CLIENT_FRAME_RUNTIME_GUARD",
                "EXACT_CLIENT_CONTEXT_AND_FRAME_SOURCE", false,
                healthy ? "" : "CLIENT_CONTEXT_OR_FRAME_SOURCE_UNAVAILABLE");
    }

    private WindowContextMarker marker(ExperimentRuntimeObservation runtime,
                                       CurrentDecisionContext current) {
        // Falls back to the expected environment when the live context or its environment is
        // missing, so a marker can always be built.
        EnvironmentDescriptor environment = current != null && current.environment() != null
                ? current.environment() : expected.environment();
        return new WindowContextMarker(environment.worldIdentity(), environment.dimension(),
                environment.reloadEpoch(), runtime.serverSessionId(),
                runtime.lifecycleActive() ? LifecycleState.ACTIVE : LifecycleState.SHUTTING_DOWN,
                environment.playerCountBucket(), environment.entityWorkloadBucket());
    }

    private CurrentDecisionContext currentClient() {
        // Any RuntimeException from the supplier is turned into null, which sameClientContext
        // treats as a mismatch rather than an error.
        try { return clientContext.get(); }
        catch (RuntimeException unavailable) { return null; }
    }

    private ExperimentRuntimeObservation runtime() {
        // Unlike the client context, a missing runtime observation is not tolerated and throws
        // NullPointerException.
        return Objects.requireNonNull(runtimeObservation.get(), "runtime observation");
    }

    private static CurrentDecisionContext requireClient(CurrentDecisionContext value) {
        if (value == null || value.availability() != CurrentDecisionContext.Availability.DESCRIBED
                || value.environment() == null || value.target() == null
                || !ClientObservedTargetRuntimeContext.RUNTIME_SIDE.equals(
                value.environment().side())
                || !"CLIENT_MAIN".equals(value.environment().threadRole()))
            throw new IllegalArgumentException("exact CLIENT context required");
        return value;
    }

    /**
     * Matches on the target descriptor hash and the environment fingerprint hash, and also
     * rechecks side and thread role on the live value; the expected side was already checked by
     * requireClient.
     */
    private static boolean sameClientContext(CurrentDecisionContext expected,
                                             CurrentDecisionContext current) {
        if (current == null || current.availability() != CurrentDecisionContext.Availability.DESCRIBED
                || current.environment() == null || current.target() == null) return false;
        return expected.target().descriptorHash().equals(current.target().descriptorHash())
                && expected.environment().fingerprintHash().equals(current.environment().fingerprintHash())
                && ClientObservedTargetRuntimeContext.RUNTIME_SIDE.equals(current.environment().side())
                && "CLIENT_MAIN".equals(current.environment().threadRole());
    }
}
