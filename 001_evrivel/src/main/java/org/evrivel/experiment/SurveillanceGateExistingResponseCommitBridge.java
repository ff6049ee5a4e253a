/*
 * Runs a committed response for a surveillance gate down one of two routes, scope revocation or
 * quarantine, and reports the outcome as a flat Result. commit checks the request flags and
 * lineage first, then hands off to scope or quarantine. Each route checks that the gate result and
 * its own facts agree, asks its authority policy for an allow decision, and only then captures
 * state and calls its commit boundary. The boundary's status is turned into this bridge's Status
 * by map, and every Result is built through out.
 */
package org.evrivel.experiment;

import java.util.Objects;
import java.util.function.Supplier;

public final class SurveillanceGateExistingResponseCommitBridge {
  /**
   * Order matters: any execution, p2c or permanent-apply request is FORBIDDEN before lineage is
   * looked at, so such a request is never BLOCKED. Objects.equals treats two null lineage
   * identities as equal, so that pair passes.
   */
  public Result commit(Inputs inputs) {
    if (inputs.executionRequested() || inputs.p2cRequested() || inputs.permanentApplyRequested()) {
      return out(Status.FORBIDDEN, inputs, "", "", "", 0L, false, false);
    }

    if (!Objects.equals(inputs.lineageIdentity(), inputs.currentLineageIdentity())) {
      return out(Status.BLOCKED, inputs, "", "", "", 0L, false, false);
    }

    // Only SCOPE_REVOCATION goes to scope; any other route, which here means QUARANTINE, goes to
    // quarantine. The Inputs constructor already rejects a null route.
    return inputs.route() == Route.SCOPE_REVOCATION ? scope(inputs) : quarantine(inputs);
  }

  private Result scope(Inputs inputs) {
    ScopeRoute route = inputs.scope();

    // Exactly one route payload may be present, and the gate must have reached the matching
    // SCOPE_REVOCATION_GATE status with a response attached.
    if (route == null
        || inputs.quarantine() != null
        || inputs.gate().status()
            != CorrectiveReentryTrustedSurveillanceLoopBridge.Status.SCOPE_REVOCATION_GATE
        || inputs.gate().response() == null) {
      return out(Status.BLOCKED, inputs, "", "", "", 0L, false, false);
    }

    ScopeBoundTrustRevocationAuthorityFacts facts = route.facts();

    // The facts must describe the same response and surveillance result the gate produced, or
    // facts from another gate run could be committed.
    if (!facts.responseResult().equals(inputs.gate().response())
        || !facts.responseFacts().surveillanceResult().equals(inputs.gate().surveillance())) {
      return out(Status.BLOCKED, inputs, "", "", "", 0L, false, false);
    }

    ScopeBoundTrustRevocationAuthorityPolicy.Result policyResult =
        new ScopeBoundTrustRevocationAuthorityPolicy().evaluate(facts);

    if (policyResult.decision()
        != ScopeBoundTrustRevocationAuthorityPolicy.Decision.ALLOW_SCOPE_REVOCATION_REQUEST) {
      return out(Status.BLOCKED, inputs, "", "", "", 0L, false, false);
    }

    // The capture is taken before the boundary commit, and the recapture supplier goes with it, so
    // the boundary receives both the first snapshot and a way to take another.
    ScopeBoundTrustRevocationCommitBoundary.Capture capture =
        ScopeBoundTrustRevocationCommitBoundary.Capture.create(facts, facts.lifecycleBaseIdentity());

    ScopeBoundTrustRevocationCommitBoundary.Result commit =
        new ScopeBoundTrustRevocationCommitBoundary()
            .commit(
                new ScopeBoundTrustRevocationCommitBoundary.Inputs(
                    policyResult,
                    capture,
                    route.recapture(),
                    route.events(),
                    route.receipts(),
                    inputs.epochMs(),
                    route.fullTargetRepresentable()));

    // Retained is true only when the boundary kept both historical trust and causal evidence.
    // otherRouteAttempted is false on every path in this class.
    return out(
        map(commit.status()),
        inputs,
        commit.requestIdentity(),
        commit.eventIdentity(),
        commit.materializedDisposition(),
        commit.eventCount(),
        commit.historicalTrustRetained() && commit.causalEvidenceRetained(),
        false);
  }

  private Result quarantine(Inputs inputs) {
    QuarantineRoute route = inputs.quarantine();

    if (route == null
        || inputs.scope() != null
        || inputs.gate().status()
            != CorrectiveReentryTrustedSurveillanceLoopBridge.Status.QUARANTINE_GATE
        || inputs.gate().response() == null) {
      return out(Status.BLOCKED, inputs, "", "", "", 0L, false, false);
    }

    TrustedStrategyQuarantineAuthorityFacts facts = route.facts();

    if (!facts.responseResult().equals(inputs.gate().response())
        || !facts.responseFacts().surveillanceResult().equals(inputs.gate().surveillance())) {
      return out(Status.BLOCKED, inputs, "", "", "", 0L, false, false);
    }

    TrustedStrategyQuarantineAuthorityPolicy.Result policyResult =
        new TrustedStrategyQuarantineAuthorityPolicy().evaluate(facts);

    if (policyResult.decision()
        != TrustedStrategyQuarantineAuthorityPolicy.Decision.ALLOW_QUARANTINE_REQUEST) {
      return out(Status.BLOCKED, inputs, "", "", "", 0L, false, false);
    }

    TrustedStrategyQuarantineCommitBoundary.Capture capture =
        TrustedStrategyQuarantineCommitBoundary.Capture.create(facts, facts.lifecycleBaseIdentity());

    // Same sequence as scope, but the boundary's last argument is fixed at false, where scope
    // passes the route's fullTargetRepresentable flag.
    TrustedStrategyQuarantineCommitBoundary.Result commit =
        new TrustedStrategyQuarantineCommitBoundary()
            .commit(
                new TrustedStrategyQuarantineCommitBoundary.Inputs(
                    policyResult,
                    capture,
                    route.recapture(),
                    route.events(),
                    route.receipts(),
                    inputs.epochMs(),
                    false));

    return out(
        map(commit.status()),
        inputs,
        commit.requestIdentity(),
        commit.eventIdentity(),
        commit.materializedDisposition(),
        commit.eventCount(),
        commit.historicalTrustRetained() && commit.causalEvidenceRetained(),
        false);
  }

  /**
   * Matches on the constant's name, so either boundary's status enum can be passed in. For
   * example, STALE_DISCARDED becomes STALE, and any unlisted name becomes FAILED.
   */
  private static Status map(Enum<?> result) {
    return switch (result.name()) {
      case "COMMITTED" -> Status.COMMITTED;
      case "ALREADY_COMMITTED" -> Status.ALREADY_COMMITTED;
      case "RECONCILED" -> Status.RECONCILED;
      case "STALE_DISCARDED" -> Status.STALE;
      case "BLOCKED" -> Status.BLOCKED;
      default -> Status.FAILED;
    };
  }

  /**
   * Early exits pass empty identities, a count of 0 and retained false. executionTriggered,
   * p2cAttempted and permanentApplied are always false.
   */
  private static Result out(
      Status status,
      Inputs inputs,
      String request,
      String event,
      String disposition,
      long count,
      boolean retained,
      boolean otherRouteAttempted) {
    return new Result(
        status,
        inputs.route(),
        request,
        event,
        disposition,
        count,
        retained,
        otherRouteAttempted,
        false,
        false,
        false);
  }

  public enum Route {
    SCOPE_REVOCATION,
    QUARANTINE
  }

  public enum Status {
    COMMITTED,
    ALREADY_COMMITTED,
    RECONCILED,
    STALE,
    BLOCKED,
    FORBIDDEN,
    FAILED
  }

  public record Inputs(
      CorrectiveReentryTrustedSurveillanceLoopBridge.Result gate,
      Route route,
      ScopeRoute scope,
      QuarantineRoute quarantine,
      String lineageIdentity,
      String currentLineageIdentity,
      long epochMs,
      boolean executionRequested,
      boolean p2cRequested,
      boolean permanentApplyRequested) {

    /**
     * gate and route must be non-null, and epochMs must be zero or more, so -1 throws
     * IllegalArgumentException("epoch"). The route payloads may be null here, because each route
     * method checks them itself.
     */
    public Inputs {
      Objects.requireNonNull(gate);
      Objects.requireNonNull(route);
      if (epochMs < 0L) {
        throw new IllegalArgumentException("epoch");
      }
    }
  }

  /**
   * fullTargetRepresentable is only read by the scope route and goes straight to the scope commit
   * boundary.
   */
  public record ScopeRoute(
      ScopeBoundTrustRevocationAuthorityFacts facts,
      Supplier<ScopeBoundTrustRevocationCommitBoundary.Capture> recapture,
      CandidateDispositionEventStore events,
      CorrectiveChildTrustReceiptStore receipts,
      boolean fullTargetRepresentable) {}

  public record QuarantineRoute(
      TrustedStrategyQuarantineAuthorityFacts facts,
      Supplier<TrustedStrategyQuarantineCommitBoundary.Capture> recapture,
      CandidateDispositionEventStore events,
      CorrectiveChildTrustReceiptStore receipts) {}

  public record Result(
      Status status,
      Route route,
      String requestIdentity,
      String eventIdentity,
      String materializedDisposition,
      long eventCount,
      boolean historicalEvidenceRetained,
      boolean otherRouteAttempted,
      boolean executionTriggered,
      boolean p2cAttempted,
      boolean permanentApplied) {}
}
