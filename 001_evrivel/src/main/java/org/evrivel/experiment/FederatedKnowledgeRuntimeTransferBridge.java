/*
 * Runs imported knowledge from a durable source through view derivation, applicability preflight
 * and hint derivation, producing candidate tie-break hints. Every outcome, including failure, is
 * returned as a Result with its own hash identity rather than thrown. capture inspects either the
 * whole source or one candidate. It stops early when local inputs are not ready or the inspection
 * is blocked or empty, and otherwise reports whether any hints survived.
 */
package org.evrivel.experiment;

import java.util.Map;

/**
 * Runtime-facing bounded transfer boundary from durable imported knowledge to local candidate
 * ordering only. Imported evidence cannot change local records/outcomes, create eligibility,
 * or grant authority.
 */
public final class FederatedKnowledgeRuntimeTransferBridge {
  public enum Status { HINTS_READY, NO_EXTERNAL_HINTS, EXTERNAL_SOURCE_BLOCKED, BLOCKED }

  public record Result(Status status, FederatedKnowledgePriorityHints.Result hints,
      String sourceInspectionIdentity, String identity, String detail) {
    /**
     * hints may be null, because out receives null for both blocked statuses, so callers must
     * check status before reading hints.
     */
    public Result {
      if (status == null || sourceInspectionIdentity == null || identity == null
          || !identity.matches("sha256:[0-9a-f]{64}") || detail == null || detail.isBlank()) {
        throw new IllegalArgumentException();
      }
    }
    public boolean grantsProductiveAuthority() { return false; }
    public boolean writesKnowledge() { return false; }
    public boolean changesLifecycle() { return false; }
  }

  public Result capture(DurableImportedKnowledgeSource source, CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current) {
    // An empty id makes the call unscoped, so this inspects the whole source.
    return capture(source, coherent, current, "");
  }

  public Result capture(DurableImportedKnowledgeSource source, CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext current, String candidateId) {
    // Local inputs are checked before the source is touched, so a not-ready snapshot never
    // triggers an inspection. The result then has no hints and an empty source identity.
    if (source == null || coherent == null || current == null || !coherent.ready()
        || coherent.knowledge() == null) {
      return out(Status.BLOCKED, null, "", "coherent local inputs and imported source required");
    }
    boolean scoped = candidateId != null && !candidateId.isBlank();
    DurableImportedKnowledgeSource.Inspection inspection = scoped
        ? source.inspectCandidate(candidateId)
        : source.inspectAll();
    if (inspection.status() == DurableImportedKnowledgeSource.InspectionStatus.BLOCKED) {
      return out(Status.EXTERNAL_SOURCE_BLOCKED, null, inspection.identity(),
          "external knowledge failed canonical read-only inspection; influence disabled");
    }
    if (inspection.status() == DurableImportedKnowledgeSource.InspectionStatus.EMPTY) {
      // An empty source still returns a non-null, empty hint set, so callers get a bias of 0
      // without a null check.
      return out(Status.NO_EXTERNAL_HINTS, emptyHints(), inspection.identity(),
          "no imported knowledge available; local selector remains unchanged");
    }
    FederatedKnowledgeView view = scoped
        ? FederatedKnowledgeView.deriveForCandidate(coherent.knowledge(), inspection.records(),
            candidateId)
        : FederatedKnowledgeView.derive(coherent.knowledge(), inspection.records());
    FederatedApplicabilityConsumptionPreflight.Result applicable =
        new FederatedApplicabilityConsumptionPreflight().assess(view, current);
    FederatedKnowledgePriorityHints.Result hints =
        new FederatedKnowledgePriorityHints().derive(applicable);
    // Records that exist but are all filtered out also yield NO_EXTERNAL_HINTS, but carry the
    // derived empty hint set rather than emptyHints().
    return out(hints.hints().isEmpty() ? Status.NO_EXTERNAL_HINTS : Status.HINTS_READY, hints,
        inspection.identity(),
        hints.hints().isEmpty()
            ? "imported records exist but none are applicable transfer hints"
            : "non-authoritative imported priority hints ready");
  }

  private static FederatedKnowledgePriorityHints.Result emptyHints() {
    String canonical = "federated-priority-hint-set-v1|empty";
    return new FederatedKnowledgePriorityHints.Result(Map.of(),
        "sha256:" + ContractValues.sha256(canonical));
  }

  /**
   * The identity hashes status, source inspection identity and hint-set identity but not the
   * detail text, so rewording a message leaves it unchanged. A null source becomes an empty string
   * in both the hash and the Result.
   */
  private static Result out(Status status, FederatedKnowledgePriorityHints.Result hints,
      String source, String detail) {
    StringBuilder canonical = new StringBuilder(256);
    ContractValues.appendCanonical(canonical, "policy", "federated-runtime-transfer-v1");
    ContractValues.appendCanonical(canonical, "status", status.name());
    ContractValues.appendCanonical(canonical, "source", source == null ? "" : source);
    ContractValues.appendCanonical(canonical, "hints", hints == null ? "" : hints.identity());
    return new Result(status, hints, source == null ? "" : source,
        "sha256:" + ContractValues.sha256(canonical.toString()), detail);
  }
}
