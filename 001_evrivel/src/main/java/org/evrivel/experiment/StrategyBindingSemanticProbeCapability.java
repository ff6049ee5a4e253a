/*
 * Holds whether a registered semantic probe applies in the current context, together with identity
 * strings for each part of its binding. The rules live in the Result constructor: null strings
 * become empty, every verdict, authority and write flag must be false, and AVAILABLE requires
 * every identity plus a current physical state whose vectorIdentity equals
 * currentPhysicalStateIdentity.
 */
package org.evrivel.experiment;

import org.evrivel.PhysicalVectorSpec;

/** Read-only applicability identities for a registered semantic probe. */
public final class StrategyBindingSemanticProbeCapability {
    private StrategyBindingSemanticProbeCapability() {}

    /**
     * Only AVAILABLE requires the identities; every other status may carry blank values.
     */
    public enum Status {
        AVAILABLE,
        NOT_APPLICABLE,
        CURRENT_STATE_UNAVAILABLE,
        STALE,
        BLOCKED
    }

    public record Result(
            Status status,
            String candidateId,
            String registrationIdentity,
            String strategyIdentity,
            String physicalImplementationIdentity,
            String currentPhysicalStateIdentity,
            String environmentBindingIdentity,
            String verifierAdapterIdentity,
            String contextIdentity,
            String runtimeSide,
            String adapterSourceIdentity,
            String applicabilityIdentity,
            PhysicalVectorSpec currentPhysicalState,
            boolean correctnessVerdictProduced,
            boolean safetyVerdictProduced,
            boolean authorityGranted,
            boolean physicalWritePerformed,
            boolean persistenceWritePerformed,
            String detail) {
        public Result {
            if (status == null) throw new IllegalArgumentException("status is required");
            candidateId = text(candidateId);
            registrationIdentity = text(registrationIdentity);
            strategyIdentity = text(strategyIdentity);
            physicalImplementationIdentity = text(physicalImplementationIdentity);
            currentPhysicalStateIdentity = text(currentPhysicalStateIdentity);
            environmentBindingIdentity = text(environmentBindingIdentity);
            verifierAdapterIdentity = text(verifierAdapterIdentity);
            contextIdentity = text(contextIdentity);
            runtimeSide = text(runtimeSide);
            adapterSourceIdentity = text(adapterSourceIdentity);
            applicabilityIdentity = text(applicabilityIdentity);
            detail = text(detail);
            // These flags are accepted only as false, so a Result can never claim a verdict,
            // authority or a write.
            if (correctnessVerdictProduced || safetyVerdictProduced || authorityGranted
                    || physicalWritePerformed || persistenceWritePerformed) {
                throw new IllegalArgumentException(
                        "applicability capability is read-only and verdict-free");
            }
            // For example, AVAILABLE with a state whose vectorIdentity is "a" and a
            // currentPhysicalStateIdentity of "b" throws, as does AVAILABLE with any blank
            // identity or a null state.
            if (status == Status.AVAILABLE
                    && (candidateId.isBlank() || registrationIdentity.isBlank()
                            || strategyIdentity.isBlank() || physicalImplementationIdentity.isBlank()
                            || currentPhysicalStateIdentity.isBlank() || environmentBindingIdentity.isBlank()
                            || verifierAdapterIdentity.isBlank() || contextIdentity.isBlank()
                            || runtimeSide.isBlank() || adapterSourceIdentity.isBlank()
                            || applicabilityIdentity.isBlank() || currentPhysicalState == null
                            || !currentPhysicalState.vectorIdentity().equals(currentPhysicalStateIdentity))) {
                throw new IllegalArgumentException("AVAILABLE requires exact applicability identities");
            }
        }

        /**
         * Values are not trimmed, so a whitespace-only identity is kept and the isBlank checks
         * above still catch it.
         */
        private static String text(String value) {
            return value == null ? "" : value;
        }
    }
}
