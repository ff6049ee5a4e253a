/*
 * Combines two sibling FBB strategy specs into one composed child. One parent is a cap-only
 * variant (BATCH alone, VARINT_FAST off) and the other adds VARINT_FAST. combine runs a fixed
 * chain of gates: inputs present, a COMPOSITION hypothesis naming exactly these parents, distinct
 * valid bound parents, mutation siblings of one parent, one cap trait and one fast trait, and
 * otherwise identical semantics. It then copies the fast parent, replaces only its cap in both the
 * parameter map and the physical vector, hashes a new identity and re-validates the child. Only
 * BOUND carries the child.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Deterministically recombines complementary FBB structural parameter traits. */
public final class FbbTraitRecombinationAuthority {
  /**
   * NOT_APPLICABLE means the pair is well formed but is not this composition; BLOCKED means input
   * is missing or invalid, the parents disagree, or the child failed a check.
   */
  public enum Status { BOUND, NOT_APPLICABLE, BLOCKED }

  public record Result(Status status, StrategySpec strategySpec, String detail) {
    public Result {
      Objects.requireNonNull(status, "status");
      detail = detail == null ? "" : detail;
      // Enforces that a spec is present exactly when the status is BOUND, so a NOT_APPLICABLE or
      // BLOCKED result carrying a spec throws.
      if ((status == Status.BOUND) != (strategySpec != null)) {
        throw new IllegalArgumentException("only BOUND may carry a StrategySpec");
      }
    }
  }

  public Result combine(StrategySpec first, StrategySpec second,
      OptimizationHypothesis hypothesis) {
    // Null input yields a BLOCKED result instead of an exception.
    if (first == null || second == null || hypothesis == null) {
      return blocked("two parents and hypothesis required");
    }
    // The hypothesis must name exactly these two identities in either order. Set.copyOf tolerates
    // duplicates, so equal identities collapse to a one-element set here and are then rejected by
    // the next gate.
    if (hypothesis.transformationClass()
                != OptimizationHypothesis.TransformationClass.COMPOSITION
            || !hypothesis.parentStrategyIdentities().equals(
                Set.copyOf(List.of(first.identity().value(), second.identity().value())))) {
      return new Result(Status.NOT_APPLICABLE, null,
          "not the exact two-parent FBB trait composition");
    }
    if (first.identity().equals(second.identity())
        || !validParent(first) || !validParent(second)) {
      return blocked("two distinct valid bound FBB parents required");
    }
    // Both parents must be MUTATION children of the same single parent at the same generation.
    // Only the first parent's set size is checked, but equality makes the second's identical.
    if (first.lineage().relation() != StrategySpec.LineageRelation.MUTATION
        || second.lineage().relation() != StrategySpec.LineageRelation.MUTATION
        || first.lineage().parentSpecIdentities().size() != 1
        || first.lineage().generation() != second.lineage().generation()
        || !first.lineage().parentSpecIdentities().equals(
            second.lineage().parentSpecIdentities())) {
      return new Result(Status.NOT_APPLICABLE, null,
          "parents are not direct mutation siblings of one exact strategy");
    }
    final StrategySpec capParent;
    final StrategySpec fastParent;
    // Roles come from trait shape, not argument order. A spec cannot pass both tests because the
    // cap trait needs varintFast "false" and the fast trait needs "true".
    if (isCapTrait(first) && isFastTrait(second)) {
      capParent = first;
      fastParent = second;
    } else if (isCapTrait(second) && isFastTrait(first)) {
      capParent = second;
      fastParent = first;
    } else {
      return new Result(Status.NOT_APPLICABLE, null,
          "parents do not expose complementary cap and VARINT_FAST traits");
    }
    if (!sameBaseSemantics(capParent, fastParent)) {
      return blocked("sibling traits disagree outside the intended FBB traits");
    }

    StrategySpec.Parameter capTrait = capParent.parameters().get("cap");
    StrategySpec.Parameter fastBaseCap = fastParent.parameters().get("cap");
    // If the fast parent already has the same cap value, the child would equal that parent.
    if (capTrait == null || fastBaseCap == null
        || capTrait.value().equals(fastBaseCap.value())) {
      return new Result(Status.NOT_APPLICABLE, null,
          "composition would not add a distinct cap trait");
    }
    // The whole cap Parameter is taken from the cap parent. Its contract was already shown equal
    // to the fast parent's, so only the value effectively changes.
    TreeMap<String, StrategySpec.Parameter> parameters =
        new TreeMap<>(fastParent.parameters());
    parameters.put("cap", capTrait);
    // The physical cap is rewritten to mirror the new logical cap, and the fast parent's
    // varintFastEnabled and ao2FbbPack entries stay as they are.
    TreeMap<String, String> physical =
        new TreeMap<>(fastParent.binding().physicalVector());
    physical.put("varintFastCap", capTrait.value());
    StrategySpec.Binding binding = new StrategySpec.Binding(
        StrategySpec.BindingState.BOUND, fastParent.binding().executorId(),
        fastParent.binding().implementationVersion(),
        fastParent.binding().implementationKey(), physical);
    // Siblings share a generation, so the child is one deeper: parents at 3 give 4, and parents at
    // 8 give 9, which is blocked.
    int generation = Math.max(capParent.lineage().generation(),
        fastParent.lineage().generation()) + 1;
    if (generation > 8) {
      return blocked("lineage depth limit reached");
    }
    // recombinationIdentity sorts the parents, so swapping first and second yields the same
    // identity.
    String transformationIdentity = recombinationIdentity(
        capParent.identity().value(), fastParent.identity().value(),
        hypothesis.identity());
    StrategySpec.Lineage lineage = new StrategySpec.Lineage(
        StrategySpec.LineageRelation.COMPOSITION,
        Set.of(capParent.identity().value(), fastParent.identity().value()),
        transformationIdentity, hypothesis.evidenceGapIdentity(), generation);
    final StrategySpec child;
    try {
      // Every field except origin ("COMPOSED"), parameters, binding, lineage and hypothesis comes
      // from the fast parent. Constructor rejections are reported by exception class name only.
      child = new StrategySpec(fastParent.family(),
          StrategySpec.OpenIdentity.of("COMPOSED"), fastParent.target(),
          fastParent.group(), fastParent.primitives(), parameters,
          fastParent.activationConditions(), fastParent.invalidationConditions(),
          fastParent.scope(), fastParent.contextConstraints(), fastParent.safety(),
          fastParent.rollback(), binding, lineage, hypothesis.identity(),
          fastParent.compatibilityRequirements());
    } catch (RuntimeException invalid) {
      return blocked("trait recombination child construction failed: "
          + invalid.getClass().getSimpleName());
    }
    if (!new StrategySpecValidator().validate(child).valid()) {
      return blocked("trait recombination child failed StrategySpec validation");
    }
    // Re-reads the built child to confirm the combined traits survived construction: varintFast
    // still "true", physical cap equal to the new cap, and fast path enabled.
    StrategySpec.Parameter fast = child.parameters().get("varintFast");
    if (fast == null || !"true".equals(fast.value())
        || !capTrait.value().equals(child.binding().physicalVector().get("varintFastCap"))
        || !"true".equals(child.binding().physicalVector().get("varintFastEnabled"))) {
      return blocked("combined logical traits are not losslessly bound to the physical vector");
    }
    return new Result(Status.BOUND, child,
        "refined cap and VARINT_FAST structural trait recombined into one exact FBB child");
  }

  /**
   * A usable parent is bound to the FBB physical-state implementation key, has EXACT rollback and
   * a safety section, and passes full validation on its own.
   */
  private static boolean validParent(StrategySpec spec) {
    return spec.binding().state() == StrategySpec.BindingState.BOUND
        && "org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1"
            .equals(spec.binding().implementationKey())
        && spec.rollback() != null
        && spec.rollback().level() == StrategySpec.RollbackLevel.EXACT
        && spec.safety() != null && new StrategySpecValidator().validate(spec).valid();
  }

  /**
   * A cap trait is a PARAMETER_VARIANT using only a dependency-free BATCH primitive, with safety
   * allowing exactly BATCH, a BOOLEAN varintFast of "false", an INTEGER cap, and a physical vector
   * mirroring both.
   */
  private static boolean isCapTrait(StrategySpec spec) {
    if (!"PARAMETER_VARIANT".equals(spec.origin().value()) || !exactBatchOnly(spec)) {
      return false;
    }
    StrategySpec.Parameter fast = spec.parameters().get("varintFast");
    StrategySpec.Parameter cap = spec.parameters().get("cap");
    Map<String, String> physical = spec.binding().physicalVector();
    return fast != null && cap != null && spec.safety() != null
        && spec.safety().allowedMechanisms().equals(Set.of("BATCH"))
        && fast.type() == StrategySpec.ParameterType.BOOLEAN
        && cap.type() == StrategySpec.ParameterType.INTEGER
        && "false".equals(fast.value())
        && "false".equals(physical.get("varintFastEnabled"))
        && cap.value().equals(physical.get("varintFastCap"));
  }

  private static boolean isFastTrait(StrategySpec spec) {
    if (!"MUTATED_DESCENDANT".equals(spec.origin().value())) {
      return false;
    }
    // Keying by kind collapses duplicate primitive kinds, so the kind-set check below sees
    // distinct kinds only.
    TreeMap<String, StrategySpec.Primitive> primitives = new TreeMap<>();
    for (StrategySpec.Primitive primitive : spec.primitives()) {
      primitives.put(primitive.kind().value(), primitive);
    }
    StrategySpec.Primitive varint = primitives.get("VARINT_FAST");
    StrategySpec.Parameter fast = spec.parameters().get("varintFast");
    StrategySpec.Parameter cap = spec.parameters().get("cap");
    Map<String, String> physical = spec.binding().physicalVector();
    // The fast trait needs exactly BATCH and VARINT_FAST, with VARINT_FAST depending only on
    // BATCH, safety allowing both, and varintFast "true" mirrored physically with a matching cap.
    return primitives.keySet().equals(Set.of("BATCH", "VARINT_FAST"))
        && varint != null && varint.dependsOn().equals(Set.of("BATCH"))
        && fast != null && cap != null && spec.safety() != null
        && spec.safety().allowedMechanisms().equals(Set.of("BATCH", "VARINT_FAST"))
        && "true".equals(fast.value())
        && "true".equals(physical.get("varintFastEnabled"))
        && cap.value().equals(physical.get("varintFastCap"));
  }

  private static boolean exactBatchOnly(StrategySpec spec) {
    return spec.primitives().size() == 1
        && "BATCH".equals(spec.primitives().get(0).kind().value())
        && spec.primitives().get(0).dependsOn().isEmpty();
  }

  private static boolean sameBaseSemantics(StrategySpec capParent,
      StrategySpec fastParent) {
    // Everything outside the two intended traits must match, including the binding executor,
    // version and key, and the set of parameter names.
    if (!Objects.equals(capParent.family(), fastParent.family())
        || !capParent.target().equals(fastParent.target())
        || !capParent.group().equals(fastParent.group())
        || !capParent.scope().equals(fastParent.scope())
        || !capParent.contextConstraints().equals(fastParent.contextConstraints())
        || !capParent.activationConditions().equals(fastParent.activationConditions())
        || !capParent.invalidationConditions().equals(fastParent.invalidationConditions())
        || !Objects.equals(capParent.rollback(), fastParent.rollback())
        || !capParent.compatibilityRequirements().equals(
            fastParent.compatibilityRequirements())
        || !capParent.binding().executorId().equals(fastParent.binding().executorId())
        || !capParent.binding().implementationVersion().equals(
            fastParent.binding().implementationVersion())
        || !capParent.binding().implementationKey().equals(
            fastParent.binding().implementationKey())
        || !capParent.parameters().keySet().equals(fastParent.parameters().keySet())) {
      return false;
    }
    StrategySpec.Parameter capA = capParent.parameters().get("cap");
    StrategySpec.Parameter capB = fastParent.parameters().get("cap");
    StrategySpec.Parameter fastA = capParent.parameters().get("varintFast");
    StrategySpec.Parameter fastB = fastParent.parameters().get("varintFast");
    // cap and varintFast may differ in value but must share key, type, bounds, domain and mutation
    // bounds.
    if (!sameParameterContract(capA, capB) || !sameParameterContract(fastA, fastB)) {
      return false;
    }
    // Every other parameter must be fully equal, value included.
    for (String key : capParent.parameters().keySet()) {
      if (!"cap".equals(key) && !"varintFast".equals(key)
          && !capParent.parameters().get(key).equals(fastParent.parameters().get(key))) {
        return false;
      }
    }
    StrategySpec.Safety capSafety = capParent.safety();
    StrategySpec.Safety fastSafety = fastParent.safety();
    // The fast parent's mechanisms must be the cap parent's plus VARINT_FAST; for example, {BATCH}
    // becomes {BATCH, VARINT_FAST}.
    TreeSet<String> expectedFastMechanisms =
        new TreeSet<>(capSafety.allowedMechanisms());
    expectedFastMechanisms.add("VARINT_FAST");
    if (!expectedFastMechanisms.equals(fastSafety.allowedMechanisms())
        || !capSafety.allowedTarget().equals(fastSafety.allowedTarget())
        || capSafety.maximumBlastRadius() != fastSafety.maximumBlastRadius()
        || capSafety.reversibleStateRequired() != fastSafety.reversibleStateRequired()
        || !capSafety.forbiddenEffects().equals(fastSafety.forbiddenEffects())
        || !capSafety.semanticInvariants().equals(fastSafety.semanticInvariants())
        || capSafety.runtimeCapability() != fastSafety.runtimeCapability()
        || capSafety.exactReadbackRequired() != fastSafety.exactReadbackRequired()) {
      return false;
    }
    Map<String, String> capVector = capParent.binding().physicalVector();
    Map<String, String> fastVector = fastParent.binding().physicalVector();
    // Both vectors need exactly the three FBB keys with packing on. The fast flag and cap values
    // were already checked by the trait tests.
    return capVector.keySet().equals(Set.of("ao2FbbPack", "varintFastEnabled", "varintFastCap"))
        && fastVector.keySet().equals(capVector.keySet())
        && "true".equals(capVector.get("ao2FbbPack"))
        && "true".equals(fastVector.get("ao2FbbPack"));
  }

  private static boolean sameParameterContract(StrategySpec.Parameter a,
      StrategySpec.Parameter b) {
    // Returns false when either parameter is absent. Values are deliberately not compared.
    return a != null && b != null && a.key().equals(b.key()) && a.type() == b.type()
        && a.lowerBound().equals(b.lowerBound())
        && a.upperBound().equals(b.upperBound()) && a.domain().equals(b.domain())
        && a.mutationLowerBound().equals(b.mutationLowerBound())
        && a.mutationUpperBound().equals(b.mutationUpperBound());
  }

  private static String recombinationIdentity(String first, String second,
      String hypothesis) {
    // Sorting makes the hash independent of argument order. Set.of throws on equal elements, so
    // this relies on combine having rejected identical parents first.
    TreeSet<String> parents = new TreeSet<>(Set.of(first, second));
    StringBuilder out = new StringBuilder(320);
    for (String parent : parents) {
      ContractValues.appendCanonical(out, "parent", parent);
    }
    ContractValues.appendCanonical(out, "hypothesis", hypothesis);
    ContractValues.appendCanonical(out, "kind", "fbb-trait-recombination-v1");
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  /**
   * BLOCKED results never carry a spec.
   */
  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, null, detail);
  }
}
