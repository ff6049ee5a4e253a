/*
 * Decides whether an open observation window may be closed by comparing a start observation and
 * the current one with the window and with each other. evaluate checks, in order: presence of the
 * window and current observation, drift of the current observation, a missing start, drift of the
 * start, sequence order and same-sequence identity. Only when all of these pass does it build the
 * payload.
 */
package org.evrivel.experiment;

/**
 * Converts a durable structural observation window into close admission only when the caller has
 * captured a later, exact runtime observation.
 */
public final class SurveillanceWindowReadiness {
  private SurveillanceWindowReadiness() {}

  public enum Status {
    WAITING_FOR_FIRST_OBSERVATION, WAITING_FOR_LATER_OBSERVATION,
    READY_TO_CLOSE, STALE, BLOCKED
  }

  public record Result(Status status, SurveillanceRuntimeObservationPayload payload, String detail) {
    /**
     * The payload must be present exactly for READY_TO_CLOSE. A null detail becomes empty, which
     * also covers exceptions thrown without a message.
     */
    public Result {
      if (status == null) throw new IllegalArgumentException("readiness status required");
      detail = detail == null ? "" : detail;
      if ((status == Status.READY_TO_CLOSE) != (payload != null)) {
        throw new IllegalArgumentException("payload exists only for READY_TO_CLOSE");
      }
    }
  }

  /** Same authoritative sequence with a different observation is blocked rather than waited on. */
  public static Result evaluate(SurveillanceObservationWindowStateMachine.Window window,
      SurveillanceRuntimeObservationPayload.ObservationPoint start,
      SurveillanceRuntimeObservationPayload.ObservationPoint now) {
    if (window == null || now == null) return out(Status.BLOCKED, null, "exact open window and current observation required");
    // The current observation is checked before start, so drift is reported as STALE even when no
    // start has been captured yet.
    if (!now.matches(window)) return out(Status.STALE, null, "current runtime binding drifted from open window");
    if (start == null) return out(Status.WAITING_FOR_FIRST_OBSERVATION, null, "first exact runtime observation not captured yet");
    if (!start.matches(window)) return out(Status.STALE, null, "start observation no longer matches open window");
    if (now.serverTickSequence() < start.serverTickSequence()) {
      return out(Status.STALE, null, "runtime observation sequence regressed");
    }
    // Equal sequences: start and now both at 10 with the same identity is a replay and waits,
    // while differing identities at 10 block. A start at 10 with now at 12 falls through to
    // payload creation.
    if (now.serverTickSequence() == start.serverTickSequence()) {
      return now.identity().equals(start.identity())
          ? out(Status.WAITING_FOR_LATER_OBSERVATION, null, "same exact observation replayed; later sequence required")
          : out(Status.BLOCKED, null, "same authoritative sequence produced conflicting observation facts");
    }
    try {
      return out(Status.READY_TO_CLOSE, SurveillanceRuntimeObservationPayload.create(window, start, now),
          "later exact runtime observation closes the structural observation interval");
    } catch (RuntimeException rejected) {
      return out(Status.BLOCKED, null, rejected.getMessage());
    }
  }

  private static Result out(Status status, SurveillanceRuntimeObservationPayload payload, String detail) {
    return new Result(status, payload, detail);
  }
}
