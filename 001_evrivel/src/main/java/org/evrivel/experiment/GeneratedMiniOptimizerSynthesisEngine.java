/*
 * Turns the active synthesized optimization tools into persisted mini optimizer programs. Inputs
 * and store health are checked first, and then SynthesizedOptimizationToolResolver picks out the
 * active tools. Each tool that passes both the player-intent policy and the mod-behavior policy is
 * appended to the store once for each matching proactive seed and then once as a plain tool
 * program. The returned Result carries the count of new appends, the count of idempotent appends
 * and the identity of the last new program. The store is the only state that is written.
 */
package org.evrivel.experiment;

public final class GeneratedMiniOptimizerSynthesisEngine {
    /**
     * BLOCKED covers missing or unready inputs, a degraded store and a resolver block.
     * NO_ELIGIBLE_CAPABILITY means nothing new was appended.
     */
    public enum Status { UPDATED, NO_ELIGIBLE_CAPABILITY, BLOCKED }

    /**
     * lastProgramIdentity is empty unless at least one append returned APPENDED. toolsExamined
     * counts iterated tools, or the resolver's supportsExamined when no tool is active.
     */
    public record Result(
            Status status,
            int toolsExamined,
            int appended,
            int idempotent,
            String lastProgramIdentity,
            String detail) {}

    /**
     * Runs without proactive seeds, so only plain tool programs are appended.
     */
    public Result evaluate(
            SynthesizedOptimizationToolStore.Snapshot tools,
            CoherentDecisionInputSnapshot coherent,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCapabilityKernel kernel,
            GeneratedMiniOptimizerStore store) {
        return evaluate(tools, coherent, registry, kernel, store, null);
    }

    public Result evaluate(
            SynthesizedOptimizationToolStore.Snapshot tools,
            CoherentDecisionInputSnapshot coherent,
            GeneratedCandidateRegistry.Snapshot registry,
            GeneratedCapabilityKernel kernel,
            GeneratedMiniOptimizerStore store,
            ProactiveMiniOptimizerSeedStore.Snapshot proactiveSeeds) {
        // Every collaborator must be present and the coherent snapshot must be ready; otherwise
        // every count is zero.
        if (tools == null
                || coherent == null
                || registry == null
                || kernel == null
                || store == null
                || !coherent.ready()) {
            return blocked("coherent mini optimizer synthesis inputs required");
        }
        // A degraded store is refused before any tool resolution is attempted.
        if (store.snapshot().health().status() == GeneratedMiniOptimizerStore.Status.DEGRADED) {
            return blocked("mini optimizer store degraded");
        }
        final SynthesizedOptimizationToolResolver.Result resolved =
                new SynthesizedOptimizationToolResolver().resolve(tools, coherent, registry);
        if (resolved.status() == SynthesizedOptimizationToolResolver.Status.BLOCKED) {
            return blocked(resolved.detail());
        }
        // Any resolver status other than BLOCKED and ACTIVE ends here, reporting how many supports
        // the resolver examined.
        if (resolved.status() != SynthesizedOptimizationToolResolver.Status.ACTIVE) {
            return new Result(
                    Status.NO_ELIGIBLE_CAPABILITY,
                    resolved.supportsExamined(),
                    0,
                    0,
                    "",
                    "no live synthesized tool support");
        }
        int examined = 0;
        int appended = 0;
        int idempotent = 0;
        String last = "";
        // The intent policy is shared across tools, while a new ModBehaviorPreservationPolicy is
        // built for each tool.
        final PlayerIntentProtectionPolicy intentPolicy = new PlayerIntentProtectionPolicy();
        for (SynthesizedOptimizationTool tool : resolved.activeTools().values()) {
            // Counted before any check, so tools that are rejected by policy or that throw still
            // count as examined.
            examined++;
            // If a tool throws partway through, seeded appends it already made stay counted, but
            // its plain program is not appended.
            try {
                // Short-circuit: the mod-behavior policy runs only if intent protection allows. A
                // rejected tool yields neither seeded nor plain programs.
                if (!intentPolicy.evaluate(tool, kernel).allowed()
                        || !new ModBehaviorPreservationPolicy().evaluate(tool).allowed()) {
                    continue;
                }
                // Absent or degraded seeds skip seeding only; the plain program below is still
                // appended.
                if (proactiveSeeds != null
                        && proactiveSeeds.health().status()
                                != ProactiveMiniOptimizerSeedStore.Status.DEGRADED) {
                    for (ProactiveMiniOptimizerSeed seed
                            : proactiveSeeds.latestBySeedIdentity().values()) {
                        // A seed must be exact-bound and match both the tool's target and its
                        // group; a seed whose target matches but whose group differs is skipped.
                        if (!seed.exactTargetBound()
                                || !seed.exactTargetKey().equals(tool.target())
                                || !seed.exactGroupKey().equals(tool.group())) {
                            continue;
                        }
                        final GeneratedMiniOptimizerProgram seeded =
                                GeneratedMiniOptimizerProgram.fromToolAndSeed(
                                        tool, kernel, coherent.generationId(), seed);
                        // Each matching seed produces its own program, so two matching seeds can
                        // add two appends for one tool.
                        final GeneratedMiniOptimizerStore.AppendResult seededResult =
                                store.append(seeded);
                        // Append results other than APPENDED or IDEMPOTENT are not counted
                        // anywhere.
                        if (seededResult == GeneratedMiniOptimizerStore.AppendResult.APPENDED) {
                            appended++;
                            last = seeded.programIdentity();
                        } else if (seededResult
                                == GeneratedMiniOptimizerStore.AppendResult.IDEMPOTENT) {
                            idempotent++;
                        }
                    }
                }
                // The plain program is appended after the seeded ones, so when it is new it
                // becomes the reported last identity.
                final GeneratedMiniOptimizerProgram program =
                        GeneratedMiniOptimizerProgram.fromTool(
                                tool, kernel, coherent.generationId());
                final GeneratedMiniOptimizerStore.AppendResult result = store.append(program);
                if (result == GeneratedMiniOptimizerStore.AppendResult.APPENDED) {
                    appended++;
                    last = program.programIdentity();
                } else if (result == GeneratedMiniOptimizerStore.AppendResult.IDEMPOTENT) {
                    idempotent++;
                }
            } catch (RuntimeException ignored) {
                // One malformed exact tool cannot suppress independent verified mappings.
            }
        }
        // Only new appends make the run UPDATED; a run where every append was idempotent falls
        // through to NO_ELIGIBLE_CAPABILITY.
        if (appended > 0) {
            return new Result(
                    Status.UPDATED,
                    examined,
                    appended,
                    idempotent,
                    last,
                    "generated mini optimizer IR persisted; execution still requires current tool support and kernel capability");
        }
        // last is still empty here because it is set only alongside an increment of appended. The
        // idempotent count is kept.
        return new Result(
                Status.NO_ELIGIBLE_CAPABILITY, examined, 0, idempotent, last,
                "no new live tool maps to a safe executable capability");
    }

    /**
     * Blocked results report zero counts and no program identity.
     */
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, 0, 0, 0, "", detail);
    }
}
