/*
 * Holds nine categorical admission facts plus three identity strings, rejects any null fact and
 * passes each identity through ContractValues.requireText. Every fact enum has an UNKNOWN constant
 * besides its positive and negative values. The shorter constructor derives the executor binding
 * and physical probe identities from the enum names instead of taking them as arguments.
 */
package org.evrivel.experiment;

/** Bounded boundary facts used for manual admission. */
public record ManualAdmissionFacts(
        ManualAdmissionFacts.IdentityFact candidateSpec, ManualAdmissionFacts.TargetFact target,
        ManualAdmissionFacts.CompatibilityFact ownership, ManualAdmissionFacts.SufficiencyFact rollback,
        ManualAdmissionFacts.ExecutorFact executor, ManualAdmissionFacts.ProbeFact physicalProbe,
        ManualAdmissionFacts.LaneFact lane, ManualAdmissionFacts.RecoveryFact recovery,
        ManualAdmissionFacts.RevalidationFact revalidation,
        String catalogIdentity, String executorBindingIdentity, String physicalProbeIdentity) {
    public enum IdentityFact { MATCH, MISMATCH, UNKNOWN }
    public enum TargetFact { COMPATIBLE, INCOMPATIBLE, UNKNOWN }
    public enum CompatibilityFact { COMPATIBLE, INCOMPATIBLE, UNKNOWN }
    public enum SufficiencyFact { SUFFICIENT, INSUFFICIENT, UNKNOWN }
    public enum ExecutorFact { AVAILABLE, UNAVAILABLE, UNKNOWN }
    public enum ProbeFact { READY, UNAVAILABLE, INCOMPATIBLE, UNKNOWN }
    public enum LaneFact { AVAILABLE, BUSY, NOT_QUIESCENT, UNKNOWN }
    public enum RecoveryFact { READY, PENDING, UNKNOWN }
    public enum RevalidationFact { CURRENT, CHANGED, UNKNOWN }

    /**
     * Reassigning the identity parameters stores the value returned by requireText rather than the
     * raw argument.
     */
    public ManualAdmissionFacts {
        if (candidateSpec == null || target == null || ownership == null || rollback == null
                || executor == null || physicalProbe == null || lane == null
                || recovery == null || revalidation == null) throw new IllegalArgumentException("all admission facts are required");
        catalogIdentity = ContractValues.requireText(catalogIdentity, "catalogIdentity");
        executorBindingIdentity = ContractValues.requireText(executorBindingIdentity, "executorBindingIdentity");
        physicalProbeIdentity = ContractValues.requireText(physicalProbeIdentity, "physicalProbeIdentity");
    }

    public ManualAdmissionFacts(IdentityFact candidateSpec, TargetFact target,
            CompatibilityFact ownership, SufficiencyFact rollback, ExecutorFact executor,
            ProbeFact physicalProbe, LaneFact lane, RecoveryFact recovery,
            RevalidationFact revalidation, String catalogIdentity) {
        // Example: executor AVAILABLE and physicalProbe READY give "fact:AVAILABLE" and
        // "fact:READY". A null executor or physicalProbe throws NullPointerException here, before
        // the compact constructor's IllegalArgumentException check runs.
        this(candidateSpec, target, ownership, rollback, executor, physicalProbe, lane,
                recovery, revalidation, catalogIdentity, "fact:" + executor.name(), "fact:" + physicalProbe.name());
    }
}
