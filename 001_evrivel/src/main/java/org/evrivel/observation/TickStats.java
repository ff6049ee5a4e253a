/*
 * Holds the tick-time figures that TickMonitor exposes. The fields are package-private so code in
 * this package can write them, while outside code only sees the read-only accessors.
 */
package org.evrivel.observation;

public final class TickStats {
    double emaTickNs;
    double emaAbsDevNs;
    double p50Ns;
    double p95Ns;
    double p99Ns;
    double worstNs;
    long samples;

    /**
     * Puts every figure back to zero, including the sample count.
     */
    void reset() {
        emaTickNs = 0.0;
        emaAbsDevNs = 0.0;
        p50Ns = 0.0;
        p95Ns = 0.0;
        p99Ns = 0.0;
        worstNs = 0.0;
        samples = 0L;
    }

    public double emaTickNs() {
        return emaTickNs;
    }

    public double emaAbsDevNs() {
        return emaAbsDevNs;
    }

    public double p50Ns() {
        return p50Ns;
    }

    public double p95Ns() {
        return p95Ns;
    }

    public double p99Ns() {
        return p99Ns;
    }

    public double worstNs() {
        return worstNs;
    }

    public long samples() {
        return samples;
    }
}
