/*
 * Decides, without side effects, whether a live local optimization declaration may proceed against
 * the live peer declarations that conflict with it. resolve keeps only the live intents that
 * conflicts flags against the local one and adds the local intent itself. It sorts them with a
 * fixed total order and grants only when the local claim comes first. On a loss it reports the
 * winner plus the sorted scopes and resources the two share. The private helpers test and compute
 * set overlap and build unmodifiable sorted sets.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Pure deterministic policy for overlapping optimization declarations.
 *
 * <p>The resolver is side-effect free. It decides whether a live local declaration may proceed
 * or conflicts with an overlapping peer declaration.</p>
 */
public final class OptimizationCoordinationResolver {
    /**
     * resolve returns GRANTED, CONFLICT or NO_LIVE_CLAIM.
     */
    public enum Status {
        GRANTED,
        CONFLICT,
        NO_LIVE_CLAIM,
        BLOCKED
    }

    /** Deterministic arbitration result with auditable conflict identities. */
    public record Result(
            Status status,
            String winningClaimIdentity,
            String conflictingPeerId,
            SortedSet<String> overlappingScopes,
            SortedSet<String> overlappingResources,
            String detail) {
        /**
         * Null strings become empty and both sets are copied into unmodifiable TreeSets, so
         * results always hold non-null values in sorted order; only status must be supplied.
         */
        public Result {
            Objects.requireNonNull(status, "status");
            winningClaimIdentity = winningClaimIdentity == null ? "" : winningClaimIdentity;
            conflictingPeerId = conflictingPeerId == null ? "" : conflictingPeerId;
            overlappingScopes = immutable(overlappingScopes);
            overlappingResources = immutable(overlappingResources);
            detail = detail == null ? "" : detail;
        }
    }

    /**
     * Arbitrates the local declaration against the supplied live, conflicting declarations.
     *
     * <p>Expired claims are ignored. Active claims win over merely claimed ones, then the oldest
     * claim wins, with peer id and claim identity as tie-breakers.</p>
     */
    public Result resolve(
            OptimizationCoordinationProtocol.Intent mine,
            Collection<OptimizationCoordinationProtocol.Intent> all,
            long nowEpochMs) {
        // A null or expired local claim ends arbitration at once; null entries inside all are
        // skipped in the loop below.
        if (mine == null || all == null || !mine.live(nowEpochMs)) {
            return new Result(Status.NO_LIVE_CLAIM, "", "", set(), set(), "live local claim required");
        }
        ArrayList<OptimizationCoordinationProtocol.Intent> contenders = new ArrayList<>();
        for (OptimizationCoordinationProtocol.Intent other : all) {
            // conflicts returns false for an intent with the local claim identity, so the local
            // intent, or a copy of it read back from the exchange, never enters the list here.
            if (other != null && other.live(nowEpochMs) && conflicts(mine, other)) {
                contenders.add(other);
            }
        }
        // Puts the local intent among the contenders by claim identity, so the list is never empty
        // when the winner is taken below.
        if (contenders.stream().noneMatch(v -> v.claimIdentity().equals(mine.claimIdentity()))) {
            contenders.add(mine);
        }
        // Order: ACTIVE before any other state, then earlier creation time, then peer id, then
        // claim identity. Example: a local CLAIMED intent created at 1000 loses to a peer ACTIVE
        // intent created at 2000, because state ranks first; two CLAIMED intents both created at
        // 1000 from peers "a" and "b" resolve to "a".
        contenders.sort(Comparator
                .comparingInt((OptimizationCoordinationProtocol.Intent v) ->
                        v.state() == OptimizationCoordinationProtocol.State.ACTIVE ? 0 : 1)
                .thenComparingLong(OptimizationCoordinationProtocol.Intent::createdAtEpochMs)
                .thenComparing(OptimizationCoordinationProtocol.Intent::peerId)
                .thenComparing(OptimizationCoordinationProtocol.Intent::claimIdentity));
        OptimizationCoordinationProtocol.Intent winner = contenders.get(0);
        if (winner.claimIdentity().equals(mine.claimIdentity())) {
            return new Result(Status.GRANTED, mine.claimIdentity(), "", set(), set(),
                    "deterministic peer lease granted");
        }
        // The shared sets can be empty when the conflict came only from an exclusive or
        // same-target rule rather than from overlap.
        return new Result(Status.CONFLICT, winner.claimIdentity(), winner.peerId(),
                intersection(mine.effectScopes(), winner.effectScopes()),
                intersection(mine.resourceKeys(), winner.resourceKeys()),
                "overlapping mutating peer lease already wins deterministic arbitration");
    }

    /**
     * Conflict is conservative. Overlapping scope or resource intent suffices on overlapping sides;
     * exclusive mutation also conflicts on the same target/group.
     */
    public boolean conflicts(
            OptimizationCoordinationProtocol.Intent a,
            OptimizationCoordinationProtocol.Intent b) {
        // Every test below treats a and b alike, so the result does not depend on argument order.
        if (a == null || b == null || a.claimIdentity().equals(b.claimIdentity())) {
            return false;
        }
        if (!sideOverlaps(a.runtimeSide(), b.runtimeSide())) {
            return false;
        }
        // Observe-shared readers do not mutate and may therefore coexist for awareness.
        if (!a.mutating() && !b.mutating()) {
            return false;
        }
        // A shared-read declaration only stands aside when the other declaration does not mutate.
        if (((a.accessMode() == OptimizationCoordinationProtocol.AccessMode.SHARED_READ
                || a.accessMode() == OptimizationCoordinationProtocol.AccessMode.OBSERVE) && !b.mutating())
                || ((b.accessMode() == OptimizationCoordinationProtocol.AccessMode.SHARED_READ
                || b.accessMode() == OptimizationCoordinationProtocol.AccessMode.OBSERVE) && !a.mutating())) {
            return false;
        }
        // Same target means equal target and equal group; matching only one of them does not
        // count.
        boolean sameTarget = a.target().equals(b.target()) && a.group().equals(b.group());
        boolean scopeOverlap = intersects(a.effectScopes(), b.effectScopes());
        boolean resourceOverlap = intersects(a.resourceKeys(), b.resourceKeys());
        boolean exclusive =
                a.accessMode() == OptimizationCoordinationProtocol.AccessMode.EXCLUSIVE_MUTATE
                        || b.accessMode() == OptimizationCoordinationProtocol.AccessMode.EXCLUSIVE_MUTATE;
        // With any EXCLUSIVE_MUTATE side, a shared target/group alone is enough, even with
        // disjoint scopes and resources.
        if (exclusive) {
            return sameTarget || scopeOverlap || resourceOverlap;
        }
        if (resourceOverlap || scopeOverlap) {
            return true;
        }
        // Example: same target, scopes {x} and {y}, both resource sets non-empty and disjoint:
        // nothing overlaps and no set is empty, so there is no conflict.
        if (sameTarget) {
            // Same target with unspecified scopes or resources is treated as conflicting.
            return a.effectScopes().isEmpty() || b.effectScopes().isEmpty()
                    || a.resourceKeys().isEmpty() || b.resourceKeys().isEmpty();
        }
        return false;
    }

    /**
     * UNKNOWN on either side counts as overlapping every side, and CROSS_SIDE overlaps every side.
     */
    private static boolean sideOverlaps(
            OptimizationCoordinationProtocol.RuntimeSide a,
            OptimizationCoordinationProtocol.RuntimeSide b) {
        if (a == OptimizationCoordinationProtocol.RuntimeSide.UNKNOWN
                || b == OptimizationCoordinationProtocol.RuntimeSide.UNKNOWN) {
            return true;
        }
        return a == b
                || a == OptimizationCoordinationProtocol.RuntimeSide.CROSS_SIDE
                || b == OptimizationCoordinationProtocol.RuntimeSide.CROSS_SIDE;
    }

    /**
     * Null or empty collections never intersect, which is why empty scopes or resources can only
     * conflict through the same-target or exclusive rules.
     */
    private static boolean intersects(Collection<String> a, Collection<String> b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return false;
        }
        // Hashes the smaller collection and scans the larger one, stopping at the first shared
        // element.
        Set<String> small = a.size() <= b.size() ? new HashSet<>(a) : new HashSet<>(b);
        Collection<String> large = a.size() <= b.size() ? b : a;
        for (String v : large) {
            if (small.contains(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null argument gives an empty set; otherwise the result holds the elements of a that also
     * occur in b, in sorted order.
     */
    private static SortedSet<String> intersection(Collection<String> a, Collection<String> b) {
        TreeSet<String> out = new TreeSet<>();
        if (a != null && b != null) {
            out.addAll(a);
            out.retainAll(new TreeSet<>(b));
        }
        return Collections.unmodifiableSortedSet(out);
    }

    private static SortedSet<String> set() {
        return Collections.unmodifiableSortedSet(new TreeSet<>());
    }

    /**
     * TreeSet sorts with natural ordering, so a null element inside v throws NullPointerException.
     */
    private static SortedSet<String> immutable(Collection<String> v) {
        return Collections.unmodifiableSortedSet(new TreeSet<>(v == null ? Set.of() : v));
    }
}
