/*
 * Runs a single readiness policy instance and keeps the latest result in a volatile field, so
 * snapshot on another thread sees the most recently completed evaluation; snapshot returns null
 * until evaluate has been called once.
 */
package org.evrivel.experiment;

/** Evaluates the readiness policy and keeps the most recent result. */
public final class CorrectiveReentryPromotionReadinessPreflight {

    private final CorrectiveReentryPromotionReadinessPolicy policy =
            new CorrectiveReentryPromotionReadinessPolicy();
    private volatile CorrectiveReentryPromotionReadinessPolicy.Result last;

    public CorrectiveReentryPromotionReadinessPolicy.Result evaluate(
            CorrectiveReentryPromotionReadinessFacts facts) {
        return last = policy.evaluate(facts);
    }

    public CorrectiveReentryPromotionReadinessPolicy.Result snapshot() {
        return last;
    }
}
