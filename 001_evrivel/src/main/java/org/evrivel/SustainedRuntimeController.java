/*
 * Drives one physical vector through activation, periodic read-only verification, revocation and
 * rollback to a bound baseline, writing a journal entry at each state change. activate checks the
 * owner binding, the semantic verifier and the compatibility verifier, then inspects the vector.
 * It writes the intent vector only if the vector differs, and re-inspects before entering
 * SUSTAINED. verify repeats the same checks at a fixed cadence and moves to REVOKING on any
 * mismatch without writing. rollbackForHandoff writes the baseline vector and confirms it before
 * HANDOFF_PENDING. A failed journal write forces FAILED_SAFE, and the package-private mark and
 * inspect methods let a reconstruction path restore state from an observed vector.
 */
package org.evrivel;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * FBB varint vector controller state machine with fixed-rate read-only verification.
 *
 * <p>Verification never writes. An incorrect, missing, mismatched, stale, or physically drifted
 * state revokes control immediately and does not automatically reassert. Physical drift leaves the
 * live vector untouched and enters the explicit revocation path. All physical mutation receipts
 * are counted.
 */
public final class SustainedRuntimeController {
    /** Default read-only verification cadence; verification never reasserts physical state. */
    public static final long DEFAULT_VERIFICATION_INTERVAL_NS = 5_000_000_000L;
    /**
     * Read again on every validation, so owner or binding changes made elsewhere are seen at the
     * next activate, verify or rollback.
     */
    private final OwnerView ownerView;
    private final SustainedActivationIntent intent;
    private final SustainedOwnerBinding binding;
    /**
     * The constructor requires rollbackBaseline to carry the same binding as the controller. Its
     * vector is what rollback writes and what reconstruction compares the observed vector against.
     */
    private final SustainedRollbackBaseline rollbackBaseline; private final SemanticVerifier semanticVerifier; private final CompatibilityVerifier compatibilityVerifier; private final PhysicalAccess physical;
    /**
     * Minimum gap in nanoseconds between non-forced verifications; the constructor rejects zero or
     * negative values.
     */
    private final JournalSink journal; private final long verificationIntervalNs;

    /**
     * Pairs the immutable inputs with the state as read under the lock when provenanceView is
     * called.
     */
    public record ProvenanceView(SustainedActivationIntent intent,SustainedOwnerBinding binding,SustainedRollbackBaseline baseline,State state){}

    /**
     * Normal path: INACTIVE, VALIDATING, optional APPLYING, VERIFYING, SUSTAINED, REVOKING,
     * optional ROLLING_BACK, HANDOFF_PENDING. A failed rollback returns to REVOKING, while a
     * journal failure or a failed activation validation ends in FAILED_SAFE.
     */
    public enum State {
        INACTIVE, VALIDATING, APPLYING, VERIFYING, SUSTAINED, REVOKING, ROLLING_BACK, HANDOFF_PENDING, FAILED_SAFE
    }

    public enum SemanticStatus {
        VERIFIED, FAILED, NOT_VERIFIED
    }

    public enum CompatibilityStatus {
        COMPATIBLE, INCOMPATIBLE, NOT_VERIFIED
    }

    /**
     * Held in lastDrift, written into every journal entry and reported twice in diagnostics.
     */
    public enum Drift {
        NOT_CHECKED, EXACT_MATCH, READ_ONLY_NO_CHANGE, PHYSICAL_DRIFT, OWNER_MISMATCH,
        GENERATION_MISMATCH, SEMANTIC_INVALIDATION, COMPATIBILITY_INVALIDATION, INSPECTION_FAILURE
    }

    /**
     * Stored in lastRevocationReason; values not set by this class can still arrive through
     * requestRevocation or markReconstructedRevoking.
     */
    public enum RevocationReason {
        NONE, MANUAL, PHYSICAL_DRIFT, OWNER_MISMATCH, GENERATION_MISMATCH, SEMANTIC_FAILURE,
        SEMANTIC_NOT_VERIFIED, COMPATIBILITY_FAILURE, COMPATIBILITY_NOT_VERIFIED,
        INTENT_MISSING_OR_CORRUPT, PHYSICAL_VERIFICATION_FAILURE, STARTUP_RECONSTRUCTION_FAILURE, JOURNAL_INVALID, STALE_JOURNAL
    }

    /**
     * REJECTED means a precondition failed before any state change. FAILED_SAFE comes from
     * failed(), whose result state may be REVOKING, FAILED_SAFE or HANDOFF_PENDING depending on
     * the path.
     */
    public enum OperationStatus {
        COMPLETED, NO_CHANGE, REJECTED, FAILED_SAFE
    }

    /** Compatibility identity rechecked on every fresh validation. */
    public record CompatibilitySnapshot(String mechanism, String environmentBindingIdentity,
            String candidateId, String candidateImplementationVersion,
            String catalogDefinitionIdentity, String sustainedExecutorBindingIdentity,
            String vectorIdentity, long ownerGeneration, String intentId,
            long activationGeneration) {
        /**
         * Every text component must be non-null, non-blank and at most 512 characters, and both
         * generations must be at least 1; for example ownerGeneration 0 throws.
         */
        public CompatibilitySnapshot {
            mechanism = require(mechanism, "mechanism");
            environmentBindingIdentity = require(environmentBindingIdentity, "environmentBindingIdentity");
            candidateId = require(candidateId, "candidateId");
            candidateImplementationVersion = require(candidateImplementationVersion, "candidateImplementationVersion");
            catalogDefinitionIdentity = require(catalogDefinitionIdentity, "catalogDefinitionIdentity");
            sustainedExecutorBindingIdentity = require(sustainedExecutorBindingIdentity, "sustainedExecutorBindingIdentity");
            vectorIdentity = require(vectorIdentity, "vectorIdentity");
            intentId = require(intentId, "intentId");
            if (ownerGeneration <= 0 || activationGeneration <= 0) {
                throw new IllegalArgumentException("compatibility generations must be positive");
            }
        }

        /**
         * The mechanism is fixed and only ownerGeneration comes from the binding. Because this is
         * a record, equals in exact compares all ten components.
         */
        public static CompatibilitySnapshot from(SustainedActivationIntent intent, SustainedOwnerBinding binding) {
            Objects.requireNonNull(intent, "intent");
            Objects.requireNonNull(binding, "binding");
            return new CompatibilitySnapshot("FBB_VARINT_VECTOR",
                    intent.environmentBindingIdentity(), intent.candidateId().value(),
                    intent.candidateImplementationVersion(), intent.catalogDefinitionIdentity(),
                    intent.sustainedExecutorBindingIdentity(), intent.vectorIdentity(),
                    binding.ownerGeneration(), intent.intentId(), intent.activationGeneration());
        }

        /**
         * Rejects null, whitespace-only and over-long text; a 512-character value passes and a
         * 513-character value throws IllegalArgumentException naming the field.
         */
        private static String require(String value, String field) {
            if (value == null || value.isBlank() || value.length() > 512) {
                throw new IllegalArgumentException(field + " must be bounded non-blank text");
            }
            return value;
        }
    }

    @FunctionalInterface
    public interface SemanticVerifier {
        SemanticStatus verify(SustainedActivationIntent intent, PhysicalVectorSpec physicalVector);

        /**
         * Returns NOT_VERIFIED for every call, so validateFresh yields SEMANTIC_NOT_VERIFIED and
         * activation ends in FAILED_SAFE.
         */
        static SemanticVerifier unavailableProductionSource() {
            return (intent, physical) -> SemanticStatus.NOT_VERIFIED;
        }

        /**
         * Returns the given verifier unchanged, typed as a SemanticVerifier.
         */
        static SemanticVerifier productionSource(FbbProductionSemanticVerifier verifier) {
            return Objects.requireNonNull(verifier, "verifier");
        }
    }

    @FunctionalInterface
    public interface CompatibilityVerifier {
        CompatibilityStatus verify(CompatibilitySnapshot expected);

        /** Compares the expected snapshot with a separate current compatibility source. */
        static CompatibilityVerifier exact(Supplier<CompatibilitySnapshot> current) {
            Objects.requireNonNull(current, "current");
            // The supplier is called on each verification. A null observed snapshot is not equal,
            // giving INCOMPATIBLE, and any throwable from the supplier gives NOT_VERIFIED.
            return expected -> {
                try {
                    CompatibilitySnapshot observed = current.get();
                    return expected.equals(observed)
                            ? CompatibilityStatus.COMPATIBLE
                            : CompatibilityStatus.INCOMPATIBLE;
                } catch (Throwable verificationFailure) {
                    return CompatibilityStatus.NOT_VERIFIED;
                }
            };
        }
    }

    /**
     * validateOwnerBinding catches any throwable from either method and treats it as
     * OWNER_MISMATCH.
     */
    public interface OwnerView {
        OperationalOwnershipBoundary.Owner owner();

        Optional<SustainedOwnerBinding> binding();
    }

    /**
     * actuate is the write path, called from activate and rollbackForHandoff. inspect is read-only
     * and used for every PRE and POST check.
     */
    public interface PhysicalAccess {
        PhysicalVectorSpec inspect();

        ActuationReceipt actuate(SustainedOwnerBinding binding, PhysicalVectorSpec vector);
    }

    @FunctionalInterface
    public interface JournalSink {
        /**
         * Any Exception from write makes persist move the controller to FAILED_SAFE with
         * JOURNAL_INVALID.
         */
        void write(SustainedControllerJournal.Entry entry) throws IOException;

        /**
         * Discards every entry, so persist always succeeds.
         */
        static JournalSink noOpForTests(){return entry->{};}
    }

    public record OperationResult(OperationStatus status, State state, Drift drift,
                                  RevocationReason revocationReason, ActuationReceipt receipt,
                                  String detail) {

        /**
         * receipt may be null; a null detail becomes an empty string.
         */
        public OperationResult {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(drift, "drift");
            Objects.requireNonNull(revocationReason, "revocationReason");
            detail = detail == null ? "" : detail;
        }
    }

    /**
     * Mutable fields below are changed from synchronized methods of this instance.
     */
    private State state = State.INACTIVE;
    private Drift lastDrift = Drift.NOT_CHECKED;
    private RevocationReason lastRevocationReason = RevocationReason.NONE;
    private PhysicalVectorSpec lastObservedVector;
    private ActuationReceipt lastReceipt;
    private SemanticStatus lastSemanticStatus = SemanticStatus.NOT_VERIFIED;
    private CompatibilityStatus lastCompatibilityStatus = CompatibilityStatus.NOT_VERIFIED;
    /**
     * True when the live vector may hold this controller's write. It is set on any uncertain apply
     * so rollbackForHandoff(false) still writes the baseline, and cleared once the baseline is
     * verified or a reconstruction finds no applied write.
     */
    private boolean physicallyApplied;
    /**
     * Stays false until a verify call inspects successfully, so the first verify is never skipped
     * by cadence.
     */
    private boolean hasVerified;
    private long lastVerificationNs;
    /**
     * Incremented before each journal write attempt, including attempts that fail.
     */
    private long journalRevision;
    private long physicalWriteCount;
    private long verificationCount;
    private long reconstructionCount;
    private long staleGenerationRejectionCount;
    private long initialApplyAttempts;
    private long rollbackAttempts;
    /**
     * Counts activations and sustained reconstructions that found the vector already exact, with
     * no write.
     */
    private long zeroWriteMatchCount;
    private long driftCount;

    /**
     * Null checks run first, then the interval check, then the baseline binding check. A baseline
     * bound to a different owner generation throws before the controller exists.
     */
    SustainedRuntimeController(OwnerView ownerView, SustainedActivationIntent intent,
                               SustainedOwnerBinding binding, SustainedRollbackBaseline rollbackBaseline,
                               SemanticVerifier semanticVerifier,
                               CompatibilityVerifier compatibilityVerifier,
                               PhysicalAccess physical, JournalSink journal,
                               long verificationIntervalNs) {
        this.ownerView = Objects.requireNonNull(ownerView, "ownerView");
        this.intent = Objects.requireNonNull(intent, "intent");
        this.binding = Objects.requireNonNull(binding, "binding");
        this.rollbackBaseline = Objects.requireNonNull(rollbackBaseline, "rollbackBaseline");
        this.semanticVerifier = Objects.requireNonNull(semanticVerifier, "semanticVerifier");
        this.compatibilityVerifier = Objects.requireNonNull(compatibilityVerifier, "compatibilityVerifier");
        this.physical = Objects.requireNonNull(physical, "physical");
        this.journal = Objects.requireNonNull(journal, "journal");
        if (verificationIntervalNs <= 0) {
            throw new IllegalArgumentException("verificationIntervalNs must be positive");
        }
        this.verificationIntervalNs = verificationIntervalNs;
        if (!binding.equals(rollbackBaseline.binding())) {
            throw new IllegalArgumentException("rollback baseline must bind exact owner generation");
        }
    }

    /**
     * Each call delegates live to the boundary for the FBB_VARINT_VECTOR mechanism, so nothing is
     * cached between validations.
     */
    static OwnerView boundaryView(OperationalOwnershipBoundary boundary) {
        Objects.requireNonNull(boundary, "boundary");
        return new OwnerView() {
            @Override
            public OperationalOwnershipBoundary.Owner owner() {
                return boundary.operationalOwner(OperationalOwnershipBoundary.Mechanism.FBB_VARINT_VECTOR);
            }

            @Override
            public Optional<SustainedOwnerBinding> binding() {
                return boundary.sustainedOwnerBinding(OperationalOwnershipBoundary.Mechanism.FBB_VARINT_VECTOR);
            }
        };
    }

    /**
     * Runs at most once per controller, since any state other than INACTIVE is rejected.
     * Validation failure ends in FAILED_SAFE, while an uncertain or unverified write ends in
     * REVOKING so rollback can follow.
     */
    public synchronized OperationResult activate() {
        if (state != State.INACTIVE) {
            return rejected("controller is not inactive");
        }
        if (!transition(State.VALIDATING)) {
            return failed("journal validation transition failed");
        }
        // Owner, semantic and compatibility checks all run before any physical access.
        RevocationReason invalid = validateFresh();
        if (invalid != RevocationReason.NONE) {
            return failValidation(invalid);
        }
        // null means inspect threw or returned null; lastDrift is then INSPECTION_FAILURE.
        PhysicalVectorSpec before = inspectOrFail();
        if (before == null) {
            return failed("PRE physical inspection failed");
        }
        // Already exact: no actuate call. State goes VALIDATING, VERIFYING, SUSTAINED with
        // physicallyApplied still false.
        if (intent.vector().equals(before)) {
            lastDrift = Drift.EXACT_MATCH;
            zeroWriteMatchCount++;
            if (!transition(State.VERIFYING)) {
                return failed("journal verify transition failed");
            }
            return enterSustained(false, "vector already exact; zero writes");
        }
        if (!transition(State.APPLYING)) {
            return failed("journal apply transition failed");
        }
        initialApplyAttempts++;
        ActuationReceipt receipt;
        try {
            // A throw leaves the physical outcome unknown, so the write is assumed to have
            // happened.
            receipt = physical.actuate(binding, intent.vector());
        } catch (Throwable throwable) {
            physicallyApplied = true;
            return failApplyToRevoking("initial APPLY threw; explicit rollback required");
        }
        lastReceipt = receipt;
        // The write counter follows the receipt's mutation flag, not the number of actuate calls.
        if (receipt != null && receipt.physicalMutationOccurred()) {
            physicalWriteCount++;
        }
        // A missing receipt or one that does not establish the state is treated as applied,
        // forcing a later rollback write.
        if (receipt == null || !receipt.physicalStateEstablished()) {
            physicallyApplied = true;
            return failApplyToRevoking("initial APPLY receipt uncertain; explicit rollback required");
        }
        // An established receipt with no mutation leaves physicallyApplied false.
        physicallyApplied = receipt.physicalMutationOccurred();
        if (!transition(State.VERIFYING)) {
            return failed("journal verify transition failed");
        }
        // POST check: even an established receipt must be confirmed by reading the vector back.
        PhysicalVectorSpec verified = inspectOrFail();
        if (verified == null || !intent.vector().equals(verified)) {
            physicallyApplied = true;
            return failApplyToRevoking("POST physical verification mismatch; explicit rollback required");
        }
        lastDrift = Drift.EXACT_MATCH;
        return enterSustained(false, "exact vector applied once and verified");
    }

    /**
     * Fixed-cadence verification. Checks are read-only. Drift is recorded immediately and no
     * automatic reassert is attempted.
     */
    public synchronized OperationResult verify(long nowNs, boolean force) {
        if (state != State.SUSTAINED) {
            return rejected("controller is not sustained");
        }
        // Example with a 5 s interval: last verification at 10 s and a call at 14 s is 4 s apart,
        // so it returns NO_CHANGE without validating or inspecting; force or a first call bypasses
        // this.
        if (!force && hasVerified && nowNs - lastVerificationNs < verificationIntervalNs) {
            lastDrift = Drift.READ_ONLY_NO_CHANGE;
            return result(OperationStatus.NO_CHANGE, null, "verification cadence not due");
        }
        // Revalidation runs before inspection, so a lost owner revokes without touching the
        // device.
        RevocationReason invalid = validateFresh();
        if (invalid != RevocationReason.NONE) {
            return revokeFromValidation(invalid);
        }
        PhysicalVectorSpec observed = inspectOrFail();
        if (observed == null) {
            // Inspection failure revokes without updating lastVerificationNs, hasVerified or
            // verificationCount.
            return revoke(RevocationReason.PHYSICAL_VERIFICATION_FAILURE, Drift.INSPECTION_FAILURE,
                    "physical inspection failed");
        }
        // Recorded before comparison, so a drifted read still counts as a verification; negative
        // times clamp to 0.
        lastVerificationNs = Math.max(0, nowNs);
        hasVerified = true;
        verificationCount++;
        // Drift moves to REVOKING and never calls actuate; the result status is COMPLETED because
        // revocation succeeded.
        if (!intent.vector().equals(observed)) {
            driftCount++;
            return revoke(RevocationReason.PHYSICAL_DRIFT, Drift.PHYSICAL_DRIFT,
                    "unexpected vector drift; no automatic reassert");
        }
        lastDrift = Drift.EXACT_MATCH;
        // Each successful check journals a new revision; a journal failure leaves FAILED_SAFE.
        if (!persist()) {
            return failed("journal verification transition failed");
        }
        return result(OperationStatus.COMPLETED, null, "exact vector verified; zero writes");
    }

    /**
     * Reuses the current lastDrift instead of classifying a new one; NONE and null are rejected.
     */
    public synchronized OperationResult requestRevocation(RevocationReason reason) {
        if (reason == null || reason == RevocationReason.NONE) {
            return rejected("explicit revocation reason required");
        }
        if (state != State.SUSTAINED && state != State.VERIFYING) {
            return rejected("controller cannot revoke from current state");
        }
        return revoke(reason, lastDrift, "explicit operational revocation");
    }

    /**
     * Callable repeatedly while REVOKING, because failed rollback attempts return to REVOKING.
     */
    public synchronized OperationResult rollbackForHandoff(boolean explicitBaselineRestorationRequired) {
        if (state != State.REVOKING) {
            return rejected("controller is not revoking");
        }
        // A stale owner or generation goes straight to FAILED_SAFE without ROLLING_BACK. The
        // journal write is best-effort, so the result is FAILED_SAFE even if it fails.
        RevocationReason ownerFailure = validateOwnerBinding();
        if (ownerFailure != RevocationReason.NONE) {
            staleGenerationRejectionCount++;
            lastRevocationReason = ownerFailure;
            state = State.FAILED_SAFE;
            persistBestEffort();
            return failed("stale controller cannot rollback");
        }
        // Passing true forces a baseline write even when this controller never wrote.
        if (!physicallyApplied && !explicitBaselineRestorationRequired) {
            if (!transition(State.HANDOFF_PENDING)) {
                return failed("journal handoff transition failed");
            }
            return result(OperationStatus.NO_CHANGE, null,
                    "controller never applied; no rollback write requested");
        }
        if (!transition(State.ROLLING_BACK)) {
            return failed("journal rollback transition failed");
        }
        rollbackAttempts++;
        ActuationReceipt receipt;
        try {
            // Writes the baseline vector under the controller's own binding.
            receipt = physical.actuate(binding, rollbackBaseline.vector());
        } catch (Throwable throwable) {
            // Every rollback failure keeps physicallyApplied unchanged and returns to REVOKING, so
            // another call can retry.
            return failRollbackToRevoking("rollback actuation threw");
        }
        lastReceipt = receipt;
        if (receipt != null && receipt.physicalMutationOccurred()) {
            physicalWriteCount++;
        }
        if (receipt == null || !receipt.physicalStateEstablished()) {
            return failRollbackToRevoking("rollback receipt did not establish bound baseline");
        }
        PhysicalVectorSpec verified = inspectOrFail();
        if (verified == null || !rollbackBaseline.vector().equals(verified)) {
            return failRollbackToRevoking("rollback POST verification mismatch");
        }
        // Cleared only after the read-back matches the baseline exactly.
        physicallyApplied = false;
        if (!transition(State.HANDOFF_PENDING)) {
            return failed("journal handoff transition failed");
        }
        return result(OperationStatus.COMPLETED, receipt,
                "exact bound baseline restored; owner commit remains P2C");
    }

    /**
     * Sets SUSTAINED from the given observation with no validation or inspection of its own; the
     * reconstruction wrappers below provide those. hasVerified is untouched, so the next verify is
     * not held back by cadence if this controller never verified. Returns whether the journal
     * write succeeded.
     */
    synchronized boolean markReconstructedSustained(PhysicalVectorSpec observed) {
        lastObservedVector = Objects.requireNonNull(observed, "observed");
        lastDrift = Drift.EXACT_MATCH;
        zeroWriteMatchCount++;
        state = State.SUSTAINED;
        reconstructionCount++;
        physicallyApplied = false;
        return persist();
    }

    /**
     * physicallyApplied is derived from the observation. If the observed vector equals the
     * baseline it is false, so rollbackForHandoff(false) goes straight to HANDOFF_PENDING;
     * otherwise the baseline is written.
     */
    synchronized boolean markReconstructedRevoking(PhysicalVectorSpec observed, RevocationReason reason) {
        lastObservedVector = Objects.requireNonNull(observed, "observed");
        lastRevocationReason = Objects.requireNonNull(reason, "reason");
        lastDrift = Drift.NOT_CHECKED;
        state = State.REVOKING;
        reconstructionCount++;
        physicallyApplied = !rollbackBaseline.vector().equals(observed);
        return persist();
    }

    /**
     * Marks the handoff as reached with the vector taken to be at baseline, so no later rollback
     * write is implied.
     */
    synchronized boolean markReconstructedHandoff(PhysicalVectorSpec observed) {
        lastObservedVector = Objects.requireNonNull(observed, "observed");
        lastDrift = Drift.EXACT_MATCH;
        state = State.HANDOFF_PENDING;
        reconstructionCount++;
        physicallyApplied = false;
        return persist();
    }

    /**
     * Lock-holding wrappers so reconstruction runs the same checks as live operations.
     */
    synchronized RevocationReason validateForReconstruction() {
        return validateFresh();
    }

    synchronized RevocationReason validateOwnerForReconstruction() {
        return validateOwnerBinding();
    }

    synchronized PhysicalVectorSpec inspectForReconstruction() {
        return inspectOrFail();
    }

    /**
     * Counts a reconstruction attempt without changing state or journaling.
     */
    synchronized void countReconstruction() {
        reconstructionCount++;
    }

    /**
     * Accepted only while no revision has been written; after activate the revision is at least 2
     * and this throws. The next persist writes revision plus one.
     */
    synchronized void restoreJournalRevision(long revision) {
        if (revision < 0 || journalRevision != 0) {
            throw new IllegalArgumentException("invalid recovered journal revision");
        }
        journalRevision = revision;
    }

    public synchronized State state() {
        return state;
    }

    public synchronized ProvenanceView provenanceView() {
        return new ProvenanceView(intent, binding, rollbackBaseline, state);
    }

    public synchronized long physicalWriteCount() {
        return physicalWriteCount;
    }

    public synchronized long verificationCount() {
        return verificationCount;
    }

    public synchronized long reconstructionCount() {
        return reconstructionCount;
    }

    public synchronized long staleGenerationRejectionCount() {
        return staleGenerationRejectionCount;
    }

    /**
     * lastVerification and lastDriftClassification both come from lastDrift. Empty strings stand
     * for no observation or no receipt, and productionReachable is always false.
     */
    public synchronized JsonObject diagnostics() {
        JsonObject json = new JsonObject();
        json.addProperty("state", state.name());
        json.addProperty("intentId", intent.intentId());
        json.addProperty("activationGeneration", intent.activationGeneration());
        json.addProperty("ownerGeneration", binding.ownerGeneration());
        json.addProperty("transitionId", binding.transitionId());
        json.addProperty("expectedVectorIdentity", intent.vectorIdentity());
        json.addProperty("observedVectorIdentity", lastObservedVector == null ? "" : lastObservedVector.vectorIdentity());
        json.addProperty("lastVerification", lastDrift.name());
        json.addProperty("lastDriftClassification", lastDrift.name());
        json.addProperty("lastRevocationReason", lastRevocationReason.name());
        json.addProperty("lastReceiptOutcome", lastReceipt == null ? "" : lastReceipt.outcome().name());
        json.addProperty("lastSemanticStatus", lastSemanticStatus.name());
        json.addProperty("lastCompatibilityStatus", lastCompatibilityStatus.name());
        json.addProperty("physicallyApplied", physicallyApplied);
        json.addProperty("journalRevision", journalRevision);
        json.addProperty("hasVerified", hasVerified);
        json.addProperty("physicalWriteCount", physicalWriteCount);
        json.addProperty("initialApplyAttempts", initialApplyAttempts);
        json.addProperty("rollbackAttempts", rollbackAttempts);
        json.addProperty("zeroWriteMatchCount", zeroWriteMatchCount);
        json.addProperty("driftCount", driftCount);
        json.addProperty("verificationCount", verificationCount);
        json.addProperty("reconstructionCount", reconstructionCount);
        json.addProperty("staleGenerationRejectionCount", staleGenerationRejectionCount);
        json.addProperty("productionReachable", false);
        return json;
    }

    /**
     * Captures the current revision, state and flags plus the intent vector as the expected value,
     * stamped with wall-clock milliseconds.
     */
    SustainedControllerJournal.Entry journalEntry() {
        return SustainedControllerJournal.Entry.create(journalRevision, state, binding,
                intent.vector(), rollbackBaseline, physicallyApplied, lastDrift,
                lastRevocationReason, System.currentTimeMillis());
    }

    /**
     * Short-circuits in order: owner, semantic, compatibility. The semantic verifier receives the
     * intent's own vector, not an inspected one. Throws and null statuses both count as
     * NOT_VERIFIED, and the last-status fields update only for checks that ran.
     */
    private RevocationReason validateFresh() {
        RevocationReason ownerFailure = validateOwnerBinding();
        if (ownerFailure != RevocationReason.NONE) {
            return ownerFailure;
        }
        SemanticStatus semantic;
        try {
            semantic = semanticVerifier.verify(intent, intent.vector());
        } catch (Throwable throwable) {
            semantic = SemanticStatus.NOT_VERIFIED;
        }
        semantic = semantic == null ? SemanticStatus.NOT_VERIFIED : semantic;
        lastSemanticStatus = semantic;
        if (semantic == SemanticStatus.FAILED) {
            return RevocationReason.SEMANTIC_FAILURE;
        }
        if (semantic != SemanticStatus.VERIFIED) {
            return RevocationReason.SEMANTIC_NOT_VERIFIED;
        }
        CompatibilityStatus compatibility;
        try {
            compatibility = compatibilityVerifier.verify(CompatibilitySnapshot.from(intent, binding));
        } catch (Throwable throwable) {
            compatibility = CompatibilityStatus.NOT_VERIFIED;
        }
        compatibility = compatibility == null ? CompatibilityStatus.NOT_VERIFIED : compatibility;
        lastCompatibilityStatus = compatibility;
        if (compatibility == CompatibilityStatus.INCOMPATIBLE) {
            return RevocationReason.COMPATIBILITY_FAILURE;
        }
        if (compatibility != CompatibilityStatus.COMPATIBLE) {
            return RevocationReason.COMPATIBILITY_NOT_VERIFIED;
        }
        return RevocationReason.NONE;
    }

    /**
     * Generations are compared before full equality. For example, a current binding at owner
     * generation 8 against a bound 7 gives GENERATION_MISMATCH even if all else matches. Any other
     * difference, an unbound intent or an intent expecting another generation gives
     * OWNER_MISMATCH.
     */
    private RevocationReason validateOwnerBinding() {
        final OperationalOwnershipBoundary.Owner owner;
        final Optional<SustainedOwnerBinding> current;
        try {
            owner = ownerView.owner();
            current = ownerView.binding();
        } catch (Throwable throwable) {
            lastDrift = Drift.OWNER_MISMATCH;
            return RevocationReason.OWNER_MISMATCH;
        }
        if (owner != OperationalOwnershipBoundary.Owner.MODERN) {
            lastDrift = Drift.OWNER_MISMATCH;
            return RevocationReason.OWNER_MISMATCH;
        }
        if (current == null || current.isEmpty()) {
            lastDrift = Drift.OWNER_MISMATCH;
            return RevocationReason.OWNER_MISMATCH;
        }
        SustainedOwnerBinding actual = current.get();
        if (actual.ownerGeneration() != binding.ownerGeneration()
                || actual.activationGeneration() != binding.activationGeneration()) {
            lastDrift = Drift.GENERATION_MISMATCH;
            return RevocationReason.GENERATION_MISMATCH;
        }
        if (!binding.equals(actual) || !binding.exactlyBinds(intent)
                || intent.expectedOwnerGeneration() != binding.ownerGeneration()) {
            lastDrift = Drift.OWNER_MISMATCH;
            return RevocationReason.OWNER_MISMATCH;
        }
        return RevocationReason.NONE;
    }

    /**
     * Activation validation failure is final: FAILED_SAFE with a best-effort journal write, and
     * generation mismatches are also counted as stale rejections.
     */
    private OperationResult failValidation(RevocationReason reason) {
        lastRevocationReason = reason;
        if (reason == RevocationReason.GENERATION_MISMATCH) {
            staleGenerationRejectionCount++;
        }
        state = State.FAILED_SAFE;
        persistBestEffort();
        return failed("fresh validation rejected controller activation");
    }
    /**
     * Records PHYSICAL_DRIFT whatever the cause, so a thrown actuate and a POST mismatch look
     * alike in the journal.
     */
    private OperationResult failApplyToRevoking(String detail) {
        lastRevocationReason = RevocationReason.PHYSICAL_VERIFICATION_FAILURE;
        lastDrift = Drift.PHYSICAL_DRIFT;
        if (!transition(State.REVOKING)) {
            return failed("journal could not record uncertain APPLY revocation");
        }
        return failed(detail);
    }
    /**
     * Same classification as a failed apply, so retries see one consistent reason.
     */
    private OperationResult failRollbackToRevoking(String detail) {
        lastRevocationReason = RevocationReason.PHYSICAL_VERIFICATION_FAILURE;
        lastDrift = Drift.PHYSICAL_DRIFT;
        if (!transition(State.REVOKING)) {
            return failed("journal could not record failed rollback revocation");
        }
        return failed(detail);
    }

    /**
     * Maps validation reasons to drift classes; reasons outside these four map to NOT_CHECKED.
     */
    private OperationResult revokeFromValidation(RevocationReason reason) {
        Drift drift = switch (reason) {
            case OWNER_MISMATCH -> Drift.OWNER_MISMATCH;
            case GENERATION_MISMATCH -> Drift.GENERATION_MISMATCH;
            case SEMANTIC_FAILURE, SEMANTIC_NOT_VERIFIED -> Drift.SEMANTIC_INVALIDATION;
            case COMPATIBILITY_FAILURE, COMPATIBILITY_NOT_VERIFIED -> Drift.COMPATIBILITY_INVALIDATION;
            default -> Drift.NOT_CHECKED;
        };
        return revoke(reason, drift, "fresh sustained verification invalidated controller");
    }

    /**
     * Revocation is the intended outcome, so it reports COMPLETED with state REVOKING unless the
     * journal write fails.
     */
    private OperationResult revoke(RevocationReason reason, Drift drift, String detail) {
        lastRevocationReason = reason;
        lastDrift = drift;
        if (reason == RevocationReason.GENERATION_MISMATCH) {
            staleGenerationRejectionCount++;
        }
        if (!transition(State.REVOKING)) {
            return failed("journal revocation transition failed");
        }
        return result(OperationStatus.COMPLETED, null, detail);
    }

    /**
     * A null from inspect is turned into a failure by requireNonNull. On failure
     * lastObservedVector keeps its previous value.
     */
    private PhysicalVectorSpec inspectOrFail() {
        try {
            lastObservedVector = Objects.requireNonNull(physical.inspect(), "physical vector");
            return lastObservedVector;
        } catch (Throwable throwable) {
            lastDrift = Drift.INSPECTION_FAILURE;
            return null;
        }
    }

    /**
     * Both callers in this class pass false, so reconstructionCount is not changed here.
     */
    private OperationResult enterSustained(boolean reconstructed, String detail) {
        state = State.SUSTAINED;
        if (reconstructed) {
            reconstructionCount++;
        }
        if (!persist()) {
            return failed("journal sustained transition failed");
        }
        return result(OperationStatus.COMPLETED, lastReceipt, detail);
    }

    /**
     * State is set before persisting, so a journal failure is then overwritten with FAILED_SAFE
     * inside persist.
     */
    private boolean transition(State next) {
        state = Objects.requireNonNull(next, "next");
        return persist();
    }

    /**
     * Catches Exception but not Error, so an Error from the sink propagates out of the public
     * method.
     */
    private boolean persist() {
        journalRevision++;
        try {
            journal.write(journalEntry());
            return true;
        } catch (Exception exception) {
            state = State.FAILED_SAFE;
            lastRevocationReason = RevocationReason.JOURNAL_INVALID;
            return false;
        }
    }

    /**
     * Used where the state is already FAILED_SAFE, so a journal failure changes nothing further.
     */
    private void persistBestEffort() {
        journalRevision++;
        try {
            journal.write(journalEntry());
        } catch (Exception ignored) {
        }
    }

    private OperationResult rejected(String detail) {
        return result(OperationStatus.REJECTED, null, detail);
    }

    /**
     * Carries the last receipt so callers can see what the device reported before the failure.
     */
    private OperationResult failed(String detail) {
        return result(OperationStatus.FAILED_SAFE, lastReceipt, detail);
    }

    /**
     * Reads state, lastDrift and lastRevocationReason at return time, after all transitions in the
     * call.
     */
    private OperationResult result(OperationStatus status, ActuationReceipt receipt, String detail) {
        return new OperationResult(status, state, lastDrift, lastRevocationReason, receipt, detail);
    }
}
