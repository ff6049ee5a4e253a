/*
 * Immutable record of one shadow admission outcome. Its compact constructor requires status,
 * reason, selection identity and canonical identity, and rejects a negative generation and any
 * NOT_APPLICABLE result that names a candidate. Other null text fields are normalized to "",
 * "UNKNOWN" or "NOT_EVALUATED".
 */
package org.evrivel.experiment;

import java.util.List;

/**
 * Reconstructable shadow admission result. It never authorizes lease acquisition or execution.
 */
public record AutonomousAdmissionShadowResult(
    Status status,
    Reason reason,
    String selectionIdentity,
    CandidateId candidateId,
    long coherentGeneration,
    String coherentSourceIdentity,
    String currentContextIdentity,
    String admissionDecision,
    List<String> admissionReasons,
    String policyEvidenceIdentity,
    String applicability,
    String lifecycleDisposition,
    String bindingStatus,
    String semanticSafetySummary,
    String rollbackSummary,
    String freshnessStatus,
    String canonicalIdentity,
    String detail) {
  /** Shadow result status. */
  public enum Status { WOULD_ALLOW, WOULD_DEFER, WOULD_BLOCK, NOT_APPLICABLE, DEGRADED_INPUT }
  /** Shadow result reason. */
  public enum Reason {
    ADMISSION_POLICY_ALLOW,
    ADMISSION_POLICY_DEFER,
    ADMISSION_POLICY_BLOCK,
    SELECTION_DID_NOT_PROPOSE,
    SELECTION_CONTRACT_INVALID,
    SELECTION_INPUT_MISMATCH,
    ADMISSION_EVALUATION_FAILED
  }

  /** Creates a instance. */
  public AutonomousAdmissionShadowResult {
    // Status and reason are checked before any other field is touched.
    if (status == null || reason == null) throw new IllegalArgumentException("status/reason required");
    selectionIdentity = ContractValues.requireText(selectionIdentity, "selectionIdentity");
    // Zero is accepted; only negative generations fail.
    if (coherentGeneration < 0) throw new IllegalArgumentException("negative generation");
    coherentSourceIdentity = coherentSourceIdentity == null ? "" : coherentSourceIdentity;
    currentContextIdentity = currentContextIdentity == null ? "" : currentContextIdentity;
    admissionDecision = admissionDecision == null ? "NOT_EVALUATED" : admissionDecision;
    // A null list becomes empty, and the copy is immutable; List.copyOf throws on a null element.
    admissionReasons = List.copyOf(admissionReasons == null ? List.of() : admissionReasons);
    policyEvidenceIdentity = policyEvidenceIdentity == null ? "" : policyEvidenceIdentity;
    applicability = applicability == null ? "UNKNOWN" : applicability;
    lifecycleDisposition = lifecycleDisposition == null ? "UNKNOWN" : lifecycleDisposition;
    bindingStatus = bindingStatus == null ? "UNKNOWN" : bindingStatus;
    semanticSafetySummary = semanticSafetySummary == null ? "UNKNOWN" : semanticSafetySummary;
    rollbackSummary = rollbackSummary == null ? "UNKNOWN" : rollbackSummary;
    freshnessStatus = freshnessStatus == null ? "UNKNOWN" : freshnessStatus;
    // Required through requireText like selectionIdentity, instead of being defaulted like the
    // other text fields.
    canonicalIdentity = ContractValues.requireText(canonicalIdentity, "canonicalIdentity");
    detail = detail == null ? "" : detail;
    // Only NOT_APPLICABLE forbids a candidate; no status requires one, so other statuses may still
    // carry a null candidateId.
    if (status == Status.NOT_APPLICABLE && candidateId != null) {
      throw new IllegalArgumentException("NOT_APPLICABLE cannot carry a candidate");
    }
  }

  /** Shadow mode never acquires a lease. */
  public boolean allowedToAcquireLease() { return false; }
  /** Shadow mode never runs a candidate. */
  public boolean allowedToRun() { return false; }
}
