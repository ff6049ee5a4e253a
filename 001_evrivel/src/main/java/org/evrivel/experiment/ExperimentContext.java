/*
 * Holds the fixed inputs of one experiment: its id, target, frozen diagnosis, candidate,
 * environment fingerprint, safety envelope and validity contract, plus its creation time on two
 * clocks. The constructor checks every argument before it assigns any field. The class exposes
 * only getters over final fields, so a built context cannot be reassigned.
 */
package org.evrivel.experiment;

public final class ExperimentContext {
  public static final int SCHEMA_VERSION = 1;

  private final ExperimentId experimentId;
  private final ExperimentTargetReference target;
  private final FrozenDiagnosis diagnosis;
  private final CandidateSpec candidate;
  private final EnvironmentFingerprint environment;
  private final SafetyEnvelope safetyEnvelope;
  private final ValidityContract validityContract;
  /**
   * Creation time on the wall clock, in milliseconds since the Unix epoch.
   */
  private final long createdAtEpochMs;
  /**
   * Creation reading from a monotonic clock in nanoseconds, kept alongside the epoch time. Like
   * the epoch time, it must be zero or more.
   */
  private final long createdAtMonotonicNs;

  /**
   * Rejects a null reference or a negative timestamp with an IllegalArgumentException that names
   * the argument. Zero is allowed for both timestamps. The reference arguments are checked only
   * for null, and their contents are taken as given.
   */
  public ExperimentContext(
      ExperimentId experimentId,
      ExperimentTargetReference target,
      FrozenDiagnosis diagnosis,
      CandidateSpec candidate,
      EnvironmentFingerprint environment,
      SafetyEnvelope safetyEnvelope,
      ValidityContract validityContract,
      long createdAtEpochMs,
      long createdAtMonotonicNs) {
    if (experimentId == null) {
      throw new IllegalArgumentException("experimentId is required");
    }
    if (target == null) {
      throw new IllegalArgumentException("target is required");
    }
    if (diagnosis == null) {
      throw new IllegalArgumentException("diagnosis is required");
    }
    if (candidate == null) {
      throw new IllegalArgumentException("candidate is required");
    }
    if (environment == null) {
      throw new IllegalArgumentException("environment is required");
    }
    if (safetyEnvelope == null) {
      throw new IllegalArgumentException("safetyEnvelope is required");
    }
    if (validityContract == null) {
      throw new IllegalArgumentException("validityContract is required");
    }
    if (createdAtEpochMs < 0) {
      throw new IllegalArgumentException("createdAtEpochMs must be non-negative");
    }
    if (createdAtMonotonicNs < 0) {
      throw new IllegalArgumentException("createdAtMonotonicNs must be non-negative");
    }
    this.experimentId = experimentId;
    this.target = target;
    this.diagnosis = diagnosis;
    this.candidate = candidate;
    this.environment = environment;
    this.safetyEnvelope = safetyEnvelope;
    this.validityContract = validityContract;
    this.createdAtEpochMs = createdAtEpochMs;
    this.createdAtMonotonicNs = createdAtMonotonicNs;
  }

  public ExperimentId experimentId() { return experimentId; }
  public ExperimentTargetReference target() { return target; }
  public FrozenDiagnosis diagnosis() { return diagnosis; }
  public CandidateSpec candidate() { return candidate; }
  public EnvironmentFingerprint environment() { return environment; }
  public SafetyEnvelope safetyEnvelope() { return safetyEnvelope; }
  public ValidityContract validityContract() { return validityContract; }
  public long createdAtEpochMs() { return createdAtEpochMs; }
  public long createdAtMonotonicNs() { return createdAtMonotonicNs; }
}
