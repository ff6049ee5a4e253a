/*
 * Re-checks a durable generated-candidate opportunity and runs it through the existing admission
 * dry run without reserving, writing or arming. evaluate validates the initial result and
 * recaptures a fresh one through the supplier. It requires the fresh result to agree on every
 * provenance field, asks the opportunity's selector for a proposal, builds an admission request
 * and dry-runs it. Every Result sets all seven side-effect flags to false.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

public final class GeneratedOpportunityAdmissionReadOnlyHandoff {
    public enum Status { EVALUATED, NO_OPPORTUNITY, BLOCKED }

    /**
     * request and evaluation are non-null only for EVALUATED. side is null when no bridge result
     * was available.
     */
    public record Result(Status status, ManualExperimentAdmissionPolicy.AdmissionDecision decision,
            String opportunityIdentity, String requestIdentity, String candidateId, String context,
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side, String sourceIdentity,
            boolean reservation, boolean lifecycleWrite, boolean evidenceWrite, boolean trustWrite,
            boolean arm, boolean apply, boolean experimentStarted, String detail,
            AutonomousExperimentAdmissionRequest request,
            ManualExperimentAdmissionDryRunService.Result evaluation,
            DurableGeneratedCandidateOpportunityBridge.Result source) {}

    public Result evaluate(DurableGeneratedCandidateOpportunityBridge.Result initial,
            Supplier<DurableGeneratedCandidateOpportunityBridge.Result> recapture,
            CurrentDecisionContext current, ManualExperimentAdmissionDryRunService.SuppliedFacts supplied,
            FbbPhysicalStateProbe probe, long session, long reload) {
        // A null or NO_OPPORTUNITY initial result is checked before validity, so it is reported as
        // no opportunity rather than blocked.
        if (initial == null || initial.status() == DurableGeneratedCandidateOpportunityBridge.Status.NO_OPPORTUNITY) {
            return terminal(Status.NO_OPPORTUNITY, null, initial, "no opportunity");
        }
        // The supplier is never called unless every collaborator is present and the initial result
        // is valid.
        if (!valid(initial) || recapture == null || current == null || supplied == null || probe == null) {
            return terminal(Status.BLOCKED, null, initial, "invalid handoff");
        }
        final DurableGeneratedCandidateOpportunityBridge.Result fresh;
        // A throwing recapture becomes BLOCKED; the result then carries the initial capture, since
        // no fresh one exists.
        try {
            fresh = recapture.get();
        } catch (RuntimeException e) {
            return terminal(Status.BLOCKED, null, initial, "recapture failed");
        }
        // The fresh capture must pass the same validity rules and equal the initial one field by
        // field. Any drift between the two captures, such as a changed fingerprint, blocks.
        if (!valid(fresh) || !same(initial, fresh)) {
            return terminal(Status.BLOCKED, null, initial, "stale opportunity or provenance");
        }
        final GeneratedCandidateExperimentOpportunitySource.Result o = fresh.opportunity();
        // Selection runs on the fresh opportunity against the supplied current context; any status
        // other than PROPOSE_EXPERIMENT is a decline.
        final ExperimentSelection selection = o.select(current);
        if (selection.status() != ExperimentSelection.Status.PROPOSE_EXPERIMENT) {
            return terminal(Status.NO_OPPORTUNITY, null, fresh, "selector declined");
        }
        final AutonomousExperimentAdmissionRequest request =
                AutonomousExperimentAdmissionRequest.from(selection, o.signals(), session, reload);
        // The dry-run service is built from the opportunity's own selector catalog and executors
        // plus the caller's probe.
        final ManualExperimentAdmissionDryRunService dry =
                new ManualExperimentAdmissionDryRunService(o.selectorCatalog(), o.selectorExecutors(), probe);
        final ManualExperimentAdmissionDryRunService.Result evaluated = dry.dryRunCandidate(
                request.candidateId(), request.requestIdentity(), request.policyPurpose(),
                o.selectorInput(), current, supplied);
        // A dry run that does not reach EVALUATED blocks, and no decision is passed on.
        if (evaluated.status() != ManualExperimentAdmissionDryRunService.Status.EVALUATED) {
            return terminal(Status.BLOCKED, null, fresh, "admission mapping failed");
        }
        // Identities come from the fresh capture; the decision is unwrapped from the dry-run
        // evaluation.
        return new Result(Status.EVALUATED, evaluated.decision().decision(), o.opportunityIdentity(),
                request.requestIdentity(), fresh.candidateId(), fresh.context(), fresh.side(),
                fresh.sourceIdentity(), false, false, false, false, false, false, false,
                "existing admission dry run", request, evaluated, fresh);
    }

    /**
     * Accepts only an EVALUATED bridge result holding a FIRST_OBSERVABLE_TRIAL opportunity with no
     * reservation, write, arm or apply flagged.
     */
    private static boolean valid(DurableGeneratedCandidateOpportunityBridge.Result r) {
        return r != null && r.status() == DurableGeneratedCandidateOpportunityBridge.Status.EVALUATED
                && r.opportunity() != null
                && r.opportunity().status()
                        == GeneratedCandidateExperimentOpportunitySource.Status.FIRST_OBSERVABLE_TRIAL
                && !r.lifecycleWrite()
                && !r.evidenceWrite()
                && !r.trustWrite()
                && !r.reservation()
                && !r.arm()
                && !r.apply();
    }

    /**
     * Compares nine provenance fields. equals is called on a's values, so a null field in a
     * throws. side is compared by enum identity.
     */
    private static boolean same(DurableGeneratedCandidateOpportunityBridge.Result a,
            DurableGeneratedCandidateOpportunityBridge.Result b) {
        return a.opportunity().opportunityIdentity().equals(b.opportunity().opportunityIdentity())
                && a.candidateId().equals(b.candidateId())
                && a.specIdentity().equals(b.specIdentity())
                && a.fingerprint().equals(b.fingerprint())
                && a.registrationIdentity().equals(b.registrationIdentity())
                && a.lineageIdentity().equals(b.lineageIdentity())
                && a.context().equals(b.context())
                && a.side() == b.side()
                && a.sourceIdentity().equals(b.sourceIdentity());
    }

    /**
     * Fills identities from r when present and empty strings or a null side otherwise.
     * requestIdentity is always empty because no request was built.
     */
    private static Result terminal(Status s,
            ManualExperimentAdmissionPolicy.AdmissionDecision d,
            DurableGeneratedCandidateOpportunityBridge.Result r, String detail) {
        return new Result(s, d, r != null && r.opportunity() != null
                ? r.opportunity().opportunityIdentity() : "", "", r == null ? "" : r.candidateId(),
                r == null ? "" : r.context(), r == null ? null : r.side(),
                r == null ? "" : r.sourceIdentity(), false, false, false, false, false, false,
                false, detail, null, null, r);
    }
}
