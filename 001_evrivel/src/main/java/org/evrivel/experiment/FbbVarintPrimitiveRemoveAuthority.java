/*
 * Derives a child StrategySpec that removes VARINT_FAST from a bound FriendlyByteBuf parent whose
 * graph is exactly BATCH plus VARINT_FAST, turning the logical varintFast parameter and the
 * physical varintFastEnabled entry from true to false together. bind runs the add authority's
 * checks in reverse, reads that class's identity constants, and stops at the first failing check
 * with NOT_APPLICABLE or BLOCKED. A parent that passes is copied into a child one generation
 * deeper. The child must construct and validate before a BOUND Result carries it. For a child the
 * add authority built from a BATCH-only parent, this reverses its primitive, parameter and
 * physical flip.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Terminal exact mutation authority for primitive-remove ablation: VARINT_FAST -> BATCH.
 *
 * <p>The exact executable FBB identity is BATCH plus VARINT_FAST with VARINT_FAST depending on
 * BATCH.
 */
public final class FbbVarintPrimitiveRemoveAuthority {
  /**
   * BOUND means a child was produced; NOT_APPLICABLE means the hypothesis or parent graph is not
   * this removal; BLOCKED means a precondition failed.
   */
  public enum Status { BOUND, NOT_APPLICABLE, BLOCKED }

  public record Result(Status status, StrategySpec strategySpec, String detail) {
    public Result {
      Objects.requireNonNull(status, "status");
      detail = detail == null ? "" : detail;
      // Parsed as (status == BOUND) != (strategySpec != null), so a spec is present exactly when
      // the status is BOUND.
      if (status == Status.BOUND != (strategySpec != null)) {
        throw new IllegalArgumentException("only BOUND may carry a StrategySpec");
      }
    }
  }

  public Result bind(StrategySpec parent, OptimizationHypothesis hypothesis) {
    if (parent == null || hypothesis == null) return blocked("parent and hypothesis required");
    // Both targetField and proposedValue must name VARINT_FAST; the add authority checks only
    // proposedValue.
    if (hypothesis.transformationClass() != OptimizationHypothesis.TransformationClass.PRIMITIVE_REMOVE
        || !FbbVarintPrimitiveAddAuthority.PRIMITIVE_IDENTITY.equals(hypothesis.targetField())
        || !FbbVarintPrimitiveAddAuthority.PRIMITIVE_IDENTITY.equals(hypothesis.proposedValue())) {
      return new Result(Status.NOT_APPLICABLE, null,
          "only exact FBB " + FbbVarintPrimitiveAddAuthority.PRIMITIVE_IDENTITY + " primitive-remove is supported");
    }
    // The hypothesis must list exactly this one parent identity and nothing more.
    if (!hypothesis.parentStrategyIdentities().equals(Set.of(parent.identity().value()))) {
      return blocked("primitive-remove parent identity mismatch");
    }
    // Same parent requirements as the add authority: FriendlyByteBuf physical-state binding, EXACT
    // rollback, safety data present and a valid parent.
    if (parent.binding().state() != StrategySpec.BindingState.BOUND
        || !"org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
            .equals(parent.binding().implementationKey())
        || parent.rollback() == null || parent.rollback().level() != StrategySpec.RollbackLevel.EXACT
        || parent.safety() == null
        || !new StrategySpecValidator().validate(parent).valid()) {
      return blocked("exact bound FBB parent with exact rollback required");
    }
    // Same depth bound as the add authority: a parent at generation 8 or beyond is refused, so no
    // child passes generation 8.
    if (parent.lineage().generation() >= 8) return blocked("lineage depth limit reached");

    // Primitives are keyed by kind, so a duplicated kind keeps only the last entry; the key set
    // must then equal exactly BATCH and VARINT_FAST.
    TreeMap<String, StrategySpec.Primitive> primitives = new TreeMap<>();
    for (StrategySpec.Primitive primitive : parent.primitives()) primitives.put(primitive.kind().value(), primitive);
    StrategySpec.Primitive batch = primitives.get(FbbVarintPrimitiveAddAuthority.BASE_PRIMITIVE_IDENTITY);
    StrategySpec.Primitive varint = primitives.get(FbbVarintPrimitiveAddAuthority.PRIMITIVE_IDENTITY);
    // Any other graph, such as BATCH, VARINT_FAST and a third kind, or a VARINT_FAST that does not
    // depend on exactly BATCH, is NOT_APPLICABLE rather than BLOCKED.
    if (!primitives.keySet().equals(Set.of(FbbVarintPrimitiveAddAuthority.BASE_PRIMITIVE_IDENTITY,
            FbbVarintPrimitiveAddAuthority.PRIMITIVE_IDENTITY))
        || batch == null || varint == null || !varint.dependsOn().equals(Set.of(batch.kind().value()))) {
      return new Result(Status.NOT_APPLICABLE, null,
          "parent is not the exact executable " + FbbVarintPrimitiveAddAuthority.BASE_PRIMITIVE_IDENTITY
              + "+" + FbbVarintPrimitiveAddAuthority.PRIMITIVE_IDENTITY + " graph");
    }

    StrategySpec.Parameter parentFast = parent.parameters().get("varintFast");
    StrategySpec.Parameter parentCap = parent.parameters().get("cap");
    Map<String, String> parentPhysical = parent.binding().physicalVector();
    // Mirror of the add precondition with the flags inverted: varintFast and varintFastEnabled
    // must both be "true", packing "true", and the physical cap equal to the logical cap.
    if (parentFast == null || parentCap == null
        || parentFast.type() != StrategySpec.ParameterType.BOOLEAN
        || parentCap.type() != StrategySpec.ParameterType.INTEGER
        || !"true".equals(parentFast.value())
        || !parentPhysical.keySet().equals(
            Set.of("ao2FbbPack", "varintFastEnabled", "varintFastCap"))
        || !"true".equals(parentPhysical.get("ao2FbbPack"))
        || !"true".equals(parentPhysical.get("varintFastEnabled"))
        || !parentCap.value().equals(parentPhysical.get("varintFastCap"))) {
      return blocked("parent logical/physical FBB vector is not exact true-state");
    }

    // Drops every VARINT_FAST entry and keeps the rest in parent order.
    ArrayList<StrategySpec.Primitive> childPrimitives = new ArrayList<>();
    for (StrategySpec.Primitive primitive : parent.primitives()) {
      if (!FbbVarintPrimitiveAddAuthority.PRIMITIVE_IDENTITY.equals(primitive.kind().value())) {
        childPrimitives.add(primitive);
      }
    }
    // Exactly one BATCH must remain; a parent listing BATCH twice passes the keyed check above but
    // leaves two entries here and is BLOCKED.
    if (childPrimitives.size() != 1
        || !FbbVarintPrimitiveAddAuthority.BASE_PRIMITIVE_IDENTITY.equals(childPrimitives.get(0).kind().value())) {
      return blocked("VARINT_FAST removal did not leave exact BATCH graph");
    }
    // Only varintFast changes, to "false", with the parent's bounds, domain and mutation bounds
    // copied.
    TreeMap<String, StrategySpec.Parameter> childParameters = new TreeMap<>(parent.parameters());
    childParameters.put("varintFast", new StrategySpec.Parameter(parentFast.key(), parentFast.type(),
        "false", parentFast.lowerBound(), parentFast.upperBound(), parentFast.domain(),
        parentFast.mutationLowerBound(), parentFast.mutationUpperBound()));
    // VARINT_FAST leaves the allowed mechanisms, and removal is BLOCKED unless BATCH, the child's
    // only remaining primitive, is still allowed.
    TreeSet<String> allowedMechanisms = new TreeSet<>(parent.safety().allowedMechanisms());
    allowedMechanisms.remove(FbbVarintPrimitiveAddAuthority.PRIMITIVE_IDENTITY);
    if (!allowedMechanisms.contains(FbbVarintPrimitiveAddAuthority.BASE_PRIMITIVE_IDENTITY)) {
      return blocked("BATCH must remain allowed after VARINT_FAST ablation");
    }
    StrategySpec.Safety childSafety = new StrategySpec.Safety(parent.safety().allowedTarget(), allowedMechanisms,
        parent.safety().maximumBlastRadius(), parent.safety().reversibleStateRequired(),
        parent.safety().forbiddenEffects(), parent.safety().semanticInvariants(),
        parent.safety().runtimeCapability(), parent.safety().exactReadbackRequired());
    // Only varintFastEnabled flips to "false"; pack and cap keep their checked values.
    TreeMap<String, String> childPhysical = new TreeMap<>(parentPhysical);
    childPhysical.put("varintFastEnabled", "false");
    StrategySpec.Binding childBinding = new StrategySpec.Binding(StrategySpec.BindingState.BOUND,
        parent.binding().executorId(), parent.binding().implementationVersion(),
        parent.binding().implementationKey(), childPhysical);
    // One generation deeper than the parent: a generation-3 parent yields generation 4.
    StrategySpec.Lineage childLineage = new StrategySpec.Lineage(StrategySpec.LineageRelation.MUTATION,
        Set.of(parent.identity().value()), hypothesis.identity(), hypothesis.evidenceGapIdentity(),
        parent.lineage().generation() + 1);
    StrategySpec child;
    // Construction exceptions become BLOCKED, naming only the exception class.
    try {
      child = new StrategySpec(parent.family(), StrategySpec.OpenIdentity.of("MUTATED_DESCENDANT"),
          parent.target(), parent.group(), List.copyOf(childPrimitives), childParameters,
          parent.activationConditions(), parent.invalidationConditions(), parent.scope(),
          parent.contextConstraints(), childSafety, parent.rollback(), childBinding, childLineage,
          hypothesis.identity(), parent.compatibilityRequirements());
    } catch (RuntimeException invalid) {
      return blocked("structural removal child construction failed: " + invalid.getClass().getSimpleName());
    }
    // The constructed child must still pass validation before it is returned as BOUND.
    if (!new StrategySpecValidator().validate(child).valid()) {
      return blocked("structural removal child failed StrategySpec validation");
    }
    return new Result(Status.BOUND, child,
        FbbVarintPrimitiveAddAuthority.PRIMITIVE_IDENTITY
            + " primitive remove is losslessly bound to true->false physical toggle");
  }

  /**
   * Shared exit for failed preconditions, always without a spec.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, null, detail);
  }
}
