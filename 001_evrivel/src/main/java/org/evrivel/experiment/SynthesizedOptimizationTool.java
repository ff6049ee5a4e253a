/*
 * Describes one validated tool that runs a fixed, ordered list of optimizer primitives, together
 * with the candidates, strategies and lifecycle events that support it. The compact constructor
 * normalizes every collection. It then rejects the record unless both stored hashes, toolIdentity
 * and supportIdentity, match values recomputed from its own fields, so records are built through
 * extracted or composed, which compute those hashes first. semanticIdentity hashes only what the
 * tool executes, while supportIdentity hashes that tool hash plus provenance and the coherent
 * snapshot it came from. composed merges two existing tools, unioning their invariants and
 * provenance sets.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A fully bounded, reviewable composition of existing optimizer primitives.
 */
public record SynthesizedOptimizationTool(
        int schemaVersion,
        Origin origin,
        String toolIdentity,
        String target,
        String group,
        List<StrategySpec.Primitive> expansion,
        SortedSet<String> requiredSafetyInvariants,
        StrategySpec.RuntimeCapability runtimeCapability,
        StrategySpec.RollbackLevel rollbackLevel,
        SortedSet<String> componentToolIdentities,
        SortedSet<String> supportingCandidateIds,
        SortedSet<String> supportingStrategyIdentities,
        SortedSet<String> supportingDispositionEventIds,
        long coherentGeneration,
        String knowledgePayloadHash,
        String lifecyclePayloadHash,
        String supportIdentity) {

    /**
     * Both identity hashes include this value, so changing it changes every tool hash, and records
     * carrying the old version fail construction.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * EXTRACTED_TRUSTED_STRATEGY tools must list no component tools, while COMPOSED_TOOLS tools
     * need at least two, as the constructor enforces.
     */
    public enum Origin { EXTRACTED_TRUSTED_STRATEGY, COMPOSED_TOOLS }

    public SynthesizedOptimizationTool {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported tool schema");
        }
        Objects.requireNonNull(origin, "origin");
        target = ContractValues.requireText(target, "target");
        group = ContractValues.requireText(group, "group");
        // Normalization runs before the size and hash checks, so a null expansion becomes empty
        // and fails the bound, and a repeated primitive kind throws before any hashing. Two to
        // sixteen primitives are accepted: one or seventeen throws.
        expansion = canonicalExpansion(expansion);
        if (expansion.size() < 2 || expansion.size() > 16) {
            throw new IllegalArgumentException(
                    "synthesized tool must contain a bounded multi-primitive expansion");
        }
        // Each set field is replaced with a sorted, unmodifiable copy, so duplicates collapse and
        // the identities below are computed from the normalized values rather than the caller's
        // collections.
        requiredSafetyInvariants = texts(requiredSafetyInvariants, "safetyInvariant");
        Objects.requireNonNull(runtimeCapability, "runtimeCapability");
        Objects.requireNonNull(rollbackLevel, "rollbackLevel");
        if (rollbackLevel == StrategySpec.RollbackLevel.UNSUPPORTED) {
            throw new IllegalArgumentException(
                    "unsupported rollback cannot back a synthesized tool");
        }
        componentToolIdentities = texts(componentToolIdentities, "componentToolIdentity");
        supportingCandidateIds = texts(supportingCandidateIds, "supportingCandidateId");
        supportingStrategyIdentities = texts(
                supportingStrategyIdentities, "supportingStrategyIdentity");
        supportingDispositionEventIds = texts(
                supportingDispositionEventIds, "supportingDispositionEventId");
        // Components may be empty, but every tool needs at least one supporting candidate, one
        // strategy and one disposition event.
        if (supportingCandidateIds.isEmpty() || supportingStrategyIdentities.isEmpty()
                || supportingDispositionEventIds.isEmpty()) {
            throw new IllegalArgumentException("tool support provenance is incomplete");
        }
        if (coherentGeneration < 0L) {
            throw new IllegalArgumentException("negative coherent generation");
        }
        knowledgePayloadHash = ContractValues.requireText(
                knowledgePayloadHash, "knowledgePayloadHash");
        lifecyclePayloadHash = ContractValues.requireText(
                lifecyclePayloadHash, "lifecyclePayloadHash");
        // The caller's toolIdentity must equal the hash recomputed from target, group, expansion,
        // invariants, runtime and rollback, so editing any of those fields without recomputing the
        // hash throws.
        String expectedTool = semanticIdentity(
                target, group, expansion, requiredSafetyInvariants,
                runtimeCapability, rollbackLevel);
        if (!expectedTool.equals(toolIdentity)) {
            throw new IllegalArgumentException("tool identity mismatch");
        }
        // The support hash covers the already checked tool hash plus provenance, generation and
        // both payload hashes; changing only the generation yields a different value and fails
        // here.
        String expectedSupport = supportIdentity(
                origin, toolIdentity, componentToolIdentities, supportingCandidateIds,
                supportingStrategyIdentities, supportingDispositionEventIds,
                coherentGeneration, knowledgePayloadHash, lifecyclePayloadHash);
        if (!expectedSupport.equals(supportIdentity)) {
            throw new IllegalArgumentException("tool support identity mismatch");
        }
        // composed removes the new tool's own hash from its component set before construction, so
        // this check does not fire during normal composition.
        if (componentToolIdentities.contains(toolIdentity)) {
            throw new IllegalArgumentException("tool cannot contain itself");
        }
        if (origin == Origin.EXTRACTED_TRUSTED_STRATEGY && !componentToolIdentities.isEmpty()) {
            throw new IllegalArgumentException("extracted tool cannot invent component lineage");
        }
        if (origin == Origin.COMPOSED_TOOLS && componentToolIdentities.size() < 2) {
            throw new IllegalArgumentException(
                    "composed tool requires at least two component tools");
        }
    }

    /**
     * Builds a single-strategy tool from one strategy spec, its candidate registration, that
     * candidate's lifecycle entry and a coherent snapshot. The candidate and strategy sets hold
     * one value each, events come from the lifecycle entry, and generation and payload hashes come
     * from the snapshot. A lifecycle entry with no disposition events makes the constructor reject
     * the tool as incomplete provenance.
     */
    public static SynthesizedOptimizationTool extracted(
            StrategySpec spec,
            GeneratedCandidateRegistration registration,
            CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle,
            CoherentDecisionInputSnapshot coherent) {
        Objects.requireNonNull(spec, "spec");
        Objects.requireNonNull(registration, "registration");
        Objects.requireNonNull(lifecycle, "lifecycle");
        Objects.requireNonNull(coherent, "coherent");
        if (spec.safety() == null || spec.rollback() == null) {
            throw new IllegalArgumentException(
                    "tool source requires explicit safety and rollback contracts");
        }
        // Copied into a TreeSet so the same sorted invariant set is both hashed here and stored in
        // the record.
        var invariants = new TreeSet<>(spec.safety().semanticInvariants());
        String tool = semanticIdentity(
                spec.target(), spec.group(), spec.primitives(), invariants,
                spec.safety().runtimeCapability(), spec.rollback().level());
        var candidates = sorted(Set.of(registration.candidate().candidateId().value()));
        var strategies = sorted(Set.of(spec.identity().value()));
        var events = sorted(lifecycle.dispositionEventIds());
        String support = supportIdentity(
                Origin.EXTRACTED_TRUSTED_STRATEGY, tool, Set.of(), candidates, strategies,
                events, coherent.generationId(),
                coherent.sources().knowledgePayloadHash(),
                coherent.sources().lifecyclePayloadHash());
        // The empty component set satisfies the rule that extracted tools list no components.
        return new SynthesizedOptimizationTool(
                SCHEMA_VERSION, Origin.EXTRACTED_TRUSTED_STRATEGY, tool,
                spec.target(), spec.group(), spec.primitives(), invariants,
                spec.safety().runtimeCapability(), spec.rollback().level(),
                new TreeSet<>(), candidates, strategies, events,
                coherent.generationId(),
                coherent.sources().knowledgePayloadHash(),
                coherent.sources().lifecyclePayloadHash(), support);
    }

    /**
     * Takes target, group, runtime and rollback from left only, so the caller must first confirm
     * that right matches; the composer does this. The expansion passed in, not either side's own,
     * decides the new tool hash.
     */
    static SynthesizedOptimizationTool composed(
            SynthesizedOptimizationTool left,
            SynthesizedOptimizationTool right,
            List<StrategySpec.Primitive> expansion,
            CoherentDecisionInputSnapshot coherent) {
        var invariants = new TreeSet<>(left.requiredSafetyInvariants());
        invariants.addAll(right.requiredSafetyInvariants());
        String tool = semanticIdentity(
                left.target(), left.group(), expansion, invariants,
                left.runtimeCapability(), left.rollbackLevel());
        // Lineage is flattened: both direct tools plus each one's own components, so composing an
        // already composed tool records every ancestor once.
        var components = new TreeSet<String>();
        components.add(left.toolIdentity());
        components.add(right.toolIdentity());
        components.addAll(left.componentToolIdentities());
        components.addAll(right.componentToolIdentities());
        // Removing the new hash keeps the tool from listing itself; if fewer than two components
        // remain afterwards, the constructor throws.
        components.remove(tool);
        var candidates = new TreeSet<>(left.supportingCandidateIds());
        candidates.addAll(right.supportingCandidateIds());
        var strategies = new TreeSet<>(left.supportingStrategyIdentities());
        strategies.addAll(right.supportingStrategyIdentities());
        var events = new TreeSet<>(left.supportingDispositionEventIds());
        events.addAll(right.supportingDispositionEventIds());
        String support = supportIdentity(
                Origin.COMPOSED_TOOLS, tool, components, candidates, strategies,
                events, coherent.generationId(),
                coherent.sources().knowledgePayloadHash(),
                coherent.sources().lifecyclePayloadHash());
        return new SynthesizedOptimizationTool(
                SCHEMA_VERSION, Origin.COMPOSED_TOOLS, tool, left.target(),
                left.group(), expansion, invariants, left.runtimeCapability(),
                left.rollbackLevel(), components, candidates, strategies, events,
                coherent.generationId(),
                coherent.sources().knowledgePayloadHash(),
                coherent.sources().lifecyclePayloadHash(), support);
    }

    /**
     * Kinds come back sorted by value, not in expansion order; because kinds are unique, the set's
     * size equals the expansion's size.
     */
    public SortedSet<String> primitiveKinds() {
        var kinds = new TreeSet<String>();
        expansion.forEach(p -> kinds.add(p.kind().value()));
        return Collections.unmodifiableSortedSet(kinds);
    }

    /**
     * Each primitive's fields are keyed by its position, so the same primitives in a different
     * order hash differently, while invariants are sorted first, so their input order does not
     * matter. A null invariant collection hashes like an empty one.
     */
    private static String semanticIdentity(
            String target, String group, Collection<StrategySpec.Primitive> expansion,
            Collection<String> invariants, StrategySpec.RuntimeCapability runtime,
            StrategySpec.RollbackLevel rollback) {
        var out = new StringBuilder(1024);
        ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "target", target);
        ContractValues.appendCanonical(out, "group", group);
        ContractValues.appendCanonical(out, "runtime", runtime.name());
        ContractValues.appendCanonical(out, "rollback", rollback.name());
        // Re-running canonicalExpansion makes extracted and composed reject null or repeated kinds
        // here, before the constructor sees them.
        var ordered = canonicalExpansion(expansion);
        for (int i = 0; i < ordered.size(); i++) {
            // The lambdas below need an effectively final copy of the loop counter.
            int index = i;
            var primitive = ordered.get(index);
            ContractValues.appendCanonical(out, "primitive." + index, primitive.kind().value());
            primitive.parameters().forEach((k, v) ->
                    ContractValues.appendCanonical(
                            out, "primitive." + index + ".parameter." + k, v.canonical()));
            primitive.dependsOn().forEach(v ->
                    ContractValues.appendCanonical(out, "primitive." + index + ".depends", v));
        }
        new TreeSet<String>(invariants == null ? Set.of() : invariants)
                .forEach(v -> ContractValues.appendCanonical(out, "invariant", v));
        return "tool:sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Each collection is sorted and deduplicated before hashing, so the order in which callers
     * pass components, candidates, strategies or events does not affect the result.
     */
    private static String supportIdentity(
            Origin origin, String tool, Collection<String> components,
            Collection<String> candidates, Collection<String> strategies,
            Collection<String> events, long generation, String knowledge,
            String lifecycle) {
        var out = new StringBuilder(1024);
        ContractValues.appendCanonical(out, "origin", origin.name());
        ContractValues.appendCanonical(out, "tool", tool);
        new TreeSet<>(components).forEach(v -> ContractValues.appendCanonical(out, "component", v));
        new TreeSet<>(candidates).forEach(v -> ContractValues.appendCanonical(out, "candidate", v));
        new TreeSet<>(strategies).forEach(v -> ContractValues.appendCanonical(out, "strategy", v));
        new TreeSet<>(events).forEach(v -> ContractValues.appendCanonical(out, "event", v));
        ContractValues.appendCanonical(out, "generation", Long.toString(generation));
        ContractValues.appendCanonical(out, "knowledge", knowledge);
        ContractValues.appendCanonical(out, "lifecycle", lifecycle);
        return "tool-support:sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Keeps the caller's order and only validates it: a null element throws, and a second
     * primitive with an already seen kind throws, with a different message depending on whether it
     * equals the first. A null source yields an empty immutable list.
     */
    private static List<StrategySpec.Primitive> canonicalExpansion(
            Collection<StrategySpec.Primitive> source) {
        var ordered = new ArrayList<StrategySpec.Primitive>();
        var byKind = new HashMap<String, StrategySpec.Primitive>();
        if (source != null) {
            for (var primitive : source) {
                if (primitive == null) {
                    throw new IllegalArgumentException("null primitive");
                }
                var collision = byKind.putIfAbsent(primitive.kind().value(), primitive);
                if (collision != null) {
                    if (!collision.equals(primitive)) {
                        throw new IllegalArgumentException("conflicting primitive definition");
                    }
                    throw new IllegalArgumentException("duplicate primitive definition");
                }
                ordered.add(primitive);
            }
        }
        return List.copyOf(ordered);
    }

    /**
     * Each element is checked by ContractValues.requireText under the given name; a null
     * collection becomes an empty set rather than an error, which leaves emptiness rules to the
     * caller.
     */
    private static SortedSet<String> texts(Collection<String> values, String name) {
        var out = new TreeSet<String>();
        if (values != null) {
            for (String value : values) {
                out.add(ContractValues.requireText(value, name));
            }
        }
        return Collections.unmodifiableSortedSet(out);
    }

    /**
     * Same as texts under a generic name; used for the sets extracted builds from registration,
     * spec and lifecycle values.
     */
    private static SortedSet<String> sorted(Collection<String> values) {
        return texts(values, "value");
    }
}
