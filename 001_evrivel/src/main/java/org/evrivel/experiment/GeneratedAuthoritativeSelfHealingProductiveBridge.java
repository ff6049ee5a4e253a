package org.evrivel.experiment;

import java.util.function.Supplier;

/**
 * Adapter from an exact recovered self-healing input to the existing productive
 * synthesis/registration boundary. The caller's recapture supplier is used to revalidate
 * the recovered input before commit; the boundary's outcome is mapped onto this bridge's
 * status and its fields are copied into the result.
 */
public final class GeneratedAuthoritativeSelfHealingProductiveBridge {
  public enum Status {
    REGISTERED, ALREADY_REGISTERED, DEFERRED, BLOCKED, STALE_DISCARDED,
    HEALTH_FAILURE
  }

  /**
   * A blocked result carries parentDisposition "UNKNOWN", a zero evidence count and null nested
   * results.
   */
  public record Result(Status status, String childCandidateId, String childSpecIdentity,
      String childFingerprint, String registrationIdentity, String parentDisposition,
      int childEvidenceCount, boolean childTrusted, boolean childQuarantined,
      boolean reservationCreated, boolean executionStarted, boolean parentReleased,
      String detail, CorrectiveReentryPipelineBridgeFacts bridgeFacts,
      CorrectiveReentryPipelineBridgePreflight.Result bridgeResult,
      CorrectiveReentryProductiveSynthesisRegistrationBoundary.Result productive) {}

  public Result commit(GeneratedSelfHealingInputRecoveryBridge.Result recovered,
      Supplier<GeneratedSelfHealingInputRecoveryBridge.Result> recapture,
      GeneratedCorrectiveReentryIntentBridge.Result intent,
      GeneratedCandidateRegistry registry, CandidateCatalog bootstrap) {
    // Any null part, or a recovered status other than SELF_HEALING_INPUT_READY, blocks the commit
    // before the registry is read.
    if (recovered == null || intent == null || registry == null
        || bootstrap == null || recapture == null
        || recovered.status()
        != GeneratedSelfHealingInputRecoveryBridge.Status.SELF_HEALING_INPUT_READY
        || recovered.input() == null || recovered.assessment() == null
        || intent.intent() == null || intent.intentFacts() == null
        || intent.intentResult() == null) {
      return blocked("exact recovered input required");
    }
    GeneratedCandidateRegistration registered = recovered.input().source();
    // Keyed by the parent candidate id; an absent entry is reported as drift.
    GeneratedCandidateRegistration current = registry.snapshot().registrations()
        .get(registered.candidate().candidateId().value());
    // The registration identity, canonical candidate and strategy forms, context, side and adapter
    // source must all be equal. The intent's quarantined parent must also be this candidate.
    if (current == null || !registered.registrationIdentity()
        .equals(current.registrationIdentity())
        || !registered.candidate().canonicalForm().equals(current.candidate().canonicalForm())
        || !registered.strategySpec().canonicalForm().equals(current.strategySpec().canonicalForm())
        || !registered.canonicalRuntimeContext().equals(current.canonicalRuntimeContext())
        || !registered.runtimeSide().equals(current.runtimeSide())
        || !registered.adapterSourceIdentity().equals(current.adapterSourceIdentity())
        || !intent.intent().quarantinedParent().equals(registered.candidate().candidateId())) {
      return blocked("parent registration drift");
    }
    CorrectiveReentryIntent producedIntent = intent.intent();
    // Passes the intent's own identities with a QUARANTINED disposition, and uses the same fixed
    // literal arguments on every call.
    CorrectiveReentryPipelineBridgeFacts bridgeFacts = CorrectiveReentryPipelineBridgeFacts.capture(
        intent.intentFacts(), intent.intentResult(), producedIntent.identity(),
        CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED,
        producedIntent.quarantineProvenanceIdentity(),
        producedIntent.regressionEvidenceIdentity(), producedIntent.lineageIdentity(),
        producedIntent.strategyIdentity(), producedIntent.semanticFingerprint(),
        producedIntent.runtimeSide(), producedIntent.contextIdentity(), 1, false,
        "EXISTING_CORRECTIVE_SYNTHESIS_REGISTRATION_PIPELINE_V1",
        "EXISTING_CORRECTIVE_SYNTHESIS_REGISTRATION_PIPELINE_V1",
        true, true, false, false, false, false);
    // The preflight result is not inspected here; the boundary receives both the facts and the
    // result.
    CorrectiveReentryPipelineBridgePreflight.Result bridgeResult =
        new CorrectiveReentryPipelineBridgePreflight().evaluate(bridgeFacts);
    CorrectiveReentryProductiveSynthesisRegistrationBoundary.Inputs inputs =
        new CorrectiveReentryProductiveSynthesisRegistrationBoundary.Inputs(bridgeFacts,
            bridgeResult, recovered.input(), registry, bootstrap, recovered.assessment());
    // The supplier returns null unless a fresh recapture is ready and equal to the recovered
    // identity, input and assessment. In that case it builds new Inputs from the fresh values.
    CorrectiveReentryProductiveSynthesisRegistrationBoundary.Result result =
        new CorrectiveReentryProductiveSynthesisRegistrationBoundary().execute(inputs, () -> {
          GeneratedSelfHealingInputRecoveryBridge.Result fresh;
          try {
            // A RuntimeException from recapture yields null, while Errors propagate.
            fresh = recapture.get();
          } catch (RuntimeException ignored) {
            return null;
          }
          if (fresh == null
              || fresh.status()
              != GeneratedSelfHealingInputRecoveryBridge.Status.SELF_HEALING_INPUT_READY
              || !recovered.inputIdentity().equals(fresh.inputIdentity())
              || !recovered.input().equals(fresh.input())
              || !recovered.assessment().equals(fresh.assessment())) {
            return null;
          }
          return new CorrectiveReentryProductiveSynthesisRegistrationBoundary.Inputs(bridgeFacts,
              bridgeResult, fresh.input(), registry, bootstrap, fresh.assessment());
        });
    // PERSISTENCE_FAILED is reported as HEALTH_FAILURE. The switch must cover every boundary
    // status to compile.
    Status status = switch (result.status()) {
      case REGISTERED -> Status.REGISTERED;
      case NO_OP_DUPLICATE -> Status.ALREADY_REGISTERED;
      case DEFERRED -> Status.DEFERRED;
      case BLOCKED -> Status.BLOCKED;
      case STALE_DISCARDED -> Status.STALE_DISCARDED;
      case PERSISTENCE_FAILED -> Status.HEALTH_FAILURE;
    };
    // Copies the boundary's child and parent fields, embeds its status name in the detail, and
    // keeps the facts, the preflight result and the raw boundary result.
    return new Result(status, result.childCandidateId(), result.childSpecIdentity(),
        result.childSemanticFingerprint(), result.registrationIdentity(),
        result.parentDispositionAfter(), result.childEvidenceCount(),
        result.childTrusted(), result.childQuarantined(), result.reservationCreated(),
        result.executionStarted(), result.parentReleased(),
        "existing productive corrective synthesis/registration: " + result.status(),
        bridgeFacts, bridgeResult, result);
  }

  /**
   * Used only for the two pre-boundary rejections, so every nested result is null.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, "", "", "", "", "UNKNOWN", 0, false, false,
        false, false, false, detail, null, null, null);
  }
}
