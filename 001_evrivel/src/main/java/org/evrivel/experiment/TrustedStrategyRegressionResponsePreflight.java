/*
 * Serializes policy evaluations under a lock and publishes the latest result through a volatile
 * field, so snapshot reads it without locking; snapshot returns null until evaluate first runs.
 */
package org.evrivel.experiment;

public final class TrustedStrategyRegressionResponsePreflight {
    private final TrustedStrategyRegressionResponsePolicy policy = new TrustedStrategyRegressionResponsePolicy();
    private volatile TrustedStrategyRegressionResponsePolicy.Result last;

    public synchronized TrustedStrategyRegressionResponsePolicy.Result evaluate(
            TrustedStrategyRegressionResponseFacts f) {
        last = policy.evaluate(f);
        return last;
    }

    public TrustedStrategyRegressionResponsePolicy.Result snapshot() {
        return last;
    }
}
