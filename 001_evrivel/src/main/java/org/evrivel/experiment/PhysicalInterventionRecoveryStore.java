/*
 * Keeps one crash-recovery record for a physical intervention as a JSON file next to an experiment
 * journal. The constructor fixes the file path. write stores a record, read returns it or empty,
 * and clear deletes it; all three lock on the store instance. Captured and target driver states
 * are stored as JSON objects of string properties and rebuilt from a sorted key map.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Durable crash recovery record for a physical intervention. */
public final class PhysicalInterventionRecoveryStore {
  public enum Status {
    NONE,
    PREPARED,
    APPLIED,
    COMPLETE,
    CORRUPT
  }

  public record Entry(
      int schemaVersion,
      Status status,
      String experimentId,
      String driverIdentity,
      String implementationKey,
      PhysicalInterventionDriver.State captured,
      PhysicalInterventionDriver.State target,
      long epochMs) {
    public static final int SCHEMA_VERSION = 1;

    /**
     * Every record passes through these checks, including those rebuilt by fromJson, so a stored
     * file with another schema version or blank text fails to load.
     */
    public Entry {
      if (schemaVersion != SCHEMA_VERSION) throw new IllegalArgumentException("unsupported recovery schema");
      Objects.requireNonNull(status, "status");
      experimentId = ContractValues.requireText(experimentId, "experimentId");
      driverIdentity = ContractValues.requireText(driverIdentity, "driverIdentity");
      implementationKey = ContractValues.requireText(implementationKey, "implementationKey");
      Objects.requireNonNull(captured, "captured");
      Objects.requireNonNull(target, "target");
      if (epochMs < 0L) throw new IllegalArgumentException("negative epoch");
    }
  }

  private final Path path;

  public PhysicalInterventionRecoveryStore(Path experimentJournal) {
    var journal = Objects.requireNonNull(experimentJournal, "experimentJournal").toAbsolutePath().normalize();
    // The record sits beside the journal under an extended name, for example /runs/exp.jsonl
    // becomes /runs/exp.jsonl.physical-recovery.json.
    this.path = journal.resolveSibling(journal.getFileName().toString() + ".physical-recovery.json");
  }

  public Path path() {
    return path;
  }

  /**
   * A missing file means no pending intervention. A missing key (null from get), an unknown status
   * name, a non-object document or a failed Entry check all raise runtime exceptions, which are
   * rethrown as IOException.
   */
  public synchronized Optional<Entry> read() throws IOException {
    if (!Files.exists(path)) return Optional.empty();
    try {
      var json = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
      return Optional.of(fromJson(json));
    } catch (RuntimeException malformed) {
      throw new IOException("invalid physical recovery journal", malformed);
    }
  }

  public synchronized void write(Entry entry) throws IOException {
    Files.createDirectories(path.getParent());
    // The record is written to a sibling .tmp file first, so an interrupted write leaves the
    // previous record intact.
    var tmp = path.resolveSibling(path.getFileName() + ".tmp");
    Files.writeString(
        tmp,
        toJson(entry).toString(),
        StandardCharsets.UTF_8,
        StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE);
    try {
      // An atomic replace means readers see either the old or the new complete file. Where the
      // filesystem cannot do that, a plain replacing move is used instead.
      Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  public synchronized void clear() throws IOException {
    Files.deleteIfExists(path);
  }

  private static JsonObject toJson(Entry entry) {
    var json = new JsonObject();
    json.addProperty("schemaVersion", entry.schemaVersion());
    json.addProperty("status", entry.status().name());
    json.addProperty("experimentId", entry.experimentId());
    json.addProperty("driverIdentity", entry.driverIdentity());
    json.addProperty("implementationKey", entry.implementationKey());
    json.add("captured", state(entry.captured()));
    json.add("target", state(entry.target()));
    json.addProperty("epochMs", entry.epochMs());
    return json;
  }

  private static JsonObject state(PhysicalInterventionDriver.State state) {
    var json = new JsonObject();
    // Each state entry becomes a string property named by its key.
    state.values().forEach(json::addProperty);
    return json;
  }

  private static Entry fromJson(JsonObject json) {
    return new Entry(
        json.get("schemaVersion").getAsInt(),
        Status.valueOf(json.get("status").getAsString()),
        json.get("experimentId").getAsString(),
        json.get("driverIdentity").getAsString(),
        json.get("implementationKey").getAsString(),
        PhysicalInterventionDriver.State.of(map(json.getAsJsonObject("captured"))),
        PhysicalInterventionDriver.State.of(map(json.getAsJsonObject("target"))),
        json.get("epochMs").getAsLong());
  }

  private static Map<String, String> map(JsonObject json) {
    var result = new TreeMap<String, String>();
    // getAsString fails on nested objects or arrays, and read reports that as an IOException. The
    // TreeMap hands State.of its keys in sorted order, whatever order the file has.
    json.entrySet().forEach(e -> result.put(e.getKey(), e.getValue().getAsString()));
    return result;
  }
}
