/*
 * Picks tool, mini-optimizer and physical-capability budgets for one exact environment, keeping
 * them within a ceiling derived from heap size and mod count. evaluate resolves an EnvironmentKey
 * from the decision context and reads the persisted exact profile, or a family profile if there is
 * none. It shrinks budgets that are nearly full under pressure, or grows them toward hint-limited
 * targets when healthy, and writes any change back through the store. The last scope, time and
 * Result are shared between calls under the instance lock, so repeat calls for the same scope
 * within a minute get the cached Result; evaluationDue applies the same test without computing.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeSet;

/**
 * Environment-scoped capacity governor for learned working sets.
 *
 * <p>Budgets are tracked per exact environment identity and adjusted under local health
 * signals. Runs without the required identity remain at bootstrap capacity.
 */
public final class AdaptiveWorkingSetBudgetController {
    /**
     * One minute, used twice: as the reuse window for the cached Result and as the minimum age of
     * a persisted exact profile before it may be adjusted again.
     */
    private static final long MIN_ADJUSTMENT_GAP_MS = 60_000L;
    private final AdaptiveWorkingSetBudgetStore store;
    /**
     * Starts empty so the first evaluation with a valid key always counts as a scope change.
     */
    private String lastScope = "";
    /**
     * Zero means "never evaluated", so an evaluation stamped at nowMs 0 never lets a later call
     * reuse the cache.
     */
    private long lastEvaluationMs;
    /**
     * Only results computed past the identity check are cached here; BLOCKED results from
     * bootstrap are returned without touching this field.
     */
    private Result lastResult;

    public enum Status {
        BOOTSTRAP,
        LOCAL_EXACT,
        LOCAL_FAMILY_PRIOR,
        ADJUSTED_UP,
        ADJUSTED_DOWN,
        BLOCKED
    }

    public record Result(
            Status status,
            int toolBudget,
            int miniOptimizerBudget,
            int physicalCapabilityBudget,
            AdaptiveWorkingSetBudgetProfile profile,
            boolean changed,
            String sourceHintIdentity,
            String detail) {
        /**
         * Keeps the positive-budget invariant for every Result, including bootstrap ones, and
         * turns a null hint identity into an empty string.
         */
        public Result {
            if (toolBudget <= 0 || miniOptimizerBudget <= 0 || physicalCapabilityBudget <= 0) {
                throw new IllegalArgumentException("positive effective budgets required");
            }
            sourceHintIdentity = sourceHintIdentity == null ? "" : sourceHintIdentity;
            detail = ContractValues.requireText(detail, "detail");
        }
    }

    public AdaptiveWorkingSetBudgetController(Path aoStateRoot) {
        this.store = new AdaptiveWorkingSetBudgetStore(aoStateRoot);
    }

    /**
     * Same reuse test as evaluate, so true means evaluate would recompute. It returns false when
     * no key can be built, even though evaluate would then return a fresh BLOCKED result.
     */
    public synchronized boolean evaluationDue(CurrentDecisionContext current, long nowMs) {
        EnvironmentKey env = EnvironmentKey.from(current);
        if (env == null || nowMs < 0) {
            return false;
        }
        // The scope leaves out packFamilyId, so contexts that differ only in family share the
        // cache.
        String scope = env.installationId + '|' + env.packExactId + '|' + env.runtimeSide;
        return !scope.equals(lastScope)
                || lastResult == null
                || lastEvaluationMs == 0L
                || nowMs - lastEvaluationMs >= MIN_ADJUSTMENT_GAP_MS;
    }

    /**
     * Convenience overload that treats external regime pressure as absent.
     */
    public synchronized Result evaluate(
            CurrentDecisionContext current,
            int activeTools,
            int activeMiniOptimizers,
            int activePhysicalCapabilities,
            AdaptiveKnowledgeStorageMaintenance.Snapshot storage,
            double stability01,
            long schedulerQueued,
            double freeMemoryRatio01,
            int loadedModCount,
            CrossEnvironmentReusableKnowledgeExchangeBridge.BudgetHint imported,
            long nowMs) {
        return evaluate(
                current,
                activeTools,
                activeMiniOptimizers,
                activePhysicalCapabilities,
                storage,
                stability01,
                schedulerQueued,
                freeMemoryRatio01,
                loadedModCount,
                imported,
                false,
                nowMs);
    }

    public synchronized Result evaluate(
            CurrentDecisionContext current,
            int activeTools,
            int activeMiniOptimizers,
            int activePhysicalCapabilities,
            AdaptiveKnowledgeStorageMaintenance.Snapshot storage,
            double stability01,
            long schedulerQueued,
            double freeMemoryRatio01,
            int loadedModCount,
            CrossEnvironmentReusableKnowledgeExchangeBridge.BudgetHint imported,
            boolean externalRegimePressure,
            long nowMs) {
        EnvironmentKey env = EnvironmentKey.from(current);
        // An unusable identity or negative clock yields bootstrap budgets with BLOCKED status, and
        // leaves the cache state unchanged.
        if (env == null || nowMs < 0) {
            return bootstrap(Status.BLOCKED, "exact environment identity unavailable");
        }
        String scope = env.installationId + '|' + env.packExactId + '|' + env.runtimeSide;
        boolean scopeChanged = !scope.equals(lastScope);
        // Reuse the cached Result only when the scope is unchanged, a result exists, a nonzero
        // evaluation time is recorded, and less than the gap has passed.
        if (!scopeChanged
                && lastResult != null
                && lastEvaluationMs > 0L
                && nowMs - lastEvaluationMs < MIN_ADJUSTMENT_GAP_MS) {
            return lastResult;
        }
        // Scope and time are recorded before any store access, so the next call within the gap
        // returns the Result stored at the end of this one.
        lastScope = scope;
        lastEvaluationMs = nowMs;
        AdaptiveWorkingSetBudgetProfile exact =
                store.exact(env.installationId, env.packExactId, env.runtimeSide);
        // The family profile is read only when no exact profile exists. It never supplies the
        // starting budgets, only a growth target.
        AdaptiveWorkingSetBudgetProfile family =
                exact == null
                        ? store.family(env.installationId, env.packFamilyId, env.runtimeSide)
                        : null;
        // Without an exact profile the starting budgets are the bootstrap values 2048/1024/8192,
        // the same numbers bootstrap returns.
        int persistedTools = exact == null ? 2048 : exact.toolBudget();
        int persistedMini = exact == null ? 1024 : exact.miniOptimizerBudget();
        int persistedPhysical = exact == null ? 8192 : exact.physicalCapabilityBudget();
        Status baseStatus =
                exact != null
                        ? Status.LOCAL_EXACT
                        : family != null ? Status.LOCAL_FAMILY_PRIOR : Status.BOOTSTRAP;
        // Example: an 8 GiB heap with 1200 mods gives factor 2 + min(6, 6/2=3) + min(4,
        // 1200/500=2) = 7, so the tool ceiling is 2048*7 = 14336.
        int toolCeiling = environmentCeiling(2048, 65536, loadedModCount);
        int miniCeiling = environmentCeiling(1024, 32768, loadedModCount);
        int physicalCeiling = environmentCeiling(8192, 131072, loadedModCount);
        int tools = Math.min(persistedTools, toolCeiling);
        int mini = Math.min(persistedMini, miniCeiling);
        int physical = Math.min(persistedPhysical, physicalCeiling);
        // True when a persisted budget exceeds today's ceiling (for example after a smaller heap).
        // This forces ADJUSTED_DOWN, and because next then differs from persisted, the clamp is
        // written back.
        boolean ceilingClamped =
                tools != persistedTools || mini != persistedMini || physical != persistedPhysical;
        // Any single signal is enough. NaN or infinite metrics never count as pressure, because
        // finiteBelow rejects them.
        boolean pressured =
                externalRegimePressure
                        || schedulerQueued >= 6L
                        || finiteBelow(stability01, 0.90D)
                        || finiteBelow(freeMemoryRatio01, 0.10D);
        // Every condition must hold, and the thresholds are stricter than the pressure ones, so
        // pressured and healthy can never both be true. Values between the bands, such as
        // stability 0.93, hold budgets steady. A null storage snapshot does not block health.
        boolean healthy =
                !externalRegimePressure
                        && schedulerQueued <= 2L
                        && finiteAtLeast(stability01, 0.96D)
                        && finiteAtLeast(freeMemoryRatio01, 0.20D)
                        && (storage == null
                                || !"DEFERRED_PRESSURE".equals(storage.lastStatus()));
        // Rate-limits learning per persisted profile; with no exact profile an adjustment may
        // happen at once.
        boolean canAdjust = exact == null || nowMs - exact.updatedAtEpochMs() >= MIN_ADJUSTMENT_GAP_MS;
        String hintIdentity = imported == null ? "" : imported.identity();
        // Targets start at the ceiling. The family and imported hints can only lower them, and
        // never below the current budget. Example: ceiling 14336, tools 2048, family 4096 gives
        // target 4096; family 1000 gives max(2048,1000) = 2048, so no growth.
        int targetTools = toolCeiling;
        int targetMini = miniCeiling;
        int targetPhysical = physicalCeiling;
        if (family != null) {
            targetTools = Math.min(targetTools, Math.max(tools, family.toolBudget()));
            targetMini =
                    Math.min(targetMini, Math.max(mini, family.miniOptimizerBudget()));
            targetPhysical =
                    Math.min(
                            targetPhysical,
                            Math.max(physical, family.physicalCapabilityBudget()));
        }
        if (imported != null && imported.available()) {
            targetTools =
                    Math.min(targetTools, Math.max(tools, imported.toolBudget()));
            targetMini = Math.min(targetMini, Math.max(mini, imported.miniOptimizerBudget()));
            targetPhysical =
                    Math.min(
                            targetPhysical,
                            Math.max(
                                    physical, imported.physicalCapabilityBudget()));
        }
        // Next values start from the clamped budgets, so a clamp alone still changes them from the
        // persisted ones.
        int nextTools = tools;
        int nextMini = mini;
        int nextPhysical = physical;
        Status status = ceilingClamped ? Status.ADJUSTED_DOWN : baseStatus;
        // Only dimensions at 85% or more of their budget shrink, each by an eighth but not below
        // its floor. If nothing shrinks, the status stays as before, which is ADJUSTED_DOWN when a
        // clamp happened.
        if (canAdjust && pressured) {
            if (near(activeTools, tools)) {
                nextTools = shrink(tools, 256);
            }
            if (near(activeMiniOptimizers, mini)) {
                nextMini = shrink(mini, 128);
            }
            if (near(activePhysicalCapabilities, physical)) {
                nextPhysical = shrink(physical, 1024);
            }
            status =
                    nextTools == tools && nextMini == mini && nextPhysical == physical
                            ? ceilingClamped ? Status.ADJUSTED_DOWN : baseStatus
                            : Status.ADJUSTED_DOWN;
        } else if (canAdjust && healthy) {
            if (near(activeTools, tools)) {
                nextTools = grow(tools, targetTools, 32);
            }
            if (near(activeMiniOptimizers, mini)) {
                nextMini = grow(mini, targetMini, 16);
            }
            if (near(activePhysicalCapabilities, physical)) {
                nextPhysical = grow(physical, targetPhysical, 128);
            }
            if (nextTools != tools || nextMini != mini || nextPhysical != physical) {
                status = Status.ADJUSTED_UP;
            }
        }
        // The comparison is against the persisted values, not the clamped ones, so a ceiling clamp
        // counts as a change. With no exact profile it compares against the bootstrap numbers.
        boolean changed =
                nextTools != persistedTools
                        || nextMini != persistedMini
                        || nextPhysical != persistedPhysical;
        AdaptiveWorkingSetBudgetProfile profile = exact;
        if (changed) {
            // Evidence and adjustment counts rise together on each write and start at 1 for a
            // first profile, which keeps adjustmentCount <= evidenceCount as the profile requires.
            long evidence = exact == null ? 1L : exact.evidenceCount() + 1L;
            long adjustments = exact == null ? 1L : exact.adjustmentCount() + 1L;
            TreeSet<String> influencePacks = new TreeSet<>();
            TreeSet<String> influenceKnowledge = new TreeSet<>();
            // Provenance is replaced only on growth: the imported hint wins over the family prior.
            // Otherwise the previous profile's influences are carried over, or left empty when
            // there was none.
            String appliedHint = exact == null ? "" : exact.sourceHintIdentity();
            if (status == Status.ADJUSTED_UP && imported != null && imported.available()) {
                appliedHint = imported.identity();
                influencePacks.addAll(imported.sourcePackExactIds());
                influenceKnowledge.addAll(imported.knowledgeIdentities());
            } else if (status == Status.ADJUSTED_UP && family != null) {
                appliedHint = family.profileIdentity();
                influencePacks.add(family.packExactId());
                influenceKnowledge.add(family.profileIdentity());
            } else if (exact != null) {
                influencePacks.addAll(exact.influenceSourcePackExactIds());
                influenceKnowledge.addAll(exact.influenceKnowledgeIdentities());
            }
            profile =
                    AdaptiveWorkingSetBudgetProfile.create(
                            env.installationId,
                            env.packFamilyId,
                            env.packExactId,
                            env.runtimeSide,
                            nextTools,
                            nextMini,
                            nextPhysical,
                            evidence,
                            adjustments,
                            nowMs,
                            influencePacks,
                            influenceKnowledge,
                            appliedHint);
            // On a DEGRADED write the returned profile falls back to the previous exact one
            // (possibly null). The Result still carries the new budgets and changed=true.
            if (store.put(profile) == AdaptiveWorkingSetBudgetStore.WriteResult.DEGRADED) {
                profile = exact;
            }
        }
        String detail =
                "environment-scoped budget; healthy="
                        + healthy
                        + "; pressured="
                        + pressured
                        + "; externalRegimePressure="
                        + externalRegimePressure
                        + "; active="
                        + activeTools
                        + '/'
                        + activeMiniOptimizers
                        + '/'
                    + activePhysicalCapabilities
                    + "; ceiling="
                    + toolCeiling
                    + '/'
                    + miniCeiling
                    + '/'
                    + physicalCeiling;
        // Cached even when nothing changed, so repeat calls inside the gap return this exact
        // instance.
        lastResult =
                new Result(
                        status, nextTools, nextMini, nextPhysical, profile, changed, hintIdentity,
                        detail);
        return lastResult;
    }

    /**
     * Fixed bootstrap budgets with no profile and no hint; used only for BLOCKED here.
     */
    private static Result bootstrap(Status status, String detail) {
        return new Result(status, 2048, 1024, 8192, null, false, "", detail);
    }

    /**
     * Example: budget 2048 gives threshold floor(1740.8) = 1740. The max(1, ...) keeps a zero
     * active count from qualifying when a tiny budget would floor the threshold to 0.
     */
    private static boolean near(int active, int budget) {
        return active >= Math.max(1, (int) Math.floor(budget * 0.85D));
    }

    /**
     * The step is an eighth of the current value, or the minimum step if larger, capped at the
     * target. Example: current 2048, target 4096, minimum 32 gives step 256 and a result of 2304.
     */
    private static int grow(int current, int target, int minimumStep) {
        if (target <= current) {
            return current;
        }
        int step = Math.max(minimumStep, Math.max(1, current / 8));
        return Math.min(target, current + step);
    }

    /**
     * A budget already at or below the floor is returned unchanged. Otherwise it drops by an
     * eighth but not past the floor. Example: 2048 with floor 256 becomes 1792.
     */
    private static int shrink(int current, int floor) {
        if (current <= floor) {
            return current;
        }
        int step = Math.max(1, current / 8);
        return Math.max(floor, current - step);
    }

    /**
     * Derives a current-environment-only capacity ceiling from the heap size and loaded-mod
     * count, bounded by the given emergency value. Persisted learned values above this ceiling
     * are clamped down.
     */
    private static int environmentCeiling(int bootstrap, int emergency, int mods) {
        // Heap is rounded down to whole GiB, at least 1, so the factor runs from 2 to 12. The long
        // multiplication avoids int overflow, and the result always lies between bootstrap and
        // emergency.
        Runtime runtime = Runtime.getRuntime();
        long heapGiB = Math.max(1L, runtime.maxMemory() / (1024L * 1024L * 1024L));
        int factor =
                2
                        + (int) Math.min(6L, Math.max(0L, heapGiB - 2L) / 2L)
                        + Math.min(4, Math.max(0, mods) / 500);
        long candidate = (long) bootstrap * Math.max(2, factor);
        return (int) Math.min(emergency, Math.max(bootstrap, candidate));
    }

    /**
     * NaN and infinities fail both this check and finiteAtLeast, so unknown metrics count as
     * neither pressure nor health.
     */
    private static boolean finiteBelow(double value, double threshold) {
        return Double.isFinite(value) && value < threshold;
    }

    private static boolean finiteAtLeast(double value, double threshold) {
        return Double.isFinite(value) && value >= threshold;
    }

    private record EnvironmentKey(
            String installationId, String packFamilyId, String packExactId, String runtimeSide) {
        /**
         * Returns null when the context is missing or unavailable, when any of the three ids is
         * not lowercase "sha256:" plus 64 hex digits, or when the side is blank or parses to
         * UNKNOWN.
         */
        static EnvironmentKey from(CurrentDecisionContext current) {
            if (current == null
                    || current.environment() == null
                    || current.availability() == CurrentDecisionContext.Availability.UNAVAILABLE) {
                return null;
            }
            Map<String, String> attrs = current.environment().stableAttributes();
            String installation = attrs.get("installationId");
            String family = attrs.get("packFamilyId");
            String exact = attrs.get("packExactId");
            String side = current.environment().side();
            if (!hash(installation)
                    || !hash(family)
                    || !hash(exact)
                    || side == null
                    || side.isBlank()) {
                return null;
            }
            CorrectiveChildPromotionReviewFacts.RuntimeSideDomain parsed =
                    CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(side);
            if (parsed
                    == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN) {
                return null;
            }
            // INTEGRATED_SERVER is folded into CROSS_SIDE, so both share one budget scope and
            // persisted profile. Every other recognised side keeps its own enum name.
            String budgetSide =
                    parsed
                            == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain
                                    .INTEGRATED_SERVER
                            ? CorrectiveChildPromotionReviewFacts.RuntimeSideDomain
                                    .CROSS_SIDE.name()
                            : parsed.name();
            return new EnvironmentKey(installation, family, exact, budgetSide);
        }

        private static boolean hash(String value) {
            return value != null && value.matches("sha256:[0-9a-f]{64}");
        }
    }
}
