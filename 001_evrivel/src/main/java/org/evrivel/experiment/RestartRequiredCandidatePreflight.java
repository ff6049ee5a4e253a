package org.evrivel.experiment;

/** Run-local preflight that evaluates the policy and keeps the last result. */
public final class RestartRequiredCandidatePreflight {
  private final RestartRequiredCandidatePolicy policy = new RestartRequiredCandidatePolicy();
  /**
   * Volatile so snapshot sees the latest result from another thread. It is null before the first
   * evaluate, and only the last result is kept.
   */
  private volatile RestartRequiredCandidatePolicy.Result last;
  public RestartRequiredCandidatePolicy.Result evaluate(RestartRequiredCandidateFacts facts){ return last = policy.evaluate(facts); }
  public RestartRequiredCandidatePolicy.Result snapshot(){ return last; }
}
