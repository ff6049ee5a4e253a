/*
 * Builds and checks rows of an append-only hash chain in which each row is either an admission
 * receipt or an attachment, static provenance or lease seed, that refers to an earlier
 * ALLOW_RESERVED receipt row. The constructor enforces one payload that matches the type and
 * hashes that agree with the fields. attach and attachSeed check the parent against the payload
 * and then hand off to append, which returns a new immutable list rather than changing the input.
 * A seed can only be attached once a static provenance attachment exists for the same parent.
 * validChain walks a whole list to check its links and parent order.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Typed CLOSED append row over the durable admission receipt chain.
 *
 * <p>Each row carries exactly one payload matching its type: the admission receipt, the static
 * provenance attachment, or the lease seed attachment.
 */
public record AdmissionLogRecordEnvelope(
    int schemaVersion,
    Type type,
    long sequence,
    String previousHash,
    String recordHash,
    AutonomousAdmissionReceipt admission,
    ProvenanceAttachment provenance,
    LeaseSeedAttachment leaseSeed) {
  /**
   * The constructor rejects any other schema version.
   */
  public static final int SCHEMA_VERSION = 2;

  /**
   * A null previousHash becomes "", recordHash must be non-blank, and sequence must be positive.
   */
  public AdmissionLogRecordEnvelope(
      int schemaVersion,
      Type type,
      long sequence,
      String previousHash,
      String recordHash,
      AutonomousAdmissionReceipt admission,
      ProvenanceAttachment provenance,
      LeaseSeedAttachment leaseSeed) {
    type = Objects.requireNonNull(type);
    previousHash = text(previousHash);
    recordHash = required(recordHash);
    if (schemaVersion != SCHEMA_VERSION || sequence <= 0L) {
      throw new IllegalArgumentException("invalid envelope");
    }
    // Example: an ADMISSION_RECEIPT row that also carries a provenance attachment counts 2
    // payloads and is rejected.
    int payloads = (admission == null ? 0 : 1)
        + (provenance == null ? 0 : 1) + (leaseSeed == null ? 0 : 1);
    if (payloads != 1
        || (type == Type.ADMISSION_RECEIPT) != (admission != null)
        || (type == Type.RESERVATION_STATIC_PROVENANCE)
            != (provenance != null)
        || (type == Type.RESERVATION_LEASE_SEED)
            != (leaseSeed != null)) {
      throw new IllegalArgumentException("typed payload mismatch");
    }
    // A receipt row must repeat the receipt's own sequence, previous hash and hash, so the
    // envelope cannot relink a receipt.
    if (type == Type.ADMISSION_RECEIPT
        && (admission.sequence() != sequence
            || !admission.previousReceiptHash().equals(previousHash)
            || !admission.receiptHash().equals(recordHash))) {
      throw new IllegalArgumentException("admission envelope changed CLOSED receipt");
    }
    // An attachment's hash must be the one its own fields produce.
    if ((type == Type.RESERVATION_STATIC_PROVENANCE
            && !provenance.equals(ProvenanceAttachment.create(
                provenance.parentReceiptHash(), provenance.staticProvenance())))
        || (type == Type.RESERVATION_LEASE_SEED
            && !leaseSeed.equals(LeaseSeedAttachment.create(
                leaseSeed.parentReceiptHash(), leaseSeed.requestIdentity(),
                leaseSeed.candidateId(), leaseSeed.leaseIdentity(),
                leaseSeed.leaseGeneration(), leaseSeed.seed())))) {
      throw new IllegalArgumentException("attachment payload hash mismatch");
    }
    // Only attachment rows use this value; receipt rows skip the check below.
    String payload =
        type == Type.RESERVATION_STATIC_PROVENANCE
            ? provenance == null ? "" : provenance.attachmentHash()
            : leaseSeed == null ? "" : leaseSeed.attachmentHash();
    // An attachment row's hash covers its sequence, the previous row's hash and the attachment
    // hash, which places it in the same chain as the receipts.
    if (type != Type.ADMISSION_RECEIPT
        && !recordHash.equals(
            hash("envelope", Long.toString(sequence), previousHash, payload))) {
      throw new IllegalArgumentException("attachment envelope hash mismatch");
    }
    this.schemaVersion = schemaVersion;
    this.type = type;
    this.sequence = sequence;
    this.previousHash = previousHash;
    this.recordHash = recordHash;
    this.admission = admission;
    this.provenance = provenance;
    this.leaseSeed = leaseSeed;
  }

  /** Same as {@link #admission(AutonomousAdmissionReceipt)}. */
  public static AdmissionLogRecordEnvelope legacy(AutonomousAdmissionReceipt r) {
    return admission(r);
  }

  public static AdmissionLogRecordEnvelope admission(AutonomousAdmissionReceipt r) {
    return new AdmissionLogRecordEnvelope(
        SCHEMA_VERSION, Type.ADMISSION_RECEIPT, r.sequence(),
        r.previousReceiptHash(), r.receiptHash(), r, null, null);
  }

  /**
   * The parent must be ALLOW_RESERVED, and its hash, request, candidate and lease must match the
   * static provenance. Otherwise the result is BLOCKED with the unchanged list.
   */
  public static AppendResult attach(
      List<AdmissionLogRecordEnvelope> current,
      AutonomousAdmissionReceipt parent,
      ReservationProvenanceFactOwnershipContract.ReservationStaticProvenance p) {
    if (parent == null || p == null
        || !ReservationProvenanceFactOwnershipContract.validStatic(p)
        || parent.decision() != AutonomousAdmissionReceipt.Decision.ALLOW_RESERVED
        || !parent.receiptHash().equals(p.receiptHash())
        || !parent.requestIdentity().equals(p.admissionRequestIdentity())
        || !parent.candidateId().equals(p.candidateId())
        || !parent.leaseIdentity().equals(p.leaseIdentity())) {
      return blocked(current, "exact ALLOW parent and static provenance required");
    }
    return append(current, parent, Type.RESERVATION_STATIC_PROVENANCE,
        ProvenanceAttachment.create(parent.receiptHash(), p), null);
  }

  /**
   * Needs the original reservation result to agree with the parent receipt, its lease generation
   * to equal the one in the parent's static attachment, and the seed's candidate to be the
   * parent's. The static attachment must therefore be appended first.
   */
  public static AppendResult attachSeed(
      List<AdmissionLogRecordEnvelope> current,
      AutonomousAdmissionReceipt parent,
      AutonomousAdmissionReservationResult original,
      ManualExperimentAdmissionPolicy.LeaseSeed seed) {
    List<AdmissionLogRecordEnvelope> records =
        List.copyOf(current == null ? List.of() : current);
    AdmissionLogRecordEnvelope staticAttachment =
        records.stream()
            .filter(x -> x.type() == Type.RESERVATION_STATIC_PROVENANCE
                && parent != null
                && x.provenance().parentReceiptHash()
                    .equals(parent.receiptHash()))
            .findFirst()
            .orElse(null);
    if (parent == null || original == null || seed == null
        || staticAttachment == null
        || parent.decision()
            != AutonomousAdmissionReceipt.Decision.ALLOW_RESERVED
        || original.status()
            != AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED
        || !parent.receiptHash().equals(original.receiptHash())
        || !parent.requestIdentity().equals(original.requestIdentity())
        || !parent.candidateId().equals(original.candidateId())
        || !parent.leaseIdentity().equals(original.leaseIdentity())
        || original.leaseGeneration()
            != staticAttachment.provenance().leaseGeneration()
        || !seed.candidateId().value().equals(parent.candidateId())
        || seed.leaseSeedIdentity().isBlank()) {
      return blocked(records, "exact original lease seed required");
    }
    return append(records, parent, Type.RESERVATION_LEASE_SEED, null,
        LeaseSeedAttachment.create(parent.receiptHash(),
            parent.requestIdentity(), parent.candidateId(),
            parent.leaseIdentity(), original.leaseGeneration(), seed));
  }

  /**
   * Requires a receipt row whose hash and receipt both equal the parent. An existing attachment of
   * the same type for that parent gives ALREADY_ATTACHED if equal and BLOCKED if different, so
   * each parent gets at most one of each type.
   */
  private static AppendResult append(
      List<AdmissionLogRecordEnvelope> current,
      AutonomousAdmissionReceipt parent,
      Type type,
      ProvenanceAttachment p,
      LeaseSeedAttachment s) {
    try {
      List<AdmissionLogRecordEnvelope> records =
          List.copyOf(current == null ? List.of() : current);
      if (records.stream().noneMatch(x -> x.type() == Type.ADMISSION_RECEIPT
          && x.recordHash().equals(parent.receiptHash())
          && x.admission().equals(parent))) {
        return result(AppendStatus.BLOCKED, records, null, "durable parent absent");
      }
      AdmissionLogRecordEnvelope old =
          records.stream()
              .filter(x -> x.type() == type && parentHash(x).equals(parent.receiptHash()))
              .findFirst()
              .orElse(null);
      if (old != null) {
        boolean same =
            type == Type.RESERVATION_STATIC_PROVENANCE
                ? old.provenance().equals(p)
                : old.leaseSeed().equals(s);
        return result(
            same ? AppendStatus.ALREADY_ATTACHED : AppendStatus.BLOCKED,
            records,
            old,
            same ? "exact attachment replay" : "conflicting attachment");
      }
      // Example: with three rows already present, the new row gets sequence 4 and links to row 3's
      // recordHash; an empty list gives sequence 1 and previous "".
      long seq = records.size() + 1L;
      String previous = records.isEmpty() ? "" : records.get(records.size() - 1).recordHash();
      String ah = type == Type.RESERVATION_STATIC_PROVENANCE ? p.attachmentHash() : s.attachmentHash();
      AdmissionLogRecordEnvelope e = new AdmissionLogRecordEnvelope(
          SCHEMA_VERSION, type, seq, previous,
          hash("envelope", Long.toString(seq), previous, ah), null, p, s);
      ArrayList<AdmissionLogRecordEnvelope> next = new ArrayList<>(records);
      next.add(e);
      return result(AppendStatus.APPENDED, List.copyOf(next), e, "same-chain attachment");
    } catch (RuntimeException e) {
      return blocked(current, "invalid attachment");
    }
  }

  /**
   * Verifies the sequence and hash links of the chain, and that each attachment follows its
   * admission parent with at most one attachment of each type per parent.
   */
  public static boolean validChain(List<AdmissionLogRecordEnvelope> records) {
    // The first row must have sequence 1 and previous hash "", and each later row must count up by
    // one and link to the prior row's hash; for example, sequences 1, 2, 4 fail at the third row.
    String previous = "";
    long sequence = 1L;
    Set<String> admissions = new HashSet<>();
    Set<String> staticParents = new HashSet<>();
    Set<String> seedParents = new HashSet<>();
    for (AdmissionLogRecordEnvelope r : records) {
      if (r == null || r.sequence() != sequence++
          || !r.previousHash().equals(previous)) {
        return false;
      }
      if (r.type() == Type.ADMISSION_RECEIPT) {
        admissions.add(r.recordHash());
      } else {
        String parent = parentHash(r);
        Set<String> seen =
            r.type() == Type.RESERVATION_STATIC_PROVENANCE
                ? staticParents
                : seedParents;
        // The parent must be an admission row seen earlier in the list, and the set add fails on a
        // second attachment of the same type for that parent.
        if (!admissions.contains(parent) || !seen.add(parent)) {
          return false;
        }
      }
      previous = r.recordHash();
    }
    return true;
  }

  /**
   * Only valid for attachment rows; in append the type test runs before this call, so receipt rows
   * never reach it.
   */
  private static String parentHash(AdmissionLogRecordEnvelope e) {
    return e.type() == Type.RESERVATION_STATIC_PROVENANCE
        ? e.provenance().parentReceiptHash()
        : e.leaseSeed().parentReceiptHash();
  }

  /**
   * Returns a copy of the given list, or an empty list for null, with no record.
   */
  private static AppendResult blocked(List<AdmissionLogRecordEnvelope> r, String d) {
    return result(AppendStatus.BLOCKED, List.copyOf(r == null ? List.of() : r), null, d);
  }

  private static AppendResult result(
      AppendStatus s, List<AdmissionLogRecordEnvelope> r, AdmissionLogRecordEnvelope e, String d) {
    return new AppendResult(s, r, e, d);
  }

  private static String text(String s) {
    return s == null ? "" : s;
  }

  private static String required(String s) {
    s = text(s);
    if (s.isBlank()) {
      throw new IllegalArgumentException("hash required");
    }
    return s;
  }

  /**
   * Labels values by position as f0, f1 and so on, so the first argument acts as a tag
   * ("envelope", "static", "seed") that keeps the kinds of hash apart.
   */
  private static String hash(String... v) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < v.length; i++) {
      ContractValues.appendCanonical(b, "f" + i, v[i]);
    }
    return "sha256:" + ContractValues.sha256(b.toString());
  }

  public enum Type {
    ADMISSION_RECEIPT,
    RESERVATION_STATIC_PROVENANCE,
    RESERVATION_LEASE_SEED
  }

  public enum AppendStatus {
    APPENDED,
    ALREADY_ATTACHED,
    BLOCKED
  }

  public record ProvenanceAttachment(
      String parentReceiptHash,
      String requestIdentity,
      String candidateId,
      String leaseIdentity,
      long leaseGeneration,
      String staticFingerprint,
      ReservationProvenanceFactOwnershipContract.ReservationStaticProvenance
          staticProvenance,
      String attachmentHash) {
    /**
     * Copies request, candidate, lease, generation and identity from the static provenance and
     * hashes them with the parent. The envelope constructor compares against this output, so any
     * field not derived this way is rejected.
     */
    static ProvenanceAttachment create(
        String parent,
        ReservationProvenanceFactOwnershipContract.ReservationStaticProvenance p) {
      String h = hash("static", parent, p.admissionRequestIdentity(), p.candidateId(),
          p.leaseIdentity(), Long.toString(p.leaseGeneration()), p.identity());
      return new ProvenanceAttachment(parent, p.admissionRequestIdentity(), p.candidateId(),
          p.leaseIdentity(), p.leaseGeneration(), p.identity(), p, h);
    }
  }

  public record LeaseSeedAttachment(
      String parentReceiptHash,
      String requestIdentity,
      String candidateId,
      String leaseIdentity,
      long leaseGeneration,
      String seedIdentity,
      ManualExperimentAdmissionPolicy.LeaseSeed seed,
      String attachmentHash) {
    /**
     * Hashes the parent, request, candidate, lease, generation and seed identity; the seed
     * identity is stored both directly and inside the seed.
     */
    static LeaseSeedAttachment create(
        String parent, String request, String candidate, String lease,
        long generation, ManualExperimentAdmissionPolicy.LeaseSeed seed) {
      String h = hash("seed", parent, request, candidate, lease, Long.toString(generation),
          seed.leaseSeedIdentity());
      return new LeaseSeedAttachment(parent, request, candidate, lease, generation,
          seed.leaseSeedIdentity(), seed, h);
    }
  }

  /**
   * records is the new list when APPENDED and a copy of the input otherwise; record is the new
   * row, the matching existing row on replay or conflict, or null.
   */
  public record AppendResult(
      AppendStatus status,
      List<AdmissionLogRecordEnvelope> records,
      AdmissionLogRecordEnvelope record,
      String detail) {}
}
