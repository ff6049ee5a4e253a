/*
 * Checks that the current sustained state agrees with an external provenance handoff and
 * registration, and reports a status without any write. verify runs its checks in order: missing
 * state or intent gives BLOCKED, a legacy intent gives LEGACY_UNBOUND, missing or unready
 * authority gives BLOCKED, and any drift between runtime, binding, baseline and handoff gives
 * STALE. Only when everything agrees, and a provenance reference can be captured, does it return
 * VALID_CURRENT with that reference's identity.
 */
package org.evrivel;

import org.evrivel.experiment.TrustedSustainedIntentProvenanceHandoff;
import org.evrivel.experiment.TrustedSustainedIntentProvenanceProducer;

/** Revalidates exact external provenance of the current sustained state. */
public final class SustainedRuntimeProvenanceVerifier {
    /**
     * BLOCKED means an input is missing, STALE means inputs are present but disagree, and
     * LEGACY_UNBOUND means the intent carries no exact provenance to check.
     */
    public enum Status { VALID_CURRENT, STALE, LEGACY_UNBOUND, BLOCKED }

    /** All action flags remain false. */
    public record Result(Status status, String provenanceIdentity,
                         String referenceIdentity,
                         boolean lifecycleWrite, boolean trustWrite,
                         boolean ownershipWrite, boolean rollbackReadiness,
                         String detail) {}

    public Result verify(OperationalTransferService.CurrentSustainedState current,
                         TrustedSustainedIntentProvenanceProducer.Result authority) {
        if (current == null || current.controller() == null || current.observedVector() == null) {
            return out(Status.BLOCKED, "current sustained state unavailable");
        }
        SustainedRuntimeController.ProvenanceView generic = current.controller();
        SustainedActivationIntent intent = generic.intent();
        if (intent == null) return out(Status.BLOCKED, "current intent unavailable");
        // This check comes before the authority check, so a legacy intent reports LEGACY_UNBOUND
        // even when no authority is supplied.
        if (intent.provenanceStatus() == SustainedActivationIntent.ProvenanceStatus.LEGACY_UNBOUND) {
            return out(Status.LEGACY_UNBOUND, "legacy intent has no exact provenance");
        }
        if (authority == null
                || authority.status() != TrustedSustainedIntentProvenanceProducer.Status.READY
                || authority.handoff() == null || authority.registration() == null) {
            return out(Status.BLOCKED, "current registration and trust authority unavailable");
        }
        SustainedOwnerBinding binding = generic.binding();
        SustainedRollbackBaseline baseline = generic.baseline();
        TrustedSustainedIntentProvenanceHandoff.Handoff h = authority.handoff();
        // A single conjunction. The controller must be SUSTAINED; its binding must equal the
        // baseline's binding and exactly bind the intent; the intent, binding and handoff must
        // share one provenance identity. The intent's candidate, vector, implementation and
        // environment must match the handoff, and the registration identity and strategy must
        // match it too. Finally the observed vector must equal the intent's vector. Any false term
        // yields STALE without naming which one.
        boolean ownerExact = binding != null && baseline != null
                && generic.state() == SustainedRuntimeController.State.SUSTAINED
                && binding.equals(baseline.binding()) && binding.exactlyBinds(intent)
                && intent.provenanceIdentity().equals(binding.provenanceIdentity())
                && intent.provenanceIdentity().equals(h.identity())
                && intent.candidateId().value().equals(h.candidateId())
                && intent.vectorIdentity().equals(h.vectorIdentity())
                && intent.candidateImplementationVersion().equals(h.implementationIdentity())
                && intent.environmentBindingIdentity().equals(h.context())
                && authority.registration().registrationIdentity().equals(h.registrationIdentity())
                && authority.registration().strategySpec().identity().value().equals(h.strategyIdentity())
                && current.observedVector().equals(intent.vector());
        if (!ownerExact) return out(Status.STALE, "sustained owner, baseline, runtime or exact provenance drift");
        SustainedRuntimeProvenanceReference ref;
        // capture repeats the exact-bound and consistency checks and throws
        // IllegalArgumentException on a mismatch. Any RuntimeException is reported as STALE rather
        // than thrown to the caller.
        try {
            ref = SustainedRuntimeProvenanceReference.capture(intent, binding, baseline);
        } catch (RuntimeException stale) {
            return out(Status.STALE, "sustained provenance reference drift");
        }
        // Only this path fills both identities: the intent's provenance and the captured
        // reference's hash.
        return new Result(Status.VALID_CURRENT, intent.provenanceIdentity(),
                ref.identity(), false, false, false, false,
                "exact sustained provenance is current");
    }

    /**
     * Every non-current result carries empty identities, so callers cannot take an identity from a
     * blocked or stale check.
     */
    private static Result out(Status status, String detail) {
        return new Result(status, "", "", false, false, false, false, detail);
    }
}
