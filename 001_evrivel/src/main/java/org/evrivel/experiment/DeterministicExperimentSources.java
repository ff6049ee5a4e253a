/*
 * Bundles the clock, sample, server-tick, exposure and guard sources that a deterministic
 * experiment reads at runtime, and fails on any null source. The nested interfaces define what
 * each source must supply. GuardSnapshot validates the session id and replaces null semantic text
 * with defaults, so readers of its strings never get null.
 */
package org.evrivel.experiment;

import java.util.Objects;

import org.evrivel.observation.ServerTickSnapshot;

/** Explicit runtime inputs for a deterministic experiment. */
public record DeterministicExperimentSources(
    ExperimentClock clock,
    ExperimentSampleSource samples,
    ServerTickEvidenceSource serverTicks,
    PilotExposureSource exposure,
    ExperimentGuardSource guards) {

  public DeterministicExperimentSources {
    // All five sources are mandatory; the constructor throws on the first null, checked in
    // declaration order.
    Objects.requireNonNull(clock, "clock");
    Objects.requireNonNull(samples, "samples");
    Objects.requireNonNull(serverTicks, "serverTicks");
    Objects.requireNonNull(exposure, "exposure");
    Objects.requireNonNull(guards, "guards");
  }

  /**
   * Wall-clock milliseconds and monotonic nanoseconds are read separately; sample requests in this
   * file carry the monotonic value.
   */
  public interface ExperimentClock {
    long epochMillis();

    long monotonicNanos();
  }

  @FunctionalInterface
  public interface ExperimentSampleSource {
    /**
     * Implementations need only this method, because capture has a default built on it.
     */
    MeasurementSample sample(WindowPhase phase, int phaseTick, long monotonicNs);

    /** Wraps the plain sample as a legacy capture. */
    default ExperimentSampleCapture capture(
        WindowPhase phase, int phaseTick, long monotonicNs) {
      return ExperimentSampleCapture.legacy(sample(phase, phaseTick, monotonicNs));
    }
  }

  /**
   * Ticks are numbered by sequence within a session, and snapshotSince takes a range that starts
   * at inclusiveFirstSequence.
   */
  public interface ServerTickEvidenceSource {
    long sessionId();

    long currentSequence();

    ServerTickSnapshot snapshotSince(long inclusiveFirstSequence, long afterMinusOneLastSequence);
  }

  @FunctionalInterface
  public interface PilotExposureSource {
    long currentCount();
  }

  @FunctionalInterface
  public interface ExperimentGuardSource {
    GuardSnapshot snapshot();
  }

  public record GuardSnapshot(
      long serverSessionId,
      boolean contextContinuous,
      SafetyVerdict safety,
      SemanticVerdict semantics,
      String semanticSource,
      String semanticChecksPerformed,
      boolean semanticEvidenceAvailable,
      String semanticFailure) {

    public GuardSnapshot {
      // The session id must be positive, so zero cannot be used as a placeholder.
      if (serverSessionId <= 0L) throw new IllegalArgumentException("serverSessionId must be positive");
      Objects.requireNonNull(safety, "safety");
      Objects.requireNonNull(semantics, "semantics");
      // A null or blank source becomes "UNSPECIFIED_GUARD", the same value the four-argument
      // constructor passes.
      semanticSource = semanticSource == null || semanticSource.isBlank()
          ? "UNSPECIFIED_GUARD"
          : semanticSource;
      // Null check text becomes empty but blank text is kept as given; the failure text also
      // defaults to empty.
      semanticChecksPerformed = semanticChecksPerformed == null
          ? "" : semanticChecksPerformed;
      semanticFailure = semanticFailure == null ? "" : semanticFailure;
    }

    /**
     * Shorthand for guards without semantic evidence: it marks evidence unavailable and labels the
     * checks "UNSPECIFIED".
     */
    public GuardSnapshot(
        long serverSessionId,
        boolean contextContinuous,
        SafetyVerdict safety,
        SemanticVerdict semantics) {
      this(
          serverSessionId,
          contextContinuous,
          safety,
          semantics,
          "UNSPECIFIED_GUARD",
          "UNSPECIFIED",
          false,
          "");
    }

    /** Fixture snapshot declaring a passing semantic check; not a production guard source. */
    public static GuardSnapshot healthy(long serverSessionId) {
      // Reports a continuous context, a SAFE verdict, a PASS verdict, and evidence marked
      // available.
      return new GuardSnapshot(
          serverSessionId,
          true,
          SafetyVerdict.SAFE,
          SemanticVerdict.PASS,
          "DETERMINISTIC_HEALTHY_FIXTURE",
          "FIXTURE_DECLARED_PASS",
          true,
          "");
    }
  }
}
