/*
 * Phase label that WindowSummary stores for each completed window.
 */
package org.evrivel.experiment;

public enum WindowPhase {
    PRE,
    EXPERIMENT,
    RECOVERY
}
