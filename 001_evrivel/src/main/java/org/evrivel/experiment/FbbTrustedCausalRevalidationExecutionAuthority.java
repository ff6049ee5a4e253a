/*
 * Cross-checks a TRUSTED manual-retest causal revalidation across the intent bridge result,
 * admission preflight, ARM bridge result, current registration, catalog entry and start request.
 * If all agree, it mints a Capability holding the FBB PhysicalState to actuate. authorize applies
 * its gates in order and returns BLOCKED with a reason at the first mismatch. The Capability
 * snapshots the request's admission fields, hashes them with the target into capabilityIdentity,
 * and later uses matches to confirm a start request is the one it was minted for.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Verifies and mints the exact FBB execution target for a TRUSTED retest. */
public final class FbbTrustedCausalRevalidationExecutionAuthority {
  /**
   * AUTHORIZED results carry a Capability; BLOCKED results carry only a reason.
   */
  public enum Status { AUTHORIZED, BLOCKED }

  /** Execution target bound to the exact request and provenance it was minted for. */
  public static final class Capability {
    private final String intentIdentity;
    private final String candidateId;
    private final String registrationIdentity;
    private final String trustedScopeIdentity;
    private final String admissionRequestIdentity;
    private final String leaseIdentity;
    private final long leaseGeneration;
    private final String coherentSourceIdentity;
    private final String currentContextIdentity;
    private final long serverSessionId;
    private final long reloadEpoch;
    private final String executorImplementationKey;
    private final Map<String, String> physicalVector;
    private final FriendlyByteBufPilotIntervention.PhysicalState target;
    private final String capabilityIdentity;

    /**
     * The constructor is private, so a Capability can only be minted by authorize after all gates
     * have passed.
     */
    private Capability(SurveillanceCausalRevalidationIntent intent,
        SurveillanceCausalRevalidationAdmissionPreflight.Result preflight,
        GeneratedCandidateRegistration registration,
        ExperimentCoordinator.AutonomousStartRequest request,
        FriendlyByteBufPilotIntervention.PhysicalState target) {
      intentIdentity = intent.identity();
      candidateId = registration.candidate().candidateId().value();
      registrationIdentity = registration.registrationIdentity();
      trustedScopeIdentity = preflight.trustedScopeIdentity();
      admissionRequestIdentity = request.admissionRequestIdentity();
      leaseIdentity = request.leaseIdentity();
      leaseGeneration = request.leaseGeneration();
      coherentSourceIdentity = request.coherentSourceIdentity();
      currentContextIdentity = request.currentContextIdentity();
      serverSessionId = request.serverSessionId();
      reloadEpoch = request.reloadEpoch();
      executorImplementationKey = request.executorImplementationKey();
      // Map.copyOf returns an unmodifiable map and throws on null keys or values, so neither the
      // hash input nor matches can be altered through this field.
      physicalVector = Map.copyOf(request.physicalVector());
      this.target = target;
      // The versioned prefix and fixed field order make equal provenance always produce the same
      // canonical text.
      StringBuilder canonical = new StringBuilder(
          "fbb-trusted-causal-revalidation-execution-v1|");
      ContractValues.appendCanonical(canonical, "intent", intentIdentity);
      ContractValues.appendCanonical(canonical, "candidate", candidateId);
      ContractValues.appendCanonical(canonical, "registration", registrationIdentity);
      ContractValues.appendCanonical(canonical, "trustedScope", trustedScopeIdentity);
      ContractValues.appendCanonical(canonical, "request", admissionRequestIdentity);
      ContractValues.appendCanonical(canonical, "lease", leaseIdentity);
      ContractValues.appendCanonical(canonical, "leaseGeneration", Long.toString(leaseGeneration));
      ContractValues.appendCanonical(canonical, "source", coherentSourceIdentity);
      ContractValues.appendCanonical(canonical, "context", currentContextIdentity);
      ContractValues.appendCanonical(canonical, "session", Long.toString(serverSessionId));
      ContractValues.appendCanonical(canonical, "reload", Long.toString(reloadEpoch));
      ContractValues.appendCanonical(canonical, "executor", executorImplementationKey);
      // Entries are sorted by key because the copied map's iteration order is unspecified; without
      // sorting, equal vectors could hash differently.
      physicalVector.entrySet().stream()
          .sorted(Map.Entry.comparingByKey())
          .forEach(entry -> ContractValues.appendCanonical(
              canonical, "physical." + entry.getKey(), entry.getValue()));
      // The minted target is hashed too, so two capabilities for the same request but different
      // actuation states get different identities.
      ContractValues.appendCanonical(canonical, "target.pack",
          Boolean.toString(target.ao2FbbPack()));
      ContractValues.appendCanonical(canonical, "target.fast",
          Boolean.toString(target.varintFastEnabled()));
      ContractValues.appendCanonical(canonical, "target.cap",
          Integer.toString(target.varintFastCap()));
      capabilityIdentity = "sha256:" + ContractValues.sha256(canonical.toString());
    }

    public String intentIdentity() { return intentIdentity; }
    public String candidateId() { return candidateId; }
    public String registrationIdentity() { return registrationIdentity; }
    public String trustedScopeIdentity() { return trustedScopeIdentity; }
    public String capabilityIdentity() { return capabilityIdentity; }
    public FriendlyByteBufPilotIntervention.PhysicalState target() { return target; }

    /** True only when admission used the exact physical actuation target bound here. */
    public boolean matches(ExperimentCoordinator.AutonomousStartRequest request) {
      // Rechecks every request-derived field captured at mint. Intent, registration and scope are
      // not part of a start request, so they are not compared. A null request gives false.
      return request != null && candidateId.equals(request.candidateId().value())
          && admissionRequestIdentity.equals(request.admissionRequestIdentity())
          && leaseIdentity.equals(request.leaseIdentity())
          && leaseGeneration == request.leaseGeneration()
          && coherentSourceIdentity.equals(request.coherentSourceIdentity())
          && currentContextIdentity.equals(request.currentContextIdentity())
          && serverSessionId == request.serverSessionId()
          && reloadEpoch == request.reloadEpoch()
          && executorImplementationKey.equals(request.executorImplementationKey())
          && physicalVector.equals(request.physicalVector());
    }
  }

  public record Result(Status status, Capability capability, String detail) {
    public Result {
      Objects.requireNonNull(status, "status");
      detail = detail == null ? "" : detail;
      // Ties the capability's presence to AUTHORIZED; any other pairing throws.
      if ((status == Status.AUTHORIZED) != (capability != null)) {
        throw new IllegalArgumentException("only AUTHORIZED may carry capability");
      }
    }
  }

  public Result authorize(
      SurveillanceCausalRevalidationIntentBridge.Result source,
      SurveillanceCausalRevalidationAdmissionPreflight.Result preflight,
      SurveillanceCausalRevalidationArmBridge.Result arm,
      GeneratedCandidateRegistration registration,
      CandidateCatalogEntry entry,
      ExperimentCoordinator.AutonomousStartRequest request) {
    // Any absent input, or an intent bridge that is not INTENT_READY with an intent, stops
    // authorization before fields are dereferenced.
    if (source == null
            || source.status()
                != SurveillanceCausalRevalidationIntentBridge.Status.INTENT_READY
            || source.intent() == null || preflight == null || arm == null
            || registration == null || entry == null || request == null) {
      return blocked("complete causal revalidation execution provenance required");
    }
    SurveillanceCausalRevalidationIntent intent = source.intent();
    // The preflight must be ready for reservation, seeded for a MANUAL_RETEST of a TRUSTED
    // candidate, and built for this same intent, candidate and scope.
    if (preflight.status()
            != SurveillanceCausalRevalidationAdmissionPreflight.Status.READY_FOR_RESERVATION
        || preflight.leaseSeed() == null
        || preflight.leaseSeed().purpose()
            != ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_RETEST
        || preflight.leaseSeed().effectiveDisposition()
            != CandidateLifecycleSnapshot.CandidateDisposition.TRUSTED
        || !preflight.intentIdentity().equals(intent.identity())
        || !preflight.candidateId().equals(intent.candidateId())
        || !preflight.trustedScopeIdentity().equals(intent.scopeIdentity())) {
      return blocked("fresh exact TRUSTED MANUAL_RETEST preflight required");
    }
    // Because && binds tighter than ||, the status test rejects only when the status is neither
    // ARMED_NOT_STARTED nor ALREADY_ARMED. The remaining checks tie the arm to the intent,
    // preflight and request lease.
    if (!arm.armed()
        || arm.status()
            != SurveillanceCausalRevalidationArmBridge.Status.ARMED_NOT_STARTED
            && arm.status()
                != SurveillanceCausalRevalidationArmBridge.Status.ALREADY_ARMED
        || !arm.intentIdentity().equals(intent.identity())
        || !arm.requestIdentity().equals(request.admissionRequestIdentity())
        || !arm.candidateId().equals(intent.candidateId())
        || !arm.registrationIdentity().equals(preflight.registrationIdentity())
        || !arm.trustedScopeIdentity().equals(preflight.trustedScopeIdentity())
        || !arm.leaseSeedIdentity().equals(preflight.leaseSeedIdentity())
        || !arm.leaseIdentity().equals(request.leaseIdentity())
        || arm.leaseGeneration() != request.leaseGeneration()) {
      return blocked("ARM and fresh TRUSTED revalidation provenance mismatch");
    }
    // Only schema version 2 registrations are accepted. The registration must still match the
    // intent's context and side and the preflight's identity, and the catalog entry must name the
    // same candidate.
    if (registration.schemaVersion() != 2
        || !registration.candidate().candidateId().value().equals(intent.candidateId())
        || !registration.registrationIdentity().equals(intent.registrationIdentity())
        || !registration.registrationIdentity().equals(preflight.registrationIdentity())
        || !registration.canonicalRuntimeContext().equals(intent.context())
        || !registration.runtimeSide().equals(intent.runtimeSide())
        || !entry.candidateId().equals(registration.candidate().candidateId())) {
      return blocked("current registration/catalog no longer matches trusted surveillance intent");
    }
    StrategySpec.Binding binding = registration.strategySpec().binding();
    Map<String, String> physical = binding.physicalVector();
    // The registration binding, catalog entry and request must all agree on one bound FBB vector
    // and executor key, with a live-capable catalog entry offering exact rollback.
    if (binding.state() != StrategySpec.BindingState.BOUND
        || !"org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
            .equals(binding.implementationKey())
        || !entry.capability().liveRuntimeCapable()
        || entry.capability().rollback()
            != ExecutionCapability.RollbackCapability.EXACT
        || !entry.physicalVector().equals(physical)
        || !request.candidateId().equals(registration.candidate().candidateId())
        || !request.executorImplementationKey().equals(binding.implementationKey())
        || !request.physicalVector().equals(physical)) {
      return blocked("exact live FBB binding with exact rollback required");
    }
    // The flags must be the exact literals "true" or "false"; this rejects forms such as "TRUE"
    // that Boolean.parseBoolean would otherwise read as true.
    if (!physical.keySet().equals(Set.of(
            "ao2FbbPack", "varintFastEnabled", "varintFastCap"))
        || !("true".equals(physical.get("ao2FbbPack"))
            || "false".equals(physical.get("ao2FbbPack")))
        || !("true".equals(physical.get("varintFastEnabled"))
            || "false".equals(physical.get("varintFastEnabled")))) {
      return blocked("trusted FBB physical vector is not exact");
    }
    final int cap;
    try {
      // A null or non-numeric cap makes parseInt throw, which becomes BLOCKED.
      cap = Integer.parseInt(physical.get("varintFastCap"));
    } catch (RuntimeException invalid) {
      return blocked("trusted FBB cap is not an integer");
    }
    // The bounds are inclusive: 8 and 1024 pass, while 7 or 1025 are blocked. An ao2FbbPack of
    // "false" passes the literal check above but is blocked here.
    if (cap < 8
        || cap > 1024
        || !Boolean.parseBoolean(physical.get("ao2FbbPack"))) {
      return blocked("trusted causal treatment vector is outside executable FBB bounds");
    }
    // Packing is written as true because the previous gate guarantees it.
    FriendlyByteBufPilotIntervention.PhysicalState target =
        new FriendlyByteBufPilotIntervention.PhysicalState(
            true, Boolean.parseBoolean(physical.get("varintFastEnabled")), cap);
    return new Result(Status.AUTHORIZED, new Capability(
        intent, preflight, registration, request, target),
        "exact TRUSTED FBB causal-revalidation execution capability minted");
  }

  /**
   * BLOCKED results never carry a capability.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, null, detail);
  }
}
