/*
 * Decides whether an adaptive optimization artifact may be used by checking that it declares the
 * required behavior-equivalence tokens. Four evaluate overloads accept a synthesized definition, a
 * strategy spec, a bound tool or a mini optimizer program. The definition and strategy paths go
 * through evaluateContract, which compares declared invariants and forbidden effects against two
 * fixed token sets. Each outcome is built by allowed or blocked, which stamp it with a SHA-256
 * policy identity over the policy version, reason and material. The class holds no mutable state.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Deterministic admissibility gate for adaptive components: optimization may change
 * implementation cost, but never mod behavior, visible effects, API contracts, persistence,
 * synchronization, event side effects, or call-count.
 */
public final class ModBehaviorPreservationPolicy {
    /**
     * POLICY_VERSION feeds every result identity, so changing it changes all identities; the other
     * constants are the literal tokens that declarations must contain.
     */
    public static final String POLICY_VERSION = "ao-mod-behavior-preservation-v1";
    public static final String REQUIRE_FUNCTIONAL_EQUIVALENCE = "mod-functional-behavior-equivalence";
    public static final String REQUIRE_SIDE_EFFECT_EQUIVALENCE = "mod-side-effect-equivalence";
    public static final String FORBID_GAMEPLAY_LOGIC_CHANGE = "mod-gameplay-logic-change";
    public static final String FORBID_EVENT_SIDE_EFFECT_CHANGE = "mod-event-side-effect-change";
    public static final String FORBID_PERSISTENCE_CHANGE = "mod-persistence-change";
    public static final String FORBID_SYNCHRONIZATION_CHANGE = "mod-synchronization-change";
    public static final String FORBID_API_CONTRACT_CHANGE = "mod-api-contract-change";
    public static final String FORBID_SEMANTIC_TIMING_CHANGE = "mod-semantic-timing-change";
    public static final String FORBID_CALL_OMISSION = "mod-call-omission";
    public static final String FORBID_CALL_DUPLICATION = "mod-call-duplication";

    /**
     * Both sets are sorted and unmodifiable and are returned directly by the accessors below; a
     * declaration passes when it holds every token here, and extra tokens are ignored.
     */
    private static final SortedSet<String> REQUIRED_INVARIANTS = Collections.unmodifiableSortedSet(
        new TreeSet<>(Set.of(REQUIRE_FUNCTIONAL_EQUIVALENCE, REQUIRE_SIDE_EFFECT_EQUIVALENCE)));
    private static final SortedSet<String> REQUIRED_FORBIDDEN = Collections.unmodifiableSortedSet(new TreeSet<>(Set.of(
        FORBID_GAMEPLAY_LOGIC_CHANGE, FORBID_EVENT_SIDE_EFFECT_CHANGE, FORBID_PERSISTENCE_CHANGE,
        FORBID_SYNCHRONIZATION_CHANGE, FORBID_API_CONTRACT_CHANGE, FORBID_SEMANTIC_TIMING_CHANGE,
        FORBID_CALL_OMISSION, FORBID_CALL_DUPLICATION)));

    public enum Decision { ALLOWED, BLOCKED }
    /**
     * HISTORICAL_FBB_SEMANTIC_GUARD results come only from the fixed exemptions in the strategy
     * and tool overloads, which skip the token checks.
     */
    public enum Reason {
        EXPLICIT_EQUIVALENCE_CONTRACT,
        HISTORICAL_FBB_SEMANTIC_GUARD,
        MISSING_EQUIVALENCE_INVARIANT,
        MISSING_FORBIDDEN_EFFECT,
        UNSUPPORTED_SEMANTIC_MECHANISM,
        MISSING_INPUT
    }

    public record Result(Decision decision, Reason reason, String policyIdentity, String detail) {
        /**
         * A null detail becomes an empty string, while decision and reason must be non-null.
         */
        public Result {
            Objects.requireNonNull(decision, "decision"); Objects.requireNonNull(reason, "reason");
            policyIdentity = ContractValues.requireText(policyIdentity, "policyIdentity");
            detail = detail == null ? "" : detail;
        }
        public boolean allowed() { return decision == Decision.ALLOWED; }
    }

    public SortedSet<String> requiredInvariants() { return REQUIRED_INVARIANTS; }
    public SortedSet<String> requiredForbiddenEffects() { return REQUIRED_FORBIDDEN; }

    /** Evaluate the generated physical definition and its semantic probe contract. */
    public Result evaluate(SynthesizedPhysicalCapabilityDefinition definition) {
        // A missing definition or probe is blocked with empty material, so every such result gets
        // the same identity.
        if (definition == null || definition.semanticProbe() == null) return blocked(Reason.MISSING_INPUT,
            "generated physical definition/probe unavailable", "");
        var probe = definition.semanticProbe();
        // The token contract is checked before the mechanism, so a definition lacking tokens
        // reports that failure even when its mechanism is unsupported.
        Result contract = evaluateContract(probe.invariants(), probe.forbiddenEffects(),
            definition.definitionIdentity());
        if (!contract.allowed()) return contract;
        // Each known mechanism must be paired with one probe kind: the two cache mechanisms need
        // CACHE_IDENTITY and the two IO-wrap mechanisms need STREAM_BYTE_IDENTITY. For example,
        // nbt-io-wrap-v1 with a CACHE_IDENTITY probe is blocked as unsupported, and any unlisted
        // mechanism is blocked too.
        boolean supported = switch (definition.mechanismIdentity()) {
            case "ao:mechanism/json-reload-cache-v1", "ao:mechanism/resource-location-cache-v1" ->
                probe.kind() == GeneratedSemanticProbeProgram.ProbeKind.CACHE_IDENTITY;
            case "ao:mechanism/nbt-io-wrap-v1", "ao:mechanism/resource-reload-io-wrap-v1" ->
                probe.kind() == GeneratedSemanticProbeProgram.ProbeKind.STREAM_BYTE_IDENTITY;
            default -> false;
        };
        if (!supported) return blocked(Reason.UNSUPPORTED_SEMANTIC_MECHANISM,
            "no behavior-preserving semantic proof contract exists for mechanism", definition.mechanismIdentity());
        return allowed(Reason.EXPLICIT_EQUIVALENCE_CONTRACT, definition.definitionIdentity());
    }

    /** Evaluate a strategy's declared semantic invariants and forbidden effects. */
    public Result evaluate(StrategySpec spec) {
        if (spec == null || spec.binding() == null || spec.safety() == null) return blocked(Reason.MISSING_INPUT,
            "strategy/binding/safety unavailable", "");
        // A strategy bound to this exact implementation key is allowed without checking its
        // declared invariants or forbidden effects.
        if ("org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1".equals(
            spec.binding().implementationKey())) return allowed(Reason.HISTORICAL_FBB_SEMANTIC_GUARD,
            spec.identity().value());
        return evaluateContract(spec.safety().semanticInvariants(), spec.safety().forbiddenEffects(),
            spec.identity().value());
    }

    /** Evaluate an already-bound physical tool by its required safety invariants. */
    public Result evaluate(SynthesizedOptimizationTool tool) {
        if (tool == null) return blocked(Reason.MISSING_INPUT, "tool unavailable", "");
        // The exemption needs all three conditions: an allowed primitive set, this exact target
        // and this exact group.
        if (historicalFbbPrimitives(tool.primitiveKinds()) && "ao:fbb-varint-hook".equals(tool.target())
            && "ao:fbb-network".equals(tool.group())) return allowed(Reason.HISTORICAL_FBB_SEMANTIC_GUARD,
            tool.toolIdentity());
        // Tools and mini optimizer programs are checked only for the two required invariants; no
        // forbidden-effect set is compared for them.
        if (!tool.requiredSafetyInvariants().containsAll(REQUIRED_INVARIANTS)) return blocked(
            Reason.MISSING_EQUIVALENCE_INVARIANT, "tool does not carry functional/side-effect equivalence",
            tool.toolIdentity());
        return allowed(Reason.EXPLICIT_EQUIVALENCE_CONTRACT, tool.toolIdentity());
    }

    /** Evaluate a mini optimizer program by its required safety invariants. */
    public Result evaluate(GeneratedMiniOptimizerProgram program) {
        if (program == null) return blocked(Reason.MISSING_INPUT, "mini optimizer unavailable", "");
        if (!program.requiredSafetyInvariants().containsAll(REQUIRED_INVARIANTS)) return blocked(
            Reason.MISSING_EQUIVALENCE_INVARIANT, "mini optimizer does not carry mod-behavior equivalence",
            program.programIdentity());
        return allowed(Reason.EXPLICIT_EQUIVALENCE_CONTRACT, program.programIdentity());
    }

    /**
     * Null collections count as empty and so are blocked; invariants are checked first, so a
     * declaration missing both kinds reports MISSING_EQUIVALENCE_INVARIANT.
     */
    private Result evaluateContract(Collection<String> invariants, Collection<String> forbidden, String material) {
        TreeSet<String> i = new TreeSet<>(invariants == null ? Set.of() : invariants);
        TreeSet<String> f = new TreeSet<>(forbidden == null ? Set.of() : forbidden);
        if (!i.containsAll(REQUIRED_INVARIANTS)) return blocked(Reason.MISSING_EQUIVALENCE_INVARIANT,
            "optimization must preserve mod functional behavior and side effects", material);
        if (!f.containsAll(REQUIRED_FORBIDDEN)) return blocked(Reason.MISSING_FORBIDDEN_EFFECT,
            "optimization must forbid gameplay/API/persistence/sync/timing/call-count changes", material);
        return allowed(Reason.EXPLICIT_EQUIVALENCE_CONTRACT, material);
    }

    private static boolean historicalFbbPrimitives(Collection<String> primitives) {
        // True only when the collection is non-empty and every entry is BATCH or VARINT_FAST:
        // [BATCH] passes, while [BATCH, OTHER] and [] do not.
        if (primitives == null || primitives.isEmpty()) return false;
        Set<String> allowed = Set.of("BATCH", "VARINT_FAST");
        return allowed.containsAll(primitives);
    }
    /**
     * Allowed results always carry the same fixed detail text.
     */
    private static Result allowed(Reason reason, String material) { return new Result(Decision.ALLOWED, reason,
        identity(reason, material), "mod functional behavior is immutable; only implementation cost may change"); }
    private static Result blocked(Reason reason, String detail, String material) { return new Result(Decision.BLOCKED,
        reason, identity(reason, material), detail); }
    /**
     * The identity covers policy version, reason name and material but not detail, so results with
     * equal reason and material share an identity whatever their detail; null material hashes like
     * an empty string.
     */
    private static String identity(Reason reason, String material) { StringBuilder out = new StringBuilder();
        ContractValues.appendCanonical(out, "policy", POLICY_VERSION); ContractValues.appendCanonical(out, "reason",
        reason.name()); ContractValues.appendCanonical(out, "material", material == null ? "" : material);
        return "mod-behavior-policy:sha256:" + ContractValues.sha256(out.toString()); }
}
