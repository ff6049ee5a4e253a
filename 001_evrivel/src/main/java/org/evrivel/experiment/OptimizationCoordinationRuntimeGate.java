/*
 * Holds one process-wide coordinator, swapped in by initialize, that publishes this peer's
 * optimization leases through a shared file exchange and arbitrates them with
 * OptimizationCoordinationResolver. Until initialize runs, global returns a disabled instance
 * whose acquire and require calls answer DISABLED_LOCAL_ONLY, which Result.granted counts as
 * granted. acquire builds an intent from a candidate registration and acquireDeclared from
 * explicit values. Both then call acquireIntent, which inside the exchange lock writes a CLAIMED
 * intent, reads live peers, resolves, and on a grant rewrites it as ACTIVE and records it in the
 * active map. requireKey later re-confirms a held lease, skipping file work within the heartbeat
 * window and otherwise renewing and re-resolving; releases and lost arbitrations delete the own
 * record. Every public instance method is synchronized, guarding the maps, counters and
 * last-status fields.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Process-wide peer-aware runtime coordinator for AO's production bootstrap.
 *
 * <p>Leases are exchanged with peers through a shared file exchange and arbitrated by
 * {@link OptimizationCoordinationResolver}. Until initialized, the gate is disabled and grants
 * local-only entry.</p>
 */
public final class OptimizationCoordinationRuntimeGate {
    /**
     * A fresh CLAIMED intent lives 15 s and only has to survive one arbitration; a grant and each
     * renewal give the ACTIVE intent 30 s. requireKey skips revalidation only while the lease was
     * checked less than 5 s ago and still has more than 5 s left.
     */
    public static final long CLAIM_TTL_MS = 15_000L;
    public static final long ACTIVE_TTL_MS = 30_000L;
    public static final long HEARTBEAT_INTERVAL_MS = 5_000L;

    public enum Status { DISABLED_LOCAL_ONLY, GRANTED, CONFLICT, DEGRADED, STALE }

    public record Result(
            Status status,
            String claimIdentity,
            String winnerIdentity,
            String conflictingPeerId,
            String detail) {
        public Result {
            Objects.requireNonNull(status);
            claimIdentity = text(claimIdentity);
            winnerIdentity = text(winnerIdentity);
            conflictingPeerId = text(conflictingPeerId);
            detail = text(detail);
        }
        /**
         * DISABLED_LOCAL_ONLY counts as granted, so callers proceed normally when coordination was
         * never initialized.
         */
        public boolean granted() {
            return status == Status.GRANTED || status == Status.DISABLED_LOCAL_ONLY;
        }
    }

    /**
     * Combines the counters and last status of this gate with figures from the most recent
     * live-peer read.
     */
    public record Snapshot(boolean enabled, String peerId, String root, int activeLocalClaims,
                           long grants, long conflicts, long degraded, long renewals, long releases,
                           int livePeerIntents, int stalePeerIntentsIgnored, int invalidPeerIntentsIgnored,
                           String lastStatus, String lastDetail) {}

    private static final Object INIT_LOCK = new Object();
    /**
     * volatile lets global() see the instance published by initialize without locking; INIT_LOCK
     * only serializes initializers. initialize does not call shutdown on the instance it replaces,
     * so leases held by that instance stay until shutdown is called on it.
     */
    private static volatile OptimizationCoordinationRuntimeGate INSTANCE = disabled();

    public static OptimizationCoordinationRuntimeGate global() {
        return INSTANCE;
    }

    public static void initialize(Path root, String peerId) {
        synchronized (INIT_LOCK) {
            INSTANCE = new OptimizationCoordinationRuntimeGate(root, peerId);
        }
    }

    private static OptimizationCoordinationRuntimeGate disabled() {
        return new OptimizationCoordinationRuntimeGate();
    }

    private final boolean enabled;
    private final String peerId;
    private final OptimizationCoordinationFileExchange exchange;
    private final OptimizationCoordinationResolver resolver = new OptimizationCoordinationResolver();
    /**
     * Maps each lease key to the latest own intent written for it; lastValidatedEpochMs holds the
     * time of its last successful arbitration, and releases and lost arbitrations remove both
     * entries together.
     */
    private final Map<String, OptimizationCoordinationProtocol.Intent> active = new HashMap<>();
    private final Map<String, Long> lastValidatedEpochMs = new HashMap<>();
    /**
     * Counters are only changed while holding this instance's monitor or inside callbacks run from
     * such methods.
     */
    private long grants;
    private long conflicts;
    private long degraded;
    private long renewals;
    private long releases;
    /**
     * Starts as an empty READY snapshot, so snapshot() reports zero peer figures before any
     * exchange read.
     */
    private OptimizationCoordinationFileExchange.Snapshot lastPeers =
            new OptimizationCoordinationFileExchange.Snapshot(
                    OptimizationCoordinationFileExchange.Status.READY,
                    List.of(), 0, 0, "disabled");
    private String lastStatus = "DISABLED";
    private String lastDetail = "production coordination not initialized";

    /**
     * The disabled gate has no exchange; every path that uses exchange checks enabled first.
     */
    private OptimizationCoordinationRuntimeGate() {
        this.enabled = false;
        this.peerId = "";
        this.exchange = null;
    }

    private OptimizationCoordinationRuntimeGate(Path root, String peerId) {
        this.enabled = true;
        this.peerId = ContractValues.requireText(peerId, "peerId");
        this.exchange = new OptimizationCoordinationFileExchange(Objects.requireNonNull(root));
    }

    /**
     * Acquires or revalidates one deterministic peer lease. Within the heartbeat interval an
     * existing lease is confirmed without rewriting files; otherwise it is renewed and revalidated
     * against peer state.
     */
    public synchronized Result acquire(GeneratedCandidateRegistration registration,
                                       CurrentDecisionContext current,
                                       String evidenceIdentity,
                                       long serverSessionId,
                                       long reloadEpoch) {
        if (!enabled) {
            return new Result(Status.DISABLED_LOCAL_ONLY, "", "", "", "coordination disabled outside production bootstrap");
        }
        // A missing registration, context, environment or target is reported as STALE and leaves
        // no file behind.
        if (registration == null || current == null || current.environment() == null || current.target() == null) {
            return fail(Status.STALE, "complete current runtime/target required for peer coordination");
        }
        String leaseKey = candidateLeaseKey(registration.candidate().candidateId().value());
        OptimizationCoordinationProtocol.Intent existing = active.get(leaseKey);
        // An already held lease is re-confirmed instead of claimed again; GRANTED, CONFLICT and
        // DEGRADED are returned as they are, and only STALE falls through to a fresh claim.
        if (existing != null) {
            Result held = requireKey(leaseKey);
            if (held.status() != Status.STALE) return held;
        }
        long now = System.currentTimeMillis();
        OptimizationCoordinationProtocol.Intent intent;
        // Any runtime exception while building the intent turns into STALE carrying the exception
        // message.
        try {
            intent = intent(registration, current, evidenceIdentity, serverSessionId,
                    reloadEpoch, now, CLAIM_TTL_MS, OptimizationCoordinationProtocol.State.CLAIMED);
        } catch (RuntimeException malformed) {
            return fail(Status.STALE, malformed.getMessage());
        }
        return acquireIntent(leaseKey, intent, now);
    }

    /** Confirms a live, uncontested lease for the given candidate. */
    public synchronized Result requireLive(String candidateId) {
        // Uses the same "candidate:" key that acquire builds from the candidate id.
        return requireKey(candidateLeaseKey(candidateId));
    }

    /**
     * Acquires one producer declaration through the shared file-exchange resolver.
     */
    public synchronized Result acquireDeclared(
            String leaseKey,
            String producerIdentity,
            OptimizationCoordinationProtocol.ProducerKind producerKind,
            OptimizationCoordinationProtocol.RuntimeSide runtimeSide,
            String target,
            String group,
            Collection<String> effectScopes,
            Collection<String> resourceKeys,
            String interventionFamily,
            OptimizationCoordinationProtocol.AccessMode accessMode,
            String contextIdentity,
            String evidenceIdentity,
            long serverSessionId,
            long reloadEpoch) {
        if (!enabled) {
            return new Result(Status.DISABLED_LOCAL_ONLY, "", "", "", "coordination disabled outside production bootstrap");
        }
        // Declared leases use the caller's key as given, so it must not collide with keys made by
        // candidateLeaseKey or sustainedLeaseKey.
        leaseKey = ContractValues.requireText(leaseKey, "leaseKey");
        OptimizationCoordinationProtocol.Intent existing = active.get(leaseKey);
        if (existing != null) {
            Result held = requireKey(leaseKey);
            if (held.status() != Status.STALE) return held;
        }
        long now = System.currentTimeMillis();
        OptimizationCoordinationProtocol.Intent intent;
        try {
            intent = OptimizationCoordinationProtocol.create(peerId, producerIdentity, producerKind,
                    runtimeSide, target, group, effectScopes, resourceKeys, interventionFamily,
                    accessMode, contextIdentity, evidenceIdentity, serverSessionId, reloadEpoch,
                    now, CLAIM_TTL_MS, OptimizationCoordinationProtocol.State.CLAIMED);
        } catch (RuntimeException malformed) {
            return fail(Status.STALE, malformed.getMessage());
        }
        return acquireIntent(leaseKey, intent, now);
    }

    /**
     * Writes the own CLAIMED intent before reading peers, so it is part of the state read and seen
     * by any peer reading after it. Any non-granted outcome deletes that record again, so only
     * granted leases stay in the exchange.
     */
    private Result acquireIntent(String leaseKey,
                                 OptimizationCoordinationProtocol.Intent intent,
                                 long now) {
        try {
            return exchange.locked(() -> {
                exchange.writeOwn(intent);
                OptimizationCoordinationFileExchange.Snapshot peers = exchange.readLive(now);
                lastPeers = peers;
                // An unusable peer read counts as DEGRADED and the claim is withdrawn rather than
                // granted blindly.
                if (peers.status() != OptimizationCoordinationFileExchange.Status.READY) {
                    exchange.deleteOwn(peerId, intent.claimIdentity());
                    degraded++;
                    return remember(new Result(Status.DEGRADED, intent.claimIdentity(), "", "", peers.detail()));
                }
                OptimizationCoordinationResolver.Result resolved =
                        resolver.resolve(intent, peers.liveIntents(), now);
                // Both CONFLICT and NO_LIVE_CLAIM from the resolver surface as CONFLICT here.
                if (resolved.status() != OptimizationCoordinationResolver.Status.GRANTED) {
                    exchange.deleteOwn(peerId, intent.claimIdentity());
                    conflicts++;
                    return remember(new Result(Status.CONFLICT, intent.claimIdentity(),
                            resolved.winningClaimIdentity(), resolved.conflictingPeerId(),
                            resolved.detail()));
                }
                // The granted claim is rewritten as ACTIVE with the longer TTL, which also ranks
                // it ahead of CLAIMED peers in later arbitrations.
                OptimizationCoordinationProtocol.Intent activeIntent = intent.renew(now,
                        ACTIVE_TTL_MS, OptimizationCoordinationProtocol.State.ACTIVE);
                exchange.writeOwn(activeIntent);
                active.put(leaseKey, activeIntent);
                lastValidatedEpochMs.put(leaseKey, now);
                grants++;
                return remember(new Result(Status.GRANTED, activeIntent.claimIdentity(),
                        activeIntent.claimIdentity(), "",
                        "peer coordination lease granted; AO authority remains separate"));
            });
        } catch (IOException failure) {
            return fail(Status.DEGRADED, failure.getClass().getSimpleName());
        }
    }

    /**
     * Example of the fast path: validated at 10000 with expiry 40000, a call at 13000 passes (3000
     * < 5000 and 27000 > 5000) without touching files, while a call at 16000 renews and
     * re-resolves.
     */
    private Result requireKey(String leaseKey) {
        if (!enabled) {
            return new Result(Status.DISABLED_LOCAL_ONLY, "", "", "", "coordination disabled outside production bootstrap");
        }
        OptimizationCoordinationProtocol.Intent mine = active.get(leaseKey);
        if (mine == null) return fail(Status.STALE, "no active peer coordination lease");
        long now = System.currentTimeMillis();
        // An expired lease is released, deleting its record, before STALE is returned, so the next
        // acquire starts a fresh claim.
        if (!mine.live(now)) {
            releaseKey(leaseKey);
            return fail(Status.STALE, "peer coordination lease expired");
        }
        long lastValidated = lastValidatedEpochMs.getOrDefault(leaseKey, 0L);
        if (lastValidated > 0L && now - lastValidated < HEARTBEAT_INTERVAL_MS
                && mine.expiresAtEpochMs() - now > HEARTBEAT_INTERVAL_MS) {
            return remember(new Result(Status.GRANTED, mine.claimIdentity(), mine.claimIdentity(), "",
                    "active peer lease valid within heartbeat window"));
        }
        try {
            return exchange.locked(() -> {
                // The lease is renewed and written before peers are read, so the arbitration sees
                // the extended expiry.
                OptimizationCoordinationProtocol.Intent renewed = mine.renew(now,
                        ACTIVE_TTL_MS, OptimizationCoordinationProtocol.State.ACTIVE);
                exchange.writeOwn(renewed);
                OptimizationCoordinationFileExchange.Snapshot peers = exchange.readLive(now);
                lastPeers = peers;
                // On a bad peer read the renewed lease is kept, but lastValidatedEpochMs stays
                // unchanged, so the next call retries the exchange instead of taking the fast
                // path.
                if (peers.status() != OptimizationCoordinationFileExchange.Status.READY) {
                    active.put(leaseKey, renewed);
                    return fail(Status.DEGRADED, peers.detail());
                }
                OptimizationCoordinationResolver.Result resolved =
                        resolver.resolve(renewed, peers.liveIntents(), now);
                // A lease that now loses is dropped both from disk and from memory; a later
                // acquire must claim it again.
                if (resolved.status() != OptimizationCoordinationResolver.Status.GRANTED) {
                    exchange.deleteOwn(peerId, renewed.claimIdentity());
                    active.remove(leaseKey);
                    lastValidatedEpochMs.remove(leaseKey);
                    conflicts++;
                    return remember(new Result(Status.CONFLICT, mine.claimIdentity(),
                            resolved.winningClaimIdentity(), resolved.conflictingPeerId(),
                            resolved.detail()));
                }
                active.put(leaseKey, renewed);
                lastValidatedEpochMs.put(leaseKey, now);
                renewals++;
                return remember(new Result(Status.GRANTED, renewed.claimIdentity(), renewed.claimIdentity(), "",
                        "active peer lease revalidated"));
            });
        } catch (IOException failure) {
            return fail(Status.DEGRADED, failure.getClass().getSimpleName());
        }
    }

    public synchronized void release(String candidateId) {
        releaseKey(candidateLeaseKey(candidateId));
    }

    /** Releases a producer declaration acquired with {@link #acquireDeclared}. */
    public synchronized void releaseDeclared(String leaseKey) {
        releaseKey(leaseKey);
    }

    /**
     * Revalidates a declared lease acquired with {@link #acquireDeclared}.
     */
    public synchronized Result requireDeclared(String leaseKey) {
        return requireKey(leaseKey);
    }

    /**
     * Map entries are removed before the file is deleted, so the lease is forgotten locally even
     * when the deletion fails; that failure only updates the degraded counter and last status.
     */
    private void releaseKey(String leaseKey) {
        if (!enabled || leaseKey == null) return;
        OptimizationCoordinationProtocol.Intent mine = active.remove(leaseKey);
        lastValidatedEpochMs.remove(leaseKey);
        if (mine == null) return;
        try {
            exchange.locked(() -> {
                exchange.deleteOwn(peerId, mine.claimIdentity());
                return null;
            });
            releases++;
        } catch (IOException failure) {
            degraded++;
            lastStatus = "DEGRADED";
            lastDetail = failure.getClass().getSimpleName();
        }
    }

    public synchronized void shutdown() {
        if (!enabled) return;
        // Iterates over a copy because releaseKey removes entries from active.
        for (String key : new ArrayList<>(active.keySet())) releaseKey(key);
    }

    public synchronized Snapshot snapshot() {
        // root is reported only when enabled, since the disabled gate has no exchange.
        return new Snapshot(enabled, peerId, enabled ? exchange.root().toString() : "", active.size(),
                grants, conflicts, degraded, renewals, releases, lastPeers.liveIntents().size(),
                lastPeers.staleIgnored(), lastPeers.invalidIgnored(), lastStatus, lastDetail);
    }

    /**
     * Builds a MUTATE intent with the single scope "strategy-scope:" plus the strategy scope.
     * Resources come from the physical vector keys and the implementation key, whose composite
     * form is split into its components, or kept whole if splitting throws. Primitive kinds are
     * used only when both sources yield nothing. Example: vector keys {a, b} with a blank
     * implementation key give {"physical:a", "physical:b"}, and primitives are not added.
     */
    private OptimizationCoordinationProtocol.Intent intent(GeneratedCandidateRegistration registration,
                                                           CurrentDecisionContext current,
                                                           String evidenceIdentity,
                                                           long session,
                                                           long reload,
                                                           long now,
                                                           long ttl,
                                                           OptimizationCoordinationProtocol.State state) {
        StrategySpec spec = registration.strategySpec();
        OptimizationCoordinationProtocol.ProducerKind kind = producerKind(registration);
        OptimizationCoordinationProtocol.RuntimeSide side = runtimeSide(registration.runtimeSide());
        TreeSet<String> scopes = new TreeSet<>();
        scopes.add("strategy-scope:" + spec.scope());
        TreeSet<String> resources = new TreeSet<>();
        spec.binding().physicalVector().keySet().forEach(k -> resources.add("physical:" + k));
        if (!spec.binding().implementationKey().isBlank()) {
            if (CompositePhysicalInterventionDriver.isCompositeKey(spec.binding().implementationKey())) {
                try {
                    for (String component : CompositePhysicalInterventionDriver
                            .componentImplementationKeys(spec.binding().implementationKey())) {
                        resources.add("implementation:" + component);
                    }
                } catch (RuntimeException malformed) {
                    resources.add("implementation:" + spec.binding().implementationKey());
                }
            } else {
                resources.add("implementation:" + spec.binding().implementationKey());
            }
        }
        if (resources.isEmpty()) spec.primitives().forEach(p -> resources.add("primitive:" + p.kind().value()));
        // For generated mini optimizers the hypothesis identity is appended, so each hypothesis
        // from the same adapter gets its own producer identity.
        String producer = kind == OptimizationCoordinationProtocol.ProducerKind.GENERATED_MINI_OPTIMIZER
                ? registration.adapterSourceIdentity() + ":" + registration.hypothesisIdentity()
                : registration.adapterSourceIdentity();
        String family = spec.family().value() + "|" + registration.transformationIdentity();
        return OptimizationCoordinationProtocol.create(peerId, producer, kind, side, spec.target(),
                spec.group(), scopes, resources, family,
                OptimizationCoordinationProtocol.AccessMode.MUTATE, current.canonicalIdentity(),
                evidenceIdentity, session, reload, now, ttl, state);
    }

    /**
     * The fixed mini-optimizer source identity must match exactly; otherwise "corrective" anywhere
     * in the source or transformation identity, ignoring case, selects CORRECTIVE_OPTIMIZER, and
     * anything else is ADAPTIVE_OPTIMIZER.
     */
    private static OptimizationCoordinationProtocol.ProducerKind producerKind(GeneratedCandidateRegistration r) {
        String source = r.adapterSourceIdentity();
        if ("ao:runtime-generated-mini-optimizer-v1".equals(source)) {
            return OptimizationCoordinationProtocol.ProducerKind.GENERATED_MINI_OPTIMIZER;
        }
        if (source.toLowerCase(Locale.ROOT).contains("corrective") || r.transformationIdentity().toLowerCase(Locale.ROOT).contains("corrective")) {
            return OptimizationCoordinationProtocol.ProducerKind.CORRECTIVE_OPTIMIZER;
        }
        return OptimizationCoordinationProtocol.ProducerKind.ADAPTIVE_OPTIMIZER;
    }

    /**
     * valueOf needs the exact constant name; a null or unmatched name falls back to UNKNOWN, which
     * the resolver treats as overlapping every side.
     */
    private static OptimizationCoordinationProtocol.RuntimeSide runtimeSide(String side) {
        try {
            return OptimizationCoordinationProtocol.RuntimeSide.valueOf(side);
        } catch (Exception ignored) {
            return OptimizationCoordinationProtocol.RuntimeSide.UNKNOWN;
        }
    }

    /**
     * Only DEGRADED increments a counter here; STALE results only update the last status and
     * detail.
     */
    private Result fail(Status status, String detail) {
        if (status == Status.DEGRADED) degraded++;
        return remember(new Result(status, "", "", "", detail));
    }

    /**
     * Records the status name and detail that snapshot() later reports.
     */
    private Result remember(Result r) {
        lastStatus = r.status().name();
        lastDetail = r.detail();
        return r;
    }

    /**
     * The "sustained:" prefix keeps these keys apart from the "candidate:" keys in the shared
     * active map.
     */
    public static String sustainedLeaseKey(String intentId) {
        return "sustained:" + ContractValues.requireText(intentId, "intentId");
    }

    private static String candidateLeaseKey(String candidateId) {
        return "candidate:" + ContractValues.requireText(candidateId, "candidateId");
    }

    private static String text(String s) { return s == null ? "" : s; }
}
