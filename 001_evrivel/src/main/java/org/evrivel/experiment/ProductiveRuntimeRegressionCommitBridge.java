/*
 * Runs a read-only preflight over a runtime regression response chain and calls a commit authority
 * only when that preflight reports ready, then maps the authority's string status onto this
 * class's Status. The default authority picks a scope-revocation commit when the existing review
 * says REVOKE_SCOPE and a quarantine commit otherwise. Both commits get the same registration,
 * registry, recapture, event store, receipt store and epoch. Every Result built here reports
 * rollback, corrective synthesis, parallel persistence and parallel policy as false. A
 * package-private constructor lets a different Authority be supplied.
 */
package org.evrivel.experiment;

public final class ProductiveRuntimeRegressionCommitBridge {

  public enum Status {
    REVOCATION_QUARANTINE_COMMITTED,
    ALREADY_COMMITTED,
    NO_PRODUCTIVE_ACTION,
    BLOCKED
  }

  public record Inputs(
      RuntimeRegressionExistingResponsePolicyBridge.Result readiness,
      RuntimeRegressionSurveillancePolicyPreflight.Result surveillance,
      RuntimeRegressionSurveillanceEvidenceAdapter.Result adapted,
      RuntimeRegressionEvidenceEnvelope.Result source,
      TrustedStrategySurveillanceFacts surveillanceFacts,
      TrustedStrategyRegressionResponseFacts responseFacts,
      GeneratedTrustRegressionReviewBridge.Result existingReview,
      GeneratedCandidateRegistration registration,
      GeneratedCandidateRegistry.Snapshot registry,
      GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
      CandidateDispositionEventStore events,
      CorrectiveChildTrustReceiptStore receipts,
      long epochMs) {}

  public record Result(
      Status status,
      String requestIdentity,
      long eventCount,
      boolean lifecycleWrite,
      boolean rollbackExecuted,
      boolean correctiveSynthesisExecuted,
      boolean parallelPersistence,
      boolean parallelPolicy,
      String runtimeTraceIdentity,
      String detail) {}

  /**
   * Performs the actual commit. The status is a plain string so that either commit bridge's enum
   * name can be carried. A null Outcome is turned into BLOCKED by commit.
   */
  interface Authority {
    Outcome commit(Inputs input);
  }

  record Outcome(String status, String requestIdentity, long eventCount,
      boolean lifecycleWrite, String detail) {}

  public ProductiveRuntimeRegressionCommitBridge() {
    this(new ExistingAuthority());
  }

  ProductiveRuntimeRegressionCommitBridge(Authority authority) {
    this.authority = authority;
  }

  public Result commit(Inputs input) {
    ProductiveRuntimeRegressionCommitPreflight.Result preflight =
        new ProductiveRuntimeRegressionCommitPreflight().evaluate(input);
    // The preflight recomputes the readiness chain itself. Its BLOCKED and NO_PRODUCTIVE_ACTION
    // results return before the authority is reached, so no store is passed to a commit on those
    // paths.
    if (preflight.status()
        == ProductiveRuntimeRegressionCommitPreflight.Status.BLOCKED) {
      return blocked(preflight.detail());
    }
    if (preflight.status()
        == ProductiveRuntimeRegressionCommitPreflight.Status.NO_PRODUCTIVE_ACTION) {
      // Carries the preflight's trace identity, which is the readiness identity, but has no
      // request identity and zero events.
      return out(Status.NO_PRODUCTIVE_ACTION, "", 0, false,
          preflight.runtimeTraceIdentity(), preflight.detail());
    }
    Outcome committed = authority.commit(input);
    if (committed == null) return blocked("existing commit authority unavailable");
    Result result;
    // COMMITTED and RECONCILED both become REVOCATION_QUARANTINE_COMMITTED and keep the
    // authority's lifecycleWrite. ALREADY_COMMITTED forces lifecycleWrite to false. Any other
    // string, for example "CONFLICT", falls to BLOCKED and loses the request identity and event
    // count.
    switch (committed.status()) {
      case "COMMITTED", "RECONCILED" -> result = out(Status.REVOCATION_QUARANTINE_COMMITTED,
          committed.requestIdentity(), committed.eventCount(), committed.lifecycleWrite(),
          input.readiness().identity(), committed.detail());
      case "ALREADY_COMMITTED" -> result = out(Status.ALREADY_COMMITTED,
          committed.requestIdentity(), committed.eventCount(), false,
          input.readiness().identity(), committed.detail());
      // The event count is kept here even though the request identity is blanked.
      case "NO_REVOCATION", "NO_QUARANTINE" -> result = out(Status.NO_PRODUCTIVE_ACTION, "",
          committed.eventCount(), false, input.readiness().identity(), committed.detail());
      default -> result = blocked(committed.detail());
    }
    return result;
  }

  private static final class ExistingAuthority implements Authority {
    @Override
    public Outcome commit(Inputs inputs) {
      // Only REVOKE_SCOPE goes to scope revocation; any other review status goes to the quarantine
      // bridge. When reached through commit, the preflight has already required REVOKE_SCOPE or
      // QUARANTINE paired with the matching decision.
      if (inputs.existingReview().status() == GeneratedTrustRegressionReviewBridge.Status.REVOKE_SCOPE) {
        GeneratedScopeRevocationCommitBridge.Result scopeResult = new GeneratedScopeRevocationCommitBridge()
            .commit(inputs.existingReview(), inputs.registration(), inputs.registry(),
                inputs.recapture(), inputs.events(), inputs.receipts(), inputs.epochMs());
        return new Outcome(scopeResult.status().name(), scopeResult.requestIdentity(),
            scopeResult.eventCount(), scopeResult.lifecycleWrite(), scopeResult.detail());
      }
      GeneratedTrustedStrategyQuarantineCommitBridge.Result quarantineResult = new GeneratedTrustedStrategyQuarantineCommitBridge()
          .commit(inputs.existingReview(), inputs.registration(), inputs.registry(),
              inputs.recapture(), inputs.events(), inputs.receipts(), inputs.epochMs());
      return new Outcome(quarantineResult.status().name(), quarantineResult.requestIdentity(),
          quarantineResult.eventCount(), quarantineResult.lifecycleWrite(), quarantineResult.detail());
    }
  }

  private final Authority authority;
  /**
   * Fixes rollbackExecuted, correctiveSynthesisExecuted, parallelPersistence and parallelPolicy at
   * false.
   */
  private static Result out(Status s, String request, long events, boolean write, String trace, String detail) {
    return new Result(s, request, events, write, false, false, false, false, trace, detail);
  }
  /**
   * A blocked result has empty request and trace identities and zero events.
   */
  private static Result blocked(String detail) { return out(Status.BLOCKED, "", 0, false, "", detail); }
}
