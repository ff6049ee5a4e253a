/*
 * Serializes policy evaluations and keeps the latest Result, which snapshot reads without locking
 * through the volatile field; snapshot returns null until the first evaluate.
 */
package org.evrivel.experiment;

public final class ScopeBoundTrustRevocationAuthorityPreflight {
  private final ScopeBoundTrustRevocationAuthorityPolicy policy =
      new ScopeBoundTrustRevocationAuthorityPolicy();
  private volatile ScopeBoundTrustRevocationAuthorityPolicy.Result last;

  public synchronized
      ScopeBoundTrustRevocationAuthorityPolicy.Result evaluate(
          ScopeBoundTrustRevocationAuthorityFacts f) {
    return last = policy.evaluate(f);
  }

  public ScopeBoundTrustRevocationAuthorityPolicy.Result snapshot() { return last; }
}
