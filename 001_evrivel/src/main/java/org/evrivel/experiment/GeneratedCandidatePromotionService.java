/*
 * Promotes a generated candidate into the registry in two policy passes: the initial facts must be
 * allowed, then facts recaptured from the supplier must keep the same identity and also be
 * allowed. While holding the registry's monitor, the recaptured registry status, chain head and
 * catalog identity are compared with the live snapshot before registration goes to the
 * registration service. A new catalog is then built from the post-append snapshot. Every return
 * path goes through result(), so each Result carries the registry health at return time and all
 * three authority flags false.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

/** Revalidates and atomically promotes only fresh exact inputs into new immutable catalogs. */
public final class GeneratedCandidatePromotionService {
  /**
   * Outcomes reported to callers; DEFERRED, BLOCKED and the first IDEMPOTENT_NO_OP case come
   * straight from a non-ALLOW policy decision, the rest from revalidation or persistence.
   */
  public enum Status {
    REGISTERED,
    IDEMPOTENT_NO_OP,
    DEFERRED,
    BLOCKED,
    STALE_REVALIDATION,
    PERSISTENCE_FAILED
  }

  /**
   * registrationIdentity is empty unless a registration was accepted or found; catalog falls back
   * to the bootstrap catalog whenever a generated catalog cannot be built.
   */
  public record Result(
      Status status,
      GeneratedCandidatePromotionPolicy.Decision decision,
      String registrationIdentity,
      CandidateCatalog catalog,
      GeneratedCandidateRegistry.Health registryHealth,
      boolean authorityGranted,
      boolean evidenceGranted,
      boolean executableAuthority) {}

  private final GeneratedCandidatePromotionPolicy policy;
  private final GeneratedCandidateRegistrationService registrationService;

  public GeneratedCandidatePromotionService() {
    this(new GeneratedCandidatePromotionPolicy(), new GeneratedCandidateRegistrationService());
  }

  GeneratedCandidatePromotionService(
      GeneratedCandidatePromotionPolicy policy,
      GeneratedCandidateRegistrationService registrationService) {
    this.policy = policy;
    this.registrationService = registrationService;
  }

  /**
   * Passes null provenance, so the registration service takes its schema 1 path.
   */
  public Result promote(
      GeneratedCandidatePromotionFacts initial,
      Supplier<GeneratedCandidatePromotionFacts> recapture,
      GeneratedCandidateRegistry registry,
      CandidateCatalog bootstrap) {
    return promote(initial, recapture, registry, bootstrap, null, null, null);
  }

  public Result promoteV2(
      GeneratedCandidatePromotionFacts initial,
      Supplier<GeneratedCandidatePromotionFacts> recapture,
      GeneratedCandidateRegistry registry,
      CandidateCatalog bootstrap,
      String context,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
      String sourceIdentity) {
    // Rejects missing, blank or UNKNOWN provenance before any policy evaluation, so a non-null
    // context reaching the private promote always means a complete version 2 request.
    if (context == null
        || context.isBlank()
        || side == null
        || side == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
        || sourceIdentity == null
        || sourceIdentity.isBlank()) {
      throw new IllegalArgumentException("exact v2 provenance required");
    }
    return promote(initial, recapture, registry, bootstrap, context, side, sourceIdentity);
  }

  private Result promote(
      GeneratedCandidatePromotionFacts initial,
      Supplier<GeneratedCandidatePromotionFacts> recapture,
      GeneratedCandidateRegistry registry,
      CandidateCatalog bootstrap,
      String context,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
      String sourceIdentity) {
    // Dependencies are checked up front because the registry is locked and snapshotted on every
    // path.
    if (registry == null || bootstrap == null || recapture == null)
      throw new IllegalArgumentException("promotion dependencies required");
    var first = policy.evaluate(initial);
    // A non-ALLOW first decision ends the call without ever invoking the recapture supplier.
    if (first.outcome() != GeneratedCandidatePromotionPolicy.Outcome.ALLOW)
      return terminal(first, registry, bootstrap);
    GeneratedCandidatePromotionFacts fresh;
    try {
      fresh = recapture.get();
    } catch (RuntimeException failure) {
      return result(Status.STALE_REVALIDATION, first, "", bootstrap, registry);
    }
    var second = policy.evaluate(fresh);
    // The recaptured facts must describe the same identity as the initial ones; a different
    // candidate behind an allowed decision still counts as stale.
    if (fresh == null
        || !initial.identity().equals(fresh.identity())
        || second.outcome() != GeneratedCandidatePromotionPolicy.Outcome.ALLOW) {
      return result(Status.STALE_REVALIDATION, second, "", bootstrap, registry);
    }
    // Locking the registry makes the state comparison, the append and the re-snapshot one step for
    // every caller that also synchronizes on this registry object.
    synchronized (registry) {
      var actual = registry.snapshot();
      // The recaptured status is compared by enum name with the live health status, and the
      // catalog identity with the bootstrap catalog, so any drift since capture is caught here.
      boolean stateChanged = !fresh.registryStatus().equals(actual.health().status().name())
          || !fresh.registryChainHead().equals(actual.health().chainHead())
          || !fresh.catalogIdentity().equals(bootstrap.catalogIdentity());
      if (stateChanged) {
        // Registrations are keyed by candidate id value; if that id is already registered with the
        // same canonical candidate and spec, the drift was this very promotion, so it reports a
        // no-op with the existing identity instead of stale.
        var existing = actual.registrations().get(fresh.candidate().candidateId().value());
        if (existing != null
            && existing
                .candidate()
                .canonicalForm()
                .equals(fresh.candidate().canonicalForm())
            && existing
                .strategySpec()
                .canonicalForm()
                .equals(fresh.strategySpec().canonicalForm())) {
          return result(
              Status.IDEMPOTENT_NO_OP,
              second,
              existing.registrationIdentity(),
              safeCatalog(bootstrap, actual),
              registry);
        }
        return result(Status.STALE_REVALIDATION, second, "", safeCatalog(bootstrap, actual), registry);
      }
      // A null context only comes from promote(), which selects the schema 1 registration;
      // promoteV2 guarantees the version 2 overload.
      var registered = context == null
          ? registrationService.register(
              fresh.preview(),
              fresh.strategySpec(),
              fresh.candidate(),
              registry)
          : registrationService.register(
              fresh.preview(),
              fresh.strategySpec(),
              fresh.candidate(),
              registry,
              context,
              side,
              sourceIdentity);
      // Any rejection reason from the service, including conflict or degraded registry, becomes
      // PERSISTENCE_FAILED with the unchanged bootstrap catalog.
      if (!registered.accepted())
        return result(Status.PERSISTENCE_FAILED, second, "", bootstrap, registry);
      CandidateCatalog published;
      try {
        // Re-snapshotting after the append is what puts the new registration into the published
        // catalog; if building it throws, the result is PERSISTENCE_FAILED and the bootstrap
        // catalog even though the registry already accepted the append.
        published = CandidateCatalog.withGenerated(bootstrap, registry.snapshot());
      } catch (RuntimeException invalid) {
        return result(Status.PERSISTENCE_FAILED, second, "", bootstrap, registry);
      }
      String id = registered.registration() == null
          ? ""
          : registered.registration().registrationIdentity();
      // The service's own idempotent outcome, where the append found an identical entry, is
      // surfaced as IDEMPOTENT_NO_OP rather than REGISTERED.
      Status status = registered.reason() == GeneratedCandidateRegistrationService.Reason.IDEMPOTENT
          ? Status.IDEMPOTENT_NO_OP
          : Status.REGISTERED;
      return result(status, second, id, published, registry);
    }
  }

  /**
   * Maps a non-ALLOW decision to its status; ALLOW throws because only non-ALLOW decisions reach
   * here.
   */
  private static Result terminal(
      GeneratedCandidatePromotionPolicy.Decision d,
      GeneratedCandidateRegistry registry,
      CandidateCatalog bootstrap) {
    Status status =
        switch (d.outcome()) {
          case DEFER -> Status.DEFERRED;
          case BLOCK -> Status.BLOCKED;
          case NO_OP -> Status.IDEMPOTENT_NO_OP;
          case ALLOW -> throw new IllegalStateException();
        };
    return result(status, d, "", safeCatalog(bootstrap, registry.snapshot()), registry);
  }

  /**
   * Builds a catalog that includes current generated registrations, falling back to the bootstrap
   * catalog if construction throws.
   */
  private static CandidateCatalog safeCatalog(
      CandidateCatalog bootstrap, GeneratedCandidateRegistry.Snapshot snapshot) {
    try {
      return CandidateCatalog.withGenerated(bootstrap, snapshot);
    } catch (RuntimeException invalid) {
      return bootstrap;
    }
  }

  /**
   * Health is read from a new snapshot at the moment the result is built, so after an append it
   * reflects the post-append registry.
   */
  private static Result result(
      Status status,
      GeneratedCandidatePromotionPolicy.Decision decision,
      String registration,
      CandidateCatalog catalog,
      GeneratedCandidateRegistry registry) {
    return new Result(
        status,
        decision,
        registration,
        catalog,
        registry.snapshot().health(),
        false,
        false,
        false);
  }
}
