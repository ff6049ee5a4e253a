/*
 * Collects profiler samples for each observed thread role into rolling 4-second windows, keeps
 * session-wide tallies of the targets and attribution groups seen, and turns them into ranked
 * diagnoses (CPU compute, lock wait, IO wait or mixed), each with a confidence score. Sampler code
 * calls the record* counters and recordSample as samples move through the pipeline, while
 * samplingIntervalNs and onSampleScheduled form an adaptive LOW/NORMAL/BURST rate controller
 * backed by burst tokens. GlobalSensors separately turns GC, heap, varint-hook and thread-CPU
 * deltas into pressure signals that feed the CPU checks of the diagnoses. Window state is guarded
 * by this object's monitor, pipeline counters and cost metrics are atomics updated without it, and
 * initSession clears all of it for a new session. Output is Gson JSON, either from toJson, which
 * rotates windows first, or from liveSnapshotJson, which reads the state as it stands.
 */
package org.evrivel.diagnosis;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.evrivel.EvriVel;
import org.evrivel.target.AttributionGroup;
import org.evrivel.target.AttributionGroupResolver;
import org.evrivel.target.StackTraceEvidence;
import org.evrivel.target.TargetIdentity;
import org.evrivel.target.TargetOwnershipResolver;

/**
 * Lock order is always this object's monitor first and then the GlobalSensors monitor: snapshot is
 * called while the outer lock is held, and recordSample calls GlobalSensors.sample without holding
 * it, so the two locks are never taken in the reverse order.
 */
public final class ObservationDiagnostics {

    /**
     * With 8 windows of 4 seconds, every diagnosis looks back at most 32 seconds; window slots are
     * computed as nowNs / WINDOW_NS, so all windows of all roles share the same boundaries.
     */
    static final long WINDOW_NS = 4_000_000_000L;
    static final int WINDOW_COUNT = 8;
    /**
     * An active window counts up to 64 distinct targets, but when it closes only the 16 with the
     * most samples are kept, so the detail that rotation keeps is smaller than the detail that is
     * live.
     */
    static final int ACTIVE_TARGET_CAP = 64;
    static final int CLOSED_TARGET_CAP = 16;
    /**
     * Caps the session identities per role; once 256 keys are held, newer keys are still counted
     * in windows but never get a SessionTarget and so never appear in diagnoses.
     */
    static final int SESSION_IDENTITY_CAP = 256;

    /**
     * The group caps mirror the target caps: 32 live and 16 kept per window, 128 session groups,
     * stack evidence for 32 groups and at most 4 samples each.
     */
    static final int ACTIVE_GROUP_CAP = 32;
    static final int CLOSED_GROUP_CAP = 16;
    static final int SESSION_GROUP_CAP = 128;
    static final int STACK_EVIDENCE_GROUP_CAP = 32;
    static final int STACK_EVIDENCE_PER_GROUP_CAP = 4;

    /**
     * Base intervals returned by samplingIntervalNs for LOW, NORMAL and BURST; the LOW and NORMAL
     * values are stretched further by the regulation input.
     */
    private static final long LOW_INTERVAL_NS = 2_000_000_000L;
    private static final long NORMAL_INTERVAL_NS = 750_000_000L;
    private static final long BURST_INTERVAL_NS = 300_000_000L;
    /**
     * A burst that has run without a break for 8 seconds is forced down to NORMAL even if tokens
     * remain.
     */
    private static final long MAX_CONTINUOUS_BURST_NS = 8_000_000_000L;
    private static final int MAX_BURST_TOKENS = 16;
    /**
     * One burst token comes back per elapsed second, up to MAX_BURST_TOKENS.
     */
    private static final long BURST_REFILL_NS = 1_000_000_000L;
    /**
     * GlobalSensors ignores sample calls made less than 250 ms after its previous reading.
     */
    private static final long SENSOR_MIN_INTERVAL_NS = 250_000_000L;

    /**
     * A window share of 1.5% or more counts the key as present in that window; that flag drives
     * presentWindows, consecutiveWindows and the trend rules.
     */
    private static final double SHARE_PRESENT = 0.015d;
    /**
     * The diagnosis thresholds: a CPU diagnosis needs a 10% recent share and 70% runnable samples,
     * lock and IO diagnoses need a 40% wait fraction, and every kind needs presence in at least 2
     * windows.
     */
    private static final double SHARE_DIAGNOSIS = 0.10d;
    private static final double SHARE_TREND_DELTA = 0.05d;
    private static final double RUNNABLE_CPU_FRACTION = 0.70d;
    private static final double LOCK_WAIT_FRACTION = 0.40d;
    private static final int MIN_DIAGNOSIS_SAMPLES = 4;
    private static final int MIN_DIAGNOSIS_WINDOWS = 2;

    /**
     * Both maps are filled for every enum constant in the constructor, so a lookup with a non-null
     * role never returns null; EnumMap.get(null) returns null, which is why the record methods
     * only guard against a null result.
     */
    private final EnumMap<EvriVel.HotspotProfiler.ObservedThreadRole, RoleState> roles =
            new EnumMap<>(EvriVel.HotspotProfiler.ObservedThreadRole.class);
    private final EnumMap<EvriVel.HotspotProfiler.ObservedThreadRole, PipelineTrace> pipeline =
            new EnumMap<>(EvriVel.HotspotProfiler.ObservedThreadRole.class);
    /**
     * GlobalSensors holds its own monitor and baselines, while Costs is built only from atomics
     * and is read and written without any lock.
     */
    private final GlobalSensors globalSensors = new GlobalSensors();
    private final Costs costs = new Costs();

    public ObservationDiagnostics() {
        for (EvriVel.HotspotProfiler.ObservedThreadRole role : EvriVel.HotspotProfiler.ObservedThreadRole.values()) {
            roles.put(role, new RoleState());
            pipeline.put(role, new PipelineTrace());
        }
    }

    /**
     * Resets every role's windows, sessions and sampling controller, every pipeline counter, the
     * sensor baselines and all cost metrics, so the next sensor sample captures a fresh baseline
     * and nothing carries over between sessions.
     */
    public synchronized void initSession() {
        for (RoleState state : roles.values()) {
            state.reset();
        }
        for (PipelineTrace trace : pipeline.values()) {
            trace.reset();
        }
        globalSensors.reset();
        costs.reset();
    }

    public synchronized void observeThread(EvriVel.HotspotProfiler.ObservedThreadRole role, long threadId) {
        // A null role or a non-positive thread id is ignored. The stored id is the one
        // recordSample later reads for the CPU-time sensor.
        if (role == null || threadId <= 0L) return;
        roles.get(role).threadId = threadId;
        pipeline.get(role).observeThread(threadId);
    }

    // Counter: boundary callbacks, also tracking the observed thread id.
    public void recordBoundary(EvriVel.HotspotProfiler.ObservedThreadRole role, long threadId) {
        // The pipeline record methods are not synchronized: each one only updates atomics in the
        // role's PipelineTrace, so they can be called from hot paths without taking this object's
        // monitor.
        PipelineTrace t = pipeline.get(role);
        if (t != null) t.boundary(threadId);
    }

    // Counter: attempts reaching the sampling gate.
    public void recordSamplingCheck(EvriVel.HotspotProfiler.ObservedThreadRole role) {
        PipelineTrace t = pipeline.get(role);
        // mark raises the counter and stamps the matching last-seen epoch time, so each
        // count/timestamp pair must be passed together.
        if (t != null) t.mark(t.samplingCheckCount, t.lastSamplingCheckEpochMs);
    }

    // Counter: 'Rejected by sampling interval'.
    public void recordRejectedInterval(EvriVel.HotspotProfiler.ObservedThreadRole role) {
        PipelineTrace t = pipeline.get(role);
        if (t != null) t.rejectedByIntervalCount.incrementAndGet();
    }

    // Counter: 'Rejected by other sampling gates'.
    public void recordRejectedOtherGate(EvriVel.HotspotProfiler.ObservedThreadRole role) {
        PipelineTrace t = pipeline.get(role);
        if (t != null) t.rejectedOtherGateCount.incrementAndGet();
    }

    // Counter: per-gate rejections of the sampling check (CLIENT_INACTIVE/NO_WORLD/PAUSED/DISPATCH_*/FRAME_GUARD).
    public void recordPipelineGate(EvriVel.HotspotProfiler.ObservedThreadRole role, PipelineGate gate) {
        PipelineTrace t = pipeline.get(role);
        if (t != null && gate != null) t.gate(gate);
    }

    // Counter: 'Rejected by missing thread id'.
    public void recordRejectedNoThreadId(EvriVel.HotspotProfiler.ObservedThreadRole role) {
        PipelineTrace t = pipeline.get(role);
        if (t != null) t.rejectedNoThreadIdCount.incrementAndGet();
    }

    // Counter: 'Sampler enqueue/submit attempts'.
    public void recordEnqueueAttempt(EvriVel.HotspotProfiler.ObservedThreadRole role) {
        PipelineTrace t = pipeline.get(role);
        if (t != null) t.mark(t.enqueueAttemptCount, t.lastEnqueueAttemptEpochMs);
    }

    // Counter: 'Sampler tasks accepted'.
    public void recordEnqueueAccepted(EvriVel.HotspotProfiler.ObservedThreadRole role) {
        PipelineTrace t = pipeline.get(role);
        if (t != null) t.mark(t.enqueueAcceptedCount, t.lastEnqueueAcceptedEpochMs);
    }

    // Counter: 'Sampler tasks executed'.
    public void recordSampleExecuted(EvriVel.HotspotProfiler.ObservedThreadRole role) {
        PipelineTrace t = pipeline.get(role);
        if (t != null) t.mark(t.sampleExecutedCount, t.lastSampleExecutedEpochMs);
    }

    // Counter: 'Sampler tasks with ThreadInfo found/missing'.
    public void recordThreadInfoFound(EvriVel.HotspotProfiler.ObservedThreadRole role, boolean found) {
        PipelineTrace t = pipeline.get(role);
        if (t != null) t.threadInfo(found);
    }

    // Counter: 'External frame found in sampler task'.
    public void recordExternalFrameFound(EvriVel.HotspotProfiler.ObservedThreadRole role) {
        PipelineTrace t = pipeline.get(role);
        if (t != null) t.externalFrameFoundCount.incrementAndGet();
    }

    public void recordIdentityResult(EvriVel.HotspotProfiler.ObservedThreadRole role, boolean resolved) {
        PipelineTrace t = pipeline.get(role);
        // Every identity resolution lands in exactly one of the two counters, so their sum gives
        // the number of resolution attempts.
        if (t != null) {
            (resolved ? t.identityResolvedCount : t.identityUnknownCount).incrementAndGet();
        }
    }

    public void recordAccepted(EvriVel.HotspotProfiler.ObservedThreadRole role) {
        PipelineTrace t = pipeline.get(role);
        // recordedSampleCount is reported as samplesTotal in the live snapshot, separately from
        // the sample counts kept in windows.
        if (t != null) t.mark(t.recordedSampleCount, t.lastRecordedSampleEpochMs);
    }

    /**
     * Chooses the delay before the next sample of a role and stores the chosen mode. Demand asks
     * for NORMAL and a burst request asks for BURST; sufficient evidence and high overhead
     * downgrade BURST to NORMAL, and an emergency forces LOW. A role without state gets the LOW
     * interval and nothing changes.
     */
    public synchronized long samplingIntervalNs(EvriVel.HotspotProfiler.ObservedThreadRole role, long nowNs,
                                                boolean demand, boolean burstRequested, double tightness01,
                                                double regulation01, long schedulerQueued,
                                                double observationP99Ns) {
        RoleState state = roles.get(role);
        if (state == null) return LOW_INTERVAL_NS;
        // Rotating first makes the evidence check below count the current slot, and it drops
        // windows that have aged out.
        rotate(state, nowNs);
        SamplingController controller = state.sampling;
        controller.refill(nowNs);
        boolean evidenceEnough = evidenceSufficient(state);
        boolean overheadHigh = observationP99Ns > 2_000_000d;
        // The P99 input is in nanoseconds, so the thresholds are 2 ms for high overhead and 8 ms
        // for an emergency; a backlog of 96 or more queued tasks at tightness 0.90 or higher also
        // counts as an emergency.
        boolean emergency = observationP99Ns > 8_000_000d || (schedulerQueued >= 96L && tightness01 >= 0.90d);

        // Later steps override earlier ones, so the emergency check at the end wins over every
        // request, plain demand included.
        SamplingMode requested = burstRequested ? SamplingMode.BURST : demand ? SamplingMode.NORMAL : SamplingMode.LOW;
        if (evidenceEnough && requested == SamplingMode.BURST) requested = SamplingMode.NORMAL;
        if (overheadHigh && requested == SamplingMode.BURST) requested = SamplingMode.NORMAL;
        if (emergency) requested = SamplingMode.LOW;

        // burstStartNs of zero means no burst is running; any non-burst decision clears it, so the
        // 8-second limit measures an unbroken run of BURST decisions.
        if (requested == SamplingMode.BURST) {
            if (controller.burstStartNs == 0L) controller.burstStartNs = nowNs;
            boolean expired = nowNs - controller.burstStartNs >= MAX_CONTINUOUS_BURST_NS;
            // When the tokens are used up or the run has lasted 8 seconds, the request falls to
            // NORMAL and the timer is cleared.
            if (expired || controller.burstTokens <= 0) {
                requested = SamplingMode.NORMAL;
                controller.burstStartNs = 0L;
            }
        } else {
            controller.burstStartNs = 0L;
        }

        // The stored mode decides whether onSampleScheduled spends a token, and it is the
        // samplingMode shown in JSON.
        controller.mode = requested;
        if (requested == SamplingMode.BURST) return BURST_INTERVAL_NS;
        if (requested == SamplingMode.NORMAL) {
            // Example: NORMAL with regulation 0.5 gives slowdown 1 + 0.35 * 0.5 = 1.175, so 750 ms
            // * 1.175 = 881.25 ms (881,250,000 ns).
            double slowdown = 1.0d + 0.35d * clamp01(regulation01);
            return (long) (NORMAL_INTERVAL_NS * slowdown);
        }
        // LOW stretches by up to 50%: regulation 1.0 gives 2 s * 1.5 = 3 s. Regulation outside
        // 0..1, or NaN, is clamped.
        double slowdown = 1.0d + 0.50d * clamp01(regulation01);
        return (long) (LOW_INTERVAL_NS * slowdown);
    }

    /**
     * Tokens are spent here, when a sample is actually scheduled, and not when the interval is
     * chosen. The refill runs first so tokens earned since the last call count before one is
     * spent, and the count never goes below zero.
     */
    public synchronized void onSampleScheduled(EvriVel.HotspotProfiler.ObservedThreadRole role, long nowNs) {
        RoleState state = roles.get(role);
        if (state == null) return;
        costs.samplerExecuted.incrementAndGet();
        state.sampling.refill(nowNs);
        if (state.sampling.mode == SamplingMode.BURST && state.sampling.burstTokens > 0) {
            state.sampling.burstTokens--;
        }
    }

    public void recordSamplerDrop() {
        costs.samplerDropped.incrementAndGet();
    }

    public void recordSamplerQueueDepth(long depth) {
        // A negative depth is recorded as 0; the maximum is kept for the whole session with an
        // atomic accumulate.
        long bounded = Math.max(0L, depth);
        costs.samplerCurrentQueueDepth.set(bounded);
        costs.samplerMaxQueueDepth.accumulateAndGet(bounded, Math::max);
    }

    public void recordSamplerShutdown() {
        // The shutdown flag stays at 1 until initSession resets it, and the current depth is
        // zeroed because nothing will drain further.
        costs.samplerShutdownRequested.set(1L);
        costs.samplerCurrentQueueDepth.set(0L);
    }

    /**
     * The three phases are timed by the caller; CostMetric ignores zero or negative durations, so
     * phases that were skipped do not lower the mean.
     */
    public void recordGroupResolutionCosts(long inclusiveFrameResolutionNs,
                                           long inclusiveOwnershipResolveNs,
                                           long groupClassificationNs) {
        costs.inclusiveFrameResolution.add(inclusiveFrameResolutionNs);
        costs.inclusiveOwnershipResolve.add(inclusiveOwnershipResolveNs);
        costs.groupClassification.add(groupClassificationNs);
    }

    public void recordSample(long nowNs, EvriVel.HotspotProfiler.ObservedThreadRole role,
                             TargetIdentity identity, ThreadInfo threadInfo, ThreadMXBean bean,
                             TargetOwnershipResolver resolver, long threadSampleCostNs,
                             long ownershipCostNs) {
        // Convenience overload for samples with no attribution groups; it passes an empty list, so
        // recordGroups does nothing.
        recordSample(nowNs, role, identity, List.of(), threadInfo, bean, resolver, threadSampleCostNs, ownershipCostNs);
    }

    public void recordSample(long nowNs, EvriVel.HotspotProfiler.ObservedThreadRole role,
                             TargetIdentity identity, List<AttributionGroup> attributionGroups,
                             ThreadInfo threadInfo, ThreadMXBean bean,
                             TargetOwnershipResolver resolver, long threadSampleCostNs,
                             long ownershipCostNs) {
        recordSample(nowNs, role, identity, attributionGroups, null, threadInfo, bean, resolver, threadSampleCostNs, ownershipCostNs);
    }

    /**
     * Records one sample in four stages: costs and the global sensor outside the monitor, a brief
     * lock to read the main thread ids, a lock-owner inspection outside the monitor because MXBean
     * calls can be slow, and then all window and session updates in one synchronized block.
     */
    public void recordSample(long nowNs, EvriVel.HotspotProfiler.ObservedThreadRole role,
                             TargetIdentity identity, List<AttributionGroup> attributionGroups,
                             StackTraceEvidence stackEvidence,
                             ThreadInfo threadInfo, ThreadMXBean bean,
                             TargetOwnershipResolver resolver, long threadSampleCostNs,
                             long ownershipCostNs) {
        // These caller-supplied costs are added before the role check, so even a sample whose role
        // has no state still counts toward them.
        costs.threadSample.add(threadSampleCostNs);
        costs.ownershipResolve.add(ownershipCostNs);
        long globalStart = System.nanoTime();
        long clientId;
        long serverId;
        // The monitor is held only to copy the two thread ids, so the MXBean work below does not
        // block threads reading diagnoses.
        synchronized (this) {
            clientId = roles.get(EvriVel.HotspotProfiler.ObservedThreadRole.CLIENT_MAIN).threadId;
            serverId = roles.get(EvriVel.HotspotProfiler.ObservedThreadRole.SERVER_MAIN).threadId;
        }
        // GlobalSensors rate-limits itself to one reading every 250 ms, so most calls return at
        // once; its cost is still recorded each time.
        globalSensors.sample(nowNs, bean, clientId, serverId);
        costs.globalSensors.add(System.nanoTime() - globalStart);
        // ioWait needs lockWait as well, so every IO wait is also a lock wait, and the IO and
        // RESOURCE subsystems of the sampled identity are the only thing that tells the two apart.
        boolean runnable = threadInfo != null && threadInfo.getThreadState() == Thread.State.RUNNABLE;
        boolean lockWait = isLockWait(threadInfo);
        boolean ioWait = lockWait && identity != null && (identity.subsystem() == TargetIdentity.Subsystem.IO
                || identity.subsystem() == TargetIdentity.Subsystem.RESOURCE);
        TargetIdentity ownerIdentity = null;
        // getLockOwnerId returns -1 when the lock has no owner, so only an owned lock is
        // inspected. Up to 8 frames of the owner thread are fetched and the first frame outside
        // org.evrivel. is resolved to an identity.
        if (lockWait && threadInfo != null && threadInfo.getLockOwnerId() > 0L && bean != null && resolver != null) {
            long lockStart = System.nanoTime();
            try {
                ThreadInfo owner = bean.getThreadInfo(threadInfo.getLockOwnerId(), 8);
                StackTraceElement ownerFrame = pickExternalFrame(owner == null ? null : owner.getStackTrace());
                if (ownerFrame != null) ownerIdentity = resolver.resolve(ownerFrame);
            } catch (Throwable ignored) {
                ownerIdentity = null;
            } finally {
                costs.lockInspection.add(System.nanoTime() - lockStart);
            }
        }
        long updateStart = System.nanoTime();
        synchronized (this) {
            RoleState state = roles.get(role);
            // A null role returns here, inside the lock, and skips the windowUpdate cost below.
            if (state == null) return;
            rotate(state, nowNs);
            ActiveWindow window = state.active;
            // Every sample, with or without an identity, adds to the window total, so all shares
            // are fractions of all valid samples of that role.
            window.totalValidSamples++;
            if (identity == null) {
                window.noTargetSamples++;
            } else {
                String key = identity.stableKey();
                SessionTarget session = state.identities.get(key);
                // At the session cap a new key gets no session, yet it can still be counted in the
                // window below; it just never shows up in diagnoses.
                if (session == null && state.identities.size() < SESSION_IDENTITY_CAP) {
                    session = new SessionTarget(identity, System.currentTimeMillis());
                    state.identities.put(key, session);
                }
                if (session != null) {
                    // The stored identity is replaced when the new one has equal or higher
                    // ownership confidence, so on a tie the newest wins.
                    if (identity.ownershipConfidence01() >= session.identity.ownershipConfidence01()) {
                        session.identity = identity;
                    }
                    session.samples++;
                    session.lastObservedEpochMs = System.currentTimeMillis();
                    if (ownerIdentity != null) session.lastObservedOwner = ownerIdentity;
                }
                WindowCounts counts = window.targets.get(key);
                // Past 64 distinct keys in the active window, extra keys only add to tailSamples
                // and get no runnable or wait split.
                if (counts == null && window.targets.size() < ACTIVE_TARGET_CAP) {
                    counts = new WindowCounts();
                    window.targets.put(key, counts);
                }
                if (counts != null) {
                    counts.add(runnable, lockWait, ioWait);
                } else {
                    window.tailSamples++;
                }
            }
            long groupUpdateStart = System.nanoTime();
            // Groups are recorded even when identity is null, so group presence can exist for
            // samples that had no target.
            recordGroups(state, window, attributionGroups, stackEvidence, runnable, lockWait, ioWait);
            costs.groupWindowUpdate.add(System.nanoTime() - groupUpdateStart);
        }
        costs.windowUpdate.add(System.nanoTime() - updateStart);
    }

    /**
     * Updates session presence, window counts and stack evidence for each distinct group in one
     * sample, using the same state flags as the target update. One sample may belong to several
     * groups, so presence shares across groups can sum to more than 1.
     */
    private void recordGroups(RoleState state, ActiveWindow window, List<AttributionGroup> groups,
                              StackTraceEvidence stackEvidence, boolean runnable, boolean lockWait,
                              boolean ioWait) {
        if (groups == null || groups.isEmpty()) return;
        // Deduplicates by stableKey while keeping list order and the first object seen, so a group
        // listed twice counts once for this sample; null entries are skipped.
        LinkedHashMap<String, AttributionGroup> unique = new LinkedHashMap<>();
        for (AttributionGroup group : groups) {
            if (group != null) unique.putIfAbsent(group.stableKey(), group);
        }
        long epochMs = System.currentTimeMillis();
        for (AttributionGroup group : unique.values()) {
            String key = group.stableKey();
            SessionGroup session = state.groups.get(key);
            // At 128 session groups new keys get no session and are left out of group diagnoses,
            // but window counts still take them up to the window cap.
            if (session == null && state.groups.size() < SESSION_GROUP_CAP) {
                session = new SessionGroup(group, epochMs);
                state.groups.put(key, session);
            }
            if (session != null) {
                session.presences++;
                session.lastObservedEpochMs = epochMs;
            }
            WindowCounts counts = window.groups.get(key);
            if (counts == null && window.groups.size() < ACTIVE_GROUP_CAP) {
                counts = new WindowCounts();
                window.groups.put(key, counts);
            }
            if (counts != null) {
                counts.add(runnable, lockWait, ioWait);
            } else {
                // A group that finds no room among the 32 per-window entries only adds to
                // groupTailPresences.
                window.groupTailPresences++;
            }
            // Every group in the sample receives the same evidence object; evidence with no frames
            // is not stored.
            if (stackEvidence != null && !stackEvidence.frames().isEmpty()) {
                recordStackEvidence(state, key, stackEvidence);
            }
        }
    }

    /**
     * Keeps the last four evidence samples per group and evidence for at most 32 groups in total.
     */
    private void recordStackEvidence(RoleState state, String groupKey, StackTraceEvidence evidence) {
        // Removing the key and putting it back moves it to the end of the LinkedHashMap, so the
        // first key is always the group updated least recently, and that is the one evicted when a
        // new group arrives at the cap.
        ArrayDeque<StackTraceEvidence> samples = state.stackEvidence.remove(groupKey);
        if (samples == null) {
            if (state.stackEvidence.size() >= STACK_EVIDENCE_GROUP_CAP) {
                var iterator = state.stackEvidence.keySet().iterator();
                String oldest = iterator.next();
                state.stackEvidence.remove(oldest);
            }
            samples = new ArrayDeque<>();
        }
        samples.addLast(evidence);
        while (samples.size() > STACK_EVIDENCE_PER_GROUP_CAP) samples.removeFirst();
        state.stackEvidence.put(groupKey, samples);
    }

    public synchronized GlobalPressureSnapshot globalSnapshot(long nowNs) {
        // Rotating every role means a role with no recent samples still shows empty windows for
        // the elapsed time, so its lock fraction decays toward zero.
        rotateAll(nowNs);
        return globalSnapshotReadOnly();
    }

    private GlobalPressureSnapshot globalSnapshotReadOnly() {
        // The lock-wait signals come from this object's role windows, not from GlobalSensors,
        // which only merges them into its copy.
        double clientLock = roleLockFraction(roles.get(EvriVel.HotspotProfiler.ObservedThreadRole.CLIENT_MAIN));
        double serverLock = roleLockFraction(roles.get(EvriVel.HotspotProfiler.ObservedThreadRole.SERVER_MAIN));
        return globalSensors.snapshot(clientLock, serverLock);
    }

    public synchronized List<TargetDiagnosisSnapshot> diagnoses(EvriVel.HotspotProfiler.ObservedThreadRole role,
                                                                 long nowNs) {
        RoleState state = roles.get(role);
        if (state == null) return List.of();
        rotate(state, nowNs);
        long start = System.nanoTime();
        // globalSnapshot rotates all roles again; the call re-enters this object's monitor, which
        // Java allows, and the measured cost covers the snapshot as well as the diagnosis.
        GlobalPressureSnapshot global = globalSnapshot(nowNs);
        List<TargetDiagnosisSnapshot> out = diagnosesReadOnly(role, state, global);
        costs.targetDiagnosis.add(System.nanoTime() - start);
        return out;
    }

    private List<TargetDiagnosisSnapshot> diagnosesReadOnly(
            EvriVel.HotspotProfiler.ObservedThreadRole role, RoleState state,
            GlobalPressureSnapshot global) {
        ArrayList<TargetDiagnosisSnapshot> out = new ArrayList<>();
        // Only keys with a session are considered, and a key with no samples in the retained
        // windows is skipped, so targets last seen more than 32 seconds ago drop out even though
        // their sessions remain.
        for (Map.Entry<String, SessionTarget> entry : state.identities.entrySet()) {
            Metrics metrics = metrics(state, entry.getKey());
            if (metrics.samples <= 0) continue;
            TargetDiagnosisSnapshot snapshot = diagnose(role, entry.getValue(), metrics, global);
            out.add(snapshot);
        }
        // Ranked by the recency-weighted share, then by total retained samples; only the top 32
        // are returned.
        out.sort(Comparator.comparingDouble(TargetDiagnosisSnapshot::recentShare).reversed()
                .thenComparing(Comparator.comparingLong(TargetDiagnosisSnapshot::sampleCount).reversed()));
        if (out.size() > 32) out.subList(32, out.size()).clear();
        return out;
    }

    public synchronized List<GroupDiagnosisSnapshot> groupDiagnoses(
            EvriVel.HotspotProfiler.ObservedThreadRole role,
            long nowNs) {
        RoleState state = roles.get(role);
        if (state == null) return List.of();
        rotate(state, nowNs);
        long start = System.nanoTime();
        GlobalPressureSnapshot global = globalSnapshot(nowNs);
        List<GroupDiagnosisSnapshot> out = groupDiagnosesReadOnly(role, state, global);
        costs.groupDiagnosis.add(System.nanoTime() - start);
        return out;
    }

    private List<GroupDiagnosisSnapshot> groupDiagnosesReadOnly(
            EvriVel.HotspotProfiler.ObservedThreadRole role,
            RoleState state, GlobalPressureSnapshot global) {
        ArrayList<GroupDiagnosisSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, SessionGroup> entry : state.groups.entrySet()) {
            // The same metrics code reads the window group maps here; each count is the number of
            // samples in which the group was present.
            Metrics metrics = metrics(state, entry.getKey(), true);
            if (metrics.samples <= 0) continue;
            out.add(diagnoseGroup(role, entry.getValue(), metrics, global));
        }
        out.sort(Comparator.comparingDouble(GroupDiagnosisSnapshot::recentPresenceShare).reversed()
                .thenComparing(Comparator.comparingLong(GroupDiagnosisSnapshot::presenceCount).reversed()));
        if (out.size() > 32) out.subList(32, out.size()).clear();
        return out;
    }

    public synchronized JsonObject toJson(long nowNs) {
        // Rotation happens first, so every role's windows end at the current slot before anything
        // is read.
        rotateAll(nowNs);
        GlobalPressureSnapshot global = globalSnapshot(nowNs);
        JsonObject out = new JsonObject();
        out.addProperty("version", 1);
        out.addProperty("sessionLocal", true);
        out.addProperty("windowDurationMs", WINDOW_NS / 1_000_000L);
        out.addProperty("windowCount", WINDOW_COUNT);
        out.addProperty("activeTargetCapPerRole", ACTIVE_TARGET_CAP);
        out.addProperty("closedTargetCapPerRole", CLOSED_TARGET_CAP);
        out.addProperty("activeGroupCapPerRole", ACTIVE_GROUP_CAP);
        out.addProperty("closedGroupCapPerRole", CLOSED_GROUP_CAP);
        out.addProperty("stackEvidenceGroupCapPerRole", STACK_EVIDENCE_GROUP_CAP);
        out.addProperty("stackEvidenceSamplesPerGroupCap", STACK_EVIDENCE_PER_GROUP_CAP);
        out.add("globalPressure", global.toJson());
        JsonArray roleArray = new JsonArray();
        for (EvriVel.HotspotProfiler.ObservedThreadRole role : EvriVel.HotspotProfiler.ObservedThreadRole.values()) {
            RoleState state = roles.get(role);
            JsonObject roleJson = new JsonObject();
            roleJson.addProperty("threadRole", role.name());
            roleJson.addProperty("samplingMode", state.sampling.mode.name());
            roleJson.addProperty("burstTokens", state.sampling.burstTokens);
            roleJson.addProperty("threadCpuTimeAvailable", globalSensors.cpuAvailable);
            roleJson.add("windows", windowsJson(state, nowNs, false));
            JsonArray targets = new JsonArray();
            // diagnoses rotates again and adds one targetDiagnosis cost entry per role, so
            // exporting JSON also shows up in the overhead numbers.
            for (TargetDiagnosisSnapshot diagnosis : diagnoses(role, nowNs)) targets.add(diagnosis.toJson());
            roleJson.add("targets", targets);
            roleJson.add("groups", groupsJson(role, state, global));
            roleArray.add(roleJson);
        }
        out.add("roles", roleArray);
        JsonObject pipelineJson = new JsonObject();
        pipelineJson.add("client", pipeline.get(EvriVel.HotspotProfiler.ObservedThreadRole.CLIENT_MAIN).toJson());
        pipelineJson.add("server", pipeline.get(EvriVel.HotspotProfiler.ObservedThreadRole.SERVER_MAIN).toJson());
        out.add("pipeline", pipelineJson);
        out.add("overhead", costs.toJson());
        return out;
    }

    /**
     * Builds the same kind of report without rotating or recording costs: windows appear as of the
     * last rotation, so a role with no recent samples can show a stale active window, and
     * currentWindowAgeMs can exceed the window length.
     */
    public synchronized JsonObject liveSnapshotJson(long nowNs, long capturedAtEpochMs) {
        // No rotation happens here, unlike globalSnapshot, which keeps this export from changing
        // any window state.
        GlobalPressureSnapshot global = globalSnapshotReadOnly();
        JsonObject out = new JsonObject();
        out.addProperty("version", 1);
        out.addProperty("kind", "LIVE_DIAGNOSTIC_SNAPSHOT");
        out.addProperty("sessionLocal", true);
        out.addProperty("readOnly", true);
        out.addProperty("capturedAtEpochMs", capturedAtEpochMs);
        out.addProperty("capturedAtNanoTime", nowNs);
        out.addProperty("windowDurationMs", WINDOW_NS / 1_000_000L);
        out.addProperty("windowCount", WINDOW_COUNT);
        out.addProperty("activeTargetCapPerRole", ACTIVE_TARGET_CAP);
        out.addProperty("closedTargetCapPerRole", CLOSED_TARGET_CAP);
        out.addProperty("activeGroupCapPerRole", ACTIVE_GROUP_CAP);
        out.addProperty("closedGroupCapPerRole", CLOSED_GROUP_CAP);
        out.addProperty("stackEvidenceGroupCapPerRole", STACK_EVIDENCE_GROUP_CAP);
        out.addProperty("stackEvidenceSamplesPerGroupCap", STACK_EVIDENCE_PER_GROUP_CAP);
        out.add("globalPressure", global.toJson());
        out.add("globalPressureHistory", globalSensors.historyJson());
        JsonArray roleArray = new JsonArray();
        for (EvriVel.HotspotProfiler.ObservedThreadRole role : EvriVel.HotspotProfiler.ObservedThreadRole.values()) {
            RoleState state = roles.get(role);
            PipelineTrace trace = pipeline.get(role);
            JsonObject roleJson = new JsonObject();
            roleJson.addProperty("threadRole", role.name());
            roleJson.addProperty("capturedAtEpochMs", capturedAtEpochMs);
            roleJson.addProperty("samplingMode", state.sampling.mode.name());
            roleJson.addProperty("burstTokens", state.sampling.burstTokens);
            roleJson.addProperty("threadCpuTimeAvailable", globalSensors.cpuAvailable);
            roleJson.addProperty("samplesTotal", trace.recordedSampleCount.get());
            // The retained count adds the active window to the kept closed windows, which is the
            // denominator that the diagnoses actually use.
            roleJson.addProperty("retainedWindowSamples", retainedSamples(state));
            roleJson.addProperty("activeWindowSamples", state.active == null ? 0L : state.active.totalValidSamples);
            roleJson.addProperty("currentWindowAgeMs", activeWindowAgeMs(state, nowNs));
            roleJson.add("roleCpu", roleCpuSignal(global, role));
            roleJson.add("windows", windowsJson(state, nowNs, true));
            roleJson.add("activeWindow", activeWindowJson(state, nowNs));

            JsonArray targets = new JsonArray();
            // The read-only variants are used so that diagnosis costs are not recorded and nothing
            // rotates.
            for (TargetDiagnosisSnapshot diagnosis : diagnosesReadOnly(role, state, global)) targets.add(diagnosis.toJson());
            roleJson.add("targets", targets);
            roleJson.addProperty("stackEvidenceGroupCount", state.stackEvidence.size());
            roleJson.add("groups", groupsJson(role, state, global));
            roleArray.add(roleJson);
        }
        out.add("roles", roleArray);
        JsonObject pipelineJson = new JsonObject();
        pipelineJson.add("client", pipeline.get(EvriVel.HotspotProfiler.ObservedThreadRole.CLIENT_MAIN).toJson());
        pipelineJson.add("server", pipeline.get(EvriVel.HotspotProfiler.ObservedThreadRole.SERVER_MAIN).toJson());
        out.add("pipeline", pipelineJson);
        out.add("overhead", costs.toJson());
        return out;
    }

    /**
     * Appends the stored stack evidence to each group diagnosis; a group whose evidence was
     * evicted, or never had frames, gets an empty array.
     */
    private JsonArray groupsJson(EvriVel.HotspotProfiler.ObservedThreadRole role, RoleState state,
                                 GlobalPressureSnapshot global) {
        JsonArray out = new JsonArray();
        for (GroupDiagnosisSnapshot diagnosis : groupDiagnosesReadOnly(role, state, global)) {
            JsonObject groupJson = diagnosis.toJson();
            JsonArray evidenceJson = new JsonArray();
            AttributionGroup group = diagnosis.group();
            ArrayDeque<StackTraceEvidence> evidence = group == null ? null : state.stackEvidence.get(group.stableKey());
            if (evidence != null) {
                for (StackTraceEvidence sample : evidence) evidenceJson.add(sample.toJson());
            }
            groupJson.add("representativeStackEvidence", evidenceJson);
            out.add(groupJson);
        }
        return out;
    }

    private JsonObject roleCpuSignal(GlobalPressureSnapshot global,
                                     EvriVel.HotspotProfiler.ObservedThreadRole role) {
        // Any role other than CLIENT_MAIN is mapped to the server CPU signal; a missing signal
        // becomes an empty object.
        GlobalPressureSnapshot.SignalKind kind = role == EvriVel.HotspotProfiler.ObservedThreadRole.CLIENT_MAIN
                ? GlobalPressureSnapshot.SignalKind.CLIENT_CPU : GlobalPressureSnapshot.SignalKind.SERVER_CPU;
        GlobalPressureSnapshot.Signal signal = global.signal(kind);
        return signal == null ? new JsonObject() : signal.toJson(kind);
    }

    private long retainedSamples(RoleState state) {
        // Active plus closed windows, which can be up to 8 slots of samples.
        long total = state.active == null ? 0L : state.active.totalValidSamples;
        for (ClosedWindow window : state.closed) total += window.totalValidSamples;
        return total;
    }

    private long activeWindowAgeMs(RoleState state, long nowNs) {
        if (state.active == null) return 0L;
        // Window start is slot * WINDOW_NS in the same nanoTime base as nowNs. Example: slot 5
        // starts at 20 s, so at nowNs 21.5 s the age is 1500 ms.
        long startNs = state.active.slot * WINDOW_NS;
        return Math.max(0L, nowNs - startNs) / 1_000_000L;
    }

    private JsonObject activeWindowJson(RoleState state, long nowNs) {
        if (state.active == null) {
            // A throwaway empty window for the current slot, used only for JSON; it is not stored.
            ActiveWindow empty = new ActiveWindow(Math.max(0L, nowNs / WINDOW_NS));
            return windowJson(close(empty), nowNs, true);
        }
        return windowJson(close(state.active), nowNs, true);
    }

    private JsonArray windowsJson(RoleState state, long nowNs, boolean markActive) {
        JsonArray out = new JsonArray();
        // The list holds a closed copy of the active window, so it is matched back by slot to flag
        // it as active.
        ArrayList<ClosedWindow> windows = windowsIncludingActive(state);
        for (ClosedWindow window : windows) {
            boolean active = markActive && state.active != null && window.slot == state.active.slot;
            out.add(windowJson(window, nowNs, active));
        }
        return out;
    }

    /**
     * Writes one window; only the active window gets a non-zero age. A copied active window lists
     * only its top 16 targets and groups, because close trims them.
     */
    private JsonObject windowJson(ClosedWindow window, long nowNs, boolean active) {
        JsonObject w = new JsonObject();
        long startNs = window.slot * WINDOW_NS;
        w.addProperty("slot", window.slot);
        w.addProperty("active", active);
        w.addProperty("windowStartNs", startNs);
        w.addProperty("windowEndNs", startNs + WINDOW_NS);
        w.addProperty("ageMs", active ? Math.max(0L, nowNs - startNs) / 1_000_000L : 0L);
        w.addProperty("totalValidSamples", window.totalValidSamples);
        w.addProperty("noTargetSamples", window.noTargetSamples);
        w.addProperty("tailSamples", window.tailSamples);
        w.addProperty("groupTailPresences", window.groupTailPresences);
        JsonArray top = new JsonArray();
        for (Map.Entry<String, WindowCounts> e : window.targets.entrySet()) {
            JsonObject t = new JsonObject();
            t.addProperty("stableKey", e.getKey());
            t.addProperty("samples", e.getValue().samples);
            // Shares divide by the window's total valid samples, so they include samples with no
            // target and tail samples in the denominator.
            t.addProperty("share", share(e.getValue().samples, window.totalValidSamples));
            t.addProperty("runnableSamples", e.getValue().runnable);
            t.addProperty("lockWaitSamples", e.getValue().lockWait);
            t.addProperty("ioWaitSamples", e.getValue().ioWait);
            top.add(t);
        }
        w.add("topTargets", top);
        JsonArray topGroups = new JsonArray();
        for (Map.Entry<String, WindowCounts> e : window.groups.entrySet()) {
            JsonObject g = new JsonObject();
            g.addProperty("stableKey", e.getKey());
            g.addProperty("presenceCount", e.getValue().samples);
            // Presence shares of different groups are not exclusive and can add up to more than 1
            // in one window.
            g.addProperty("presenceShare", share(e.getValue().samples, window.totalValidSamples));
            g.addProperty("runnablePresences", e.getValue().runnable);
            g.addProperty("lockWaitPresences", e.getValue().lockWait);
            g.addProperty("ioWaitPresences", e.getValue().ioWait);
            topGroups.add(g);
        }
        w.add("topGroups", topGroups);
        return w;
    }

    /**
     * Decides the diagnosis kind from three independent local tests, then scores confidence as a
     * product of sample count, window spread, share, state fraction, CPU signal and ownership
     * factors.
     */
    private TargetDiagnosisSnapshot diagnose(EvriVel.HotspotProfiler.ObservedThreadRole role,
                                             SessionTarget session, Metrics metrics, GlobalPressureSnapshot global) {
        GlobalPressureSnapshot.Signal cpu = global.signal(role == EvriVel.HotspotProfiler.ObservedThreadRole.CLIENT_MAIN
                ? GlobalPressureSnapshot.SignalKind.CLIENT_CPU : GlobalPressureSnapshot.SignalKind.SERVER_CPU);
        // CPU compute needs all of the following: the identity not excluded by
        // AttributionGroupResolver, an available role CPU signal with utilization of at least
        // 0.30, a recent share of at least 10%, at least 70% runnable samples, at least 4 samples
        // and presence in 2 or more windows.
        boolean cpuLocal = !AttributionGroupResolver.excludesCpuCompute(session.identity) && cpu != null && cpu.available()
                && cpu.value() >= 0.30d
                && metrics.recentShare >= SHARE_DIAGNOSIS
                && metrics.runnableFraction >= RUNNABLE_CPU_FRACTION
                && metrics.samples >= MIN_DIAGNOSIS_SAMPLES
                && metrics.presentWindows >= MIN_DIAGNOSIS_WINDOWS;
        // Lock waits exclude IO waits, because every IO wait is also counted as a lock wait.
        // Example: 10 samples, lockWait 5, ioWait 1 gives 4 non-IO waits, and 4/10 = 0.40 meets
        // the threshold.
        boolean lockLocal = metrics.lockWait - metrics.ioWait >= 2
                && share(metrics.lockWait - metrics.ioWait, metrics.samples) >= LOCK_WAIT_FRACTION
                && metrics.presentWindows >= MIN_DIAGNOSIS_WINDOWS;
        boolean ioLocal = metrics.ioWait >= 2
                && metrics.ioWaitFraction >= LOCK_WAIT_FRACTION
                && metrics.presentWindows >= MIN_DIAGNOSIS_WINDOWS;
        TargetDiagnosisSnapshot.DiagnosisKind kind = TargetDiagnosisSnapshot.DiagnosisKind.UNKNOWN;
        // Two or more local tests give MIXED; with exactly one, the chain below picks that kind;
        // with none the kind stays UNKNOWN and confidence stays 0.
        int localKinds = (cpuLocal ? 1 : 0) + (lockLocal ? 1 : 0) + (ioLocal ? 1 : 0);
        if (localKinds >= 2) kind = TargetDiagnosisSnapshot.DiagnosisKind.MIXED;
        else if (lockLocal) kind = TargetDiagnosisSnapshot.DiagnosisKind.LOCK_WAIT;
        else if (ioLocal) kind = TargetDiagnosisSnapshot.DiagnosisKind.IO_WAIT;
        else if (cpuLocal) kind = TargetDiagnosisSnapshot.DiagnosisKind.CPU_COMPUTE;

        double confidence = 0.0d;
        if (kind != TargetDiagnosisSnapshot.DiagnosisKind.UNKNOWN) {
            // Example: 16 samples, 4 windows, recent share 0.25, runnable 0.9, CPU utilization
            // 0.85, ownership 1.0 for CPU_COMPUTE give sample 1 - e^-2 ≈ 0.865, window 1, share
            // term 1, state term 0.45 + 0.55 * 0.9 = 0.945, signal term 1 and ownership 1, so
            // confidence ≈ 0.817.
            double sampleFactor = 1.0d - Math.exp(-metrics.samples / 8.0d);
            double windowFactor = clamp01(metrics.presentWindows / 4.0d);
            double shareFactor = clamp01(metrics.recentShare / 0.25d);
            // Ownership confidence can only scale the result between 0.70 and 1.00, so a poorly
            // owned target is damped but never zeroed.
            double ownershipFactor = 0.70d + 0.30d * clamp01(session.identity.ownershipConfidence01());
            double stateFactor = kind == TargetDiagnosisSnapshot.DiagnosisKind.LOCK_WAIT
                    || kind == TargetDiagnosisSnapshot.DiagnosisKind.IO_WAIT
                    ? Math.max(metrics.lockWaitFraction, metrics.ioWaitFraction) : metrics.runnableFraction;
            // When CPU is not one of the local findings, the state fraction stands in for the
            // signal and so counts twice. Utilization from 0.20 to 0.85 maps linearly onto 0 to 1.
            double signalFactor = cpuLocal ? clamp01((cpu.value() - 0.20d) / 0.65d) : stateFactor;
            confidence = clamp01(sampleFactor * windowFactor
                    * (0.35d + 0.65d * shareFactor)
                    * (0.45d + 0.55d * stateFactor)
                    * (0.55d + 0.45d * signalFactor) * ownershipFactor);
        }
        // Human-readable summary of the numbers behind the decision; round4 fixes four decimals in
        // a locale-independent format.
        String evidence = "samples=" + metrics.samples + ",windows=" + metrics.presentWindows
                + ",share=" + round4(metrics.recentShare) + ",runnable=" + round4(metrics.runnableFraction)
                + ",lockWait=" + round4(metrics.lockWaitFraction) + ",ioWait=" + round4(metrics.ioWaitFraction)
                + ",roleCpu=" + (cpu == null || !cpu.available() ? "unavailable" : round4(cpu.value()));
        if (session.lastObservedOwner != null) evidence += ",lastLockOwner=" + session.lastObservedOwner.stableKey();
        // Locality is TARGET_LOCAL whenever any kind was found, and NONE only for UNKNOWN.
        return new TargetDiagnosisSnapshot(session.identity, role.name(), metrics.samples, metrics.sampleShare,
                metrics.recentShare, metrics.runnableFraction, metrics.lockWaitFraction, metrics.ioWaitFraction,
                metrics.presentWindows, metrics.consecutiveWindows, trend(metrics.shares), kind, confidence,
                kind == TargetDiagnosisSnapshot.DiagnosisKind.UNKNOWN
                        ? TargetDiagnosisSnapshot.EvidenceLocality.NONE
                        : TargetDiagnosisSnapshot.EvidenceLocality.TARGET_LOCAL,
                session.firstObservedEpochMs, session.lastObservedEpochMs, evidence);
    }

    /**
     * Same thresholds and kind rules as diagnose, but applied to group presences: the CPU
     * exclusion comes from the group's own flag, there is no ownership factor, and no lock owner
     * is attached. The evidence notes when the CPU kind was excluded.
     */
    private GroupDiagnosisSnapshot diagnoseGroup(
            EvriVel.HotspotProfiler.ObservedThreadRole role,
            SessionGroup session, Metrics metrics, GlobalPressureSnapshot global) {
        GlobalPressureSnapshot.Signal cpu = global.signal(role == EvriVel.HotspotProfiler.ObservedThreadRole.CLIENT_MAIN
                ? GlobalPressureSnapshot.SignalKind.CLIENT_CPU : GlobalPressureSnapshot.SignalKind.SERVER_CPU);
        boolean cpuLocal = !session.group.excludesCpuComputeWithoutLocalEvidence() && cpu != null && cpu.available()
                && cpu.value() >= 0.30d
                && metrics.recentShare >= SHARE_DIAGNOSIS
                && metrics.runnableFraction >= RUNNABLE_CPU_FRACTION
                && metrics.samples >= MIN_DIAGNOSIS_SAMPLES
                && metrics.presentWindows >= MIN_DIAGNOSIS_WINDOWS;
        boolean lockLocal = metrics.lockWait - metrics.ioWait >= 2
                && share(metrics.lockWait - metrics.ioWait, metrics.samples) >= LOCK_WAIT_FRACTION
                && metrics.presentWindows >= MIN_DIAGNOSIS_WINDOWS;
        boolean ioLocal = metrics.ioWait >= 2
                && metrics.ioWaitFraction >= LOCK_WAIT_FRACTION
                && metrics.presentWindows >= MIN_DIAGNOSIS_WINDOWS;
        TargetDiagnosisSnapshot.DiagnosisKind kind = TargetDiagnosisSnapshot.DiagnosisKind.UNKNOWN;
        int localKinds = (cpuLocal ? 1 : 0) + (lockLocal ? 1 : 0) + (ioLocal ? 1 : 0);
        if (localKinds >= 2) kind = TargetDiagnosisSnapshot.DiagnosisKind.MIXED;
        else if (lockLocal) kind = TargetDiagnosisSnapshot.DiagnosisKind.LOCK_WAIT;
        else if (ioLocal) kind = TargetDiagnosisSnapshot.DiagnosisKind.IO_WAIT;
        else if (cpuLocal) kind = TargetDiagnosisSnapshot.DiagnosisKind.CPU_COMPUTE;
        double confidence = 0.0d;
        if (kind != TargetDiagnosisSnapshot.DiagnosisKind.UNKNOWN) {
            double sampleFactor = 1.0d - Math.exp(-metrics.samples / 8.0d);
            double windowFactor = clamp01(metrics.presentWindows / 4.0d);
            double shareFactor = clamp01(metrics.recentShare / 0.25d);
            double stateFactor = kind == TargetDiagnosisSnapshot.DiagnosisKind.LOCK_WAIT
                    || kind == TargetDiagnosisSnapshot.DiagnosisKind.IO_WAIT
                    ? Math.max(metrics.lockWaitFraction, metrics.ioWaitFraction) : metrics.runnableFraction;
            double signalFactor = cpuLocal ? clamp01((cpu.value() - 0.20d) / 0.65d) : stateFactor;
            confidence = clamp01(sampleFactor * windowFactor
                    * (0.35d + 0.65d * shareFactor)
                    * (0.45d + 0.55d * stateFactor)
                    * (0.55d + 0.45d * signalFactor));
        }
        String evidence = "presenceCount=" + metrics.samples + ",windows=" + metrics.presentWindows
                + ",presenceShare=" + round4(metrics.recentShare)
                + ",runnable=" + round4(metrics.runnableFraction)
                + ",lockWait=" + round4(metrics.lockWaitFraction)
                + ",ioWait=" + round4(metrics.ioWaitFraction)
                + ",roleCpu=" + (cpu == null || !cpu.available() ? "unavailable" : round4(cpu.value()))
                + (session.group.excludesCpuComputeWithoutLocalEvidence()
                ? ",cpuComputeExcludedBySemanticFamily=true" : "");
        return new GroupDiagnosisSnapshot(session.group, metrics.samples, metrics.sampleShare, metrics.recentShare,
                metrics.runnableFraction, metrics.lockWaitFraction, metrics.ioWaitFraction,
                metrics.presentWindows, metrics.consecutiveWindows, trend(metrics.shares), kind, confidence,
                kind == TargetDiagnosisSnapshot.DiagnosisKind.UNKNOWN
                        ? TargetDiagnosisSnapshot.EvidenceLocality.NONE
                        : TargetDiagnosisSnapshot.EvidenceLocality.TARGET_LOCAL,
                session.firstObservedEpochMs, session.lastObservedEpochMs, evidence);
    }

    /**
     * Classifies the share series, oldest first. recent is the mean of the last two windows and
     * prior is the mean of the up to three windows before them. Example: [0, 0, 0, 0.02, 0.12,
     * 0.20] gives recent 0.16 and prior ≈ 0.0067; the latest share is at least 0.015 and 0.16 ≥
     * 0.0567, so the result is EMERGING.
     */
    private static TargetDiagnosisSnapshot.Trend trend(List<Double> shares) {
        if (shares == null || shares.isEmpty()) return TargetDiagnosisSnapshot.Trend.SPORADIC;
        int n = shares.size();
        double latest = shares.get(n - 1);
        double recent = average(shares, Math.max(0, n - 2), n);
        // With only two windows or fewer, prior covers an empty range and average returns 0.
        double prior = average(shares, Math.max(0, n - 5), Math.max(0, n - 2));
        int present = 0;
        for (double share : shares) if (share >= SHARE_PRESENT) present++;
        if (latest >= SHARE_PRESENT && recent >= prior + SHARE_TREND_DELTA) {
            return TargetDiagnosisSnapshot.Trend.EMERGING;
        }
        // DISAPPEARING needs the older windows to have been present and the recent mean to have
        // fallen by at least 0.05; EMERGING is checked first, so it wins if both hold.
        if (prior >= SHARE_PRESENT && recent + SHARE_TREND_DELTA <= prior) {
            return TargetDiagnosisSnapshot.Trend.DISAPPEARING;
        }
        // PERSISTENT needs presence in at least 3 windows anywhere in the series and a recent mean
        // still at or above the presence threshold.
        if (present >= 3 && recent >= SHARE_PRESENT) return TargetDiagnosisSnapshot.Trend.PERSISTENT;
        return TargetDiagnosisSnapshot.Trend.SPORADIC;
    }

    private Metrics metrics(RoleState state, String key) {
        return metrics(state, key, false);
    }

    /**
     * Sums one key's counts over the retained windows, oldest first, and derives the shares and
     * fractions; the groups flag switches between the target maps and the group maps. A key
     * missing from a window counts as zero samples with share 0.
     */
    private Metrics metrics(RoleState state, String key, boolean groups) {
        ArrayList<ClosedWindow> windows = windowsIncludingActive(state);
        Metrics out = new Metrics();
        double weightedShare = 0.0d;
        double weights = 0.0d;
        long totalDenominator = 0L;
        int consecutive = 0;
        boolean countingConsecutive = true;
        for (int i = 0; i < windows.size(); i++) {
            ClosedWindow window = windows.get(i);
            WindowCounts counts = (groups ? window.groups : window.targets).get(key);
            long samples = counts == null ? 0L : counts.samples;
            double windowShare = share(samples, window.totalValidSamples);
            out.shares.add(windowShare);
            out.samples += samples;
            totalDenominator += window.totalValidSamples;
            if (counts != null) {
                out.runnable += counts.runnable;
                out.lockWait += counts.lockWait;
                out.ioWait += counts.ioWait;
            }
            if (windowShare >= SHARE_PRESENT) out.presentWindows++;
            // Weights grow linearly with recency: with 8 windows they run 1 to 8 and sum to 36, so
            // the newest window contributes 8/36 of recentShare.
            double weight = i + 1.0d;
            weightedShare += weight * windowShare;
            weights += weight;
        }
        // Walks back from the newest window and stops at the first window where the key is absent
        // or below 1.5%; once counting stops it never resumes.
        for (int i = windows.size() - 1; i >= 0; i--) {
            ClosedWindow window = windows.get(i);
            WindowCounts counts = (groups ? window.groups : window.targets).get(key);
            if (counts != null && share(counts.samples, window.totalValidSamples) >= SHARE_PRESENT && countingConsecutive) {
                consecutive++;
            } else {
                countingConsecutive = false;
            }
        }
        out.consecutiveWindows = consecutive;
        // sampleShare is pooled over all retained samples, while recentShare is the weighted mean
        // of per-window shares, so one busy window cannot dominate the latter.
        out.sampleShare = share(out.samples, totalDenominator);
        out.recentShare = weights <= 0.0d ? 0.0d : clamp01(weightedShare / weights);
        // These fractions use the key's own samples as the denominator; since IO waits are a
        // subset of lock waits, ioWaitFraction is never above lockWaitFraction.
        out.runnableFraction = share(out.runnable, out.samples);
        out.lockWaitFraction = share(out.lockWait, out.samples);
        out.ioWaitFraction = share(out.ioWait, out.samples);
        return out;
    }

    /**
     * At least 8 samples spread over at least 2 non-empty windows; once this holds, burst requests
     * are downgraded to NORMAL.
     */
    private boolean evidenceSufficient(RoleState state) {
        long total = 0L;
        int nonEmpty = 0;
        for (ClosedWindow window : windowsIncludingActive(state)) {
            total += window.totalValidSamples;
            if (window.totalValidSamples > 0L) nonEmpty++;
        }
        return total >= 8L && nonEmpty >= 2;
    }

    /**
     * Only lock waits of targets kept in the windows reach the numerator, while no-target and tail
     * samples still add to the total, so the fraction can understate the waits.
     */
    private double roleLockFraction(RoleState state) {
        long total = 0L;
        long waits = 0L;
        for (ClosedWindow window : windowsIncludingActive(state)) {
            total += window.totalValidSamples;
            for (WindowCounts counts : window.targets.values()) waits += counts.lockWait;
        }
        return share(waits, total);
    }

    private void rotateAll(long nowNs) {
        for (RoleState state : roles.values()) rotate(state, nowNs);
    }

    private void rotate(RoleState state, long nowNs) {
        // Negative time clamps to slot 0.
        long slot = Math.max(0L, nowNs / WINDOW_NS);
        if (state.active == null) {
            state.active = new ActiveWindow(slot);
            return;
        }
        // A slot equal to or earlier than the active one changes nothing, so clocks that repeat or
        // go backwards never reopen old windows.
        if (slot <= state.active.slot) return;
        long previousSlot = state.active.slot;
        state.closed.addLast(close(state.active));
        // Gap filling is limited to slots that can still be kept. Example: the active slot is 10
        // and the new slot is 20, so slot 10 closes, empty windows 13 to 19 are added (max(11,
        // 13)), and trimming leaves closed holding 13 to 19 with 20 active.
        long firstMissing = Math.max(previousSlot + 1L, slot - (WINDOW_COUNT - 1L));
        for (long missing = firstMissing; missing < slot; missing++) {
            state.closed.addLast(new ClosedWindow(missing, 0L, 0L, 0L, 0L,
                    new LinkedHashMap<>(), new LinkedHashMap<>()));
        }
        while (state.closed.size() > WINDOW_COUNT - 1) state.closed.removeFirst();
        state.active = new ActiveWindow(slot);
    }

    /**
     * Freezes an active window: targets and groups are sorted by sample count, largest first, and
     * only the top 16 of each are copied, so later changes to the active window do not alter the
     * result.
     */
    private static ClosedWindow close(ActiveWindow active) {
        ArrayList<Map.Entry<String, WindowCounts>> entries = new ArrayList<>(active.targets.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue().samples, a.getValue().samples));
        LinkedHashMap<String, WindowCounts> top = new LinkedHashMap<>();
        for (int i = 0; i < entries.size() && i < CLOSED_TARGET_CAP; i++) {
            top.put(entries.get(i).getKey(), entries.get(i).getValue().copy());
        }
        ArrayList<Map.Entry<String, WindowCounts>> groupEntries = new ArrayList<>(active.groups.entrySet());
        groupEntries.sort((a, b) -> Long.compare(b.getValue().samples, a.getValue().samples));
        LinkedHashMap<String, WindowCounts> topGroups = new LinkedHashMap<>();
        for (int i = 0; i < groupEntries.size() && i < CLOSED_GROUP_CAP; i++) {
            topGroups.put(groupEntries.get(i).getKey(), groupEntries.get(i).getValue().copy());
        }
        return new ClosedWindow(active.slot, active.totalValidSamples, active.noTargetSamples,
                active.tailSamples, active.groupTailPresences, top, topGroups);
    }

    /**
     * Returns the closed windows plus a frozen copy of the active one, oldest first, trimmed to 8;
     * every metrics call pays for a new close of the active window.
     */
    private static ArrayList<ClosedWindow> windowsIncludingActive(RoleState state) {
        ArrayList<ClosedWindow> out = new ArrayList<>(state.closed);
        if (state.active != null) out.add(close(state.active));
        while (out.size() > WINDOW_COUNT) out.remove(0);
        return out;
    }

    /**
     * BLOCKED always counts. WAITING and TIMED_WAITING count only when a non-empty lock name is
     * reported and the owner id is not negative, so plain sleeps and parks with no named lock are
     * left out.
     */
    private static boolean isLockWait(ThreadInfo info) {
        if (info == null) return false;
        Thread.State state = info.getThreadState();
        if (state == Thread.State.BLOCKED) return true;
        return (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING)
                && info.getLockOwnerId() >= 0L
                && info.getLockName() != null
                && !info.getLockName().isEmpty();
    }

    /**
     * Returns the topmost usable frame whose class lies outside org.evrivel., or null when the
     * stack is null or has no such frame.
     */
    private static StackTraceElement pickExternalFrame(StackTraceElement[] stack) {
        if (stack == null) return null;
        for (StackTraceElement frame : stack) {
            if (frame == null || frame.getClassName() == null || frame.getMethodName() == null) continue;
            if (!frame.getClassName().startsWith("org.evrivel.")) return frame;
        }
        return null;
    }

    /**
     * An empty or out-of-range slice averages to 0 instead of throwing.
     */
    private static double average(List<Double> values, int from, int to) {
        if (values == null || from >= to || from < 0 || to > values.size()) return 0.0d;
        double sum = 0.0d;
        for (int i = from; i < to; i++) sum += values.get(i);
        return sum / (to - from);
    }

    /**
     * A zero or negative numerator or denominator gives 0, so empty windows never produce NaN; the
     * result is also clamped to at most 1.
     */
    private static double share(long numerator, long denominator) {
        if (numerator <= 0L || denominator <= 0L) return 0.0d;
        return clamp01(numerator / (double) denominator);
    }

    /**
     * NaN and infinities are mapped to 0, so bad arithmetic upstream shows up as no signal.
     */
    private static double clamp01(double value) {
        if (!Double.isFinite(value) || value <= 0.0d) return 0.0d;
        if (value >= 1.0d) return 1.0d;
        return value;
    }

    private static String round4(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    public enum SamplingMode {
        LOW,
        NORMAL,
        BURST
    }

    /**
     * Each constant maps to its own counter in PipelineTrace.gate; adding a constant needs a
     * matching case and counter.
     */
    public enum PipelineGate {
        CLIENT_INACTIVE,
        NO_WORLD,
        PAUSED,
        DISPATCH_INTERVAL,
        DISPATCH_CAS,
        FRAME_GUARD
    }

    /**
     * Lock-free funnel counters for one role, from boundary callback to recorded sample, with
     * last-seen epoch times. The fields are only read and written through atomics, so they can be
     * updated from any thread at any time.
     */
    static final class PipelineTrace {
        final AtomicLong boundaryCallbackCount = new AtomicLong();
        final AtomicLong lastBoundaryCallbackEpochMs = new AtomicLong();
        final AtomicLong samplingCheckCount = new AtomicLong();
        final AtomicLong lastSamplingCheckEpochMs = new AtomicLong();
        final AtomicLong rejectedByIntervalCount = new AtomicLong();
        final AtomicLong rejectedNoThreadIdCount = new AtomicLong();
        final AtomicLong rejectedOtherGateCount = new AtomicLong();
        final AtomicLong rejectedClientInactiveCount = new AtomicLong();
        final AtomicLong rejectedNoWorldCount = new AtomicLong();
        final AtomicLong rejectedPausedCount = new AtomicLong();
        final AtomicLong rejectedDispatchIntervalCount = new AtomicLong();
        final AtomicLong rejectedDispatchCasCount = new AtomicLong();
        final AtomicLong rejectedFrameGuardCount = new AtomicLong();
        final AtomicLong enqueueAttemptCount = new AtomicLong();
        final AtomicLong lastEnqueueAttemptEpochMs = new AtomicLong();
        final AtomicLong enqueueAcceptedCount = new AtomicLong();
        final AtomicLong lastEnqueueAcceptedEpochMs = new AtomicLong();
        final AtomicLong sampleExecutedCount = new AtomicLong();
        final AtomicLong lastSampleExecutedEpochMs = new AtomicLong();
        final AtomicLong threadInfoFoundCount = new AtomicLong();
        final AtomicLong threadInfoMissingCount = new AtomicLong();
        final AtomicLong externalFrameFoundCount = new AtomicLong();
        final AtomicLong identityResolvedCount = new AtomicLong();
        final AtomicLong identityUnknownCount = new AtomicLong();
        final AtomicLong recordedSampleCount = new AtomicLong();
        final AtomicLong lastRecordedSampleEpochMs = new AtomicLong();
        final AtomicLong currentThreadId = new AtomicLong();
        final AtomicLong lastObservedThreadId = new AtomicLong();
        final AtomicLong threadIdChangeCount = new AtomicLong();
        final AtomicLong threadInfoAvailable = new AtomicLong();

        /**
         * Reset walks the values() array, so any new counter must be added there or it will
         * survive initSession.
         */
        void reset() {
            for (AtomicLong value : values()) value.set(0L);
        }

        void mark(AtomicLong count, AtomicLong timestamp) {
            count.incrementAndGet();
            // lazySet is enough for a timestamp only read for reporting; it makes no ordering
            // promise against the counter increment.
            timestamp.lazySet(System.currentTimeMillis());
        }

        void boundary(long threadId) {
            mark(boundaryCallbackCount, lastBoundaryCallbackEpochMs);
            observeThread(threadId);
        }

        /**
         * Counts a change only when a previous non-zero id differs from the new one, so the first
         * observation never counts as a change.
         */
        void observeThread(long threadId) {
            if (threadId <= 0L) return;
            long old = currentThreadId.getAndSet(threadId);
            lastObservedThreadId.lazySet(threadId);
            if (old != 0L && old != threadId) threadIdChangeCount.incrementAndGet();
        }

        void threadInfo(boolean found) {
            (found ? threadInfoFoundCount : threadInfoMissingCount).incrementAndGet();
            // Reflects only the latest result, while the two counters keep the totals.
            threadInfoAvailable.lazySet(found ? 1L : 0L);
        }

        void gate(PipelineGate gate) {
            switch (gate) {
                case CLIENT_INACTIVE -> rejectedClientInactiveCount.incrementAndGet();
                case NO_WORLD -> rejectedNoWorldCount.incrementAndGet();
                case PAUSED -> rejectedPausedCount.incrementAndGet();
                case DISPATCH_INTERVAL -> rejectedDispatchIntervalCount.incrementAndGet();
                case DISPATCH_CAS -> rejectedDispatchCasCount.incrementAndGet();
                case FRAME_GUARD -> rejectedFrameGuardCount.incrementAndGet();
            }
        }

        /**
         * Must list every AtomicLong field; reset depends on it.
         */
        AtomicLong[] values() {
            return new AtomicLong[] {
                    boundaryCallbackCount, lastBoundaryCallbackEpochMs, samplingCheckCount,
                    lastSamplingCheckEpochMs, rejectedByIntervalCount, rejectedNoThreadIdCount,
                    rejectedOtherGateCount, rejectedClientInactiveCount, rejectedNoWorldCount,
                    rejectedPausedCount, rejectedDispatchIntervalCount, rejectedDispatchCasCount,
                    rejectedFrameGuardCount, enqueueAttemptCount, lastEnqueueAttemptEpochMs,
                    enqueueAcceptedCount, lastEnqueueAcceptedEpochMs, sampleExecutedCount,
                    lastSampleExecutedEpochMs, threadInfoFoundCount, threadInfoMissingCount,
                    externalFrameFoundCount, identityResolvedCount, identityUnknownCount,
                    recordedSampleCount, lastRecordedSampleEpochMs, currentThreadId, lastObservedThreadId,
                    threadIdChangeCount, threadInfoAvailable
            };
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("boundaryCallbackCount", boundaryCallbackCount.get());
            o.addProperty("lastBoundaryCallbackEpochMs", lastBoundaryCallbackEpochMs.get());
            o.addProperty("samplingCheckCount", samplingCheckCount.get());
            o.addProperty("lastSamplingCheckEpochMs", lastSamplingCheckEpochMs.get());
            o.addProperty("rejectedByIntervalCount", rejectedByIntervalCount.get());
            o.addProperty("rejectedNoThreadIdCount", rejectedNoThreadIdCount.get());
            o.addProperty("rejectedOtherGateCount", rejectedOtherGateCount.get());
            o.addProperty("rejectedClientInactiveCount", rejectedClientInactiveCount.get());
            o.addProperty("rejectedNoWorldCount", rejectedNoWorldCount.get());
            o.addProperty("rejectedPausedCount", rejectedPausedCount.get());
            o.addProperty("rejectedDispatchIntervalCount", rejectedDispatchIntervalCount.get());
            o.addProperty("rejectedDispatchCasCount", rejectedDispatchCasCount.get());
            o.addProperty("rejectedFrameGuardCount", rejectedFrameGuardCount.get());
            o.addProperty("enqueueAttemptCount", enqueueAttemptCount.get());
            o.addProperty("lastEnqueueAttemptEpochMs", lastEnqueueAttemptEpochMs.get());
            o.addProperty("enqueueAcceptedCount", enqueueAcceptedCount.get());
            o.addProperty("lastEnqueueAcceptedEpochMs", lastEnqueueAcceptedEpochMs.get());
            o.addProperty("sampleExecutedCount", sampleExecutedCount.get());
            o.addProperty("lastSampleExecutedEpochMs", lastSampleExecutedEpochMs.get());
            o.addProperty("threadInfoFoundCount", threadInfoFoundCount.get());
            o.addProperty("threadInfoMissingCount", threadInfoMissingCount.get());
            o.addProperty("externalFrameFoundCount", externalFrameFoundCount.get());
            o.addProperty("identityResolvedCount", identityResolvedCount.get());
            o.addProperty("identityUnknownCount", identityUnknownCount.get());
            o.addProperty("recordedSampleCount", recordedSampleCount.get());
            o.addProperty("lastRecordedSampleEpochMs", lastRecordedSampleEpochMs.get());
            o.addProperty("currentThreadId", currentThreadId.get());
            o.addProperty("lastObservedThreadId", lastObservedThreadId.get());
            o.addProperty("threadIdChangeCount", threadIdChangeCount.get());
            o.addProperty("threadInfoAvailable", threadInfoAvailable.get() != 0L);
            return o;
        }
    }

    /**
     * Per-role windows, sessions, evidence and sampler state; every field is read and written only
     * under the outer monitor.
     */
    static final class RoleState {
        /**
         * Set by observeThread and read by recordSample to fetch CPU time for the main threads;
         * zero means not yet known.
         */
        long threadId;
        ActiveWindow active;
        /**
         * Holds at most WINDOW_COUNT - 1 closed windows, oldest first, so that together with the
         * active window there are 8.
         */
        final ArrayDeque<ClosedWindow> closed = new ArrayDeque<>();
        final LinkedHashMap<String, SessionTarget> identities = new LinkedHashMap<>();
        final LinkedHashMap<String, SessionGroup> groups = new LinkedHashMap<>();
        /**
         * Insertion order is kept as update order by recordStackEvidence, which makes the first
         * key the eviction candidate.
         */
        final LinkedHashMap<String, ArrayDeque<StackTraceEvidence>> stackEvidence = new LinkedHashMap<>();
        final SamplingController sampling = new SamplingController();

        void reset() {
            threadId = 0L;
            active = null;
            closed.clear();
            identities.clear();
            groups.clear();
            stackEvidence.clear();
            sampling.reset();
        }
    }

    /**
     * Token bucket and mode for one role; lastRefillNs and burstStartNs both use zero to mean
     * unset.
     */
    static final class SamplingController {
        SamplingMode mode = SamplingMode.LOW;
        /**
         * The bucket starts full, so a new session can burst at once.
         */
        int burstTokens = MAX_BURST_TOKENS;
        long lastRefillNs;
        long burstStartNs;

        void reset() {
            mode = SamplingMode.LOW;
            burstTokens = MAX_BURST_TOKENS;
            lastRefillNs = 0L;
            burstStartNs = 0L;
        }

        void refill(long nowNs) {
            // The first call only records the time and adds nothing.
            if (lastRefillNs == 0L) {
                lastRefillNs = nowNs;
                return;
            }
            long elapsed = nowNs - lastRefillNs;
            if (elapsed < BURST_REFILL_NS) return;
            // Whole seconds only: with 10 tokens and 3.4 s elapsed, 3 tokens are added (13), and
            // lastRefillNs moves on by 3 s, so the remaining 0.4 s counts toward the next token.
            int refill = (int) Math.min(MAX_BURST_TOKENS, elapsed / BURST_REFILL_NS);
            burstTokens = Math.min(MAX_BURST_TOKENS, burstTokens + refill);
            lastRefillNs += refill * BURST_REFILL_NS;
        }
    }

    /**
     * The live window of the current slot; its HashMaps have no order, and ordering comes only
     * when close sorts them.
     */
    static final class ActiveWindow {
        final long slot;
        long totalValidSamples;
        long noTargetSamples;
        long tailSamples;
        long groupTailPresences;
        final HashMap<String, WindowCounts> targets = new HashMap<>();
        final HashMap<String, WindowCounts> groups = new HashMap<>();

        ActiveWindow(long slot) {
            this.slot = slot;
        }
    }

    /**
     * A frozen window; targets and groups are ordered by sample count, largest first, and gap
     * windows made by rotate have empty maps.
     */
    static final class ClosedWindow {
        final long slot;
        final long totalValidSamples;
        final long noTargetSamples;
        final long tailSamples;
        final long groupTailPresences;
        final LinkedHashMap<String, WindowCounts> targets;
        final LinkedHashMap<String, WindowCounts> groups;

        ClosedWindow(long slot, long totalValidSamples, long noTargetSamples, long tailSamples,
                     long groupTailPresences, LinkedHashMap<String, WindowCounts> targets,
                     LinkedHashMap<String, WindowCounts> groups) {
            this.slot = slot;
            this.totalValidSamples = totalValidSamples;
            this.noTargetSamples = noTargetSamples;
            this.tailSamples = tailSamples;
            this.groupTailPresences = groupTailPresences;
            this.targets = targets;
            this.groups = groups;
        }
    }

    static final class WindowCounts {
        long samples;
        long runnable;
        long lockWait;
        long ioWait;

        /**
         * Every call counts one sample; the flags only add to the sub-counts, so runnable,
         * lockWait and ioWait are each at most samples.
         */
        void add(boolean isRunnable, boolean isLockWait, boolean isIoWait) {
            samples++;
            if (isRunnable) runnable++;
            if (isLockWait) lockWait++;
            if (isIoWait) ioWait++;
        }

        /**
         * Closed windows take copies so that their counts no longer follow later updates of the
         * active entry.
         */
        WindowCounts copy() {
            WindowCounts out = new WindowCounts();
            out.samples = samples;
            out.runnable = runnable;
            out.lockWait = lockWait;
            out.ioWait = ioWait;
            return out;
        }
    }

    /**
     * Session-wide record of one target key; samples is never reduced, although windows only
     * retain the last 32 seconds.
     */
    static final class SessionTarget {
        TargetIdentity identity;
        final long firstObservedEpochMs;
        long lastObservedEpochMs;
        long samples;
        /**
         * Holds the most recent owner that was resolved; a later sample with no owner leaves it
         * unchanged.
         */
        TargetIdentity lastObservedOwner;

        SessionTarget(TargetIdentity identity, long epochMs) {
            this.identity = identity;
            this.firstObservedEpochMs = epochMs;
            this.lastObservedEpochMs = epochMs;
        }
    }

    /**
     * Session-wide record of one group key; presences counts samples in which the group appeared,
     * at most once per sample.
     */
    static final class SessionGroup {
        final AttributionGroup group;
        final long firstObservedEpochMs;
        long lastObservedEpochMs;
        long presences;

        SessionGroup(AttributionGroup group, long epochMs) {
            this.group = group;
            this.firstObservedEpochMs = epochMs;
            this.lastObservedEpochMs = epochMs;
        }
    }

    /**
     * Scratch result of metrics for one key; for groups the sample fields hold presence counts.
     */
    static final class Metrics {
        long samples;
        long runnable;
        long lockWait;
        long ioWait;
        double sampleShare;
        double recentShare;
        double runnableFraction;
        double lockWaitFraction;
        double ioWaitFraction;
        int presentWindows;
        int consecutiveWindows;
        /**
         * One share per retained window, oldest first, which is the order trend expects.
         */
        final ArrayList<Double> shares = new ArrayList<>();
    }

    /**
     * Timing and sampler counters that are all atomics, so they can be updated without the outer
     * monitor.
     */
    static final class Costs {
        final CostMetric threadSample = new CostMetric();
        final CostMetric ownershipResolve = new CostMetric();
        final CostMetric inclusiveFrameResolution = new CostMetric();
        final CostMetric inclusiveOwnershipResolve = new CostMetric();
        final CostMetric groupClassification = new CostMetric();
        final CostMetric windowUpdate = new CostMetric();
        final CostMetric groupWindowUpdate = new CostMetric();
        final CostMetric globalSensors = new CostMetric();
        final CostMetric lockInspection = new CostMetric();
        final CostMetric targetDiagnosis = new CostMetric();
        final CostMetric groupDiagnosis = new CostMetric();
        /**
         * Raised by onSampleScheduled, so it counts scheduled samples rather than completed ones.
         */
        final AtomicLong samplerExecuted = new AtomicLong();
        final AtomicLong samplerDropped = new AtomicLong();
        final AtomicLong samplerCurrentQueueDepth = new AtomicLong();
        final AtomicLong samplerMaxQueueDepth = new AtomicLong();
        final AtomicLong samplerShutdownRequested = new AtomicLong();

        void reset() {
            threadSample.reset();
            ownershipResolve.reset();
            inclusiveFrameResolution.reset();
            inclusiveOwnershipResolve.reset();
            groupClassification.reset();
            windowUpdate.reset();
            groupWindowUpdate.reset();
            globalSensors.reset();
            lockInspection.reset();
            targetDiagnosis.reset();
            groupDiagnosis.reset();
            samplerExecuted.set(0L);
            samplerDropped.set(0L);
            samplerCurrentQueueDepth.set(0L);
            samplerMaxQueueDepth.set(0L);
            samplerShutdownRequested.set(0L);
        }

        JsonObject toJson() {
            JsonObject out = new JsonObject();
            out.add("threadSample", threadSample.toJson());
            out.add("ownershipResolve", ownershipResolve.toJson());
            out.add("inclusiveFrameResolution", inclusiveFrameResolution.toJson());
            out.add("inclusiveOwnershipResolve", inclusiveOwnershipResolve.toJson());
            out.add("groupClassification", groupClassification.toJson());
            out.add("windowUpdate", windowUpdate.toJson());
            out.add("groupWindowUpdate", groupWindowUpdate.toJson());
            out.add("globalSensors", globalSensors.toJson());
            out.add("lockInspection", lockInspection.toJson());
            out.add("targetDiagnosis", targetDiagnosis.toJson());
            out.add("groupDiagnosis", groupDiagnosis.toJson());
            JsonObject sampler = new JsonObject();
            sampler.addProperty("executed", samplerExecuted.get());
            sampler.addProperty("dropped", samplerDropped.get());
            sampler.addProperty("currentQueueDepth", samplerCurrentQueueDepth.get());
            sampler.addProperty("maxQueueDepth", samplerMaxQueueDepth.get());
            sampler.addProperty("shutdownRequested", samplerShutdownRequested.get() != 0L);
            out.add("sampler", sampler);
            return out;
        }
    }

    /**
     * Count, total and maximum of positive durations only; a zero or negative duration is ignored
     * entirely.
     */
    static final class CostMetric {
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong totalNs = new AtomicLong();
        private final AtomicLong maxNs = new AtomicLong();

        void add(long ns) {
            if (ns <= 0L) return;
            count.incrementAndGet();
            totalNs.addAndGet(ns);
            maxNs.accumulateAndGet(ns, Math::max);
        }

        void reset() {
            count.set(0L);
            totalNs.set(0L);
            maxNs.set(0L);
        }

        JsonObject toJson() {
            JsonObject out = new JsonObject();
            long n = count.get();
            long total = totalNs.get();
            out.addProperty("count", n);
            out.addProperty("totalNs", total);
            // The mean is 0 when nothing was recorded, avoiding a division by zero.
            out.addProperty("meanNs", n <= 0L ? 0.0d : total / (double) n);
            out.addProperty("maxNs", maxNs.get());
            return out;
        }
    }

    /**
     * One 4-second slot of sensor history, aggregating every reading of each signal kind taken in
     * that slot.
     */
    static final class PressureWindow {
        final long slot;
        long sensorSamples;
        final EnumMap<GlobalPressureSnapshot.SignalKind, SignalAggregate> signals =
                new EnumMap<>(GlobalPressureSnapshot.SignalKind.class);

        PressureWindow(long slot) {
            this.slot = slot;
        }

        /**
         * Counts one sensor reading and folds every signal present in the map into its kind's
         * aggregate.
         */
        void add(Map<GlobalPressureSnapshot.SignalKind, GlobalPressureSnapshot.Signal> values) {
            sensorSamples++;
            for (Map.Entry<GlobalPressureSnapshot.SignalKind, GlobalPressureSnapshot.Signal> entry : values.entrySet()) {
                signals.computeIfAbsent(entry.getKey(), ignored -> new SignalAggregate()).add(entry.getValue());
            }
        }

        JsonObject toJson() {
            JsonObject out = new JsonObject();
            out.addProperty("slot", slot);
            out.addProperty("windowStartNs", slot * WINDOW_NS);
            out.addProperty("windowEndNs", (slot + 1L) * WINDOW_NS);
            out.addProperty("sensorSamples", sensorSamples);
            JsonArray values = new JsonArray();
            for (GlobalPressureSnapshot.SignalKind kind : GlobalPressureSnapshot.SignalKind.values()) {
                SignalAggregate aggregate = signals.get(kind);
                if (aggregate != null) values.add(aggregate.toJson(kind));
            }
            out.add("signals", values);
            return out;
        }
    }

    /**
     * Sums and maxima of score and value for one signal kind; the means are computed only in
     * toJson.
     */
    static final class SignalAggregate {
        long samples;
        long availableSamples;
        double scoreSum;
        double scoreMax;
        double valueSum;
        double valueMax;
        GlobalPressureSnapshot.Signal last;

        /**
         * A null signal is skipped without counting as a sample.
         */
        void add(GlobalPressureSnapshot.Signal signal) {
            if (signal == null) return;
            samples++;
            if (signal.available()) availableSamples++;
            scoreSum += signal.score01();
            scoreMax = Math.max(scoreMax, signal.score01());
            valueSum += signal.value();
            valueMax = Math.max(valueMax, signal.value());
            last = signal;
        }

        JsonObject toJson(GlobalPressureSnapshot.SignalKind kind) {
            JsonObject out = new JsonObject();
            out.addProperty("kind", kind.name());
            out.addProperty("samples", samples);
            out.addProperty("availableSamples", availableSamples);
            out.addProperty("meanScore01", samples <= 0L ? 0.0d : scoreSum / samples);
            out.addProperty("maxScore01", scoreMax);
            out.addProperty("meanValue", samples <= 0L ? 0.0d : valueSum / samples);
            out.addProperty("maxValue", valueMax);
            if (last != null) out.add("last", last.toJson(kind));
            return out;
        }
    }

    /**
     * Reads the JVM management beans and the varint hook counter, turns deltas since the previous
     * reading into signals and keeps a short history. Its own monitor guards its fields, and
     * snapshot hands out a copy so callers never see the live map.
     */
    final class GlobalSensors {
        private final List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        private final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        private final EnumMap<GlobalPressureSnapshot.SignalKind, GlobalPressureSnapshot.Signal> current =
                new EnumMap<>(GlobalPressureSnapshot.SignalKind.class);
        /**
         * At most WINDOW_COUNT slots of history, oldest first.
         */
        private final ArrayDeque<PressureWindow> history = new ArrayDeque<>();

        private long lastSampleNs;
        private long lastGcCount;
        private long lastGcTimeMs;
        private long lastHeapUsed;
        private long lastNetworkCalls;
        /**
         * -1 marks a missing CPU reading; putCpuSignal then reports the signal as unavailable
         * instead of computing a false delta.
         */
        private long lastClientCpuNs = -1L;
        private long lastServerCpuNs = -1L;
        /**
         * False until the first reading; that reading only stores baselines, because a delta needs
         * two readings.
         */
        private boolean baselineReady;
        private boolean cpuAttempted;
        private boolean cpuAvailable;

        synchronized void reset() {
            current.clear();
            history.clear();
            lastSampleNs = 0L;
            lastGcCount = 0L;
            lastGcTimeMs = 0L;
            lastHeapUsed = 0L;
            lastNetworkCalls = 0L;
            lastClientCpuNs = -1L;
            lastServerCpuNs = -1L;
            baselineReady = false;
            cpuAttempted = false;
            cpuAvailable = false;
        }

        synchronized void sample(long nowNs, ThreadMXBean bean, long clientId, long serverId) {
            // Readings closer than 250 ms apart are dropped, which keeps short intervals from
            // inflating per-second rates and keeps the MXBean cost low.
            if (lastSampleNs != 0L && nowNs - lastSampleNs < SENSOR_MIN_INTERVAL_NS) return;
            // Elapsed time is at least 1 ns once a previous reading exists, so later divisions
            // never divide by zero.
            long elapsedNs = lastSampleNs == 0L ? 0L : Math.max(1L, nowNs - lastSampleNs);
            long gcCount = 0L;
            long gcTimeMs = 0L;
            for (GarbageCollectorMXBean gc : gcBeans) {
                long count = gc.getCollectionCount();
                long time = gc.getCollectionTime();
                // GarbageCollectorMXBean reports -1 when a count or time is undefined, so only
                // positive values are summed.
                if (count > 0L) gcCount += count;
                if (time > 0L) gcTimeMs += time;
            }
            long heapUsed = 0L;
            try {
                MemoryUsage usage = memoryBean.getHeapMemoryUsage();
                if (usage != null) heapUsed = Math.max(0L, usage.getUsed());
            } catch (Throwable ignored) {
                heapUsed = 0L;
            }
            long networkCalls;
            try {
                // Any failure of the hook counter reads as 0; since deltas never go negative, a
                // later recovery shows as one large jump.
                networkCalls = EvriVel.Hooks.ao2_varint_calls();
            } catch (Throwable ignored) {
                networkCalls = 0L;
            }
            // Decides CPU availability once per session before the first CPU read, so cpuTime can
            // rely on cpuAvailable.
            ensureCpu(bean);
            long clientCpu = cpuTime(bean, clientId);
            long serverCpu = cpuTime(bean, serverId);

            // The first reading stores every baseline, publishes zero-valued signals and records
            // history, so snapshots have signals from the start.
            if (!baselineReady) {
                lastGcCount = gcCount;
                lastGcTimeMs = gcTimeMs;
                lastHeapUsed = heapUsed;
                lastNetworkCalls = networkCalls;
                lastClientCpuNs = clientCpu;
                lastServerCpuNs = serverCpu;
                lastSampleNs = nowNs;
                baselineReady = true;
                setAvailableZeroSignals();
                recordHistory(nowNs);
                return;
            }

            // Falling counters, such as heap shrinking after a collection, give a delta of 0, so
            // only growth is scored.
            long dGcCount = nonNegativeDelta(gcCount, lastGcCount);
            long dGcTimeMs = nonNegativeDelta(gcTimeMs, lastGcTimeMs);
            long dHeap = nonNegativeDelta(heapUsed, lastHeapUsed);
            long dNetwork = nonNegativeDelta(networkCalls, lastNetworkCalls);
            double elapsedMs = elapsedNs / 1_000_000.0d;
            double elapsedSec = elapsedNs / 1_000_000_000.0d;
            // GC pause is scored against 20% of wall time. Example: 50 ms of collection in 1000 ms
            // gives 50 / 200 = 0.25; 200 ms or more gives 1.
            current.put(GlobalPressureSnapshot.SignalKind.GC_PAUSE,
                    new GlobalPressureSnapshot.Signal(true, clamp01(dGcTimeMs / Math.max(1.0d, elapsedMs * 0.20d)),
                            dGcTimeMs, "collectionTimeDeltaMs=" + dGcTimeMs + ",collectionCountDelta=" + dGcCount,
                            "GarbageCollectorMXBean"));
            // Heap growth is scored against 256 MiB per reading: 64 MiB of growth gives 0.25; the
            // value field is bytes per second.
            current.put(GlobalPressureSnapshot.SignalKind.HEAP_GROWTH,
                    new GlobalPressureSnapshot.Signal(true, clamp01(dHeap / 256.0d / 1024.0d / 1024.0d),
                            elapsedSec <= 0.0d ? 0.0d : dHeap / elapsedSec,
                            "positiveHeapDeltaBytes=" + dHeap, "MemoryMXBean"));
            // Call volume is scored on a log scale: log1p(delta) / 8 reaches 1 at about 2980 calls
            // per reading; the value field is calls per second.
            current.put(GlobalPressureSnapshot.SignalKind.NETWORK_SERIALIZATION_ACTIVITY,
                    new GlobalPressureSnapshot.Signal(true, clamp01(Math.log1p(dNetwork) / 8.0d),
                            elapsedSec <= 0.0d ? 0.0d : dNetwork / elapsedSec,
                            "varIntCallDelta=" + dNetwork, "FriendlyByteBuf VarInt hooks"));
            putCpuSignal(GlobalPressureSnapshot.SignalKind.CLIENT_CPU, clientCpu, lastClientCpuNs, elapsedNs);
            putCpuSignal(GlobalPressureSnapshot.SignalKind.SERVER_CPU, serverCpu, lastServerCpuNs, elapsedNs);
            recordHistory(nowNs);
            // The baselines move only after the signals are built, so every delta above uses the
            // previous reading.
            lastGcCount = gcCount;
            lastGcTimeMs = gcTimeMs;
            lastHeapUsed = heapUsed;
            lastNetworkCalls = networkCalls;
            lastClientCpuNs = clientCpu;
            lastServerCpuNs = serverCpu;
            lastSampleNs = nowNs;
        }

        /**
         * Appends the current signal map to the history slot for nowNs, opening a new slot when
         * the slot number changes and dropping the oldest beyond 8.
         */
        private void recordHistory(long nowNs) {
            long slot = Math.max(0L, nowNs / WINDOW_NS);
            PressureWindow window = history.peekLast();
            if (window == null || window.slot != slot) {
                window = new PressureWindow(slot);
                history.addLast(window);
                while (history.size() > WINDOW_COUNT) history.removeFirst();
            }
            window.add(current);
        }

        synchronized JsonArray historyJson() {
            JsonArray out = new JsonArray();
            for (PressureWindow window : history) out.add(window.toJson());
            return out;
        }

        /**
         * Dumps current signals, history and baselines for tests.
         */
        synchronized JsonObject stateJsonForTest() {
            JsonObject out = new JsonObject();
            JsonArray signals = new JsonArray();
            for (GlobalPressureSnapshot.SignalKind kind : GlobalPressureSnapshot.SignalKind.values()) {
                GlobalPressureSnapshot.Signal signal = current.get(kind);
                if (signal != null) signals.add(signal.toJson(kind));
            }
            out.add("current", signals);
            out.add("history", historyJson());
            out.addProperty("lastSampleNs", lastSampleNs);
            out.addProperty("lastGcCount", lastGcCount);
            out.addProperty("lastGcTimeMs", lastGcTimeMs);
            out.addProperty("lastHeapUsed", lastHeapUsed);
            out.addProperty("lastNetworkCalls", lastNetworkCalls);
            out.addProperty("lastClientCpuNs", lastClientCpuNs);
            out.addProperty("lastServerCpuNs", lastServerCpuNs);
            out.addProperty("baselineReady", baselineReady);
            out.addProperty("cpuAttempted", cpuAttempted);
            out.addProperty("cpuAvailable", cpuAvailable);
            return out;
        }

        private void setAvailableZeroSignals() {
            current.put(GlobalPressureSnapshot.SignalKind.GC_PAUSE,
                    new GlobalPressureSnapshot.Signal(true, 0.0d, 0.0d, "baseline captured", "GarbageCollectorMXBean"));
            current.put(GlobalPressureSnapshot.SignalKind.HEAP_GROWTH,
                    new GlobalPressureSnapshot.Signal(true, 0.0d, 0.0d, "baseline captured", "MemoryMXBean"));
            current.put(GlobalPressureSnapshot.SignalKind.NETWORK_SERIALIZATION_ACTIVITY,
                    new GlobalPressureSnapshot.Signal(true, 0.0d, 0.0d, "baseline captured", "FriendlyByteBuf VarInt hooks"));
            // Both CPU signals share one object that carries the availability decided by
            // ensureCpu.
            GlobalPressureSnapshot.Signal cpu = new GlobalPressureSnapshot.Signal(cpuAvailable, 0.0d, 0.0d,
                    cpuAvailable ? "baseline captured" : "unavailable", "ThreadMXBean");
            current.put(GlobalPressureSnapshot.SignalKind.CLIENT_CPU, cpu);
            current.put(GlobalPressureSnapshot.SignalKind.SERVER_CPU, cpu);
        }

        /**
         * Reports the signal as unavailable when CPU time is off, either reading is missing, or no
         * time has elapsed.
         */
        private void putCpuSignal(GlobalPressureSnapshot.SignalKind kind, long currentCpu, long previousCpu,
                                  long elapsedNs) {
            if (!cpuAvailable || currentCpu < 0L || previousCpu < 0L || elapsedNs <= 0L) {
                current.put(kind, new GlobalPressureSnapshot.Signal(false, 0.0d, 0.0d,
                        "threadCpuTime unavailable for observed role", "ThreadMXBean"));
                return;
            }
            long delta = nonNegativeDelta(currentCpu, previousCpu);
            // Utilization is CPU nanoseconds over wall nanoseconds, capped at 1. Example: 600 ms
            // of CPU in 1 s gives 0.6, scored (0.6 - 0.15) / 0.75 = 0.6.
            double utilization = clamp01(delta / (double) elapsedNs);
            // Score ramps from 15% to 90% thread CPU utilization.
            current.put(kind, new GlobalPressureSnapshot.Signal(true, clamp01((utilization - 0.15d) / 0.75d),
                    utilization, "threadCpuDeltaNs=" + delta + ",wallDeltaNs=" + elapsedNs,
                    "ThreadMXBean.getThreadCpuTime"));
        }

        /**
         * Runs once per session: it tries to switch on thread CPU timing and records whether that
         * worked, logging the outcome once; a null or unsupporting bean marks CPU as unavailable.
         */
        private void ensureCpu(ThreadMXBean bean) {
            if (cpuAttempted) return;
            cpuAttempted = true;
            if (bean == null || !bean.isThreadCpuTimeSupported()) {
                cpuAvailable = false;
                EvriVel.ao2_logObservationDiagnostic("Thread CPU time unavailable");
                return;
            }
            try {
                // Availability is read back after enabling, so a setting that did not take effect
                // is reported as disabled.
                if (!bean.isThreadCpuTimeEnabled()) bean.setThreadCpuTimeEnabled(true);
                cpuAvailable = bean.isThreadCpuTimeEnabled();
                EvriVel.ao2_logObservationDiagnostic(cpuAvailable
                        ? "Thread CPU time enabled" : "Thread CPU time remained disabled");
            } catch (UnsupportedOperationException | SecurityException failure) {
                cpuAvailable = false;
                EvriVel.ao2_logObservationDiagnostic("Thread CPU time could not be enabled: "
                        + failure.getClass().getSimpleName());
            } catch (Throwable failure) {
                cpuAvailable = false;
                EvriVel.ao2_logObservationDiagnostic("Thread CPU time failed: "
                        + failure.getClass().getSimpleName());
            }
        }

        private long cpuTime(ThreadMXBean bean, long threadId) {
            // Returns -1 when CPU time is unavailable, the bean is missing or the id is not
            // positive, and on any exception; callers treat -1 as no reading.
            if (!cpuAvailable || bean == null || threadId <= 0L) return -1L;
            try {
                return bean.getThreadCpuTime(threadId);
            } catch (Throwable ignored) {
                return -1L;
            }
        }

        /**
         * Returns a copy of the current signals with the lock-wait fractions passed in and two
         * kinds that are always marked unavailable, so the live map is never handed out.
         */
        synchronized GlobalPressureSnapshot snapshot(double clientLock, double serverLock) {
            EnumMap<GlobalPressureSnapshot.SignalKind, GlobalPressureSnapshot.Signal> copy = new EnumMap<>(GlobalPressureSnapshot.SignalKind.class);
            copy.putAll(current);
            copy.put(GlobalPressureSnapshot.SignalKind.LOCK_WAIT_CLIENT,
                    new GlobalPressureSnapshot.Signal(true, clientLock, clientLock,
                            "directed CLIENT_MAIN wait-sample fraction", "ThreadInfo"));
            copy.put(GlobalPressureSnapshot.SignalKind.LOCK_WAIT_SERVER,
                    new GlobalPressureSnapshot.Signal(true, serverLock, serverLock,
                            "directed SERVER_MAIN wait-sample fraction", "ThreadInfo"));
            copy.put(GlobalPressureSnapshot.SignalKind.IO_ACTIVITY_OBSERVED,
                    new GlobalPressureSnapshot.Signal(false, 0.0d, 0.0d,
                            "legacy generic IO wrappers have no active callsites", "UNAVAILABLE"));
            copy.put(GlobalPressureSnapshot.SignalKind.WARMUP,
                    new GlobalPressureSnapshot.Signal(false, 0.0d, 0.0d,
                            "no dedicated warmup evidence in diagnostic pipeline", "UNAVAILABLE"));
            return new GlobalPressureSnapshot(System.currentTimeMillis(), WINDOW_NS / 1_000_000L, copy);
        }

        private long nonNegativeDelta(long currentValue, long previousValue) {
            // Any decrease reads as 0 instead of a negative delta.
            return currentValue >= previousValue ? currentValue - previousValue : 0L;
        }
    }

    /**
     * Test helper that writes one sample straight into the active window with the given flags.
     * Unlike recordSample it ignores the session cap, never replaces the stored identity, and
     * dereferences the role's state without a null check, so role must be non-null.
     */
    synchronized void recordSynthetic(long nowNs, EvriVel.HotspotProfiler.ObservedThreadRole role,
                                      TargetIdentity identity, boolean runnable, boolean lockWait, boolean ioWait) {
        RoleState state = roles.get(role);
        rotate(state, nowNs);
        state.active.totalValidSamples++;
        if (identity == null) {
            state.active.noTargetSamples++;
            return;
        }
        String key = identity.stableKey();
        // computeIfAbsent creates a session for every new key, without the 256-key limit that
        // recordSample applies.
        SessionTarget session = state.identities.computeIfAbsent(key,
                ignored -> new SessionTarget(identity, System.currentTimeMillis()));
        session.samples++;
        session.lastObservedEpochMs = System.currentTimeMillis();
        WindowCounts counts = state.active.targets.get(key);
        if (counts == null && state.active.targets.size() < ACTIVE_TARGET_CAP) {
            counts = new WindowCounts();
            state.active.targets.put(key, counts);
        }
        // A key that finds no room in a full window is counted as a tail sample and gets no state
        // split.
        if (counts == null) {
            state.active.tailSamples++;
            return;
        }
        counts.samples++;
        if (runnable) counts.runnable++;
        if (lockWait) counts.lockWait++;
        if (ioWait) counts.ioWait++;
    }

    synchronized void recordSyntheticGroups(
            long nowNs, EvriVel.HotspotProfiler.ObservedThreadRole role,
            TargetIdentity rawIdentity, List<AttributionGroup> groups,
            boolean runnable, boolean lockWait, boolean ioWait) {
        recordSyntheticGroups(nowNs, role, rawIdentity, groups, null, runnable, lockWait, ioWait);
    }

    /**
     * Records the target sample first, which also rotates windows, and then applies the groups to
     * the same active window.
     */
    synchronized void recordSyntheticGroups(
            long nowNs, EvriVel.HotspotProfiler.ObservedThreadRole role,
            TargetIdentity rawIdentity, List<AttributionGroup> groups,
            StackTraceEvidence stackEvidence,
            boolean runnable, boolean lockWait, boolean ioWait) {
        recordSynthetic(nowNs, role, rawIdentity, runnable, lockWait, ioWait);
        RoleState state = roles.get(role);
        recordGroups(state, state.active, groups, stackEvidence, runnable, lockWait, ioWait);
    }

    /**
     * Test helper that injects a CPU utilization with the same score ramp as putCpuSignal and
     * marks CPU as available, so diagnoses can reach CPU_COMPUTE without real thread timing.
     */
    synchronized void setCpuSignalForTest(EvriVel.HotspotProfiler.ObservedThreadRole role, double utilization) {
        GlobalPressureSnapshot.SignalKind kind = role == EvriVel.HotspotProfiler.ObservedThreadRole.CLIENT_MAIN
                ? GlobalPressureSnapshot.SignalKind.CLIENT_CPU : GlobalPressureSnapshot.SignalKind.SERVER_CPU;
        globalSensors.current.put(kind, new GlobalPressureSnapshot.Signal(true, clamp01((utilization - 0.15d) / 0.75d),
                utilization, "synthetic", "TEST"));
        globalSensors.cpuAvailable = true;
        globalSensors.baselineReady = true;
    }

    /**
     * Test dump of each role's sampler state, windows, sessions, stored evidence and pipeline
     * counters, plus the sensor state and costs; windowsJson here does not rotate, so nowNs only
     * affects ages.
     */
    synchronized JsonObject stateForTest(long nowNs) {
        JsonObject out = new JsonObject();
        JsonArray roleArray = new JsonArray();
        for (EvriVel.HotspotProfiler.ObservedThreadRole role : EvriVel.HotspotProfiler.ObservedThreadRole.values()) {
            RoleState state = roles.get(role);
            JsonObject roleJson = new JsonObject();
            roleJson.addProperty("threadRole", role.name());
            roleJson.addProperty("threadId", state.threadId);
            roleJson.addProperty("samplingMode", state.sampling.mode.name());
            roleJson.addProperty("burstTokens", state.sampling.burstTokens);
            roleJson.addProperty("lastRefillNs", state.sampling.lastRefillNs);
            roleJson.addProperty("burstStartNs", state.sampling.burstStartNs);
            roleJson.add("windows", windowsJson(state, nowNs, true));
            JsonArray identities = new JsonArray();
            for (Map.Entry<String, SessionTarget> entry : state.identities.entrySet()) {
                JsonObject identity = new JsonObject();
                identity.addProperty("stableKey", entry.getKey());
                identity.addProperty("samples", entry.getValue().samples);
                identity.addProperty("lastObservedEpochMs", entry.getValue().lastObservedEpochMs);
                identity.addProperty("lastObservedOwner", entry.getValue().lastObservedOwner == null
                        ? "" : entry.getValue().lastObservedOwner.stableKey());
                identities.add(identity);
            }
            roleJson.add("identities", identities);
            JsonArray groups = new JsonArray();
            for (Map.Entry<String, SessionGroup> entry : state.groups.entrySet()) {
                JsonObject group = new JsonObject();
                group.addProperty("stableKey", entry.getKey());
                group.addProperty("presences", entry.getValue().presences);
                group.addProperty("lastObservedEpochMs", entry.getValue().lastObservedEpochMs);
                groups.add(group);
            }
            roleJson.add("groups", groups);
            JsonObject stackEvidence = new JsonObject();
            for (Map.Entry<String, ArrayDeque<StackTraceEvidence>> entry : state.stackEvidence.entrySet()) {
                JsonArray samples = new JsonArray();
                for (StackTraceEvidence sample : entry.getValue()) samples.add(sample.toJson());
                stackEvidence.add(entry.getKey(), samples);
            }
            roleJson.add("stackEvidence", stackEvidence);
            roleJson.add("pipeline", pipeline.get(role).toJson());
            roleArray.add(roleJson);
        }
        out.add("roles", roleArray);
        out.add("globalSensors", globalSensors.stateJsonForTest());
        out.add("overhead", costs.toJson());
        return out;
    }
}
