/*
 * Keeps seeds in an append-only JSON Lines file that forms a hash chain. Each line is an envelope
 * holding a sequence number, the previous line's hash, the Base64 of the seed JSON and its own
 * hash. The constructor loads and verifies the whole file once into an immutable Snapshot. append
 * writes one envelope and swaps in a new Snapshot, and both methods are synchronized, which keeps
 * nextSequence and the chain head in step with the file. Any load error marks the store DEGRADED,
 * and every later append is then refused.
 */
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
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

/** Durable, bounded, tamper-evident proactive seed authority. */
public final class ProactiveMiniOptimizerSeedStore {
  public static final String FILE_NAME = "proactive-mini-optimizer-seeds.jsonl";
  public static final int STORE_SCHEMA_VERSION = 1;
  /**
   * Bounds loading, where a longer file fails as a whole, and appending, where reaching it returns
   * DEGRADED.
   */
  public static final int MAX_SEEDS = 32_768;

  private final Path path;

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

  /**
   * revisionCount counts distinct provenance identities and activeSeedCount distinct seed
   * identities; chainHead is the last record hash, or "" when nothing has been loaded or written.
   */
  public record Health(
      Status status, int revisionCount, int activeSeedCount, String chainHead, String detail) {}

  public record Snapshot(
      SortedMap<String, ProactiveMiniOptimizerSeed> revisions,
      SortedMap<String, ProactiveMiniOptimizerSeed> latestBySeedIdentity,
      SortedMap<String, ProactiveMiniOptimizerSeed> latestBySurfaceRevision,
      Health health) {
    /**
     * The maps are copied and wrapped, so later changes to the caller's maps do not reach the
     * snapshot.
     */
    public Snapshot {
      revisions = Collections.unmodifiableSortedMap(new TreeMap<>(revisions));
      latestBySeedIdentity = Collections.unmodifiableSortedMap(new TreeMap<>(latestBySeedIdentity));
      latestBySurfaceRevision =
          Collections.unmodifiableSortedMap(new TreeMap<>(latestBySurfaceRevision));
      Objects.requireNonNull(health, "health");
    }

    /**
     * Returns the latest seed stored for this semantic key and exact pack, or empty when there is
     * none.
     */
    public Optional<ProactiveMiniOptimizerSeed> exactSurface(
        String semanticKey, String packExactId) {
      return Optional.ofNullable(
          latestBySurfaceRevision.get(surfaceRevisionKey(semanticKey, packExactId)));
    }
  }

  private record Envelope(
      int schemaVersion,
      long sequence,
      String previousHash,
      String payloadBase64,
      String recordHash) {}

  private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  private Snapshot snapshot;
  /**
   * load sets this to one past the last verified line; it stays 1 for an absent or degraded file.
   */
  private long nextSequence = 1L;

  public ProactiveMiniOptimizerSeedStore(Path path) {
    if (path == null || path.getFileName() == null)
      throw new IllegalArgumentException("seed store file required");
    // A path without a file name is refused, so the absolute path kept here always has a parent
    // for createDirectories in append.
    this.path = path.toAbsolutePath().normalize();
    this.snapshot = load();
  }

  public synchronized Snapshot snapshot() {
    return snapshot;
  }

  public synchronized AppendResult append(ProactiveMiniOptimizerSeed seed) {
    // A degraded store stays degraded for this instance: only a successful append replaces the
    // snapshot, and append cannot succeed while degraded.
    if (seed == null || snapshot.health().status() == Status.DEGRADED)
      return AppendResult.DEGRADED;
    ProactiveMiniOptimizerSeed prior = snapshot.revisions().get(seed.provenanceIdentity());
    // Provenance identity is the revision key. Re-appending an equal seed writes nothing and
    // reports IDEMPOTENT, while a different seed with the same provenance is a CONFLICT.
    if (prior != null) return prior.equals(seed) ? AppendResult.IDEMPOTENT : AppendResult.CONFLICT;
    // At the cap the result is DEGRADED, but the snapshot keeps its current status.
    if (snapshot.revisions().size() >= MAX_SEEDS) return AppendResult.DEGRADED;
    try {
      Files.createDirectories(path.getParent());
      String payload = Base64.getEncoder().encodeToString(gson.toJson(seed).getBytes(StandardCharsets.UTF_8));
      // The record links to the current chain head under the next sequence; for example, after
      // three lines seq is 4 and previous is the third line's hash.
      long seq = nextSequence;
      String previous = snapshot.health().chainHead();
      String hash = recordHash(seq, previous, payload);
      AdaptiveSegmentedJsonlStore.appendLine(path,
          gson.toJson(new Envelope(STORE_SCHEMA_VERSION, seq, previous, payload, hash)));
      // State advances only after appendLine returns, so a failed write leaves sequence and chain
      // head untouched and the next attempt reuses the same sequence.
      nextSequence = seq + 1L;
      snapshot = appendSnapshot(snapshot, seed, hash);
      return AppendResult.APPENDED;
    } catch (IOException | RuntimeException ex) {
      return AppendResult.DEGRADED;
    }
  }

  /**
   * Reads lines in order and rejects a blank line, more than MAX_SEEDS lines, a wrong schema or
   * sequence, a broken previous-hash link or a record hash that does not recompute; an edited line
   * therefore breaks its own hash or the next line's link.
   */
  private Snapshot load() {
    TreeMap<String, ProactiveMiniOptimizerSeed> revisions = new TreeMap<>();
    ArrayList<ProactiveMiniOptimizerSeed> ordered = new ArrayList<>();
    if (!AdaptiveSegmentedJsonlStore.exists(path))
      return snap(revisions, ordered, Status.ABSENT, "", "store absent");
    long expected = 1L;
    String previous = "";
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(
                AdaptiveSegmentedJsonlStore.openInputStream(path), StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null; ) {
        if (line.isBlank() || ordered.size() >= MAX_SEEDS)
          throw new IllegalArgumentException("invalid proactive seed bound");
        Envelope env = gson.fromJson(line, Envelope.class);
        if (env == null
            || env.schemaVersion() != STORE_SCHEMA_VERSION
            || env.sequence() != expected
            || !Objects.equals(previous, env.previousHash())
            || !recordHash(env.sequence(), env.previousHash(), env.payloadBase64())
                .equals(env.recordHash()))
          throw new IllegalArgumentException("invalid proactive seed hash chain");
        ProactiveMiniOptimizerSeed raw =
            gson.fromJson(
                new String(Base64.getDecoder().decode(env.payloadBase64()), StandardCharsets.UTF_8),
                ProactiveMiniOptimizerSeed.class);
        // Rebuilding through the canonical constructor reruns the seed's identity and provenance
        // checks, so a payload whose fields no longer match its digests fails the load.
        ProactiveMiniOptimizerSeed seed =
            new ProactiveMiniOptimizerSeed(
                raw.schemaVersion(),
                raw.seedIdentity(),
                raw.semanticSurfaceKey(),
                raw.surfaceIdentity(),
                raw.ownerId(),
                raw.domain(),
                raw.exactTargetKey(),
                raw.exactGroupKey(),
                raw.runtimeSide(),
                raw.packFamilyId(),
                raw.packExactId(),
                raw.observationPrimitives(),
                raw.createdAtEpochMs(),
                raw.provenanceIdentity());
        // A repeated line with an equal seed is tolerated: revisions keeps one entry, while
        // ordered and the sequence count include both.
        ProactiveMiniOptimizerSeed collision =
            revisions.putIfAbsent(seed.provenanceIdentity(), seed);
        if (collision != null && !collision.equals(seed))
          throw new IllegalArgumentException("proactive seed provenance collision");
        ordered.add(seed);
        previous = env.recordHash();
        expected++;
      }
      nextSequence = expected;
      return snap(revisions, ordered, Status.READY, previous, "validated");
    } catch (Exception invalid) {
      // Any failure gives empty maps, an empty head and DEGRADED status, with the exception
      // message as detail; snap turns a null message into "".
      return snap(new TreeMap<>(), new ArrayList<>(), Status.DEGRADED, "", invalid.getMessage());
    }
  }

  /**
   * Seeds are walked in file order, so a later seed overwrites an earlier one under the same key;
   * for seeds A then B sharing a seedIdentity, latest holds B.
   */
  private Snapshot snap(
      TreeMap<String, ProactiveMiniOptimizerSeed> revisions,
      List<ProactiveMiniOptimizerSeed> ordered,
      Status status,
      String head,
      String detail) {
    TreeMap<String, ProactiveMiniOptimizerSeed> latest = new TreeMap<>();
    TreeMap<String, ProactiveMiniOptimizerSeed> bySurface = new TreeMap<>();
    for (ProactiveMiniOptimizerSeed seed : ordered) {
      latest.put(seed.seedIdentity(), seed);
      bySurface.put(surfaceRevisionKey(seed.semanticSurfaceKey(), seed.packExactId()), seed);
    }
    return new Snapshot(
        revisions,
        latest,
        bySurface,
        new Health(status, revisions.size(), latest.size(), head, detail == null ? "" : detail));
  }

  private static Snapshot appendSnapshot(
      Snapshot base, ProactiveMiniOptimizerSeed seed, String chainHead) {
    TreeMap<String, ProactiveMiniOptimizerSeed> revisions = new TreeMap<>(base.revisions());
    TreeMap<String, ProactiveMiniOptimizerSeed> latest = new TreeMap<>(base.latestBySeedIdentity());
    TreeMap<String, ProactiveMiniOptimizerSeed> bySurface =
        new TreeMap<>(base.latestBySurfaceRevision());
    revisions.put(seed.provenanceIdentity(), seed);
    latest.put(seed.seedIdentity(), seed);
    bySurface.put(surfaceRevisionKey(seed.semanticSurfaceKey(), seed.packExactId()), seed);
    return new Snapshot(
        revisions,
        latest,
        bySurface,
        new Health(
            Status.READY, revisions.size(), latest.size(), chainHead, "validated+appended"));
  }

  private static String surfaceRevisionKey(String semanticKey, String packExactId) {
    return ContractValues.requireText(semanticKey, "semanticKey")
        + "|"
        + ContractValues.requireText(packExactId, "packExactId");
  }

  /**
   * Covers store schema, sequence, previous hash (null as "") and the Base64 payload, so moving a
   * record to another position or behind a different predecessor changes its hash.
   */
  private static String recordHash(long sequence, String previous, String payload) {
    StringBuilder out = new StringBuilder();
    ContractValues.appendCanonical(out, "schema", Integer.toString(STORE_SCHEMA_VERSION));
    ContractValues.appendCanonical(out, "sequence", Long.toString(sequence));
    ContractValues.appendCanonical(out, "previous", previous == null ? "" : previous);
    ContractValues.appendCanonical(out, "payload", payload);
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
