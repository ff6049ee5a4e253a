/*
 * Checks whether a minimal admission view agrees with the inputs the existing apply step uses,
 * returning a status, candidate and experiment ids, and a detail text. A missing or insufficient
 * admission view gives ADMISSION_VIEW_INSUFFICIENT. Any other missing input, a status other than
 * the required one, or any identity, context, side or id mismatch gives BLOCKED. Every result is
 * built by out, which sets all nine permission flags to false, so even a compatible result grants
 * no apply, reserve, renew, arm, start or write.
 */
package org.evrivel.experiment;

public final class MinimalAdmissionPhysicalApplyPreflight {
    public enum Status { APPLY_INPUTS_COMPATIBLE, ADMISSION_VIEW_INSUFFICIENT, BLOCKED }
    public record Result(Status status, String candidateId, String experimentId,
            boolean admissionReconstructed, boolean physicalApply, boolean reserve, boolean renew, boolean arm,
            boolean start, boolean lifecycleWrite, boolean trustWrite, boolean evidenceWrite, String detail) {}

    public Result evaluate(PhysicalApplyAdmissionViewContract.Result admission,
            RegistrationV2BindingResolutionContract.Result bindingResolution,
            GeneratedCandidateRegistration registration,
            GeneratedArmedApplyPreflightBridge.Result ready,
            GeneratedReadyToApplyStartAuthorityHandoff.Result start) {
        // Checked first, so an absent view is reported apart from the other blocked inputs.
        if (admission == null || admission.status() == PhysicalApplyAdmissionViewContract.Status.ADMISSION_VIEW_INSUFFICIENT) {
            return out(Status.ADMISSION_VIEW_INSUFFICIENT, "", "", "minimal admission view absent");
        }
        if (admission.status() != PhysicalApplyAdmissionViewContract.Status.ADMISSION_VIEW_READY
                || admission.view() == null
                || bindingResolution == null
                || bindingResolution.status()
                        != RegistrationV2BindingResolutionContract.Status.BINDING_RESOLVED_EXACT
                || bindingResolution.binding() == null
                || registration == null || ready == null || start == null)
            return out(Status.BLOCKED, "", "", "exact CLOSED inputs required");
        var v = admission.view();
        var b = bindingResolution.binding();
        // All conditions must hold: schema version 2, and one registration identity across
        // registration, resolution and binding. Candidate id, context, side name and adapter
        // source identity must equal the view's in both registration and binding. Ready and start
        // must be in their final statuses, with start intent set and physical apply clear, and
        // view, ready and start must share one candidate and experiment id.
        boolean exact = registration.schemaVersion() == 2
                && registration.registrationIdentity().equals(bindingResolution.registrationIdentity())
                && registration.registrationIdentity().equals(b.registrationIdentity())
                && registration.candidate().candidateId().value().equals(v.candidateId())
                && registration.canonicalRuntimeContext().equals(v.context())
                && registration.runtimeSide().equals(v.side().name())
                && registration.adapterSourceIdentity().equals(v.adapterSourceIdentity())
                && b.canonicalRuntimeContext().equals(v.context())
                && b.runtimeSide().equals(v.side().name())
                && b.adapterSourceIdentity().equals(v.adapterSourceIdentity())
                && ready.status() == GeneratedArmedApplyPreflightBridge.Status.READY_TO_APPLY
                && start.status() == GeneratedReadyToApplyStartAuthorityHandoff.Status.START_AUTHORIZED
                && start.startIntent() && !start.physicalApply()
                && v.candidateId().equals(ready.candidateId())
                && v.candidateId().equals(start.candidateId())
                && ready.experimentId().equals(start.experimentId());
        // Ids are filled in only for a compatible result; blocked results carry empty strings.
        return exact ? out(Status.APPLY_INPUTS_COMPATIBLE, v.candidateId(),
                ready.experimentId(), "minimal view exactly matches existing APPLY inputs")
                : out(Status.BLOCKED, "", "", "APPLY input mismatch");
    }

    private static Result out(Status s, String c, String e, String d) {
        return new Result(s, c, e, false, false, false, false, false, false,
                false, false, false, d);
    }
}
