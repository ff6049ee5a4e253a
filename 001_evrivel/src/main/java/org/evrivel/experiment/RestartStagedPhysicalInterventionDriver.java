package org.evrivel.experiment;

/**
 * Driver whose durable desired state is prepared before a restart boundary and actively
 * observed afterwards. It never represents hidden in-process mutation as live hot mutation.
 */
public interface RestartStagedPhysicalInterventionDriver extends PhysicalInterventionDriver {
  /** Restart boundary required by this driver. */
  Boundary boundary();

  /** Activate the target after the required boundary has occurred. */
  boolean activateAfterRestart(State target);

  /** Loaded implementation capable of exact semantic evidence. */
  PhysicalInterventionDriver baseDriver();

  /**
   * Process restart is the only boundary, and the adapter always reports it.
   */
  enum Boundary {
    PROCESS_RESTART
  }
}
