/*
 * Keeps an append-only, hash-chained JSON-lines log of generated candidate registrations and the
 * bindings attached to them, and serves a validated in-memory snapshot of it. Each line is an
 * envelope holding a schema version, a sequence number, the previous line's hash, a Base64 payload
 * and a hash over those four values. The constructor and every successful write replay the whole
 * file through load, which rebuilds the snapshot and lastSequence; any bad line marks the registry
 * DEGRADED with empty maps, and no further writes are made. All public methods are synchronized on
 * the instance, so that shared state changes one append at a time.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Collections;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public final class GeneratedCandidateRegistry {
  public static final String FILE_NAME = "generated-candidates.jsonl";
  public static final int SCHEMA_VERSION = 1;
  /**
   * Caps the number of registrations, in append and in load; bindings are not counted against it.
   */
  public static final int MAX_RECORDS = 4096;

  /**
   * READY means the file was read and every line validated, ABSENT means no file exists yet
   * (appends still proceed), and DEGRADED means a load failed.
   */
  public enum Status {
    READY,
    ABSENT,
    DEGRADED
  }

  /**
   * IDEMPOTENT and CONFLICT are returned without writing: the candidate id is already stored with
   * the same or with a different registration identity.
   */
  public enum AppendResult {
    APPENDED,
    IDEMPOTENT,
    CONFLICT,
    DEGRADED
  }

  /**
   * BLOCKED covers a null binding, a degraded registry, a missing or non-version-2 owner, and any
   * failed write or reload.
   */
  public enum BindingAppendResult {
    BINDING_PERSISTED,
    ALREADY_PERSISTED,
    CONFLICT,
    BLOCKED
  }

  /**
   * chainHead is the recordHash of the last valid line, or empty when the file is absent, empty or
   * degraded; generatedCandidateCount counts registrations only.
   */
  public record Health(
      Status status,
      int generatedCandidateCount,
      String chainHead,
      String lastRegistrationIdentity,
      String detail) {}

  public record Snapshot(
      SortedMap<String, GeneratedCandidateRegistration> registrations,
      SortedMap<String, RegistrationV2BindingRecord> bindings,
      Health health) {}

  /**
   * The payload stays an opaque Base64 string, so the hash covers exactly the text stored on the
   * line.
   */
  private record Envelope(
      int schemaVersion, long sequence, String previousHash, String payloadBase64, String recordHash) {}

  private final Path path;
  private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  private Snapshot snapshot;
  /**
   * Sequence of the last validated line; only a READY load sets it, so it stays 0 until the file
   * first has lines.
   */
  private long lastSequence;

  public GeneratedCandidateRegistry(Path path) {
    // A root path such as "/" has no file name and is rejected.
    if (path == null || path.getFileName() == null) {
      throw new IllegalArgumentException("registry file required");
    }
    this.path = path.toAbsolutePath().normalize();
    // Bad file content does not throw here; load turns it into a DEGRADED snapshot.
    this.snapshot = load();
  }

  /**
   * The snapshot is replaced as a whole after each write, so a caller keeps a consistent view of
   * its own copy.
   */
  public synchronized Snapshot snapshot() {
    return snapshot;
  }

  public synchronized AppendResult append(GeneratedCandidateRegistration registration) {
    if (registration == null || snapshot.health().status() == Status.DEGRADED) {
      return AppendResult.DEGRADED;
    }
    // Registrations are keyed by candidate id, but duplicates are judged by registration identity.
    GeneratedCandidateRegistration current =
        snapshot.registrations().get(registration.candidate().candidateId().value());
    if (current != null) {
      return current.registrationIdentity().equals(registration.registrationIdentity())
          ? AppendResult.IDEMPOTENT
          : AppendResult.CONFLICT;
    }
    // Checked after the duplicate test, so re-sending a stored registration at capacity still
    // reports IDEMPOTENT.
    if (snapshot.registrations().size() >= MAX_RECORDS) {
      return AppendResult.DEGRADED;
    }
    try {
      Files.createDirectories(path.getParent());
      String payload =
          Base64.getEncoder().encodeToString(gson.toJson(registration).getBytes(StandardCharsets.UTF_8));
      // Must equal load's running counter, which starts at 1 and rises once per line, so 3 lines
      // give sequence 4.
      long sequence = lastSequence + 1L;
      // Empty for the first record, so a new chain starts from "".
      String previous = snapshot.health().chainHead();
      String hash = recordHash(sequence, previous, payload);
      Envelope envelope = new Envelope(SCHEMA_VERSION, sequence, previous, payload, hash);
      Files.writeString(
          path,
          gson.toJson(envelope) + "\n",
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.APPEND,
          StandardOpenOption.WRITE);
      // Reloading the file rather than patching the map re-validates the whole chain, including
      // the new line; if it does not validate, the result is DEGRADED.
      snapshot = load();
    } catch (IOException | RuntimeException failure) {
      return AppendResult.DEGRADED;
    }
    return snapshot.health().status() == Status.READY
        ? AppendResult.APPENDED
        : AppendResult.DEGRADED;
  }

  public synchronized BindingAppendResult appendBinding(RegistrationV2BindingRecord binding) {
    if (binding == null || snapshot.health().status() == Status.DEGRADED) {
      return BindingAppendResult.BLOCKED;
    }
    // Bindings name their owner by registration identity, not candidate id, so the registrations
    // are scanned linearly.
    GeneratedCandidateRegistration owner =
        snapshot.registrations().values().stream()
            .filter(registration -> registration.registrationIdentity().equals(binding.registrationIdentity()))
            .findFirst()
            .orElse(null);
    // Only schema-version-2 registrations can carry a binding.
    if (owner == null || owner.schemaVersion() != 2) {
      return BindingAppendResult.BLOCKED;
    }
    RegistrationV2BindingRecord expected = RegistrationV2BindingRecord.from(owner);
    RegistrationV2BindingRecord current = snapshot.bindings().get(binding.registrationIdentity());
    // A stored binding is checked before the expected one, so an identical resend reports
    // ALREADY_PERSISTED and any other identity reports CONFLICT.
    if (current != null) {
      return current.bindingIdentity().equals(binding.bindingIdentity())
          ? BindingAppendResult.ALREADY_PERSISTED
          : BindingAppendResult.CONFLICT;
    }
    // The binding must match the one derived from its owner; only bindingIdentity is compared.
    if (!expected.bindingIdentity().equals(binding.bindingIdentity())) {
      return BindingAppendResult.CONFLICT;
    }
    try {
      String payload = Base64.getEncoder().encodeToString(gson.toJson(binding).getBytes(StandardCharsets.UTF_8));
      long sequence = lastSequence + 1L;
      String previous = snapshot.health().chainHead();
      String hash = recordHash(sequence, previous, payload);
      Files.writeString(path, gson.toJson(new Envelope(SCHEMA_VERSION, sequence, previous, payload, hash)) + "\n",
          StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND,
          StandardOpenOption.WRITE);
      snapshot = load();
      // containsKey confirms that the reload actually picked up the new binding line.
      return snapshot.health().status() == Status.READY
              && snapshot.bindings().containsKey(binding.registrationIdentity())
          ? BindingAppendResult.BINDING_PERSISTED
          : BindingAppendResult.BLOCKED;
    } catch (IOException | RuntimeException failure) {
      return BindingAppendResult.BLOCKED;
    }
  }

  private Snapshot load() {
    TreeMap<String, GeneratedCandidateRegistration> entries = new TreeMap<>();
    TreeMap<String, RegistrationV2BindingRecord> bindings = new TreeMap<>();
    // lastSequence is left unchanged on this path.
    if (!Files.exists(path)) {
      return snap(entries, Status.ABSENT, "", "", "store absent");
    }
    String previous = "";
    String last = "";
    long expected = 1;
    try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Every write ends in a newline, so readLine yields no empty line for a complete file; a
        // blank line means a damaged record.
        if (line.isBlank()) {
          throw new IllegalArgumentException("blank/truncated record");
        }
        Envelope e = gson.fromJson(line, Envelope.class);
        if (e == null
            || e.schemaVersion() != SCHEMA_VERSION
            || e.sequence() != expected
            || !Objects.equals(previous, e.previousHash())
            || !recordHash(e.sequence(), e.previousHash(), e.payloadBase64()).equals(e.recordHash())) {
          throw new IllegalArgumentException("invalid hash chain");
        }
        // Invalid Base64 throws IllegalArgumentException, which the outer catch turns into
        // DEGRADED.
        String decoded = new String(Base64.getDecoder().decode(e.payloadBase64()), StandardCharsets.UTF_8);
        JsonObject payload = gson.fromJson(decoded, JsonObject.class);
        // The presence of a bindingSchemaVersion property is what separates a binding payload from
        // a registration payload.
        if (payload != null && payload.has("bindingSchemaVersion")) {
          RegistrationV2BindingRecord raw =
              gson.fromJson(payload, RegistrationV2BindingRecord.class);
          // Rebuilt through the canonical constructor so that its checks also apply to stored
          // data.
          RegistrationV2BindingRecord binding =
              new RegistrationV2BindingRecord(
                  raw.bindingSchemaVersion(),
                  raw.registrationIdentity(),
                  raw.canonicalRuntimeContext(),
                  raw.runtimeSide(),
                  raw.adapterSourceIdentity(),
                  raw.bindingIdentity());
          // The owner is searched only among registrations read so far, so a binding line must
          // come after its owner's line.
          GeneratedCandidateRegistration owner =
              entries.values().stream()
                  .filter(registration -> registration.registrationIdentity().equals(binding.registrationIdentity()))
                  .findFirst()
                  .orElse(null);
          if (owner == null
              || owner.schemaVersion() != 2
              || !RegistrationV2BindingRecord.from(owner).bindingIdentity().equals(binding.bindingIdentity())) {
            throw new IllegalArgumentException("binding owner mismatch");
          }
          // An identical repeated binding is accepted, and the first copy is kept.
          RegistrationV2BindingRecord collision =
              bindings.putIfAbsent(binding.registrationIdentity(), binding);
          if (collision != null && !collision.bindingIdentity().equals(binding.bindingIdentity())) {
            throw new IllegalArgumentException("binding conflict");
          }
          previous = e.recordHash();
          // For a binding line, the last identity recorded is the owner's registration identity.
          last = binding.registrationIdentity();
          expected++;
          continue;
        }
        // Counts the registrations already held, so at 4096 even an exact duplicate line fails.
        if (entries.size() >= MAX_RECORDS) {
          throw new IllegalArgumentException("record bound exceeded");
        }
        GeneratedCandidateRegistration r =
            gson.fromJson(payload, GeneratedCandidateRegistration.class);
        // Re-run the canonical constructor on the Gson-built record.
        r = new GeneratedCandidateRegistration(
            r.schemaVersion(),
            r.candidate(),
            r.strategySpec(),
            r.previewIdentity(),
            r.hypothesisIdentity(),
            r.transformationIdentity(),
            r.registrationIdentity(),
            r.canonicalRuntimeContext(),
            r.runtimeSide(),
            r.adapterSourceIdentity());
        // A line repeating a stored candidate with the same registration identity is accepted, and
        // the first copy is kept.
        GeneratedCandidateRegistration collision =
            entries.putIfAbsent(r.candidate().candidateId().value(), r);
        if (collision != null
            && !collision.registrationIdentity().equals(r.registrationIdentity())) {
          throw new IllegalArgumentException("candidate definition conflict");
        }
        previous = e.recordHash();
        last = r.registrationIdentity();
        expected++;
      }
    } catch (Exception invalid) {
      return snap(
          new TreeMap<>(),
          new TreeMap<>(),
          Status.DEGRADED,
          "",
          "",
          invalid.getMessage());
    }
    // Three lines leave expected at 4, so lastSequence becomes 3.
    lastSequence = expected - 1L;
    return snap(entries, bindings, Status.READY, previous, last, "validated");
  }

  /**
   * Overload for snapshots that carry no bindings.
   */
  private Snapshot snap(
      TreeMap<String, GeneratedCandidateRegistration> entries,
      Status status,
      String head,
      String last,
      String detail) {
    return snap(entries, new TreeMap<>(), status, head, last, detail);
  }

  private Snapshot snap(
      TreeMap<String, GeneratedCandidateRegistration> entries,
      TreeMap<String, RegistrationV2BindingRecord> bindings,
      Status status,
      String head,
      String last,
      String detail) {
    // Wraps the freshly built local TreeMaps read-only, so callers can neither change them nor
    // reorder them.
    return new Snapshot(
        Collections.unmodifiableSortedMap(entries),
        Collections.unmodifiableSortedMap(bindings),
        new Health(status, entries.size(), head, last, detail == null ? "" : detail));
  }

  /**
   * Fields go in a fixed order (schema, sequence, previous, payload) with a null previous as "",
   * so including SCHEMA_VERSION means changing it changes every hash.
   */
  private static String recordHash(long sequence, String previous, String payload) {
    StringBuilder out = new StringBuilder();
    ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
    ContractValues.appendCanonical(out, "sequence", Long.toString(sequence));
    ContractValues.appendCanonical(out, "previous", previous == null ? "" : previous);
    ContractValues.appendCanonical(out, "payload", payload);
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
