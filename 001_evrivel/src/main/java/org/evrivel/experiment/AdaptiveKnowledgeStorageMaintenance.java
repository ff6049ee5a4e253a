/*
 * Picks at most one JSONL store per call and asks AdaptiveSegmentedJsonlStore to compact it, with
 * limits that depend on whether the game is active and how many mods are loaded. Targets are
 * sorted once, by descending priority and then role. runIfDue throttles calls by a minimum gap and
 * may defer under load or regime pressure. Otherwise it scores each store by bytes over threshold,
 * excess cold segments, priority and optional semantic pressure, compacts the top scorer and
 * updates the counters. updateSemanticPressure supplies per-role retired-record counts that can
 * make a store eligible below the byte threshold. snapshot() returns the cached Snapshot, which
 * only runIfDue refreshes by re-reading every store's metrics.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runtime-adaptive, fail-local compaction pool for high-volume knowledge stores. */
public final class AdaptiveKnowledgeStorageMaintenance {
  /**
   * Copied into every Snapshot, including the initial cached one.
   */
  public static final String POLICY_VERSION = "adaptive-knowledge-storage-v1";

  /** Immutable file target ordered only when callers construct the maintenance coordinator. */
  public record StoreTarget(String role, Path path, int priority) {
    /**
     * The path is made absolute and normalized, and it must have a file name, so a bare filesystem
     * root is rejected; priority may be zero but not negative.
     */
    public StoreTarget {
      role = ContractValues.requireText(role, "role");
      if (path == null || path.getFileName() == null) throw new IllegalArgumentException("store path required");
      path = path.toAbsolutePath().normalize();
      if (priority < 0) throw new IllegalArgumentException("negative priority");
    }
  }

  /** Audit/test-visible summary of the maintenance counters and aggregated store metrics. */
  public record Snapshot(
      String policyVersion,
      long runs,
      long compactions,
      long consolidations,
      long deferrals,
      long ioFailures,
      long linesMoved,
      long bytesSaved,
      long hotBytes,
      long coldCompressedBytes,
      long equivalentUncompressedBytes,
      long physicalBytes,
      int coldSegments,
      int storesPresent,
      String lastStatus,
      String lastStoreRole,
      long lastWorkNanos,
      long lastRunEpochMs,
      String detail,
      long semanticDrivenRuns,
      long retiredEquivalentRecords,
      String lastSemanticPressureIdentity) {}

  /** Semantic pressure reported for a store role by its owner. */
  public record SemanticPressure(
      String role,
      long totalRecords,
      long activeRecords,
      long retiredEquivalentRecords,
      String identity) {
    /**
     * Active and retired counts are each bounded by the total, but their sum is not checked
     * against it.
     */
    public SemanticPressure {
      role = ContractValues.requireText(role, "role");
      if (totalRecords < 0
          || activeRecords < 0
          || retiredEquivalentRecords < 0
          || activeRecords > totalRecords
          || retiredEquivalentRecords > totalRecords) {
        throw new IllegalArgumentException("invalid semantic pressure counts");
      }
      identity = ContractValues.requireText(identity, "semantic pressure identity");
    }
  }

  /**
   * Immutable and in priority order; because later candidates need strictly higher pressure, the
   * earlier target wins a tie.
   */
  private final List<StoreTarget> targets;
  /**
   * Holds the latest report per role, only for roles present in targets; entries are replaced,
   * never removed.
   */
  private final Map<String, SemanticPressure> semanticPressure = new HashMap<>();
  private long runs;
  private long compactions;
  private long consolidations;
  private long deferrals;
  private long ioFailures;
  private long linesMoved;
  private long bytesSaved;
  private long semanticDrivenRuns;
  /**
   * Zero means no run has passed the throttle yet, so the first call is never throttled.
   */
  private long lastRunNs;
  private long lastRunEpochMs;
  private long lastWorkNanos;
  private String lastStatus = "NOT_RUN";
  private String lastStoreRole = "";
  private String detail = "";
  private String lastSemanticPressureIdentity = "";
  /**
   * Returned by snapshot() and by throttled calls until the first unthrottled runIfDue pass
   * refreshes it.
   */
  private Snapshot cached =
      new Snapshot(
          POLICY_VERSION, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "NOT_RUN", "", 0, 0, "not run", 0, 0, "");

  /**
   * A null collection yields an empty target list. Ties on priority sort by role name, so the
   * order is deterministic.
   */
  public AdaptiveKnowledgeStorageMaintenance(Collection<StoreTarget> targets) {
    ArrayList<StoreTarget> ordered = new ArrayList<>();
    if (targets != null) ordered.addAll(targets);
    ordered.sort(
        Comparator.comparingInt(StoreTarget::priority)
            .reversed()
            .thenComparing(StoreTarget::role));
    this.targets = List.copyOf(ordered);
  }

  /** Builds the standard store targets under the generated root and its shared-knowledge sibling. */
  public static AdaptiveKnowledgeStorageMaintenance forGeneratedRoot(Path generatedRoot) {
    if (generatedRoot == null) throw new IllegalArgumentException("generated root required");
    Path root = generatedRoot.toAbsolutePath().normalize();
    // The numbers are priorities: each adds priority × 1024 bytes to a store's pressure score,
    // e.g. 100 adds 102,400.
    ArrayList<StoreTarget> targets = new ArrayList<>(List.of(
        new StoreTarget("MINI_DISCOVERY", root.resolve("generated-mini-optimizer-discovery.jsonl"), 100),
        new StoreTarget("ECOSYSTEM_COVERAGE", root.resolve("proactive-ecosystem-coverage.jsonl"), 95),
        new StoreTarget("CAPABILITY_GAPS", root.resolve("autonomous-capability-gaps.jsonl"), 90),
        new StoreTarget("PROACTIVE_SEEDS", root.resolve("proactive-mini-optimizer-seeds.jsonl"), 80),
        new StoreTarget("PHYSICAL_CAPABILITIES", root.resolve("synthesized-physical-capabilities.jsonl"), 70),
        new StoreTarget("SYNTHESIZED_TOOLS", root.resolve("synthesized-optimization-tools.jsonl"), 60),
        new StoreTarget("MINI_OPTIMIZERS", root.resolve("generated-mini-optimizers.jsonl"), 50)));
    // If the generated root has no parent, the two shared-knowledge targets are omitted. Their
    // priorities 65 and 64 place them between PHYSICAL_CAPABILITIES (70) and SYNTHESIZED_TOOLS
    // (60).
    Path stateRoot = root.getParent();
    if (stateRoot != null) {
      targets.add(new StoreTarget(
          "CROSS_ENVIRONMENT_INFLUENCE",
          stateRoot.resolve("shared-knowledge").resolve("influence-provenance.jsonl"),
          65));
      targets.add(new StoreTarget(
          "CROSS_ENVIRONMENT_REUSABLE_KNOWLEDGE",
          stateRoot.resolve("shared-knowledge").resolve("reusable-knowledge-imports.jsonl"),
          64));
    }
    return new AdaptiveKnowledgeStorageMaintenance(targets);
  }

  /** Records semantic pressure for a known store role; unknown roles are ignored. */
  public synchronized void updateSemanticPressure(
      String role,
      long totalRecords,
      long activeRecords,
      long retiredEquivalentRecords,
      String identity) {
    String normalized = ContractValues.requireText(role, "role");
    boolean known = targets.stream().anyMatch(t -> t.role().equals(normalized));
    // Reports for roles that are not maintained are dropped silently rather than rejected.
    if (!known) return;
    SemanticPressure prior = semanticPressure.get(normalized);
    // An identical report is skipped, which avoids rebuilding the record. A null identity fails
    // this comparison and is then rejected by the record constructor.
    if (prior != null
        && prior.totalRecords() == totalRecords
        && prior.activeRecords() == activeRecords
        && prior.retiredEquivalentRecords() == retiredEquivalentRecords
        && prior.identity().equals(identity)) {
      return;
    }
    // The record constructor validates the counts, so inconsistent values throw here and leave the
    // previous entry in place.
    semanticPressure.put(
        normalized,
        new SemanticPressure(
            normalized, totalRecords, activeRecords, retiredEquivalentRecords, identity));
  }

  public synchronized Snapshot runIfDue(
      long nowNs,
      long nowEpochMs,
      boolean gameActive,
      double stability01,
      long schedulerQueued,
      double freeMemoryRatio01,
      int loadedModCount) {
    // Delegates with regime pressure off.
    return runIfDue(
        nowNs,
        nowEpochMs,
        gameActive,
        stability01,
        schedulerQueued,
        freeMemoryRatio01,
        loadedModCount,
        false);
  }

  /** Same adaptive policy as {@link #runIfDue(long, long, boolean, double, long, double, int)}, but
   * any pass made while {@code regimePressure} is set is deferred instead of compacting. */
  public synchronized Snapshot runIfDue(
      long nowNs,
      long nowEpochMs,
      boolean gameActive,
      double stability01,
      long schedulerQueued,
      double freeMemoryRatio01,
      int loadedModCount,
      boolean regimePressure) {
    // Nanosecond gaps of 20 s while playing and 5 s otherwise. A throttled call returns the cached
    // snapshot without counting a run.
    long minGap = gameActive ? 20_000_000_000L : 5_000_000_000L;
    if (lastRunNs != 0L && nowNs - lastRunNs < minGap) return snapshot(false);
    // Set before any deferral check, so a deferred pass also restarts the gap.
    lastRunNs = nowNs;
    lastRunEpochMs = Math.max(0L, nowEpochMs);
    runs++;
    // Work time is measured with System.nanoTime, independent of the caller's nowNs clock.
    long started = System.nanoTime();
    if (regimePressure
        || shouldDefer(gameActive, stability01, schedulerQueued, freeMemoryRatio01)) {
      deferrals++;
      lastStatus = "DEFERRED_PRESSURE";
      lastStoreRole = "";
      detail = regimePressure
          ? "maintenance deferred by abrupt/extreme runtime regime"
          : "maintenance deferred by gameplay/load backpressure";
      lastWorkNanos = System.nanoTime() - started;
      return snapshot(true);
    }
    long threshold = thresholdBytes(gameActive, loadedModCount);
    int baseKeepHotLines = gameActive ? 512 : 192;
    int maxArchiveLines = gameActive ? 2048 : 8192;
    int minArchiveLines = gameActive ? 256 : 128;
    int maxSegments = gameActive ? 16 : 10;
    int fanIn = gameActive ? 3 : 4;
    StoreTarget selected = null;
    AdaptiveSegmentedJsonlStore.Metrics selectedMetrics = null;
    SemanticPressure selectedSemantic = null;
    boolean selectedBySemanticPressure = false;
    // The lowest long value lets the first eligible store always win initially.
    long bestPressure = Long.MIN_VALUE;
    for (StoreTarget target : targets) {
      try {
        AdaptiveSegmentedJsonlStore.Metrics metrics =
            AdaptiveSegmentedJsonlStore.metrics(target.path());
        // Stores with no hot bytes and no cold segments, such as missing files, are never
        // candidates.
        if (metrics.hotBytes() <= 0 && metrics.coldSegments() <= 0) continue;
        SemanticPressure semantic = semanticPressure.get(target.role());
        boolean semanticDue = semanticDue(semantic, metrics, gameActive);
        // Example while idle with 150 mods: threshold 4 MiB, hot 5 MiB, 12 cold segments against a
        // maximum of 10, priority 90. The score is 1,048,576 + 2 × 4,194,304 + 92,160 = 9,529,344.
        long pressure =
            Math.max(0, metrics.hotBytes() - threshold)
                + (long) Math.max(0, metrics.coldSegments() - maxSegments) * threshold
                + target.priority() * 1024L;
        if (semanticDue) {
          // Each retired record adds 4096 bytes, capped at 64 MiB, which is reached at 16,384
          // records. A full threshold is added as well.
          long semanticWeight =
              Math.min(64L * 1024L * 1024L, semantic.retiredEquivalentRecords() * 4096L);
          pressure += threshold + semanticWeight;
        }
        // A store qualifies only by reaching the byte threshold, reaching the segment limit, or
        // being semantically due; priority alone never makes it eligible.
        if ((metrics.hotBytes() < threshold && metrics.coldSegments() < maxSegments && !semanticDue)
            || pressure <= bestPressure) continue;
        bestPressure = pressure;
        selected = target;
        selectedMetrics = metrics;
        selectedSemantic = semantic;
        selectedBySemanticPressure = semanticDue;
      } catch (IOException invalid) {
        ioFailures++;
        lastStatus = "METRICS_FAILED";
        lastStoreRole = target.role();
        detail = String.valueOf(invalid.getMessage());
      }
    }
    if (selected == null) {
      lastStatus = "NOT_NEEDED";
      lastStoreRole = "";
      detail = "all hot tiers below adaptive thresholds";
      lastWorkNanos = System.nanoTime() - started;
      return snapshot(true);
    }
    // Level 1 while playing; when idle, level 6 at 700 or more mods and 3 below that.
    int compressionLevel = gameActive ? 1 : loadedModCount >= 700 ? 6 : 3;
    int keepHotLines = baseKeepHotLines;
    long effectiveThreshold = threshold;
    if (selectedBySemanticPressure && selectedSemantic != null) {
      // Keeps roughly twice the active records plus 32, between 64 and the base. Example while
      // idle: 40 active gives 112, 0 active gives 64, and 100 active is capped at 192.
      long desired =
          Math.max(64L, Math.min(baseKeepHotLines, selectedSemantic.activeRecords() * 2L + 32L));
      keepHotLines = (int) desired;
      // The cap equals semanticDue's minimum hot size, so a semantically selected store is already
      // at or above the threshold it is compacted against.
      effectiveThreshold = Math.min(threshold, gameActive ? 512L * 1024L : 256L * 1024L);
      semanticDrivenRuns++;
      lastSemanticPressureIdentity = selectedSemantic.identity();
    }
    AdaptiveSegmentedJsonlStore.CompactRequest request =
        new AdaptiveSegmentedJsonlStore.CompactRequest(
            effectiveThreshold,
            keepHotLines,
            maxArchiveLines,
            minArchiveLines,
            maxSegments,
            fanIn,
            compressionLevel);
    AdaptiveSegmentedJsonlStore.CompactResult result =
        AdaptiveSegmentedJsonlStore.compact(selected.path(), request);
    lastStoreRole = selected.role();
    lastStatus = result.status().name();
    detail = result.detail();
    lastWorkNanos = System.nanoTime() - started;
    // Negative values reported by the store are not subtracted from the running totals.
    linesMoved += Math.max(0L, result.linesMoved());
    bytesSaved += Math.max(0L, result.bytesSavedThisPass());
    // Any status other than these four changes only lastStatus and detail, not the counters.
    if (result.status() == AdaptiveSegmentedJsonlStore.CompactStatus.COMPACTED) compactions++;
    else if (result.status() == AdaptiveSegmentedJsonlStore.CompactStatus.CONSOLIDATED)
      consolidations++;
    else if (result.status() == AdaptiveSegmentedJsonlStore.CompactStatus.IO_FAILED
        || result.status() == AdaptiveSegmentedJsonlStore.CompactStatus.BLOCKED_INVALID)
      ioFailures++;
    return snapshot(true);
  }

  public synchronized Snapshot snapshot() {
    return snapshot(false);
  }

  /**
   * Without a refresh this returns the cached value, so callers may see store metrics from the
   * last runIfDue pass.
   */
  private Snapshot snapshot(boolean refreshMetrics) {
    if (!refreshMetrics) return cached;
    long hot = 0;
    long cold = 0;
    long equivalent = 0;
    long physical = 0;
    int segments = 0;
    int present = 0;
    for (StoreTarget target : targets) {
      try {
        AdaptiveSegmentedJsonlStore.Metrics m =
            AdaptiveSegmentedJsonlStore.metrics(target.path());
        // Only stores with at least one logical line count as present, although byte totals
        // include every store that was readable.
        if (m.logicalLines() > 0) present++;
        hot += m.hotBytes();
        cold += m.coldCompressedBytes();
        equivalent += m.equivalentUncompressedBytes();
        physical += m.physicalBytes();
        segments += m.coldSegments();
      } catch (IOException ignored) {
        // Snapshots stay non-throwing; runIfDue records the failure when it next checks this tier.
      }
    }
    // Sums the latest reports for all roles, not only the role that was compacted.
    long retired =
        semanticPressure.values().stream().mapToLong(SemanticPressure::retiredEquivalentRecords).sum();
    cached =
        new Snapshot(
            POLICY_VERSION,
            runs,
            compactions,
            consolidations,
            deferrals,
            ioFailures,
            linesMoved,
            bytesSaved,
            hot,
            cold,
            equivalent,
            physical,
            segments,
            present,
            lastStatus,
            lastStoreRole,
            lastWorkNanos,
            lastRunEpochMs,
            detail,
            semanticDrivenRuns,
            retired,
            lastSemanticPressureIdentity);
    return cached;
  }

  /**
   * Deferral applies only while the game is active: six or more queued tasks, stability below
   * 0.90, or free memory below 8%. NaN or infinite ratios never cause deferral.
   */
  private static boolean shouldDefer(
      boolean gameActive, double stability, long queued, double freeRatio) {
    if (!gameActive) return false;
    if (queued >= 6) return true;
    if (Double.isFinite(stability) && stability < 0.90) return true;
    if (Double.isFinite(freeRatio) && freeRatio < 0.08) return true;
    return false;
  }

  private static boolean semanticDue(
      SemanticPressure p, AdaptiveSegmentedJsonlStore.Metrics metrics, boolean gameActive) {
    // Example while idle: 100 total records with 32 retired gives 32 × 4 = 128 ≥ 100, so the store
    // is due if its hot tier holds at least 256 KiB. While playing, 64 retired records and 512 KiB
    // are required.
    if (p == null || p.totalRecords() <= 0 || p.retiredEquivalentRecords() <= 0) return false;
    long minimumRetired = gameActive ? 64L : 32L;
    long minimumBytes = gameActive ? 512L * 1024L : 256L * 1024L;
    if (p.retiredEquivalentRecords() < minimumRetired || metrics.hotBytes() < minimumBytes)
      return false;
    return p.retiredEquivalentRecords() * 4L >= p.totalRecords();
  }

  /**
   * The threshold shrinks as the mod count grows, from 8 MiB below 100 mods to 1 MiB at 1200 or
   * more, and doubles while playing. For example, 50 mods while playing gives 16 MiB.
   */
  private static long thresholdBytes(boolean gameActive, int mods) {
    long mib = 1024L * 1024L;
    long base;
    if (mods >= 1200) base = mib;
    else if (mods >= 700) base = 2L * mib;
    else if (mods >= 300) base = 3L * mib;
    else if (mods >= 100) base = 4L * mib;
    else base = 8L * mib;
    return gameActive ? Math.max(2L * mib, base * 2L) : base;
  }
}
