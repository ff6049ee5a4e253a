/*
 * Turns a reservation's static provenance and a v2 binding resolution into an admission view, or
 * into a status that says why it cannot. The checks run in order: valid provenance and a non-null
 * resolution, an absent binding, an exact resolution carrying a binding, then matching
 * registration identity and runtime side, and finally building the view. Every outcome goes
 * through out, so all authority and write flags in the result are false.
 */
package org.evrivel.experiment;

/** Pure projection of the minimal durable admission view. */
public final class PhysicalApplyAdmissionViewContract {
    public enum Status { ADMISSION_VIEW_READY, ADMISSION_VIEW_INSUFFICIENT, BLOCKED }

    /** Projection result; every authority and write flag is produced as false. */
    public record Result(Status status, PhysicalApplyAdmissionView view, boolean admissionReconstructed,
            boolean reserve, boolean renew, boolean arm, boolean start,
            boolean physicalApply, boolean lifecycleWrite,
            boolean trustWrite, boolean evidenceWrite, String detail) {}

    public Result project(ReservationProvenanceFactOwnershipContract.ReservationStaticProvenance provenance,
            RegistrationV2BindingResolutionContract.Result resolution) {
        if (!ReservationProvenanceFactOwnershipContract.validStatic(provenance) || resolution == null) return out(Status.BLOCKED, null, "exact provenance and binding resolution required");
        // An absent binding is reported as INSUFFICIENT rather than BLOCKED. It is checked before
        // the exact-resolution test, which would otherwise block it.
        if (resolution.status() == RegistrationV2BindingResolutionContract.Status.BINDING_ABSENT) {
            return out(Status.ADMISSION_VIEW_INSUFFICIENT, null, "durable v2 binding absent");
        }
        if (resolution.status() != RegistrationV2BindingResolutionContract.Status.BINDING_RESOLVED_EXACT
                || resolution.binding() == null) return out(Status.BLOCKED, null, "binding conflict, tamper, or mismatch");
        RegistrationV2BindingRecord binding = resolution.binding();
        // The provenance registration identity must equal both the resolution's and the binding's.
        // The runtime side strings must match exactly.
        if (!provenance.registrationIdentity().equals(resolution.registrationIdentity())
                || !provenance.registrationIdentity().equals(binding.registrationIdentity())
                || !provenance.runtimeSide().equals(binding.runtimeSide())) {
            return out(Status.BLOCKED, null, "provenance/binding owner or side mismatch");
        }
        // valueOf throws for a side string that is not a RuntimeSideDomain constant, and the view
        // constructor throws for an UNKNOWN side or rejected text. Catching RuntimeException turns
        // these failures into BLOCKED with no view.
        try {
            return out(Status.ADMISSION_VIEW_READY, new PhysicalApplyAdmissionView(provenance.candidateId(),
                    binding.canonicalRuntimeContext(),
                    CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(binding.runtimeSide()),
                    binding.adapterSourceIdentity()), "minimal durable admission view");
        } catch (RuntimeException invalid) { return out(Status.BLOCKED, null, "invalid durable admission facts"); }
    }

    /**
     * Sets all ten flags to false, whatever the status.
     */
    private static Result out(Status s, PhysicalApplyAdmissionView v, String d) {
        return new Result(s, v, false, false, false, false, false, false, false, false, false, d);
    }
}
