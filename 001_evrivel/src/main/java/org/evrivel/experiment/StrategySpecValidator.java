/*
 * Checks a constructed StrategySpec against semantic rules and records every violated rule instead
 * of stopping at the first. validate gathers reasons in an EnumSet. result turns an empty set into
 * valid true with the single reason VALID; otherwise it returns valid false with the gathered
 * reasons, sorted in Reason's declaration order.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class StrategySpecValidator {

  public enum Reason {
    VALID,
    MALFORMED_SPEC,
    MISSING_TARGET,
    ILLEGAL_PARAMETER,
    PRIMITIVE_CONFLICT,
    INVALID_LINEAGE,
    MISSING_SAFETY_ENVELOPE,
    UNSUPPORTED_ROLLBACK,
    INVALID_BINDING,
    NONCANONICAL_DEFINITION,
    EXCESSIVE_SCOPE
  }

  public record Result(boolean valid, SortedSet<Reason> reasons) {}

  public Result validate(final StrategySpec spec) {
    final EnumSet<Reason> reasons = EnumSet.noneOf(Reason.class);
    if (spec == null) {
      reasons.add(Reason.MALFORMED_SPEC);
      return result(reasons);
    }
    // A blank target or a blank group alone is enough for MISSING_TARGET.
    if (spec.target().isBlank() || spec.group().isBlank())
      reasons.add(Reason.MISSING_TARGET);
    if (spec.safety() == null) reasons.add(Reason.MISSING_SAFETY_ENVELOPE);
    // A missing rollback and an UNSUPPORTED level report the same reason.
    if (spec.rollback() == null ||
        spec.rollback().level() == StrategySpec.RollbackLevel.UNSUPPORTED)
      reasons.add(Reason.UNSUPPORTED_ROLLBACK);
    spec.parameters().values().forEach(parameter -> {
      if (!parameter.valueIsLegal()) reasons.add(Reason.ILLEGAL_PARAMETER);
    });
    // Kinds are compared by value. A repeated kind, or a kind missing from the safety envelope's
    // allowed mechanisms, gives PRIMITIVE_CONFLICT; without a safety envelope only duplicates are
    // caught.
    final Set<String> kinds = new HashSet<>();
    for (final StrategySpec.Primitive p : spec.primitives()) {
      p.parameters().values().forEach(v -> {
        if (!v.valueIsLegal()) reasons.add(Reason.ILLEGAL_PARAMETER);
      });
      if (!kinds.add(p.kind().value()))
        reasons.add(Reason.PRIMITIVE_CONFLICT);
      if (spec.safety() != null &&
          !spec.safety().allowedMechanisms().contains(p.kind().value()))
        reasons.add(Reason.PRIMITIVE_CONFLICT);
    }
    final StrategySpec.Lineage l = spec.lineage();
    final int parents = l.parentSpecIdentities().size();
    // Generation may not be negative. BOOTSTRAP needs no parents and generation 0, MUTATION
    // exactly one parent, and COMPOSITION two or more. SUPERSEDES and SPECIALIZATION get only the
    // generic checks, and no spec may list its own identity as a parent.
    final boolean invalid = l.generation() < 0 ||
        l.relation() == StrategySpec.LineageRelation.BOOTSTRAP &&
            (parents != 0 || l.generation() != 0) ||
        l.relation() == StrategySpec.LineageRelation.MUTATION &&
            parents != 1 ||
        l.relation() == StrategySpec.LineageRelation.COMPOSITION &&
            parents < 2 ||
        l.parentSpecIdentities().contains(spec.identity().value());
    if (invalid) reasons.add(Reason.INVALID_LINEAGE);
    // Scope is excessive for a GLOBAL radius or when allowedTarget differs from target by exact
    // string comparison.
    if (spec.safety() != null && (spec.safety().maximumBlastRadius() ==
            org.evrivel.experiment.StrategySpec.BlastRadius.GLOBAL ||
        !spec.safety().allowedTarget().equals(spec.target())))
      reasons.add(Reason.EXCESSIVE_SCOPE);
    final StrategySpec.Binding b = spec.binding();
    if (b.state() == StrategySpec.BindingState.BOUND &&
        (b.executorId().isBlank() || b.implementationVersion().isBlank() ||
         b.implementationKey().isBlank() ||
         b.physicalVector().isEmpty()))
      reasons.add(Reason.INVALID_BINDING);
    // A binding that is not BOUND may keep version and key text, but not an executor or a physical
    // vector.
    if (b.state() != StrategySpec.BindingState.BOUND &&
        (!b.executorId().isBlank() || !b.physicalVector().isEmpty()))
      reasons.add(Reason.INVALID_BINDING);
    return result(reasons);
  }

  private Result result(final EnumSet<Reason> reasons) {
    if (reasons.isEmpty())
      return new Result(true, Collections.unmodifiableSortedSet(
                                  new TreeSet<>(Set.of(Reason.VALID))));
    return new Result(false, Collections.unmodifiableSortedSet(
                                 new TreeSet<>(reasons)));
  }
}
