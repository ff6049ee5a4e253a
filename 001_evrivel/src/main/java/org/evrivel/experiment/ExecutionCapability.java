/*
 * Records whether a candidate has a described executor and, if so, how it is applied, who owns it
 * and how it can be rolled back. The constructor allows only two consistent shapes, one for each
 * Availability value.
 */
package org.evrivel.experiment;

public record ExecutionCapability(
    Availability availability,
    LifecycleType lifecycleType,
    OwnershipLane ownershipLane,
    RollbackCapability rollback,
    ExecutorDescriptor executor,
    ReasonCode reason) {
  public enum Availability {
    DESCRIBED,
    NOT_EXECUTABLE,
  }

  public enum LifecycleType {
    LIVE_RUNTIME,
    RESTART_REQUIRED,
    STARTUP_ONLY,
    LOAD_TIME,
    UNKNOWN,
  }

  public enum RollbackCapability {
    EXACT,
    BEST_EFFORT,
    RESTART_RESTORE,
    NONE,
    UNKNOWN,
  }

  public enum ReasonCode {
    IMPLEMENTATION_DESCRIBED,
    UNKNOWN_CANDIDATE,
    EVENT_ONLY,
    IMPLEMENTATION_UNAVAILABLE,
    PARAMETERS_INVALID,
    TARGET_INCOMPATIBLE,
  }

  /**
   * DESCRIBED needs a known lifecycle, an ownership lane, an executor and the reason
   * IMPLEMENTATION_DESCRIBED, while rollback may take any value. NOT_EXECUTABLE must leave
   * ownership and executor null, keep lifecycle and rollback UNKNOWN, and give any reason except
   * IMPLEMENTATION_DESCRIBED, for example EVENT_ONLY.
   */
  public ExecutionCapability {
    if (availability == null) {
      throw new IllegalArgumentException("availability is required");
    }
    if (lifecycleType == null) {
      throw new IllegalArgumentException("lifecycleType is required");
    }
    if (rollback == null) {
      throw new IllegalArgumentException("rollback is required");
    }
    if (reason == null) {
      throw new IllegalArgumentException("reason is required");
    }
    if (availability == Availability.DESCRIBED) {
      if (lifecycleType == LifecycleType.UNKNOWN
          || ownershipLane == null
          || executor == null) {
        throw new IllegalArgumentException("DESCRIBED requires lifecycle, ownership and executor");
      }
      if (reason != ReasonCode.IMPLEMENTATION_DESCRIBED) {
        throw new IllegalArgumentException("DESCRIBED requires IMPLEMENTATION_DESCRIBED");
      }
    } else {
      if (ownershipLane != null || executor != null) {
        throw new IllegalArgumentException("NOT_EXECUTABLE cannot carry ownership or executor");
      }
      if (lifecycleType != LifecycleType.UNKNOWN
          || rollback != RollbackCapability.UNKNOWN
          || reason == ReasonCode.IMPLEMENTATION_DESCRIBED) {
        throw new IllegalArgumentException("NOT_EXECUTABLE must remain capability-unknown");
      }
    }
  }

  /**
   * True only for a described capability whose lifecycle is LIVE_RUNTIME. RESTART_REQUIRED,
   * STARTUP_ONLY and LOAD_TIME all return false.
   */
  public boolean liveRuntimeCapable() {
    return availability == Availability.DESCRIBED
        && lifecycleType == LifecycleType.LIVE_RUNTIME;
  }

  /**
   * Owner and lane pass through ContractValues.requireText, and exclusive is not checked.
   */
  public record OwnershipLane(String owner, String lane, boolean exclusive) {
    public OwnershipLane {
      owner = ContractValues.requireText(owner, "owner");
      lane = ContractValues.requireText(lane, "lane");
    }
  }

  /**
   * Both the executor id and the implementation version pass through ContractValues.requireText.
   */
  public record ExecutorDescriptor(String executorId, String implementationVersion) {
    public ExecutorDescriptor {
      executorId = ContractValues.requireText(executorId, "executorId");
      implementationVersion =
          ContractValues.requireText(implementationVersion, "implementationVersion");
    }
  }
}
