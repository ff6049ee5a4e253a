/*
 * Keeps one running set of tick-time statistics and exposes it for reading, resetting and JSON
 * export. Each recorded duration goes to StreamingEstimator.updateTick together with the single
 * TickStats instance the monitor owns. Readers, resets and exports all act on that same object.
 */
package org.evrivel.observation;

import com.google.gson.JsonObject;

public final class TickMonitor {
    private final TickStats stats = new TickStats();

    /**
     * Returns the live stats object, not a copy, so later records and resets show through any
     * reference already handed out.
     */
    public TickStats snapshot() {
        return stats;
    }

    public void recordDurationNs(double durationNs) {
        StreamingEstimator.updateTick(stats, durationNs);
    }

    public void resetStats() {
        stats.reset();
    }

    public JsonObject toJson() {
        // Reads the fields one at a time from the live object.
        TickStats stats = snapshot();
        JsonObject json = new JsonObject();
        json.addProperty("emaTickNs", stats.emaTickNs());
        json.addProperty("emaAbsDevNs", stats.emaAbsDevNs());
        json.addProperty("p50Ns", stats.p50Ns());
        json.addProperty("p95Ns", stats.p95Ns());
        json.addProperty("p99Ns", stats.p99Ns());
        json.addProperty("worstNs", stats.worstNs());
        json.addProperty("samples", stats.samples());
        return json;
    }
}
