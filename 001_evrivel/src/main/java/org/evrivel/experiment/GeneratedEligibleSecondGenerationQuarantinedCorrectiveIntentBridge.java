/*
 * Checks that a second-generation child, its parent and its grandparent form an unbroken lineage
 * in the registry. It also checks that all three are QUARANTINED in the current coherent
 * lifecycle. It then hands the child's enrollment and review to
 * GeneratedEligibleQuarantinedCorrectiveChildIntentBridge and re-checks any ready intent that
 * comes back. The delegated status is mapped one-to-one and the delegated result is kept as the
 * preview, while every write and authority flag in Result is false.
 */
package org.evrivel.experiment;

import java.util.Map;

/**
 * Reuses the quarantined corrective child intent bridge for a second-generation child whose
 * parent and grandparent are also quarantined.
 */
public final class GeneratedEligibleSecondGenerationQuarantinedCorrectiveIntentBridge {
  public enum Status {
    INTENT_READY,
    NO_INTENT,
    BLOCKED
  }

  /**
   * The nine boolean flags are false in every Result built here. preview holds the delegated
   * result, or null when this class blocks before delegating.
   */
  public record Result(
      Status status,
      CorrectiveReentryIntent intent,
      String intentIdentity,
      int budget,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean evidenceInherited,
      boolean recovery,
      boolean synthesis,
      boolean registration,
      boolean reservation,
      boolean arm,
      boolean apply,
      String detail,
      GeneratedEligibleQuarantinedCorrectiveChildIntentBridge.Result preview) {}

  public Result preview(
      GeneratedSecondGenerationCorrectiveTrustedSurveillanceEnrollmentBridge.Result enrolled,
      GeneratedSecondGenerationQuarantinedCorrectiveReentryReviewBridge.Result review,
      GeneratedCandidateRegistry.Snapshot registry,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      CoherentDecisionInputSnapshot coherent) {
    // recapture is not checked here and is passed straight through to the delegated bridge.
    if (enrolled == null
        || enrolled.enrollment() == null
        || review == null
        || review.review() == null
        || registry == null
        || coherent == null
        || coherent.stale()) {
      return blocked("complete child2 intent recapture required");
    }
    // The child is found by candidate id, but the parent and grandparent are found by spec
    // identity through parent(). A missing link leaves every later value null, and the call ends
    // in the lineage block below.
    var child = registry.registrations().get(enrolled.candidateId());
    var parent = child == null ? null : parent(child, registry);
    var grandparent = parent == null ? null : parent(parent, registry);
    Map<String, CandidateLifecycleMaterializedSnapshot.CandidateEntry> entries =
        coherent.lifecycle().candidates();
    var childEntry = child == null ? null : entries.get(child.candidate().candidateId().value());
    var parentEntry = parent == null ? null : entries.get(parent.candidate().candidateId().value());
    var grandparentEntry =
        grandparent == null ? null : entries.get(grandparent.candidate().candidateId().value());
    // Holds only if each generation's parent spec identities contain the next generation's spec
    // identity. Because parent() picks the first listed identity, this re-confirms the link it
    // found.
    var lineage =
        parent != null
            && grandparent != null
            && child
                .strategySpec()
                .lineage()
                .parentSpecIdentities()
                .contains(parent.strategySpec().identity().value())
            && parent
                .strategySpec()
                .lineage()
                .parentSpecIdentities()
                .contains(grandparent.strategySpec().identity().value());
    // All three lifecycle entries must exist and be QUARANTINED. For example, an intact lineage
    // whose grandparent has left quarantine is still blocked.
    if (!lineage
        || childEntry == null
        || parentEntry == null
        || grandparentEntry == null
        || childEntry.effectiveDisposition()
            != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        || parentEntry.effectiveDisposition()
            != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        || grandparentEntry.effectiveDisposition()
            != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
      return blocked("child2 intent lineage or lifecycle drift");
    }
    // The delegated bridge sees only the child's enrollment and review. The multigenerational
    // checks above are what this class adds on top.
    var intentResult =
        new GeneratedEligibleQuarantinedCorrectiveChildIntentBridge()
            .preview(enrolled.enrollment(), review.review(), registry, recapture, coherent);
    // Non-ready results pass through without these checks. A ready result is blocked unless its
    // intent exists, its budget is exactly 1, it names this child as the quarantined parent, and
    // its lineage identity equals the review's.
    if (intentResult.status()
            == GeneratedEligibleQuarantinedCorrectiveChildIntentBridge.Status.INTENT_READY
        && (intentResult.intent() == null
            || intentResult.budget() != 1
            || !intentResult.intent().quarantinedParent().equals(child.candidate().candidateId())
            || !intentResult
                .intent()
                .lineageIdentity()
                .equals(review.review().review().reviewFacts().lineageIdentity()))) {
      return blocked("third-generation intent parentage drift");
    }
    // An exhaustive switch over the delegated enum with no default, so a new constant there fails
    // compilation here until it is mapped.
    var status =
        switch (intentResult.status()) {
          case INTENT_READY -> Status.INTENT_READY;
          case NO_INTENT -> Status.NO_INTENT;
          case BLOCKED -> Status.BLOCKED;
        };
    return new Result(
        status,
        intentResult.intent(),
        intentResult.intentIdentity(),
        intentResult.budget(),
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        intentResult.detail(),
        intentResult);
  }

  /**
   * Takes the first entry of c's parent spec identities and scans the registry values for a
   * registration with that spec identity. Returns null when none matches.
   */
  private static
      org.evrivel.experiment.GeneratedCandidateRegistration
          parent(
              org.evrivel.experiment.GeneratedCandidateRegistration c,
              GeneratedCandidateRegistry.Snapshot r) {
    var parentIdentity =
        c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    return r
        .registrations()
        .values()
        .stream()
        .filter(x -> x.strategySpec().identity().value().equals(parentIdentity))
        .findFirst()
        .orElse(null);
  }

  /**
   * A blocked result still reports budget 1, with an empty intent identity and no intent or
   * preview.
   */
  private static Result blocked(String d) {
    return new Result(
        Status.BLOCKED, null, "", 1, false, false, false, false, false, false, false, false, false,
        d, null);
  }
}
