/*
 * Checks and records where a reservation's provenance comes from, in two steps. capture() takes
 * the original admission, reservation, registration and orchestrator capture, and proceeds only if
 * they describe one consistent ALLOW reservation. It then freezes 19 static facts, plus a hash
 * identity over them, into a ReservationStaticProvenance. join() later re-verifies that fact,
 * checks an ARM binding through the verifier, requires the facts shared by the two to agree, and
 * builds the complete ReservationProvenance. Every Result reports all of its write and activation
 * flags as false, and failures return BLOCKED with a detail text.
 */
package org.evrivel.experiment;

import org.evrivel.observation.ServerTickSnapshot;

public final class ReservationProvenanceFactOwnershipContract {
    public enum Status { RESERVATION_STATIC_READY, ARM_COMPLETE_PROVENANCE, BLOCKED }
    public record Original(GeneratedOpportunityAdmissionReadOnlyHandoff.Result admission,
                           GeneratedAdmissionReservationBridge.Result reservation,
                           GeneratedCandidateRegistration registration,
                           GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture) {}
    /**
     * The identity field is the hash of the other 19 values in declaration order, computed by
     * identity(...). valid() recomputes it, so a fact whose fields are changed after creation is
     * rejected.
     */
    public record ReservationStaticProvenance(
            String candidateId, String strategySpecIdentity, String registrationIdentity,
            String semanticFingerprint, String registryChainHead, String opportunityIdentity,
            String selectionIdentity, String admissionRequestIdentity, String leaseIdentity,
            long leaseGeneration, String coherentSourceIdentity, long coherentGeneration,
            String currentContextIdentity, long serverSessionId, long reloadEpoch,
            String executorBindingIdentity, String evidenceGapIdentity, String runtimeSide,
            String receiptHash, String identity) {}
    public record ArmBinding(ExperimentOpportunityRuntimeBinding binding, CoherentDecisionInputSnapshot coherent,
                             CurrentDecisionContext context, ExperimentRuntimeObservation observation,
                             ServerTickSnapshot ticks) {}
    /**
     * The boolean flags record side effects. out() sets them all to false, so neither capture()
     * nor join() reports having reserved, armed, started or written anything.
     */
    public record Result(Status status, ReservationStaticProvenance staticProvenance,
                         GeneratedCandidateArmBoundary.ReservationProvenance complete,
                         boolean syntheticReservation, boolean renewed, boolean armed, boolean applied,
                         boolean experimentStarted, boolean lifecycleWrite, boolean trustWrite,
                         boolean evidenceWrite, String detail) {}
    /**
     * This is the only instance state. It decides whether an ARM binding exactly matches its own
     * snapshots.
     */
    private final BindingVerifier verifier;
    public ReservationProvenanceFactOwnershipContract() {
        // The default check returns false for a null ArmBinding or a null inner binding. Otherwise
        // it delegates to exactlyMatches with the coherent snapshot, context, observation and tick
        // snapshot carried in the same ArmBinding.
        this(binding -> binding != null && binding.binding() != null && binding.binding().exactlyMatches(
                binding.coherent(), binding.context(), binding.observation(), binding.ticks()));
    }
    /**
     * Package access lets a different exactness rule be supplied in place of the default one.
     */
    ReservationProvenanceFactOwnershipContract(BindingVerifier verifier) { this.verifier = verifier; }

    public Result capture(Original original) {
        try {
            // Each top-level part is tested for null before use. Anything missing deeper down
            // becomes an exception that the catch below turns into BLOCKED.
            if (original == null || original.admission() == null || original.reservation() == null
                    || original.registration() == null || original.capture() == null) {
                return blocked("complete original reservation facts required");
            }
            GeneratedOpportunityAdmissionReadOnlyHandoff.Result admission = original.admission();
            // The result is unwrapped from the bridge result. A null here is handled by the status
            // check that follows.
            AutonomousAdmissionReservationResult reservation = original.reservation().reservation();
            GeneratedCandidateRegistration registration = original.registration();
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture = original.capture();
            // Both sides must agree that the outcome was an allow: the reservation must be
            // ALLOW_RESERVED and the admission decision must be ALLOW. The request, source and
            // opportunity are needed further down.
            if (reservation == null
                    || reservation.status() != AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED
                    || admission.request() == null || admission.source() == null
                    || admission.source().opportunity() == null
                    || admission.decision() != ManualExperimentAdmissionPolicy.AdmissionDecision.ALLOW) {
                return blocked("original ALLOW reservation required");
            }
            GeneratedCandidateExperimentOpportunitySource.Result opportunity = admission.source().opportunity();
            // The selection is recomputed from the capture's current context, so the check below
            // proves that the admitted request still names the selection this opportunity yields
            // now.
            ExperimentSelection selection = opportunity.select(capture.current());
            // The registration is looked up in the captured registry by candidate id. A missing
            // entry, or one with a different registration identity, means the supplied
            // registration is not the one on record.
            GeneratedCandidateRegistration durable = capture.registry().registrations()
                    .get(registration.candidate().candidateId().value());
            // Every cross-link has to hold: candidate id, request identity, opportunity identity,
            // selection identity, runtime context and side. The receipt hash must also be
            // non-blank, and a null receipt hash throws here and is caught as invalid provenance.
            if (durable == null || !durable.registrationIdentity().equals(registration.registrationIdentity())
                    || !admission.candidateId().equals(registration.candidate().candidateId().value())
                    || !admission.requestIdentity().equals(reservation.requestIdentity())
                    || !admission.opportunityIdentity().equals(opportunity.opportunityIdentity())
                    || !admission.request().selectionIdentity().equals(selection.canonicalIdentity())
                    || !reservation.candidateId().equals(registration.candidate().candidateId().value())
                    || !admission.context().equals(registration.canonicalRuntimeContext())
                    || !admission.side().name().equals(registration.runtimeSide())
                    || reservation.receiptHash().isBlank()) {
                return blocked("original provenance mismatch");
            }
            // Freshness supplies the registry chain head, the coherent source and generation,
            // context, session, reload, binding and evidence-gap identities stored in the fact.
            GeneratedCandidateExperimentOpportunitySource.Freshness freshness =
                    GeneratedCandidateExperimentOpportunitySource.freshness(registration,
                            capture.registry(), capture.coherent(), capture.current(),
                            capture.serverSessionId(), capture.reloadEpoch());
            ReservationStaticProvenance fact = staticFacts(reservation, registration, opportunity,
                    selection, freshness);
            return out(Status.RESERVATION_STATIC_READY, fact, null,
                    "reservation-static provenance captured");
        } catch (RuntimeException ignored) { return blocked("invalid original reservation provenance"); }
    }

    public Result join(ReservationStaticProvenance fact, ArmBinding arm) {
        // valid() re-derives the fact's identity, and the verifier checks the binding against its
        // own snapshots. The order matters: arm and its binding are tested for null before the
        // verifier is asked.
        if (!valid(fact) || arm == null || arm.binding() == null || !verifier.exact(arm)) {
            return blocked("exact static provenance and ARM binding required");
        }
        ExperimentOpportunityRuntimeBinding binding = arm.binding();
        // The fact and the binding must have been taken from the same coherent source and
        // generation, context, server session and reload epoch. Otherwise the static facts belong
        // to a different runtime state than the ARM.
        if (fact.coherentGeneration() != binding.coherentGeneration()
                || !fact.coherentSourceIdentity().equals(binding.coherentSourceIdentity())
                || !fact.currentContextIdentity().equals(binding.contextIdentity())
                || fact.serverSessionId() != binding.serverSessionId()
                || fact.reloadEpoch() != binding.reloadEpoch()) {
            return blocked("shared ARM binding facts mismatch");
        }
        // The binding supplies only its own binding identity here. Everything else comes from the
        // fact, whose freshness binding identity fills the executor-binding slot. The coherent
        // generation, side and receipt hash are checked but not carried into the complete
        // provenance.
        GeneratedCandidateArmBoundary.ReservationProvenance complete =
                new GeneratedCandidateArmBoundary.ReservationProvenance(fact.candidateId(),
                        fact.strategySpecIdentity(), fact.registrationIdentity(),
                        fact.semanticFingerprint(), fact.registryChainHead(), fact.opportunityIdentity(),
                        fact.selectionIdentity(), fact.admissionRequestIdentity(), fact.leaseIdentity(),
                        fact.leaseGeneration(), fact.coherentSourceIdentity(), fact.currentContextIdentity(),
                        fact.serverSessionId(), fact.reloadEpoch(), binding.bindingIdentity(),
                        fact.executorBindingIdentity(), fact.evidenceGapIdentity());
        return out(Status.ARM_COMPLETE_PROVENANCE, fact, complete, "fact ownership join complete");
    }

    /**
     * The identity is computed over the same values, in the same order, as the record's
     * constructor arguments. valid() depends on that order matching.
     */
    static ReservationStaticProvenance staticFacts(
            AutonomousAdmissionReservationResult reservation,
            GeneratedCandidateRegistration registration,
            GeneratedCandidateExperimentOpportunitySource.Result opportunity,
            ExperimentSelection selection,
            GeneratedCandidateExperimentOpportunitySource.Freshness freshness) {
        String identity = identity(registration.candidate().candidateId().value(),
                registration.strategySpec().identity().value(), registration.registrationIdentity(),
                GeneratedCandidateSemanticFingerprint.of(registration.strategySpec()),
                freshness.registryChainHead(), opportunity.opportunityIdentity(),
                selection.canonicalIdentity(), reservation.requestIdentity(),
                reservation.leaseIdentity(), reservation.leaseGeneration(),
                freshness.coherentSourceIdentity(), freshness.coherentGeneration(),
                freshness.currentContextIdentity(), freshness.sessionIdentity(),
                freshness.reloadIdentity(), freshness.bindingIdentity(),
                freshness.evidenceGapIdentity(), registration.runtimeSide(),
                reservation.receiptHash());
        return new ReservationStaticProvenance(registration.candidate().candidateId().value(),
                registration.strategySpec().identity().value(), registration.registrationIdentity(),
                GeneratedCandidateSemanticFingerprint.of(registration.strategySpec()),
                freshness.registryChainHead(), opportunity.opportunityIdentity(),
                selection.canonicalIdentity(), reservation.requestIdentity(),
                reservation.leaseIdentity(), reservation.leaseGeneration(),
                freshness.coherentSourceIdentity(), freshness.coherentGeneration(),
                freshness.currentContextIdentity(), freshness.sessionIdentity(),
                freshness.reloadIdentity(), freshness.bindingIdentity(),
                freshness.evidenceGapIdentity(), registration.runtimeSide(),
                reservation.receiptHash(), identity);
    }
    /**
     * Builds a fact with a consistent identity from the given values, fixed literal texts for the
     * other facts, and 1 for both the lease and coherent generations. valid() accepts the result
     * when session > 0, reload >= 0 and the four given texts are non-blank.
     */
    static ReservationStaticProvenance testStatic(String candidate, String side, String source,
            String context, long session, long reload) {
        String[] facts = {candidate, "spec", "registration", "fingerprint", "chain", "opportunity",
                "selection", "request", "lease", source, context, "executor", "gap", side, "receipt"};
        String fingerprint = identity(facts[0], facts[1], facts[2], facts[3], facts[4], facts[5],
                facts[6], facts[7], facts[8], 1L, facts[9], 1L, facts[10], session, reload,
                facts[11], facts[12], facts[13], facts[14]);
        return new ReservationStaticProvenance(facts[0], facts[1], facts[2], facts[3], facts[4],
                facts[5], facts[6], facts[7], facts[8], 1L, facts[9], 1L, facts[10], session,
                reload, facts[11], facts[12], facts[13], facts[14], fingerprint);
    }

    /**
     * Starts from a base fact with side "SERVER" and the receipt's source, context, session and
     * reload. It then takes the request, lease identity and receipt hash from the receipt and the
     * lease generation from the argument, and recomputes the identity over the result. A
     * generation of 0 or below yields a fact that valid() rejects.
     */
    static ReservationStaticProvenance testStatic(AutonomousAdmissionReceipt receipt, long generation) {
        ReservationStaticProvenance base = testStatic(receipt.candidateId(), "SERVER",
                receipt.coherentSourceIdentity(), receipt.currentContextIdentity(),
                receipt.serverSessionId(), receipt.reloadEpoch());
        String identity = identity(base.candidateId(), base.strategySpecIdentity(),
                base.registrationIdentity(), base.semanticFingerprint(), base.registryChainHead(),
                base.opportunityIdentity(), base.selectionIdentity(), receipt.requestIdentity(),
                receipt.leaseIdentity(), generation, base.coherentSourceIdentity(),
                base.coherentGeneration(), base.currentContextIdentity(), base.serverSessionId(),
                base.reloadEpoch(), base.executorBindingIdentity(), base.evidenceGapIdentity(),
                base.runtimeSide(), receipt.receiptHash());
        return new ReservationStaticProvenance(base.candidateId(), base.strategySpecIdentity(),
                base.registrationIdentity(), base.semanticFingerprint(), base.registryChainHead(),
                base.opportunityIdentity(), base.selectionIdentity(), receipt.requestIdentity(),
                receipt.leaseIdentity(), generation, base.coherentSourceIdentity(),
                base.coherentGeneration(), base.currentContextIdentity(), base.serverSessionId(),
                base.reloadEpoch(), base.executorBindingIdentity(), base.evidenceGapIdentity(),
                base.runtimeSide(), receipt.receiptHash(), identity);
    }

    /**
     * Package-level access to the same check that join() applies.
     */
    static boolean validStatic(ReservationStaticProvenance fact) { return valid(fact); }

    private static boolean valid(ReservationStaticProvenance fact) {
        // The lease generation and server session must be positive, while a reload epoch of 0 is
        // allowed. The coherent generation has no range rule.
        if (fact == null || fact.leaseGeneration() <= 0L || fact.serverSessionId() <= 0L
                || fact.reloadEpoch() < 0L) return false;
        // These are the 16 text facts, including the identity itself. Any one that is null or
        // blank fails before hashing.
        String[] required = {fact.candidateId(), fact.strategySpecIdentity(), fact.registrationIdentity(),
                fact.semanticFingerprint(), fact.registryChainHead(), fact.opportunityIdentity(),
                fact.selectionIdentity(), fact.admissionRequestIdentity(), fact.leaseIdentity(),
                fact.coherentSourceIdentity(), fact.currentContextIdentity(),
                fact.executorBindingIdentity(), fact.evidenceGapIdentity(), fact.runtimeSide(),
                fact.receiptHash(), fact.identity()};
        for (String text : required) if (text == null || text.isBlank()) return false;
        return fact.identity().equals(identity(fact.candidateId(), fact.strategySpecIdentity(),
                fact.registrationIdentity(), fact.semanticFingerprint(), fact.registryChainHead(),
                fact.opportunityIdentity(), fact.selectionIdentity(), fact.admissionRequestIdentity(),
                fact.leaseIdentity(), fact.leaseGeneration(), fact.coherentSourceIdentity(),
                fact.coherentGeneration(), fact.currentContextIdentity(), fact.serverSessionId(),
                fact.reloadEpoch(), fact.executorBindingIdentity(), fact.evidenceGapIdentity(),
                fact.runtimeSide(), fact.receiptHash()));
    }
    private static String identity(String... values) {
        StringBuilder canonical = new StringBuilder();
        // Each value is labelled by its position, f0 up to f18 for a full fact, so swapping two
        // arguments changes the hash even when the values are the same.
        for (int i = 0; i < values.length; i++) ContractValues.appendCanonical(canonical, "f" + i, values[i]);
        return "sha256:" + ContractValues.sha256(canonical.toString());
    }
    private static String identity(String candidate, String spec, String registration,
            String fingerprint, String chain, String opportunity, String selection,
            String request, String lease, long leaseGeneration, String source,
            long coherentGeneration, String context, long session, long reload,
            String executor, String gap, String side, String receipt) {
        // The long facts enter the hash as decimal text from Long.toString. For example, a lease
        // generation of 1 contributes "1" under label f9.
        return identity(new String[]{candidate, spec, registration, fingerprint, chain,
                opportunity, selection, request, lease, Long.toString(leaseGeneration), source,
                Long.toString(coherentGeneration), context, Long.toString(session),
                Long.toString(reload), executor, gap, side, receipt});
    }
    private static Result out(Status status, ReservationStaticProvenance fact,
            GeneratedCandidateArmBoundary.ReservationProvenance complete, String detail) {
        // All eight side-effect flags are fixed at false on every path.
        return new Result(status, fact, complete, false, false, false, false, false,
                false, false, false, detail);
    }
    /**
     * A blocked result carries neither the static fact nor the complete provenance, only the
     * reason.
     */
    private static Result blocked(String detail) { return out(Status.BLOCKED, null, null, detail); }
    interface BindingVerifier { boolean exact(ArmBinding binding); }
}
