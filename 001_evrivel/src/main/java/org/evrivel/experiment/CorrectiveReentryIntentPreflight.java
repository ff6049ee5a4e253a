/*
 * Serializes policy evaluations and keeps the latest result for readers.
 */
package org.evrivel.experiment;

public final class CorrectiveReentryIntentPreflight {

    private final CorrectiveReentryIntentPolicy policy = new CorrectiveReentryIntentPolicy();

    /**
     * Null until the first evaluate; volatile lets snapshot read it without the lock.
     */
    private volatile CorrectiveReentryIntentPolicy.Result last;

    public synchronized CorrectiveReentryIntentPolicy.Result evaluate(
            CorrectiveReentryIntentFacts f) {
        last = policy.evaluate(f);
        return last;
    }

    public CorrectiveReentryIntentPolicy.Result snapshot() {
        return last;
    }
}
