/*
 * Keeps one session per server object, each with a fixed-size ring of paired tick timings. Callers
 * report tickStarted and then tickEnded for each tick. The start opens a pair, and the end closes
 * it and writes one record only when it comes from the same thread, follows a one-step tick count
 * and has an ordered interval. All shared state sits behind a single lock, so snapshots copy a
 * consistent view while writers wait. Finished sessions move to a short queue so cursors keyed by
 * session id stay readable after the server stops.
 */
package org.evrivel.observation;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * Captures server tick observations as one actively written record: event monotonic timing
 * plus the corresponding Minecraft recorded timing.
 */
public final class ServerTickMonitor {
  /**
   * Default ring size per session; once full, each new record replaces the oldest one and is
   * counted as overwritten.
   */
  public static final int DEFAULT_RING_CAPACITY = 4096;

  // Keep a small tail of completed sessions readable by session id.
  private static final int COMPLETED_SESSION_RETENTION = 4;

  /**
   * Single lock guarding the active map, the completed queue, the id counter and every
   * SessionState field.
   */
  private final Object guard = new Object();
  /**
   * Identity map, so two server objects that compare equal still get separate sessions.
   */
  private final IdentityHashMap<Object, SessionState> active = new IdentityHashMap<>();
  private final ArrayDeque<SessionState> completed = new ArrayDeque<>();
  private final LongSupplier monotonicClock;
  private final int ringCapacity;
  /**
   * Sampling period for overhead timing: 0 disables it, 1 times every tick, 128 times one tick in
   * 128.
   */
  private final int overheadSampleEveryTicks;
  private long nextSessionId = 1L;

  /**
   * Defaults to System.nanoTime, with overhead timing on one tick in 128.
   */
  public ServerTickMonitor() {
    this(DEFAULT_RING_CAPACITY, System::nanoTime, 128);
  }

  public ServerTickMonitor(int ringCapacity, LongSupplier monotonicClock,
      boolean overheadDiagnostics) {
    // true maps to timing every tick, false to no timing.
    this(ringCapacity, monotonicClock, overheadDiagnostics ? 1 : 0);
  }

  public ServerTickMonitor(int ringCapacity, LongSupplier monotonicClock,
      int overheadSampleEveryTicks) {
    if (ringCapacity < 1) throw new IllegalArgumentException("ringCapacity must be positive");
    if (monotonicClock == null) throw new IllegalArgumentException("monotonicClock is required");
    if (overheadSampleEveryTicks < 0) {
      throw new IllegalArgumentException("overheadSampleEveryTicks must be non-negative");
    }
    this.ringCapacity = ringCapacity;
    this.monotonicClock = monotonicClock;
    this.overheadSampleEveryTicks = overheadSampleEveryTicks;
  }

  /**
   * Starting again for the same server finishes its old session first, which moves it to the
   * completed queue, and the caller gets a fresh id.
   */
  public long serverStarted(Object server) {
    requireServer(server);
    synchronized (guard) {
      SessionState old = active.remove(server);
      if (old != null) finish(old);
      long id = nextSessionId++;
      // Stops ids from wrapping past Long.MAX_VALUE into non-positive values, which snapshots
      // reject.
      if (id <= 0) throw new IllegalStateException("sessionId exhausted");
      active.put(server, new SessionState(id, ringCapacity, overheadSampleEveryTicks));
      return id;
    }
  }

  public void serverStopped(Object server) {
    requireServer(server);
    synchronized (guard) {
      SessionState state = active.remove(server);
      if (state != null) finish(state);
    }
  }

  public void tickStarted(Object server, int tickCount) {
    requireServer(server);
    // Read before taking the lock so the pair's start marks when the event arrived; any wait for
    // the lock comes after it and shows up in the start overhead when sampled.
    long eventStart = monotonicClock.getAsLong();
    synchronized (guard) {
      SessionState state = active.get(server);
      // A tick with no prior serverStarted call opens a session implicitly.
      if (state == null) {
        state = new SessionState(nextSessionId++, ringCapacity, overheadSampleEveryTicks);
        active.put(server, state);
      }
      // A start while a pair is still open means the previous end never arrived; it is counted as
      // an anomaly and an incomplete pair, then replaced.
      if (state.pairOpen) {
        state.anomalies++;
        state.incompletePairs++;
        state.pairOpen = false;
      }
      state.pairOpen = true;
      state.startNs = eventStart;
      state.startTickCount = tickCount;
      // The thread that opens the pair must also close it; tickEnded compares against this id.
      state.writerThreadId = Thread.currentThread().getId();
      // Sampling is decided at start so that start, write and end overhead are all measured for
      // the same tick.
      state.diagnoseOpenPair = state.shouldSampleOverhead();
      if (state.diagnoseOpenPair)
        state.recordStartOverhead(monotonicClock.getAsLong() - eventStart);
    }
  }

  public void tickEnded(Object server, int tickCount, long minecraftRecordedDurationNs) {
    requireServer(server);
    long eventEnd = monotonicClock.getAsLong();
    synchronized (guard) {
      SessionState state = active.get(server);
      // An end with no session or no open pair is dropped; anomalies are counted only when a
      // session exists.
      if (state == null || !state.pairOpen) {
        if (state != null) state.anomalies++;
        return;
      }
      // Closing the pair before validation means a rejected end is not counted again as incomplete
      // by the next tickStarted.
      state.pairOpen = false;
      if (state.writerThreadId != Thread.currentThread().getId()) {
        state.threadViolations++;
        state.anomalies++;
        state.incompletePairs++;
        return;
      }
      // Rejects an end earlier than its start, a negative recorded duration, or a tick count other
      // than the start count plus one. For example, a start at 41 must end at 42, not 43.
      if (eventEnd < state.startNs || minecraftRecordedDurationNs < 0
          || tickCount != state.startTickCount + 1) {
        state.anomalies++;
        state.incompletePairs++;
        return;
      }
      boolean diagnose = state.diagnoseOpenPair;
      // Write and end overhead are timed only for ticks sampled at start; end overhead runs from
      // eventEnd, so it covers the lock wait, the checks and the write.
      long recordStart = diagnose ? monotonicClock.getAsLong() : 0L;
      state.record(tickCount, state.startNs, eventEnd, minecraftRecordedDurationNs);
      if (diagnose) {
        state.recordWriteOverhead(monotonicClock.getAsLong() - recordStart);
        state.recordEndOverhead(monotonicClock.getAsLong() - eventEnd);
      }
    }
  }

  /** Returns an atomic snapshot. This method does not append JSON or perform I/O. */
  public ServerTickSnapshot snapshotSince(Object server, long afterSequence) {
    requireServer(server);
    if (afterSequence < 0) throw new IllegalArgumentException("afterSequence must be non-negative");
    synchronized (guard) {
      SessionState state = active.get(server);
      // Returns null when the server has no active session; stopped sessions are reachable only
      // through snapshotSession.
      return state == null ? null : state.snapshot(afterSequence);
    }
  }

  /** Reads by the durable session cursor, including briefly retained completed sessions. */
  public ServerTickSnapshot snapshotSession(long sessionId, long afterSequence) {
    if (sessionId <= 0 || afterSequence < 0)
      throw new IllegalArgumentException("invalid cursor");
    synchronized (guard) {
      // Active sessions are searched first, then the retained completed ones from oldest to
      // newest.
      for (SessionState state : active.values())
        if (state.sessionId == sessionId) return state.snapshot(afterSequence);
      for (SessionState state : completed)
        if (state.sessionId == sessionId) return state.snapshot(afterSequence);
      return null;
    }
  }

  public int activeSessionCount() {
    synchronized (guard) {
      return active.size();
    }
  }

  /** Index into Minecraft's tick time ring for the given completed tick count. */
  public static int minecraftTickTimesSlot(int completedTickCount, int slotCount) {
    // floorMod keeps the slot in range for negative counts: count -1 with 100 slots gives 99, and
    // count 205 gives 5.
    if (slotCount <= 0) throw new IllegalArgumentException("slotCount must be positive");
    return Math.floorMod(completedTickCount, slotCount);
  }

  private void finish(SessionState state) {
    // A pair still open at finish counts as incomplete but not as an anomaly.
    if (state.pairOpen) {
      state.pairOpen = false;
      state.incompletePairs++;
    }
    state.active = false;
    // Only the COMPLETED_SESSION_RETENTION most recent finished sessions are kept, so the fifth
    // finish drops the oldest.
    completed.addLast(state);
    while (completed.size() > COMPLETED_SESSION_RETENTION) completed.removeFirst();
  }

  private static void requireServer(Object server) {
    if (server == null) throw new IllegalArgumentException("server is required");
  }

  /**
   * Per-session ring held as parallel arrays indexed by writeIndex, plus counters and overhead
   * totals; every access happens under the enclosing monitor's lock.
   */
  private static final class SessionState {
    final long sessionId;
    final int capacity;
    final long[] sequences;
    final int[] tickCounts;
    final long[] starts;
    final long[] ends;
    final long[] forgeSpans;
    final long[] minecraftDurations;
    final int overheadSampleEveryTicks;
    boolean active = true;
    boolean pairOpen;
    long startNs;
    int startTickCount;
    long writerThreadId;
    boolean diagnoseOpenPair;
    long overheadOpportunities;
    /**
     * Sequences start at 1, so a cursor of 0 reads everything retained.
     */
    long nextSequence = 1L;
    int size;
    /**
     * Slot for the next write; wraps to 0 after capacity - 1.
     */
    int writeIndex;
    long overwritten;
    long anomalies;
    long incompletePairs;
    long threadViolations;
    long startOverheadCount, startOverheadTotal, startOverheadMax;
    long endOverheadCount, endOverheadTotal, endOverheadMax;
    long writeOverheadCount, writeOverheadTotal, writeOverheadMax;

    SessionState(long sessionId, int capacity, int overheadSampleEveryTicks) {
      this.sessionId = sessionId;
      this.capacity = capacity;
      this.overheadSampleEveryTicks = overheadSampleEveryTicks;
      sequences = new long[capacity];
      tickCounts = new int[capacity];
      starts = new long[capacity];
      ends = new long[capacity];
      forgeSpans = new long[capacity];
      minecraftDurations = new long[capacity];
    }

    void record(int tickCount, long start, long end, long minecraftDuration) {
      long sequence = nextSequence++;
      if (sequence <= 0) throw new IllegalStateException("sequence exhausted");
      // Once full, size stays at capacity and each write replaces the oldest slot, counted in
      // overwritten.
      if (size == capacity) {
        overwritten++;
      } else {
        size++;
      }
      sequences[writeIndex] = sequence;
      tickCounts[writeIndex] = tickCount;
      starts[writeIndex] = start;
      ends[writeIndex] = end;
      forgeSpans[writeIndex] = end - start;
      minecraftDurations[writeIndex] = minecraftDuration;
      writeIndex = (writeIndex + 1) % capacity;
    }

    ServerTickSnapshot snapshot(long afterSequence) {
      // Retained sequences are contiguous and end at nextSequence - 1: with nextSequence 11 and
      // size 4 they run from 7 to 10. An empty ring reports 0 for both.
      long first = size == 0 ? 0L : nextSequence - size;
      long last = size == 0 ? 0L : nextSequence - 1L;
      // Counts sequences after the cursor that were overwritten: a cursor of 3 with first 7 loses
      // 4, 5 and 6, so 3. A cursor of 6 or later loses none.
      long lost = first == 0 || afterSequence >= first - 1 ? 0 : first - afterSequence - 1;
      int requestedCount = 0;
      // A cursor of 8 with last 10 asks from 9, so the array holds 2 samples; a cursor at or
      // beyond last gives an empty list.
      if (size > 0 && afterSequence < last) {
        long firstRequested = Math.max(first, afterSequence + 1L);
        requestedCount = (int) (last - firstRequested + 1L);
      }
      ServerTickSample[] copy = new ServerTickSample[requestedCount];
      // The oldest slot is size positions behind writeIndex: capacity 4, writeIndex 2 and size 4
      // give slot 2.
      int oldest = Math.floorMod(writeIndex - size, capacity);
      int out = 0;
      for (int offset = 0; offset < size; offset++) {
        int index = (oldest + offset) % capacity;
        if (sequences[index] > afterSequence) {
          copy[out++] =
              new ServerTickSample(sessionId, sequences[index], tickCounts[index], starts[index],
                  ends[index], forgeSpans[index], minecraftDurations[index]);
        }
      }
      return new ServerTickSnapshot(sessionId, active, afterSequence, first, last, lost,
          overwritten, anomalies, incompletePairs, threadViolations, List.of(copy), overhead());
    }

    /**
     * Means are 0 for counters with no samples; enabled reflects only whether a sampling period
     * was set.
     */
    ServerTickOverheadSnapshot overhead() {
      return new ServerTickOverheadSnapshot(overheadSampleEveryTicks > 0, startOverheadCount,
          mean(startOverheadTotal, startOverheadCount), startOverheadMax, endOverheadCount,
          mean(endOverheadTotal, endOverheadCount), endOverheadMax, writeOverheadCount,
          mean(writeOverheadTotal, writeOverheadCount), writeOverheadMax);
    }

    boolean shouldSampleOverhead() {
      if (overheadSampleEveryTicks == 0) return false;
      // Every start counts as an opportunity when enabled: with period 128, opportunities 0, 128
      // and 256 are sampled.
      long opportunity = overheadOpportunities++;
      return opportunity % overheadSampleEveryTicks == 0L;
    }

    void recordStartOverhead(long value) {
      startOverheadCount++;
      // Negative readings are floored to 0, and totals saturate at Long.MAX_VALUE instead of
      // wrapping.
      startOverheadTotal = saturatingAdd(startOverheadTotal, nonnegative(value));
      startOverheadMax = Math.max(startOverheadMax, nonnegative(value));
    }

    void recordEndOverhead(long value) {
      endOverheadCount++;
      endOverheadTotal = saturatingAdd(endOverheadTotal, nonnegative(value));
      endOverheadMax = Math.max(endOverheadMax, nonnegative(value));
    }

    void recordWriteOverhead(long value) {
      writeOverheadCount++;
      writeOverheadTotal = saturatingAdd(writeOverheadTotal, nonnegative(value));
      writeOverheadMax = Math.max(writeOverheadMax, nonnegative(value));
    }

    private static long nonnegative(long value) {
      return Math.max(0L, value);
    }

    private static double mean(long total, long count) {
      return count == 0L ? 0.0 : total / (double) count;
    }

    private static long saturatingAdd(long left, long right) {
      // Clamps when the sum would exceed Long.MAX_VALUE; both inputs are non-negative here, so
      // this is the only overflow direction.
      return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }
  }
}
