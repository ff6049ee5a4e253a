/*
 * Defines an immutable record for a mini optimizer program whose identity is a hash over its own
 * canonical contract. Its constructor is the single gate: it normalizes every set, enforces the
 * required fields, then recomputes both identities and rejects any that differ from those
 * supplied. The two factories build the trigger and scope sets from a synthesized tool, with or
 * without a proactive seed, and ask the kernel for capabilities. They compute the identities with
 * the same private helpers, so what they produce always passes the constructor's checks.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Content-addressed executable optimization artifact derived from a synthesized tool and its capability kernel.
 *
 * <p>Every logical edge is an exact string identity. The program identity is the SHA-256 of the canonical contract,
 * the provenance identity binds it to its source support and coherent generation, and a program may not list itself
 * as a component.</p>
 */
public record GeneratedMiniOptimizerProgram(
        int schemaVersion,
        String programIdentity,
        String target,
        String group,
        String sourceToolIdentity,
        String sourceSupportIdentity,
        SortedSet<String> requiredCapabilityIdentities,
        SortedSet<String> requiredSafetyInvariants,
        StrategySpec.RuntimeCapability runtimeCapability,
        StrategySpec.RollbackLevel rollbackLevel,
        SortedSet<String> triggerFacts,
        SortedSet<String> effectScopes,
        SortedSet<String> componentProgramIdentities,
        long coherentGeneration,
        String provenanceIdentity
) {
    /**
     * This value is both checked by the constructor and hashed as the schema field, so changing it
     * alters every program identity and makes records built under the old value fail to construct.
     */
    public static final int SCHEMA_VERSION = 1;

    public GeneratedMiniOptimizerProgram {
        if (schemaVersion != SCHEMA_VERSION) throw new IllegalArgumentException("unsupported mini optimizer schema");
        target = ContractValues.requireText(target, "target");
        group = ContractValues.requireText(group, "group");
        sourceToolIdentity = ContractValues.requireText(sourceToolIdentity, "sourceToolIdentity");
        sourceSupportIdentity = ContractValues.requireText(sourceSupportIdentity, "sourceSupportIdentity");
        // Sets are normalized before hashing, so a null set becomes empty, duplicates merge, and
        // every element must pass the text check.
        requiredCapabilityIdentities = texts(requiredCapabilityIdentities, "requiredCapabilityIdentity");
        requiredSafetyInvariants = texts(requiredSafetyInvariants, "requiredSafetyInvariant");
        triggerFacts = texts(triggerFacts, "triggerFact");
        effectScopes = texts(effectScopes, "effectScope");
        componentProgramIdentities = texts(componentProgramIdentities, "componentProgramIdentity");
        Objects.requireNonNull(runtimeCapability, "runtimeCapability");
        Objects.requireNonNull(rollbackLevel, "rollbackLevel");
        if (requiredCapabilityIdentities.isEmpty()) throw new IllegalArgumentException("mini optimizer requires capability");
        if (rollbackLevel == StrategySpec.RollbackLevel.UNSUPPORTED)
            throw new IllegalArgumentException("mini optimizer requires rollback");
        if (effectScopes.isEmpty()) throw new IllegalArgumentException("mini optimizer requires exact effect scope");
        if (coherentGeneration < 0L) throw new IllegalArgumentException("negative generation");
        // Only contract fields enter this hash; the source support identity and the generation are
        // left out, so rebuilding the same tool at generation 3 and at generation 4 gives equal
        // program identities but different provenance identities.
        final String expectedProgram = semanticIdentity(target, group, sourceToolIdentity, requiredCapabilityIdentities,
                requiredSafetyInvariants, runtimeCapability, rollbackLevel, triggerFacts, effectScopes, componentProgramIdentities);
        // A null programIdentity also fails here, because the recomputed string never equals null.
        if (!expectedProgram.equals(programIdentity)) throw new IllegalArgumentException("program identity mismatch");
        // Provenance is derived from the caller's programIdentity, which has just been proven
        // equal to the recomputed one.
        final String expectedProvenance = provenanceIdentity(programIdentity, sourceSupportIdentity, coherentGeneration);
        if (!expectedProvenance.equals(provenanceIdentity))
            throw new IllegalArgumentException("program provenance mismatch");
        // The component set was already hashed above, so a component list naming this program's
        // own identity is refused here.
        if (componentProgramIdentities.contains(programIdentity))
            throw new IllegalArgumentException("program cannot contain itself");
    }

    /** Compile one executable mini optimizer from a synthesized tool and its kernel capability mapping. */
    public static GeneratedMiniOptimizerProgram fromTool(SynthesizedOptimizationTool tool,
                                                         GeneratedCapabilityKernel kernel,
                                                         long coherentGeneration) {
        Objects.requireNonNull(tool, "tool");
        Objects.requireNonNull(kernel, "kernel");
        // An empty mapping is rejected here with a tool-specific message; the constructor would
        // otherwise reject it as missing capability.
        final SortedSet<String> capabilities = kernel.capabilitiesFor(tool);
        if (capabilities.isEmpty()) throw new IllegalArgumentException("tool has no safe executable capability mapping");
        // For target "a" and group "b", the triggers sort to "group:b", "target:a", then
        // "tool-support-live:<tool>".
        final TreeSet<String> triggers = new TreeSet<>();
        triggers.add("tool-support-live:" + tool.toolIdentity());
        triggers.add("target:" + tool.target());
        triggers.add("group:" + tool.group());
        final TreeSet<String> scopes = new TreeSet<>();
        scopes.add("target:" + tool.target());
        scopes.add("group:" + tool.group());
        // The identity must be computed before construction because the constructor recomputes it
        // and compares. The empty component set here matches the empty TreeSet passed below, so
        // both hashes agree.
        final String identity = semanticIdentity(tool.target(), tool.group(), tool.toolIdentity(), capabilities,
                tool.requiredSafetyInvariants(), tool.runtimeCapability(), tool.rollbackLevel(), triggers, scopes, Set.of());
        return new GeneratedMiniOptimizerProgram(SCHEMA_VERSION, identity, tool.target(), tool.group(),
                tool.toolIdentity(), tool.supportIdentity(), capabilities, tool.requiredSafetyInvariants(),
                tool.runtimeCapability(), tool.rollbackLevel(), triggers, scopes, new TreeSet<>(), coherentGeneration,
                provenanceIdentity(identity, tool.supportIdentity(), coherentGeneration));
    }

    /** Bind a proactive seed, which must target the tool's exact target and group, to one generated tool. */
    public static GeneratedMiniOptimizerProgram fromToolAndSeed(SynthesizedOptimizationTool tool,
                                                                GeneratedCapabilityKernel kernel,
                                                                long coherentGeneration,
                                                                ProactiveMiniOptimizerSeed seed) {
        Objects.requireNonNull(seed, "seed");
        // The seed must be bound to an exact target, and its target and group keys must equal the
        // tool's, before anything is built.
        if (!seed.exactTargetBound()
                || !seed.exactTargetKey().equals(tool.target())
                || !seed.exactGroupKey().equals(tool.group())) {
            throw new IllegalArgumentException("proactive seed is not bound to tool target/group");
        }
        Objects.requireNonNull(tool, "tool");
        Objects.requireNonNull(kernel, "kernel");
        final SortedSet<String> capabilities = kernel.capabilitiesFor(tool);
        if (capabilities.isEmpty()) throw new IllegalArgumentException("tool has no safe executable capability mapping");
        final TreeSet<String> triggers = new TreeSet<>();
        triggers.add("tool-support-live:" + tool.toolIdentity());
        triggers.add("target:" + tool.target());
        triggers.add("group:" + tool.group());
        // Two extra triggers and one extra scope enter the hash, so a seeded program never shares
        // an identity with the unseeded program built by fromTool for the same tool.
        triggers.add("proactive-seed:" + seed.seedIdentity());
        triggers.add("ecosystem-surface:" + seed.semanticSurfaceKey());
        final TreeSet<String> scopes = new TreeSet<>();
        scopes.add("target:" + tool.target());
        scopes.add("group:" + tool.group());
        scopes.add("ecosystem-surface:" + seed.semanticSurfaceKey());
        final String identity = semanticIdentity(tool.target(), tool.group(), tool.toolIdentity(), capabilities,
                tool.requiredSafetyInvariants(), tool.runtimeCapability(), tool.rollbackLevel(), triggers, scopes, Set.of());
        return new GeneratedMiniOptimizerProgram(SCHEMA_VERSION, identity, tool.target(), tool.group(),
                tool.toolIdentity(), tool.supportIdentity(), capabilities, tool.requiredSafetyInvariants(),
                tool.runtimeCapability(), tool.rollbackLevel(), triggers, scopes, new TreeSet<>(), coherentGeneration,
                provenanceIdentity(identity, tool.supportIdentity(), coherentGeneration));
    }

    /**
     * Builds a labelled canonical string in a fixed field order and hashes it with the prefix
     * mini-optimizer:sha256. Labels keep a value in one set distinct from the same text in another
     * set.
     */
    private static String semanticIdentity(String target, String group, String tool, Collection<String> capabilities,
                                           Collection<String> invariants, StrategySpec.RuntimeCapability runtime,
                                           StrategySpec.RollbackLevel rollback, Collection<String> triggers,
                                           Collection<String> scopes, Collection<String> components) {
        final StringBuilder out = new StringBuilder(1024);
        ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
        ContractValues.appendCanonical(out, "target", target);
        ContractValues.appendCanonical(out, "group", group);
        ContractValues.appendCanonical(out, "tool", tool);
        ContractValues.appendCanonical(out, "runtime", runtime.name());
        ContractValues.appendCanonical(out, "rollback", rollback.name());
        // Copying into a TreeSet sorts each collection, so unordered inputs such as Set.of give
        // the same string as sorted sets.
        new TreeSet<>(capabilities).forEach(v -> ContractValues.appendCanonical(out, "capability", v));
        new TreeSet<>(invariants).forEach(v -> ContractValues.appendCanonical(out, "invariant", v));
        new TreeSet<>(triggers).forEach(v -> ContractValues.appendCanonical(out, "trigger", v));
        new TreeSet<>(scopes).forEach(v -> ContractValues.appendCanonical(out, "scope", v));
        new TreeSet<>(components).forEach(v -> ContractValues.appendCanonical(out, "component", v));
        return "mini-optimizer:sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * Binds a program identity to the support it came from and its generation, which is written in
     * decimal, so generation 7 is hashed as "7".
     */
    private static String provenanceIdentity(String program, String support, long generation) {
        final StringBuilder out = new StringBuilder(256);
        ContractValues.appendCanonical(out, "program", program);
        ContractValues.appendCanonical(out, "support", support);
        ContractValues.appendCanonical(out, "generation", Long.toString(generation));
        return "mini-optimizer-provenance:sha256:" + ContractValues.sha256(out.toString());
    }

    private static SortedSet<String> texts(Collection<String> source, String field) {
        final TreeSet<String> out = new TreeSet<>();
        // A null source yields an empty set instead of failing, and any blank or invalid element
        // throws with the given field name.
        if (source != null) for (String value : source) out.add(ContractValues.requireText(value, field));
        // The returned set is unmodifiable, so callers cannot change the sets the record's
        // accessors return after its identities were checked.
        return Collections.unmodifiableSortedSet(out);
    }
}
