/*
 * Commits a promotion for a third-generation child, but only from a PREVIEW_READY preview. The
 * preview's policy outcome must be ALLOW, and it must ask for neither a lifecycle commit nor a
 * trust write. The registry must resolve the child and three parents, and the coherent snapshot
 * must show those parents QUARANTINED. A new second-generation commit bridge then does the commit,
 * using the inner preview, the event store and the timestamp. Only the delegate's lifecycle write
 * flag passes through; trust, trusted, reservation, arm and apply are always false.
 */
package org.evrivel.experiment;

import java.util.Map;

/** Commits only an exact child3 ALLOW promotion preview, never trust. */
public final class GeneratedThirdGenerationCorrectiveProductivePromotionCommitBridge {
  public enum Status { COMMITTED, ALREADY_COMMITTED, NO_OP, BLOCKED, FAILED_CLOSED }

  public record Result(Status status, String candidateId, String disposition, long childEventCount,
                       boolean lifecycleWrite, boolean trustWrite, boolean trusted,
                       boolean reservation, boolean arm, boolean apply, String detail,
                       GeneratedSecondGenerationCorrectiveProductivePromotionCommitBridge.Result committed,
                       GeneratedThirdGenerationCorrectivePromotionRequestPreviewBridge.Result
                               preview) {}

  /**
   * Synchronized on this bridge instance, although each call builds its own delegate below.
   */
  public synchronized Result commit(
      GeneratedThirdGenerationCorrectivePromotionRequestPreviewBridge.Result preview,
      GeneratedCandidateRegistry.Snapshot registry, CandidateCatalog catalog,
      CandidateExecutorRegistry executors, CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext currentDecision,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      CandidateDispositionEventStore authority, long epochMs) {
    // Calling equals on the literal "ALLOW" means a null policy outcome simply blocks instead of
    // throwing.
    if (preview == null || preview.status()
        != GeneratedThirdGenerationCorrectivePromotionRequestPreviewBridge.Status.PREVIEW_READY
        || preview.preview() == null || !"ALLOW".equals(preview.policyOutcome())
        || preview.lifecycleCommit() || preview.trustWrite()) {
      return blocked("exact child3 ALLOW preview required");
    }
    // A null registry yields no child, so the call falls into the lineage-absent block instead of
    // failing.
    GeneratedCandidateRegistration child = registry == null ? null
        : registry.registrations().get(preview.candidateId());
    GeneratedCandidateRegistration middle = child == null ? null : parent(child, registry);
    GeneratedCandidateRegistration ancestor = middle == null ? null : parent(middle, registry);
    GeneratedCandidateRegistration origin = ancestor == null ? null : parent(ancestor, registry);
    // coherent is checked here because its lifecycle map is read next; neither its readiness nor
    // the child's own disposition is checked in this class.
    if (child == null || middle == null || ancestor == null || origin == null
        || coherent == null) {
      return blocked("child3 promotion lineage absent");
    }
    Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> candidates =
        coherent.lifecycle().candidates();
    if (!quarantined(candidates, middle) || !quarantined(candidates, ancestor)
        || !quarantined(candidates, origin)) {
      return blocked("ancestor quarantine drift");
    }
    GeneratedSecondGenerationCorrectiveProductivePromotionCommitBridge.Result committed =
        new GeneratedSecondGenerationCorrectiveProductivePromotionCommitBridge().commit(
            preview.preview(), registry, catalog, executors, coherent, currentDecision, recapture,
            authority, epochMs);
    // The switch has no default, so a new delegate status breaks compilation instead of being
    // mapped silently.
    Status status = switch (committed.status()) {
      case COMMITTED -> Status.COMMITTED;
      case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
      case NO_OP -> Status.NO_OP;
      case BLOCKED -> Status.BLOCKED;
      case FAILED_CLOSED -> Status.FAILED_CLOSED;
    };
    // Candidate id, disposition, child event count and lifecycle write are reported as the
    // delegate returned them, with both the delegate's result and the preview attached.
    return new Result(status, committed.candidateId(), committed.disposition(),
        committed.childEventCount(), committed.lifecycleWrite(), false, false, false, false,
        false, committed.detail(), committed, preview);
  }

  /**
   * A missing entry counts as not quarantined.
   */
  private static boolean quarantined(
      Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> candidates,
      GeneratedCandidateRegistration candidate) {
    CandidateLifecycleMaterializedSnapshot.CandidateEntry entry =
        candidates.get(candidate.candidate().candidateId().value());
    return entry != null
        && entry.effectiveDisposition()
            == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
  }

  /**
   * Follows only the first listed parent identity and returns null when no registration's spec
   * identity matches it.
   */
  private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration candidate,
      GeneratedCandidateRegistry.Snapshot registry) {
    String identity = candidate.strategySpec().lineage().parentSpecIdentities().stream().findFirst()
        .orElse("");
    return registry.registrations().values().stream().filter(
        registration -> registration.strategySpec().identity().value().equals(identity))
        .findFirst().orElse(null);
  }

  /**
   * Reports disposition UNAVAILABLE with zero child events, all flags false and neither nested
   * result.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, "", "UNAVAILABLE", 0, false, false, false, false, false,
        false, detail, null, null);
  }
}
