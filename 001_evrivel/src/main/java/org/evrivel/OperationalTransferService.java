/*
 * Moves ownership of the FBB_VARINT_VECTOR mechanism between a LEGACY and a MODERN owner, and
 * records each step in a transfer journal next to each change to the ownership boundary. activate
 * checks the intent and fresh facts, holds the legacy lane, takes a peer lease and journals
 * PREPARED through SUSTAINED. handback unwinds this from REVOKING through COMPLETE, then releases
 * the lease. recoverAtStartup uses the journal and an ownership snapshot either to rebuild a
 * controller or to finish a handback. Every public method is synchronized on the instance and
 * shares the single live controller reference.
 */
package org.evrivel;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.evrivel.experiment.OptimizationCoordinationProtocol;
import org.evrivel.experiment.OptimizationCoordinationRuntimeGate;

public final class OperationalTransferService {
    /**
     * Built only by currentSustainedState; it pairs the controller's provenance with the vector
     * the inspector read at query time.
     */
    public record CurrentSustainedState(SustainedRuntimeController.ProvenanceView controller, PhysicalVectorSpec observedVector) {}

    /**
     * The identity is a hash of availability, provenance and transition only, so two results that
     * differ only in detail share an identity.
     */
    public record RollbackAddressability(boolean addressable, String provenanceIdentity, String transitionId, String identity, String detail) {}

    /**
     * The identity also covers the baseline id, but again leaves out the detail text.
     */
    public record RecoveryReadiness(boolean addressable, String provenanceIdentity, String transitionId, String baselineIdentity, String identity, String detail) {}

    public enum Status { ACTIVATED, HANDED_BACK, RECOVERED, REJECTED, FAILED_SAFE }

    public record Result(Status status, String detail, String transitionId) {
        /**
         * Only ACTIVATED, HANDED_BACK and RECOVERED count as success; REJECTED and FAILED_SAFE do
         * not.
         */
        public boolean succeeded() {
            return status == Status.ACTIVATED || status == Status.HANDED_BACK || status == Status.RECOVERED;
        }
    }

    public record FreshFacts(boolean trusted, boolean compatible, boolean experimentIdle, boolean controllerAbsent,
            String environmentIdentity, long serverSessionId, long reloadEpoch,
            FbbProductionSemanticVerifier.VerificationResult semantics) {
        /**
         * A null environment becomes "", so the equals call in allowed(decision, facts) and the
         * lease request always get a non-null identity.
         */
        public FreshFacts { environmentIdentity = environmentIdentity == null ? "" : environmentIdentity; }
        /**
         * Every flag must be true and semantic verification must have returned PASS; missing
         * semantics count as not allowed.
         */
        boolean allowed() {
            return trusted && compatible && experimentIdle && controllerAbsent && semantics != null &&
                    semantics.verdict() == FbbProductionSemanticVerifier.Verdict.PASS;
        }
    }

    /**
     * Looked up by the decision's intent id during activation and by the owner's bound intent id
     * during recovery and readiness checks.
     */
    @FunctionalInterface public interface IntentLookup { Optional<SustainedActivationIntent> find(String intentId); }
    @FunctionalInterface public interface FactsProvider { FreshFacts current(OperationalActivationDecision decision, SustainedActivationIntent intent); }
    /**
     * Called by activate and recoverAtStartup; the controller it returns becomes the shared
     * controller reference.
     */
    @FunctionalInterface public interface ControllerFactory { SustainedRuntimeController create(SustainedActivationIntent intent, SustainedOwnerBinding binding, SustainedRollbackBaseline baseline); }
    /**
     * Reads the current physical vector; activate rejects a null result, and recovery falls back
     * to the journaled baseline.
     */
    @FunctionalInterface public interface BaselineInspector { PhysicalVectorSpec inspect(); }

    private final OperationalOwnershipBoundary boundary;
    private final LegacyInterventionLane lane;
    private final OperationalTransferJournal journal;
    private final IntentLookup intents;
    private final FactsProvider facts;
    private final ControllerFactory controllers;
    private final BaselineInspector physical;
    /**
     * globalNeutral gates lane acquisition for activation; handbackReady gates lane acquisition
     * for handback and the rollback addressability report.
     */
    private final BooleanSupplier globalNeutral;
    private final BooleanSupplier handbackReady;
    /**
     * Run after LEGACY is fenced and before legacy writes are re-enabled, both in handback and in
     * LEGACY startup recovery.
     */
    private final Runnable cacheInvalidation;
    private final LongSupplier epochMillis;
    /**
     * Holds the one live controller. activate sets it before applying, so a failed apply still
     * leaves a controller for handback. It is cleared after a complete handback and after LEGACY
     * recovery.
     */
    private final AtomicReference<SustainedRuntimeController> controller = new AtomicReference<>();
    /**
     * Holds the latest failure text; diagnostics reports it, and it is never reset on success.
     */
    private volatile String lastFailure = "";

    public OperationalTransferService(OperationalOwnershipBoundary boundary, LegacyInterventionLane lane,
                                      OperationalTransferJournal journal, IntentLookup intents, FactsProvider facts,
                                      ControllerFactory controllers, BaselineInspector physical,
                                      BooleanSupplier globalNeutral,
                                      BooleanSupplier handbackReady,
                                      Runnable cacheInvalidation, LongSupplier epochMillis) {
        // Every collaborator is required, so a missing one fails at construction rather than
        // partway through a transfer.
        this.boundary = Objects.requireNonNull(boundary); this.lane = Objects.requireNonNull(lane);
        this.journal = Objects.requireNonNull(journal); this.intents = Objects.requireNonNull(intents);
        this.facts = Objects.requireNonNull(facts); this.controllers = Objects.requireNonNull(controllers);
        this.physical = Objects.requireNonNull(physical); this.globalNeutral = Objects.requireNonNull(globalNeutral);
        this.handbackReady = Objects.requireNonNull(handbackReady); this.cacheInvalidation = Objects.requireNonNull(cacheInvalidation);
        this.epochMillis = Objects.requireNonNull(epochMillis);
    }

    /**
     * Returns REJECTED for any failed check before the first journal write, and FAILED_SAFE once
     * the transfer has started. Any Throwable thrown inside becomes FAILED_SAFE with the
     * exception's class name and message.
     */
    public synchronized Result activate(OperationalActivationDecision decision) {
        if (decision == null) return rejected("activation decision required", "");
        String transition = decision.transitionId();
        String peerLeaseKey = "";
        try {
            // An entry in any state other than COMPLETE blocks activation until handback or
            // restart recovery finishes it; an empty journal passes.
            if (journal.recover().entry().filter(e -> e.state() != OperationalTransferJournal.State.COMPLETE).isPresent())
                return rejected("unresolved transition", transition);
            SustainedActivationIntent intent = intents.find(decision.intentId()).orElse(null);
            if (intent == null || !exact(decision, intent)) return rejected("exact sustained intent unavailable", transition);
            // Facts are checked once before waiting for the lane and again at 88 after the lane is
            // held, since they may change in between.
            FreshFacts first = facts.current(decision, intent);
            if (!allowed(decision, first)) return rejected("fresh preconditions rejected", transition);
            LegacyInterventionLane.AcquireResult acquired = lane.tryAcquireIfNeutral(transition, globalNeutral);
            if (!acquired.acquired()) return rejected("P1 legacy runtime not quiescent", transition);
            try {
                FreshFacts second = facts.current(decision, intent);
                if (!allowed(decision, second)) return rejected("in-lane revalidation rejected", transition);
                // The baseline is read before ownership changes and stored in the PREPARED entry,
                // so restart recovery can rebuild the rollback baseline from the journal alone.
                PhysicalVectorSpec baselineVector = physical.inspect();
                if (baselineVector == null) return rejected("rollback baseline unavailable", transition);
                // The lease key is derived from the intent id; handback releases the same key,
                // derived from the binding's intent id.
                peerLeaseKey = OptimizationCoordinationRuntimeGate.sustainedLeaseKey(intent.intentId());
                var coordination = acquireSustainedPeerLease(peerLeaseKey, intent, second);
                if (!coordination.granted()) return rejected("peer coordination " + coordination.status()
                        + ":" + coordination.detail(), transition);
                // Writing PREPARED first means a crash after this point leaves a non-COMPLETE
                // entry, which blocks new activations and drives startup recovery.
                OperationalTransferJournal.Entry entry = new OperationalTransferJournal.Entry(
                        1L, OperationalTransferJournal.State.PREPARED, decision, baselineVector, false, "", now());
                journal.write(entry);
                // The owner is committed as MODERN before the controller exists; OWNER_COMMITTED
                // records that before the baseline and controller are built.
                SustainedOwnerBinding binding = boundary.commitModern(decision, intent);
                entry = entry.next(OperationalTransferJournal.State.OWNER_COMMITTED, false, "", now());
                journal.write(entry);
                SustainedRollbackBaseline baseline = SustainedRollbackBaseline.capture(binding, baselineVector);
                SustainedRuntimeController next = controllers.create(intent, binding, baseline);
                // The controller is published before activate() runs, so the failure branch and a
                // later handback can both reach it.
                controller.set(next);
                // The boolean passed to next() becomes true from APPLYING onward, and handback
                // sets it back to false from HANDBACK_VERIFIED.
                entry = entry.next(OperationalTransferJournal.State.APPLYING, true, "", now());
                journal.write(entry);
                SustainedRuntimeController.OperationResult activated = next.activate();
                // Success needs both a COMPLETED operation and a controller that ended in
                // SUSTAINED; either one alone is treated as failure.
                if (activated.status() != SustainedRuntimeController.OperationStatus.COMPLETED ||
                        next.state() != SustainedRuntimeController.State.SUSTAINED) {
                    // On failure the entry moves to FAILED_SAFE, and the controller is marked
                    // revoking against the vector observed now. MODERN ownership and the journal
                    // entry stay in place for handback or restart recovery to unwind.
                    entry = entry.next(OperationalTransferJournal.State.FAILED_SAFE, true, "initial apply/controller failed", now());
                    journal.write(entry);
                    next.markReconstructedRevoking(physical.inspect(),
                            SustainedRuntimeController.RevocationReason.STARTUP_RECONSTRUCTION_FAILURE);
                    lastFailure = "initial apply/controller failed"; return failed(lastFailure, transition);
                }
                // VERIFIED and SUSTAINED are written back to back, with nothing between them.
                entry = entry.next(OperationalTransferJournal.State.VERIFIED, true, "", now());
                journal.write(entry); entry = entry.next(OperationalTransferJournal.State.SUSTAINED, true, "", now());
                journal.write(entry); return new Result(Status.ACTIVATED, "exact MODERN vector sustained with peer lease", transition);
            } finally { lane.release(acquired.token()); }
        } catch (Throwable failure) { lastFailure = failure.getClass().getSimpleName() + ":" + failure.getMessage(); return failed(lastFailure, transition); }
    }

    /**
     * Acts on the latest journal entry whatever its state, including FAILED_SAFE. If the
     * controller is missing, the call fails after REVOKING has been written.
     */
    public synchronized Result handback(String reason) {
        OperationalTransferJournal.Recovery recovered = journal.recover();
        OperationalTransferJournal.Entry entry = recovered.entry().orElse(null);
        if (entry == null) return rejected("no transfer to revoke", "");
        SustainedOwnerBinding binding = boundary.sustainedOwnerBinding(OperationalOwnershipBoundary.Mechanism.FBB_VARINT_VECTOR).orElse(null);
        if (binding == null) return rejected("MODERN binding unavailable", entry.decision().transitionId());
        LegacyInterventionLane.AcquireResult acquired = lane.tryAcquireForHandback(binding.transitionId(), handbackReady);
        if (!acquired.acquired()) return rejected("handback readiness rejected", binding.transitionId());
        try {
            // REVOKING and its reason are journaled before the controller is touched, so an
            // interruption from here on leaves a non-COMPLETE entry.
            entry = entry.next(OperationalTransferJournal.State.REVOKING, true, reason, now()); journal.write(entry);
            SustainedRuntimeController active = controller.get();
            if (active == null) return failed("controller unavailable; recovery required", binding.transitionId());
            // Revocation is only requested for a SUSTAINED controller; one already marked revoking
            // by a failed activation or recovery goes straight to rollback.
            if (active.state() == SustainedRuntimeController.State.SUSTAINED)
                active.requestRevocation(SustainedRuntimeController.RevocationReason.MANUAL);
            entry = entry.next(OperationalTransferJournal.State.ROLLBACK_STARTED, true, "", now()); journal.write(entry);
            SustainedRuntimeController.OperationResult rolled = active.rollbackForHandoff(true);
            // NO_CHANGE is accepted as well as COMPLETED. Any other status leaves the journal at
            // ROLLBACK_STARTED with MODERN ownership kept.
            if (rolled.status() != SustainedRuntimeController.OperationStatus.COMPLETED &&
                    rolled.status() != SustainedRuntimeController.OperationStatus.NO_CHANGE)
                return failed("exact rollback failed; MODERN retained", binding.transitionId());
            entry = entry.next(OperationalTransferJournal.State.HANDBACK_VERIFIED, false, "", now()); journal.write(entry);
            // The fenced LEGACY generation returned here is the one passed later to enableLegacy.
            // Startup recovery treats LEGACY without enabled writes as this fenced state.
            long legacyGeneration = boundary.commitLegacyFenced(binding, binding.transitionId());
            entry = entry.next(OperationalTransferJournal.State.LEGACY_FENCED, false, "", now()); journal.write(entry);
            // The cache is reconciled while LEGACY is still fenced, so legacy writes resume only
            // after the invalidation has run.
            cacheInvalidation.run();
            entry = entry.next(OperationalTransferJournal.State.CACHE_RECONCILED, false, "", now()); journal.write(entry);
            boundary.enableLegacy(legacyGeneration, binding.transitionId());
            entry = entry.next(OperationalTransferJournal.State.COMPLETE, false, "", now()); journal.write(entry);
            // The peer lease is released only after COMPLETE is journaled, and the controller
            // reference is cleared after that.
            OptimizationCoordinationRuntimeGate.global().releaseDeclared(
                    OptimizationCoordinationRuntimeGate.sustainedLeaseKey(binding.intentId()));
            controller.set(null);
            return new Result(Status.HANDED_BACK, "exact LEGACY handback complete", binding.transitionId());
        } catch (Throwable failure) { lastFailure = failure.getClass().getSimpleName() + ":" + failure.getMessage(); return failed(lastFailure, binding.transitionId()); }
        finally { lane.release(acquired.token()); }
    }

    /**
     * The request must match the current MODERN binding's transition id, intent id and activation
     * generation; otherwise it is rejected as stale and nothing changes.
     */
    public synchronized Result requestRevocation(OperationalRevocationRequest request) {
        if (request == null) return rejected("revocation request required", "");
        SustainedOwnerBinding binding = boundary.sustainedOwnerBinding(OperationalOwnershipBoundary.Mechanism.FBB_VARINT_VECTOR).orElse(null);
        if (binding == null || !binding.transitionId().equals(request.transitionId()) ||
                !binding.intentId().equals(request.intentId()) ||
                binding.activationGeneration() != request.activationGeneration())
            return rejected("stale revocation request", request.transitionId());
        // The request's reason is prefixed and stored as the REVOKING entry's reason.
        return handback("lifecycle:" + request.reason());
    }

    public synchronized Result recoverAtStartup() {
        // Once a controller is held, recovery returns RECOVERED without reading the journal, so
        // repeat calls have no effect.
        if (controller.get() != null) return new Result(Status.RECOVERED, "controller already reconstructed", "");
        OperationalTransferJournal.Recovery recovered = journal.recover();
        OperationalOwnershipBoundary.Snapshot owner = boundary.snapshot();
        if (recovered.integrity() != OperationalTransferJournal.Integrity.VALID) {
            // Without a valid transfer journal, a fenced LEGACY or a MODERN owner stays failed safe.
            if (owner.owner() == OperationalOwnershipBoundary.Owner.LEGACY && !owner.writesEnabled()) {
                return failed("fenced LEGACY with unavailable transfer journal",
                        owner.boundTransitionId());
            }
            if (owner.owner() == OperationalOwnershipBoundary.Owner.MODERN)
                return failed("MODERN authority with unavailable transfer journal",
                        owner.boundTransitionId());
            // With no valid journal, any remaining owner state, such as LEGACY with writes
            // enabled, is reported as having no active transfer.
            return new Result(Status.RECOVERED, "no active transfer", "");
        }
        OperationalTransferJournal.Entry entry = recovered.entry().orElseThrow();
        try {
            // A LEGACY owner means a handback was under way. This branch finishes it by
            // reconciling the cache and enabling writes if still fenced, then marks the journal
            // COMPLETE.
            if (owner.owner() == OperationalOwnershipBoundary.Owner.LEGACY) {
                // Ownership-record integrity other than VALID or ABSENT stays fenced and is never
                // enabled here.
                if (owner.integrity() != OperationalOwnershipStore.Integrity.VALID &&
                        owner.integrity() != OperationalOwnershipStore.Integrity.ABSENT)
                    return failed("ambiguous ownership record remains fenced", owner.boundTransitionId());
                if (!owner.writesEnabled()) {
                    cacheInvalidation.run();
                    // entry is reassigned, so the COMPLETE check below sees CACHE_RECONCILED
                    // rather than the older recovered state.
                    journal.write(entry = entry.next(OperationalTransferJournal.State.CACHE_RECONCILED, false, "restart", now()));
                    boundary.enableLegacy(owner.generation(), owner.boundTransitionId());
                }
                if (entry.state() != OperationalTransferJournal.State.COMPLETE)
                    journal.write(entry.next(OperationalTransferJournal.State.COMPLETE, false, "restart complete", now()));
                controller.set(null); return new Result(Status.RECOVERED, "LEGACY recovery complete", entry.decision().transitionId());
            }
            // For a non-LEGACY owner, the controller is rebuilt from the owner's bound intent and
            // the baseline vector journaled during activation.
            SustainedActivationIntent intent = intents.find(owner.boundIntentId()).orElse(null);
            SustainedOwnerBinding binding = boundary.sustainedOwnerBinding(OperationalOwnershipBoundary.Mechanism.FBB_VARINT_VECTOR).orElse(null);
            if (intent == null || binding == null || !binding.exactlyBinds(intent))
                return failed("MODERN intent/binding unavailable", owner.boundTransitionId());
            SustainedRollbackBaseline baseline = SustainedRollbackBaseline.capture(binding, entry.baseline());
            SustainedRuntimeController next = controllers.create(intent, binding, baseline);
            PhysicalVectorSpec observed = physical.inspect(); FreshFacts current = facts.current(entry.decision(), intent);
            // A SUSTAINED entry whose facts lack a server session (id 0) is deferred. The new
            // controller is not stored, so the next call repeats recovery.
            if (entry.state() == OperationalTransferJournal.State.SUSTAINED &&
                    (current == null || current.semantics() == null || current.semantics().serverSessionId() == 0L))
                return new Result(Status.RECOVERED, "MODERN reconstruction deferred until runtime binding", binding.transitionId());
            // Only a SUSTAINED entry with facts passing FreshFacts.allowed() tries reactivation.
            // The journaled decision's session and epoch are not compared with the current facts.
            if (entry.state() == OperationalTransferJournal.State.SUSTAINED && current != null && current.allowed()) {
                String peerLeaseKey = OptimizationCoordinationRuntimeGate.sustainedLeaseKey(intent.intentId());
                var coordination = acquireSustainedPeerLease(peerLeaseKey, intent, current);
                if (coordination.granted()) {
                    controller.set(next); var activation = next.activate();
                    if (activation.status() == SustainedRuntimeController.OperationStatus.COMPLETED && next.state() == SustainedRuntimeController.State.SUSTAINED)
                        return new Result(Status.RECOVERED, "MODERN sustained reconstructed with peer lease", binding.transitionId());
                } else lastFailure = "peer coordination unavailable during sustained recovery: " + coordination.status();
            }
            // Reached for a non-SUSTAINED entry, disallowed facts, a refused lease or a failed
            // activation. The controller is marked revoking against the observed vector, or the
            // journaled baseline if inspection returned null, and handback's result is returned.
            next.markReconstructedRevoking(observed == null ? entry.baseline() : observed, SustainedRuntimeController.RevocationReason.STARTUP_RECONSTRUCTION_FAILURE);
            controller.set(next); return handback("startup recovery handback");
        } catch (Throwable failure) { lastFailure = failure.getClass().getSimpleName() + ":" + failure.getMessage(); return failed(lastFailure, entry.decision().transitionId()); }
    }

    /**
     * The report reads the ownership snapshot, the journal and the controller without changing
     * them. With no journal entry it reports "NONE" and empty identities.
     */
    public synchronized JsonObject diagnostics() {
        JsonObject j = new JsonObject(); OperationalOwnershipBoundary.Snapshot s = boundary.snapshot();
        j.addProperty("owner", s.owner().name()); j.addProperty("ownerGeneration", s.generation());
        j.addProperty("transitionId", s.boundTransitionId()); j.addProperty("boundIntentId", s.boundIntentId());
        j.addProperty("activationGeneration", s.boundActivationGeneration());
        OperationalTransferJournal.Entry e = journal.recover().entry().orElse(null);
        j.addProperty("transitionState", e == null ? "NONE" : e.state().name());
        j.addProperty("activationDecisionIdentity", e == null ? "" : e.decision().decisionIdentity());
        j.addProperty("baselineIdentity", e == null ? "" : e.baseline().vectorIdentity());
        j.addProperty("semanticEvidenceIdentity", e == null ? "" : e.decision().semanticEvidenceIdentity());
        SustainedRuntimeController c = controller.get(); j.addProperty("controllerState", c == null ? "NONE" : c.state().name());
        j.addProperty("lastFailure", lastFailure); return j;
    }

    /**
     * Empty unless a controller exists, the owner is MODERN, and the stored binding equals the
     * controller's binding. It is also empty if physical inspection returns null or throws.
     */
    public synchronized Optional<CurrentSustainedState> currentSustainedState() {
        SustainedRuntimeController active = controller.get(); OperationalOwnershipBoundary.Snapshot owner = boundary.snapshot();
        if (active == null || owner.owner() != OperationalOwnershipBoundary.Owner.MODERN) return Optional.empty();
        SustainedRuntimeController.ProvenanceView view = active.provenanceView();
        SustainedOwnerBinding bound = boundary.sustainedOwnerBinding(OperationalOwnershipBoundary.Mechanism.FBB_VARINT_VECTOR).orElse(null);
        if (bound == null || !bound.equals(view.binding())) return Optional.empty();
        PhysicalVectorSpec observed; try { observed = physical.inspect(); } catch (Throwable failure) { return Optional.empty(); }
        return observed == null ? Optional.empty() : Optional.of(new CurrentSustainedState(view, observed));
    }

    /**
     * Reports whether handback could run now; handback itself is never called. It requires a
     * SUSTAINED journal entry and controller, handbackReady true (exceptions count as false) and
     * matching transition ids.
     */
    public synchronized RollbackAddressability currentRollbackAddressability() {
        Optional<CurrentSustainedState> current = currentSustainedState();
        OperationalTransferJournal.Entry entry = journal.recover().entry().orElse(null);
        if (current.isEmpty() || entry == null || entry.state() != OperationalTransferJournal.State.SUSTAINED)
            return address(false, "", "", "current sustained rollback path unavailable");
        SustainedRuntimeController.ProvenanceView view = current.orElseThrow().controller();
        boolean ready; try { ready = handbackReady.getAsBoolean(); } catch (Throwable failure) { ready = false; }
        if (!ready || view.state() != SustainedRuntimeController.State.SUSTAINED || !entry.decision().transitionId().equals(view.binding().transitionId()))
            return address(false, view.intent().provenanceIdentity(), view.binding().transitionId(), "current handback preconditions unavailable");
        return address(true, view.intent().provenanceIdentity(), view.binding().transitionId(), "exact current rollback path addressable; not invoked");
    }

    /**
     * Checks whether the durable owner record, journal entry and stored intent would let
     * recoverAtStartup rebuild the current sustained state exactly. The check never runs recovery.
     */
    public synchronized RecoveryReadiness currentRecoveryReadiness() {
        Optional<CurrentSustainedState> current = currentSustainedState();
        OperationalTransferJournal.Recovery recovered = journal.recover();
        OperationalOwnershipBoundary.Snapshot owner = boundary.snapshot();
        if (current.isEmpty() || recovered.integrity() != OperationalTransferJournal.Integrity.VALID || recovered.entry().isEmpty() ||
                owner.owner() != OperationalOwnershipBoundary.Owner.MODERN || owner.integrity() != OperationalOwnershipStore.Integrity.VALID || !owner.writesEnabled())
            return recovery(false, "", "", "", "current durable recovery inputs unavailable");
        OperationalTransferJournal.Entry entry = recovered.entry().orElseThrow();
        CurrentSustainedState state = current.orElseThrow();
        SustainedRuntimeController.ProvenanceView view = state.controller();
        if (view == null || view.intent() == null || view.binding() == null || view.baseline() == null ||
                view.state() != SustainedRuntimeController.State.SUSTAINED)
            return recovery(false, "", "", "", "current sustained recovery provenance unavailable");
        // A lookup that throws is treated the same as an intent that is missing.
        SustainedActivationIntent durable; try { durable = intents.find(owner.boundIntentId()).orElse(null); }
        catch (Throwable failure) { durable = null; }
        if (durable == null || durable.provenanceStatus() != SustainedActivationIntent.ProvenanceStatus.EXACT_BOUND ||
                durable.provenanceIdentity().isBlank())
            return recovery(false, view.intent().provenanceIdentity(), view.binding().transitionId(),
                    view.baseline().baselineId(), "durable exact sustained intent unavailable");
        SustainedOwnerBinding binding = view.binding(); SustainedRollbackBaseline baseline = view.baseline(); SustainedActivationIntent intent = view.intent();
        // The in-memory view, the durable intent, the journal entry and the owner snapshot must
        // all agree. For example, a binding with owner generation 5 against a snapshot at
        // generation 6 makes exact false and reports drift.
        boolean exact = entry.state() == OperationalTransferJournal.State.SUSTAINED &&
                intent.intentId().equals(durable.intentId()) && intent.provenanceIdentity().equals(durable.provenanceIdentity()) &&
                binding.exactlyBinds(durable) && binding.equals(baseline.binding()) && baseline.vector().equals(entry.baseline()) &&
                state.observedVector().equals(durable.vector()) && entry.decision().intentId().equals(durable.intentId()) &&
                entry.decision().transitionId().equals(binding.transitionId()) && entry.decision().vectorIdentity().equals(durable.vectorIdentity()) &&
                entry.decision().activationGeneration() == binding.activationGeneration() &&
                entry.decision().targetOwnerGeneration() == binding.ownerGeneration() && owner.generation() == binding.ownerGeneration() &&
                owner.boundIntentId().equals(binding.intentId()) && owner.boundActivationGeneration() == binding.activationGeneration() &&
                owner.boundVectorIdentity().equals(binding.vectorIdentity()) && owner.boundTransitionId().equals(binding.transitionId());
        if (!exact)
            return recovery(false, intent.provenanceIdentity(), binding.transitionId(), baseline.baselineId(), "durable owner, transfer journal, baseline or intent drift");
        return recovery(true, intent.provenanceIdentity(), binding.transitionId(), baseline.baselineId(), "exact durable restart recovery inputs addressable; recovery not invoked");
    }

    private static RecoveryReadiness recovery(boolean available, String provenance, String transition, String baseline, String detail) {
        // The fields are joined with "|" behind a fixed prefix before hashing, so the same inputs
        // always yield the same identity.
        String identity = "sha256:" + PhysicalVectorSpec.sha256("recovery-readiness-addressability-v1|" + available
                + "|" + provenance + "|" + transition + "|" + baseline);
        return new RecoveryReadiness(available, provenance, transition, baseline, identity, detail);
    }
    private static RollbackAddressability address(boolean available, String provenance, String transition, String detail) {
        String identity = "sha256:" + PhysicalVectorSpec.sha256("rollback-addressability-v1|" + available + "|"
                + provenance + "|" + transition);
        return new RollbackAddressability(available, provenance, transition, identity, detail);
    }
    /**
     * The lease is exclusive and mutating over the three physical fields, keyed by intent and tied
     * to the facts' environment, evidence, session and reload epoch. In activate, allowed() has
     * already required semantics, so the null check does not fire there.
     */
    private OptimizationCoordinationRuntimeGate.Result acquireSustainedPeerLease(
            String leaseKey, SustainedActivationIntent intent, FreshFacts facts) {
        Objects.requireNonNull(intent, "intent"); Objects.requireNonNull(facts, "facts");
        if (facts.semantics() == null)
            throw new IllegalArgumentException("semantic evidence required for sustained peer lease");
        return OptimizationCoordinationRuntimeGate.global().acquireDeclared(leaseKey,
                "sustained:" + intent.intentId(),
                OptimizationCoordinationProtocol.ProducerKind.ADAPTIVE_OPTIMIZER,
                OptimizationCoordinationProtocol.RuntimeSide.CROSS_SIDE,
                "FBB_VARINT_VECTOR", "fbb-varint",
                Set.of("operational:FBB_VARINT_VECTOR"),
                Set.of("physical:fbbEnabled", "physical:varIntFastPathEnabled", "physical:cap"),
                "FBB_VARINT_VECTOR",
                OptimizationCoordinationProtocol.AccessMode.EXCLUSIVE_MUTATE,
                facts.environmentIdentity(), facts.semantics().evidenceIdentity(),
                facts.serverSessionId(), facts.reloadEpoch());
    }
    /**
     * The decision's target owner generation must be exactly one above its expected generation,
     * and must equal the generation the intent expects. For example, expected 4 gives target 5,
     * and the intent must expect 5.
     */
    private boolean exact(OperationalActivationDecision d, SustainedActivationIntent i) {
        return d.mechanism().equals("FBB_VARINT_VECTOR") && d.intentId().equals(i.intentId()) &&
                d.activationGeneration() == i.activationGeneration() && d.vectorIdentity().equals(i.vectorIdentity()) &&
                d.targetOwnerGeneration() == d.expectedOwnerGeneration() + 1L && i.expectedOwnerGeneration() == d.targetOwnerGeneration();
    }
    /**
     * The facts must pass their own gate, and also match the decision's environment, server
     * session and reload epoch.
     */
    private boolean allowed(OperationalActivationDecision d, FreshFacts f) {
        return f != null && f.allowed() && d.environmentIdentity().equals(f.environmentIdentity()) &&
                d.serverSessionId() == f.serverSessionId() && d.reloadEpoch() == f.reloadEpoch();
    }
    /**
     * A negative clock reading is stored in journal entries as 0.
     */
    private long now() { return Math.max(0L, epochMillis.getAsLong()); }
    /**
     * In activate and handback, REJECTED is only returned before the first journal write of that
     * call.
     */
    private Result rejected(String d, String t) { return new Result(Status.REJECTED, d, t); }
    private Result failed(String d, String t) { return new Result(Status.FAILED_SAFE, d, t); }
}
