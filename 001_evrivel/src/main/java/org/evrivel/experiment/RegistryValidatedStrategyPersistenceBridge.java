/*
 * Persists a candidate's strategy envelope only after confirming that the registry is READY and
 * holds an exact, current v2 registration for that candidate and registration identity. Any failed
 * check returns a BLOCKED Result before the store is touched. Otherwise the store is called once
 * and its PERSISTED or ALREADY_PERSISTED status is carried into the Result. The lifecycle, trust
 * and evidence flags are always false.
 */
package org.evrivel.experiment;

/** Commits standalone strategy facts only for the exact current v2 registry owner. */
public final class RegistryValidatedStrategyPersistenceBridge {
  public enum Status {
    PERSISTED,
    ALREADY_PERSISTED,
    BLOCKED
  }

  /** None of execution/promotion authorities can be created by this narrow result. */
  public record Result(
      Status status,
      String candidateIdentity,
      String registrationIdentity,
      String strategyIdentity,
      String envelopeIdentity,
      String envelopePayloadHash,
      int persistCalls,
      boolean lifecycleWrite,
      boolean trustWrite,
      boolean evidenceWrite,
      String detail) {}

  /** One registry read and at most one standalone strategy commit. */
  public Result persist(
      String candidateIdentity,
      String registrationIdentity,
      GeneratedCandidateRegistry.Snapshot registry,
      DurableStrategyEnvelopeStore store) {
    if (candidateIdentity == null
        || candidateIdentity.isBlank()
        || registrationIdentity == null
        || registrationIdentity.isBlank()
        || registry == null
        || store == null
        || registry.health() == null
        || registry.health().status() != GeneratedCandidateRegistry.Status.READY) {
      return blocked("ready registry membership authority required");
    }
    // The registration is found by candidate key. Its strategy identity must equal sha256:
    // followed by the digest of its own canonical form, so a spec whose identity was not derived
    // from its content is rejected.
    var registration = registry.registrations().get(candidateIdentity);
    boolean exact =
        registration != null
            && registration.schemaVersion() == 2
            && registration.candidate().candidateId().value().equals(candidateIdentity)
            && registration.registrationIdentity().equals(registrationIdentity)
            && registration.strategySpec() != null
            && registration.strategySpec().identity().value()
                .equals(
                    "sha256:"
                        + ContractValues.sha256(
                            registration.strategySpec().canonicalForm()))
            && !registration.canonicalRuntimeContext().isBlank()
            && !registration.adapterSourceIdentity().isBlank()
            && CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(
                    registration.runtimeSide())
                != CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN;
    if (!exact) return blocked("candidate or exact v2 registration is not registry-current");

    // This is the only store call, and it is made after all registry checks.
    var persisted = store.persist(registration);
    // Any other store status blocks, and the store's detail is appended to the message.
    if (persisted.status() != DurableStrategyEnvelopeStore.Status.PERSISTED
        && persisted.status() != DurableStrategyEnvelopeStore.Status.ALREADY_PERSISTED) {
      return blocked("standalone strategy persistence rejected: " + persisted.detail());
    }
    var status =
        persisted.status() == DurableStrategyEnvelopeStore.Status.PERSISTED
            ? Status.PERSISTED
            : Status.ALREADY_PERSISTED;
    // The envelope identity is taken from the envelope checksum, and the payload hash comes from
    // the stored envelope.
    return new Result(
        status,
        candidateIdentity,
        registrationIdentity,
        registration.strategySpec().identity().value(),
        persisted.envelope().checksum(),
        persisted.envelope().strategyPayloadHash(),
        1,
        false,
        false,
        false,
        persisted.detail());
  }

  /**
   * Blocked results carry empty identities and zero persist calls.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, "", "", "", "", "", 0, false, false, false, detail);
  }
}
