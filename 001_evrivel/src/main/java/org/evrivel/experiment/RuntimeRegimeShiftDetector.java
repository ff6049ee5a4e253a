/*
 * Classifies a stream of runtime observations into a regime and publishes scheduling advice for
 * each one. observe turns every signal into a 0..1 severity, takes the environmental maximum,
 * picks a dominant domain, and steps a regime state machine driven by shock and calm streak
 * counters. Frame and tick severities are partly judged against smoothed baselines, which are
 * updated only in bootstrap, normal and calm recovering observations, so shock readings do not
 * feed them. The resulting Snapshot holds advisory flags and a recommended gap, and snapshot()
 * returns it until the next observation; both public methods synchronize on the detector.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Control state for transient and sustained runtime shocks.
 *
 * <p>The detector separates an environmental shock from load caused by AO's own discovery tasks. AO load alone never
 * starts a shock; only client/server/process/resource evidence can accelerate discovery.</p>
 */
public final class RuntimeRegimeShiftDetector {
    /**
     * Starts in BOOTSTRAP; any regime except SUSTAINED_EXTREME moves to TRANSIENT_SHOCK on a
     * shock, both shock regimes fall back only to RECOVERING, and RECOVERING returns to NORMAL
     * after enough calm observations.
     */
    public enum Regime { BOOTSTRAP, NORMAL, TRANSIENT_SHOCK, SUSTAINED_EXTREME, RECOVERING }
    /**
     * MIXED is produced when three or more severities sit within 0.08 of the top one, or when a
     * shock's dominant domain changes between observations; UNKNOWN when every severity is below
     * 0.20.
     */
    public enum DominantDomain {
        CLIENT_FRAME, SERVER_TICK, MEMORY_GC, CPU_CONTENTION, NETWORK_IO, SCHEDULER, AO_SELF, MIXED, UNKNOWN
    }

    /**
     * Fractions ending in 01 are clamped to 0..1 and timings forced finite and non-negative, so
     * NaN or negative inputs quietly become 0; only the two clocks are rejected when negative.
     */
    public record Observation(long nowNs,
                              long nowEpochMs,
                              boolean clientFrameAvailable,
                              double frameMeanNs,
                              double frameP95Ns,
                              double frameStability01,
                              boolean serverTickAvailable,
                              double serverMeanNs,
                              double serverP95Ns,
                              double gcPressure01,
                              double heapPressure01,
                              double clientCpu01,
                              double serverCpu01,
                              double clientLock01,
                              double serverLock01,
                              double networkPressure01,
                              long schedulerQueued,
                              double freeMemoryRatio01,
                              double aoSelfLoad01) {
        public Observation {
            if (nowNs < 0L || nowEpochMs < 0L) throw new IllegalArgumentException("non-negative clocks required");
            frameMeanNs = finiteNonNegative(frameMeanNs);
            frameP95Ns = finiteNonNegative(frameP95Ns);
            frameStability01 = clamp01(frameStability01);
            serverMeanNs = finiteNonNegative(serverMeanNs);
            serverP95Ns = finiteNonNegative(serverP95Ns);
            gcPressure01 = clamp01(gcPressure01);
            heapPressure01 = clamp01(heapPressure01);
            clientCpu01 = clamp01(clientCpu01);
            serverCpu01 = clamp01(serverCpu01);
            clientLock01 = clamp01(clientLock01);
            serverLock01 = clamp01(serverLock01);
            networkPressure01 = clamp01(networkPressure01);
            schedulerQueued = Math.max(0L, schedulerQueued);
            freeMemoryRatio01 = clamp01(freeMemoryRatio01);
            aoSelfLoad01 = clamp01(aoSelfLoad01);
        }
    }

    /**
     * Immutable result of one observe call; the constructor rejects a null regime or domain,
     * negative counters or timestamps, and a non-positive gap.
     */
    public record Snapshot(Regime regime,
                           DominantDomain dominantDomain,
                           double severity01,
                           double environmentSeverity01,
                           double aoSelfLoad01,
                           long regimeSinceNs,
                           long episodeSinceNs,
                           long observedAtEpochMs,
                           long observations,
                           long shockEpisodes,
                           long sustainedEpisodes,
                           boolean burstObservationRequested,
                           boolean acceleratedDiscovery,
                           boolean deferMaintenance,
                           boolean externalBudgetPressure,
                           long recommendedAutonomousGapNs,
                           double baselineFrameMeanNs,
                           double baselineFrameP95Ns,
                           double baselineServerMeanNs,
                           double baselineServerP95Ns,
                           String detail) {
        public Snapshot {
            if (regime == null || dominantDomain == null) throw new IllegalArgumentException("regime/domain required");
            severity01 = clamp01(severity01);
            environmentSeverity01 = clamp01(environmentSeverity01);
            aoSelfLoad01 = clamp01(aoSelfLoad01);
            if (regimeSinceNs < 0L || episodeSinceNs < 0L || observedAtEpochMs < 0L || observations < 0L || shockEpisodes < 0L
                    || sustainedEpisodes < 0L || recommendedAutonomousGapNs <= 0L) {
                throw new IllegalArgumentException("invalid regime counters");
            }
            baselineFrameMeanNs = finiteNonNegative(baselineFrameMeanNs);
            baselineFrameP95Ns = finiteNonNegative(baselineFrameP95Ns);
            baselineServerMeanNs = finiteNonNegative(baselineServerMeanNs);
            baselineServerP95Ns = finiteNonNegative(baselineServerP95Ns);
            // A null detail becomes empty so toJson always writes a string property.
            detail = detail == null ? "" : detail;
        }

        /**
         * Produces a flat object with one property per component, enums written as their constant
         * names.
         */
        public JsonObject toJson() {
            JsonObject out = new JsonObject();
            out.addProperty("regime", regime.name());
            out.addProperty("dominantDomain", dominantDomain.name());
            out.addProperty("severity01", severity01);
            out.addProperty("environmentSeverity01", environmentSeverity01);
            out.addProperty("aoSelfLoad01", aoSelfLoad01);
            out.addProperty("regimeSinceNs", regimeSinceNs);
            out.addProperty("episodeSinceNs", episodeSinceNs);
            out.addProperty("observedAtEpochMs", observedAtEpochMs);
            out.addProperty("observations", observations);
            out.addProperty("shockEpisodes", shockEpisodes);
            out.addProperty("sustainedEpisodes", sustainedEpisodes);
            out.addProperty("burstObservationRequested", burstObservationRequested);
            out.addProperty("acceleratedDiscovery", acceleratedDiscovery);
            out.addProperty("deferMaintenance", deferMaintenance);
            out.addProperty("externalBudgetPressure", externalBudgetPressure);
            out.addProperty("recommendedAutonomousGapNs", recommendedAutonomousGapNs);
            out.addProperty("baselineFrameMeanNs", baselineFrameMeanNs);
            out.addProperty("baselineFrameP95Ns", baselineFrameP95Ns);
            out.addProperty("baselineServerMeanNs", baselineServerMeanNs);
            out.addProperty("baselineServerP95Ns", baselineServerP95Ns);
            out.addProperty("detail", detail);
            return out;
        }
    }

    /**
     * Gaps between autonomous runs: 15 s normally, 8 s while recovering, and 4 s or 3 s during a
     * transient or sustained shock, the shock gaps only when discovery is accelerated.
     */
    private static final long NORMAL_GAP_NS = 15_000_000_000L;
    private static final long SHOCK_GAP_NS = 4_000_000_000L;
    private static final long EXTREME_GAP_NS = 3_000_000_000L;
    private static final long RECOVERY_GAP_NS = 8_000_000_000L;
    /**
     * Streak thresholds counted in observations, not time, so their duration depends on how often
     * observe is called.
     */
    private static final int BOOTSTRAP_STABLE_OBSERVATIONS = 4;
    private static final int SUSTAINED_STREAK = 3;
    private static final int RECOVERY_STREAK = 3;
    private static final int NORMAL_STREAK = 4;

    private Regime regime = Regime.BOOTSTRAP;
    private DominantDomain dominant = DominantDomain.UNKNOWN;
    private long regimeSinceNs;
    private long episodeSinceNs;
    private long observations;
    private long shockEpisodes;
    private long sustainedEpisodes;
    /**
     * Consecutive shock and calm counts within the current episode; observe and enterShock reset,
     * decay or carry them between regimes.
     */
    private int shockStreak;
    private int calmStreak;
    /**
     * Counts observations that fed at least one baseline; reaching four in BOOTSTRAP moves the
     * detector to NORMAL.
     */
    private int baselineSamples;
    private double baselineFrameMeanNs;
    private double baselineFrameP95Ns;
    private double baselineServerMeanNs;
    private double baselineServerP95Ns;
    private Snapshot snapshot = bootstrapSnapshot();

    /**
     * A null observation returns the previous snapshot without counting it.
     */
    public synchronized Snapshot observe(Observation in) {
        if (in == null) return snapshot;
        observations++;
        double frameSeverity = frameSeverity(in);
        double tickSeverity = tickSeverity(in);
        // Worst of GC pressure, heap pressure and low free memory, where a free ratio of 0.20 or
        // more adds nothing and 0.05 or less counts fully; 0.125 free gives 0.5.
        double memorySeverity = Math.max(Math.max(in.gcPressure01(), in.heapPressure01()), rampDown(in.freeMemoryRatio01(), 0.20, 0.05));
        double cpuContentionSeverity = Math.max(Math.max(in.clientCpu01(), in.serverCpu01()), Math.max(in.clientLock01(), in.serverLock01()));
        double networkSeverity = in.networkPressure01();
        // Twelve queued tasks give 0.5; 24 or more saturate at 1.
        double schedulerSeverity = clamp01(in.schedulerQueued() / 24.0);
        double selfSeverity = in.aoSelfLoad01();
        // AO's own load is kept out of environment severity, so it cannot cause a shock, though it
        // still counts in overall severity and the dominant domain.
        double environmentSeverity = max(frameSeverity, tickSeverity, memorySeverity, cpuContentionSeverity, networkSeverity, schedulerSeverity);
        double severity = Math.max(environmentSeverity, selfSeverity);
        DominantDomain nextDominant = dominant(frameSeverity, tickSeverity, memorySeverity, cpuContentionSeverity, networkSeverity, schedulerSeverity, selfSeverity);

        // Hard limits that declare a shock regardless of blended severity: frame p95 of 100 ms,
        // server p95 of 150 ms, GC pressure 0.80, heap pressure 0.85 or 24 queued tasks.
        boolean severeAbsolute = (in.clientFrameAvailable() && in.frameP95Ns() >= 100_000_000.0)
                || (in.serverTickAvailable() && in.serverP95Ns() >= 150_000_000.0)
                || in.gcPressure01() >= 0.80
                || in.heapPressure01() >= 0.85
                || in.schedulerQueued() >= 24;
        boolean shock = environmentSeverity >= 0.52 || severeAbsolute;
        // Calm needs low environment and AO load, stable frames when frames are reported, and at
        // most four queued tasks; severities between 0.26 and 0.52 without a hard limit are
        // neither shock nor calm.
        boolean calm = environmentSeverity < 0.26 && selfSeverity < 0.50
                && (!in.clientFrameAvailable() || in.frameStability01() >= 0.88)
                && in.schedulerQueued() <= 4L;

        // Kept only for the detail string, since the switch may change regime.
        Regime previous = regime;
        switch (regime) {
            case BOOTSTRAP -> {
                if (shock) enterShock(in.nowNs(), nextDominant);
                else {
                    // Fast smoothing so the baseline settles within the four bootstrap samples;
                    // observations without frame or server data do not advance bootstrap.
                    updateBaseline(in, 0.22);
                    if (baselineSamples >= BOOTSTRAP_STABLE_OBSERVATIONS) transition(Regime.NORMAL, in.nowNs());
                }
            }
            case NORMAL -> {
                if (shock) enterShock(in.nowNs(), nextDominant);
                else {
                    // A non-shock observation in NORMAL clears both streaks and slowly refines the
                    // baseline.
                    shockStreak = 0;
                    calmStreak = 0;
                    updateBaseline(in, 0.08);
                }
            }
            case TRANSIENT_SHOCK -> {
                if (shock) {
                    // From NORMAL the entering shock sets the streak to 1, so two further shocks
                    // reach 3 and escalate; a single reading at 0.88 escalates at once.
                    shockStreak++;
                    dominant = mergeDominant(dominant, nextDominant);
                    if (shockStreak >= SUSTAINED_STREAK || environmentSeverity >= 0.88) {
                        sustainedEpisodes++;
                        transition(Regime.SUSTAINED_EXTREME, in.nowNs());
                    }
                } else if (calm) {
                    // Two calm observations are needed; calmStreak stays at 1 on entry so it
                    // counts toward the four needed in RECOVERING.
                    calmStreak++;
                    if (calmStreak >= 2) {
                        transition(Regime.RECOVERING, in.nowNs());
                        calmStreak = 1;
                    }
                } else {
                    // A neutral reading weakens the shock streak but never below 1, and leaves
                    // calmStreak unchanged.
                    shockStreak = Math.max(1, shockStreak - 1);
                }
            }
            case SUSTAINED_EXTREME -> {
                // Shocks only reset the calm count here; there is no path back to TRANSIENT_SHOCK.
                if (shock) {
                    calmStreak = 0;
                    dominant = mergeDominant(dominant, nextDominant);
                } else if (calm) {
                    calmStreak++;
                    // Three consecutive calm readings are needed, since any neutral one resets the
                    // count.
                    if (calmStreak >= RECOVERY_STREAK) {
                        transition(Regime.RECOVERING, in.nowNs());
                        calmStreak = 1;
                    }
                } else {
                    calmStreak = 0;
                }
            }
            case RECOVERING -> {
                // A new shock here starts a fresh episode, with shockStreak continuing from
                // whatever the previous episode left.
                if (shock) enterShock(in.nowNs(), nextDominant);
                else if (calm) {
                    calmStreak++;
                    // Very slow smoothing while recovering so lingering effects barely shift the
                    // baseline.
                    updateBaseline(in, 0.04);
                    if (calmStreak >= NORMAL_STREAK) {
                        transition(Regime.NORMAL, in.nowNs());
                        // Zero marks that no episode is active.
                        episodeSinceNs = 0L;
                        dominant = DominantDomain.UNKNOWN;
                        shockStreak = 0;
                        calmStreak = 0;
                    }
                } else {
                    // A neutral reading costs one calm step instead of restarting the count.
                    calmStreak = Math.max(0, calmStreak - 1);
                }
            }
        }

        boolean activeShock = regime == Regime.TRANSIENT_SHOCK || regime == Regime.SUSTAINED_EXTREME;
        // AO is constrained when its own load is high or the scheduler is saturated; that blocks
        // acceleration but not burst observation.
        boolean selfConstrained = selfSeverity >= 0.55 || in.schedulerQueued() >= 24L;
        // Burst observation tolerates more AO load than acceleration: with AO load 0.6 during a
        // shock, burst is true, accelerate false and the gap stays 15 s.
        boolean burst = activeShock && selfSeverity < 0.72 && in.schedulerQueued() < 48L;
        boolean accelerate = activeShock && !selfConstrained;
        // Maintenance is deferred through the whole recovery, not just the shock.
        boolean defer = activeShock || regime == Regime.RECOVERING;
        long gap = accelerate ? (regime == Regime.SUSTAINED_EXTREME ? EXTREME_GAP_NS : SHOCK_GAP_NS)
                : (regime == Regime.RECOVERING ? RECOVERY_GAP_NS : NORMAL_GAP_NS);
        String detail = "regime=" + regime + "; previous=" + previous + "; dominant=" + dominant
                + "; environmentSeverity=" + round(environmentSeverity)
                + "; aoSelfLoad=" + round(selfSeverity)
                + "; shock=" + shock + "; calm=" + calm
                + "; shockStreak=" + shockStreak + "; calmStreak=" + calmStreak;
        // Replaces the cached snapshot so snapshot() sees this result.
        snapshot = new Snapshot(regime, dominant, severity, environmentSeverity, selfSeverity,
                Math.max(0L, regimeSinceNs), Math.max(0L, episodeSinceNs), in.nowEpochMs(), observations,
                shockEpisodes, sustainedEpisodes, burst, accelerate, defer, activeShock,
                gap, baselineFrameMeanNs, baselineFrameP95Ns, baselineServerMeanNs, baselineServerP95Ns,
                detail);
        return snapshot;
    }

    /**
     * Returns the latest result without observing anything.
     */
    public synchronized Snapshot snapshot() { return snapshot; }

    /**
     * Counts a new episode and stamps its start whenever entered from a non-shock regime; the
     * streak is incremented rather than reset, so a streak left by an earlier episode can make the
     * next shock escalate immediately.
     */
    private void enterShock(long nowNs, DominantDomain nextDominant) {
        if (regime != Regime.TRANSIENT_SHOCK && regime != Regime.SUSTAINED_EXTREME) {
            shockEpisodes++;
            episodeSinceNs = nowNs;
        }
        shockStreak = Math.max(1, shockStreak + 1);
        calmStreak = 0;
        dominant = nextDominant;
        transition(Regime.TRANSIENT_SHOCK, nowNs);
    }

    /**
     * Re-entering the current regime is a no-op, preserving the original regimeSinceNs.
     */
    private void transition(Regime next, long nowNs) {
        if (regime == next) return;
        regime = next;
        regimeSinceNs = Math.max(0L, nowNs);
    }

    /**
     * Frame and server pairs update only when both mean and p95 are positive, so a half-reported
     * pair leaves that baseline untouched.
     */
    private void updateBaseline(Observation in, double alpha) {
        boolean any = false;
        if (in.clientFrameAvailable() && in.frameMeanNs() > 0.0 && in.frameP95Ns() > 0.0) {
            baselineFrameMeanNs = ewma(baselineFrameMeanNs, in.frameMeanNs(), alpha);
            baselineFrameP95Ns = ewma(baselineFrameP95Ns, in.frameP95Ns(), alpha);
            any = true;
        }
        if (in.serverTickAvailable() && in.serverMeanNs() > 0.0 && in.serverP95Ns() > 0.0) {
            baselineServerMeanNs = ewma(baselineServerMeanNs, in.serverMeanNs(), alpha);
            baselineServerP95Ns = ewma(baselineServerP95Ns, in.serverP95Ns(), alpha);
            any = true;
        }
        if (any) baselineSamples++;
    }

    /**
     * Worst of mean and p95 relative to baseline, absolute p95 between 33 ms and 120 ms, and
     * stability below 0.90; a mean of 32 ms against a 16 ms baseline is ratio 2.0, giving (2.0 -
     * 1.2) / 1.4 ≈ 0.571.
     */
    private double frameSeverity(Observation in) {
        if (!in.clientFrameAvailable()) return 0.0;
        double relativeMean = relative(in.frameMeanNs(), baselineFrameMeanNs, 1.20, 2.60);
        double relativeP95 = relative(in.frameP95Ns(), baselineFrameP95Ns, 1.20, 2.80);
        double absoluteP95 = ramp(in.frameP95Ns(), 33_000_000.0, 120_000_000.0);
        double instability = rampDown(in.frameStability01(), 0.90, 0.45);
        return max(relativeMean, relativeP95, absoluteP95, instability);
    }

    /**
     * Like frameSeverity but with wider ratio ramps and an absolute p95 range of 45 ms to 180 ms,
     * and no stability term.
     */
    private double tickSeverity(Observation in) {
        if (!in.serverTickAvailable()) return 0.0;
        double relativeMean = relative(in.serverMeanNs(), baselineServerMeanNs, 1.20, 3.00);
        double relativeP95 = relative(in.serverP95Ns(), baselineServerP95Ns, 1.20, 3.20);
        double absoluteP95 = ramp(in.serverP95Ns(), 45_000_000.0, 180_000_000.0);
        return max(relativeMean, relativeP95, absoluteP95);
    }

    /**
     * With frame 0.60, tick 0.55 and memory 0.54, all three are within 0.08 of the top, giving
     * MIXED; otherwise ties resolve in the order frame, tick, memory, cpu, network, scheduler,
     * then AO self.
     */
    private static DominantDomain dominant(double frame, double tick, double memory, double cpu, double network, double scheduler, double self) {
        double max = max(frame, tick, memory, cpu, network, scheduler, self);
        if (max < 0.20) return DominantDomain.UNKNOWN;
        int near = 0;
        near += frame >= max - 0.08 ? 1 : 0;
        near += tick >= max - 0.08 ? 1 : 0;
        near += memory >= max - 0.08 ? 1 : 0;
        near += cpu >= max - 0.08 ? 1 : 0;
        near += network >= max - 0.08 ? 1 : 0;
        near += scheduler >= max - 0.08 ? 1 : 0;
        near += self >= max - 0.08 ? 1 : 0;
        if (near >= 3) return DominantDomain.MIXED;
        if (max == frame) return DominantDomain.CLIENT_FRAME;
        if (max == tick) return DominantDomain.SERVER_TICK;
        if (max == memory) return DominantDomain.MEMORY_GC;
        if (max == cpu) return DominantDomain.CPU_CONTENTION;
        if (max == network) return DominantDomain.NETWORK_IO;
        if (max == scheduler) return DominantDomain.SCHEDULER;
        return DominantDomain.AO_SELF;
    }

    /**
     * UNKNOWN yields to the other value; two different known domains combine to MIXED.
     */
    private static DominantDomain mergeDominant(DominantDomain a, DominantDomain b) {
        if (a == null || a == DominantDomain.UNKNOWN) return b == null ? DominantDomain.UNKNOWN : b;
        if (b == null || b == DominantDomain.UNKNOWN) return a;
        return a == b ? a : DominantDomain.MIXED;
    }

    /**
     * Returns 0 until a positive baseline exists, so relative terms are inactive before the first
     * baseline sample.
     */
    private static double relative(double current, double baseline, double startRatio, double fullRatio) {
        if (baseline <= 0.0 || current <= 0.0) return 0.0;
        return ramp(current / baseline, startRatio, fullRatio);
    }

    /**
     * A non-positive or NaN previous value is replaced by the current one; otherwise 20 with 30
     * and alpha 0.08 gives 20.8.
     */
    private static double ewma(double previous, double current, double alpha) {
        if (!(previous > 0.0)) return current;
        return previous + clamp01(alpha) * (current - previous);
    }

    /**
     * Linear from start to full: 76.5 between 33 and 120 gives 0.5; non-finite values give 0.
     */
    private static double ramp(double value, double start, double full) {
        if (!Double.isFinite(value) || value <= start) return 0.0;
        if (full <= start || value >= full) return 1.0;
        return clamp01((value - start) / (full - start));
    }

    /**
     * Mirror of ramp for values where lower is worse: stability 0.675 between 0.90 and 0.45 gives
     * 0.5.
     */
    private static double rampDown(double value, double healthy, double critical) {
        if (!Double.isFinite(value) || value >= healthy) return 0.0;
        if (critical >= healthy || value <= critical) return 1.0;
        return clamp01((healthy - value) / (healthy - critical));
    }

    /**
     * Skips non-finite values and never returns below 0 or above 1, so an empty call returns 0.
     */
    private static double max(double... values) {
        double out = 0.0;
        for (double value : values) if (Double.isFinite(value) && value > out) out = value;
        return clamp01(out);
    }

    private static double finiteNonNegative(double value) { return Double.isFinite(value) && value > 0.0 ? value : 0.0; }

    private static double clamp01(double value) {
        if (!Double.isFinite(value) || value <= 0.0) return 0.0;
        return value >= 1.0 ? 1.0 : value;
    }

    /**
     * Fixed three decimals with the root locale so the detail string does not vary with the
     * default locale.
     */
    private static String round(double value) { return String.format(Locale.ROOT, "%.3f", clamp01(value)); }

    /**
     * Initial state before any observation, using the normal gap since the snapshot requires a
     * positive one.
     */
    private static Snapshot bootstrapSnapshot() {
        return new Snapshot(Regime.BOOTSTRAP, DominantDomain.UNKNOWN, 0.0, 0.0, 0.0, 0L, 0L, 0L, 0L,
                0L, 0L, false, false, false, false, NORMAL_GAP_NS, 0.0, 0.0, 0.0, 0.0,
                "awaiting runtime observations");
    }
}
