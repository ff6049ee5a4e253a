/*
 * Appends a raw surveillance observation payload to the durable runtime evidence store once its
 * observation window has closed. The window must be CLOSED or ALREADY_CLOSED and must have a
 * window and a provenance. The payload must match that window, and its window identity, canonical
 * payload hash and close binding hash must equal the provenance's values. Evidence built from the
 * payload and provenance is appended, and the append status is mapped. The COMMITTED and
 * ALREADY_COMMITTED results are the ones the longitudinal comparison bridge accepts.
 */
package org.evrivel.experiment;

import java.io.IOException;

public final class ProductiveSurveillanceRuntimeEvidenceCommitBridge {

  public enum Status {
    COMMITTED,
    ALREADY_COMMITTED,
    CONFLICT,
    BLOCKED,
    STORE_FAILURE
  }

  public record Result(
      Status status,
      SurveillanceRuntimeObservationPayload payload,
      DurableSurveillanceRuntimeEvidenceStore.Evidence evidence,
      long sequence,
      String chainHead,
      boolean regressionCalled,
      boolean trustCalled,
      boolean lifecycleWrite,
      boolean executionWrite,
      String detail) {}

  public Result commit(
      SurveillanceRuntimeObservationPayload payload,
      SurveillanceObservationWindowStateMachine.Result closed,
      DurableSurveillanceRuntimeEvidenceStore store) {
    // && binds tighter than ||, so the status clause blocks only when the status is neither CLOSED
    // nor ALREADY_CLOSED.
    if (payload == null
        || closed == null
        || store == null
        || closed.status()
            != SurveillanceObservationWindowStateMachine.Status.CLOSED
            && closed.status()
            != SurveillanceObservationWindowStateMachine.Status.ALREADY_CLOSED
        || closed.window() == null
        || closed.provenance() == null) {
      return out(Status.BLOCKED, payload, null, 0, "",
          "exact completed surveillance window required");
    }
    // All four checks must pass before the store is touched, so a payload that differs from the
    // provenance in any of them is never appended.
    if (!payload.matches(closed.window())
        || !payload.windowIdentity().equals(closed.provenance().windowIdentity())
        || !payload
            .canonicalPayloadHash()
            .equals(closed.provenance().evidencePayloadHash())
        || !payload
            .closeBindingHash()
            .equals(closed.provenance().closeBindingHash())) {
      return out(Status.BLOCKED, payload, null, 0, "",
          "closed window, provenance and raw payload mismatch");
    }
    try {
      // Evidence.create sits inside the try, so a runtime failure while building it becomes
      // STORE_FAILURE.
      DurableSurveillanceRuntimeEvidenceStore.Evidence evidence =
          DurableSurveillanceRuntimeEvidenceStore.Evidence.create(payload,
              closed.provenance());
      DurableSurveillanceRuntimeEvidenceStore.AppendResult appended = store.append(evidence);
      return switch (appended.status()) {
        // Only a fresh commit reports the store's sequence; the other outcomes report 0 but keep
        // the chain head.
        case COMMITTED -> out(Status.COMMITTED, payload, evidence, appended.sequence(),
            appended.chainHead(), "raw surveillance payload committed at close time");
        case ALREADY_COMMITTED -> out(Status.ALREADY_COMMITTED, payload, evidence, 0,
            appended.chainHead(), "exact close-time surveillance replay suppressed");
        case CONFLICT -> out(Status.CONFLICT, payload, evidence, 0, appended.chainHead(),
            "window identity payload conflict");
        case BLOCKED -> out(Status.BLOCKED, payload, evidence, 0, appended.chainHead(),
            appended.detail());
      };
    } catch (IOException | RuntimeException failure) {
      // The payload is still returned, but the evidence and chain head are dropped.
      return out(Status.STORE_FAILURE, payload, null, 0, "",
          "durable surveillance runtime store failed closed");
    }
  }

  /**
   * The regressionCalled, trustCalled, lifecycleWrite and executionWrite flags are always false.
   */
  private static Result out(
      Status status,
      SurveillanceRuntimeObservationPayload payload,
      DurableSurveillanceRuntimeEvidenceStore.Evidence evidence,
      long sequence,
      String chainHead,
      String detail) {
    return new Result(status, payload, evidence, sequence, chainHead, false, false, false, false,
        detail);
  }
}
