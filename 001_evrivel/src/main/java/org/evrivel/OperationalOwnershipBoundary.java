/*
 * Gates every write to a single physical vector behind an in-memory ownership state that names
 * LEGACY or MODERN as owner and says whether writes are enabled. That state pairs an ownership
 * record with an optional sustained binding and is swapped whole through one atomic reference, so
 * readers never see a record from one transition beside a binding from another. Ownership moves
 * through synchronized commits in a fixed order: commitModern hands a write-enabled legacy state
 * to modern, commitLegacyFenced returns it to legacy with writes off, and enableLegacy reopens
 * legacy writes. Each commit persists to the store before publishing, and the actuation paths
 * check the state, then inspect, mutate, reinspect and classify, feeding counters read by
 * snapshot.
 */
package org.evrivel;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** Single owner of the process-local physical vector; committed ownership transitions are synchronized. */
final class OperationalOwnershipBoundary {
    /**
     * The only mechanism; requireCanonical rejects every other value, null included, so each
     * public entry point that takes a Mechanism fails fast on anything else.
     */
    enum Mechanism { FBB_VARINT_VECTOR }

    enum Owner { LEGACY, MODERN }

    /**
     * Origin of the ownership record; the test constructors stamp TEST_ONLY, while recover() takes
     * whatever source the store's Recovery carries.
     */
    enum Source { DEFAULT_ABSENT, RECOVERED, FAIL_SAFE, TEST_ONLY }

    enum WriterClass { LEGACY, BOUNDED_EXPERIMENT }

    /**
     * Owner, source, generation, integrity, flags and bound identities come from one loaded state,
     * but each counter is read separately afterwards, so counters can advance between those reads.
     */
    record Snapshot(Mechanism mechanism, Owner owner, Source source, long generation, OperationalOwnershipStore.Integrity integrity,
                    boolean transitionPending, boolean writesEnabled, long allowedLegacyWrites, long deniedLegacyWrites,
                    long boundedExperimentWrites, long legacyActuationAttempts, long appliedActuations,
                    long alreadyMatchedActuations, long failedActuations, long unknownActuations,
                    long reconciliationCacheInvalidations, long deniedBoundedExperimentWrites,
                    ActuationReceipt.Outcome lastActuationOutcome, ActuationReceipt.Reason lastActuationReason,
                    String boundIntentId, long boundActivationGeneration, String boundVectorIdentity,
                    String boundTransitionId) {}

    /**
     * Ownership record and sustained binding publish atomically. A binding existing
     * without modern authority is impossible by construction.
     */
    private record OwnershipState(OperationalOwnershipStore.Recovery record, SustainedOwnerBinding binding) {
        /**
         * The record is mandatory; a null binding is the normal legacy case, and recover() and the
         * commits attach a binding only when the owner is MODERN.
         */
        private OwnershipState {
            Objects.requireNonNull(record, "record");
        }
    }

    /**
     * Wrapped in an AtomicReference so recover(store) can install a store once after construction;
     * it stays null in the test and no-arg constructors, which makes every commit method throw.
     */
    private final AtomicReference<OperationalOwnershipStore> store;
    /**
     * The single authority read by every check; it is replaced wholesale and only inside
     * synchronized methods, so a synchronized method sees no change between two of its own loads.
     */
    private final AtomicReference<OwnershipState> ownership;
    /**
     * Counters only grow; nothing in this class resets them.
     */
    private final AtomicLong allowedLegacyWrites = new AtomicLong();
    private final AtomicLong deniedLegacyWrites = new AtomicLong();
    private final AtomicLong boundedExperimentWrites = new AtomicLong();
    private final AtomicLong legacyActuationAttempts = new AtomicLong();
    private final AtomicLong appliedActuations = new AtomicLong();
    private final AtomicLong alreadyMatchedActuations = new AtomicLong();
    private final AtomicLong failedActuations = new AtomicLong();
    private final AtomicLong unknownActuations = new AtomicLong();
    private final AtomicLong reconciliationCacheInvalidations = new AtomicLong();
    private final AtomicLong deniedBoundedExperimentWrites = new AtomicLong();
    /**
     * Starts at UNKNOWN/NONE and changes only through record(), which the legacy paths call;
     * modern apply and rollback receipts never update these two fields.
     */
    private final AtomicReference<ActuationReceipt.Outcome> lastActuationOutcome =
            new AtomicReference<>(ActuationReceipt.Outcome.UNKNOWN);
    private final AtomicReference<ActuationReceipt.Reason> lastActuationReason =
            new AtomicReference<>(ActuationReceipt.Reason.NONE);

    /**
     * Begins as absent legacy with no binding; callers must run recover() to load the persisted
     * owner before trusting any ownership check.
     */
    OperationalOwnershipBoundary(OperationalOwnershipStore store) {
        this.store = new AtomicReference<>(Objects.requireNonNull(store, "store"));
        this.ownership = new AtomicReference<>(new OwnershipState(OperationalOwnershipStore.Recovery.absentLegacy(), null));
    }

    /**
     * MODERN yields generation 1 with a test binding of generation 1; LEGACY yields generation 0
     * and empty bound fields. Both start at revision 0 with writes enabled and no store.
     */
    OperationalOwnershipBoundary(Owner testOwner) {
        this.store = new AtomicReference<>();
        Owner owner = Objects.requireNonNull(testOwner, "testOwner");
        long generation = owner == Owner.MODERN ? 1L : 0L;
        SustainedOwnerBinding binding = owner == Owner.MODERN ? testBinding(1L) : null;
        this.ownership = new AtomicReference<>(new OwnershipState(new OperationalOwnershipStore.Recovery(
                owner, generation, 0L, true, binding == null ? "" : binding.intentId(),
                binding == null ? 0L : binding.activationGeneration(),
                binding == null ? "" : binding.vectorIdentity(), binding == null ? "" : binding.transitionId(),
                Source.TEST_ONLY, OperationalOwnershipStore.Integrity.VALID), binding));
    }

    /**
     * Mirrors the given binding into a MODERN record, so exactlyOwns(testBinding) holds as long as
     * the binding's equality and generation line up.
     */
    OperationalOwnershipBoundary(SustainedOwnerBinding testBinding) {
        SustainedOwnerBinding binding = Objects.requireNonNull(testBinding, "testBinding");
        this.store = new AtomicReference<>();
        this.ownership = new AtomicReference<>(new OwnershipState(new OperationalOwnershipStore.Recovery(
                Owner.MODERN, binding.ownerGeneration(), 0L, true, binding.intentId(),
                binding.activationGeneration(), binding.vectorIdentity(), binding.transitionId(),
                Source.TEST_ONLY, OperationalOwnershipStore.Integrity.VALID), binding));
    }

    OperationalOwnershipBoundary() {
        this.store = new AtomicReference<>();
        this.ownership = new AtomicReference<>(new OwnershipState(OperationalOwnershipStore.Recovery.absentLegacy(), null));
    }

    /**
     * With no store configured this is a no-op and the current state stays. Otherwise a MODERN
     * record is turned back into a binding from its stored fields, and any other owner gets no
     * binding.
     */
    synchronized void recover() {
        OperationalOwnershipStore configured = store.get();
        if (configured != null) {
            OperationalOwnershipStore.Recovery recovered = configured.recover();
            SustainedOwnerBinding binding = recovered.owner() == Owner.MODERN
                    ? new SustainedOwnerBinding(Mechanism.FBB_VARINT_VECTOR.name(), recovered.generation(),
                    recovered.intentId(), recovered.activationGeneration(),
                    recovered.vectorIdentity(), recovered.transitionId(), recovered.provenanceIdentity())
                    : null;
            // Record and rebuilt binding are published in one set, keeping the rule that a binding
            // exists only under modern ownership.
            ownership.set(new OwnershipState(recovered, binding));
        }
    }

    void recover(OperationalOwnershipStore configuredStore) {
        // compareAndSet installs the store only if none is set yet; a later, different store is
        // ignored and recovery runs against the first one.
        store.compareAndSet(null, Objects.requireNonNull(configuredStore, "configuredStore"));
        recover();
    }

    Owner operationalOwner(Mechanism mechanism) {
        requireCanonical(mechanism);
        // Reads only the owner; it says nothing about whether writes are enabled, which callers
        // must check separately.
        return ownership.get().record().owner();
    }

    Optional<SustainedOwnerBinding> sustainedOwnerBinding(Mechanism mechanism) {
        requireCanonical(mechanism);
        return Optional.ofNullable(ownership.get().binding());
    }

    /** Binding, generation and write flag are compared against a single loaded state. */
    boolean exactlyOwns(SustainedOwnerBinding asserted) {
        if (asserted == null || operationalOwner(Mechanism.FBB_VARINT_VECTOR) != Owner.MODERN) {
            return false;
        }
        OwnershipState state = ownership.get();
        SustainedOwnerBinding current = state.binding();
        return asserted.equals(current)
                && state.record().generation() == asserted.ownerGeneration()
                && state.record().writesEnabled();
    }

    /** Legacy actuator pipeline: inspect, mutate, reinspect, compare, then classify. */
    ActuationReceipt legacyActuate(Mechanism mechanism, PhysicalVectorSpec requested,
                                   Supplier<PhysicalVectorSpec> inspector, Runnable mutation) {
        requireCanonical(mechanism);
        Objects.requireNonNull(requested, "requested");
        Objects.requireNonNull(inspector, "inspector");
        Objects.requireNonNull(mutation, "mutation");
        // Counted before the authority check, so every call, denied or not, adds one attempt.
        legacyActuationAttempts.incrementAndGet();
        OwnershipState authority = ownership.get();
        // Denies when modern owns the vector or legacy is fenced, meaning writes are off after
        // commitLegacyFenced until enableLegacy succeeds; nothing is inspected or mutated on this
        // path.
        if (authority.record().owner() != Owner.LEGACY || !authority.record().writesEnabled()) {
            deniedLegacyWrites.incrementAndGet();
            return record(new ActuationReceipt(ActuationReceipt.Outcome.DENIED_BY_OWNER,
                    ActuationReceipt.Reason.OPERATIONAL_OWNER_DENIED, requested, null, null));
        }
        PhysicalVectorSpec before;
        try {
            // A throwing inspector or a null result both land in the catch and give UNKNOWN,
            // because the starting vector is unknown and the mutation is never run.
            before = Objects.requireNonNull(inspector.get(), "inspected vector");
        } catch (Throwable failure) {
            unknownActuations.incrementAndGet();
            return record(new ActuationReceipt(ActuationReceipt.Outcome.UNKNOWN,
                    ActuationReceipt.Reason.PRE_INSPECTION_FAILED, requested, null, null));
        }
        // A vector already matching skips the mutation, so no legacy write is counted.
        if (requested.equals(before)) {
            alreadyMatchedActuations.incrementAndGet();
            return record(new ActuationReceipt(ActuationReceipt.Outcome.ALREADY_MATCHED,
                    ActuationReceipt.Reason.NONE, requested, before, before));
        }
        try {
            // allowedLegacyWrites counts only mutations that returned normally; a throwing
            // mutation is counted as failed instead.
            mutation.run();
            allowedLegacyWrites.incrementAndGet();
        } catch (Throwable failure) {
            failedActuations.incrementAndGet();
            return record(new ActuationReceipt(ActuationReceipt.Outcome.FAILED,
                    ActuationReceipt.Reason.MUTATION_FAILED, requested, before,
                    inspectAfterFailure(inspector)));
        }
        PhysicalVectorSpec after;
        try {
            // A failed post-inspection gives UNKNOWN rather than FAILED, since the write did run
            // but its effect could not be checked.
            after = Objects.requireNonNull(inspector.get(), "inspected vector");
        } catch (Throwable failure) {
            unknownActuations.incrementAndGet();
            return record(new ActuationReceipt(ActuationReceipt.Outcome.UNKNOWN,
                    ActuationReceipt.Reason.POST_INSPECTION_FAILED, requested, before, null));
        }
        if (!requested.equals(after)) {
            failedActuations.incrementAndGet();
            return record(new ActuationReceipt(ActuationReceipt.Outcome.FAILED,
                    ActuationReceipt.Reason.POSTCONDITION_MISMATCH, requested, before, after));
        }
        // Each return raises exactly one of the denied, unknown, already-matched, failed or
        // applied counters, so for this method they sum to its attempts.
        appliedActuations.incrementAndGet();
        return record(new ActuationReceipt(ActuationReceipt.Outcome.APPLIED,
                ActuationReceipt.Reason.NONE, requested, before, after));
    }

    /**
     * Only counted here; snapshot is the only reader in this class.
     */
    void recordReconciliationCacheInvalidation() { reconciliationCacheInvalidations.incrementAndGet(); }

    /** Records that a lane denied a mutation before it reached the legacy actuator closure. */
    ActuationReceipt recordLegacyLaneDenied(PhysicalVectorSpec requested) {
        Objects.requireNonNull(requested, "requested");
        // Counted as an unknown legacy attempt; authority is not decided again here.
        legacyActuationAttempts.incrementAndGet();
        // Adds to both attempts and unknowns, so those counters also cover lanes that never called
        // legacyActuate.
        unknownActuations.incrementAndGet();
        return record(ActuationReceipt.laneDenied(requested));
    }

    boolean boundedExperimentWrite(Mechanism mechanism, Runnable mutation) {
        requireCanonical(mechanism);
        Objects.requireNonNull(mutation, "mutation");
        OwnershipState authority = ownership.get();
        // Uses the same authority rule as legacyActuate but does no inspection and yields no
        // receipt.
        if (authority.record().owner() != Owner.LEGACY || !authority.record().writesEnabled()) {
            deniedBoundedExperimentWrites.incrementAndGet();
            return false;
        }
        // If the mutation throws, the exception propagates and no write is counted; true is
        // returned only after it completes.
        mutation.run();
        boundedExperimentWrites.incrementAndGet();
        return true;
    }

    /** One ownership comparison admits one vector and its immediate postcondition inspection. */
    ActuationReceipt authorizedModernApply(SustainedOwnerBinding asserted, PhysicalVectorSpec requested,
                                           Supplier<PhysicalVectorSpec> inspector, Runnable mutation) {
        requireCanonical(Mechanism.FBB_VARINT_VECTOR);
        Objects.requireNonNull(requested, "requested");
        Objects.requireNonNull(inspector, "inspector");
        Objects.requireNonNull(mutation, "mutation");
        // The requested vector must carry the binding's vector identity, so an owner cannot apply
        // a vector other than the one it was bound to. Denials here touch no counter and no
        // last-outcome field.
        if (!exactlyOwns(asserted) || !asserted.vectorIdentity().equals(requested.vectorIdentity())) {
            return new ActuationReceipt(ActuationReceipt.Outcome.DENIED_BY_OWNER,
                    ActuationReceipt.Reason.OPERATIONAL_OWNER_DENIED, requested, null, null);
        }
        return actuateVerified(requested, inspector, mutation);
    }

    /** Rolls back to the baseline vector bound to the asserted owner. */
    ActuationReceipt authorizedModernRollback(SustainedOwnerBinding asserted, SustainedRollbackBaseline baseline,
                                              Supplier<PhysicalVectorSpec> inspector, Runnable mutation) {
        requireCanonical(Mechanism.FBB_VARINT_VECTOR);
        Objects.requireNonNull(baseline, "baseline");
        Objects.requireNonNull(inspector, "inspector");
        Objects.requireNonNull(mutation, "mutation");
        // Taken before the check so a denial receipt still names the baseline vector.
        PhysicalVectorSpec requested = baseline.vector();
        // A null assertion fails exactlyOwns first, which keeps asserted.equals from running on
        // null; a baseline captured under any other binding is denied.
        if (!exactlyOwns(asserted) || !asserted.equals(baseline.binding())) {
            return new ActuationReceipt(ActuationReceipt.Outcome.DENIED_BY_OWNER,
                    ActuationReceipt.Reason.OPERATIONAL_OWNER_DENIED, requested, null, null);
        }
        return actuateVerified(requested, inspector, mutation);
    }

    synchronized SustainedOwnerBinding commitModern(OperationalActivationDecision decision,
                                                    SustainedActivationIntent intent) throws IOException {
        Objects.requireNonNull(decision); Objects.requireNonNull(intent);
        OwnershipState before = ownership.get();
        // Only a write-enabled legacy state at the decision's expected generation can be handed
        // over, and the decision must name the same intent and vector as the intent.
        if (before.record().owner() != Owner.LEGACY || !before.record().writesEnabled()
                || before.record().generation() != decision.expectedOwnerGeneration()
                || !decision.intentId().equals(intent.intentId())
                || !decision.vectorIdentity().equals(intent.vectorIdentity())) {
            throw new IllegalStateException("stale or mismatched modern commit");
        }
        // The binding takes the decision's target generation, not before's generation plus one, so
        // the decision sets the new modern generation.
        SustainedOwnerBinding binding = SustainedOwnerBinding.bind(decision.targetOwnerGeneration(), intent,
                decision.transitionId());
        // The revision always moves one past the current record, for example revision 9 becomes
        // 10, whatever the generation does.
        OperationalOwnershipStore.Recovery record = OperationalOwnershipStore.valid(Owner.MODERN,
                binding.ownerGeneration(), before.record().recordRevision() + 1L, true, binding.intentId(),
                binding.activationGeneration(), binding.vectorIdentity(), binding.transitionId(),
                binding.provenanceIdentity());
        OperationalOwnershipStore configured = store.get();
        if (configured == null) throw new IllegalStateException("ownership store unavailable");
        record = configured.persist(record);    // side effect before either atomic view changes
        // Publishes the record the store returned rather than the one built above; if persist
        // threw, the IOException leaves the in-memory state unchanged.
        ownership.set(new OwnershipState(record, binding));
        return binding;
    }

    synchronized long commitLegacyFenced(SustainedOwnerBinding asserted, String transitionId) throws IOException {
        OwnershipState before = ownership.get();
        // Both loads happen under the lock, and every ownership update is made under it, so before
        // and the state exactlyOwns checks are the same.
        if (!exactlyOwns(asserted) || !asserted.transitionId().equals(transitionId)) {
            throw new IllegalStateException("stale modern handback");
        }
        // Handback bumps the generation, so modern at generation 5 and revision 10 becomes fenced
        // legacy at generation 6 and revision 11.
        long generation = before.record().generation() + 1L;
        OperationalOwnershipStore.Recovery fenced = OperationalOwnershipStore.valid(Owner.LEGACY,
                generation, before.record().recordRevision() + 1L, false, "", 0L, "", transitionId);
        fenced = Objects.requireNonNull(store.get(), "ownership store").persist(fenced);
        ownership.set(new OwnershipState(fenced, null));
        return generation;
    }

    synchronized void enableLegacy(long generation, String transitionId) throws IOException {
        OwnershipState before = ownership.get();
        // Accepts only a fenced legacy state with writes off and the same generation and
        // transition id; a second call fails because writes are already on.
        if (before.record().owner() != Owner.LEGACY || before.record().writesEnabled()
                || before.record().generation() != generation
                || !before.record().transitionId().equals(transitionId)) {
            throw new IllegalStateException("legacy fence mismatch");
        }
        OperationalOwnershipStore.Recovery fenced = OperationalOwnershipStore.valid(Owner.LEGACY,
                generation, before.record().recordRevision() + 1L, true, "", 0L, "", "");
        fenced = Objects.requireNonNull(store.get(), "ownership store").persist(fenced);
        ownership.set(new OwnershipState(fenced, null));
    }

    Snapshot snapshot() {
        OwnershipState authority = ownership.get();
        OperationalOwnershipStore.Recovery record = authority.record();
        SustainedOwnerBinding binding = authority.binding();
        // transitionPending is derived purely from a non-blank transition id on the record.
        return new Snapshot(Mechanism.FBB_VARINT_VECTOR, record.owner(), record.source(), record.generation(),
                record.integrity(), !record.transitionId().isBlank(),
                record.writesEnabled(), allowedLegacyWrites.get(), deniedLegacyWrites.get(),
                boundedExperimentWrites.get(), legacyActuationAttempts.get(), appliedActuations.get(),
                alreadyMatchedActuations.get(), failedActuations.get(), unknownActuations.get(),
                reconciliationCacheInvalidations.get(), deniedBoundedExperimentWrites.get(),
                lastActuationOutcome.get(), lastActuationReason.get(),
                binding == null ? "" : binding.intentId(),
                binding == null ? 0L : binding.activationGeneration(),
                binding == null ? "" : binding.vectorIdentity(),
                binding == null ? record.transitionId() : binding.transitionId());
    }

    JsonObject snapshotJson() {
        Snapshot s = snapshot();
        JsonObject json = new JsonObject();
        json.addProperty("mechanism", s.mechanism().name());
        json.addProperty("owner", s.owner().name());
        json.addProperty("source", s.source().name());
        json.addProperty("generation", s.generation());
        // This and the fixed descriptive properties below are constants, not read from the state.
        json.addProperty("schemaVersion", 3);
        json.addProperty("integrity", s.integrity().name());
        json.addProperty("transitionPending", s.transitionPending());
        json.addProperty("writesEnabled", s.writesEnabled());
        json.addProperty("productionModernReachable", true);
        json.addProperty("vectorComponents", "FBB_FLAG,VARINT_FLAG,VARINT_CAP");
        json.addProperty("legacyWriterBoundary", "CENTRALIZED");
        json.addProperty("boundedExperimentWriter", "P1_LANE_CLASSIFIED");
        json.addProperty("allowedLegacyWrites", s.allowedLegacyWrites());
        json.addProperty("deniedLegacyWrites", s.deniedLegacyWrites());
        json.addProperty("boundedExperimentWrites", s.boundedExperimentWrites());
        json.addProperty("legacyActuationAttempts", s.legacyActuationAttempts());
        json.addProperty("appliedActuations", s.appliedActuations());
        json.addProperty("alreadyMatchedActuations", s.alreadyMatchedActuations());
        // Reads the same counter as deniedLegacyWrites under a second key.
        json.addProperty("deniedByOwnershipActuations", s.deniedLegacyWrites());
        json.addProperty("failedActuations", s.failedActuations());
        json.addProperty("unknownActuations", s.unknownActuations());
        json.addProperty("reconciliationCacheInvalidations", s.reconciliationCacheInvalidations());
        json.addProperty("deniedBoundedExperimentWrites", s.deniedBoundedExperimentWrites());
        json.addProperty("lastActuationOutcome", s.lastActuationOutcome().name());
        json.addProperty("lastActuationReason", s.lastActuationReason().name());
        json.addProperty("boundIntentId", s.boundIntentId());
        json.addProperty("boundActivationGeneration", s.boundActivationGeneration());
        json.addProperty("boundVectorIdentity", s.boundVectorIdentity());
        json.addProperty("boundTransitionId", s.boundTransitionId());
        return json;
    }

    /**
     * Same inspect, compare, mutate, reinspect sequence as legacyActuate, but static, so it
     * updates no counters and no last-outcome fields.
     */
    private static ActuationReceipt actuateVerified(PhysicalVectorSpec requested,
                                                    Supplier<PhysicalVectorSpec> inspector, Runnable mutation) {
        PhysicalVectorSpec before;
        try {
            before = Objects.requireNonNull(inspector.get(), "inspected vector");
        } catch (Throwable failure) {
            return new ActuationReceipt(ActuationReceipt.Outcome.UNKNOWN,
                    ActuationReceipt.Reason.PRE_INSPECTION_FAILED, requested, null, null);
        }
        if (requested.equals(before)) {
            return new ActuationReceipt(ActuationReceipt.Outcome.ALREADY_MATCHED,
                    ActuationReceipt.Reason.NONE, requested, before, before);
        }
        try { mutation.run(); } catch (Throwable failure) {
            return new ActuationReceipt(ActuationReceipt.Outcome.FAILED, ActuationReceipt.Reason.MUTATION_FAILED,
                    requested, before, inspectAfterFailure(inspector));
        }
        PhysicalVectorSpec after;
        try {
            after = Objects.requireNonNull(inspector.get(), "inspected vector");
        } catch (Throwable failure) {
            return new ActuationReceipt(ActuationReceipt.Outcome.UNKNOWN,
                    ActuationReceipt.Reason.POST_INSPECTION_FAILED, requested, before, null);
        }
        return requested.equals(after)
                ? new ActuationReceipt(ActuationReceipt.Outcome.APPLIED, ActuationReceipt.Reason.NONE,
                requested, before, after)
                : new ActuationReceipt(ActuationReceipt.Outcome.FAILED, ActuationReceipt.Reason.POSTCONDITION_MISMATCH,
                requested, before, after);
    }

    /**
     * Sets outcome and reason in two separate writes and returns the receipt unchanged.
     */
    private ActuationReceipt record(ActuationReceipt receipt) {
        lastActuationOutcome.set(receipt.outcome());
        lastActuationReason.set(receipt.reason());
        return receipt;
    }

    private static PhysicalVectorSpec inspectAfterFailure(Supplier<PhysicalVectorSpec> inspector) {
        // Swallows every Throwable and returns null, and it may also pass on a null from the
        // inspector, since nothing checks it here.
        try { return inspector.get(); } catch (Throwable ignored) { return null; }
    }

    /**
     * Fixed checklists for the two directions; any other pair, including same-owner or null, gets
     * an empty list.
     */
    static List<String> transitionRequirements(Owner from, Owner to) {
        if (from == Owner.LEGACY && to == Owner.MODERN) {
            return List.of("EXPLICIT_AUTHORIZATION", "FREEZE_RELEVANT_LEGACY_WRITERS",
                    "P1_PHYSICAL_QUIESCENCE", "NO_CONFLICTING_OWNER", "KNOWN_PHYSICAL_BASELINE",
                    "SUSTAINED_INTENT_AVAILABLE", "ROLLBACK_HANDBACK_READY", "DURABLE_OWNER_COMMIT_AT_TRANSACTION_BOUNDARY");
        }
        if (from == Owner.MODERN && to == Owner.LEGACY) {
            return List.of("REVOKE_MODERN_SUSTAINED_OWNERSHIP", "ROLLBACK_OR_NEUTRALIZE",
                    "VERIFY_PHYSICAL_HANDBACK", "DURABLE_OWNER_TRANSFER",
                    "UNFREEZE_LEGACY_WRITERS", "PREVENT_STALE_MODERN_REPLAY");
        }
        return List.of();
    }

    private static void requireCanonical(Mechanism mechanism) {
        if (mechanism != Mechanism.FBB_VARINT_VECTOR) throw new IllegalArgumentException("unknown operational mechanism");
    }

    /**
     * Only the generation varies; the activation generation is always 1 and the identity strings
     * are fixed.
     */
    private static SustainedOwnerBinding testBinding(long generation) {
        return new SustainedOwnerBinding("FBB_VARINT_VECTOR", generation, "sha256:" + "a".repeat(64), 1L,
                "sha256:" + "b".repeat(64), "sha256:" + "c".repeat(64));
    }
}
