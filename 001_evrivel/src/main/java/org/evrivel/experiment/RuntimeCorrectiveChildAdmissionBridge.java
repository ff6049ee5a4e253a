/*
 * Turns a registered corrective child into an admission result without writing anything. admit
 * accepts only a registration whose status is registered or already registered. It then asks the
 * Validator whether the registry entry and the opportunity agree with that registration, and only
 * after that asks the Authority for an admission evaluation. Evaluations that are blocked or that
 * carry a write or start flag become BLOCKED, and ones that are not ALLOW become
 * ADMISSION_DEFERRED. An existing admission must equal the new one to be reported as
 * ALREADY_ADMITTED, and every Result built here has all of its inheritance and side-effect flags
 * set to false.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

/** Stateless read-only bridge from an exact child registration to generated admission. */
public final class RuntimeCorrectiveChildAdmissionBridge {
  /**
   * Outcome of admit: ready, a replay against an equal existing admission, deferred by the
   * admission decision, or blocked.
   */
  public enum Status {
    ADMISSION_READY,
    ALREADY_ADMITTED,
    ADMISSION_DEFERRED,
    BLOCKED
  }

  public record Inputs(
      RuntimeCorrectiveChildRegistrationBridge.Result registration,
      GeneratedCandidateRegistry registry,
      DurableGeneratedCandidateOpportunityBridge.Result opportunity,
      Supplier<DurableGeneratedCandidateOpportunityBridge.Result> recapture,
      CurrentDecisionContext current,
      ManualExperimentAdmissionDryRunService.SuppliedFacts supplied,
      FbbPhysicalStateProbe probe,
      long session,
      long reload,
      GeneratedOpportunityAdmissionReadOnlyHandoff.Result existingAdmission) {}

  /**
   * admissionIdentity holds the admission's request identity, and the child and trace identities
   * are copied from the registration; all three are empty when blocked.
   */
  public record Result(
      Status status,
      String admissionIdentity,
      String childCandidateId,
      String runtimeTraceIdentity,
      GeneratedOpportunityAdmissionReadOnlyHandoff.Result admission,
      boolean trustInherited,
      boolean evidenceInherited,
      boolean quarantineInherited,
      boolean reservation,
      boolean arm,
      boolean apply,
      boolean experimentStarted,
      boolean parallelStore,
      String detail) {}

  private final Validator validator;
  private final Authority authority;

  /**
   * The default authority builds a fresh read-only handoff for each call and passes it only the
   * opportunity, recapture, context, supplied facts, probe, session and reload, not the
   * registration, registry or existing admission.
   */
  public RuntimeCorrectiveChildAdmissionBridge() {
    this(RuntimeCorrectiveChildAdmissionBridge::exact,
        input -> new GeneratedOpportunityAdmissionReadOnlyHandoff().evaluate(
            input.opportunity(), input.recapture(), input.current(), input.supplied(), input.probe(),
            input.session(), input.reload()));
  }

  /**
   * Neither argument is null-checked, so a null validator or authority surfaces as a
   * NullPointerException on the first admit.
   */
  RuntimeCorrectiveChildAdmissionBridge(Validator validator, Authority authority) {
    this.validator = validator;
    this.authority = authority;
  }

  public Result admit(Inputs input) {
    if (input == null || input.registration() == null) return blocked("exact child registration required");
    if (input.registration().status() != RuntimeCorrectiveChildRegistrationBridge.Status.CORRECTIVE_CHILD_REGISTERED
        && input.registration().status() != RuntimeCorrectiveChildRegistrationBridge.Status.ALREADY_REGISTERED) {
      return blocked("registered corrective child required");
    }
    // The exactness check runs before the authority, so an inconsistent child never reaches
    // admission evaluation.
    if (!validator.exact(input)) return blocked("child, registry, spec, context, or side mismatch");
    var admission = authority.evaluate(input);
    if (admission == null || admission.status() == GeneratedOpportunityAdmissionReadOnlyHandoff.Status.BLOCKED)
      return blocked(admission == null ? "admission authority unavailable" : admission.detail());
    // Even a non-blocked evaluation is rejected if any of these seven flags reports a reservation,
    // arming, apply, start or write.
    if (admission.reservation() || admission.arm() || admission.apply() || admission.experimentStarted()
        || admission.lifecycleWrite() || admission.trustWrite() || admission.evidenceWrite()) {
      return blocked("admission exceeded read-only authority");
    }
    // Deferral is decided only after the flag check, so a deferred result never carries a
    // write-capable admission.
    if (admission.status() == GeneratedOpportunityAdmissionReadOnlyHandoff.Status.NO_OPPORTUNITY
        || admission.decision() != ManualExperimentAdmissionPolicy.AdmissionDecision.ALLOW) {
      return out(Status.ADMISSION_DEFERRED, admission, input.registration(), admission.detail());
    }
    // A supplied prior admission turns the call into a replay check, and any difference found by
    // equals blocks rather than replacing it.
    if (input.existingAdmission() != null) {
      if (!input.existingAdmission().equals(admission)) return blocked("existing admission mismatch");
      return out(Status.ALREADY_ADMITTED, admission, input.registration(), "exact admission replay");
    }
    return out(Status.ADMISSION_READY, admission, input.registration(), "existing admission ready without reservation");
  }

  /**
   * Requires the registry and opportunity to be present and the child to be found in the registry
   * snapshot under the registration's candidate id. The stored spec, the registration identity,
   * the opportunity's candidate, spec and registration identities, its context and its side must
   * all match. Side is compared by enum name against the child's runtimeSide string.
   */
  private static boolean exact(Inputs input) {
    if (input.registry() == null || input.opportunity() == null) return false;
    var child = input.registry().snapshot().registrations().get(input.registration().childCandidateId());
    return child != null
        && child.strategySpec().identity().value().equals(input.registration().childSpecIdentity())
        && child.registrationIdentity().equals(input.registration().registrationIdentity())
        && input.opportunity().candidateId().equals(input.registration().childCandidateId())
        && input.opportunity().specIdentity().equals(input.registration().childSpecIdentity())
        && input.opportunity().registrationIdentity().equals(input.registration().registrationIdentity())
        && input.opportunity().context().equals(child.canonicalRuntimeContext())
        && input.opportunity().side().name().equals(child.runtimeSide());
  }

  private static Result out(
      Status status, GeneratedOpportunityAdmissionReadOnlyHandoff.Result admission,
      RuntimeCorrectiveChildRegistrationBridge.Result registration, String detail) {
    // Falls back to an empty admission identity when no admission is given; the child id and trace
    // come from the registration.
    return new Result(status, admission == null ? "" : admission.requestIdentity(), registration.childCandidateId(),
        registration.runtimeTraceIdentity(), admission, false, false, false, false, false, false, false, false, detail);
  }

  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, "", "", "", null, false, false, false, false, false, false, false, false,
        detail);
  }

  /**
   * Checks that the inputs describe one consistent child before any admission is evaluated.
   */
  interface Validator {
    boolean exact(Inputs input);
  }

  /**
   * Produces the admission evaluation that admit then screens for blocking, write flags and
   * deferral.
   */
  interface Authority {
    GeneratedOpportunityAdmissionReadOnlyHandoff.Result evaluate(Inputs input);
  }
}
