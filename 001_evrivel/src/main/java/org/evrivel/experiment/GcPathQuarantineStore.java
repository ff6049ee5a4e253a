/*
 * Persists at most one GC-path quarantine record as a single JSON line in the records file,
 * followed by a single-line receipt whose identity hashes the record's request identity.
 * appendRecord needs an empty store, and appendReceipt needs exactly RECORD_ONLY with the same
 * request. Both call inspect first, which reads both files and classifies their combined state.
 * The FaultInjector runs between the receipt checks and the receipt write, so a failure there
 * leaves a record without a receipt.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Objects;

/** Single-record GC-path quarantine store: the record is written first, then its receipt. */
public final class GcPathQuarantineStore {
  public static final String PROVENANCE = "AUTONOMOUS_GC_PATH_QUARANTINE";
  public enum CommitPoint { BEFORE_RECEIPT }
  public interface FaultInjector { void at(CommitPoint point) throws IOException; FaultInjector NONE = p -> {}; }
  public enum Health { ABSENT, RECORD_ONLY, COMPLETE, ORPHAN_RECEIPT, CORRUPT, MISMATCH }
  public record Record(String request, String review, String response, String verification,
      String gcRequest, String gcReview, String item, String artifact, String category,
      String failureClass, String affectedDomains, String path, String reason, String policyVersion,
      String provenance, String identity) {}
  public record Inspection(Health health, Record record, String receiptIdentity) {}

  private final Path records; private final Path receipts; private final FaultInjector faults;
  public GcPathQuarantineStore(Path records, Path receipts) { this(records, receipts, FaultInjector.NONE); }
  public GcPathQuarantineStore(Path records, Path receipts, FaultInjector faults) {
    this.records = norm(records); this.receipts = norm(receipts); this.faults = Objects.requireNonNull(faults);
  }

  public synchronized Inspection inspect() {
    Record r = null;
    String receipt = "";
    // Any read or parse failure, including a missing JSON field, reports CORRUPT with whatever
    // record and receipt had been read before it.
    try {
      if (Files.exists(records)) {
        List<String> lines = Files.readAllLines(records, StandardCharsets.UTF_8);
        // readAllLines drops the final newline that write adds, so a well-formed file is exactly
        // one line; extra or missing lines count as corrupt.
        if (lines.size() != 1) return new Inspection(Health.CORRUPT, null, "");
        r = parse(lines.get(0));
        // The stored identity is recomputed from the other fields, so any edited field makes the
        // record corrupt and it is not returned.
        if (!identity(r).equals(r.identity())) return new Inspection(Health.CORRUPT, null, "");
      }
      if (Files.exists(receipts)) {
        List<String> lines = Files.readAllLines(receipts, StandardCharsets.UTF_8);
        if (lines.size() != 1) return new Inspection(Health.CORRUPT, r, "");
        JsonObject o = JsonParser.parseString(lines.get(0)).getAsJsonObject();
        String request = o.get("request").getAsString(); receipt = o.get("identity").getAsString();
        // A receipt is checked against its own request first; it counts as orphaned or mismatched
        // only once its hash holds.
        if (!receipt.equals(receipt(request))) return new Inspection(Health.CORRUPT, r, receipt);
        if (r == null) return new Inspection(Health.ORPHAN_RECEIPT, null, receipt);
        if (!request.equals(r.request())) return new Inspection(Health.MISMATCH, r, receipt);
      }
      // Example: a record with no receipts file leaves receipt empty, giving RECORD_ONLY; a record
      // plus a matching receipt gives COMPLETE; neither file gives ABSENT.
      return new Inspection(r == null ? Health.ABSENT : receipt.isEmpty() ? Health.RECORD_ONLY : Health.COMPLETE, r, receipt);
    } catch (Exception e) { return new Inspection(Health.CORRUPT, r, receipt); }
  }

  public synchronized void appendRecord(Record record) throws IOException {
    if (inspect().health() != Health.ABSENT) throw new IOException("store not empty");
    // CREATE_NEW refuses an existing file, so an existing record file is not overwritten even if
    // it appears after inspect.
    write(records, json(record), StandardOpenOption.CREATE_NEW);
  }
  public synchronized void appendReceipt(String request) throws IOException {
    Inspection i = inspect(); if (i.health() != Health.RECORD_ONLY || !i.record().request().equals(request)) throw new IOException("receipt without exact record");
    // A fault thrown here leaves the store in RECORD_ONLY, which a retry of appendReceipt accepts.
    faults.at(CommitPoint.BEFORE_RECEIPT);
    JsonObject o = new JsonObject(); o.addProperty("request", request); o.addProperty("identity", receipt(request));
    write(receipts, o, StandardOpenOption.CREATE_NEW);
  }

  public boolean blocksAutomatic(String path, String item, String category) {
    Inspection i = inspect();
    // Damaged states block every path; otherwise only a stored record, with or without a receipt,
    // whose path, item and category all match blocks.
    if (i.health() == Health.CORRUPT || i.health() == Health.MISMATCH || i.health() == Health.ORPHAN_RECEIPT) return true;
    Record r = i.record();
    return r != null && r.path().equals(path) && r.item().equals(item) && r.category().equals(category);
  }

  /**
   * Builds the record with an empty identity first, then rebuilds it with the hash of the other
   * fifteen fields, which inspect later recomputes.
   */
  static Record record(GcPathQuarantineRequestIdentity r, String reason) {
    Record base = new Record(r.identity(), r.quarantineReviewIdentity(), r.responseIdentity(),
        r.integrityVerificationIdentity(), r.gcRequestIdentity(), r.gcReviewIdentity(),
        r.itemIdentity(), r.artifactIdentity(), r.category(), r.failureClass(), r.affectedDomains(),
        r.pathIdentity(), reason, r.policyVersion(), PROVENANCE, "");
    return new Record(base.request(), base.review(), base.response(), base.verification(), base.gcRequest(),
        base.gcReview(), base.item(), base.artifact(), base.category(), base.failureClass(),
        base.affectedDomains(), base.path(), base.reason(), base.policyVersion(), base.provenance(), identity(base));
  }
  private static String identity(Record r) { return "sha256:" + ContractValues.sha256(String.join("|", r.request(), r.review(), r.response(), r.verification(), r.gcRequest(), r.gcReview(), r.item(), r.artifact(), r.category(), r.failureClass(), r.affectedDomains(), r.path(), r.reason(), r.policyVersion(), r.provenance())); }
  private static String receipt(String request) { return "sha256:" + ContractValues.sha256("gc-path-quarantine-receipt-v1|" + request); }
  private static JsonObject json(Record r) { return JsonParser.parseString(new Gson().toJson(r)).getAsJsonObject(); }
  private static Record parse(String s) { return new Gson().fromJson(s, Record.class); }
  /**
   * A path without a file name, such as a root, is rejected; the result is absolute, so write
   * always has a parent directory to create.
   */
  private static Path norm(Path p) { if (p == null || p.getFileName() == null) throw new IllegalArgumentException("file required"); return p.toAbsolutePath().normalize(); }
  private static void write(Path p, JsonObject o, OpenOption option) throws IOException { Files.createDirectories(p.getParent()); Files.writeString(p, o + "\n", StandardCharsets.UTF_8, option, StandardOpenOption.WRITE); }
}
