/*
 * Keeps registered physical intervention drivers keyed by implementation key. It resolves keys to
 * drivers, building restart-staged or composite drivers on demand from registered ones. register
 * refuses composite and restart-staged keys and anything the player-intent policy disallows, so
 * derived drivers exist only through resolve. Resolution tries a direct lookup, then composes
 * derived keys recursively under a depth cap and cycle guard, and re-checks the policy on the
 * result. Every public instance method synchronizes on the registry, so the map is read and
 * written under one lock.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.evrivel.FriendlyByteBufPilotIntervention;

public final class PhysicalInterventionDriverRegistry {
    public enum Registration { REGISTERED, IDEMPOTENT, REJECTED_POLICY, CONFLICT }
    /**
     * Sorted by implementation key, which keeps descriptors() ordered; holds only directly
     * registered drivers.
     */
    private final TreeMap<String, PhysicalInterventionDriver> byImplementation = new TreeMap<>();
    private final PlayerIntentProtectionPolicy playerIntentPolicy;

    public PhysicalInterventionDriverRegistry(PlayerIntentProtectionPolicy playerIntentPolicy) {
        this.playerIntentPolicy = Objects.requireNonNull(playerIntentPolicy, "playerIntentPolicy");
    }

    /**
     * On a fresh registry the only non-REGISTERED outcome is REJECTED_POLICY, which becomes an
     * exception here.
     */
    public static PhysicalInterventionDriverRegistry withFbb(FriendlyByteBufPilotIntervention pilot) {
        var r = new PhysicalInterventionDriverRegistry(new PlayerIntentProtectionPolicy());
        if (r.register(new FbbPhysicalInterventionDriver(pilot)) != Registration.REGISTERED) {
            throw new IllegalStateException("FBB driver registration failed");
        }
        return r;
    }

    public synchronized Registration register(PhysicalInterventionDriver driver) {
        // A null driver is reported as REJECTED_POLICY rather than thrown.
        if (driver == null) return Registration.REJECTED_POLICY;
        PhysicalInterventionDriver.Descriptor d = driver.descriptor();
        // Composite and restart-staged keys are only composed from registered drivers, never registered directly.
        if (CompositePhysicalInterventionDriver.isCompositeKey(d.implementationKey())
                || RestartStagedPhysicalInterventionDriverAdapter.isRestartStagedKey(d.implementationKey())
                || !playerIntentPolicy.evaluate(d).allowed()) {
            return Registration.REJECTED_POLICY;
        }
        PhysicalInterventionDriver existing = byImplementation.get(d.implementationKey());
        // Re-registering a key keeps the first driver. An equal descriptor yields IDEMPOTENT even
        // for a different driver object, and an unequal one yields CONFLICT.
        if (existing != null) return existing.descriptor().equals(d) ? Registration.IDEMPOTENT : Registration.CONFLICT;
        byImplementation.put(d.implementationKey(), driver);
        return Registration.REGISTERED;
    }

    /**
     * Besides the descriptor policy check, the policy also sees the vector, and the driver must
     * accept it via supportsVector. Any failure returns empty.
     */
    public synchronized Optional<PhysicalInterventionDriver> resolve(String implementationKey, Map<String, String> vector) {
        PhysicalInterventionDriver d = resolveOrCompose(implementationKey == null ? "" : implementationKey,
                new HashSet<>(), 0);
        if (d == null
                || !playerIntentPolicy.evaluate(d.descriptor(), vector).allowed()
                || !d.supportsVector(vector)) {
            return Optional.empty();
        }
        return Optional.of(d);
    }

    /**
     * Checks only the descriptor-level policy, so a driver found here may still be refused by the
     * vector-aware overload.
     */
    public synchronized Optional<PhysicalInterventionDriver> resolve(String implementationKey) {
        PhysicalInterventionDriver d = resolveOrCompose(implementationKey == null ? "" : implementationKey,
                new HashSet<>(), 0);
        return d == null || !playerIntentPolicy.evaluate(d.descriptor()).allowed() ? Optional.empty() : Optional.of(d);
    }

    /**
     * Lists each registered descriptor and, for wrappable ones, the derived restart-staged
     * descriptor under its own key. Composite descriptors are not listed.
     */
    public synchronized SortedMap<String, PhysicalInterventionDriver.Descriptor> descriptors() {
        TreeMap<String, PhysicalInterventionDriver.Descriptor> out = new TreeMap<>();
        byImplementation.forEach((k, v) -> {
            PhysicalInterventionDriver.Descriptor base = v.descriptor();
            out.put(k, base);
            if (RestartStagedPhysicalInterventionDriverAdapter.wrappable(base)) {
                PhysicalInterventionDriver.Descriptor staged =
                        RestartStagedPhysicalInterventionDriverAdapter.descriptorFor(base);
                out.put(staged.implementationKey(), staged);
            }
        });
        return Collections.unmodifiableSortedMap(out);
    }

    /** Resolves a registered driver, or composes a restart-staged or composite driver from registered ones. */
    private PhysicalInterventionDriver resolveOrCompose(String key, Set<String> visiting, int depth) {
        // Direct hits return before the depth and cycle checks, so a registered key resolves at
        // any depth.
        PhysicalInterventionDriver direct = byImplementation.get(key);
        if (direct != null) return direct;
        // Stops at depth 4 or when the key is already on the current path, so a key that leads
        // back to itself returns null instead of recursing without end.
        if (depth >= 4 || !visiting.add(key)) return null;
        try {
            if (RestartStagedPhysicalInterventionDriverAdapter.isRestartStagedKey(key)) {
                String base = RestartStagedPhysicalInterventionDriverAdapter.baseImplementationKey(key);
                PhysicalInterventionDriver baseDriver = resolveOrCompose(base, visiting, depth + 1);
                if (baseDriver == null
                        || !RestartStagedPhysicalInterventionDriverAdapter.wrappable(baseDriver.descriptor())) {
                    return null;
                }
                PhysicalInterventionDriver staged =
                        new RestartStagedPhysicalInterventionDriverAdapter(baseDriver);
                // The wrapper's own key must equal the requested key, so a key that parses as
                // restart-staged but does not round-trip is refused. The policy is also checked
                // again on the wrapped descriptor.
                return staged.descriptor().implementationKey().equals(key)
                        && playerIntentPolicy.evaluate(staged.descriptor()).allowed() ? staged : null;
            }
            if (!CompositePhysicalInterventionDriver.isCompositeKey(key)) return null;
            ArrayList<PhysicalInterventionDriver> parts = new ArrayList<>();
            // Any unresolvable component makes the whole composite unresolvable.
            for (String part : CompositePhysicalInterventionDriver.componentImplementationKeys(key)) {
                PhysicalInterventionDriver component = resolveOrCompose(part, visiting, depth + 1);
                if (component == null) return null;
                parts.add(component);
            }
            CompositePhysicalInterventionDriver composite = new CompositePhysicalInterventionDriver(parts);
            // Same round-trip and policy check as the restart-staged branch, applied to the
            // composite's descriptor.
            return composite.descriptor().implementationKey().equals(key)
                    && playerIntentPolicy.evaluate(composite.descriptor()).allowed() ? composite : null;
        } catch (RuntimeException invalid) {
            return null;
        } finally {
            // Removing the key after each attempt lets sibling branches compose the same key
            // again, so only keys on the current path count as cycles.
            visiting.remove(key);
        }
    }
}
