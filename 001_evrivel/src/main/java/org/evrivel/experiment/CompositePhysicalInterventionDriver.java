/*
 * Wraps two to four base physical drivers as a single driver, sorting them by implementation key
 * and sending each call to them by index. Composite vectors and states are flat maps whose keys
 * carry a "component.<i>." prefix; extract and put convert between that flat form and each
 * component's own keys. Apply runs components in index order and undoes work on failure, while
 * rollback, recovery and containment walk them in reverse. Static helpers build and parse the
 * composite implementation key and merge descriptors, so code that holds only keys or descriptors
 * derives the same sorted index as a live instance.
 */
package org.evrivel.experiment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.LegacyInterventionLane;

/**
 * Deterministically coordinates driver-bound attempts. A failed attempt rolls
 * back every component up to and including the failing component.
 */
public final class CompositePhysicalInterventionDriver implements PhysicalInterventionDriver {
    public static final String IMPLEMENTATION_PREFIX = "ao:composite-physical-driver/v1/";
    public static final String EXECUTOR_ID = "ao:composite-physical-driver";
    public static final String IMPLEMENTATION_VERSION = "1";
    /**
     * Upper bound of the 2..MAX_COMPONENTS range checked by the constructor, key building, key
     * parsing and descriptor merging.
     */
    public static final int MAX_COMPONENTS = 4;

    /**
     * Sorted by implementation key, so list position i is the index used in the "component.i."
     * prefix and matches the order componentImplementationKeys returns for the same keys.
     */
    private final List<PhysicalInterventionDriver> components;
    private final Descriptor descriptor;

    public CompositePhysicalInterventionDriver(Collection<PhysicalInterventionDriver> supplied) {
        if (supplied == null) throw new IllegalArgumentException("composite components required");
        // The TreeMap sorts by implementation key and detects duplicates through putIfAbsent, so
        // the order of the supplied collection never changes component indexes.
        TreeMap<String,PhysicalInterventionDriver> ordered = new TreeMap<>();
        for (PhysicalInterventionDriver component : supplied) {
            if (component == null) throw new IllegalArgumentException("null composite component");
            Descriptor declared = component.descriptor();
            if (isCompositeKey(declared.implementationKey())) {
                throw new IllegalArgumentException("composite components must be flattened to base drivers");
            }
            if (declared.semanticProofMode() != SemanticProofMode.DRIVER_BOUND) {
                throw new IllegalArgumentException("composite requires driver-bound semantic proof");
            }
            if (!new PlayerIntentProtectionPolicy().evaluate(declared).allowed()) {
                throw new IllegalArgumentException("component violates player intent policy");
            }
            if (ordered.putIfAbsent(declared.implementationKey(), component) != null) {
                throw new IllegalArgumentException("duplicate composite implementation key");
            }
        }
        // Counted after duplicates are rejected, so the range applies to distinct base drivers.
        if (ordered.size() < 2 || ordered.size() > MAX_COMPONENTS) {
            throw new IllegalArgumentException("composite requires bounded 2..4 components");
        }
        this.components = List.copyOf(ordered.values());
        this.descriptor = descriptor(components);
        // The merged descriptor is checked as a whole, in addition to the per-component checks
        // above.
        if (!new PlayerIntentProtectionPolicy().evaluate(descriptor).allowed()) {
            throw new IllegalArgumentException("composite descriptor violates player intent policy");
        }
    }

    @Override public Descriptor descriptor() { return descriptor; }

    /**
     * Each component must receive a non-empty slice it supports, and every key must belong to some
     * component's prefix. Example with two components: {component.0.a, component.1.b, extra}
     * consumes 2 of 3 keys and returns false; a key under component.5. is likewise never consumed.
     */
    @Override public boolean supportsVector(Map<String,String> physicalVector) {
        if (physicalVector == null || physicalVector.isEmpty()) return false;
        Set<String> consumed = new HashSet<>();
        for (int i=0;i<components.size();i++) {
            Map<String,String> slice = extract(physicalVector, i);
            if (slice.isEmpty() || !components.get(i).supportsVector(slice)) return false;
            String prefix = prefix(i);
            physicalVector.keySet().stream().filter(k -> k.startsWith(prefix)).forEach(consumed::add);
        }
        return consumed.size()==physicalVector.size();
    }

    @Override public boolean readyControlState() {
        return components.stream().allMatch(PhysicalInterventionDriver::readyControlState);
    }

    @Override public State snapshot() {
        TreeMap<String,String> values = new TreeMap<>();
        // Each component's values are re-keyed under its index prefix, so equal keys from
        // different components do not collide.
        for (int i=0;i<components.size();i++) put(values, i, components.get(i).snapshot().values());
        return State.of(values);
    }

    @Override public State expectedAppliedState(Map<String,String> physicalVector) {
        // Vectors the composite rejects never reach a component; each accepted component sees only
        // its own stripped slice.
        if (!supportsVector(physicalVector)) throw new IllegalArgumentException("unsupported composite physical vector");
        TreeMap<String,String> values = new TreeMap<>();
        for (int i=0;i<components.size();i++) {
            State part = components.get(i).expectedAppliedState(extract(physicalVector, i));
            put(values, i, part.values());
        }
        return State.of(values);
    }

    @Override public void apply(LegacyInterventionLane.CoordinatedToken token, State captured, State target) {
        // progressed is set before each call, so the component whose apply threw is rolled back
        // too. With three components failing at index 1, rollback runs on 1 then 0 and index 2 is
        // never touched.
        int progressed = -1;
        try {
            for (int i=0;i<components.size();i++) {
                progressed = i;
                components.get(i).apply(token, state(captured, i), state(target, i));
            }
        } catch (RuntimeException failure) {
            for (int i=progressed;i>=0;i--) {
                try {
                    components.get(i).rollback(token, state(captured, i));
                } catch (RuntimeException rollbackFailure) {
                    // A failed rollback is attached to the original exception and that component
                    // is contained, but earlier components are still rolled back.
                    failure.addSuppressed(rollbackFailure);
                    try { components.get(i).emergencyContain(); }
                    catch (RuntimeException containFailure) { failure.addSuppressed(containFailure); }
                }
            }
            // The caller sees the original apply failure, with any rollback or containment
            // failures as suppressed exceptions.
            throw failure;
        }
    }

    /**
     * Every component is attempted in reverse index order even after a failure; the first failure
     * becomes the thrown exception and later ones are suppressed onto it.
     */
    @Override public void rollback(LegacyInterventionLane.CoordinatedToken token, State captured) {
        RuntimeException failure = null;
        for (int i=components.size()-1; i>=0; i--) {
            try {
                components.get(i).rollback(token, state(captured, i));
            } catch (RuntimeException rollbackFailure) {
                if (failure == null) failure = rollbackFailure; else failure.addSuppressed(rollbackFailure);
                try { components.get(i).emergencyContain(); }
                catch (RuntimeException containFailure) { failure.addSuppressed(containFailure); }
            }
        }
        if (failure != null) throw failure;
    }

    @Override public boolean verify(State expected) {
        // Stops at the first component whose slice does not verify.
        for (int i=0;i<components.size();i++) if (!components.get(i).verify(state(expected, i))) return false;
        return true;
    }

    @Override public boolean recoverAfterRestart(State captured) {
        boolean recovered = true;
        // Reverse order mirrors rollback; the loop keeps going after a false or a thrown component
        // so every component gets a recovery attempt.
        for (int i=components.size()-1;i>=0;i--) {
            PhysicalInterventionDriver component = components.get(i);
            State part = state(captured, i);
            try {
                // Because of &&, verify is skipped for a component whose recovery already returned
                // false.
                recovered &= component.recoverAfterRestart(part) && component.verify(part);
            } catch (RuntimeException failure) {
                recovered = false;
                // A throwing component is contained and counted as unrecovered; containment
                // failures are dropped here.
                try { component.emergencyContain(); } catch (RuntimeException ignored) {}
            }
        }
        // After every component has finished, the whole captured state is verified once more
        // across all slices.
        return recovered && verify(captured);
    }

    /**
     * Probes components in index order and stops at the first that throws, lacks evidence or does
     * not pass; only a full pass yields PASS under the composite identity.
     */
    @Override public DriverSemanticEvidence semanticEvidence() {
        StringBuilder checks=new StringBuilder();
        for (PhysicalInterventionDriver component : components) {
            DriverSemanticEvidence evidence;
            try { evidence = component.semanticEvidence(); }
            catch (RuntimeException failure) {
                return DriverSemanticEvidence.unavailable(descriptor.driverIdentity(),
                    "component semantic probe threw " + failure.getClass().getSimpleName());
            }
            if (!evidence.evidenceAvailable()) {
                return DriverSemanticEvidence.unavailable(descriptor.driverIdentity(),
                    "component semantic evidence unavailable: " + component.descriptor().driverIdentity());
            }
            if (evidence.verdict() != SemanticVerdict.PASS) {
                return new DriverSemanticEvidence(evidence.verdict(), descriptor.driverIdentity(),
                    checks + "component=" + component.descriptor().driverIdentity() + ":" + evidence.checks(), true,
                    evidence.failure());
            }
            // Passing entries are joined as "identity=checks" separated by ';', for example
            // "idA=c1;idB=c2".
            if (checks.length() > 0) checks.append(';');
            checks.append(component.descriptor().driverIdentity()).append('=').append(evidence.checks());
        }
        return new DriverSemanticEvidence(SemanticVerdict.PASS, descriptor.driverIdentity(), checks.toString(), true, "");
    }

    /**
     * Each component is contained even if another throws, in reverse index order.
     */
    @Override public void emergencyContain() {
        for (int i=components.size()-1;i>=0;i--) {
            try { components.get(i).emergencyContain(); } catch (RuntimeException ignored) {}
        }
    }

    public static boolean isCompositeKey(String key) { return key != null && key.startsWith(IMPLEMENTATION_PREFIX); }

    /**
     * Nested composite keys are expanded to their base keys, and the TreeSet sorts and removes
     * duplicates, so ["b", composite(a, c), "a"] yields the same key as ["a", "b", "c"].
     */
    public static String implementationKey(Collection<String> componentKeys) {
        TreeSet<String> ordered = new TreeSet<>();
        if (componentKeys != null) {
            for (String key : componentKeys) {
                key = ContractValues.requireText(key, "component implementation key");
                if (isCompositeKey(key)) ordered.addAll(componentImplementationKeys(key));
                else ordered.add(key);
            }
        }
        if (ordered.size() < 2 || ordered.size() > MAX_COMPONENTS) {
            throw new IllegalArgumentException("composite implementation key requires bounded unique base components");
        }
        // The URL-safe alphabet has no '.', so the '.' separator cannot appear inside an encoded
        // component key.
        Base64.Encoder encoder=Base64.getUrlEncoder().withoutPadding();
        StringJoiner joined=new StringJoiner(".", IMPLEMENTATION_PREFIX, "");
        for (String component : ordered) {
            joined.add(encoder.encodeToString(component.getBytes(StandardCharsets.UTF_8)));
        }
        return joined.toString();
    }

    /**
     * Reverses implementationKey: strips the prefix, splits on '.', decodes each token as UTF-8
     * and again flattens nested composite keys into one sorted, duplicate-free list.
     */
    public static List<String> componentImplementationKeys(String implementationKey) {
        if (!isCompositeKey(implementationKey)) throw new IllegalArgumentException("not a composite implementation key");
        String payload=implementationKey.substring(IMPLEMENTATION_PREFIX.length());
        if (payload.isBlank()) throw new IllegalArgumentException("empty composite implementation key");
        Base64.Decoder decoder=Base64.getUrlDecoder();
        TreeSet<String> ordered=new TreeSet<>();
        for (String encoded : payload.split("\\.")) {
            if (encoded.isBlank()) throw new IllegalArgumentException("malformed composite component token");
            String key=new String(decoder.decode(encoded), StandardCharsets.UTF_8);
            // Recursion lets a key that encodes another composite key still resolve to base keys
            // only.
            if (isCompositeKey(key)) ordered.addAll(componentImplementationKeys(key));
            else ordered.add(ContractValues.requireText(key, "component implementation key"));
        }
        // Rechecked after decoding, since a hand-made key may decode to one key, duplicates or too
        // many keys.
        if (ordered.size() < 2 || ordered.size() > MAX_COMPONENTS) {
            throw new IllegalArgumentException("invalid composite component count");
        }
        return List.copyOf(ordered);
    }

    /**
     * Builds a composite vector from per-implementation vectors keyed by base implementation key.
     */
    public static SortedMap<String,String> physicalVector(Collection<String> componentKeys,
                                                         Map<String, ? extends Map<String,String>> vectorsByImplementation) {
        // Round-tripping through the composite key gives the flattened, sorted order, so index i
        // here matches the index a constructed composite uses for the same components.
        List<String> ordered = componentImplementationKeys(implementationKey(componentKeys));
        TreeMap<String,String> composite=new TreeMap<>();
        for (int i=0;i<ordered.size();i++) {
            Map<String,String> part = vectorsByImplementation == null ? null : vectorsByImplementation.get(ordered.get(i));
            // Every base component needs a non-empty vector; a missing map or a missing entry both
            // throw.
            if (part == null || part.isEmpty()) throw new IllegalArgumentException("component physical vector unavailable");
            put(composite, i, part);
        }
        return Collections.unmodifiableSortedMap(composite);
    }

    /**
     * Inverse of physicalVector: slices the flat vector by index and keys each slice by its base
     * implementation key.
     */
    public static SortedMap<String,SortedMap<String,String>> splitPhysicalVector(String implementationKey,
                                                                                 Map<String,String> compositeVector) {
        List<String> ordered = componentImplementationKeys(implementationKey);
        TreeMap<String,SortedMap<String,String>> split=new TreeMap<>();
        for (int i=0;i<ordered.size();i++) {
            TreeMap<String,String> slice=new TreeMap<>(extract(compositeVector == null ? Map.of() : compositeVector, i));
            if (slice.isEmpty()) throw new IllegalArgumentException("component physical vector unavailable");
            split.put(ordered.get(i), Collections.unmodifiableSortedMap(slice));
        }
        // Slices never overlap, so their total size equals the input size only when no key lies
        // outside the component prefixes.
        int consumed=split.values().stream().mapToInt(Map::size).sum();
        if (compositeVector == null || consumed != compositeVector.size()) {
            throw new IllegalArgumentException("composite physical vector contains unknown component keys");
        }
        return Collections.unmodifiableSortedMap(split);
    }

    /**
     * Snapshots each component's descriptor in list order and merges them with the same rules used
     * for bare descriptors.
     */
    private static Descriptor descriptor(List<PhysicalInterventionDriver> components) {
        ArrayList<Descriptor> descriptors=new ArrayList<>(components.size());
        for (PhysicalInterventionDriver component : components) descriptors.add(component.descriptor());
        return descriptorFromComponents(descriptors);
    }

    /** Rebuilds the composite descriptor from component descriptors without touching mutable driver state. */
    public static Descriptor descriptorFromComponents(Collection<Descriptor> descriptors) {
        if (descriptors == null) throw new IllegalArgumentException("composite descriptors required");
        TreeMap<String,Descriptor> ordered=new TreeMap<>();
        for (Descriptor declared : descriptors) {
            if (declared == null) throw new IllegalArgumentException("null composite descriptor");
            if (isCompositeKey(declared.implementationKey())) {
                throw new IllegalArgumentException("composite descriptors must be flattened to base drivers");
            }
            if (declared.semanticProofMode() != SemanticProofMode.DRIVER_BOUND) {
                throw new IllegalArgumentException("composite requires driver-bound semantic proof");
            }
            if (!new PlayerIntentProtectionPolicy().evaluate(declared).allowed()) {
                throw new IllegalArgumentException("component violates player intent policy");
            }
            // Duplicates are rejected here as in the constructor, so callers without live drivers
            // get the same validation.
            if (ordered.putIfAbsent(declared.implementationKey(), declared) != null) {
                throw new IllegalArgumentException("duplicate composite implementation key");
            }
        }
        if (ordered.size() < 2 || ordered.size() > MAX_COMPONENTS) {
            throw new IllegalArgumentException("composite requires bounded 2..4 components");
        }
        // The first descriptor in key order provides the capability and rollback level that every
        // other component must match.
        Descriptor first=ordered.firstEntry().getValue();
        TreeSet<String> primitives=new TreeSet<>();
        TreeSet<String> effects=new TreeSet<>();
        TreeSet<String> resources=new TreeSet<>();
        TreeSet<ProactiveEcosystemSurface.Domain> domains=new TreeSet<>(Comparator.comparing(Enum::name));
        TreeSet<String> keys=new TreeSet<>();
        TreeSet<String> identities=new TreeSet<>();
        boolean renderRelated=false;
        PlayerIntentProtectionPolicy.PlayerPreferenceImpact preference=PlayerIntentProtectionPolicy.PlayerPreferenceImpact.NONE;
        PlayerIntentProtectionPolicy.VisualImpact visual=PlayerIntentProtectionPolicy.VisualImpact.NOT_VISUAL;
        for (Descriptor declared : ordered.values()) {
            if (declared.runtimeCapability() != first.runtimeCapability() ||
                declared.rollbackLevel() != first.rollbackLevel()) {
                throw new IllegalArgumentException("composite component execution contracts differ");
            }
            // Only exact rollback with exact readback and exact restart recovery is accepted,
            // which is why the merged descriptor declares both exact flags as true.
            if (declared.rollbackLevel() != StrategySpec.RollbackLevel.EXACT ||
                !declared.exactReadbackRequired() ||
                !declared.restartRecoveryExact()) {
                throw new IllegalArgumentException("composite requires exact rollback/readback/restart recovery");
            }
            // Checked before this component's sets are added, so any overlap with an earlier
            // component is caught; effect scopes and domains may overlap.
            if (!Collections.disjoint(primitives, declared.primitiveKinds())) {
                throw new IllegalArgumentException("composite primitive ownership overlaps");
            }
            if (!Collections.disjoint(resources, declared.resources())) {
                throw new IllegalArgumentException("composite physical resources overlap");
            }
            primitives.addAll(declared.primitiveKinds());
            effects.addAll(declared.effectScopes());
            resources.addAll(declared.resources());
            domains.addAll(declared.domains());
            keys.add(declared.implementationKey());
            identities.add(declared.driverIdentity());
            // The composite is render-related when any component is.
            renderRelated |= declared.renderRelated();
            // Preference becomes READ_ONLY when any component declares READ_ONLY; otherwise it
            // stays NONE.
            if (declared.playerPreferenceImpact() ==
                    PlayerIntentProtectionPolicy.PlayerPreferenceImpact.READ_ONLY) {
                preference=PlayerIntentProtectionPolicy.PlayerPreferenceImpact.READ_ONLY;
            }
            // Visual impact takes the strongest value seen: USER_VISIBLE_EQUIVALENCE_VERIFIED
            // wins, and INTERNAL_EQUIVALENT replaces only NOT_VISUAL, so a later internal
            // component never lowers a verified one.
            if (declared.visualImpact() ==
                    PlayerIntentProtectionPolicy.VisualImpact.USER_VISIBLE_EQUIVALENCE_VERIFIED) {
                visual=PlayerIntentProtectionPolicy.VisualImpact.USER_VISIBLE_EQUIVALENCE_VERIFIED;
            } else if (declared.visualImpact() ==
                    PlayerIntentProtectionPolicy.VisualImpact.INTERNAL_EQUIVALENT &&
                    visual == PlayerIntentProtectionPolicy.VisualImpact.NOT_VISUAL) {
                visual=PlayerIntentProtectionPolicy.VisualImpact.INTERNAL_EQUIVALENT;
            }
        }
        // keys already holds distinct base keys, so this yields the same composite key as
        // implementationKey over the original inputs.
        String implementationKey=implementationKey(keys);
        // The composite identity hashes the sorted component driver identities.
        StringBuilder canonical=new StringBuilder();
        for (String identity : identities) ContractValues.appendCanonical(canonical,"driver",identity);
        // Identities are sorted before hashing, so the composite identity is the same whatever
        // order the components were supplied in.
        String identity="ao:physical-driver/composite:sha256:"+ContractValues.sha256(canonical.toString());
        return new Descriptor(identity, implementationKey, first.runtimeCapability(), first.rollbackLevel(),
            primitives, effects, resources, domains, preference, visual,
            SemanticProofMode.DRIVER_BOUND, renderRelated, true, true);
    }

    private static String prefix(int index) { return "component." + index + "."; }

    /**
     * Returns a new sorted map of the entries under this index's prefix with the prefix removed;
     * an index with no entries gives an empty map, which callers treat as unsupported or
     * unavailable.
     */
    private static Map<String,String> extract(Map<String,String> composite, int index) {
        String prefix = prefix(index);
        TreeMap<String,String> out=new TreeMap<>();
        composite.forEach((key,value) -> { if (key.startsWith(prefix)) out.put(key.substring(prefix.length()), value); });
        return out;
    }

    /**
     * Gives the component at index its own view of a composite state.
     */
    private static State state(State composite, int index) { return State.of(extract(composite.values(), index)); }

    /**
     * Writes source entries into target under the index prefix, the inverse of extract.
     */
    private static void put(Map<String,String> target, int index, Map<String,String> source) {
        String prefix=prefix(index);
        source.forEach((key,value) -> target.put(prefix+key, value));
    }
}
