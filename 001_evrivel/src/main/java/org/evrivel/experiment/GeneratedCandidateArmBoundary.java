/*
 * Holds one autonomous admission reservation and decides whether it may be armed, without ever
 * starting an experiment. observeReservation or observeReservationProvenance records a
 * ReservationProvenance of identities taken when the reservation was granted. evaluate then
 * rechecks every identity against a fresh capture, re-derives the opportunity, selection,
 * admission request and lease seed, takes the global coordination gate and only then hands an arm
 * request to the ArmSink. Any mismatch, refusal or exception releases the gate, drops the
 * reservation and records why. All public entry points are synchronized, so the reservation, the
 * counters and the last Result change together.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

public final class GeneratedCandidateArmBoundary {
    /**
     * Outcomes of evaluate. NO_RESERVATION and PREFLIGHT_READY are also used before any evaluation
     * has run.
     */
    public enum Status { NO_RESERVATION, PREFLIGHT_READY, ARMED_NOT_STARTED, ALREADY_ARMED,
        RESTART_REQUIRED_NOT_HOT_ARMED, STALE_DISCARDED, EXPIRED, CANCELLED, FAILED }
    /**
     * Snapshot of every identity in force when the reservation was granted. evaluate compares each
     * field against current state, and any difference discards the reservation.
     */
    public record ReservationProvenance(String candidateId, String strategySpecIdentity,
            String registrationIdentity, String semanticFingerprint, String registryChainHead,
            String opportunityIdentity, String selectionIdentity,
            String admissionRequestIdentity, String leaseIdentity, long armGeneration,
            String coherentSourceIdentity, String currentContextIdentity, long serverSessionId,
            long reloadEpoch, String runtimeBindingIdentity, String executorBindingIdentity,
            String evidenceGapIdentity) {
        /**
         * Each text field must pass ContractValues.requireText. For example, armGeneration 1,
         * serverSessionId 7 and reloadEpoch 0 pass, but armGeneration 0 or serverSessionId 0
         * throws, because a reload epoch of zero is valid and the other two are not.
         */
        public ReservationProvenance {
            candidateId = required(candidateId, "candidateId");
            strategySpecIdentity = required(strategySpecIdentity, "strategySpecIdentity");
            registrationIdentity = required(registrationIdentity, "registrationIdentity");
            semanticFingerprint = required(semanticFingerprint, "semanticFingerprint");
            registryChainHead = required(registryChainHead, "registryChainHead");
            opportunityIdentity = required(opportunityIdentity, "opportunityIdentity");
            selectionIdentity = required(selectionIdentity, "selectionIdentity");
            admissionRequestIdentity = required(admissionRequestIdentity, "admissionRequestIdentity");
            leaseIdentity = required(leaseIdentity, "leaseIdentity");
            coherentSourceIdentity = required(coherentSourceIdentity, "coherentSourceIdentity");
            currentContextIdentity = required(currentContextIdentity, "currentContextIdentity");
            runtimeBindingIdentity = required(runtimeBindingIdentity, "runtimeBindingIdentity");
            executorBindingIdentity = required(executorBindingIdentity, "executorBindingIdentity");
            evidenceGapIdentity = required(evidenceGapIdentity, "evidenceGapIdentity");
            if (armGeneration <= 0L || serverSessionId <= 0L || reloadEpoch < 0L)
                throw new IllegalArgumentException("active runtime identities required");
        }
    }
    /**
     * Re-derives the lease seed at arm time. A null return is treated as a failed revalidation,
     * not as an error.
     */
    @FunctionalInterface public interface SeedRevalidator {
        ManualExperimentAdmissionPolicy.LeaseSeed revalidate(
                GeneratedCandidateExperimentOpportunitySource.Result opportunity,
                ExperimentSelection selection, AutonomousExperimentAdmissionRequest request,
                CurrentDecisionContext current);
    }
    /**
     * Receives the final arm request. Only ARMED_NOT_STARTED and ALREADY_ARMED count as success;
     * EXPIRED and every other status end the reservation.
     */
    @FunctionalInterface public interface ArmSink {
        ExperimentCoordinator.AutonomousArmResult arm(
                ExperimentCoordinator.AutonomousArmRequest request);
    }
    /**
     * Per-call inputs to evaluate. recapture is only invoked inside the opportunity source's
     * freshness callback, and cancelReservation is run whenever evaluate abandons the reservation
     * before arming.
     */
    public record Inputs(GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
            String runtimeBindingIdentity,
            Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
            SeedRevalidator seedRevalidator, ArmSink armSink, Runnable cancelReservation) {
        public Inputs { Objects.requireNonNull(current, "current");
            runtimeBindingIdentity = required(runtimeBindingIdentity, "runtimeBindingIdentity");
            Objects.requireNonNull(recapture, "recapture"); Objects.requireNonNull(seedRevalidator, "seedRevalidator");
            Objects.requireNonNull(armSink, "armSink"); Objects.requireNonNull(cancelReservation, "cancelReservation"); }
    }
    /**
     * Null text fields become empty strings.
     */
    public record Result(Status status,String candidateId,String admissionRequestIdentity,
            String leaseIdentity,String preflightStatus,String armResult,boolean armed,
            boolean experimentStarted,boolean physicalApplied,String staleReason) {
        public Result { Objects.requireNonNull(status,"status"); candidateId=text(candidateId);
            admissionRequestIdentity=text(admissionRequestIdentity); leaseIdentity=text(leaseIdentity);
            preflightStatus=text(preflightStatus); armResult=text(armResult); staleReason=text(staleReason);
            // A Result may never claim that an experiment started or a physical change applied;
            // this boundary only arms.
            if (experimentStarted || physicalApplied) throw new IllegalArgumentException("ARM boundary cannot execute"); }
    }
    /**
     * Counters are cumulative since construction. The lease identity is exposed only as a hash.
     */
    public record Snapshot(long reservationObservations,long invocations,long preflightPasses,
            long armAttempts,long armed,long staleDiscards,long duplicateArms,
            long cancellations,String candidateId,String admissionRequestIdentity,
            String leaseIdentityHash,String preflightStatus,String armResult,
            boolean currentlyArmed,boolean experimentStarted,boolean physicalApplied,
            String staleReason) { }
    /**
     * Reused for every evaluation; only its evaluate method is called here.
     */
    private final GeneratedCandidateExperimentOpportunitySource source=
            new GeneratedCandidateExperimentOpportunitySource();
    /**
     * reservation is non-null from a successful observation until evaluate abandons it. The
     * counters only grow.
     */
    private ReservationProvenance reservation; private long reservationObservations,
            invocations,preflightPasses,armAttempts,armed,staleDiscards,duplicateArms,cancellations;
    /**
     * Starting state reported by snapshot before any reservation is observed.
     */
    private Result last=result(Status.NO_RESERVATION,null,"ABSENT","",false,"");
    /**
     * Turns an admission reservation into provenance. Results other than ALLOW_RESERVED are
     * ignored and leave any earlier reservation in place, while an allowed result replaces it.
     */
    public synchronized void observeReservation(GeneratedCandidateRegistration registration,
            GeneratedCandidateExperimentOpportunitySource.Result opportunity,ExperimentSelection selection,
            AutonomousExperimentAdmissionRequest request,AutonomousAdmissionReservationResult result,
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture,String runtimeBindingIdentity) {
        Objects.requireNonNull(registration,"registration"); Objects.requireNonNull(opportunity,"opportunity");
        Objects.requireNonNull(selection,"selection"); Objects.requireNonNull(request,"request");
        Objects.requireNonNull(result,"result"); Objects.requireNonNull(capture,"capture");
        // Only a granted reservation is worth tracking.
        if (result.status()!=AutonomousAdmissionReservationResult.Status.ALLOW_RESERVED) return;
        // The result must belong to this exact request and candidate and carry a lease. Otherwise
        // the call throws instead of storing inconsistent provenance.
        if (!request.requestIdentity().equals(result.requestIdentity())
                || !request.candidateId().value().equals(result.candidateId())
                || result.leaseIdentity().isBlank()) throw new IllegalArgumentException("reservation identity mismatch");
        // Computed now so that the executor binding identity at reservation time can later be
        // compared by staleReason.
        GeneratedCandidateExperimentOpportunitySource.Freshness freshness=GeneratedCandidateExperimentOpportunitySource
                .freshness(registration,capture.registry(),capture.coherent(),capture.current(),capture.serverSessionId(),capture.reloadEpoch());
        reservation=new ReservationProvenance(registration.candidate().candidateId().value(),
                registration.strategySpec().identity().value(),registration.registrationIdentity(),
                GeneratedCandidateSemanticFingerprint.of(registration.strategySpec()),
                capture.registry().health().chainHead(),opportunity.opportunityIdentity(),
                selection.canonicalIdentity(),request.requestIdentity(),result.leaseIdentity(),
                result.leaseGeneration(),request.coherentSourceIdentity(),request.currentContextIdentity(),
                request.serverSessionId(),request.reloadEpoch(),runtimeBindingIdentity,
                freshness.bindingIdentity(),opportunity.evidenceGapIdentity());
        // The provenance record has already validated every field, so an incomplete reservation
        // never reaches this point.
        reservationObservations++; last=result(Status.PREFLIGHT_READY,reservation,"PENDING","",false,"");
    }
    /**
     * Installs provenance built elsewhere. Nothing is checked against a registration or capture
     * here; evaluate performs all of those checks.
     */
    public synchronized void observeReservationProvenance(ReservationProvenance value) {
        reservation=Objects.requireNonNull(value,"provenance"); reservationObservations++;
        last=result(Status.PREFLIGHT_READY,reservation,"PENDING","",false,""); }
    /**
     * Each call either abandons the reservation with a reason or arms it. A successful arm keeps
     * the reservation so armedProvenanceForExecution can return it. The call never throws for
     * failures inside the checks, because any Throwable is caught and turned into FAILED.
     */
    public synchronized Result evaluate(Inputs inputs) {
        // token keeps the provenance available for the result even after the reservation field is
        // cleared on a failure path.
        Objects.requireNonNull(inputs,"inputs"); invocations++; ReservationProvenance token=reservation;
        if (token==null) return remember(result(Status.NO_RESERVATION,null,"ABSENT","",false,"no generated reservation provenance"));
        try {
            GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current=inputs.current();
            GeneratedCandidateRegistration registration=current.registry().registrations().get(token.candidateId());
            String stale=staleReason(token,registration,current,inputs.runtimeBindingIdentity());
            if (!stale.isEmpty()) return discard(inputs,token,stale);
            CandidateCatalogEntry entry=current.catalog().find(registration.candidate().candidateId()).orElse(null);
            if (entry==null) return discard(inputs,token,"CATALOG_DEFINITION_MISSING");
            // Both the spec and the catalog entry must be live-runtime capable. Anything else
            // needs a restart and is never armed in place.
            if (!hotRuntimeCompatible(registration,entry)) return rejectRestartRequired(inputs,token);
            // A registry holding only this candidate's executor, bound through the spec's
            // implementation key, so the source evaluates against exactly that binding.
            CandidateExecutorRegistry executors=new CandidateExecutorRegistry(List.of(CandidateExecutorBinding.fromCatalog(entry,registration.strategySpec().binding().implementationKey())));
            GeneratedCandidateExperimentOpportunitySource.Result opportunity=source.evaluate(registration,
                    current.registry(),current.catalog(),current.coherent(),current.current(),executors,current.observedTargetKey(),current.serverSessionId(),current.reloadEpoch(),
                    ()-> {
                // The callback recaptures state during source evaluation. It yields freshness only
                // when the same registration identity is still present, and null when the capture
                // or matching registration is gone.
                GeneratedCandidateAutonomousOpportunityOrchestrator.Capture fresh=inputs.recapture().get();
                if (fresh==null) return null;
                GeneratedCandidateRegistration exact=fresh.registry().registrations().get(token.candidateId());
                return exact!=null&&exact.registrationIdentity().equals(token.registrationIdentity())?GeneratedCandidateExperimentOpportunitySource.freshness(exact,fresh.registry(),fresh.coherent(),fresh.current(),fresh.serverSessionId(),fresh.reloadEpoch()):null;
            });
            // The opportunity must still be a first observable trial with the same opportunity and
            // evidence-gap identities that were reserved.
            if (opportunity.status()!=GeneratedCandidateExperimentOpportunitySource.Status.FIRST_OBSERVABLE_TRIAL
                    || !token.opportunityIdentity().equals(opportunity.opportunityIdentity())
                    || !token.evidenceGapIdentity().equals(opportunity.evidenceGapIdentity()))
                return discard(inputs,token,"OPPORTUNITY_OR_EVIDENCE_CHANGED");
            ExperimentSelection selection=opportunity.select(current.current());
            if (selection.status()!=ExperimentSelection.Status.PROPOSE_EXPERIMENT
                    || !token.selectionIdentity().equals(selection.canonicalIdentity()))
                return discard(inputs,token,"SELECTION_CHANGED");
            // Rebuilt from the current selection and signals. A different request identity means
            // the admission decision no longer applies to this reservation.
            AutonomousExperimentAdmissionRequest request=AutonomousExperimentAdmissionRequest.from(selection,opportunity.signals(),current.serverSessionId(),current.reloadEpoch());
            if (!token.admissionRequestIdentity().equals(request.requestIdentity()))
                return discard(inputs,token,"ADMISSION_REQUEST_CHANGED");
            ManualExperimentAdmissionPolicy.LeaseSeed seed=inputs.seedRevalidator().revalidate(opportunity,selection,request,current.current());
            // The revalidated seed must match the request's candidate, the current coherent
            // sources and the current context identity.
            if (seed==null || !seed.candidateId().equals(request.candidateId())
                    || !seed.coherentSourceIdentity().equals(ModernDecisionEvidence.coherentSourceIdentity(current.coherent().sources()))
                    || !seed.currentContextIdentity().equals(current.current().canonicalIdentity()))
                return discard(inputs,token,"ADMISSION_SEED_REVALIDATION_FAILED");
            // Taken only after every preflight check passes. It is held after a successful arm and
            // released on the failure paths below.
            OptimizationCoordinationRuntimeGate.Result coordination = OptimizationCoordinationRuntimeGate.global()
                    .acquire(registration, current.current(), opportunity.opportunityIdentity(),
                            current.serverSessionId(), current.reloadEpoch());
            if (!coordination.granted()) {
                // The gate was not granted, so nothing is released; the reservation is cancelled
                // and cleared.
                inputs.cancelReservation().run(); reservation=null; cancellations++;
                // The reason is PEER_ followed by the gate status name, plus a colon and the
                // conflicting peer id when that id is not blank.
                return remember(result(Status.CANCELLED,token,"COORDINATION_BLOCKED","NOT_ARMED",false,
                        "PEER_"+coordination.status().name()+(coordination.conflictingPeerId().isBlank()?"":":"+coordination.conflictingPeerId())));
            }
            // These counters count only evaluations that cleared every check and the gate.
            preflightPasses++; armAttempts++;
            ExperimentCoordinator.AutonomousArmResult arm=inputs.armSink().arm(new ExperimentCoordinator.AutonomousArmRequest(request.requestIdentity(),request.candidateId(),token.leaseIdentity(),seed,current.serverSessionId(),current.reloadEpoch(),request.coherentSourceIdentity(),request.currentContextIdentity()));
            // Success keeps both the gate and the reservation, and armed is true so the provenance
            // can be handed to execution.
            if (arm.status()==ExperimentCoordinator.AutonomousArmStatus.ARMED_NOT_STARTED) { armed++; return remember(result(Status.ARMED_NOT_STARTED,token,"PASS",arm.status().name(),true,"")); }
            // A repeated arm is still reported as armed but counted separately.
            if (arm.status()==ExperimentCoordinator.AutonomousArmStatus.ALREADY_ARMED) { duplicateArms++; return remember(result(Status.ALREADY_ARMED,token,"PASS",arm.status().name(),true,"")); }
            // EXPIRED keeps its own status, and every other arm status becomes CANCELLED.
            Status status=arm.status()==ExperimentCoordinator.AutonomousArmStatus.EXPIRED?Status.EXPIRED:Status.CANCELLED;
            // A failed arm releases the gate and drops the reservation; the sink's detail text
            // becomes the reason.
            OptimizationCoordinationRuntimeGate.global().release(token.candidateId()); reservation=null; cancellations++;
            return remember(result(status,token,"FAILED",arm.status().name(),false,arm.detail()));
        } catch (Throwable failure) {
            OptimizationCoordinationRuntimeGate.global().release(token.candidateId());
            inputs.cancelReservation().run(); reservation=null;
            cancellations++;
            return remember(result(Status.FAILED,token,"EXCEPTION","",false,failure.getClass().getSimpleName()));
        }
    }
    /**
     * Reports the counters and the last Result with the lease hashed. experimentStarted and
     * physicalApplied are fixed at false. hasReservationProvenance reports whether a reservation
     * is still held.
     */
    public synchronized Snapshot snapshot() { return new Snapshot(reservationObservations,invocations,
            preflightPasses,armAttempts,armed,staleDiscards,duplicateArms,cancellations,last.candidateId(),
            last.admissionRequestIdentity(),hashForDiagnostics(last.leaseIdentity()),last.preflightStatus(),
            last.armResult(),last.armed(),false,false,last.staleReason()); }    public synchronized boolean hasReservationProvenance() { return reservation != null; }
    /**
     * Returns provenance only while the last Result is armed, which follows ARMED_NOT_STARTED or
     * ALREADY_ARMED; otherwise it returns null.
     */
    synchronized ReservationProvenance armedProvenanceForExecution() { return last.armed() ? reservation : null; }
    /**
     * Counts both a stale discard and a cancellation. It releases the gate even on checks that run
     * before acquire, then cancels and clears the reservation.
     */
    private Result discard(Inputs inputs,ReservationProvenance token,String reason) { staleDiscards++;cancellations++;OptimizationCoordinationRuntimeGate.global().release(token.candidateId());inputs.cancelReservation().run();reservation=null;return remember(result(Status.STALE_DISCARDED,token,"STALE","",false,reason)); }
    /**
     * Counts only a cancellation, not a stale discard. hotRuntimeCompatible requires LIVE_RUNTIME
     * on both the spec's runtime capability and the catalog lifecycle type.
     */
    private Result rejectRestartRequired(Inputs inputs,ReservationProvenance token) { cancellations++;OptimizationCoordinationRuntimeGate.global().release(token.candidateId());inputs.cancelReservation().run();reservation=null;return remember(result(Status.RESTART_REQUIRED_NOT_HOT_ARMED,token,"BLOCKED","NOT_ARMED",false,"RESTART_REQUIRED_OR_LIFECYCLE_MISMATCH")); }    private static boolean hotRuntimeCompatible(GeneratedCandidateRegistration registration,CandidateCatalogEntry entry) { return registration.strategySpec().safety().runtimeCapability()==StrategySpec.RuntimeCapability.LIVE_RUNTIME && entry.capability().lifecycleType()==ExecutionCapability.LifecycleType.LIVE_RUNTIME; }
    /**
     * Returns the first failing check in a fixed order, or an empty string when all match.
     * Readiness and registry checks come before the null-registration check, so a missing
     * registration is reported only when the registry itself is ready and unchanged.
     */
    private static String staleReason(ReservationProvenance token,GeneratedCandidateRegistration current,GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture,String runtimeBindingIdentity) {
        if (!capture.ready()) return "RUNTIME_INPUT_NOT_READY";
        if (capture.registry().health().status()!=GeneratedCandidateRegistry.Status.READY) return "REGISTRY_NOT_READY";
        if (!token.registryChainHead().equals(capture.registry().health().chainHead())) return "REGISTRY_CHAIN_CHANGED";
        if (current==null) return "REGISTRATION_MISSING";
        if (!token.registrationIdentity().equals(current.registrationIdentity())) return "REGISTRATION_CHANGED";
        if (!token.strategySpecIdentity().equals(current.strategySpec().identity().value())) return "STRATEGY_SPEC_CHANGED";
        if (!token.semanticFingerprint().equals(GeneratedCandidateSemanticFingerprint.of(current.strategySpec()))) return "SEMANTIC_FINGERPRINT_CHANGED";
        // The spec is revalidated on every evaluation, not trusted from reservation time.
        StrategySpecValidator.Result validation=new StrategySpecValidator().validate(current.strategySpec());
        if (!validation.valid()) return "STRATEGY_SAFETY_OR_ROLLBACK_INVALID";
        if (current.strategySpec().binding().state()!=StrategySpec.BindingState.BOUND) return "BINDING_NOT_BOUND";
        GeneratedCandidateExperimentOpportunitySource.Freshness freshness=GeneratedCandidateExperimentOpportunitySource.freshness(current,capture.registry(),capture.coherent(),capture.current(),capture.serverSessionId(),capture.reloadEpoch());
        if (!token.executorBindingIdentity().equals(freshness.bindingIdentity())) return "EXECUTOR_BINDING_CHANGED";
        if (!token.coherentSourceIdentity().equals(ModernDecisionEvidence.coherentSourceIdentity(capture.coherent().sources()))) return "COHERENT_SOURCE_CHANGED";
        if (!token.currentContextIdentity().equals(capture.current().canonicalIdentity())) return "CONTEXT_CHANGED";
        // Numeric identities are compared by value. A new session or reload epoch invalidates the
        // reservation even when every text identity still matches.
        if (token.serverSessionId()!=capture.serverSessionId()) return "SESSION_CHANGED";
        if (token.reloadEpoch()!=capture.reloadEpoch()) return "RELOAD_CHANGED";
        if (!token.runtimeBindingIdentity().equals(runtimeBindingIdentity)) return "RUNTIME_BINDING_CHANGED";
        return "";
    }
    /**
     * remember stores the Result that snapshot reports. result copies identities from the
     * provenance, or blanks when it is null, and always passes false for started and applied, so
     * the Result check never fires from here. hashForDiagnostics maps a null or blank lease to an
     * empty string.
     */
    private Result remember(Result result){last=result;return result;} private static Result result(Status status,ReservationProvenance value,String preflight,String armResult,boolean armed,String stale){return new Result(status,value==null?"":value.candidateId(),value==null?"":value.admissionRequestIdentity(),value==null?"":value.leaseIdentity(),preflight,armResult,armed,false,false,stale);}    private static String hashForDiagnostics(String leaseIdentity) { return leaseIdentity == null || leaseIdentity.isBlank() ? "" : "sha256:" + ContractValues.sha256(leaseIdentity); }
    /**
     * required delegates to ContractValues.requireText; text turns null into an empty string.
     */
    private static String required(String value,String name){return ContractValues.requireText(value,name);} private static String text(String value){return value==null?"":value;}
}
