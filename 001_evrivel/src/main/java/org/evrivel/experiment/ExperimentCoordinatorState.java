/*
 * Lists the experiment coordinator's states and the moves allowed between them. FINALIZED is the
 * only terminal state and accepts no further moves.
 */
package org.evrivel.experiment;

import java.util.EnumSet;
import java.util.Set;

public enum ExperimentCoordinatorState {
  OBSERVING,
  PRE,
  APPLYING,
  STABILIZING,
  EXPERIMENT,
  ROLLING_BACK,
  RECOVERY,
  EVALUATING,
  FINALIZED;

  public boolean isTerminal() {
    return this == FINALIZED;
  }

  /**
   * Null and moves to the same state are refused. Once STABILIZING is reached, every path to
   * FINALIZED passes through ROLLING_BACK, because neither STABILIZING nor EXPERIMENT can finalize
   * directly.
   */
  public boolean mayTransitionTo(ExperimentCoordinatorState next) {
    if (next == null || next == this) {
      return false;
    }
    return switch (this) {
      case OBSERVING -> next == PRE || next == FINALIZED;
      case PRE -> next == APPLYING || next == FINALIZED;
      case APPLYING -> next == STABILIZING || next == ROLLING_BACK || next == FINALIZED;
      case STABILIZING -> next == EXPERIMENT || next == ROLLING_BACK;
      case EXPERIMENT -> next == ROLLING_BACK;
      case ROLLING_BACK -> next == RECOVERY || next == FINALIZED;
      case RECOVERY -> next == EVALUATING || next == FINALIZED;
      case EVALUATING -> next == FINALIZED;
      case FINALIZED -> false;
    };
  }

  /**
   * Returns a new, mutable EnumSet of the eight other states on each call.
   */
  public static Set<ExperimentCoordinatorState> nonTerminalStates() {
    return EnumSet.complementOf(EnumSet.of(FINALIZED));
  }
}
