/*
 * Outcomes of WindowAccumulator.add: accepted, or refused for timestamp range, capacity or a
 * closed window.
 */
package org.evrivel.experiment;

public enum WindowAddResult {
    ADDED,
    OUTSIDE_WINDOW,
    CAPACITY_REACHED,
    CLOSED
}
