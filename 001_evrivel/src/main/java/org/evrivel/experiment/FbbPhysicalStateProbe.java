/*
 * Reads the current physical state behind a bound candidate executor and reports it as a validated
 * snapshot with status READY, UNKNOWN or INCOMPATIBLE. probe dispatches on the implementation key.
 * The FBB key is read directly through a StateReader, which by default calls the pilot's snapshot.
 * Any other key goes through a DriverResolver, which must return a driver whose key and vector
 * match the binding. Resolvers can be registered per pilot in a static weak map, so probes built
 * with the one-argument constructor pick them up. Read or resolve failures are caught and turned
 * into UNKNOWN instead of being thrown.
 */
package org.evrivel.experiment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.evrivel.FriendlyByteBufPilotIntervention;

public final class FbbPhysicalStateProbe {
    public enum ProbeStatus {
        READY, UNKNOWN, INCOMPATIBLE
    }

    public record PhysicalProbeSnapshot(ProbeStatus status, String implementationKey, Boolean ao2FbbPack,
            Boolean varintFastEnabled, Integer varintFastCap, boolean observable, boolean neutral, boolean quiescent,
            SortedMap<String, String> provenance) {
        /**
         * Enforces consistency between status and values. A null key becomes "". READY needs
         * observable state. READY on the FBB key needs all three typed values, while READY on any
         * other key must leave them null. Unobservable snapshots must carry no values and false
         * neutral and quiescent flags, which is why incompatible and unknown pass false
         * throughout.
         */
        public PhysicalProbeSnapshot {
            if (status == null) {
                throw new IllegalArgumentException("status is required");
            }
            implementationKey = implementationKey == null ? "" : implementationKey;
            provenance = ContractValues.immutableSorted(provenance, "provenance");
            boolean fbb = "org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
                    .equals(implementationKey);
            if (status == ProbeStatus.READY && !observable) {
                throw new IllegalArgumentException("READY requires observable physical state");
            }
            if (status == ProbeStatus.READY && fbb && (ao2FbbPack == null || varintFastEnabled == null
                    || varintFastCap == null)) {
                throw new IllegalArgumentException("READY FBB requires exact typed physical values");
            }
            if (status == ProbeStatus.READY && !fbb && (ao2FbbPack != null || varintFastEnabled != null
                    || varintFastCap != null)) {
                throw new IllegalArgumentException("general physical probe cannot invent FBB values");
            }
            if (!observable && (ao2FbbPack != null || varintFastEnabled != null || varintFastCap != null || neutral
                    || quiescent)) {
                throw new IllegalArgumentException("unobservable state cannot invent physical values");
            }
        }
    }

    @FunctionalInterface
    interface StateReader {
        FriendlyByteBufPilotIntervention.PhysicalState read();
    }

    @FunctionalInterface
    public interface DriverResolver {
        Optional<PhysicalInterventionDriver> resolve(String implementationKey, Map<String, String> physicalVector);
    }

    /**
     * Keyed weakly on the pilot, so an entry can disappear once its pilot is unreachable. The map
     * is synchronized, but callers still lock on it so computeIfAbsent followed by add runs as one
     * step.
     */
    private static final Map<FriendlyByteBufPilotIntervention, ResolverSet> INSTALLED_RESOLVERS = Collections
            .synchronizedMap(new WeakHashMap<>());

    private static final class ResolverSet implements DriverResolver {
        /**
         * Resolvers are held only weakly, so a resolver with no other strong reference can be
         * collected and silently drop out of the set.
         */
        private final List<WeakReference<DriverResolver>> resolvers = new ArrayList<>();

        /**
         * Stale references are purged first, and a resolver that is already present, compared by
         * identity, is not added again.
         */
        synchronized void add(DriverResolver resolver) {
            compact();
            for (WeakReference<DriverResolver> ref : resolvers) {
                if (ref.get() == resolver) {
                    return;
                }
            }
            resolvers.add(new WeakReference<>(resolver));
        }

        @Override
        public synchronized Optional<PhysicalInterventionDriver> resolve(String implementationKey,
                Map<String, String> physicalVector) {
            compact();
            // Resolution needs exactly one live resolver. With none or with several, the result is
            // empty, and probeGenerated then reports INCOMPATIBLE.
            if (resolvers.size() != 1) {
                return Optional.empty();
            }
            DriverResolver exact = resolvers.get(0).get();
            return exact == null ? Optional.empty() : exact.resolve(implementationKey, physicalVector);
        }

        private void compact() {
            resolvers.removeIf(ref -> ref.get() == null);
        }
    }

    private final StateReader reader;
    private final DriverResolver driverResolver;

    /**
     * The resolver set is captured at construction. Resolvers added later to an existing set are
     * seen, but a probe built before the first install for that pilot keeps a null resolver.
     */
    public FbbPhysicalStateProbe(FriendlyByteBufPilotIntervention intervention) {
        this(intervention, installedResolver(intervention));
    }

    static void installDriverResolver(FriendlyByteBufPilotIntervention intervention, DriverResolver resolver) {
        if (intervention == null || resolver == null) {
            throw new IllegalArgumentException("intervention and resolver are required");
        }
        synchronized (INSTALLED_RESOLVERS) {
            INSTALLED_RESOLVERS.computeIfAbsent(intervention, ignored -> new ResolverSet()).add(resolver);
        }
    }

    /**
     * Returning null for a null pilot lets the two-argument constructor raise its own
     * "intervention is required" error.
     */
    private static DriverResolver installedResolver(FriendlyByteBufPilotIntervention intervention) {
        if (intervention == null) {
            return null;
        }
        synchronized (INSTALLED_RESOLVERS) {
            return INSTALLED_RESOLVERS.get(intervention);
        }
    }

    public FbbPhysicalStateProbe(FriendlyByteBufPilotIntervention intervention, DriverResolver driverResolver) {
        if (intervention == null) {
            throw new IllegalArgumentException("intervention is required");
        }
        // The method reference defers the read, so each probe call takes a fresh snapshot.
        this.reader = intervention::snapshot;
        this.driverResolver = driverResolver;
    }

    FbbPhysicalStateProbe(StateReader reader) {
        this(reader, null);
    }

    FbbPhysicalStateProbe(StateReader reader, DriverResolver driverResolver) {
        if (reader == null) {
            throw new IllegalArgumentException("reader is required");
        }
        this.reader = reader;
        this.driverResolver = driverResolver;
    }

    /**
     * A binding that is not bound, or that has a non-FBB key when no resolver is present, is
     * reported as INCOMPATIBLE with an empty key.
     */
    public PhysicalProbeSnapshot probe(CandidateExecutorRegistry.Result binding) {
        if (binding == null || !binding.bound()) {
            return incompatible("", "exact-fbb-binding-required");
        }
        CandidateExecutorBinding exact = binding.binding();
        if ("org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
                .equals(exact.implementationKey())) {
            return probeFbb(exact);
        }
        if (driverResolver == null) {
            return incompatible("", "exact-fbb-binding-required");
        }
        return probeGenerated(exact);
    }

    /**
     * A null state is thrown and caught like any other read failure. The catch also absorbs any
     * validation error from the snapshot constructor, so every failure ends as UNKNOWN.
     */
    private PhysicalProbeSnapshot probeFbb(CandidateExecutorBinding binding) {
        try {
            FriendlyByteBufPilotIntervention.PhysicalState state = reader.read();
            if (state == null) {
                throw new IllegalStateException("physical state unavailable");
            }
            // Neutral fills both the neutral and the quiescent flags. Executor provenance is
            // written as id@version.
            boolean neutral = state.neutral();
            return new PhysicalProbeSnapshot(ProbeStatus.READY, binding.implementationKey(), state.ao2FbbPack(),
                    state.varintFastEnabled(), state.varintFastCap(), true, neutral, neutral,
                    new TreeMap<>(Map.of("source", "FriendlyByteBufPilotIntervention.snapshot", "executor",
                            binding.executor().executorId() + "@" + binding.executor().implementationVersion())));
        } catch (Throwable ignored) {
            return unknown("org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1",
                    "physical-state-unavailable");
        }
    }

    /**
     * The resolved driver must declare the binding's exact implementation key and accept its
     * vector. Otherwise the result is INCOMPATIBLE, and exceptions thrown anywhere in the process
     * become UNKNOWN.
     */
    private PhysicalProbeSnapshot probeGenerated(CandidateExecutorBinding binding) {
        try {
            PhysicalInterventionDriver driver = driverResolver
                    .resolve(binding.implementationKey(), binding.physicalVector())
                    .orElse(null);
            if (driver == null || !binding.implementationKey().equals(driver.descriptor().implementationKey())
                    || !driver.supportsVector(binding.physicalVector())) {
                return incompatible(binding.implementationKey(), "exact-registered-generated-driver-required");
            }
            PhysicalInterventionDriver.State state = driver.snapshot();
            if (state == null) {
                return unknown(binding.implementationKey(), "generated-driver-state-unavailable");
            }
            boolean readyControl = driver.readyControlState();
            TreeMap<String, String> provenance = new TreeMap<>();
            provenance.put("source", "PhysicalInterventionDriver.snapshot");
            provenance.put("driverIdentity", driver.descriptor().driverIdentity());
            provenance.put("implementation", driver.descriptor().implementationKey());
            provenance.put("stateIdentity", state.identity());
            provenance.put("readyControlState", Boolean.toString(readyControl));
            // State values are copied with a "state." prefix, so they cannot overwrite the fixed
            // provenance keys.
            state.values().forEach((key, value) -> provenance.put("state." + key, value));
            // The typed FBB fields stay null because the snapshot constructor rejects them for
            // non-FBB keys. readyControlState stands in for both neutral and quiescent.
            return new PhysicalProbeSnapshot(ProbeStatus.READY, binding.implementationKey(), null, null, null, true,
                    readyControl, readyControl, provenance);
        } catch (Throwable ignored) {
            return unknown(binding.implementationKey(), "generated-driver-state-unavailable");
        }
    }

    private static PhysicalProbeSnapshot incompatible(String implementationKey, String reason) {
        return new PhysicalProbeSnapshot(ProbeStatus.INCOMPATIBLE, implementationKey, null, null, null, false, false,
                false, new TreeMap<>(Map.of("reason", reason)));
    }

    private static PhysicalProbeSnapshot unknown(String implementationKey, String reason) {
        return new PhysicalProbeSnapshot(ProbeStatus.UNKNOWN, implementationKey, null, null, null, false, false, false,
                new TreeMap<>(Map.of("reason", reason)));
    }
}
