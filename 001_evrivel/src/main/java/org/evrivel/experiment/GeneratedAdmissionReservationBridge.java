/*
 * Turns a read-only ALLOW admission evaluation into an admission reservation. reserve requires the
 * initial handoff to be an unconsumed ALLOW, recaptures it through the supplier and demands the
 * fresh result match on identities and source lineage. It then builds a selector, dry-run service
 * and admission gate from the fresh opportunity and asks the gate for a reservation. Result
 * reports whether this call won; the armed, applied, started and write flags are false on every
 * path.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

public final class GeneratedAdmissionReservationBridge {
  public record Result(
      AutonomousAdmissionReservationResult reservation,
      boolean winner,
      boolean armed,
      boolean applied,
      boolean experimentStarted,
      boolean lifecycleWrite,
      boolean evidenceWrite,
      boolean trustWrite,
      String detail) {}

  public Result reserve(
      GeneratedOpportunityAdmissionReadOnlyHandoff.Result initial,
      Supplier<GeneratedOpportunityAdmissionReadOnlyHandoff.Result> recapture,
      CurrentDecisionContext current,
      ManualExperimentAdmissionDryRunService.SuppliedFacts supplied,
      FbbPhysicalStateProbe probe,
      ExperimentCoordinator coordinator,
      long session,
      long reload,
      long ttl) {
    // Any missing collaborator is reported with the same detail as a non-ALLOW handoff, with no
    // reservation.
    if (!allow(initial) || recapture == null || current == null || supplied == null || probe == null || coordinator == null) {
      return out(null, false, "not exact ALLOW");
    }
    GeneratedOpportunityAdmissionReadOnlyHandoff.Result fresh;
    // Supplier exceptions become "recapture failed"; Supplier cannot throw checked exceptions.
    try { fresh = recapture.get(); } catch (RuntimeException e) { return out(null, false, "recapture failed"); }
    // The fresh result must itself be an unconsumed ALLOW and agree with the initial one;
    // otherwise the admission is stale.
    if (!allow(fresh) || !same(initial, fresh)) return out(null, false, "stale admission");
    GeneratedCandidateExperimentOpportunitySource.Result o = fresh.source().opportunity();
    ModernAutonomousExperimentSelector selector = new ModernAutonomousExperimentSelector(o.selectorCatalog(), o.selectorExecutors());
    ManualExperimentAdmissionDryRunService dry = new ManualExperimentAdmissionDryRunService(o.selectorCatalog(), o.selectorExecutors(), probe);
    AutonomousExperimentAdmissionGate gate = new AutonomousExperimentAdmissionGate(selector, dry, coordinator);
    // The gate receives a supplier of fresh inputs combining the fresh selector input with the
    // caller's context, facts, session and reload; ttl passes through unchanged.
    AutonomousAdmissionReservationResult rv = gate.request(
        fresh.request(),
        o.signals(),
        () -> new AutonomousExperimentAdmissionGate.FreshInputs(o.selectorInput(), current, supplied, session, reload),
        ttl);
    // Winner only on ALLOW_RESERVED; the detail is the status name in every case.
    return out(rv, rv.status() == AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED, rv.status().name());
  }

  /**
   * Rejects any result that already reserved, armed, applied or started an experiment.
   */
  private static boolean allow(GeneratedOpportunityAdmissionReadOnlyHandoff.Result r) {
    return r != null && r.status() == GeneratedOpportunityAdmissionReadOnlyHandoff.Status.EVALUATED
        && r.decision() == ManualExperimentAdmissionPolicy.AdmissionDecision.ALLOW
        && r.request() != null && r.evaluation() != null && r.source() != null
        && !r.reservation() && !r.arm() && !r.apply() && !r.experimentStarted();
  }

  /**
   * Compares identities, context, side and source lineage only; the decision and evaluation are
   * checked by allow, not here.
   */
  private static boolean same(
      GeneratedOpportunityAdmissionReadOnlyHandoff.Result a,
      GeneratedOpportunityAdmissionReadOnlyHandoff.Result b) {
    return a.requestIdentity().equals(b.requestIdentity())
        && a.opportunityIdentity().equals(b.opportunityIdentity())
        && a.candidateId().equals(b.candidateId())
        && a.context().equals(b.context())
        && a.side() == b.side()
        && a.sourceIdentity().equals(b.sourceIdentity())
        && a.source().registrationIdentity().equals(b.source().registrationIdentity())
        && a.source().fingerprint().equals(b.source().fingerprint())
        && a.source().lineageIdentity().equals(b.source().lineageIdentity());
  }

  private static Result out(AutonomousAdmissionReservationResult r, boolean w, String d) {
    return new Result(r, w, false, false, false, false, false, false, d);
  }
}
