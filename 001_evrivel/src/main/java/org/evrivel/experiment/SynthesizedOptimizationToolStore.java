package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/** Append-only, hash-chained JSONL store of synthesized optimization tools. */
public final class SynthesizedOptimizationToolStore {
  public static final String FILE_NAME = "synthesized-optimization-tools.jsonl";
  public static final int STORE_SCHEMA_VERSION = 1;
  public static final int MAX_RECORDS = 2_048;
  public static final int EMERGENCY_MAX_RECORDS = 65_536;

  public enum Status {
    READY,
    ABSENT,
    DEGRADED
  }

  public enum AppendResult {
    APPENDED,
    IDEMPOTENT,
    CONFLICT,
    DEGRADED
  }

  public record Health(
      Status status,
      int supportRecordCount,
      int toolCount,
      String chainHead,
      String detail) {}

  /**
   * Active supports indexed both by tool identity and by support identity. The support record
   * count in the health covers the whole history, so supports dropped by compaction show up as
   * retired.
   */
  public record Snapshot(
      SortedMap<String, List<SynthesizedOptimizationTool>> supportsByToolIdentity,
      SortedMap<String, SynthesizedOptimizationTool> supportsByIdentity,
      Health health) {

    public SortedMap<String, List<SynthesizedOptimizationTool>> supportsFor(
        String target, String group) {
      if (target == null || group == null) {
        return Collections.unmodifiableSortedMap(new TreeMap<>());
      }
      return scopedSupports(this)
          .getOrDefault(scopeKey(target, group), Collections.unmodifiableSortedMap(new TreeMap<>()));
    }

    public List<SynthesizedOptimizationTool> canonicalSupports() {
      ArrayList<SynthesizedOptimizationTool> out = new ArrayList<>();
      supportsByToolIdentity.values().forEach(values -> {
        if (!values.isEmpty()) {
          out.add(values.get(0));
        }
      });
      out.sort(Comparator.comparing(SynthesizedOptimizationTool::toolIdentity));
      return List.copyOf(out);
    }

    public int activeToolCount() {
      return supportsByToolIdentity.size();
    }

    public int activeSupportCount() {
      return supportsByIdentity.size();
    }

    public int retiredSupportCount() {
      return Math.max(0, health.supportRecordCount() - activeSupportCount());
    }
  }

  private record Envelope(
      int schemaVersion,
      long sequence,
      String previousHash,
      String payloadBase64,
      String recordHash) {}

  private final Path path;
  private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  private final Set<String> historicalSupportIdentities = new HashSet<>();
  private long historyRecordCount;
  private volatile int activeBudget = MAX_RECORDS;
  private Snapshot snapshot;

  public SynthesizedOptimizationToolStore(Path path) {
    if (path == null || path.getFileName() == null) {
      throw new IllegalArgumentException("tool store file required");
    }
    this.path = path.toAbsolutePath().normalize();
    this.snapshot = load();
    this.activeBudget = Math.min(
        EMERGENCY_MAX_RECORDS,
        Math.max(MAX_RECORDS, snapshot.activeToolCount()));
  }

  public Path path() {
    return path;
  }

  public synchronized Snapshot snapshot() {
    return snapshot;
  }

  public int activeBudget() {
    return activeBudget;
  }

  public void configureActiveBudget(int budget) {
    this.activeBudget = Math.max(1, Math.min(EMERGENCY_MAX_RECORDS, budget));
  }

  public synchronized AppendResult append(SynthesizedOptimizationTool tool) {
    if (tool == null || snapshot.health().status() == Status.DEGRADED) {
      return AppendResult.DEGRADED;
    }
    SynthesizedOptimizationTool current = snapshot.supportsByIdentity().get(tool.supportIdentity());
    if (current != null) {
      return current.equals(tool) ? AppendResult.IDEMPOTENT : AppendResult.CONFLICT;
    }
    if (historicalSupportIdentities.contains(tool.supportIdentity())) {
      return AppendResult.IDEMPOTENT;
    }
    List<SynthesizedOptimizationTool> sameTool =
        snapshot.supportsByToolIdentity().get(tool.toolIdentity());
    if (sameTool != null) {
      if (sameTool.stream().anyMatch(existing -> !sameDefinition(existing, tool))) {
        return AppendResult.CONFLICT;
      }
      if (sameTool.stream().anyMatch(existing -> sameSupportAuthority(existing, tool))) {
        return AppendResult.IDEMPOTENT;
      }
    }
    if (!snapshot.supportsByToolIdentity().containsKey(tool.toolIdentity())
        && snapshot.supportsByToolIdentity().size() >= activeBudget) {
      return AppendResult.DEGRADED;
    }
    try {
      Files.createDirectories(path.getParent());
      String payload = Base64.getEncoder()
          .encodeToString(gson.toJson(tool).getBytes(StandardCharsets.UTF_8));
      long sequence = historyRecordCount + 1L;
      String previous = snapshot.health().chainHead();
      String hash = recordHash(sequence, previous, payload);
      AdaptiveSegmentedJsonlStore.appendLine(
          path, gson.toJson(new Envelope(STORE_SCHEMA_VERSION, sequence, previous, payload, hash)));
      TreeMap<String, SynthesizedOptimizationTool> bySupport =
          new TreeMap<>(snapshot.supportsByIdentity());
      bySupport.put(tool.supportIdentity(), tool);
      historicalSupportIdentities.add(tool.supportIdentity());
      historyRecordCount += 1L;
      TreeMap<String, List<SynthesizedOptimizationTool>> byTool = new TreeMap<>();
      snapshot.supportsByToolIdentity().forEach((k, v) -> byTool.put(k, new ArrayList<>(v)));
      ArrayList<SynthesizedOptimizationTool> updated =
          new ArrayList<>(byTool.getOrDefault(tool.toolIdentity(), List.of()));
      updated.add(tool);
      updated.sort(Comparator.comparing(SynthesizedOptimizationTool::supportIdentity));
      byTool.put(tool.toolIdentity(), updated);
      snapshot = snap(byTool, bySupport, Status.READY, hash, "validated+appended", historyRecordCount);
      return AppendResult.APPENDED;
    } catch (IOException | RuntimeException ioe) {
      return AppendResult.DEGRADED;
    }
  }

  private Snapshot load() {
    TreeMap<String, SynthesizedOptimizationTool> bySupport = new TreeMap<>();
    TreeMap<String, List<SynthesizedOptimizationTool>> byTool = new TreeMap<>();
    if (!AdaptiveSegmentedJsonlStore.exists(path)) {
      historyRecordCount = 0L;
      return snap(byTool, bySupport, Status.ABSENT, "", "store absent", 0L);
    }
    String previous = "";
    long expected = 1L;
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(
                AdaptiveSegmentedJsonlStore.openInputStream(path), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.isBlank()) {
          throw new IllegalArgumentException("invalid tool store record");
        }
        Envelope envelope = gson.fromJson(line, Envelope.class);
        if (envelope == null
            || envelope.schemaVersion() != STORE_SCHEMA_VERSION
            || envelope.sequence() != expected
            || !Objects.equals(previous, envelope.previousHash())
            || !recordHash(envelope.sequence(), envelope.previousHash(), envelope.payloadBase64())
                .equals(envelope.recordHash())) {
          throw new IllegalArgumentException("invalid tool hash chain");
        }
        String decoded =
            new String(Base64.getDecoder().decode(envelope.payloadBase64()), StandardCharsets.UTF_8);
        SynthesizedOptimizationTool raw = gson.fromJson(decoded, SynthesizedOptimizationTool.class);
        SynthesizedOptimizationTool tool =
            new SynthesizedOptimizationTool(
                raw.schemaVersion(),
                raw.origin(),
                raw.toolIdentity(),
                raw.target(),
                raw.group(),
                raw.expansion(),
                raw.requiredSafetyInvariants(),
                raw.runtimeCapability(),
                raw.rollbackLevel(),
                raw.componentToolIdentities(),
                raw.supportingCandidateIds(),
                raw.supportingStrategyIdentities(),
                raw.supportingDispositionEventIds(),
                raw.coherentGeneration(),
                raw.knowledgePayloadHash(),
                raw.lifecyclePayloadHash(),
                raw.supportIdentity());
        historicalSupportIdentities.add(tool.supportIdentity());
        SynthesizedOptimizationTool collision =
            bySupport.putIfAbsent(tool.supportIdentity(), tool);
        if (collision != null && !collision.equals(tool)) {
          throw new IllegalArgumentException("tool support conflict");
        }
        List<SynthesizedOptimizationTool> current =
            new ArrayList<>(byTool.getOrDefault(tool.toolIdentity(), List.of()));
        if (current.stream().anyMatch(existing -> !sameDefinition(existing, tool))) {
          throw new IllegalArgumentException("semantic tool definition conflict");
        }
        if (current.stream()
            .noneMatch(existing -> existing.supportIdentity().equals(tool.supportIdentity()))) {
          current.add(tool);
          current.sort(Comparator.comparing(SynthesizedOptimizationTool::supportIdentity));
          byTool.put(tool.toolIdentity(), List.copyOf(current));
        }
        previous = envelope.recordHash();
        expected += 1L;
      }
      historyRecordCount = expected - 1L;
      canonicalizeHistoricalSupportChurn(byTool, bySupport);
      if (byTool.size() > EMERGENCY_MAX_RECORDS) {
        throw new IllegalArgumentException("active tool emergency working-set bound exceeded");
      }
      return snap(byTool, bySupport, Status.READY, previous, "validated", historyRecordCount);
    } catch (Exception ioe) {
      historyRecordCount = 0L;
      historicalSupportIdentities.clear();
      return snap(
          new TreeMap<>(), new TreeMap<>(), Status.DEGRADED, "", String.valueOf(ioe.getMessage()), 0L);
    }
  }

  private static boolean sameDefinition(
      SynthesizedOptimizationTool a, SynthesizedOptimizationTool b) {
    return a.toolIdentity().equals(b.toolIdentity())
        && a.target().equals(b.target())
        && a.group().equals(b.group())
        && a.expansion().equals(b.expansion())
        && a.requiredSafetyInvariants().equals(b.requiredSafetyInvariants())
        && a.runtimeCapability() == b.runtimeCapability()
        && a.rollbackLevel() == b.rollbackLevel();
  }

  /**
   * Whether two supports back the same authority: same origin, tool, components and supporting
   * candidates, strategies and events, regardless of generation or payload hashes.
   */
  private static boolean sameSupportAuthority(
      SynthesizedOptimizationTool a, SynthesizedOptimizationTool b) {
    return a.origin() == b.origin()
        && a.toolIdentity().equals(b.toolIdentity())
        && a.componentToolIdentities().equals(b.componentToolIdentities())
        && a.supportingCandidateIds().equals(b.supportingCandidateIds())
        && a.supportingStrategyIdentities().equals(b.supportingStrategyIdentities())
        && a.supportingDispositionEventIds().equals(b.supportingDispositionEventIds());
  }

  /** Keeps only the newest support per support authority for each tool. */
  private static void canonicalizeHistoricalSupportChurn(
      TreeMap<String, List<SynthesizedOptimizationTool>> byTool,
      TreeMap<String, SynthesizedOptimizationTool> bySupport) {
    TreeMap<String, List<SynthesizedOptimizationTool>> compactedByTool = new TreeMap<>();
    TreeMap<String, SynthesizedOptimizationTool> compactedBySupport = new TreeMap<>();
    byTool.forEach(
        (toolIdentity, supports) -> {
          TreeMap<String, SynthesizedOptimizationTool> byAuthority = new TreeMap<>();
          for (SynthesizedOptimizationTool support : supports) {
            String key = supportAuthorityKey(support);
            SynthesizedOptimizationTool prior = byAuthority.get(key);
            if (prior == null || preferSupport(support, prior)) {
              byAuthority.put(key, support);
            }
          }
          ArrayList<SynthesizedOptimizationTool> kept = new ArrayList<>(byAuthority.values());
          kept.sort(
              Comparator.comparingLong(SynthesizedOptimizationTool::coherentGeneration)
                  .reversed()
                  .thenComparing(SynthesizedOptimizationTool::supportIdentity));
          compactedByTool.put(toolIdentity, List.copyOf(kept));
          kept.forEach(v -> compactedBySupport.put(v.supportIdentity(), v));
        });
    byTool.clear();
    byTool.putAll(compactedByTool);
    bySupport.clear();
    bySupport.putAll(compactedBySupport);
  }

  private static boolean preferSupport(
      SynthesizedOptimizationTool candidate, SynthesizedOptimizationTool prior) {
    int generation = Long.compare(candidate.coherentGeneration(), prior.coherentGeneration());
    return generation > 0
        || (generation == 0
            && candidate.supportIdentity().compareTo(prior.supportIdentity()) < 0);
  }

  private static String supportAuthorityKey(SynthesizedOptimizationTool tool) {
    StringBuilder out = new StringBuilder(768);
    ContractValues.appendCanonical(out, "origin", tool.origin().name());
    ContractValues.appendCanonical(out, "tool", tool.toolIdentity());
    tool.componentToolIdentities()
        .forEach(v -> ContractValues.appendCanonical(out, "component", v));
    tool.supportingCandidateIds()
        .forEach(v -> ContractValues.appendCanonical(out, "candidate", v));
    tool.supportingStrategyIdentities()
        .forEach(v -> ContractValues.appendCanonical(out, "strategy", v));
    tool.supportingDispositionEventIds()
        .forEach(v -> ContractValues.appendCanonical(out, "event", v));
    return "tool-support-authority:sha256:" + ContractValues.sha256(out.toString());
  }

  private Snapshot snap(
      TreeMap<String, List<SynthesizedOptimizationTool>> byTool,
      TreeMap<String, SynthesizedOptimizationTool> bySupport,
      Status status,
      String head,
      String detail,
      long historyRecords) {
    TreeMap<String, List<SynthesizedOptimizationTool>> immutable = new TreeMap<>();
    byTool.forEach(
        (k, v) -> {
          ArrayList<SynthesizedOptimizationTool> ordered = new ArrayList<>(v);
          ordered.sort(
              Comparator.comparingLong(SynthesizedOptimizationTool::coherentGeneration)
                  .reversed()
                  .thenComparing(SynthesizedOptimizationTool::supportIdentity));
          immutable.put(k, List.copyOf(ordered));
        });
    return new Snapshot(
        Collections.unmodifiableSortedMap(immutable),
        Collections.unmodifiableSortedMap(new TreeMap<>(bySupport)),
        new Health(
            status,
            (int) Math.min(Integer.MAX_VALUE, Math.max(0L, historyRecords)),
            byTool.size(),
            head,
            detail == null ? "" : detail));
  }

  private static final Map<String, SortedMap<String, SortedMap<String, List<SynthesizedOptimizationTool>>>>
      SCOPE_INDEX_CACHE =
          Collections.synchronizedMap(
              new LinkedHashMap<
                  String, SortedMap<String, SortedMap<String, List<SynthesizedOptimizationTool>>>>(
                  16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(
                    Map.Entry<String, SortedMap<String, SortedMap<String, List<SynthesizedOptimizationTool>>>>
                        eldest) {
                  return size() > 32;
                }
              });

  private static SortedMap<String, SortedMap<String, List<SynthesizedOptimizationTool>>>
      scopedSupports(Snapshot snapshot) {
    String key = snapshot.health().chainHead() + "|" + snapshot.health().supportRecordCount();
    synchronized (SCOPE_INDEX_CACHE) {
      SortedMap<String, SortedMap<String, List<SynthesizedOptimizationTool>>> cached =
          SCOPE_INDEX_CACHE.get(key);
      if (cached != null) {
        return cached;
      }
      TreeMap<String, TreeMap<String, List<SynthesizedOptimizationTool>>> mutable = new TreeMap<>();
      snapshot
          .supportsByToolIdentity()
          .forEach(
              (toolIdentity, supports) -> {
                if (supports.isEmpty()) {
                  return;
                }
                SynthesizedOptimizationTool definition = supports.get(0);
                mutable
                    .computeIfAbsent(scopeKey(definition.target(), definition.group()), ignored -> new TreeMap<>())
                    .put(toolIdentity, supports);
              });
      TreeMap<String, SortedMap<String, List<SynthesizedOptimizationTool>>> immutable = new TreeMap<>();
      mutable.forEach(
          (scope, supports) ->
              immutable.put(
                  scope, Collections.unmodifiableSortedMap(new TreeMap<>(supports))));
      SortedMap<String, SortedMap<String, List<SynthesizedOptimizationTool>>> result =
          Collections.unmodifiableSortedMap(immutable);
      SCOPE_INDEX_CACHE.put(key, result);
      return result;
    }
  }

  private static String scopeKey(String target, String group) {
    return target + "\u0000" + group;
  }

  private static String recordHash(long sequence, String previous, String payload) {
    StringBuilder out = new StringBuilder();
    ContractValues.appendCanonical(out, "schema", Integer.toString(STORE_SCHEMA_VERSION));
    ContractValues.appendCanonical(out, "sequence", Long.toString(sequence));
    ContractValues.appendCanonical(out, "previous", previous == null ? "" : previous);
    ContractValues.appendCanonical(out, "payload", payload);
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
