/*
 * Keeps adaptive working-set budget profiles, keyed by scope identity, in one JSON file under
 * "generated" in the given state root. The file is loaded once in the constructor and rewritten on
 * each accepted put. Reads work against an immutable in-memory Snapshot guarded by the instance
 * monitor, and lookups scan it by installation, pack and runtime side. A failed load leaves the
 * store DEGRADED with no profiles, and every later put then returns DEGRADED, so the file is not
 * overwritten from a bad read. The file carries a SHA-256 over the sorted scope keys and profile
 * identities, which load recomputes and compares.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public final class AdaptiveWorkingSetBudgetStore {
  public static final int STORE_SCHEMA_VERSION = 1;
  public static final String FILE_NAME = "adaptive-working-set-budgets.json";
  /**
   * Caps the number of distinct scope keys. Load rejects a file with more, and put refuses a new
   * scope once the cap is reached, though it still replaces the profile of an existing scope.
   */
  private static final int MAX_SCOPES = 4096;

  public enum Status {
    READY,
    ABSENT,
    DEGRADED
  }

  public enum WriteResult {
    WRITTEN,
    IDEMPOTENT,
    DEGRADED
  }

  public record Snapshot(
      SortedMap<String, AdaptiveWorkingSetBudgetProfile> profiles,
      Status status,
      String stateHash,
      String detail) {
    /**
     * Copies the profiles into a fresh sorted map and wraps it unmodifiable, so holders of a
     * snapshot cannot change the store's state. A null map becomes empty, and a null hash or
     * detail becomes "".
     */
    public Snapshot {
      profiles =
          Collections.unmodifiableSortedMap(
              new TreeMap<String, AdaptiveWorkingSetBudgetProfile>(
                  profiles == null ? Map.of() : profiles));
      Objects.requireNonNull(status, "status");
      stateHash = stateHash == null ? "" : stateHash;
      detail = detail == null ? "" : detail;
    }
  }

  /**
   * The JSON shape Gson writes and reads: schema version, profiles keyed by scope identity, and
   * the stored state hash.
   */
  private record FileState(
      int schemaVersion,
      SortedMap<String, AdaptiveWorkingSetBudgetProfile> profiles,
      String stateHash) {}

  private final Path path;
  /**
   * With HTML escaping disabled, characters such as < and = stay literal in the written file.
   */
  private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  private Snapshot snapshot;

  public AdaptiveWorkingSetBudgetStore(Path aoStateRoot) {
    if (aoStateRoot == null) throw new IllegalArgumentException("AO state root required");
    path =
        aoStateRoot
            .toAbsolutePath()
            .normalize()
            .resolve("generated")
            .resolve(FILE_NAME);
    // load never throws: a missing file gives ABSENT and any read or validation failure gives
    // DEGRADED, so construction only fails on a null root.
    snapshot = load();
  }

  public synchronized Snapshot snapshot() {
    return snapshot;
  }

  /**
   * Linear scan over every profile in scope-key order; returns the first whose installation, exact
   * pack and runtime side all match, or null if none does.
   */
  public synchronized AdaptiveWorkingSetBudgetProfile exact(
      String installationId, String packExactId, String runtimeSide) {
    for (AdaptiveWorkingSetBudgetProfile profile : snapshot.profiles().values()) {
      if (profile.installationId().equals(installationId)
          && profile.packExactId().equals(packExactId)
          && profile.runtimeSide().equals(runtimeSide)) return profile;
    }
    return null;
  }

  /**
   * Among the profiles matching installation, pack family and runtime side, keeps the one with the
   * largest updatedAtEpochMs. Because the comparison is strict, a tie keeps the profile with the
   * earlier scope key.
   */
  public synchronized AdaptiveWorkingSetBudgetProfile family(
      String installationId, String packFamilyId, String runtimeSide) {
    AdaptiveWorkingSetBudgetProfile best = null;
    for (AdaptiveWorkingSetBudgetProfile profile : snapshot.profiles().values()) {
      if (!profile.installationId().equals(installationId)
          || !profile.packFamilyId().equals(packFamilyId)
          || !profile.runtimeSide().equals(runtimeSide)) continue;
      if (best == null || profile.updatedAtEpochMs() > best.updatedAtEpochMs()) best = profile;
    }
    return best;
  }

  public synchronized WriteResult put(AdaptiveWorkingSetBudgetProfile profile) {
    // An ABSENT store still accepts puts; the first successful write creates the file and moves
    // the status to READY.
    if (profile == null || snapshot.status() == Status.DEGRADED) return WriteResult.DEGRADED;
    AdaptiveWorkingSetBudgetProfile prior =
        snapshot.profiles().get(profile.scopeIdentity());
    // Equality of profile identity alone counts as a replay, so nothing is written and the
    // snapshot is unchanged.
    if (prior != null && prior.profileIdentity().equals(profile.profileIdentity())) {
      return WriteResult.IDEMPOTENT;
    }
    // Example: with 4096 scopes stored, a profile for a new scope is refused, while a different
    // profile for an existing scope goes on to be written.
    if (prior == null && snapshot.profiles().size() >= MAX_SCOPES) return WriteResult.DEGRADED;
    TreeMap<String, AdaptiveWorkingSetBudgetProfile> next =
        new TreeMap<String, AdaptiveWorkingSetBudgetProfile>(snapshot.profiles());
    next.put(profile.scopeIdentity(), profile);
    // The file is written before the snapshot is replaced, so a failed write returns DEGRADED but
    // leaves the in-memory snapshot and its status as they were.
    try {
      String hash = stateHash(next);
      write(new FileState(STORE_SCHEMA_VERSION, next, hash));
      snapshot = new Snapshot(next, Status.READY, hash, "validated+written");
      return WriteResult.WRITTEN;
    } catch (IOException | RuntimeException failure) {
      return WriteResult.DEGRADED;
    }
  }

  private Snapshot load() {
    if (!Files.exists(path))
      return new Snapshot(new TreeMap<String, AdaptiveWorkingSetBudgetProfile>(), Status.ABSENT, "", "store absent");
    try {
      // Gson output is only a source of field values: each profile is rebuilt through its
      // constructor below, so whatever that constructor enforces also applies to stored data.
      FileState raw = gson.fromJson(Files.readString(path, StandardCharsets.UTF_8), FileState.class);
      if (raw == null
          || raw.schemaVersion() != STORE_SCHEMA_VERSION
          || raw.profiles() == null
          || raw.profiles().size() > MAX_SCOPES) {
        throw new IllegalArgumentException("invalid adaptive budget store");
      }
      TreeMap<String, AdaptiveWorkingSetBudgetProfile> profiles =
          new TreeMap<String, AdaptiveWorkingSetBudgetProfile>();
      raw.profiles()
          .forEach(
              (key, value) -> {
                AdaptiveWorkingSetBudgetProfile p = new AdaptiveWorkingSetBudgetProfile(
                    value.schemaVersion(),
                    value.installationId(),
                    value.packFamilyId(),
                    value.packExactId(),
                    value.runtimeSide(),
                    value.toolBudget(),
                    value.miniOptimizerBudget(),
                    value.physicalCapabilityBudget(),
                    value.evidenceCount(),
                    value.adjustmentCount(),
                    value.updatedAtEpochMs(),
                    value.influenceSourcePackExactIds(),
                    value.influenceKnowledgeIdentities(),
                    value.sourceHintIdentity(),
                    value.profileIdentity());
                // The map key must equal the scope identity the rebuilt profile reports, so an
                // entry filed under another key fails the whole load.
                if (!key.equals(p.scopeIdentity())) {
                  throw new IllegalArgumentException("adaptive budget scope mismatch");
                }
                profiles.put(key, p);
              });
      String expected = stateHash(profiles);
      // Recomputing the hash from the rebuilt profiles detects a stored hash that no longer
      // matches the scope keys or profile identities in the file.
      if (!expected.equals(raw.stateHash())) {
        throw new IllegalArgumentException("adaptive budget state hash mismatch");
      }
      return new Snapshot(profiles, Status.READY, expected, "validated");
    } catch (Exception invalid) {
      // Any exception becomes DEGRADED with its message as the detail; String.valueOf turns a
      // missing message into "null".
      return new Snapshot(
          new TreeMap<String, AdaptiveWorkingSetBudgetProfile>(),
          Status.DEGRADED,
          "",
          String.valueOf(invalid.getMessage()));
    }
  }

  /**
   * Writes to a sibling .tmp file, forces it to disk, then renames it over the target, so a reader
   * sees either the old file or the complete new one. When an atomic move is not supported, it
   * falls back to a plain replacing move.
   */
  private void write(FileState state) throws IOException {
    Files.createDirectories(path.getParent());
    Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
    // TRUNCATE_EXISTING clears any leftover temp file from an earlier attempt before the new
    // content goes in.
    Files.writeString(
        tmp,
        gson.toJson(state) + '\n',
        StandardCharsets.UTF_8,
        StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE);
    try (FileChannel channel = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
      channel.force(true);
    }
    try {
      Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException unsupported) {
      Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Builds a canonical string of the schema version, then each scope key and its profile identity
   * in sorted key order, and hashes it. Copying into a TreeMap makes the order independent of the
   * caller's map type. Only scope keys and profile identities enter the hash.
   */
  private static String stateHash(
      Map<String, AdaptiveWorkingSetBudgetProfile> profiles) {
    // Presizes the buffer at roughly 96 characters per profile, with a floor of 256.
    StringBuilder out = new StringBuilder(Math.max(256, profiles.size() * 96));
    ContractValues.appendCanonical(out, "schema", Integer.toString(STORE_SCHEMA_VERSION));
    new TreeMap<String, AdaptiveWorkingSetBudgetProfile>(profiles)
        .forEach(
            (scope, profile) -> {
              ContractValues.appendCanonical(out, "scope", scope);
              ContractValues.appendCanonical(out, "profile", profile.profileIdentity());
            });
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
