/*
 * Selects which stored duration ServerTickSample.durationNs returns.
 */
package org.evrivel.observation;

public enum TickDurationProvenance {
  FORGE_EVENT_SPAN,
  MINECRAFT_RECORDED
}
