/*
 * Lists the measured signals; MeasurementWindow keeps one reading list and one summary for each
 * constant.
 */
package org.evrivel.experiment;

public enum MetricSignal {
    ROLE_CPU,
    GLOBAL_PRESSURE,
    GC_ACTIVITY,
    HEAP_PRESSURE,
    LOCK_CONTENTION,
    NETWORK_ACTIVITY,
    FRAME_INTERVAL,
    SERVER_TICK_DURATION,
    FORGE_SERVER_TICK_EVENT_SPAN,
    MINECRAFT_RECORDED_SERVER_TICK_DURATION
}
