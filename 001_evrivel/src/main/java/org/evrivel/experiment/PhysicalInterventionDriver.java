/*
 * Defines the contract a physical intervention driver implements: a validated Descriptor of what
 * it touches, hashed State snapshots, and operations to apply, roll back, verify, recover after
 * restart and contain. Descriptor and State enforce their invariants in their compact
 * constructors, so any instance that exists has passed them. A State's identity is a SHA-256 over
 * its sorted key/value pairs, so states with equal contents share an identity. Drivers that supply
 * no semantic evidence fall back to a NOT_VERIFIED record naming the driver.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.LegacyInterventionLane;

/** Physical implementation contract for generated interventions. */
public interface PhysicalInterventionDriver {
    enum SemanticProofMode {
        EXTERNAL_BOUND_GUARD,
        DRIVER_BOUND
    }

    record Descriptor(String driverIdentity, String implementationKey, StrategySpec.RuntimeCapability runtimeCapability,
            StrategySpec.RollbackLevel rollbackLevel, SortedSet<String> primitiveKinds, SortedSet<String> effectScopes,
            SortedSet<String> resources, SortedSet<ProactiveEcosystemSurface.Domain> domains,
            PlayerIntentProtectionPolicy.PlayerPreferenceImpact playerPreferenceImpact,
            PlayerIntentProtectionPolicy.VisualImpact visualImpact, SemanticProofMode semanticProofMode,
            boolean renderRelated, boolean exactReadbackRequired, boolean restartRecoveryExact) {
        /**
         * Text fields pass through ContractValues.requireText, and each set is replaced by a
         * sorted unmodifiable copy before the rules below run, so the checks see normalized
         * values.
         */
        public Descriptor {
            driverIdentity = ContractValues.requireText(driverIdentity, "driverIdentity");
            implementationKey = ContractValues.requireText(implementationKey, "implementationKey");
            Objects.requireNonNull(runtimeCapability, "runtimeCapability");
            Objects.requireNonNull(rollbackLevel, "rollbackLevel");
            primitiveKinds = immutable(primitiveKinds, "primitiveKind");
            effectScopes = immutable(effectScopes, "effectScope");
            resources = immutable(resources, "resource");
            domains = immutableDomains(domains);
            Objects.requireNonNull(playerPreferenceImpact, "playerPreferenceImpact");
            Objects.requireNonNull(visualImpact, "visualImpact");
            Objects.requireNonNull(semanticProofMode, "semanticProofMode");
            if (rollbackLevel == StrategySpec.RollbackLevel.UNSUPPORTED)
                throw new IllegalArgumentException("physical driver requires rollback");
            // A null set becomes empty in the copy helpers and is rejected here, so every set
            // needs at least one element.
            if (primitiveKinds.isEmpty() || effectScopes.isEmpty() || resources.isEmpty() || domains.isEmpty())
                throw new IllegalArgumentException("driver requires primitives/scopes/resources/domains");
            // Both flags must be true; a descriptor with either one false cannot be constructed.
            if (!exactReadbackRequired || !restartRecoveryExact)
                throw new IllegalArgumentException(
                        "generated physical driver requires exact readback and restart recovery");
        }

        /**
         * Copies into a naturally ordered TreeSet, which drops duplicates and checks each element.
         * A null source yields an empty set.
         */
        private static SortedSet<String> immutable(Collection<String> source, String label) {
            TreeSet<String> out = new TreeSet<>();
            if (source != null)
                for (String value : source)
                    out.add(ContractValues.requireText(value, label));
            return Collections.unmodifiableSortedSet(out);
        }

        /**
         * Domains are ordered by constant name, not declaration order, so iteration is
         * alphabetical by name.
         */
        private static SortedSet<ProactiveEcosystemSurface.Domain> immutableDomains(
                Collection<ProactiveEcosystemSurface.Domain> source) {
            TreeSet<ProactiveEcosystemSurface.Domain> out =
                    new TreeSet<>(Comparator.comparing(ProactiveEcosystemSurface.Domain::name));
            if (source != null)
                for (ProactiveEcosystemSurface.Domain value : source)
                    out.add(Objects.requireNonNull(value, "domain"));
            return Collections.unmodifiableSortedSet(out);
        }
    }

    /**
     * Holds a value map plus a content-derived identity. A blank identity asks the constructor to
     * compute it, and any other identity must match.
     */
    record State(SortedMap<String, String> values, String identity) {
        public State {
            // Copying into a TreeMap fixes the key order that the hash below depends on; a null
            // map becomes empty.
            values = Collections.unmodifiableSortedMap(new TreeMap<>(values == null ? Map.of() : values));
            StringBuilder b = new StringBuilder("physical-state-v1|");
            values.forEach((k, v) -> {
                ContractValues.appendCanonical(b, "k", ContractValues.requireText(k, "state key"));
                // Null values are encoded as empty text, so a null value and an empty value
                // produce the same identity.
                ContractValues.appendCanonical(b, "v", v == null ? "" : v);
            });
            String expected = "sha256:" + ContractValues.sha256(b.toString());
            if (identity == null || identity.isBlank()) {
                identity = expected;
            }
            // A supplied identity that differs from the recomputed one is rejected, so a State
            // cannot carry an identity belonging to other contents.
            if (!expected.equals(identity))
                throw new IllegalArgumentException("physical state identity mismatch");
        }
        /**
         * Passes a blank identity so the hash is always computed.
         */
        public static State of(Map<String,String> values) { return new State(new TreeMap<>(values), ""); }
        /**
         * An absent key reads as empty text, the same as a key mapped to empty or null.
         */
        public String value(String key) { return values.getOrDefault(key, ""); }
    }

    Descriptor descriptor();
    boolean supportsVector(Map<String, String> vector);
    boolean readyControlState();
    State snapshot();
    /** Expected post-apply observation for the authorized vector. */
    State expectedAppliedState(Map<String, String> authorizedVector);
    /**
     * apply receives both the pre and post states, while rollback receives only the state to
     * return to.
     */
    void apply(LegacyInterventionLane.CoordinatedToken token, State pre, State post);
    void rollback(LegacyInterventionLane.CoordinatedToken token, State expected);
    boolean verify(State expected);
    boolean recoverAfterRestart(State expected);

    /** Driver-owned semantic evidence; unavailable unless a driver provides it. */
    default DriverSemanticEvidence semanticEvidence() {
        // Uses the descriptor's driverIdentity as the evidence source.
        return DriverSemanticEvidence.unavailable(descriptor().driverIdentity(),
                "driver-bound semantic evidence not implemented");
    }

    void emergencyContain();

    /** Semantic result reported by a driver. */
    record DriverSemanticEvidence(SemanticVerdict verdict, String source, String checks,
            boolean evidenceAvailable, String failure) {
        /**
         * Only verdict is mandatory; null text fields are normalized to empty strings.
         */
        public DriverSemanticEvidence {
            Objects.requireNonNull(verdict, "verdict");
            source = source == null ? "" : source;
            checks = checks == null ? "" : checks;
            failure = failure == null ? "" : failure;
        }
        /**
         * Records evidence as not available, with a NOT_VERIFIED verdict and a fixed checks
         * marker, while keeping the caller's failure text.
         */
        public static DriverSemanticEvidence unavailable(String source, String failure) {
            return new DriverSemanticEvidence(SemanticVerdict.NOT_VERIFIED, source,
                    "NO_DRIVER_BOUND_SEMANTIC_EVIDENCE", false, failure);
        }
    }
}
