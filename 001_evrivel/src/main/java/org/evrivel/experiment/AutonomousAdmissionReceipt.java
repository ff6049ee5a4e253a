/*
 * Defines a hash-verified receipt for one autonomous experiment admission decision. It binds the
 * request's identities, the policy outcome, the server session, the reload epoch and the lease to
 * a sequence number and a link to a previous receipt's hash. create builds a receipt from an
 * admission request, and transition issues a follow-up that keeps everything from a prior receipt
 * except the sequence, previous hash, decision and timestamp. Both compute the hash first and pass
 * it in. The canonical constructor then normalises optional fields, validates the rest and
 * recomputes the hash, so any field edited without its hash makes the receipt impossible to build.
 */
package org.evrivel.experiment;

import java.util.List;

public record AutonomousAdmissionReceipt(
    int schemaVersion,
    long sequence,
    String previousReceiptHash,
    String receiptHash,
    String dedupeKey,
    String requestIdentity,
    String selectionIdentity,
    String candidateId,
    String signalsIdentity,
    String opportunityIdentity,
    long coherentGeneration,
    String coherentSourceIdentity,
    String currentContextIdentity,
    Decision decision,
    String policyDecision,
    List<String> policyReasons,
    String policyEvidenceIdentity,
    long serverSessionId,
    long reloadEpoch,
    String leaseIdentity,
    long recordedAtEpochMs) {
  /**
   * The constructor accepts only this version, and it is also the first field of the hashed text.
   */
  public static final int SCHEMA_VERSION = 1;

  /**
   * Constant names are hashed through name(), so renaming one changes the hash of every receipt
   * that carries it.
   */
  public enum Decision {
    ALLOW_RESERVED,
    DEFERRED,
    BLOCKED,
    STALE_SELECTION,
    CONTEXT_MISMATCH,
    SESSION_MISMATCH,
    EXPIRED,
    CANCELLED,
    CANCELLED_RESTART
  }

  public AutonomousAdmissionReceipt {
    if (schemaVersion != SCHEMA_VERSION || sequence <= 0 || decision == null) {
      throw new IllegalArgumentException("invalid receipt envelope");
    }
    // Optional fields become empty strings before hashing, matching hash, which maps null to the
    // same values. A receipt created with a null previous hash therefore still verifies once
    // normalised.
    previousReceiptHash = previousReceiptHash == null ? "" : previousReceiptHash;
    receiptHash = ContractValues.requireText(receiptHash, "receiptHash");
    dedupeKey = ContractValues.requireText(dedupeKey, "dedupeKey");
    requestIdentity = ContractValues.requireText(requestIdentity, "requestIdentity");
    selectionIdentity = ContractValues.requireText(selectionIdentity, "selectionIdentity");
    candidateId = ContractValues.requireText(candidateId, "candidateId");
    signalsIdentity = ContractValues.requireText(signalsIdentity, "signalsIdentity");
    opportunityIdentity = ContractValues.requireText(opportunityIdentity, "opportunityIdentity");
    coherentSourceIdentity = ContractValues.requireText(coherentSourceIdentity, "coherentSourceIdentity");
    currentContextIdentity = ContractValues.requireText(currentContextIdentity, "currentContextIdentity");
    policyDecision = policyDecision == null ? "" : policyDecision;
    // Null reasons become an empty list, and List.copyOf keeps an unmodifiable copy so the hashed
    // list cannot change afterwards.
    policyReasons = List.copyOf(policyReasons == null ? List.of() : policyReasons);
    policyEvidenceIdentity = policyEvidenceIdentity == null ? "" : policyEvidenceIdentity;
    leaseIdentity = leaseIdentity == null ? "" : leaseIdentity;
    // The session id must be positive, while generation, reload epoch and timestamp may be zero
    // but not negative.
    if (coherentGeneration < 0 || serverSessionId <= 0 || reloadEpoch < 0
        || recordedAtEpochMs < 0) {
      throw new IllegalArgumentException("invalid receipt binding");
    }
    // The hash is recomputed from every field except receiptHash itself and must match exactly.
    var expected = hash(
        schemaVersion, sequence, previousReceiptHash, dedupeKey, requestIdentity,
        selectionIdentity, candidateId, signalsIdentity, opportunityIdentity,
        coherentGeneration, coherentSourceIdentity, currentContextIdentity,
        decision, policyDecision, policyReasons, policyEvidenceIdentity,
        serverSessionId, reloadEpoch, leaseIdentity, recordedAtEpochMs);
    if (!expected.equals(receiptHash)) throw new IllegalArgumentException("receipt hash mismatch");
  }

  /**
   * The candidate id is stored as its string value. Sequence and previousHash are taken as passed;
   * nothing here checks that previousHash names the receipt that came before this one.
   */
  public static AutonomousAdmissionReceipt create(long sequence, String previousHash,
      AutonomousExperimentAdmissionRequest request, Decision decision, String policyDecision,
      List<String> policyReasons, String policyEvidenceIdentity, String leaseIdentity, long recordedAtEpochMs) {
    var hash = hash(SCHEMA_VERSION, sequence, previousHash, request.dedupeKey(),
        request.requestIdentity(), request.selectionIdentity(), request.candidateId().value(),
        request.signalsIdentity(), request.opportunityIdentity(),
        request.coherentGeneration(), request.coherentSourceIdentity(), request.currentContextIdentity(),
        decision, policyDecision, policyReasons, policyEvidenceIdentity,
        request.serverSessionId(), request.reloadEpoch(), leaseIdentity, recordedAtEpochMs);
    return new AutonomousAdmissionReceipt(SCHEMA_VERSION, sequence, previousHash, hash,
        request.dedupeKey(), request.requestIdentity(), request.selectionIdentity(),
        request.candidateId().value(), request.signalsIdentity(), request.opportunityIdentity(),
        request.coherentGeneration(), request.coherentSourceIdentity(),
        request.currentContextIdentity(), decision, policyDecision, policyReasons,
        policyEvidenceIdentity, request.serverSessionId(), request.reloadEpoch(), leaseIdentity,
        recordedAtEpochMs);
  }

  /**
   * Every binding is copied from prior, including its policy outcome and lease, so a transition
   * can change only the decision, sequence, previous hash and time. The caller supplies
   * previousHash and sequence; neither is derived from prior.
   */
  public static AutonomousAdmissionReceipt transition(long sequence, String previousHash,
      AutonomousAdmissionReceipt prior, Decision decision, long recordedAtEpochMs) {
    if (prior == null) throw new IllegalArgumentException("prior receipt required");
    var hash = hash(SCHEMA_VERSION, sequence, previousHash, prior.dedupeKey(),
        prior.requestIdentity(), prior.selectionIdentity(), prior.candidateId(),
        prior.signalsIdentity(), prior.opportunityIdentity(), prior.coherentGeneration(),
        prior.coherentSourceIdentity(), prior.currentContextIdentity(), decision,
        prior.policyDecision(), prior.policyReasons(),
        prior.policyEvidenceIdentity(), prior.serverSessionId(), prior.reloadEpoch(),
        prior.leaseIdentity(), recordedAtEpochMs);
    return new AutonomousAdmissionReceipt(SCHEMA_VERSION, sequence, previousHash, hash,
        prior.dedupeKey(), prior.requestIdentity(), prior.selectionIdentity(), prior.candidateId(),
        prior.signalsIdentity(), prior.opportunityIdentity(), prior.coherentGeneration(),
        prior.coherentSourceIdentity(), prior.currentContextIdentity(), decision,
        prior.policyDecision(), prior.policyReasons(), prior.policyEvidenceIdentity(),
        prior.serverSessionId(), prior.reloadEpoch(), prior.leaseIdentity(), recordedAtEpochMs);
  }

  /**
   * Appends labelled fields in a fixed order to a canonical text and returns the
   * ContractValues.sha256 result prefixed with "sha256:". Policy reasons are joined with commas
   * into one field, and nulls become empty text, so null and empty inputs hash alike. Changing the
   * order, labels or encodings here breaks verification of every stored receipt.
   */
  private static String hash(int schema, long sequence, String previous, String dedupe,
      String request, String selection, String candidate, String signals, String opportunity,
      long generation, String source, String context, Decision decision,
      String policyDecision, List<String> reasons, String policyEvidence,
      long session, long reload, String lease, long epoch) {
    var canonical = new StringBuilder(1024);
    ContractValues.appendCanonical(canonical, "schema", Integer.toString(schema));
    ContractValues.appendCanonical(canonical, "sequence", Long.toString(sequence));
    ContractValues.appendCanonical(canonical, "previous", previous == null ? "" : previous);
    ContractValues.appendCanonical(canonical, "dedupe", dedupe);
    ContractValues.appendCanonical(canonical, "request", request);
    ContractValues.appendCanonical(canonical, "selection", selection);
    ContractValues.appendCanonical(canonical, "candidate", candidate);
    ContractValues.appendCanonical(canonical, "signals", signals);
    ContractValues.appendCanonical(canonical, "opportunity", opportunity);
    ContractValues.appendCanonical(canonical, "generation", Long.toString(generation));
    ContractValues.appendCanonical(canonical, "source", source);
    ContractValues.appendCanonical(canonical, "context", context);
    ContractValues.appendCanonical(canonical, "decision", decision.name());
    ContractValues.appendCanonical(canonical, "policyDecision", policyDecision == null ? "" : policyDecision);
    ContractValues.appendCanonical(canonical, "policyReasons", String.join(",", reasons == null ? List.of() : reasons));
    ContractValues.appendCanonical(canonical, "policyEvidence", policyEvidence == null ? "" : policyEvidence);
    ContractValues.appendCanonical(canonical, "session", Long.toString(session));
    ContractValues.appendCanonical(canonical, "reload", Long.toString(reload));
    ContractValues.appendCanonical(canonical, "lease", lease == null ? "" : lease);
    ContractValues.appendCanonical(canonical, "epoch", Long.toString(epoch));
    return "sha256:" + ContractValues.sha256(canonical.toString());
  }
}
