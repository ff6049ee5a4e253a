/*
 * Commits a scope revocation for a third-generation corrective candidate by checking its preview
 * and lineage, then handing the work to the second-generation revocation commit bridge. The checks
 * run in a fixed order: the review preview, then the four-level registry lineage, then each
 * lineage member's lifecycle disposition, and only then the delegate call. The delegate's status
 * is mapped name for name, and its fields are copied into this bridge's result. Every failed check
 * returns a locally built BLOCKED result, and no delegate call is made.
 */
package org.evrivel.experiment;

public final class GeneratedThirdGenerationCorrectiveScopeRevocationCommitBridge {
  /**
   * The switch in commit has no default, so a constant added to the delegate's Status will not
   * compile here until it is mapped.
   */
  public enum Status {
    COMMITTED,
    ALREADY_COMMITTED,
    RECONCILED,
    NO_REVOCATION,
    BLOCKED,
    STALE_DISCARDED,
    HEALTH_FAILURE
  }

  /**
   * The five flags from quarantineCommitted to apply are false on every path, and committed is
   * null only for results blocked here.
   */
  public record Result(
      Status status,
      String disposition,
      String remainingScope,
      long eventCount,
      boolean lifecycleWrite,
      boolean quarantineCommitted,
      boolean correctiveSynthesis,
      boolean reservation,
      boolean arm,
      boolean apply,
      String detail,
      GeneratedSecondGenerationCorrectiveScopeRevocationCommitBridge.Result committed) {}

  /**
   * Synchronized, so commits through one instance run one at a time; recapture, both stores and
   * epochMs go to the delegate without being checked here.
   */
  public synchronized Result commit(
      GeneratedThirdGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrolled,
      GeneratedThirdGenerationCorrectiveTrustRegressionReviewBridge.Result review,
      GeneratedCandidateRegistry.Snapshot registry,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      CoherentDecisionInputSnapshot coherent,
      CandidateDispositionEventStore dispositionStore,
      CorrectiveChildTrustReceiptStore receiptStore,
      long epochMs) {
    // The review must be REVOKE_SCOPE and must carry an enrollment equal to the given one, so a
    // review prepared for a different enrollment is rejected before the registry is read.
    if (enrolled == null
        || enrolled.enrollment() == null
        || review == null
        || review.status()
            != GeneratedThirdGenerationCorrectiveTrustRegressionReviewBridge.Status.REVOKE_SCOPE
        || review.review() == null
        || !enrolled.equals(review.enrollment())
        || registry == null
        || coherent == null)
      return blocked("exact child3 REVOKE_SCOPE preview required");
    // Walks three parent links (child3 to child2 to child1 to root), and the ternaries stop the
    // walk at the first missing link.
    final var child3 = registry.registrations().get(enrolled.candidateId());
    final var child2 = child3 == null ? null : parent(child3, registry);
    final var child1 = child2 == null ? null : parent(child2, registry);
    final var root = child1 == null ? null : parent(child1, registry);
    final var entries = coherent.lifecycle().candidates();
    // child3 must be TRUSTED and all three ancestors QUARANTINED; a candidate with no lifecycle
    // entry also fails, e.g. a root that is absent from entries blocks even if the other three
    // match.
    if (child3 == null
        || child2 == null
        || child1 == null
        || root == null
        || !trusted(entries, child3)
        || !quarantined(entries, child2)
        || !quarantined(entries, child1)
        || !quarantined(entries, root)) {
      return blocked("child3 revocation lineage drift");
    }
    // A new delegate is built per call and receives the inner enrollment and review payloads
    // rather than the third-generation wrappers.
    final var delegated =
        new GeneratedSecondGenerationCorrectiveScopeRevocationCommitBridge()
            .commit(
                enrolled.enrollment(),
                review.review(),
                registry,
                recapture,
                coherent,
                dispositionStore,
                receiptStore,
                epochMs);
    final var status =
        switch (delegated.status()) {
          case COMMITTED -> Status.COMMITTED;
          case ALREADY_COMMITTED -> Status.ALREADY_COMMITTED;
          case RECONCILED -> Status.RECONCILED;
          case NO_REVOCATION -> Status.NO_REVOCATION;
          case BLOCKED -> Status.BLOCKED;
          case STALE_DISCARDED -> Status.STALE_DISCARDED;
          case HEALTH_FAILURE -> Status.HEALTH_FAILURE;
        };
    return new Result(
        status,
        delegated.disposition(),
        delegated.remainingScope(),
        delegated.eventCount(),
        delegated.lifecycleWrite(),
        false,
        false,
        false,
        false,
        false,
        delegated.detail(),
        delegated);
  }

  /**
   * Looks the candidate up by its id string and yields false when the entry is absent.
   */
  private static boolean trusted(
      java.util.Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> entries,
      GeneratedCandidateRegistration registration) {
    final var e = entries.get(registration.candidate().candidateId().value());
    return e != null
        && e.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED;
  }

  private static boolean quarantined(
      java.util.Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> entries,
      GeneratedCandidateRegistration registration) {
    final var e = entries.get(registration.candidate().candidateId().value());
    return e != null
        && e.effectiveDisposition() == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED;
  }

  /**
   * Follows only the first listed parent spec identity, and returns the first registration whose
   * spec identity equals it, or null if none does.
   */
  private static GeneratedCandidateRegistration parent(
      GeneratedCandidateRegistration c, GeneratedCandidateRegistry.Snapshot registry) {
    final var id =
        c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return registry.registrations().values().stream()
        .filter(r -> r.strategySpec().identity().value().equals(id))
        .findFirst()
        .orElse(null);
  }

  /**
   * Returns empty strings, a zero count and a null delegate result, which separates a local block
   * from a BLOCKED result passed through from the delegate.
   */
  private static Result blocked(String detail) {
    return new Result(
        Status.BLOCKED, "", "", 0L, false, false, false, false, false, false, detail, null);
  }
}
