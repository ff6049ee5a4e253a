/*
 * Runs one semantic verification of a candidate and seals the result only if window provenance and
 * probe capability are identical before and after the verifier call. invoke captures window
 * provenance, reads the capability, checks its identities against the window key and registration,
 * calls the verifier, then captures both again and compares them. A stale status, mismatch,
 * missing value or verifier exception ends early with an empty sealed identity. Only a consistent
 * run yields a sha256 identity over window, capability and verifier evidence, and every Result
 * returned has all write and call flags false.
 */
package org.evrivel.experiment;

import org.evrivel.FbbProductionSemanticVerifier;
import org.evrivel.PhysicalVectorSpec;

public final class WindowBoundSemanticProbeInvocation {
    /**
     * Called twice per invocation with the same arguments; the key from the first call is the
     * reference the second call must equal.
     */
    private final ProvenanceRecapture recapture;
    private final Verifier verifier;

    /**
     * The first three come from the verifier's verdict on a completed run; NOT_VERIFIED also marks
     * a verifier exception or a capability whose current state is unavailable.
     */
    public enum Status { VERIFIED_CURRENT, FAILED_CURRENT, NOT_VERIFIED, NOT_APPLICABLE, STALE, BLOCKED }

    @FunctionalInterface public interface CapabilitySource {
        StrategyBindingSemanticProbeCapability.Result capture();
    }
    @FunctionalInterface public interface Verifier {
        FbbProductionSemanticVerifier.VerificationResult verify(String candidateId, String implementationIdentity, String environmentBindingIdentity, PhysicalVectorSpec physical);
    }
    public record Result(Status status, StrategyBindingSemanticProbeCapability.Result capability,
                         FbbProductionSemanticVerifier.VerificationResult verification,
                         WindowBoundCurrentOutcomeAuthority.CaptureKey windowKey, String sealedIdentity,
                         boolean lifecycleWrite, boolean trustWrite, boolean benchmarkWrite,
                         boolean governanceCalled, boolean commitCalled, boolean persisted, String detail) {}

    /**
     * Takes the same arguments as WindowBoundCurrentOutcomeAuthority.capture, so the public
     * constructor can adapt it and tests can pass a lambda.
     */
    @FunctionalInterface interface ProvenanceRecapture {
        WindowBoundCurrentOutcomeAuthority.Result capture(SurveillanceObservationWindowStateMachine.Result completed, SurveillanceOwnershipContracts.OwnershipDefinition definition, GeneratedCandidateRegistration registration, RealTimeOptimizationBenchmarkLongitudinal.Key benchmarkKey, String benchmarkWindowIdentity, SurveillanceLiveOwnerRegistry owners, SurveillanceOwnershipDefinitionStore store, GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current, WindowBoundCurrentOutcomeAuthority.Source currentOutcome);
    }

    public WindowBoundSemanticProbeInvocation(WindowBoundCurrentOutcomeAuthority recapture, FbbProductionSemanticVerifier verifier) {
        this(recapture::capture, verifier::verifyExact);
    }
    WindowBoundSemanticProbeInvocation(ProvenanceRecapture recapture, Verifier verifier) {
        // Both collaborators are used on every invoke, so they are rejected here rather than on
        // first use.
        if (recapture == null || verifier == null) throw new IllegalArgumentException("recapture/verifier required");
        this.recapture = recapture; this.verifier = verifier;
    }

    public Result invoke(SurveillanceObservationWindowStateMachine.Result completed,
                         SurveillanceOwnershipContracts.OwnershipDefinition definition,
                         GeneratedCandidateRegistration registration,
                         RealTimeOptimizationBenchmarkLongitudinal.Key benchmarkKey,
                         String benchmarkWindowIdentity,
                         SurveillanceLiveOwnerRegistry owners,
                         SurveillanceOwnershipDefinitionStore store,
                         GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current,
                         WindowBoundCurrentOutcomeAuthority.Source currentOutcome,
                         CapabilitySource capabilitySource) {
        // Checked before any capture, so a missing source never costs a provenance recapture.
        if (capabilitySource == null) return out(Status.BLOCKED, null, null, null, "capability source required");
        WindowBoundCurrentOutcomeAuthority.Result before = recapture.capture(completed, definition, registration,
                benchmarkKey, benchmarkWindowIdentity, owners, store, current, currentOutcome);
        // STALE is tested before the key, so a stale capture reports STALE even when it also has
        // no key.
        if (before.status() == WindowBoundCurrentOutcomeAuthority.Status.STALE)
            return out(Status.STALE, null, null, null, "window provenance stale before invocation");
        if (before.key() == null) return out(Status.BLOCKED, null, null, null, "exact window provenance required");

        StrategyBindingSemanticProbeCapability.Result capability = capabilitySource.capture();
        if (capability == null) return out(Status.BLOCKED, null, null, before.key(), "capability unavailable");
        // A null result means AVAILABLE and the run goes on; every other capability status maps to
        // the Status returned, with the capability attached.
        Status unavailable = switch (capability.status()) {
            case AVAILABLE -> null;
            case NOT_APPLICABLE -> Status.NOT_APPLICABLE;
            case CURRENT_STATE_UNAVAILABLE -> Status.NOT_VERIFIED;
            case STALE -> Status.STALE;
            case BLOCKED -> Status.BLOCKED;
        };
        if (unavailable != null) return out(unavailable, capability, null, before.key(), "semantic capability not invocable");
        // The capability must name the same candidate, registration, strategy, context, runtime
        // side and source as the window key, or the verifier would check a different binding.
        if (!exact(capability, registration, before.key()))
            return out(Status.BLOCKED, capability, null, before.key(), "capability/window identity mismatch");

        FbbProductionSemanticVerifier.VerificationResult verification;
        // Any Throwable, errors included, maps to NOT_VERIFIED with no verification attached, so a
        // verifier failure never reaches the caller as an exception.
        try {
            verification = verifier.verify(capability.candidateId(), capability.physicalImplementationIdentity(),
                    capability.environmentBindingIdentity(), capability.currentPhysicalState());
        } catch (Throwable ordinary) {
            return out(Status.NOT_VERIFIED, capability, null, before.key(), "semantic verifier exception");
        }
        // The capability is read again so it can be compared with the one the verifier saw; a
        // change in any component, such as the physical state identity, makes the run STALE.
        StrategyBindingSemanticProbeCapability.Result afterCapability = capabilitySource.capture();
        WindowBoundCurrentOutcomeAuthority.Result after = recapture.capture(completed, definition, registration,
                benchmarkKey, benchmarkWindowIdentity, owners, store, current, currentOutcome);
        // The verification is kept in the STALE result, but no sealed identity is made, because
        // the window or physical state it refers to may no longer be current.
        if (after.status() == WindowBoundCurrentOutcomeAuthority.Status.STALE
                || after.key() == null || !before.key().equals(after.key()) || afterCapability == null || !capability.equals(afterCapability))
            return out(Status.STALE, capability, verification, before.key(), "window or physical applicability changed during invocation");
        // The verifier must echo the candidate, implementation and vector identity it was asked
        // about; the vector is compared against the capability's current physical state identity.
        if (!capability.candidateId().equals(verification.candidateId())
                || !capability.physicalImplementationIdentity().equals(verification.implementationIdentity())
                || !capability.currentPhysicalStateIdentity().equals(verification.vectorIdentity()))
            return out(Status.BLOCKED, capability, verification, before.key(), "verifier result identity mismatch");
        // Only here does the verifier's verdict decide the status; every earlier exit carries no
        // sealed identity.
        Status status = switch (verification.verdict()) {
            case PASS -> Status.VERIFIED_CURRENT;
            case FAIL -> Status.FAILED_CURRENT;
            case NOT_VERIFIED -> Status.NOT_VERIFIED;
        };
        // Uses the key from the first capture, which the check above has shown equals the second.
        String sealed = identity(before.key(), capability, verification);
        return new Result(status, capability, verification, before.key(), sealed, false, false, false,
                false, false, false, "current semantic invocation sealed");
    }

    /**
     * candidateId and registrationIdentity are each checked against both the key and the
     * registration, so all three sources must agree, not just two.
     */
    private static boolean exact(StrategyBindingSemanticProbeCapability.Result c, GeneratedCandidateRegistration registration, WindowBoundCurrentOutcomeAuthority.CaptureKey k) {
        return c.candidateId().equals(k.candidateId()) && c.candidateId().equals(registration.candidate().candidateId().value())
                && c.registrationIdentity().equals(k.registrationIdentity()) && c.registrationIdentity().equals(registration.registrationIdentity())
                && c.strategyIdentity().equals(k.strategyIdentity()) && c.contextIdentity().equals(k.context())
                && c.runtimeSide().equals(k.runtimeSide()) && c.adapterSourceIdentity().equals(k.sourceIdentity());
    }
    /**
     * Appends fifteen labelled fields in a fixed order; any change to order, labels or number
     * formatting changes every sealed identity produced.
     */
    private static String identity(WindowBoundCurrentOutcomeAuthority.CaptureKey k, StrategyBindingSemanticProbeCapability.Result c, FbbProductionSemanticVerifier.VerificationResult v) {
        StringBuilder b = new StringBuilder(1024);
        ContractValues.appendCanonical(b, "window", k.windowIdentity());
        ContractValues.appendCanonical(b, "provenance", k.provenanceIdentity());
        ContractValues.appendCanonical(b, "owner", k.ownerIdentity());
        ContractValues.appendCanonical(b, "generation", Long.toString(k.generation()));
        ContractValues.appendCanonical(b, "trustReceipt", k.trustReceiptIdentity());
        ContractValues.appendCanonical(b, "trustRequest", k.trustRequestIdentity());
        ContractValues.appendCanonical(b, "activity", k.activity().name());
        ContractValues.appendCanonical(b, "session", Long.toString(k.sessionId()));
        ContractValues.appendCanonical(b, "reload", Long.toString(k.reloadEpoch()));
        ContractValues.appendCanonical(b, "runtime", k.runtimeIdentity());
        ContractValues.appendCanonical(b, "benchmarkWindow", k.benchmarkWindowIdentity());
        ContractValues.appendCanonical(b, "capability", c.applicabilityIdentity());
        ContractValues.appendCanonical(b, "physical", c.currentPhysicalStateIdentity());
        ContractValues.appendCanonical(b, "environment", c.environmentBindingIdentity());
        ContractValues.appendCanonical(b, "evidence", v.evidenceIdentity());
        return "sha256:" + ContractValues.sha256(b.toString());
    }
    /**
     * Sealed identity is the empty string on every early exit; k is null when the exit comes
     * before the provenance key is known.
     */
    private static Result out(Status status, StrategyBindingSemanticProbeCapability.Result c, FbbProductionSemanticVerifier.VerificationResult v, WindowBoundCurrentOutcomeAuthority.CaptureKey k, String detail) {
        return new Result(status, c, v, k, "", false, false, false, false, false, false, detail);
    }
}
