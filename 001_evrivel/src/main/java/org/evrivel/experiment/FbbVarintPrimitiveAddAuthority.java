/*
 * Derives a child StrategySpec that adds the VARINT_FAST primitive to a bound FriendlyByteBuf
 * parent, flipping the logical varintFast parameter and the physical varintFastEnabled entry from
 * false to true together. bind checks in a fixed order: hypothesis kind, parent identity, binding
 * and rollback, lineage depth, primitive set, then the exact false-state vectors. It stops at the
 * first failing check with NOT_APPLICABLE or BLOCKED. Only when every check passes does it copy
 * the parent's parts into a child, which must construct and validate before a BOUND Result carries
 * it; no state is kept between calls.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Terminal exact mutation authority for adding the existing VARINT_FAST primitive.
 *
 * <p>The operation binds only an exact bound FriendlyByteBuf lineage whose parent already contains
 * BATCH but not VARINT_FAST and whose logical and physical vectors are false. The child changes both
 * vectors together from false to true.
 */
public final class FbbVarintPrimitiveAddAuthority {
  /**
   * Kind value of the primitive this authority adds; the remove authority reads both constants, so
   * changing them changes its checks too.
   */
  public static final String PRIMITIVE_IDENTITY = "VARINT_FAST";
  /**
   * Primitive the parent must already hold; the added primitive is declared as depending on it.
   */
  public static final String BASE_PRIMITIVE_IDENTITY = "BATCH";

  /**
   * BOUND means a child was produced; NOT_APPLICABLE means the hypothesis or parent does not
   * describe this add; BLOCKED means it does but a precondition failed.
   */
  public enum Status { BOUND, NOT_APPLICABLE, BLOCKED }

  public record Result(Status status, StrategySpec strategySpec, String detail) {
    public Result {
      Objects.requireNonNull(status, "status");
      detail = detail == null ? "" : detail;
      // The two comparisons share precedence and group left to right, so this reads (status ==
      // BOUND) != (strategySpec != null): a BOUND result without a spec, or any other status with
      // one, is rejected.
      if (status == Status.BOUND != (strategySpec != null)) {
        throw new IllegalArgumentException("only BOUND may carry a StrategySpec");
      }
    }
  }

  public Result bind(StrategySpec parent, OptimizationHypothesis hypothesis) {
    // Null arguments are reported as BLOCKED rather than thrown.
    if (parent == null || hypothesis == null) return blocked("parent and hypothesis required");
    // A hypothesis of another transformation class, or one adding anything other than VARINT_FAST,
    // is NOT_APPLICABLE rather than BLOCKED.
    if (hypothesis.transformationClass() != OptimizationHypothesis.TransformationClass.PRIMITIVE_ADD
        || !PRIMITIVE_IDENTITY.equals(hypothesis.proposedValue())) {
      return new Result(Status.NOT_APPLICABLE, null,
          "only exact FBB " + PRIMITIVE_IDENTITY + " primitive-add is supported");
    }
    // The hypothesis must name exactly one parent, this one; a hypothesis listing two parents
    // fails even if one of them matches.
    if (!hypothesis.parentStrategyIdentities().equals(Set.of(parent.identity().value()))) {
      return blocked("primitive-add parent identity mismatch");
    }
    // The parent must be bound to the FriendlyByteBuf physical-state key, carry EXACT rollback and
    // safety data, and pass validation itself, because the child reuses its rollback, safety
    // fields and binding fields.
    if (parent.binding().state() != StrategySpec.BindingState.BOUND
        || !"org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
            .equals(parent.binding().implementationKey())
        || parent.rollback() == null || parent.rollback().level() != StrategySpec.RollbackLevel.EXACT
        || parent.safety() == null
        || !new StrategySpecValidator().validate(parent).valid()) {
      return blocked("exact bound FBB parent with exact rollback required");
    }
    // Refuses descendants beyond the lineage depth bound.
    if (parent.lineage().generation() >= 8) return blocked("lineage depth limit reached");

    // Kinds go into a set so the presence tests ignore list order and duplicates.
    SortedSet<String> parentPrimitives = new TreeSet<>();
    for (StrategySpec.Primitive primitive : parent.primitives()) parentPrimitives.add(primitive.kind().value());
    if (!parentPrimitives.contains(BASE_PRIMITIVE_IDENTITY)) {
      return blocked("FBB structural parent must contain BATCH");
    }
    // A parent that already has VARINT_FAST is NOT_APPLICABLE, so an add never yields a second
    // copy.
    if (parentPrimitives.contains(PRIMITIVE_IDENTITY)) {
      return new Result(Status.NOT_APPLICABLE, null, PRIMITIVE_IDENTITY + " primitive already present");
    }

    StrategySpec.Parameter parentFast = parent.parameters().get("varintFast");
    StrategySpec.Parameter parentCap = parent.parameters().get("cap");
    Map<String, String> parentPhysical = parent.binding().physicalVector();
    // The parent must be in the exact off state: varintFast a BOOLEAN "false", cap an INTEGER,
    // physical keys exactly ao2FbbPack, varintFastEnabled and varintFastCap, packing "true", fast
    // path "false", and physical cap equal to logical cap. For example, cap "64" with
    // varintFastCap "64" passes, while "64" against "128" is BLOCKED.
    if (parentFast == null || parentCap == null
        || parentFast.type() != StrategySpec.ParameterType.BOOLEAN
        || parentCap.type() != StrategySpec.ParameterType.INTEGER
        || !"false".equals(parentFast.value())
        || !parentPhysical.keySet().equals(
            Set.of("ao2FbbPack", "varintFastEnabled", "varintFastCap"))
        || !"true".equals(parentPhysical.get("ao2FbbPack"))
        || !"false".equals(parentPhysical.get("varintFastEnabled"))
        || !parentCap.value().equals(parentPhysical.get("varintFastCap"))) {
      return blocked("parent logical/physical FBB vector is not exact false-state");
    }

    // The new primitive is appended after the parent's primitives, in their original order, with
    // no parameters and a dependency on BATCH.
    ArrayList<StrategySpec.Primitive> childPrimitives = new ArrayList<>(parent.primitives());
    childPrimitives.add(new StrategySpec.Primitive(StrategySpec.OpenIdentity.of(PRIMITIVE_IDENTITY), Map.of(),
        Set.of(BASE_PRIMITIVE_IDENTITY)));
    // Only varintFast changes; its key, type, bounds, domain and mutation bounds are copied, and
    // every other parameter, cap included, carries over unchanged.
    TreeMap<String, StrategySpec.Parameter> childParameters = new TreeMap<>(parent.parameters());
    childParameters.put("varintFast", new StrategySpec.Parameter(parentFast.key(), parentFast.type(),
        "true", parentFast.lowerBound(), parentFast.upperBound(), parentFast.domain(),
        parentFast.mutationLowerBound(), parentFast.mutationUpperBound()));
    // VARINT_FAST joins the allowed mechanisms, which the TreeSet keeps sorted and free of
    // duplicates; all other safety fields pass through from the parent.
    TreeSet<String> allowedMechanisms = new TreeSet<>(parent.safety().allowedMechanisms());
    allowedMechanisms.add(PRIMITIVE_IDENTITY);
    StrategySpec.Safety childSafety = new StrategySpec.Safety(parent.safety().allowedTarget(), allowedMechanisms,
        parent.safety().maximumBlastRadius(), parent.safety().reversibleStateRequired(),
        parent.safety().forbiddenEffects(), parent.safety().semanticInvariants(),
        parent.safety().runtimeCapability(), parent.safety().exactReadbackRequired());
    // Only varintFastEnabled flips to "true"; ao2FbbPack and varintFastCap keep the values checked
    // above, so the logical and physical vectors stay in step.
    TreeMap<String, String> childPhysical = new TreeMap<>(parentPhysical);
    childPhysical.put("varintFastEnabled", "true");
    StrategySpec.Binding childBinding = new StrategySpec.Binding(StrategySpec.BindingState.BOUND,
        parent.binding().executorId(), parent.binding().implementationVersion(),
        parent.binding().implementationKey(), childPhysical);
    // The child records a MUTATION from this single parent, tied to the hypothesis and its
    // evidence gap, one generation deeper: a generation-7 parent yields generation 8, which the
    // depth check then refuses to extend.
    StrategySpec.Lineage childLineage = new StrategySpec.Lineage(StrategySpec.LineageRelation.MUTATION,
        Set.of(parent.identity().value()), hypothesis.identity(), hypothesis.evidenceGapIdentity(),
        parent.lineage().generation() + 1);
    StrategySpec child;
    // A construction failure becomes BLOCKED, with only the exception's class name in the detail.
    try {
      // The child gets the fixed identity MUTATED_DESCENDANT and reuses the parent's family,
      // target, group, conditions, scope, rollback and compatibility fields.
      child = new StrategySpec(parent.family(), StrategySpec.OpenIdentity.of("MUTATED_DESCENDANT"),
          parent.target(), parent.group(), List.copyOf(childPrimitives), childParameters,
          parent.activationConditions(), parent.invalidationConditions(), parent.scope(),
          parent.contextConstraints(), childSafety, parent.rollback(), childBinding, childLineage,
          hypothesis.identity(), parent.compatibilityRequirements());
    } catch (RuntimeException invalid) {
      return blocked("structural child construction failed: " + invalid.getClass().getSimpleName());
    }
    // A child that constructs but fails validation is still BLOCKED.
    if (!new StrategySpecValidator().validate(child).valid()) {
      return blocked("structural child failed StrategySpec validation");
    }
    return new Result(Status.BOUND, child,
        PRIMITIVE_IDENTITY + " primitive add is losslessly bound to false->true physical toggle");
  }

  /**
   * Shared exit for failed preconditions; a BLOCKED result carries no spec, as the Result check
   * demands.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, null, detail);
  }
}
