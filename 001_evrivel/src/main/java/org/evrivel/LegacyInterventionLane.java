/*
 * Coordinates one lane between legacy writers and a single coordinated token owner, using one fair
 * read/write lock. Legacy writers each hold a read lock through a permit. Acquiring a token,
 * requesting or servicing quiescence, promoting a lease and releasing all take the write lock, so
 * they wait until every open permit is closed. Quiescence runs in order: requestQuiescence, then
 * serviceQuiescence, then grantedLease, then promoteQuiescenceLease. Each step checks the shared
 * snapshot and its generation, and is turned away or expired once it is stale. While a request is
 * pending, granted or failed-fenced, legacy writers and plain acquisition are shut out.
 */
package org.evrivel;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BooleanSupplier;

/** Single-token access lane for legacy controls and controlled activation. */
public final class LegacyInterventionLane {
    public enum Mode { LEGACY, COORDINATED }
    public enum AcquireStatus { ACQUIRED, BUSY, NOT_QUIESCENT }
    public enum QuiescenceStatus { NONE, REQUESTED, GRANTED, PROMOTED, EXPIRED, CANCELLED, FAILED_FENCED }

    /** Single-use lease granted after owner service; exposes no token and must be promoted to acquire one. */
    public static final class LegacyQuiescenceLease {
        /**
         * The lane reference lets promotion reject a lease from another lane; the constructor is
         * private, so only this lane creates leases.
         */
        private final LegacyInterventionLane lane; private final long generation; private final String requestId; private final long deadlineNanos;
        private LegacyQuiescenceLease(LegacyInterventionLane lane, long generation, String requestId, long deadlineNanos) {
            this.lane = lane; this.generation = generation; this.requestId = requestId; this.deadlineNanos = deadlineNanos;
        }
        public long generation() { return generation; } public String requestId() { return requestId; } public long deadlineNanos() { return deadlineNanos; }
    }

    /**
     * Immutable view of the quiescence state machine, swapped whole under the write lock and
     * published through a volatile field so readers without the lock see a consistent record.
     */
    public record QuiescenceSnapshot(long generation, String requestId, QuiescenceStatus status, long deadlineNanos, String detail) {
        /**
         * Null requestId and detail become empty strings, so callers never get null text back.
         */
        public QuiescenceSnapshot { requestId = requestId == null ? "" : requestId; detail = detail == null ? "" : detail; Objects.requireNonNull(status, "status"); }
        public boolean pending() { return status == QuiescenceStatus.REQUESTED; }
        public boolean granted() { return status == QuiescenceStatus.GRANTED; }
        /**
         * NONE, REQUESTED and GRANTED are the non-terminal states; cancelQuiescence refuses
         * terminal ones.
         */
        public boolean terminal() { return status == QuiescenceStatus.PROMOTED || status == QuiescenceStatus.EXPIRED || status == QuiescenceStatus.CANCELLED || status == QuiescenceStatus.FAILED_FENCED; }
    }

    public record AcquireResult(AcquireStatus status, CoordinatedToken token) {
        /**
         * Enforces that a token is present only for ACQUIRED; BUSY and NOT_QUIESCENT always carry
         * null.
         */
        public AcquireResult { Objects.requireNonNull(status, "status"); if ((status == AcquireStatus.ACQUIRED) != (token != null)) throw new IllegalArgumentException("token must exist exactly when acquired"); }
        public boolean acquired() { return status == AcquireStatus.ACQUIRED; }
    }

    /**
     * Identity is by reference: isCurrentUnsafe compares with ==, so an equal-looking token from a
     * released acquisition is stale.
     */
    public static final class CoordinatedToken {
        private final LegacyInterventionLane lane;
        private final String experimentId;
        private final long epoch;
        private CoordinatedToken(LegacyInterventionLane lane, String experimentId, long epoch) {
            this.lane = lane; this.experimentId = experimentId; this.epoch = epoch;
        }
        public String experimentId() { return experimentId; }
        public long epoch() { return epoch; }
    }

    /** Shared mutation permit holding the read lock while allowed; close on the acquiring thread. */
    public final class LegacyMutationPermit implements AutoCloseable {
        /**
         * Tracks whether this permit still owns one read-lock hold, so close releases it once and
         * a denied permit releases nothing.
         */
        private boolean held; private LegacyMutationPermit(boolean held) { this.held = held; }
        public boolean allowed() { return held; }
        @Override public void close() { if (!held) return; held = false; lock.readLock().unlock(); }
    }

    /**
     * Fair mode makes a waiting writer block later readers, so a stream of legacy permits cannot
     * keep acquisition waiting for ever.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    private final AtomicLong nextEpoch = new AtomicLong();
    private final AtomicLong nextQuiescenceGeneration = new AtomicLong();
    private volatile CoordinatedToken owner;
    /**
     * Set only during the owner-service callback. It is written under the write lock and read
     * under the read lock, so the lock gives visibility without volatile.
     */
    private Thread quiescenceServiceThread;
    private volatile QuiescenceSnapshot quiescence = new QuiescenceSnapshot(0, "", QuiescenceStatus.NONE, 0, "");
    private LegacyQuiescenceLease quiescenceLease;

    /** Keeps the read lock only when no coordinated token exists and legacy writers are not fenced (except for the owner-service thread). */
    public LegacyMutationPermit tryEnterLegacyMutation() {
        // The lock is taken before the checks, so the state cannot change between the check and
        // the caller's mutation. A thread that holds the write lock, such as the owner-service
        // callback, can still take the read lock here.
        lock.readLock().lock();
        // The service-thread exemption lets the rollback callback write legacy state even though
        // its own REQUESTED status fences everyone else.
        if (owner == null && (!legacyWritersFencedUnsafe() || Thread.currentThread() == quiescenceServiceThread)) return new LegacyMutationPermit(true);
        lock.readLock().unlock();
        return new LegacyMutationPermit(false);
    }

    /** Evaluates neutrality under the same write lock that grants a monotonic epoch. */
    public AcquireResult tryAcquireIfNeutral(String experimentId, BooleanSupplier neutralInspection) {
        String id = requireText(experimentId, "experimentId");
        Objects.requireNonNull(neutralInspection, "neutralInspection");
        lock.writeLock().lock();
        try {
            // An existing owner or a fenced quiescence returns BUSY before an epoch is consumed.
            if (owner != null || legacyWritersFencedUnsafe()) return new AcquireResult(AcquireStatus.BUSY, null);
            // Epochs strictly increase: the first acquisition gets 1. A failed or non-neutral
            // inspection still uses up its epoch, so the next success gets 2.
            long epoch = nextEpoch.updateAndGet(current -> {
                if (current == Long.MAX_VALUE) throw new IllegalStateException("lane epoch exhausted");
                return current + 1;
            });
            CoordinatedToken candidate = new CoordinatedToken(this, id, epoch);
            // The owner is installed before the inspection runs, so the inspection sees
            // COORDINATED mode and its own epoch. On an exception or a false result it is cleared
            // again.
            owner = candidate;
            boolean neutral;
            try { neutral = neutralInspection.getAsBoolean(); }
            catch (Throwable failure) { owner = null; throw failure; }
            if (!neutral) { owner = null; return new AcquireResult(AcquireStatus.NOT_QUIESCENT, null); }
            return new AcquireResult(AcquireStatus.ACQUIRED, candidate);
        } finally { lock.writeLock().unlock(); }
    }

    /** Owner-service callback, run under the write lock: roll back legacy state, then inspect neutrality. */
    @FunctionalInterface
    public interface QuiescenceOwnerService { OwnerServiceResult rollbackAndInspect(); }
    public record OwnerServiceResult(boolean neutral, boolean fenced, String detail) {
        public OwnerServiceResult { detail = detail == null ? "" : detail; }
        public static OwnerServiceResult granted(String detail) { return new OwnerServiceResult(true, false, detail); }
        public static OwnerServiceResult fenced(String detail) { return new OwnerServiceResult(false, true, detail); }
    }

    public QuiescenceSnapshot requestQuiescence(String requestId, long deadlineNanos) {
        String id = requireText(requestId, "requestId");
        if (deadlineNanos <= 0) throw new IllegalArgumentException("deadlineNanos must be positive");
        lock.writeLock().lock();
        try {
            // An active, granted or fenced request is returned unchanged, not replaced. No method
            // here moves a FAILED_FENCED status on, so it stays in place.
            if (owner != null || quiescence.status() == QuiescenceStatus.REQUESTED || quiescence.status() == QuiescenceStatus.GRANTED || quiescence.status() == QuiescenceStatus.FAILED_FENCED) return quiescence;
            // Generations start at 1 for the first request, since the initial NONE snapshot uses
            // 0.
            long generation = nextQuiescenceGeneration.updateAndGet(current -> { if (current == Long.MAX_VALUE) throw new IllegalStateException("quiescence generation exhausted"); return current+1; });
            // Any lease left from an earlier generation is dropped, so it can no longer match in
            // promoteQuiescenceLease.
            quiescenceLease = null; quiescence = new QuiescenceSnapshot(generation, id, QuiescenceStatus.REQUESTED, deadlineNanos, "awaiting legacy owner service");
            return quiescence;
        } finally { lock.writeLock().unlock(); }
    }

    public QuiescenceSnapshot serviceQuiescence(long generation, long nowNanos, QuiescenceOwnerService service) {
        Objects.requireNonNull(service, "service");
        lock.writeLock().lock();
        try {
            // A stale generation or a request that is no longer REQUESTED makes this a no-op that
            // returns the current snapshot.
            if (quiescence.generation() != generation || quiescence.status() != QuiescenceStatus.REQUESTED) return quiescence;
            // The comparison is strict: with deadline 100, now 100 is still serviced and now 101
            // expires.
            if (nowNanos > quiescence.deadlineNanos()) return expireUnsafe("request deadline elapsed");
            OwnerServiceResult result;
            try {
                quiescenceServiceThread = Thread.currentThread();
                result = Objects.requireNonNull(service.rollbackAndInspect(), "owner service result");
            } catch (Throwable failure) {
                // A throwing callback is recorded as FAILED_FENCED with the exception class name
                // and is not rethrown, leaving legacy writers fenced.
                quiescenceLease = null; quiescence = new QuiescenceSnapshot(generation, quiescence.requestId(), QuiescenceStatus.FAILED_FENCED, quiescence.deadlineNanos(), "owner service failed: " + failure.getClass().getName());
                return quiescence;
            } finally { quiescenceServiceThread = null; }
            if (!result.neutral()) {
                // A non-neutral result ends as FAILED_FENCED if the service reports fencing.
                // Otherwise it ends as CANCELLED, which lets legacy writers back in.
                QuiescenceStatus status = result.fenced() ? QuiescenceStatus.FAILED_FENCED : QuiescenceStatus.CANCELLED;
                quiescenceLease = null; quiescence = new QuiescenceSnapshot(generation, quiescence.requestId(), status, quiescence.deadlineNanos(), result.detail());
                return quiescence;
            }
            // The lease object is stored so promotion can demand this exact instance.
            quiescenceLease = new LegacyQuiescenceLease(this, generation, quiescence.requestId(), quiescence.deadlineNanos());
            quiescence = new QuiescenceSnapshot(generation, quiescence.requestId(), QuiescenceStatus.GRANTED, quiescence.deadlineNanos(), result.detail());
            return quiescence;
        } finally { lock.writeLock().unlock(); }
    }

    public LegacyQuiescenceLease grantedLease(long generation, long nowNanos) {
        // Expiry is applied to any overdue granted lease before the generation is compared, so a
        // query with a stale generation can still expire the current grant.
        lock.writeLock().lock(); try { if (quiescence.status() == QuiescenceStatus.GRANTED && nowNanos > quiescence.deadlineNanos()) expireUnsafe("lease deadline elapsed"); return quiescence.status() == QuiescenceStatus.GRANTED && quiescence.generation() == generation ? quiescenceLease : null; }
        finally { lock.writeLock().unlock(); }
    }

    /** Atomically promotes a granted lease after one fresh exact-neutral inspection. */
    public AcquireResult promoteQuiescenceLease(LegacyQuiescenceLease lease, String experimentId, long nowNanos, BooleanSupplier neutralInspection) {
        String id = requireText(experimentId, "experimentId"); Objects.requireNonNull(neutralInspection, "neutralInspection");
        lock.writeLock().lock(); try {
            // A lease counts only while it is the lane's stored lease. Every transition clears
            // that field, which makes each lease single-use.
            if (lease == null || lease.lane != this || lease != quiescenceLease || quiescence.status() != QuiescenceStatus.GRANTED || owner != null) return new AcquireResult(AcquireStatus.BUSY, null);
            if (nowNanos > lease.deadlineNanos) { expireUnsafe("lease deadline elapsed before promotion"); return new AcquireResult(AcquireStatus.BUSY, null); }
            // An inspection that throws moves the state to FAILED_FENCED and then rethrows; no
            // token is issued.
            boolean neutral; try { neutral = neutralInspection.getAsBoolean(); } catch (Throwable failure) { quiescenceLease=null; quiescence=new QuiescenceSnapshot(lease.generation, lease.requestId, QuiescenceStatus.FAILED_FENCED, lease.deadlineNanos, "promotion inspection failed: "+failure.getClass().getName()); throw failure; }
            if (!neutral) { quiescenceLease=null; quiescence=new QuiescenceSnapshot(lease.generation, lease.requestId, QuiescenceStatus.FAILED_FENCED, lease.deadlineNanos, "fresh exact-neutral inspection failed"); return new AcquireResult(AcquireStatus.NOT_QUIESCENT,null); }
            long epoch = nextEpoch.incrementAndGet(); CoordinatedToken token = new CoordinatedToken(this,id,epoch);
            // Setting the owner, clearing the lease and marking PROMOTED happen under one write
            // lock, so no legacy permit can slip in between.
            owner = token; quiescenceLease=null; quiescence=new QuiescenceSnapshot(lease.generation, lease.requestId, QuiescenceStatus.PROMOTED, lease.deadlineNanos, "single-use lease promoted to coordinated token");
            return new AcquireResult(AcquireStatus.ACQUIRED, token);
        } finally { lock.writeLock().unlock(); }
    }

    public boolean cancelQuiescence(long generation, String detail) {
        // Only a snapshot of the same generation that is not terminal can be cancelled. CANCELLED
        // removes the fence, and a null detail becomes an empty string.
        lock.writeLock().lock(); try { if (quiescence.generation() != generation || quiescence.terminal()) return false; quiescenceLease=null; quiescence=new QuiescenceSnapshot(generation, quiescence.requestId(), QuiescenceStatus.CANCELLED, quiescence.deadlineNanos(), detail); return true; } finally { lock.writeLock().unlock(); }
    }

    /**
     * Returns the volatile snapshot without locking and never expires it, so its status may be
     * past its deadline.
     */
    public QuiescenceSnapshot quiescenceSnapshot() { return quiescence; }
    /** Expires a requested or granted quiescence whose deadline has passed; plain snapshot reads never expire it. */
    public QuiescenceSnapshot refreshQuiescence(long nowNanos) {
        lock.writeLock().lock(); try {
            if ((quiescence.status()==QuiescenceStatus.REQUESTED || quiescence.status()==QuiescenceStatus.GRANTED) && nowNanos > quiescence.deadlineNanos()) return expireUnsafe("quiescence deadline elapsed");
            return quiescence;
        } finally { lock.writeLock().unlock(); }
    }

    /** Acquires and inspects readiness atomically; the predicate runs while the exclusive lane lock is held. */
    public AcquireResult tryAcquireForHandback(String transitionId, BooleanSupplier ownerAwareReadiness) {
        // The readiness predicate runs under the write lock with the new token already installed
        // as owner.
        return tryAcquireIfNeutral(transitionId, ownerAwareReadiness);
    }

    public boolean release(CoordinatedToken token) {
        lock.writeLock().lock();
        try {
            // Only the current token clears the owner; stale or foreign tokens return false and
            // change nothing. The quiescence state is left alone.
            if (!isCurrentUnsafe(token)) return false;
            owner = null; return true;
        } finally { lock.writeLock().unlock(); }
    }

    public void requireCurrent(CoordinatedToken token) {
        if (!isCurrent(token)) throw new SecurityException("stale or foreign intervention token");
    }

    public boolean isCurrent(CoordinatedToken token) {
        // The read lock orders this check with writes; on a thread that already holds the write
        // lock it does not block.
        lock.readLock().lock();
        try { return isCurrentUnsafe(token); } finally { lock.readLock().unlock(); }
    }

    public Mode mode() { return owner == null ? Mode.LEGACY : Mode.COORDINATED; }
    /**
     * Lock-free check of volatile fields; unlike tryEnterLegacyMutation it has no exemption for
     * the service thread, and the result can change at once.
     */
    public boolean legacyMutationAllowed() { return owner == null && !legacyWritersFencedUnsafe(); }
    /**
     * The owner is copied into a local once, so a release between the null check and the read
     * cannot cause a null dereference.
     */
    public long currentEpoch() { CoordinatedToken current = owner; return current == null ? 0 : current.epoch; }
    public String currentExperimentId() { CoordinatedToken current = owner; return current == null ? "" : current.experimentId; }

    private boolean isCurrentUnsafe(CoordinatedToken token) {
        return token != null && token.lane == this && owner == token;
    }

    /**
     * Expects a lock to be held by the caller; REQUESTED, GRANTED and FAILED_FENCED are the states
     * that fence writers.
     */
    private boolean legacyWritersFencedUnsafe() {
        QuiescenceStatus status = quiescence.status();
        return status == QuiescenceStatus.REQUESTED || status == QuiescenceStatus.GRANTED || status == QuiescenceStatus.FAILED_FENCED;
    }

    private QuiescenceSnapshot expireUnsafe(String detail) {
        // Keeps the generation, requestId and deadline and drops the lease, so an expired grant
        // cannot be promoted.
        quiescenceLease=null; quiescence=new QuiescenceSnapshot(quiescence.generation(), quiescence.requestId(), QuiescenceStatus.EXPIRED, quiescence.deadlineNanos(), detail); return quiescence;
    }

    private static String requireText(String value, String field) {
        // Blank or null ids are rejected, and the stored id is trimmed, so " x " is stored as "x".
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(field + " is required");
        return value.trim();
    }
}
