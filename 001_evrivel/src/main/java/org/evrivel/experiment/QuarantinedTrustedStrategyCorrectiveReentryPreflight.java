/*
 * Runs the corrective-reentry policy under a lock and keeps its latest result for callers of
 * snapshot.
 */
package org.evrivel.experiment;

public final class QuarantinedTrustedStrategyCorrectiveReentryPreflight {
	private final QuarantinedTrustedStrategyCorrectiveReentryPolicy policy =
		new QuarantinedTrustedStrategyCorrectiveReentryPolicy();
	/**
	 * Null until evaluate has run at least once.
	 */
	private volatile QuarantinedTrustedStrategyCorrectiveReentryPolicy.Result last;

	public synchronized QuarantinedTrustedStrategyCorrectiveReentryPolicy.Result evaluate(
		QuarantinedTrustedStrategyCorrectiveReentryFacts facts
	) {
		return last = policy.evaluate(facts);
	}

	public QuarantinedTrustedStrategyCorrectiveReentryPolicy.Result snapshot() { return last; }
}
