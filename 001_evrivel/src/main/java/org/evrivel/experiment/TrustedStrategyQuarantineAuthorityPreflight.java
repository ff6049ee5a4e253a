/*
 * Runs the quarantine authority policy and keeps the latest result so that other threads can read
 * it.
 */
package org.evrivel.experiment;

public final class TrustedStrategyQuarantineAuthorityPreflight {
	private final TrustedStrategyQuarantineAuthorityPolicy policy = new TrustedStrategyQuarantineAuthorityPolicy();
	private volatile TrustedStrategyQuarantineAuthorityPolicy.Result last;
	/**
	 * Synchronizing orders evaluations, so last always holds the result of the evaluation that
	 * finished most recently.
	 */
	public synchronized TrustedStrategyQuarantineAuthorityPolicy.Result evaluate(TrustedStrategyQuarantineAuthorityFacts f) { return last = policy.evaluate(f); }
	/**
	 * Reads without locking because last is volatile. It returns null until evaluate has run once.
	 */
	public TrustedStrategyQuarantineAuthorityPolicy.Result snapshot() { return last; }
}
