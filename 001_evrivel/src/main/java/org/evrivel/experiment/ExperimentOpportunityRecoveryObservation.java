/*
 * Describes exposure seen during a recovery window: session, reload epoch, sequence range and
 * counter range, plus the runtime binding it was taken under. The constructor rejects negative
 * values and reversed ranges, and available exposure must carry a binding identity. exactlyBound
 * then ties the observation to one specific binding and runtime observation.
 */
package org.evrivel.experiment;

/**
 * Recovery exposure observation. Available exposure must carry a runtime binding identity.
 */
public record ExperimentOpportunityRecoveryObservation(
    boolean exposureAvailable,
    long sessionId,
    long reloadEpoch,
    long firstSequence,
    long lastSequence,
    long firstCounter,
    long lastCounter,
    String runtimeBindingIdentity) {
  public ExperimentOpportunityRecoveryObservation {
    if (sessionId < 0
        || reloadEpoch < 0
        || firstSequence < 0
        || lastSequence < 0
        || firstCounter < 0
        || lastCounter < 0
        || lastSequence < firstSequence
        || lastCounter < firstCounter) {
      throw new IllegalArgumentException("invalid recovery observation");
    }
    // Null becomes empty and whitespace is trimmed before the emptiness check, so an identity of
    // only spaces counts as missing.
    runtimeBindingIdentity = runtimeBindingIdentity == null ? "" : runtimeBindingIdentity.trim();
    if (exposureAvailable && runtimeBindingIdentity.isEmpty()) {
      throw new IllegalArgumentException("available exposure requires runtime binding");
    }
  }

  /**
   * Returns an all-zero observation, which passes the constructor because exposureAvailable is
   * false.
   */
  public static ExperimentOpportunityRecoveryObservation unavailable() {
    return new ExperimentOpportunityRecoveryObservation(false, 0, 0, 0, 0, 0, 0, "");
  }

  /**
   * The result is never negative because the constructor requires lastCounter >= firstCounter; for
   * example, counters 10 and 25 give 15.
   */
  public long exposureDelta() {
    return lastCounter - firstCounter;
  }

  public long sequenceSpan() {
    return lastSequence - firstSequence;
  }

  public boolean exactlyBound(
      ExperimentOpportunityRuntimeBinding binding, ExperimentRuntimeObservation runtime) {
    // Besides matching the binding identity, session, reload and last sequence, the window must
    // span at least one step; for example, first 5 and last 5 fails.
    return exposureAvailable
        && binding != null
        && runtime != null
        && runtimeBindingIdentity.equals(binding.bindingIdentity())
        && sessionId == runtime.serverSessionId()
        && reloadEpoch == runtime.reloadEpoch()
        && lastSequence == runtime.lastServerTickSequence()
        && firstSequence < lastSequence;
  }

  public String canonicalIdentity() {
    var out = new StringBuilder(256);
    ContractValues.appendCanonical(out, "available", Boolean.toString(exposureAvailable));
    ContractValues.appendCanonical(out, "session", Long.toString(sessionId));
    ContractValues.appendCanonical(out, "reload", Long.toString(reloadEpoch));
    ContractValues.appendCanonical(out, "firstSequence", Long.toString(firstSequence));
    ContractValues.appendCanonical(out, "lastSequence", Long.toString(lastSequence));
    ContractValues.appendCanonical(out, "firstCounter", Long.toString(firstCounter));
    ContractValues.appendCanonical(out, "lastCounter", Long.toString(lastCounter));
    ContractValues.appendCanonical(out, "runtimeBinding", runtimeBindingIdentity);
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
