/*
 * Runs IOISH tasks on one low-priority daemon thread behind a bounded queue, and sheds load by
 * counting admitted tasks in queued and dropping or coalescing them once the soft and hard caps
 * are reached. heartbeat must be called periodically. It supplies the clock used to age queued
 * tasks, and it recomputes the caps, run-time budget and age limit from the smoothed queue depth,
 * drop rate and overrun rate. Above the soft cap, submit routes a task into a per-key slot where a
 * newer task replaces an older unstarted one, and a single drain task per key runs whatever the
 * slot holds. The dropped and overrun counters feed back into the next heartbeat.
 */
package org.evrivel;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class AO2Scheduler {
    enum TaskKind { IOISH }

    /**
     * The executor queue holds 192 tasks, and when it is full the rejection handler only counts a
     * drop.
     */
    private static final int QUEUE_CAPACITY = 192;
    /**
     * Pruning starts once either coalescing map exceeds 384 keys and removes at most 192 idle keys
     * per heartbeat; each drain task runs at most 4 slot values.
     */
    private static final int COALESCE_MAX = 384;
    private static final int COALESCE_TARGET = 192;
    private static final int COALESCE_DRAIN_LIMIT = 4;

    private final ThreadPoolExecutor ioish;

    /**
     * Counts tasks admitted but not yet finished; finishQueued decrements it and floors it at
     * zero.
     */
    private final AtomicLong queued = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong overrun = new AtomicLong();

    private final ConcurrentHashMap<Long, AtomicReference<Runnable>> coalesce = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, AtomicInteger> inFlight = new ConcurrentHashMap<>();
    /**
     * Clock last pushed by heartbeat; enqueue times and age checks read this instead of
     * System.nanoTime, so ages only advance as heartbeats arrive.
     */
    private final AtomicLong nowNs = new AtomicLong(System.nanoTime());

    /**
     * Starting caps until the first heartbeat replaces them; after that, soft stays in 24..96 and
     * hard in 64..160.
     */
    private volatile long hardCap = 128;
    private volatile long softCap = 64;
    private volatile long maxRunNs = 3_000_000L;
    private volatile long maxQueueAgeNs = 250_000_000L;

    private volatile long lastDroppedSeen;
    private volatile long lastOverrunSeen;

    /**
     * Smoothed values updated only by heartbeat and combined there into one pressure figure.
     */
    private volatile double ewmaQueue;
    private volatile double ewmaDropDelta;
    private volatile double ewmaOverrunDelta;

    AO2Scheduler() {
        ArrayBlockingQueue<Runnable> q = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        // Exactly one worker thread, so tasks run one after another in queue order.
        this.ioish = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                q,
                r -> {
                    Thread t = new Thread(r, "AO2-ioish");
                    t.setDaemon(true);
                    t.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
                    return t;
                },
                (r, executor) -> dropped.incrementAndGet()
        );
        // Starts the worker thread immediately rather than on the first execute.
        ioish.prestartAllCoreThreads();
    }

    void heartbeat(long ns) {
        // A positive ns replaces the shared clock; zero or negative keeps the old clock, but the
        // limits are still recomputed.
        if (ns > 0L) {
            nowNs.lazySet(ns);
        }
        long q = Math.max(0L, queued.get());
        long d = Math.max(0L, dropped.get());
        long o = Math.max(0L, overrun.get());
        // Only the drops and overruns since the previous heartbeat count, so a burst raises
        // pressure for a few beats and then decays.
        long dDelta = Math.max(0L, d - lastDroppedSeen);
        long oDelta = Math.max(0L, o - lastOverrunSeen);
        lastDroppedSeen = d;
        lastOverrunSeen = o;

        // Exponential averages: queue depth moves 12% toward the latest sample, and the drop and
        // overrun deltas move 18%.
        ewmaQueue += 0.12 * (q - ewmaQueue);
        ewmaDropDelta += 0.18 * (dDelta - ewmaDropDelta);
        ewmaOverrunDelta += 0.18 * (oDelta - ewmaOverrunDelta);

        // Drops weigh 4 and overruns 3 against queue depth, scaled by 64 and clamped to 0..1; for
        // example, ewmaQueue 32 with no drops or overruns gives pressure 0.5, so soft = round(96 -
        // 36) = 60 and hard = round(160 - 48) = 112.
        double pressure = clamp01((ewmaQueue + ewmaDropDelta * 4.0 + ewmaOverrunDelta * 3.0) / 64.0);
        long newSoft = clampLong(Math.round(96.0 - (72.0 * pressure)), 24, 96);
        long newHard = clampLong(Math.round(160.0 - (96.0 * pressure)), 64, 160);
        // Keeps at least 16 slots between the soft and hard caps.
        if (newHard < newSoft + 16) {
            newHard = newSoft + 16;
        }
        softCap = newSoft;
        hardCap = newHard;

        // At pressure 0 a task may run 8 ms and wait 500 ms; at pressure 1 the limits fall to 2 ms
        // and 120 ms; pressure 0.5 gives 5 ms and 310 ms.
        maxRunNs = clampLong(Math.round(8_000_000.0 - (6_000_000.0 * pressure)), 2_000_000L, 8_000_000L);
        maxQueueAgeNs = clampLong(Math.round(500_000_000.0 - (380_000_000.0 * pressure)), 120_000_000L, 500_000_000L);

        pruneCoalescedIfNeeded();
    }

    void submit(TaskKind kind, Runnable r) {
        // A null argument or a kind other than IOISH returns silently without touching any
        // counter.
        if (kind == null || r == null) {
            return;
        }
        if (kind != TaskKind.IOISH) {
            return;
        }

        long q = queued.get();
        // At or above the hard cap the task is counted as dropped and never runs.
        if (q >= hardCap) {
            dropped.incrementAndGet();
            return;
        }

        long q2 = queued.incrementAndGet();
        // Above the soft cap the increment is undone, because submitCoalesced counts its own drain
        // task; the key comes from kind and class name, so all tasks of one class share a slot and
        // only the latest is kept.
        if (q2 > softCap) {
            finishQueued();

            long key = mix64((((long) kind.ordinal()) << 32) ^ r.getClass().getName().hashCode());
            submitCoalesced(kind, key, r);
            return;
        }

        // The enqueue time comes from the heartbeat clock, and runGuarded later compares it
        // against maxQueueAgeNs.
        final long enqNs = nowNs.get();
        try {
            // If execute throws, the admission is undone and counted as a drop.
            ioish.execute(() -> runGuarded(r, enqNs));
        } catch (Throwable ignored) {
            finishQueued();
            dropped.incrementAndGet();
        }
    }

    void submitCoalesced(TaskKind kind, long key, Runnable r) {
        if (kind == null || r == null) {
            return;
        }
        if (kind != TaskKind.IOISH) {
            return;
        }

        // The caller's key is xored with a fixed constant and mixed again before it is used as the
        // map key.
        long k = mix64(key ^ 0x9E3779B97F4A7C15L);
        // An existing slot is overwritten with r, so an older unstarted task for this key is
        // discarded without being counted; putIfAbsent makes racing first callers share one slot.
        AtomicReference<Runnable> slot = coalesce.get(k);
        if (slot == null) {
            AtomicReference<Runnable> n = new AtomicReference<>(r);
            AtomicReference<Runnable> prev = coalesce.putIfAbsent(k, n);
            slot = prev != null ? prev : n;
        } else {
            slot.lazySet(r);
        }

        AtomicInteger f = inFlight.get(k);
        if (f == null) {
            AtomicInteger n = new AtomicInteger();
            AtomicInteger prev = inFlight.putIfAbsent(k, n);
            f = prev != null ? prev : n;
        }

        // Only the caller that flips the flag from 0 to 1 schedules a drain; other callers rely on
        // the pending drain to pick up their value from the slot.
        if (!f.compareAndSet(0, 1)) {
            return;
        }

        // At the hard cap the flag is cleared so a later submit can retry, but r stays in the slot
        // and can run with the next drain.
        if (queued.get() >= hardCap) {
            f.set(0);
            dropped.incrementAndGet();
            return;
        }

        queued.incrementAndGet();

        final long enqNs = nowNs.get();
        final AtomicReference<Runnable> slotFinal = slot;
        final AtomicInteger fFinal = f;
        try {
            ioish.execute(() -> runCoalescedGuarded(slotFinal, fFinal, enqNs));
        } catch (Throwable ignored) {
            finishQueued();
            fFinal.set(0);
            dropped.incrementAndGet();
        }
    }

    /**
     * Accessors report the counters floored at zero.
     */
    long queued() {
        return Math.max(0L, queued.get());
    }

    long dropped() {
        return Math.max(0L, dropped.get());
    }

    long overrun() {
        return Math.max(0L, overrun.get());
    }

    private void runGuarded(Runnable r, long enqNs) {
        long now = nowNs.get();
        if (now <= 0L) {
            now = System.nanoTime();
        }

        // A task that waited longer than maxQueueAgeNs by the heartbeat clock is dropped without
        // running; for example, a task enqueued at 1,000,000,000 and checked at 1,400,000,000
        // under a 310,000,000 limit is dropped.
        if (now - enqNs > maxQueueAgeNs) {
            finishQueued();
            dropped.incrementAndGet();
            return;
        }

        long start = System.nanoTime();
        // An exception counts as a drop; finally always releases the queued count and counts an
        // overrun when wall time exceeds maxRunNs.
        try {
            r.run();
        } catch (Throwable ignored) {
            dropped.incrementAndGet();
        } finally {
            finishQueued();
            long end = System.nanoTime();
            if (end - start > maxRunNs) {
                overrun.incrementAndGet();
            }
        }
    }

    private void runCoalescedGuarded(AtomicReference<Runnable> slot, AtomicInteger inFlightFlag, long enqNs) {
        long now = nowNs.get();
        if (now <= 0L) {
            now = System.nanoTime();
        }

        // A stale drain is dropped only when the slot is empty; a waiting value still runs however
        // old it is.
        if (now - enqNs > maxQueueAgeNs && slot.get() == null) {
            finishQueued();
            dropped.incrementAndGet();
            inFlightFlag.set(0);
            return;
        }

        long start = System.nanoTime();
        try {
            // Takes and clears the slot up to four times, so values written while an earlier one
            // runs are picked up by the same task.
            for (int i = 0; i < COALESCE_DRAIN_LIMIT; i++) {
                Runnable rr = slot.getAndSet(null);
                if (rr == null) {
                    break;
                }
                try {
                    rr.run();
                } catch (Throwable ignored) {
                    dropped.incrementAndGet();
                }
            }
        } finally {
            finishQueued();
            long end = System.nanoTime();
            if (end - start > maxRunNs) {
                overrun.incrementAndGet();
            }

            // The flag is cleared before the slot is re-checked, so a submit arriving in between
            // either schedules its own drain or is seen here, and the CAS lets only one side
            // reschedule.
            inFlightFlag.set(0);
            if (slot.get() != null && inFlightFlag.compareAndSet(0, 1)) {
                long followupEnqNs = nowNs.get();
                if (followupEnqNs <= 0L) {
                    followupEnqNs = System.nanoTime();
                }
                // The follow-up is counted like a new admission but skips the hard-cap check.
                queued.incrementAndGet();
                long finalFollowupEnqNs = followupEnqNs;
                try {
                    ioish.execute(() -> runCoalescedGuarded(slot, inFlightFlag, finalFollowupEnqNs));
                } catch (Throwable ignored) {
                    finishQueued();
                    inFlightFlag.set(0);
                    dropped.incrementAndGet();
                }
            }
        }
    }

    private void pruneCoalescedIfNeeded() {
        // Nothing is pruned while both maps hold at most 384 keys.
        if (coalesce.size() <= COALESCE_MAX && inFlight.size() <= COALESCE_MAX) {
            return;
        }

        int removed = 0;
        for (Map.Entry<Long, AtomicReference<Runnable>> e : coalesce.entrySet()) {
            if (removed >= COALESCE_TARGET) {
                break;
            }
            Long key = e.getKey();
            AtomicReference<Runnable> slot = e.getValue();
            AtomicInteger flag = inFlight.get(key);
            // A key is idle when its slot is empty and no drain is scheduled; remove(key, slot)
            // succeeds only if the mapping was not replaced meanwhile, and the inFlight entry goes
            // with it.
            boolean idle = (slot == null || slot.get() == null)
                    && (flag == null || flag.get() == 0);
            if (!idle) {
                continue;
            }
            if (slot == null || coalesce.remove(key, slot)) {
                if (flag != null) {
                    inFlight.remove(key, flag);
                }
                removed++;
            }
        }
    }

    private void finishQueued() {
        // A decrement below zero is reset to zero; the CAS leaves the value alone if another
        // thread changed it first.
        long v = queued.decrementAndGet();
        if (v < 0L) {
            queued.compareAndSet(v, 0L);
        }
    }

    private static double clamp01(double v) {
        if (v < 0.0) {
            return 0.0;
        }
        if (v > 1.0) {
            return 1.0;
        }
        return v;
    }

    private static long clampLong(long v, long lo, long hi) {
        if (v < lo) {
            return lo;
        }
        if (v > hi) {
            return hi;
        }
        return v;
    }

    private static long mix64(long z) {
        // Three xor-shift-multiply rounds spread every input bit across the 64-bit result, so keys
        // that differ only in low bits land on unrelated values.
        z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
        z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return z ^ (z >>> 33);
    }
}
