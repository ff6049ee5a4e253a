/*
 * Classifies a rotating window of proactive seeds by the kernel's coverage assessment of each
 * seed's domain, and appends a gap event to the gap store for each assessment not already stored.
 * Each call examines at most MAX_SEEDS_PER_PULSE seeds, starting at a cursor kept between calls,
 * so successive calls walk the seed set round-robin. Per-class counts and the number appended are
 * reported in a Result. The method is synchronized because the cursor is shared instance state.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;

/**
 * Classifies proactive gaps against the executable compiler kernel and appends lifecycle facts. Discovery breadth is
 * intentionally not used as modern capability proof.
 */
public final class AutonomousCapabilityCoverageEngine {
  /** Fixed per-pulse work budget. */
  public static final int MAX_SEEDS_PER_PULSE = 24;

  /** Engine status. */
  public enum Status { UPDATED, NO_CHANGE, BLOCKED }
  /**
   * Index where the next call starts. It advances only after a pass with no failed append, and is
   * kept modulo the current seed count.
   */
  private int cursor;
  /** Coverage pulse result. */
  public record Result(
      Status status,
      int examined,
      int appended,
      int executable,
      int describedOnly,
      int undiscovered,
      String lastIdentity,
      String detail) {}
  /** Updates coverage. */
  public synchronized Result evaluate(
      ProactiveMiniOptimizerSeedStore.Snapshot seedSnapshot,
      GeneratedCapabilityKernel kernel,
      AutonomousCapabilityGapStore store,
      long evaluatedAtEpochMs) {
    if (seedSnapshot == null || kernel == null || store == null) {
      return new Result(Status.BLOCKED, 0, 0, 0, 0, 0, "", "capability coverage inputs required");
    }
    // A degraded seed store or gap store blocks before any work, leaving the cursor unchanged.
    if (seedSnapshot.health().status() == ProactiveMiniOptimizerSeedStore.Status.DEGRADED
        || store.snapshot().health().status() == AutonomousCapabilityGapStore.Status.DEGRADED) {
      return new Result(Status.BLOCKED, 0, 0, 0, 0, 0, "", "capability coverage store degraded");
    }
    // The cursor indexes into this list, so the walk follows the map's value order.
    List<ProactiveMiniOptimizerSeed> seeds =
        new ArrayList<>(seedSnapshot.latestBySeedIdentity().values());
    if (seeds.isEmpty()) {
      return new Result(Status.NO_CHANGE, 0, 0, 0, 0, 0, "", "no proactive seeds");
    }
    int examined = 0;
    int appended = 0;
    int executable = 0;
    int describedOnly = 0;
    int undiscovered = 0;
    String last = "";
    // Example: with 30 seeds and cursor 20, the loop visits indices 20 to 29 and then 0 to 13, and
    // the cursor becomes (20 + 24) % 30 = 14. With 5 seeds, each is visited once.
    int budget = Math.min(MAX_SEEDS_PER_PULSE, seeds.size());
    for (int index = 0; index < budget; index++) {
      ProactiveMiniOptimizerSeed seed = seeds.get((cursor + index) % seeds.size());
      examined++;
      GeneratedCapabilityKernel.CoverageAssessment coverage = kernel.assess(seed.domain());
      // The counts include every examined seed, including those whose event is already stored.
      switch (coverage.coverage()) {
        case EXECUTABLE -> executable++;
        case DESCRIBED_ONLY -> describedOnly++;
        case UNDISCOVERED -> undiscovered++;
      }
      AutonomousCapabilityGapStore.Event event = AutonomousCapabilityGapStore.Event.create(
          seed, coverage, evaluatedAtEpochMs);
      AutonomousCapabilityGapStore.Event prior =
          store.snapshot().events().get(event.eventIdentity());
      // The identity covers the state and coverage, so one already stored for the surface is
      // skipped, latest or not, and repeated pulses append nothing new.
      if (prior != null) {
        continue;
      }
      // Append results other than APPENDED, CONFLICT and DEGRADED change no count and the loop
      // continues.
      AutonomousCapabilityGapStore.AppendResult append = store.append(event);
      if (append == AutonomousCapabilityGapStore.AppendResult.APPENDED) {
        appended++;
        last = event.eventIdentity();
      } else if (append == AutonomousCapabilityGapStore.AppendResult.CONFLICT
          || append == AutonomousCapabilityGapStore.AppendResult.DEGRADED) {
        // Returns the counts so far without advancing the cursor, so the next call starts from the
        // same seed.
        return new Result(
            Status.BLOCKED,
            examined,
            appended,
            executable,
            describedOnly,
            undiscovered,
            last,
            "capability gap persistence failed closed");
      }
    }
    // Advanced by the full budget even when every event already existed.
    cursor = (cursor + budget) % seeds.size();
    return new Result(
        appended > 0 ? Status.UPDATED : Status.NO_CHANGE,
        examined,
        appended,
        executable,
        describedOnly,
        undiscovered,
        last,
        "ecosystem discovery distinguished from modern executable capability coverage");
  }
}
