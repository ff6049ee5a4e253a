/*
 * Merges two to four validated strategy specs into one composed child, running its checks in a
 * fixed order and returning the first failing reason, or a created result. Parents are keyed by
 * identity in a sorted map, so the "first" parent, the merge order and the composition identity
 * depend on identity order, not on the order supplied. Parameters and primitives are unioned with
 * conflicts rejected, and composeSafety intersects the parents' safety. Rollback must match
 * exactly, and the binding is kept only when every parent shares it. The child is rebuilt as a
 * StrategySpec and validated again before it is returned.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

/** Creates bounded compositions only from compatible, valid strategy parents. */
public final class StrategyCompositionEngine {
  /**
   * Outcome codes: CREATED marks success, and each other constant names the check that rejected
   * the composition.
   */
  public enum Reason {
    CREATED,
    INVALID_PARENT,
    TOO_FEW_PARENTS,
    TOO_MANY_PARENTS,
    DUPLICATE_PARENT,
    DEPTH_LIMIT,
    TARGET_CONFLICT,
    PARAMETER_CONFLICT,
    PRIMITIVE_CONFLICT,
    SAFETY_CONFLICT,
    ROLLBACK_CONFLICT,
    CHILD_INVALID
  }

  public record Result(
      boolean created, Reason reason, StrategySpec child, String compositionIdentity) {}

  public Result compose(Collection<StrategySpec> supplied, String hypothesisIdentity) {
    // A null or single-parent input is rejected first; rejections made before the identity is
    // computed carry an empty composition identity.
    if (supplied == null || supplied.size() < 2) return reject(Reason.TOO_FEW_PARENTS, "");
    if (supplied.size() > StrategyGenerationLimits.MAX_COMPOSITION_PARENTS) {
      return reject(Reason.TOO_MANY_PARENTS, "");
    }
    // The sorted map orders parents by identity value and detects duplicates, since put returns
    // the earlier parent for a repeated identity.
    TreeMap<String, StrategySpec> parents = new TreeMap<>();
    for (StrategySpec parent : supplied) {
      if (parent == null || !new StrategySpecValidator().validate(parent).valid()) {
        return reject(Reason.INVALID_PARENT, "");
      }
      if (parents.put(parent.identity().value(), parent) != null) {
        return reject(Reason.DUPLICATE_PARENT, "");
      }
    }
    // The child sits one generation below its deepest parent: parents at generations 3 and 5 give
    // 6, and a parent at 8 gives 9, which exceeds MAX_LINEAGE_DEPTH and is rejected.
    int generation =
        parents.values().stream().mapToInt(parent -> parent.lineage().generation()).max().orElse(0)
            + 1;
    if (generation > StrategyGenerationLimits.MAX_LINEAGE_DEPTH) {
      return reject(Reason.DEPTH_LIMIT, "");
    }
    // The parent with the smallest identity is the reference that all others must match on target
    // and group, and it supplies the child's scope, rollback and binding.
    StrategySpec first = parents.firstEntry().getValue();
    for (StrategySpec parent : parents.values()) {
      if (!parent.target().equals(first.target()) || !parent.group().equals(first.group())) {
        return reject(Reason.TARGET_CONFLICT, "");
      }
    }

    TreeMap<String, StrategySpec.Parameter> parameters = new TreeMap<>();
    TreeMap<String, StrategySpec.Primitive> primitives = new TreeMap<>();
    for (StrategySpec parent : parents.values()) {
      for (Map.Entry<String, StrategySpec.Parameter> entry : parent.parameters().entrySet()) {
        // putIfAbsent returns the value already stored, so a parameter key shared by several
        // parents passes only when every copy is equal.
        if (parameters.putIfAbsent(entry.getKey(), entry.getValue()) != null
            && !parameters.get(entry.getKey()).equals(entry.getValue())) {
          return reject(Reason.PARAMETER_CONFLICT, "");
        }
      }
      for (StrategySpec.Primitive primitive : parent.primitives()) {
        // Primitives are keyed by kind, so the child holds at most one primitive per kind, ordered
        // by kind name rather than by parent order.
        if (primitives.putIfAbsent(primitive.kind().value(), primitive) != null
            && !primitives.get(primitive.kind().value()).equals(primitive)) {
          return reject(Reason.PRIMITIVE_CONFLICT, "");
        }
      }
    }
    StrategySpec.Safety safety = composeSafety(parents.values());
    if (safety == null) return reject(Reason.SAFETY_CONFLICT, "");
    // Every merged kind must survive the intersection of allowed mechanisms: if A allows {x, y}
    // and uses x while B allows only {y}, the intersection is {y} and x causes a rejection.
    for (String kind : primitives.keySet()) {
      if (!safety.allowedMechanisms().contains(kind)) return reject(Reason.SAFETY_CONFLICT, "");
    }
    StrategySpec.Rollback rollback = first.rollback();
    // Objects.equals lets parents whose rollbacks are all null pass this check.
    if (parents.values().stream()
        .anyMatch(parent -> !Objects.equals(parent.rollback(), rollback))) {
      return reject(Reason.ROLLBACK_CONFLICT, "");
    }
    // A binding that differs between any two parents is replaced by an empty unbound binding.
    StrategySpec.Binding binding =
        parents.values().stream().allMatch(parent -> parent.binding().equals(first.binding()))
            ? first.binding()
            : unbound();
    // Contexts and conditions are unioned into sorted sets, so repeated entries collapse and the
    // order is stable.
    TreeSet<String> contexts = new TreeSet<>();
    TreeSet<String> activation = new TreeSet<>();
    TreeSet<String> invalidation = new TreeSet<>();
    TreeSet<String> compatibility = new TreeSet<>();
    parents
        .values()
        .forEach(
            parent -> {
              contexts.addAll(parent.contextConstraints());
              activation.addAll(parent.activationConditions());
              invalidation.addAll(parent.invalidationConditions());
              compatibility.addAll(parent.compatibilityRequirements());
            });
    // The identity depends only on the sorted parent identities and the hypothesis, so the same
    // parents in any supplied order give the same value.
    String compositionIdentity = compositionIdentity(parents.keySet(), hypothesisIdentity);
    // A family shared by all parents is kept; otherwise the family is a sha256 of all parents'
    // family values, sorted and joined with newlines.
    String family =
        parents.values().stream().map(parent -> parent.family().value()).distinct().count() == 1
            ? first.family().value()
            : "sha256:"
                + ContractValues.sha256(
                    String.join(
                        "\n",
                        parents.values().stream().map(parent -> parent.family().value()).sorted().toList()));
    // A constructor failure is reported as CHILD_INVALID and still carries the computed
    // composition identity.
    try {
      StrategySpec child =
          new StrategySpec(
              StrategySpec.OpenIdentity.of(family),
              StrategySpec.OpenIdentity.of("COMPOSED"),
              first.target(),
              first.group(),
              new ArrayList<>(primitives.values()),
              parameters,
              activation,
              invalidation,
              first.scope(),
              contexts,
              safety,
              rollback,
              binding,
              new StrategySpec.Lineage(
                  StrategySpec.LineageRelation.COMPOSITION,
                  parents.navigableKeySet(),
                  compositionIdentity,
                  hypothesisIdentity,
                  generation),
              hypothesisIdentity,
              compatibility);
      if (!new StrategySpecValidator().validate(child).valid()) {
        return reject(Reason.CHILD_INVALID, compositionIdentity);
      }
      return new Result(true, Reason.CREATED, child, compositionIdentity);
    } catch (RuntimeException failure) {
      return reject(Reason.CHILD_INVALID, compositionIdentity);
    }
  }

  /**
   * Takes the first element without checking, so it needs a non-empty collection; compose always
   * passes at least two. Returns null when any parent lacks safety, when target or runtime
   * capability differs from the first parent, or when the intersection of allowed mechanisms is
   * empty.
   */
  private static StrategySpec.Safety composeSafety(Collection<StrategySpec> parents) {
    StrategySpec.Safety first = parents.iterator().next().safety();
    if (first == null) return null;
    TreeSet<String> allowed = new TreeSet<>(first.allowedMechanisms());
    TreeSet<String> forbidden = new TreeSet<>();
    TreeSet<String> invariants = new TreeSet<>();
    boolean reversible = false;
    boolean readback = false;
    StrategySpec.BlastRadius radius = first.maximumBlastRadius();
    for (StrategySpec parent : parents) {
      StrategySpec.Safety safety = parent.safety();
      if (safety == null
          || !safety.allowedTarget().equals(first.allowedTarget())
          || safety.runtimeCapability() != first.runtimeCapability()) {
        return null;
      }
      // Allowed mechanisms shrink by intersection, forbidden effects and invariants grow by union,
      // and the two requirement flags become true if any parent sets them.
      allowed.retainAll(safety.allowedMechanisms());
      forbidden.addAll(safety.forbiddenEffects());
      invariants.addAll(safety.semanticInvariants());
      reversible |= safety.reversibleStateRequired();
      readback |= safety.exactReadbackRequired();
      // Keeps the blast-radius constant with the lowest ordinal among all parents.
      if (safety.maximumBlastRadius().ordinal() < radius.ordinal()) {
        radius = safety.maximumBlastRadius();
      }
    }
    if (allowed.isEmpty()) return null;
    return new StrategySpec.Safety(
        first.allowedTarget(),
        allowed,
        radius,
        reversible,
        forbidden,
        invariants,
        first.runtimeCapability(),
        readback);
  }

  /**
   * Appends one canonical "parent" entry per identity in the caller's iteration order, then the
   * hypothesis with null treated as empty, and hashes the result.
   */
  private static String compositionIdentity(Collection<String> parents, String hypothesis) {
    StringBuilder out = new StringBuilder();
    parents.forEach(parent -> ContractValues.appendCanonical(out, "parent", parent));
    ContractValues.appendCanonical(out, "hypothesis", hypothesis == null ? "" : hypothesis);
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  private static StrategySpec.Binding unbound() {
    return new StrategySpec.Binding(
        StrategySpec.BindingState.UNBOUND, "", "", "", Map.of());
  }

  /**
   * Rejections carry no child.
   */
  private static Result reject(Reason reason, String identity) {
    return new Result(false, reason, null, identity);
  }
}
