/*
 * Turns an unbound generated child strategy into a BOUND one when a parameter-refinement
 * hypothesis changes exactly one FBB parameter ("cap" or "varintFast") of a bound parent. The code
 * checks scope, binding states, lineage and provenance, unchanged structure, and that no other
 * parameter changed. It then checks that the parent's logical parameters agree with its physical
 * vector and projects the single change onto a copy of that vector. The child is rebuilt with the
 * rebound binding and is returned only if StrategySpecValidator accepts it. Hypotheses out of
 * scope give NOT_APPLICABLE, and any other failed check gives BLOCKED with a reason.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Proves the only admissible generated modern-platform parameter mutations and emits a complete BOUND child. */
public final class FbbParameterRefinementBindingAuthority {
    public enum Status { BOUND, NOT_APPLICABLE, BLOCKED }
    public record Result(Status status, StrategySpec strategySpec, String detail) {
        /**
         * A strategySpec is present exactly when the status is BOUND, and a null detail is stored
         * as "".
         */
        public Result { if (status == null) throw new IllegalArgumentException("status required"); detail = detail == null ? "" : detail; if ((status == Status.BOUND) != (strategySpec != null)) throw new IllegalArgumentException("only BOUND may carry a StrategySpec"); }
    }
    public Result bind(StrategySpec parent, OptimizationHypothesis hypothesis, StrategySpec unboundChild) {
        if (parent == null || hypothesis == null || unboundChild == null) return blocked("complete parent/hypothesis/child required");
        // Anything other than a cap or varintFast parameter refinement is not this authority's
        // concern, so it reports NOT_APPLICABLE instead of BLOCKED.
        if (hypothesis.transformationClass() != OptimizationHypothesis.TransformationClass.PARAMETER_REFINEMENT
                || (!"cap".equals(hypothesis.targetField()) && !"varintFast".equals(hypothesis.targetField())))
            return new Result(Status.NOT_APPLICABLE, null, "only exact supported FBB parameter refinement is supported");
        if (parent.binding().state() != StrategySpec.BindingState.BOUND
                || unboundChild.binding().state() != StrategySpec.BindingState.UNBOUND
                || !"org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1".equals(parent.binding().implementationKey()))
            return blocked("exact bound FBB parent and unbound generated child required");
        // Both the hypothesis and the child must name this parent as their only parent, and the
        // child must be a MUTATION tied to this hypothesis with the PARAMETER_VARIANT origin.
        if (!hypothesis.parentStrategyIdentities().equals(Set.of(parent.identity().value()))
                || !unboundChild.lineage().parentSpecIdentities().equals(Set.of(parent.identity().value()))
                || unboundChild.lineage().relation() != StrategySpec.LineageRelation.MUTATION
                || !unboundChild.hypothesisIdentity().equals(hypothesis.identity())
                || !"PARAMETER_VARIANT".equals(unboundChild.origin().value()))
            return blocked("parameter refinement lineage/provenance mismatch");
        // sameStructure leaves out origin, parameters, binding, lineage and hypothesis identity,
        // because those are checked on their own here or replaced below.
        if (!sameStructure(parent, unboundChild)) return blocked("parameter refinement changed non-parameter strategy structure");
        if (!parent.parameters().keySet().equals(unboundChild.parameters().keySet())) return blocked("parameter key set changed");
        String target = hypothesis.targetField();
        // The key sets are already known to be equal, so this loop finds any non-target parameter
        // whose value differs.
        for (String key : parent.parameters().keySet()) if (!target.equals(key) && !parent.parameters().get(key).equals(unboundChild.parameters().get(key)))
            return blocked("non-target parameter changed: " + key);
        StrategySpec.Parameter before = parent.parameters().get(target), after = unboundChild.parameters().get(target);
        // The mutation must be the proposed value, legal, and a real change, so a cap moving from
        // 64 to 64 is rejected.
        if (before == null || after == null || !after.value().equals(hypothesis.proposedValue()) || !after.valueIsLegal() || before.value().equals(after.value()))
            return blocked("exact legal material parameter mutation required");
        Map<String, String> physical = parent.binding().physicalVector();
        // The parent vector must hold exactly these three keys with ao2FbbPack set to "true".
        if (!physical.keySet().equals(Set.of("ao2FbbPack", "varintFastEnabled", "varintFastCap"))
                || !"true".equals(physical.get("ao2FbbPack"))) return blocked("parent physical vector is not the exact supported FBB vector");
        final int parentCap;
        // Logical values must agree with the physical ones; because varintFast passes through
        // parseBoolean, a logical "TRUE" normalises to "true" and matches. A bad integer, or a
        // null from a missing cap, surfaces as a RuntimeException that is caught below.
        try { parentCap = Integer.parseInt(physical.get("varintFastCap")); final StrategySpec.Parameter logicalCap = parent.parameters().get("cap"), logicalFast = parent.parameters().get("varintFast");
            if (logicalCap == null || logicalFast == null || Integer.parseInt(logicalCap.value()) != parentCap
                    || !Boolean.toString(Boolean.parseBoolean(logicalFast.value())).equals(physical.get("varintFastEnabled")))
                return blocked("parent logical parameters disagree with physical vector"); }
        catch (RuntimeException invalid) { return blocked("parent FBB parameter values are not exact"); }
        // The parent cap must already lie in 8..1024 inclusive, whichever parameter is being
        // refined.
        if (parentCap < 8 || parentCap > 1024)
            return blocked("cap is outside the implemented physical executor bounds");
        // Working on a sorted copy leaves the parent's vector unchanged.
        TreeMap<String, String> reboundVector = new TreeMap<>(physical);
        if ("cap".equals(target)) {
            if (after.type() != StrategySpec.ParameterType.INTEGER) return blocked("cap refinement requires INTEGER parameter");
            // A child cap of "512" passes and is written back as "512", while "2048" or "abc" is
            // blocked.
            final int childCap; try { childCap = Integer.parseInt(after.value()); } catch (RuntimeException invalid) { return blocked("cap is not an exact integer"); }
            if (childCap < 8 || childCap > 1024)
                return blocked("cap is outside the implemented physical executor bounds");
            reboundVector.put("varintFastCap", Integer.toString(childCap));
        } else {
            // varintFast may only be switched on, moving from false to true both logically and
            // physically; switching it off is blocked.
            if (after.type() != StrategySpec.ParameterType.BOOLEAN || !"false".equals(before.value()) || !"true".equals(after.value())
                    || !"false".equals(physical.get("varintFastEnabled"))) return blocked("varintFast v1 refinement requires exact false->true activation");
            reboundVector.put("varintFastEnabled", "true");
        }
        // The executor id, implementation version and key come from the parent; only the physical
        // vector differs.
        StrategySpec.Binding rebound = new StrategySpec.Binding(StrategySpec.BindingState.BOUND, parent.binding().executorId(), parent.binding().implementationVersion(),
                parent.binding().implementationKey(), reboundVector);
        // All other fields come from the unbound child, including its lineage and hypothesis
        // identity, which were verified above.
        StrategySpec boundChild = new StrategySpec(unboundChild.family(), unboundChild.origin(), unboundChild.target(), unboundChild.group(), unboundChild.primitives(),
                unboundChild.parameters(), unboundChild.activationConditions(), unboundChild.invalidationConditions(), unboundChild.scope(),
                unboundChild.contextConstraints(), unboundChild.safety(), unboundChild.rollback(), rebound, unboundChild.lineage(),
                unboundChild.hypothesisIdentity(), unboundChild.compatibilityRequirements());
        // The rebound child still has to pass full StrategySpec validation before it is handed
        // out.
        if (!new StrategySpecValidator().validate(boundChild).valid()) return blocked("rebound parameter child failed StrategySpec validation");
        return new Result(Status.BOUND, boundChild, "exact logical FBB parameter -> physical-vector projection established");
    }
    private static boolean sameStructure(StrategySpec parent, StrategySpec child) {
        return parent.family().equals(child.family()) && parent.target().equals(child.target()) && parent.group().equals(child.group())
                && parent.primitives().equals(child.primitives()) && parent.activationConditions().equals(child.activationConditions())
                && parent.invalidationConditions().equals(child.invalidationConditions()) && parent.scope().equals(child.scope())
                && parent.contextConstraints().equals(child.contextConstraints()) && Objects.equals(parent.safety(), child.safety())
                && Objects.equals(parent.rollback(), child.rollback()) && parent.compatibilityRequirements().equals(child.compatibilityRequirements());
    }
    private static Result blocked(String detail) { return new Result(Status.BLOCKED, null, detail); }
}
