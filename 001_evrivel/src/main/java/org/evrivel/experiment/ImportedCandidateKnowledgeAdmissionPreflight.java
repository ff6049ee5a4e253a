/*
 * Decides whether the outcome of a canonical shared-knowledge import may go on to a separate local
 * candidate admission step, and whether that step would need to write. assess first maps the
 * importer's own status. It then asks a SharedKnowledgeBoundary for local applicability. Finally
 * it compares the imported facts with the local snapshot for the same candidate and the same exact
 * context. Each exit builds a Result carrying a single reason string.
 */
package org.evrivel.experiment;

import java.util.List;

/** Reusable admission precondition only; it never grants productive/runtime authority. */
public final class ImportedCandidateKnowledgeAdmissionPreflight {
  public enum Status {
    READY_FOR_LOCAL_CANDIDATE_ADMISSION,
    INCOMPATIBLE,
    INSUFFICIENT,
    BLOCKED
  }

  public record Result(
      Status status,
      SharedKnowledgeBoundary.KnowledgeEnvelope candidateFacts,
      ApplicabilityAssessment applicability,
      boolean alreadyPresent,
      List<String> reasons) {
    /**
     * A null reasons list becomes empty and any other list is copied, so later edits by the caller
     * do not reach the result.
     */
    public Result {
      if (status == null) {
        throw new IllegalArgumentException("status is required");
      }
      reasons = reasons == null ? List.of() : List.copyOf(reasons);
    }

    /**
     * Hard-coded false for every status, including READY_FOR_LOCAL_CANDIDATE_ADMISSION.
     */
    public boolean grantsProductiveAuthority() {
      return false;
    }

    /**
     * A write is needed only for a ready admission that is not yet present; a ready duplicate
     * reports false, so no second admission happens.
     */
    public boolean requiresWrite() {
      return status == Status.READY_FOR_LOCAL_CANDIDATE_ADMISSION && !alreadyPresent;
    }
  }

  /**
   * One boundary per preflight instance, shared by every assess call on it.
   */
  private final SharedKnowledgeBoundary boundary = new SharedKnowledgeBoundary();

  public Result assess(
      CanonicalSharedKnowledgeImportValidator.Result imported,
      CandidateKnowledgeSnapshot localKnowledge,
      CurrentDecisionContext localContext) {
    if (imported == null) {
      return result(
          Status.BLOCKED, null, null, false, "import result is unavailable");
    }
    // Importer statuses that already settle the outcome return before the local snapshot or
    // context is read, so those arguments may be null in these cases.
    switch (imported.status()) {
      case BLOCKED:
        return result(
            Status.BLOCKED,
            imported.candidateFacts(),
            null,
            false,
            "canonical import was blocked");
      // A hint-only import becomes INSUFFICIENT rather than BLOCKED: it is usable as a hint but
      // never as local candidate knowledge.
      case IMPORT_ELIGIBLE_AS_HINT:
        return result(
            Status.INSUFFICIENT,
            imported.candidateFacts(),
            imported.applicability(),
            false,
            "import is a transfer/prioritization hint only; it cannot become local causal candidate knowledge");
      case IMPORT_INCOMPATIBLE:
        return result(
            Status.INCOMPATIBLE,
            imported.candidateFacts(),
            imported.applicability(),
            false,
            "canonical import is incompatible");
      case IMPORT_INSUFFICIENT_CONTEXT:
        return result(
            Status.INSUFFICIENT,
            imported.candidateFacts(),
            imported.applicability(),
            false,
            "canonical import lacks local context");
      // Any other importer status reaches the local checks, but only when candidate facts, the
      // local snapshot and the local context are all present.
      default:
        if (imported.candidateFacts() == null || localKnowledge == null || localContext == null) {
          return result(
              Status.INSUFFICIENT,
              imported.candidateFacts(),
              null,
              false,
              "candidate facts or local snapshot are unavailable");
        }
        break;
    }

    // The boundary's verdict is checked in turn: INCOMPATIBLE and INSUFFICIENT_CONTEXT map to the
    // matching statuses, and any verdict other than ELIGIBLE_AS_CANDIDATE_KNOWLEDGE is treated as
    // BLOCKED.
    SharedKnowledgeBoundary.BoundaryAssessment applicability =
        boundary.assessImport(imported.candidateFacts(), localContext);
    if (applicability.eligibility()
        == SharedKnowledgeBoundary.ImportEligibility.INCOMPATIBLE) {
      return result(
          Status.INCOMPATIBLE,
          imported.candidateFacts(),
          applicability.applicability(),
          false,
          "local applicability is incompatible");
    }
    if (applicability.eligibility()
        == SharedKnowledgeBoundary.ImportEligibility.INSUFFICIENT_CONTEXT) {
      return result(
          Status.INSUFFICIENT,
          imported.candidateFacts(),
          applicability.applicability(),
          false,
          "local applicability is insufficient");
    }
    if (applicability.eligibility()
        != SharedKnowledgeBoundary.ImportEligibility.ELIGIBLE_AS_CANDIDATE_KNOWLEDGE) {
      return result(
          Status.BLOCKED,
          imported.candidateFacts(),
          applicability.applicability(),
          false,
          "local applicability was blocked");
    }

    SharedKnowledgeBoundary.KnowledgeEnvelope envelope = imported.candidateFacts();
    String candidateId = envelope.candidateDescriptor().candidateId().value();
    // An unknown candidate id leaves nothing local to conflict with, so the facts are ready as new
    // knowledge.
    CandidateKnowledgeSnapshot.CandidateKnowledge local = localKnowledge.candidates().get(candidateId);
    if (local == null) {
      return ready(envelope, applicability.applicability(), false);
    }
    // The local variant is looked up by the imported descriptor's hash; a missing variant yields
    // null, fails the equality check and is blocked just like differing lineage.
    CandidateDescriptor localDescriptor =
        local.describedCandidateVariants().get(envelope.candidateDescriptor().descriptorHash());
    if (!envelope.candidateDescriptor().equals(localDescriptor)) {
      return result(
          Status.BLOCKED,
          envelope,
          applicability.applicability(),
          false,
          "same candidate identity has conflicting or missing lineage facts");
    }
    CandidateKnowledgeSnapshot.ExactContextKnowledge importedContext = envelope.exactContext();
    // The same rule applies one level down: an unknown exact context is new and ready, an
    // identical one is ready with alreadyPresent true, and any difference blocks.
    CandidateKnowledgeSnapshot.ExactContextKnowledge localContextKnowledge =
        local.exactContexts().get(importedContext.contextKey());
    if (localContextKnowledge == null) {
      return ready(envelope, applicability.applicability(), false);
    }
    if (!importedContext.equals(localContextKnowledge)) {
      return result(
          Status.BLOCKED,
          envelope,
          applicability.applicability(),
          false,
          "same knowledge context identity has conflicting facts");
    }
    return ready(envelope, applicability.applicability(), true);
  }

  /**
   * The duplicate flag sets both alreadyPresent and which reason text is reported.
   */
  private static Result ready(
      SharedKnowledgeBoundary.KnowledgeEnvelope envelope,
      ApplicabilityAssessment applicability,
      boolean duplicate) {
    return result(
        Status.READY_FOR_LOCAL_CANDIDATE_ADMISSION,
        envelope,
        applicability,
        duplicate,
        duplicate
            ? "exact local knowledge already present; no second admission"
            : "candidate facts are ready for a separate local admission boundary");
  }

  private static Result result(
      Status status,
      SharedKnowledgeBoundary.KnowledgeEnvelope envelope,
      ApplicabilityAssessment applicability,
      boolean alreadyPresent,
      String reason) {
    return new Result(status, envelope, applicability, alreadyPresent, List.of(reason));
  }
}
