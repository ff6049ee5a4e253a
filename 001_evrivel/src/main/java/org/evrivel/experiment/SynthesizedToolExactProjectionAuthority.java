/*
 * Decides whether a synthesized optimization tool can be turned into one concrete child strategy
 * of a given parent, returning BOUND with that child, NOT_APPLICABLE when the tool does not fit,
 * or BLOCKED when a required input or contract fails. `bind` runs its checks in a fixed order and
 * the first failing check decides the result. It validates the inputs and the parent, then
 * compares the parent's and the tool's primitive graphs keyed by kind and requires exactly one
 * added primitive. Next it scans the registry's support strategies in identity order against the
 * kernel's matching drivers. The first support/driver pair that passes every check is projected
 * into a child and validated. The class holds no state, and every validator and policy is created
 * fresh for each use.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public final class SynthesizedToolExactProjectionAuthority {
    /**
     * BOUND is the only status built with a child strategy; the other two differ only in cause:
     * NOT_APPLICABLE marks a tool that does not fit this parent, BLOCKED marks a failed required
     * input, parent or policy check.
     */
    public enum Status { BOUND, NOT_APPLICABLE, BLOCKED }
    public record Result(Status status, StrategySpec strategySpec, String supportStrategyIdentity,
            String addedPrimitiveIdentity, String detail) {
        /**
         * Null text fields become "", so callers may read supportStrategyIdentity,
         * addedPrimitiveIdentity and detail without null checks.
         */
        public Result {
            status = Objects.requireNonNull(status, "status");
            supportStrategyIdentity = supportStrategyIdentity == null
                    ? "" : supportStrategyIdentity;
            addedPrimitiveIdentity = addedPrimitiveIdentity == null
                    ? "" : addedPrimitiveIdentity;
            detail = detail == null ? "" : detail;
            // A spec must be present exactly when the status is BOUND; for example NOT_APPLICABLE
            // with a spec, or BOUND without one, both throw.
            if ((status == Status.BOUND) != (strategySpec != null)) {
                throw new IllegalArgumentException("only BOUND may carry a StrategySpec");
            }
        }
    }

    public Result bind(StrategySpec parent, SynthesizedOptimizationTool tool,
            GeneratedCandidateRegistry.Snapshot registry, OptimizationHypothesis hypothesis,
            GeneratedCapabilityKernel kernel) {
        if (parent == null || tool == null || registry == null || hypothesis == null
                || kernel == null) {
            return blocked("exact synthesized-tool projection inputs required");
        }
        if (registry.health().status()
                == GeneratedCandidateRegistry.Status.DEGRADED) {
            return blocked("generated candidate registry degraded");
        }
        // The hypothesis must name the parent as its only parent; a hypothesis listing the parent
        // plus one other identity fails this set equality.
        if (hypothesis.transformationClass()
                != OptimizationHypothesis.TransformationClass.PRIMITIVE_ADD
                || !hypothesis.parentStrategyIdentities()
                .equals(Set.of(parent.identity().value()))) {
            return blocked("exact one-parent primitive-add hypothesis required");
        }
        // Generation 8 or higher is blocked, so a projected child, which gets the parent's
        // generation plus one, is at most generation 8.
        if (parent.binding().state() != StrategySpec.BindingState.BOUND
                || parent.safety() == null || parent.rollback() == null
                || parent.lineage().generation() >= 8
                || !new StrategySpecValidator().validate(parent).valid()) {
            return blocked("valid bound parent below lineage limit required");
        }
        if (!new ModBehaviorPreservationPolicy().evaluate(parent).allowed()) {
            return blocked("parent strategy lacks mod-behavior preservation contract");
        }
        // A target or group mismatch is treated as "not this tool" rather than as a contract
        // breach, so it is NOT_APPLICABLE, not BLOCKED.
        if (!parent.target().equals(tool.target()) || !parent.group().equals(tool.group())) {
            return new Result(Status.NOT_APPLICABLE, null, "", "",
                    "tool target/group does not match parent");
        }
        // byKind returns an empty map for a null element or a repeated kind, so a malformed graph
        // on either side lands in the emptiness test below.
        TreeMap<String, StrategySpec.Primitive> toolByKind = byKind(tool.expansion());
        TreeMap<String, StrategySpec.Primitive> parentByKind = byKind(parent.primitives());
        if (toolByKind.isEmpty() || parentByKind.isEmpty()
                || !toolByKind.keySet().containsAll(parentByKind.keySet())) {
            return new Result(Status.NOT_APPLICABLE, null, "", "",
                "parent primitive graph is not a subset of tool expansion");
        }
        // Every primitive the parent already has must be identical to the tool's primitive of the
        // same kind; a differing shared definition is BLOCKED, not merely inapplicable.
        for (Map.Entry<String, StrategySpec.Primitive> entry : parentByKind.entrySet()) {
            if (!entry.getValue().equals(toolByKind.get(entry.getKey()))) {
                return blocked("shared primitive definition differs from synthesized tool");
            }
        }
        // Added kinds are the tool's kinds minus the parent's: parent {a,b} with tool {a,b,c}
        // gives {c}; tool {a,b,c,d} gives two kinds and tool {a,b} gives none, and both are
        // NOT_APPLICABLE.
        TreeSet<String> addedKinds = new TreeSet<>(toolByKind.keySet());
        addedKinds.removeAll(parentByKind.keySet());
        if (addedKinds.size() != 1) {
            return new Result(Status.NOT_APPLICABLE, null, "", "",
                    "only exact one-primitive tool deltas may be physically projected");
        }
        String addedKind = addedKinds.first();
        // The hypothesis's proposedValue must be the added kind's exact string.
        if (!addedKind.equals(hypothesis.proposedValue())) {
            return blocked("hypothesis primitive differs from exact tool delta");
        }
        StrategySpec.Primitive added = toolByKind.get(addedKind);
        // The added primitive may depend only on kinds the parent already has; a dependency on its
        // own kind or on any kind missing from the parent makes it inapplicable.
        if (added == null || !parentByKind.keySet().containsAll(added.dependsOn())) {
            return new Result(Status.NOT_APPLICABLE, null, "", addedKind,
                    "added primitive dependencies are not already satisfied by parent");
        }
        SortedSet<PhysicalInterventionDriver.Descriptor> drivers =
                kernel.matchingDriverDescriptors(tool);
        if (drivers.isEmpty()) {
            return new Result(Status.NOT_APPLICABLE, null, "", addedKind,
                    "tool has no exact registered physical driver");
        }

        // Sorting by registration identity makes the scan order, and so which support wins when
        // several qualify, independent of the registry map's iteration order.
        ArrayList<GeneratedCandidateRegistration> candidates = new ArrayList<>(
                registry.registrations().values());
        candidates.sort(Comparator.comparing(GeneratedCandidateRegistration::registrationIdentity));
        for (GeneratedCandidateRegistration support : candidates) {
            StrategySpec strategy = support.strategySpec();
            // A support is skipped unless it is listed by the tool and matches it on primitives,
            // target, group, capability, rollback level and required invariants, is itself bound
            // and policy-valid, and stays compatible with the parent on parameters, safety,
            // rollback and scope.
            if (!tool.supportingStrategyIdentities().contains(strategy.identity().value())
                    || !strategy.primitives().equals(tool.expansion())
                    || !strategy.target().equals(tool.target())
                    || !strategy.group().equals(tool.group())
                    || strategy.binding().state() != StrategySpec.BindingState.BOUND
                    || strategy.safety() == null
                    || strategy.rollback() == null
                    || !new StrategySpecValidator().validate(strategy).valid()
                    || !new ModBehaviorPreservationPolicy().evaluate(strategy)
                    .allowed()
                    || strategy.safety().runtimeCapability()
                    != tool.runtimeCapability()
                    || strategy.rollback().level()
                    != tool.rollbackLevel()
                    || !strategy.safety().semanticInvariants()
                    .containsAll(tool.requiredSafetyInvariants())
                    || !parameterProjectionExact(parent, strategy)
                    || !safetyProjectionCompatible(parent.safety(), strategy.safety())
                    || !rollbackProjectionCompatible(parent.rollback(), strategy.rollback())
                    || !parent.scope().equals(strategy.scope())) {
                continue;
            }
            // A driver fits only if it implements the support's binding key and has exactly the
            // tool's primitive kinds, capability and rollback level; other drivers are tried in
            // the sorted set's order.
            for (PhysicalInterventionDriver.Descriptor descriptor : drivers) {
                if (!strategy.binding().implementationKey()
                        .equals(descriptor.implementationKey())
                        || !descriptor.primitiveKinds()
                        .equals(tool.primitiveKinds())
                        || descriptor.runtimeCapability()
                        != tool.runtimeCapability()
                        || descriptor.rollbackLevel()
                        != tool.rollbackLevel()) {
                    continue;
                }
                // The player-intent check runs on the driver together with the support's physical
                // vector, and a refusal only skips this driver.
                PlayerIntentProtectionPolicy.Result policy =
                        new PlayerIntentProtectionPolicy().evaluate(
                                descriptor, strategy.binding().physicalVector());
                if (!policy.allowed()) {
                    continue;
                }
                StrategySpec projected;
                try {
                    // The child keeps the parent's family, target, group, scope and context
                    // constraints. It takes the tool's full expansion and the support's
                    // parameters, safety, rollback and binding, merges condition and requirement
                    // sets, and records a MUTATION lineage of generation plus one.
                    projected = new StrategySpec(parent.family(),
                            StrategySpec.OpenIdentity.of("MUTATED_DESCENDANT"),
                            parent.target(), parent.group(), tool.expansion(),
                            strategy.parameters(),
                            union(parent.activationConditions(),
                                    strategy.activationConditions()),
                            union(parent.invalidationConditions(),
                                    strategy.invalidationConditions()),
                            parent.scope(), parent.contextConstraints(),
                            strategy.safety(), strategy.rollback(), strategy.binding(),
                            new StrategySpec.Lineage(StrategySpec.LineageRelation.MUTATION,
                                    Set.of(parent.identity().value()), hypothesis.identity(),
                                    tool.supportIdentity(), parent.lineage().generation() + 1),
                            hypothesis.identity(),
                            union(parent.compatibilityRequirements(),
                                    strategy.compatibilityRequirements()));
                } catch (RuntimeException rejected) {
                    // A constructor exception ends the whole scan with BLOCKED; later supports or
                    // drivers are not tried.
                    return blocked("exact tool projection child construction failed: "
                            + rejected.getClass().getSimpleName());
                }
                // The finished child is checked again as a whole, and any failure is BLOCKED
                // rather than a move to the next candidate.
                if (!new StrategySpecValidator().validate(projected).valid()
                        || !new PlayerIntentProtectionPolicy().evaluate(projected).allowed()
                        || !new ModBehaviorPreservationPolicy().evaluate(projected).allowed()) {
                    return blocked("projected synthesized-tool child failed strategy/policy validation");
                }
                // The reported support identity is that of the registration whose binding the
                // child reused.
                return new Result(Status.BOUND, projected, strategy.identity().value(), addedKind,
                        "one-primitive synthesized-tool delta reused an exact live support binding; normal candidate governance still required");
            }
        }
        // Reached when no support/driver pair passed every filter; the added kind is still
        // reported.
        return new Result(Status.NOT_APPLICABLE, null, "", addedKind,
                "no exact support strategy/driver projection matches current parent");
    }

    /**
     * Each parent parameter must exist in the support with an equal value, while the support may
     * carry extra ones; because the child takes the support's parameters, this keeps every parent
     * value. An empty parent map is always compatible.
     */
    private static boolean parameterProjectionExact(StrategySpec parent,
            StrategySpec supported) {
        for (Map.Entry<String, StrategySpec.Parameter> entry
                : parent.parameters().entrySet()) {
            StrategySpec.Parameter supportedParameter =
                    supported.parameters().get(entry.getKey());
            if (supportedParameter == null
                    || !supportedParameter.equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Target, blast radius and capability must be equal. A reversible-state or exact-readback
     * requirement set on the parent must also be set on the support, and the support's mechanisms,
     * forbidden effects and invariants must each contain the parent's.
     */
    private static boolean safetyProjectionCompatible(StrategySpec.Safety parent,
            StrategySpec.Safety supported) {
        if (parent == null || supported == null) {
            return false;
        }
        if (!parent.allowedTarget().equals(supported.allowedTarget())
                || parent.maximumBlastRadius() != supported.maximumBlastRadius()
                || parent.runtimeCapability() != supported.runtimeCapability()) {
            return false;
        }
        if (parent.reversibleStateRequired()
                && !supported.reversibleStateRequired()) {
            return false;
        }
        if (parent.exactReadbackRequired()
                && !supported.exactReadbackRequired()) {
            return false;
        }
        if (!supported.allowedMechanisms().containsAll(parent.allowedMechanisms())) {
            return false;
        }
        if (!supported.forbiddenEffects().containsAll(parent.forbiddenEffects())) {
            return false;
        }
        return supported.semanticInvariants()
                .containsAll(parent.semanticInvariants());
    }

    private static boolean rollbackProjectionCompatible(StrategySpec.Rollback parent,
            StrategySpec.Rollback supported) {
        // A missing rollback on either side fails, as it does for safety.
        if (parent == null || supported == null) {
            return false;
        }
        // The descendant must keep the parent's rollback level exactly and may
        // not drop a verification requirement.
        if (parent.level() != supported.level()) {
            return false;
        }
        return !parent.verificationRequired() || supported.verificationRequired();
    }

    /**
     * Maps primitives by kind, with keys sorted. A null element or a repeated kind returns an
     * empty map instead of a partial one, so [a, a] yields {}. A null collection also yields {}.
     */
    private static TreeMap<String, StrategySpec.Primitive> byKind(
            Collection<StrategySpec.Primitive> primitives) {
        TreeMap<String, StrategySpec.Primitive> map = new TreeMap<>();
        if (primitives != null) {
            for (StrategySpec.Primitive primitive : primitives) {
                if (primitive == null || map.putIfAbsent(primitive.kind().value(), primitive) != null) {
                    return new TreeMap<>();
                }
            }
        }
        return map;
    }
    /**
     * Null sides count as empty, and duplicates collapse, so {x,y} and {y,z} give the read-only
     * sorted set {x,y,z}.
     */
    private static SortedSet<String> union(Collection<String> left, Collection<String> right) {
        TreeSet<String> values = new TreeSet<>();
        if (left != null) {
            values.addAll(left);
        }
        if (right != null) {
            values.addAll(right);
        }
        return Collections.unmodifiableSortedSet(values);
    }
    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, null, "", "", detail);
    }
}
