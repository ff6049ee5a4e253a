/*
 * Builds a re-entry view of the registry in which only registrations with a usable standalone
 * strategy envelope remain. evaluate checks each registration for a valid v2 shape, inspects its
 * envelope in the store and records one Finding per candidate. Registrations whose envelope
 * matches, and those whose envelope is absent, are accepted. The accepted registrations, the
 * bindings they own and a rebuilt health entry form a new snapshot. The store is only inspected,
 * and storeWrite is always false.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/** Attaches standalone strategy facts to registry owners without committing execution facts. */
public final class RegistryBoundDurableStrategyReentryBridge {
  public enum Status {
    READY_MATCHED,
    READY_ENVELOPE_MISSING_RECONSTRUCTIBLE,
    BLOCKED_CONFLICT,
    BLOCKED_CORRUPT,
    BLOCKED_REGISTRATION
  }

  public record Finding(Status status, GeneratedCandidateRegistration registration, String detail) {}

  /** Deterministic current view; absent authorized envelopes remain reconstructible. */
  public record Result(
      GeneratedCandidateRegistry.Snapshot accepted,
      SortedMap<String, Finding> findings,
      int matched,
      int missingReconstructible,
      int blocked,
      boolean storeWrite) {}

  /**
   * Null inputs throw instead of producing a Result.
   */
  public Result evaluate(GeneratedCandidateRegistry.Snapshot registry, DurableStrategyEnvelopeStore store) {
    if (registry == null || store == null) {
      throw new IllegalArgumentException("registry snapshot and strategy store required");
    }
    var accepted = new TreeMap<String, GeneratedCandidateRegistration>();
    var findings = new TreeMap<String, Finding>();
    int matched = 0;
    int missing = 0;
    int blocked = 0;
    // Each registration produces exactly one finding and raises exactly one counter, so matched
    // plus missingReconstructible plus blocked equals the number of registrations.
    for (var e : registry.registrations().entrySet()) {
      String candidateId = e.getKey();
      var registration = e.getValue();
      Finding finding;
      if (!validV2(candidateId, registration)) {
        finding =
            new Finding(
                Status.BLOCKED_REGISTRATION,
                registration,
                "exact registry v2 registration required");
        blocked++;
      } else {
        String identity = registration.strategySpec().identity().value();
        var result = store.inspect(identity);
        // An absent envelope is accepted as reconstructible from the registration, and it is
        // counted separately from a match.
        if (result.status() == DurableStrategyEnvelopeStore.Status.ABSENT) {
          finding =
              new Finding(
                  Status.READY_ENVELOPE_MISSING_RECONSTRUCTIBLE,
                  registration,
                  "registry-authorized strategy envelope is reconstructible");
          accepted.put(candidateId, registration);
          missing++;
        } else if (result.status() == DurableStrategyEnvelopeStore.Status.BLOCKED) {
          // A store-level block keeps the store's own detail text in the finding.
          finding = new Finding(Status.BLOCKED_CORRUPT, registration, result.detail());
          blocked++;
        } else if (!exact(registration, result)) {
          finding =
              new Finding(
                  Status.BLOCKED_CONFLICT,
                  registration,
                  "registry and standalone strategy facts conflict");
          blocked++;
        } else {
          finding =
              new Finding(
                  Status.READY_MATCHED,
                  registration,
                  "exact registry-bound standalone strategy match");
          accepted.put(candidateId, registration);
          matched++;
        }
      }
      findings.put(candidateId, finding);
    }
    var bindings = new TreeMap<String, RegistrationV2BindingRecord>();
    for (var b : registry.bindings().entrySet()) {
      // A binding is kept only if its key equals the registration identity of some accepted
      // registration, so bindings of blocked candidates are dropped.
      boolean ownerAccepted = accepted.values().stream()
          .anyMatch(r -> r.registrationIdentity().equals(b.getKey()));
      if (ownerAccepted) bindings.put(b.getKey(), b.getValue());
    }
    // The last identity belongs to the greatest accepted candidate key in sorted order, or is
    // empty when nothing was accepted. Status and chain head carry over from the source health,
    // while the size becomes the accepted count.
    String last = accepted.isEmpty() ? "" : accepted.get(accepted.lastKey()).registrationIdentity();
    var health =
        new GeneratedCandidateRegistry.Health(
            registry.health().status(),
            accepted.size(),
            registry.health().chainHead(),
            last,
            "registry-bound durable strategy re-entry view");
    var view =
        new GeneratedCandidateRegistry.Snapshot(
            Collections.unmodifiableSortedMap(accepted),
            Collections.unmodifiableSortedMap(bindings),
            health);
    return new Result(
        view,
        Collections.unmodifiableSortedMap(findings),
        matched,
        missing,
        blocked,
        false);
  }

  /**
   * Besides the v2 shape, the runtime side must name a known domain member other than UNKNOWN. The
   * exception that valueOf throws for an unknown name is turned into false.
   */
  private static boolean validV2(String candidateId, GeneratedCandidateRegistration r) {
    if (r == null
        || r.schemaVersion() != 2
        || !r.candidate().candidateId().value().equals(candidateId)
        || r.strategySpec() == null
        || r.canonicalRuntimeContext().isBlank()
        || r.adapterSourceIdentity().isBlank()) {
      return false;
    }
    try {
      return CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(r.runtimeSide())
          != CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN;
    } catch (IllegalArgumentException invalid) {
      return false;
    }
  }

  /**
   * Requires a READY store result and then compares every strategy and provenance fact. Lineage is
   * compared as text: the relation enum by name, and parent identities joined by commas, so
   * parents a and b compare against a,b.
   */
  private static boolean exact(
      GeneratedCandidateRegistration registration, DurableStrategyEnvelopeStore.Result result) {
    if (result.status() != DurableStrategyEnvelopeStore.Status.READY
        || result.envelope() == null
        || result.strategy() == null) {
      return false;
    }
    var spec = registration.strategySpec();
    var durable = result.envelope();
    var provenance = durable.provenance();
    return spec.identity().value().equals(durable.strategyIdentity())
        && spec.identity().equals(result.strategy().identity())
        && spec.canonicalForm().equals(result.strategy().canonicalForm())
        && spec.canonicalForm().equals(durable.strategyCanonicalForm())
        && registration.canonicalRuntimeContext().equals(durable.context())
        && registration.runtimeSide().equals(durable.runtimeSide())
        && spec.origin().value().equals(provenance.origin())
        && registration.hypothesisIdentity().equals(provenance.hypothesisIdentity())
        && registration.previewIdentity().equals(provenance.previewIdentity())
        && registration.transformationIdentity().equals(provenance.transformationIdentity())
        && spec.lineage().relation().name().equals(provenance.lineageRelation())
        && String.join(",", spec.lineage().parentSpecIdentities()).equals(provenance.parentIdentities())
        && spec.lineage().generation() == provenance.generation();
  }
}
