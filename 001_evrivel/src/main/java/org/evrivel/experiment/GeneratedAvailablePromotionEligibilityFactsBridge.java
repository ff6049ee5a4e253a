/*
 * Turns a current AVAILABLE re-evaluation into the ModernDecisionEvidence facts for one registered
 * generated candidate. It rejects a BLOCKED or lifecycle-contradicted re-evaluation, then checks
 * that the registration, registry entry, recapture and current context all describe the same
 * candidate and runtime. Only then does ModernDecisionEvidenceFactory build the evidence bundle,
 * and the candidate's shortlist disposition decides the status. Every result keeps all six write,
 * trust, execution and authority flags false.
 */
package org.evrivel.experiment;

/** Existing modern evidence facts; no trusted/executed promotion. */
public final class GeneratedAvailablePromotionEligibilityFactsBridge {
    public enum Status {
        ELIGIBLE,
        NOT_ELIGIBLE,
        INSUFFICIENT,
        BLOCKED
    }

    public record Result(
            Status status,
            ModernDecisionEvidence evidence,
            String candidateClassification,
            boolean lifecycleWrite,
            boolean evidenceWrite,
            boolean trusted,
            boolean experimental,
            boolean executed,
            boolean authorityGranted,
            String detail) {}

    public Result evaluate(
            GeneratedAvailableLifecycleModernDecisionReevaluationBridge.Result ready,
            GeneratedCandidateRegistration registration,
            GeneratedCandidateRegistry.Snapshot registry,
            CandidateCatalog catalog,
            CandidateExecutorRegistry executors,
            CoherentDecisionInputSnapshot coherent,
            CurrentDecisionContext current,
            GeneratedCandidateModernDecisionInputBridge.Recapture recapture) {
        // NOT_ELIGIBLE and INSUFFICIENT re-evaluations pass this gate; only BLOCKED, a
        // LIFECYCLE_ABSENT contradiction or missing selector inputs stop here.
        if (ready == null
                || ready.status()
                        == GeneratedAvailableLifecycleModernDecisionReevaluationBridge.Status
                                .BLOCKED
                || ready.lifecycleAbsentReason()
                || catalog == null
                || executors == null) {
            return blocked("AVAILABLE modern re-evaluation is not current");
        }
        // The registry must hold an equal registration under the same id, the recapture's
        // registration identity, context, side name and adapter source identity must all match,
        // and the current context's canonical identity must equal the registration's runtime
        // context; any single mismatch blocks.
        if (registration == null
                || registry == null
                || coherent == null
                || !coherent.ready()
                || current == null
                || recapture == null
                || !ready.candidateId().equals(registration.candidate().candidateId().value())
                || !registration.equals(registry.registrations().get(ready.candidateId()))
                || !registration
                        .registrationIdentity()
                        .equals(recapture.registrationIdentity())
                || !registration.canonicalRuntimeContext().equals(recapture.context())
                || !registration.runtimeSide().equals(recapture.side().name())
                || !registration.adapterSourceIdentity().equals(recapture.sourceIdentity())
                || !registration
                        .canonicalRuntimeContext()
                        .equals(current.canonicalIdentity())) {
            return blocked("stale generated eligibility recapture");
        }
        ModernDecisionEvidenceFactory.Bundle bundle;
        try {
            bundle = new ModernDecisionEvidenceFactory(
                            new ModernCandidateSelector(catalog, executors))
                    .create(coherent, current, registration.candidate().candidateId());
        } catch (IllegalArgumentException failure) {
            return blocked(failure.getMessage());
        }
        // Candidate ids are compared here as whole id objects rather than through value() strings
        // as in the checks above.
        var ranked =
                bundle.selection().shortlist().stream()
                        .filter(c -> c.candidateId().equals(registration.candidate().candidateId()))
                        .findFirst()
                        .orElseThrow();
        // The status comes from the selector's fresh disposition, not from the re-evaluation's
        // status, so SELECTABLE yields ELIGIBLE even if the earlier pass said otherwise.
        var resolved =
                switch (ranked.disposition()) {
                    case SELECTABLE -> Status.ELIGIBLE;
                    case EXCLUDED -> Status.NOT_ELIGIBLE;
                    case INSUFFICIENT_INFORMATION -> Status.INSUFFICIENT;
                };
        return new Result(
                resolved,
                bundle.evidence(),
                ranked.disposition().name(),
                false,
                false,
                false,
                false,
                false,
                false,
                "existing ModernDecisionEvidence facts; no transition request created");
    }

    /**
     * Blocked results carry null evidence and the classification "BLOCKED", and a null message,
     * which getMessage can return, is replaced with "blocked".
     */
    private static Result blocked(String detail) {
        return new Result(
                Status.BLOCKED,
                null,
                "BLOCKED",
                false,
                false,
                false,
                false,
                false,
                false,
                detail == null ? "blocked" : detail);
    }
}
