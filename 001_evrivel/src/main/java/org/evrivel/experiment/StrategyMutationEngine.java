/*
 * Produces at most one child spec from one validated parent and a MutationIntent, gated by
 * StrategyMutationConstraints. mutate runs fixed checks first, then applies the single change
 * chosen by the intent kind to working copies of parameters, primitives and contexts. copy
 * rebuilds the spec, keeping the parent's remaining fields, and the child is validated again. The
 * binding resets to unbound whenever the change touches primitives or a parameter the binding does
 * not support, and every rejection carries the intent identity.
 */
package org.evrivel.experiment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Applies one deterministic, bounded mutation. Rejection returns no child. */
public final class StrategyMutationEngine {
  public enum Reason {
    CREATED,
    PARENT_INVALID,
    PARENT_ID_MISMATCH,
    GENERATION_MISMATCH,
    DEPTH_LIMIT,
    UNKNOWN_PARAMETER,
    ILLEGAL_VALUE,
    MUTATION_BOUNDS,
    CONTEXT_NOT_OBSERVED,
    PRIMITIVE_NOT_ALLOWED,
    PRIMITIVE_NOT_PRESENT,
    PRIMITIVE_CONFLICT,
    FAN_OUT_LIMIT,
    CHILD_INVALID
  }

  public record Result(
      boolean created, Reason reason, StrategySpec child, String transformationIdentity) {}

  public Result mutate(
      StrategySpec parent, MutationIntent intent, StrategyMutationConstraints constraints) {
    // All three null inputs share the PARENT_INVALID reason; reject copes with a null intent by
    // using an empty identity.
    if (parent == null || intent == null || constraints == null) {
      return reject(Reason.PARENT_INVALID, intent);
    }
    if (!new StrategySpecValidator().validate(parent).valid()) {
      return reject(Reason.PARENT_INVALID, intent);
    }
    if (!parent.identity().equals(intent.parentIdentity())) {
      return reject(Reason.PARENT_ID_MISMATCH, intent);
    }
    // Depth is checked before the requested generation, so a parent at generation 8 yields
    // DEPTH_LIMIT (9 exceeds 8) even if the intent asks for 9.
    int generation = parent.lineage().generation() + 1;
    if (generation > StrategyGenerationLimits.MAX_LINEAGE_DEPTH) {
      return reject(Reason.DEPTH_LIMIT, intent);
    }
    if (intent.requestedGeneration() != generation) {
      return reject(Reason.GENERATION_MISMATCH, intent);
    }
    if (constraints.fanOutLimit() > StrategyGenerationLimits.MAX_MUTATION_FAN_OUT) {
      return reject(Reason.FAN_OUT_LIMIT, intent);
    }
    // Changes go to new collections, so the parent's maps and lists are not altered; only
    // CONTEXT_SPECIALIZATION switches the relation from MUTATION.
    Map<String, StrategySpec.Parameter> parameters = new TreeMap<>(parent.parameters());
    List<StrategySpec.Primitive> primitives = new ArrayList<>(parent.primitives());
    Set<String> contexts = new TreeSet<>(parent.contextConstraints());
    StrategySpec.Binding binding = parent.binding();
    StrategySpec.LineageRelation relation = StrategySpec.LineageRelation.MUTATION;
    switch (intent.kind()) {
      case PARAMETER -> {
        // targetField names the parameter key; only the value changes, while type, bounds, domain
        // and mutation bounds are carried over.
        StrategySpec.Parameter old = parameters.get(intent.targetField());
        if (old == null) return reject(Reason.UNKNOWN_PARAMETER, intent);
        StrategySpec.Parameter changed =
            new StrategySpec.Parameter(
                old.key(),
                old.type(),
                intent.proposedValue(),
                old.lowerBound(),
                old.upperBound(),
                old.domain(),
                old.mutationLowerBound(),
                old.mutationUpperBound());
        // The value must first pass the parameter's own legality rule and then the narrower
        // mutation bounds.
        if (!changed.valueIsLegal()) return reject(Reason.ILLEGAL_VALUE, intent);
        if (!withinMutationBounds(changed)) return reject(Reason.MUTATION_BOUNDS, intent);
        parameters.put(changed.key(), changed);
        // The binding survives a parameter change only when the constraints list that key as
        // binding-supported.
        if (!constraints.bindingSupportedParameters().contains(changed.key()))
          binding = unbound();
      }
      case CONTEXT_SPECIALIZATION -> {
        // The proposed value must equal a non-blank observed context identity, and that identity
        // must appear in the constraints' observed set.
        if (intent.observedContextIdentity().isBlank()
            || !intent.proposedValue().equals(intent.observedContextIdentity())
            || !constraints.observedContextIdentities().contains(intent.observedContextIdentity())) {
          return reject(Reason.CONTEXT_NOT_OBSERVED, intent);
        }
        contexts.add(intent.observedContextIdentity());
        relation = StrategySpec.LineageRelation.SPECIALIZATION;
      }
      case ADD_PRIMITIVE -> {
        String kind = intent.proposedValue();
        // A new kind must be both known-safe in the constraints and allowed by the parent's safety
        // mechanisms.
        if (!constraints.knownSafePrimitives().contains(kind)
            || parent.safety() == null
            || !parent.safety().allowedMechanisms().contains(kind)) {
          return reject(Reason.PRIMITIVE_NOT_ALLOWED, intent);
        }
        // A kind already present is rejected; otherwise the new primitive is appended at the end
        // with empty maps and sets.
        if (primitives.stream().anyMatch(primitive -> primitive.kind().value().equals(kind))) {
          return reject(Reason.PRIMITIVE_CONFLICT, intent);
        }
        primitives.add(
            new StrategySpec.Primitive(StrategySpec.OpenIdentity.of(kind), Map.of(), Set.of()));
        binding = unbound();
      }
      case REMOVE_PRIMITIVE -> {
        String kind = intent.targetField();
        if (!constraints.removablePrimitives().contains(kind))
          return reject(Reason.PRIMITIVE_NOT_ALLOWED, intent);
        // removeIf drops every primitive of that kind and returns false when there is none.
        if (!primitives.removeIf(primitive -> primitive.kind().value().equals(kind))) {
          return reject(Reason.PRIMITIVE_NOT_PRESENT, intent);
        }
        binding = unbound();
      }
      case REORDER_PRIMITIVE -> {
        String kind = intent.targetField();
        if (!constraints.knownSafePrimitives().contains(kind))
          return reject(Reason.PRIMITIVE_NOT_ALLOWED, intent);
        // Only the first primitive of the kind is moved.
        int from = -1;
        for (int i = 0; i < primitives.size(); i++) {
          if (primitives.get(i).kind().value().equals(kind)) {
            from = i;
            break;
          }
        }
        if (from < 0) return reject(Reason.PRIMITIVE_NOT_PRESENT, intent);
        final int to;
        try {
          // proposedValue is the destination index within the current list: moving a in [a, b, c]
          // to 2 removes it, giving [b, c], then inserts at 2, giving [b, c, a].
          to = Integer.parseInt(intent.proposedValue());
        } catch (NumberFormatException failure) {
          return reject(Reason.ILLEGAL_VALUE, intent);
        }
        if (to < 0 || to >= primitives.size()) return reject(Reason.ILLEGAL_VALUE, intent);
        StrategySpec.Primitive moved = primitives.remove(from);
        primitives.add(to, moved);
        binding = unbound();
      }
      // Any other kind leaves the content unchanged, so the child differs from its parent only in
      // origin, lineage and hypothesis.
      default -> {}
    }
    // The lineage links the child to this parent alone, and a blank intent hypothesis falls back
    // to the parent's.
    try {
      StrategySpec child =
          copy(
              parent,
              origin(intent.kind()),
              primitives,
              parameters,
              contexts,
              binding,
              new StrategySpec.Lineage(
                  relation,
                  Set.of(parent.identity().value()),
                  intent.identity(),
                  intent.reasonIdentity(),
                  generation),
              intent.hypothesisIdentity().isBlank()
                  ? parent.hypothesisIdentity()
                  : intent.hypothesisIdentity());
      if (!new StrategySpecValidator().validate(child).valid()) {
        return reject(Reason.CHILD_INVALID, intent);
      }
      return new Result(true, Reason.CREATED, child, intent.identity());
    } catch (RuntimeException failure) {
      return reject(Reason.CHILD_INVALID, intent);
    }
  }

  /**
   * An empty bound leaves that side open. Values compare as BigDecimal, so "1.0" equals "1", and
   * with bounds "0" to "10" the value "10.5" fails. A value or bound that does not parse falls to
   * the domain check.
   */
  private static boolean withinMutationBounds(StrategySpec.Parameter parameter) {
    if (parameter.mutationLowerBound().isEmpty() && parameter.mutationUpperBound().isEmpty())
      return true;
    try {
      BigDecimal value = new BigDecimal(parameter.value());
      return (parameter.mutationLowerBound().isEmpty()
              || value.compareTo(new BigDecimal(parameter.mutationLowerBound())) >= 0)
          && (parameter.mutationUpperBound().isEmpty()
              || value.compareTo(new BigDecimal(parameter.mutationUpperBound())) <= 0);
    } catch (RuntimeException ignored) {
      // Non-numeric values fall back to domain membership.
      return parameter.domain().contains(parameter.value())
          || parameter.type() == StrategySpec.ParameterType.BOOLEAN;
    }
  }

  /**
   * Keeps the parent's family, target, group, conditions, scope, safety, rollback and
   * compatibility requirements, taking only the changed parts from the arguments.
   */
  static StrategySpec copy(
      StrategySpec parent,
      String origin,
      List<StrategySpec.Primitive> primitives,
      Map<String, StrategySpec.Parameter> parameters,
      Collection<String> contexts,
      StrategySpec.Binding binding,
      StrategySpec.Lineage lineage,
      String hypothesis) {
    return new StrategySpec(
        parent.family(),
        StrategySpec.OpenIdentity.of(origin),
        parent.target(),
        parent.group(),
        primitives,
        parameters,
        parent.activationConditions(),
        parent.invalidationConditions(),
        parent.scope(),
        contexts,
        parent.safety(),
        parent.rollback(),
        binding,
        lineage,
        hypothesis,
        parent.compatibilityRequirements());
  }

  /**
   * Parameter changes are labelled as variants; every other kind is labelled a mutated descendant.
   */
  private static String origin(MutationIntent.Kind kind) {
    return kind == MutationIntent.Kind.PARAMETER
        ? "PARAMETER_VARIANT"
        : "MUTATED_DESCENDANT";
  }

  private static StrategySpec.Binding unbound() {
    return new StrategySpec.Binding(
        StrategySpec.BindingState.UNBOUND, "", "", "", Map.of());
  }

  private static Result reject(Reason reason, MutationIntent intent) {
    return new Result(false, reason, null, intent == null ? "" : intent.identity());
  }
}
