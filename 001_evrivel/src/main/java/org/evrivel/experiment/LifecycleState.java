/*
 * Five named lifecycle constants as a plain enum, with no fields or behavior.
 */
package org.evrivel.experiment;

public enum LifecycleState {
  ACTIVE,
  WARMUP,
  MENU_OR_PAUSED,
  WORLD_UNLOADED,
  SHUTTING_DOWN
}
