/*
 * Builds a per-fact table stating where each strategy fact is durably held in a registration, or
 * that it is transient or missing. audit fills all sixteen Fact entries. For an incomplete input
 * every entry is BLOCKED. Otherwise fourteen entries get fixed classifications with a source
 * description, and only context/target and side/runtime depend on the registration's values. The
 * returned map is an unmodifiable copy, and every result reports no write, lifecycle, trust or
 * execution effect.
 */
package org.evrivel.generated.strategies;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.evrivel.experiment.GeneratedCandidateRegistration;

/**
 * Audits which strategy facts are authoritative in durable registrations. Runtime lifecycle, trust and execution state have
 * explicit rejection classes and are never represented as a durable strategy definition.
 */
public final class GeneratedStrategyRepresentationDurabilityAudit {
    public enum Classification { AUTHORITATIVE_STRATEGY_SPEC, DERIVED_RECONSTRUCTIBLE, TRANSIENT_RUNTIME_STATE,
        MISSING_DURABLE_REPRESENTATION, BLOCKED }
    public enum Fact { STRATEGY_IDENTITY, CANDIDATE_IDENTITY, PRIMITIVES_OPERATORS, PARAMETERS, COMPOSITION_PLAN,
        CONTEXT_TARGET, SIDE_RUNTIME, LINEAGE_PARENTAGE, PROVENANCE_GENERATION, APPLICABILITY,
        RESTART_REQUIREMENT, REQUIRED_CAPABILITIES, SCHEMA_VERSION, SEMANTIC_FINGERPRINT,
        LIFECYCLE_TRUST, EXECUTION_STATE }
    /**
     * durableSource is descriptive text naming where the fact lives, not a value read from the
     * registration.
     */
    public record Finding(Fact fact, Classification classification, String durableSource) {}
    public record Result(Map<Fact, Finding> findings, boolean writeAttempted, boolean lifecycleChanged,
        boolean trustChanged, boolean executionTriggered) {}

    public Result audit(GeneratedCandidateRegistration registration) {
        // The EnumMap keeps findings in Fact declaration order when iterated.
        EnumMap<Fact, Finding> findings = new EnumMap<>(Fact.class);
        // A registration without its spec or candidate still yields an entry for every Fact, each
        // BLOCKED, so callers never see a partial table.
        if (registration == null || registration.strategySpec() == null || registration.candidate() == null) {
            for (Fact fact : Fact.values()) put(findings, fact, Classification.BLOCKED, "complete registration required");
            return result(findings);
        }
        put(findings, Fact.STRATEGY_IDENTITY, Classification.AUTHORITATIVE_STRATEGY_SPEC, "StrategySpec.identity/canonicalForm");
        put(findings, Fact.CANDIDATE_IDENTITY, Classification.AUTHORITATIVE_STRATEGY_SPEC, "CandidateSpec.candidateId/canonicalForm");
        put(findings, Fact.PRIMITIVES_OPERATORS, Classification.AUTHORITATIVE_STRATEGY_SPEC, "StrategySpec.primitives");
        put(findings, Fact.PARAMETERS, Classification.AUTHORITATIVE_STRATEGY_SPEC, "StrategySpec.parameters and primitive parameters");
        put(findings, Fact.COMPOSITION_PLAN, Classification.AUTHORITATIVE_STRATEGY_SPEC, "primitive order/dependencies and CandidateSpec planReference");
        // Decided by the stored context value, not by schemaVersion: a registration holding ABSENT
        // is reported as missing with the v1 wording whatever its version.
        put(findings, Fact.CONTEXT_TARGET, present(registration.canonicalRuntimeContext()) ? Classification.AUTHORITATIVE_STRATEGY_SPEC
            : Classification.MISSING_DURABLE_REPRESENTATION,
            present(registration.canonicalRuntimeContext()) ? "registration v2 context plus StrategySpec target/group/scope"
                : "registration v1 has no runtime context");
        // Example: a runtimeSide of UNKNOWN, blank or null gives MISSING_DURABLE_REPRESENTATION;
        // any other value counts as an authoritative side.
        put(findings, Fact.SIDE_RUNTIME, knownSide(registration.runtimeSide()) ? Classification.AUTHORITATIVE_STRATEGY_SPEC
            : Classification.MISSING_DURABLE_REPRESENTATION,
            knownSide(registration.runtimeSide()) ? "registration v2 runtimeSide" : "registration v1 runtime side is UNKNOWN");
        put(findings, Fact.LINEAGE_PARENTAGE, Classification.AUTHORITATIVE_STRATEGY_SPEC, "StrategySpec.lineage");
        put(findings, Fact.PROVENANCE_GENERATION, Classification.AUTHORITATIVE_STRATEGY_SPEC,
            "origin, lineage transformation/generation, registration transformation and adapter source");
        put(findings, Fact.APPLICABILITY, Classification.AUTHORITATIVE_STRATEGY_SPEC,
            "activation/invalidation conditions and context constraints");
        put(findings, Fact.RESTART_REQUIREMENT, Classification.AUTHORITATIVE_STRATEGY_SPEC, "StrategySpec.safety.runtimeCapability");
        put(findings, Fact.REQUIRED_CAPABILITIES, Classification.AUTHORITATIVE_STRATEGY_SPEC,
            "compatibility requirements, binding, safety mechanisms and rollback capability");
        put(findings, Fact.SCHEMA_VERSION, Classification.AUTHORITATIVE_STRATEGY_SPEC, "StrategySpec and GeneratedCandidateRegistration schema versions");
        // Classed as derived because it can be recomputed from the durable definition, as
        // DurableStrategySpecV2Reconstruction does.
        put(findings, Fact.SEMANTIC_FINGERPRINT, Classification.DERIVED_RECONSTRUCTIBLE, "canonical durable definition");
        // Lifecycle, trust and execution are always classed as transient here, whatever the
        // registration holds.
        put(findings, Fact.LIFECYCLE_TRUST, Classification.TRANSIENT_RUNTIME_STATE, "excluded from strategy definition");
        put(findings, Fact.EXECUTION_STATE, Classification.TRANSIENT_RUNTIME_STATE, "excluded from strategy definition");
        return result(findings);
    }
    private static Result result(EnumMap<Fact, Finding> findings) {
        // Copying before wrapping keeps later changes to the working map out of the returned view.
        return new Result(Collections.unmodifiableMap(new EnumMap<>(findings)), false, false, false, false);
    }
    private static void put(EnumMap<Fact, Finding> findings, Fact fact, Classification classification, String source) {
        findings.put(fact, new Finding(fact, classification, source));
    }
    /**
     * ABSENT and UNKNOWN are the same sentinels that DurableStrategySpecV2Reconstruction rejects,
     * so a fact reported missing here also blocks reconstruction.
     */
    private static boolean present(String value){return value != null && !value.isBlank() && !"ABSENT".equals(value);}
    private static boolean knownSide(String value){return value != null && !value.isBlank() && !"UNKNOWN".equals(value);}
}
