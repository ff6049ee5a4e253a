/*
 * Arms a reserved generated candidate through one GeneratedCandidateArmBoundary held by the
 * bridge. arm checks that admission, reservation, registration and capture agree. It then tells
 * the boundary about the reservation and evaluates with the coordinator's arm and cancel callbacks
 * and the admission's lease seed. armReplay follows the same observe-then-evaluate path from
 * durable provenance and a stored lease seed. Both are synchronized, so each observe-and-evaluate
 * pair on the shared boundary runs without interleaving.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

public final class GeneratedPendingReservationArmBridge {
    /**
     * Shared by every call; provenance() reads back what this boundary last armed.
     */
    private final GeneratedCandidateArmBoundary arm = new GeneratedCandidateArmBoundary();

    /**
     * applied, experimentStarted and physicalWrite are always false here.
     */
    public record Result(GeneratedCandidateArmBoundary.Status status, boolean armed,
            boolean applied, boolean experimentStarted, boolean physicalWrite, String detail) {}

    public synchronized Result arm(GeneratedOpportunityAdmissionReadOnlyHandoff.Result admission,
            GeneratedAdmissionReservationBridge.Result reservation, GeneratedCandidateRegistration registration,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            String runtimeBinding, ExperimentCoordinator coordinator) {
        // Any provenance mismatch or missing callback source returns STALE_DISCARDED before the
        // boundary is touched.
        if (!exact(admission, reservation, registration, current) || recapture == null || coordinator == null) {
            return out(GeneratedCandidateArmBoundary.Status.STALE_DISCARDED, false,
                    "invalid reservation provenance");
        }
        final GeneratedCandidateExperimentOpportunitySource.Result o = admission.source().opportunity();
        // Selection is recomputed against the capture's current context rather than reused from
        // admission.
        final ExperimentSelection selection = o.select(current.current());
        arm.observeReservation(registration, o, selection, admission.request(), reservation.reservation(),
                current, runtimeBinding);
        // The lease seed callback ignores its four arguments and yields the admission's lease
        // seed, or null when the decision carries none.
        final GeneratedCandidateArmBoundary.Inputs inputs = new GeneratedCandidateArmBoundary.Inputs(current,
                runtimeBinding, recapture,
                (op, s, r, c) -> admission.evaluation().decision().leaseSeed().orElse(null),
                coordinator::armAutonomousAdmission, coordinator::cancelAutonomousAdmission);
        final GeneratedCandidateArmBoundary.Result r = arm.evaluate(inputs);
        // Detail is the stale reason when it is non-blank, otherwise the arm result.
        return out(r.status(), r.armed(), r.staleReason().isBlank() ? r.armResult() : r.staleReason());
    }

    /**
     * Requires an ALLOW decision, an ALLOW_RESERVED reservation and a schema version 2
     * registration. The request, candidate, registration, fingerprint, context, side and source
     * must also agree. The capture's registry must still hold this candidate under the same
     * registration identity, so a candidate re-registered since admission is rejected.
     */
    private static boolean exact(GeneratedOpportunityAdmissionReadOnlyHandoff.Result a,
            GeneratedAdmissionReservationBridge.Result r, GeneratedCandidateRegistration g,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture c) {
        if (a == null || r == null || g == null || c == null
                || a.decision() != ManualExperimentAdmissionPolicy.AdmissionDecision.ALLOW
                || r.reservation() == null
                || r.reservation().status()
                        != AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED
                || g.schemaVersion() != 2) {
            return false;
        }
        return a.requestIdentity().equals(r.reservation().requestIdentity())
                && a.candidateId().equals(g.candidate().candidateId().value())
                && a.source().registrationIdentity().equals(g.registrationIdentity())
                && a.source().fingerprint().equals(
                        GeneratedCandidateSemanticFingerprint.of(g.strategySpec()))
                && a.context().equals(g.canonicalRuntimeContext())
                && a.side().name().equals(g.runtimeSide())
                && a.sourceIdentity().equals(g.adapterSourceIdentity())
                && c.registry().registrations().get(g.candidate().candidateId().value()) != null
                && c.registry().registrations().get(g.candidate().candidateId().value())
                        .registrationIdentity().equals(g.registrationIdentity());
    }

    private static Result out(GeneratedCandidateArmBoundary.Status s, boolean armed, String d) {
        return new Result(s, armed, false, false, false, d);
    }

    /**
     * Binding, candidate, coherent source and current-context identities must all match the stored
     * seed. The seed is then returned unconditionally to the boundary.
     */
    public synchronized Result armReplay(GeneratedCandidateArmBoundary.ReservationProvenance p,
            ManualExperimentAdmissionPolicy.LeaseSeed seed, ExperimentOpportunityRuntimeBinding binding,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            ExperimentCoordinator coordinator) {
        if (p == null || seed == null || binding == null || current == null || recapture == null
                || coordinator == null || !p.runtimeBindingIdentity().equals(binding.bindingIdentity())
                || !p.candidateId().equals(seed.candidateId().value())
                || !p.coherentSourceIdentity().equals(seed.coherentSourceIdentity())
                || !p.currentContextIdentity().equals(seed.currentContextIdentity())) {
            return out(GeneratedCandidateArmBoundary.Status.STALE_DISCARDED, false,
                    "durable replay mismatch");
        }
        arm.observeReservationProvenance(p);
        final GeneratedCandidateArmBoundary.Result r = arm.evaluate(new GeneratedCandidateArmBoundary.Inputs(
                current, binding.bindingIdentity(), recapture, (o, s, q, c) -> seed,
                coordinator::armAutonomousAdmission, coordinator::cancelAutonomousAdmission));
        return out(r.status(), r.armed(), r.staleReason().isBlank() ? r.armResult() : r.staleReason());
    }

    /**
     * Package-private read of the provenance the shared boundary armed, for use at execution.
     */
    GeneratedCandidateArmBoundary.ReservationProvenance provenance() {
        return arm.armedProvenanceForExecution();
    }
}
