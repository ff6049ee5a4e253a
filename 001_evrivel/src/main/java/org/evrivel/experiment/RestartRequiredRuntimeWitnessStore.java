/*
 * Persists one witness record per store path as a JSON file, so that a restart-required
 * intervention can be tracked across a process restart as PENDING, RESTART_OBSERVED or BLOCKED.
 * Each Witness carries a content identity, a SHA-256 over its fields that its constructor
 * recomputes and demands, so every status change must go through create or withStatus to get a
 * fresh identity. write adds a second hash over the whole record and swaps the file into place
 * through a temporary sibling. read strips and checks that hash, then rebuilds the record. Both
 * methods are synchronized on the store instance.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

/** Durable observation witness for a restart-required intervention attempt. */
public final class RestartRequiredRuntimeWitnessStore {
  private final Path path;

  /** Durable lifecycle state. */
  public enum Status {
    /** The intervention has been persisted as pending but not yet observed after restart. */
    PENDING,
    /** The intervention was observed after restart. */
    RESTART_OBSERVED,
    /** The restart or readback failed closed. */
    BLOCKED
  }

  /** Content-bound witness of a restart-required intervention. */
  public record Witness(
      int schemaVersion,
      String intentId,
      String candidateId,
      RestartRequiredExperimentSchedulingFacts.Boundary boundary,
      long sourceProcessStartEpochMs,
      long sourceServerSessionId,
      long sourceReloadEpoch,
      Status status,
      long updatedAtEpochMs,
      String identity) {
    public static final int SCHEMA_VERSION = 1;

    public Witness {
      if (schemaVersion != SCHEMA_VERSION) throw new IllegalArgumentException("unsupported witness schema");
      intentId = ContractValues.requireText(intentId,"intentId");
      candidateId = ContractValues.requireText(candidateId,"candidateId");
      Objects.requireNonNull(boundary,"boundary");
      Objects.requireNonNull(status,"status");
      // The session id must be strictly positive, while the process start, reload epoch and update
      // time may be zero; any negative value, or a zero session, fails here.
      if (sourceProcessStartEpochMs < 0 || sourceServerSessionId <= 0 || sourceReloadEpoch < 0 || updatedAtEpochMs < 0) {
        throw new IllegalArgumentException("invalid restart witness clocks");
      }
      // Recomputes the content identity from the other fields, and the supplied identity must
      // match exactly, so changing any single field, such as status, without recomputing it
      // throws.
      String expected = identity(intentId, candidateId, boundary, sourceProcessStartEpochMs, sourceServerSessionId, sourceReloadEpoch, status, updatedAtEpochMs);
      if (!expected.equals(identity)) throw new IllegalArgumentException("restart witness identity mismatch");
    }

    public static Witness create(
        String intentId,
        String candidateId,
        RestartRequiredExperimentSchedulingFacts.Boundary boundary,
        long processStartEpochMs,
        long serverSessionId,
        long reloadEpoch,
        Status status,
        long epochMs) {
      return new Witness(SCHEMA_VERSION,intentId,candidateId,boundary,processStartEpochMs,serverSessionId,reloadEpoch,status,epochMs,
          identity(intentId,candidateId,boundary,processStartEpochMs,serverSessionId,reloadEpoch,status,epochMs));
    }

    /**
     * Keeps the intent, candidate, boundary and source clocks and swaps in the new status and
     * time, which yields a new identity; for example PENDING at time 100 and RESTART_OBSERVED at
     * time 200 give different identities.
     */
    public Witness withStatus(Status next, long epochMs) {
      return create(intentId, candidateId, boundary, sourceProcessStartEpochMs, sourceServerSessionId, sourceReloadEpoch, next, epochMs);
    }

    /**
     * Hashes a labelled canonical string built in a fixed field order, from intent to updated
     * time, behind a versioned prefix; neither schemaVersion nor the identity itself is part of
     * the input.
     */
    private static String identity(String intentId, String candidateId, RestartRequiredExperimentSchedulingFacts.Boundary boundary, long processStart, long session, long reload, Status status, long updated) {
      StringBuilder out = new StringBuilder("restart-required-runtime-witness-v1|");
      ContractValues.appendCanonical(out,"intent",intentId);
      ContractValues.appendCanonical(out,"candidate",candidateId);
      ContractValues.appendCanonical(out,"boundary",boundary.name());
      ContractValues.appendCanonical(out,"process",Long.toString(processStart));
      ContractValues.appendCanonical(out,"session",Long.toString(session));
      ContractValues.appendCanonical(out,"reload",Long.toString(reload));
      ContractValues.appendCanonical(out,"status",status.name());
      ContractValues.appendCanonical(out,"updated",Long.toString(updated));
      return "sha256:" + ContractValues.sha256(out.toString());
    }
  }

  public RestartRequiredRuntimeWitnessStore(Path path) {
    if (path == null || path.getFileName() == null) throw new IllegalArgumentException("witness path required");
    this.path = path.toAbsolutePath().normalize();
  }

  public Path path() {
    return path;
  }

  public synchronized Witness read() throws IOException {
    // An absent file means no witness has been written yet, and it yields null rather than an
    // error.
    if (!Files.exists(path)) return null;
    try {
      JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
      if (!root.has("recordHash")) throw new IllegalArgumentException("recordHash missing");
      String recordHash = root.remove("recordHash").getAsString();
      Witness witness = new Gson().fromJson(root, Witness.class);
      // The stored hash covers the record's toString text, which names every component, so an edit
      // to any field, including the identity, makes this comparison fail.
      if (!recordHash.equals("sha256:" + ContractValues.sha256(witness.toString()))) {
        throw new IllegalArgumentException("witness record hash mismatch");
      }
      return witness;
    } catch (RuntimeException malformed) {
      throw new IOException("invalid restart runtime witness", malformed);
    }
  }

  public synchronized void write(Witness witness) throws IOException {
    Objects.requireNonNull(witness,"witness");
    Path parent = path.getParent();
    if (parent == null) throw new IOException("witness path has no parent");
    Files.createDirectories(parent);
    JsonObject root = new Gson().toJsonTree(witness).getAsJsonObject();
    root.addProperty("recordHash", "sha256:" + ContractValues.sha256(witness.toString()));
    Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
    Files.writeString(tmp, root + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    // Flushes the temporary file's data and metadata to storage before the rename, so the target
    // name is not pointed at content that has not yet been written out.
    try (FileChannel channel = FileChannel.open(tmp,StandardOpenOption.WRITE)) { channel.force(true); }
    try {
      Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException unsupported) {
      Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
