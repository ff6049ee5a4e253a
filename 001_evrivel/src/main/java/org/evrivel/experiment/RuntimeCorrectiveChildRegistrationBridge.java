/*
 * Registers the child produced by a corrective synthesis by re-running that synthesis and then
 * calling a registration authority. register passes NO_SYNTHESIS_ACTION through as
 * NO_REGISTRATION_ACTION and otherwise accepts only ready or already-synthesized previews. It
 * recaptures the synthesis from the same inputs and requires the synthesis, child, spec and trace
 * identities to match. The authority answers with a string-status Outcome, which is mapped to
 * BLOCKED, NO_REGISTRATION_ACTION, ALREADY_REGISTERED or CORRECTIVE_CHILD_REGISTERED, and any
 * outcome reporting trust, evidence, quarantine, admission, arming or an experiment is blocked.
 * The default authority recovers self-healing input and commits it through
 * GeneratedAuthoritativeSelfHealingProductiveBridge.
 */
package org.evrivel.experiment;

/** Recaptures CLOSED synthesis and registers its child through the existing registration authority. */
public final class RuntimeCorrectiveChildRegistrationBridge {
  public enum Status {
    CORRECTIVE_CHILD_REGISTERED,
    ALREADY_REGISTERED,
    NO_REGISTRATION_ACTION,
    BLOCKED
  }

  public record Inputs(
      RuntimeRegressionExistingCorrectiveSynthesisBridge.Result synthesis,
      RuntimeRegressionExistingCorrectiveSynthesisBridge.Inputs synthesisInputs,
      GeneratedCandidateRegistry registryAuthority,
      CandidateCatalog bootstrap) {}

  /**
   * Every Result built by this class has all seven boolean flags false; only status, identities,
   * trace and detail vary.
   */
  public record Result(
      Status status,
      String childCandidateId,
      String childSpecIdentity,
      String registrationIdentity,
      String runtimeTraceIdentity,
      boolean childTrusted,
      boolean childEvidenceInherited,
      boolean childQuarantineInherited,
      boolean admissionAttempted,
      boolean armed,
      boolean experimentStarted,
      boolean parallelPersistence,
      String detail) {}

  private final SynthesisRecapture recapture;
  private final RegistrationAuthority authority;

  /**
   * Wires a new synthesis bridge for each recapture together with ExistingRegistration as the
   * authority.
   */
  public RuntimeCorrectiveChildRegistrationBridge() {
    this(input -> new RuntimeRegressionExistingCorrectiveSynthesisBridge().synthesize(input),
        new ExistingRegistration());
  }

  RuntimeCorrectiveChildRegistrationBridge(
      SynthesisRecapture recapture, RegistrationAuthority authority) {
    this.recapture = recapture;
    this.authority = authority;
  }

  public Result register(Inputs input) {
    if (input == null || input.synthesis() == null || input.synthesisInputs() == null)
      return blocked("exact corrective synthesis preview required");
    // Checked before the ready-state check so that a policy no-op keeps its trace identity instead
    // of becoming BLOCKED.
    if (input.synthesis().status()
        == RuntimeRegressionExistingCorrectiveSynthesisBridge.Status.NO_SYNTHESIS_ACTION) {
      return out(
          Status.NO_REGISTRATION_ACTION,
          "",
          "",
          "",
          input.synthesis().runtimeTraceIdentity(),
          "synthesis policy requires no registration");
    }
    if (input.synthesis().status()
            != RuntimeRegressionExistingCorrectiveSynthesisBridge.Status
                .READY_FOR_EXISTING_CORRECTIVE_SYNTHESIS
        && input.synthesis().status()
            != RuntimeRegressionExistingCorrectiveSynthesisBridge.Status.ALREADY_SYNTHESIZED)
      return blocked("ready CLOSED corrective synthesis required");
    // Re-running the synthesis from its inputs means a preview that no longer reproduces the same
    // identities is blocked rather than registered.
    var reopened = recapture.recapture(input.synthesisInputs());
    if (reopened == null
        || (reopened.status()
                != RuntimeRegressionExistingCorrectiveSynthesisBridge.Status
                    .READY_FOR_EXISTING_CORRECTIVE_SYNTHESIS
            && reopened.status()
                != RuntimeRegressionExistingCorrectiveSynthesisBridge.Status.ALREADY_SYNTHESIZED)
        || !input.synthesis().synthesisIdentity().equals(reopened.synthesisIdentity())
        || !input.synthesis().childCandidateId().equals(reopened.childCandidateId())
        || !input.synthesis().childSpecIdentity().equals(reopened.childSpecIdentity())
        || !input.synthesis().runtimeTraceIdentity().equals(reopened.runtimeTraceIdentity()))
      return blocked("parent, child, lineage, context, side, synthesis, or trace mismatch");
    // The authority receives the whole Inputs, not the recaptured result; the recapture only gates
    // the call and supplies the trace.
    var registered = authority.register(input);
    // These three status strings, or a missing outcome, block, and the authority's own detail is
    // reported.
    if (registered == null
        || "BLOCKED".equals(registered.status())
        || "STALE_DISCARDED".equals(registered.status())
        || "HEALTH_FAILURE".equals(registered.status()))
      return blocked(registered == null ? "existing registration authority unavailable" : registered.detail());
    // A deferral registers nothing but still reports the recaptured trace.
    if ("DEFERRED".equals(registered.status()))
      return out(Status.NO_REGISTRATION_ACTION, "", "", "", reopened.runtimeTraceIdentity(), registered.detail());
    // This check comes after the deferral case, so any registered outcome that reports trust,
    // evidence, quarantine, admission, arming or an experiment is refused.
    if (registered.trusted()
        || registered.evidence()
        || registered.quarantine()
        || registered.admission()
        || registered.armed()
        || registered.experiment())
      return blocked("corrective child registration inherited or exceeded authority");
    // Any status other than ALREADY_REGISTERED that reaches this point maps to
    // CORRECTIVE_CHILD_REGISTERED.
    var status =
        "ALREADY_REGISTERED".equals(registered.status())
            ? Status.ALREADY_REGISTERED
            : Status.CORRECTIVE_CHILD_REGISTERED;
    // The trace comes from the recapture; child, spec and registration identities come from the
    // authority's outcome.
    return new Result(
        status,
        registered.child(),
        registered.spec(),
        registered.registration(),
        reopened.runtimeTraceIdentity(),
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        registered.detail());
  }

  private static Result out(
      Status status,
      String child,
      String spec,
      String registration,
      String trace,
      String detail) {
    return new Result(
        status, child, spec, registration, trace, false, false, false, false, false, false, false,
        detail);
  }

  /**
   * Blocked results carry empty identities, including an empty trace.
   */
  private static Result blocked(String detail) {
    return out(Status.BLOCKED, "", "", "", "", detail);
  }

  interface SynthesisRecapture {
    RuntimeRegressionExistingCorrectiveSynthesisBridge.Result recapture(
        RuntimeRegressionExistingCorrectiveSynthesisBridge.Inputs input);
  }

  interface RegistrationAuthority {
    Outcome register(Inputs input);
  }

  /**
   * Status is a plain string so the default authority can pass its commit status name through
   * unchanged.
   */
  record Outcome(
      String status,
      String child,
      String spec,
      String registration,
      boolean trusted,
      boolean evidence,
      boolean quarantine,
      boolean admission,
      boolean armed,
      boolean experiment,
      String detail) {}

  /**
   * Recovers self-healing input from the synthesis inputs, then commits it against the live
   * registry authority and bootstrap catalog.
   */
  private static final class ExistingRegistration implements RegistrationAuthority {
    @Override
    public Outcome register(Inputs input) {
      var synthesis = input.synthesisInputs();
      // The live registry's snapshot must equal the snapshot the synthesis was built from;
      // otherwise nothing is recovered.
      if (input.registryAuthority() == null
          || input.bootstrap() == null
          || !input.registryAuthority().snapshot().equals(synthesis.registry())) {
        return new Outcome(
            "BLOCKED", "", "", "", false, false, false, false, false, false,
            "registry authority does not match synthesis snapshot");
      }
      var intent = synthesis.handoff().handoff();
      // The first recovery uses the synthesis's own registry snapshot.
      var recovered =
          new GeneratedSelfHealingInputRecoveryBridge()
              .recover(
                  intent,
                  synthesis.registration(),
                  synthesis.registry(),
                  synthesis.recapture(),
                  synthesis.context(),
                  synthesis.coherent(),
                  synthesis.ledger(),
                  synthesis.provenance(),
                  synthesis.recoveryEpochMs());
      // Insufficient input maps to DEFERRED, and any other status that is not ready maps to
      // BLOCKED.
      if (recovered.status()
          == GeneratedSelfHealingInputRecoveryBridge.Status.INSUFFICIENT_INPUT)
        return new Outcome(
            "DEFERRED", "", "", "", false, false, false, false, false, false, recovered.detail());
      if (recovered.status()
          != GeneratedSelfHealingInputRecoveryBridge.Status.SELF_HEALING_INPUT_READY)
        return new Outcome(
            "BLOCKED", "", "", "", false, false, false, false, false, false, recovered.detail());
      // The supplier repeats recovery against the registry authority's snapshot as read when it
      // runs, rather than the synthesis's saved one.
      var registered =
          new GeneratedAuthoritativeSelfHealingProductiveBridge()
              .commit(
                  recovered,
                  () ->
                      new GeneratedSelfHealingInputRecoveryBridge()
                          .recover(
                              intent,
                              synthesis.registration(),
                              input.registryAuthority().snapshot(),
                              synthesis.recapture(),
                              synthesis.context(),
                              synthesis.coherent(),
                              synthesis.ledger(),
                              synthesis.provenance(),
                              synthesis.recoveryEpochMs()),
                  intent,
                  input.registryAuthority(),
                  input.bootstrap());
      // A positive evidence count becomes evidence=true, a created reservation is reported as
      // admission, armed is always false, and executionStarted is reported as experiment.
      return new Outcome(
          registered.status().name(),
          registered.childCandidateId(),
          registered.childSpecIdentity(),
          registered.registrationIdentity(),
          registered.childTrusted(),
          registered.childEvidenceCount() > 0,
          registered.childQuarantined(),
          registered.reservationCreated(),
          false,
          registered.executionStarted(),
          registered.detail());
    }
  }
}
