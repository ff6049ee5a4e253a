/*
 * Decides whether a parent strategy plus exactly one added primitive can be realised as a child
 * strategy on a multi-driver composition supplied by the capability kernel, and builds that child
 * if so. bind first rejects missing inputs, a degraded registry, a hypothesis that is not a
 * one-parent primitive addition with exact rollback, and a parent that is invalid, too deep in
 * lineage or at odds with the tool's primitive definitions. It then walks the kernel's
 * compositions in order, keeping the parent's existing physical legs and picking one unique
 * supporting registration for the single new leg. Parameters, conditions, safety, rollback and
 * scope are then merged into one composite binding, and the first composition that reaches child
 * construction decides the answer.
 */
package org.evrivel.experiment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

/** Governed projection from exact multi-driver physical coverage to one child strategy. */
public final class SynthesizedToolCompositeProjectionAuthority {
  /** Translation outcome. BOUND does not make the child current. */
  public enum Status { BOUND, NOT_APPLICABLE, BLOCKED }

  /**
   * Marks a scope string that packs several ordinary scopes; compositeScope writes it and addScope
   * recognises it to unpack nested composites.
   */
  private static final String COMPOSITE_SCOPE_PREFIX = "ao:scope/composite/v1/";

  /** Translation result and structured diagnostic. */
  public record Result(
      Status status,
      StrategySpec strategySpec,
      String addedPrimitiveIdentity,
      String compositeImplementationKey,
      String detail) {
    /**
     * Normalises the three text fields from null to empty, so callers can read them without null
     * checks.
     */
    public Result {
      Objects.requireNonNull(status, "status");
      addedPrimitiveIdentity = addedPrimitiveIdentity == null ? "" : addedPrimitiveIdentity;
      compositeImplementationKey =
          compositeImplementationKey == null ? "" : compositeImplementationKey;
      detail = detail == null ? "" : detail;
      // Enforces that a spec is present exactly when the status is BOUND; a BOUND result without a
      // spec, or a NOT_APPLICABLE or BLOCKED result with one, throws.
      if ((status == Status.BOUND) != (strategySpec != null)) {
        throw new IllegalArgumentException("only BOUND may carry a StrategySpec");
      }
    }
  }

  // Projects the parent plus exactly one added primitive onto an exact multi-driver cover.
  // BOUND names the unique support candidate; governance still has to run on the child.
  public Result bind(
      StrategySpec parent,
      SynthesizedOptimizationTool tool,
      GeneratedCandidateRegistry.Snapshot registry,
      OptimizationHypothesis hypothesis,
      GeneratedCapabilityKernel kernel) {
    // Missing inputs are treated as BLOCKED rather than NOT_APPLICABLE, so a caller cannot mistake
    // a wiring gap for a tool that simply does not fit.
    if (parent == null || tool == null || registry == null || hypothesis == null || kernel == null) {
      return blocked("composite projection inputs required");
    }
    // Composite projection requires every provenance-bearing registration to
    // be valid; one damaged authority must not silently become a missing
    // padding candidate.
    if (registry.health().status() == GeneratedCandidateRegistry.Status.DEGRADED) {
      return blocked("generated candidate registry degraded");
    }
    // The hypothesis must name the parent as its only parent, compared as a one-element set of
    // identity values.
    if (tool.rollbackLevel() != StrategySpec.RollbackLevel.EXACT
        || hypothesis.transformationClass() != OptimizationHypothesis.TransformationClass.PRIMITIVE_ADD
        || !hypothesis.parentStrategyIdentities().equals(Set.of(parent.identity().value()))) {
      return no("exact one-parent primitive-add with exact rollback required");
    }
    // Composite mutation is a real descendant operation: it must not project
    // invalid, lineage-exhausted, or preservation-ineligible parents.
    if (parent.binding().state() != StrategySpec.BindingState.BOUND
        || parent.safety() == null
        || parent.rollback() == null
        || parent.lineage().generation() >= 8
        || !new StrategySpecValidator().validate(parent).valid()) {
      // Generation 8 or higher is refused; since the child gets generation plus one, no child
      // produced here exceeds generation 8.
      return blocked("valid bound parent below lineage limit required");
    }
    if (!new ModBehaviorPreservationPolicy()
        .evaluate(parent).allowed()) {
      return blocked("parent strategy lacks mod-behavior preservation contract");
    }
    // Target and group are compared separately; either mismatch makes the tool inapplicable rather
    // than blocked.
    if (!parent.target().equals(tool.target()) || !parent.group().equals(tool.group())) {
      return no("tool target/group does not match parent");
    }

    // Both maps are keyed by primitive kind value; if a collection lists the same kind twice, the
    // later primitive overwrites the earlier one.
    final TreeMap<String, StrategySpec.Primitive> toolKinds = primitives(tool.expansion());
    final TreeMap<String, StrategySpec.Primitive> parentKinds = primitives(parent.primitives());
    if (!toolKinds.keySet().containsAll(parentKinds.keySet())) {
      return no("parent is not a tool subset");
    }
    // Projection cannot relabel existing behavior. Every shared primitive must
    // be exactly the admitted tool definition; only the selected unique added
    // kind may be new to the child.
    for (String kind : parentKinds.keySet()) {
      if (!parentKinds.get(kind).equals(toolKinds.get(kind))) {
        return blocked("shared primitive definition differs from tool");
      }
    }
    // Set difference of tool kinds minus parent kinds; for tool {A, B, C} and parent {A, B} it
    // leaves {C}, which passes, while {C, D} or an empty set fails.
    final TreeSet<String> missing = new TreeSet<>(toolKinds.keySet());
    missing.removeAll(parentKinds.keySet());
    if (missing.size() != 1) {
      return no("composite projection remains bounded to one logical primitive addition");
    }
    final String added = missing.first();
    // The single delta must be the exact value the hypothesis proposed, otherwise tool and
    // hypothesis disagree and the request is blocked.
    if (!added.equals(hypothesis.proposedValue())) {
      return blocked("hypothesis primitive differs from tool delta");
    }
    // Dependencies of the added primitive must already be present in the parent; the added kind
    // cannot satisfy another missing kind.
    if (!parentKinds.keySet().containsAll(toolKinds.get(added).dependsOn())) {
      return no("added primitive dependencies are not satisfied");
    }

    final List<GeneratedCapabilityKernel.DriverComposition> compositions =
        kernel.matchingDriverCompositions(tool);
    if (compositions.isEmpty()) {
      return no("tool has no policy-safe exact multi-driver coverage");
    }
    final ArrayList<GeneratedCandidateRegistration> registrations =
        new ArrayList<>(registry.registrations().values());
    // Sorting by registration identity makes both the parent lookup and the support scan below
    // independent of the registry map's iteration order.
    registrations.sort(Comparator.comparing(GeneratedCandidateRegistration::registrationIdentity));
    // When several registrations carry the parent's identity, the one with the smallest
    // registration identity is used.
    final GeneratedCandidateRegistration parentRegistration =
        registrations.stream()
            .filter(r -> r.strategySpec().identity().equals(parent.identity()))
            .findFirst()
            .orElse(null);
    // Composite projection depends on runtime-side provenance, which only
    // schema-version-2 registrations carry.
    if (parentRegistration == null || parentRegistration.schemaVersion() != 2) {
      return no("parent lacks v2 runtime-side provenance for composite projection");
    }

    // Each composition is tried with fresh working state; failures inside a composition only skip
    // to the next one, but once a child is built the method returns either way.
    for (GeneratedCapabilityKernel.DriverComposition composition : compositions) {
      boolean failed = false;
      final TreeMap<String, PhysicalInterventionDriver.Descriptor>
          descriptorByImplementation = new TreeMap<>();
      composition.drivers().forEach(d -> descriptorByImplementation.put(d.implementationKey(), d));
      final TreeMap<String, Map<String, String>> vectors = new TreeMap<>();
      final TreeSet<String> physicallyCoveredParentKinds = new TreeSet<>();
      // Preserve the exact physical legs from the admitted parent; re-selecting
      // their logical implementations from current primitive ownership can
      // replace the proven physical mechanism.
      try {
        // A composite parent binding is split back into its per-driver vectors; each leg must map
        // to a driver of this composition and pass player-intent policy with its own vector.
        if (CompositePhysicalInterventionDriver.isCompositeKey(
            parent.binding().implementationKey())) {
          final SortedMap<String, SortedMap<String, String>> split =
              CompositePhysicalInterventionDriver.splitPhysicalVector(
                  parent.binding().implementationKey(), parent.binding().physicalVector());
          for (var entry : split.entrySet()) {
            final var descriptor = descriptorByImplementation.get(entry.getKey());
            if (descriptor == null
                || !new PlayerIntentProtectionPolicy()
                    .evaluate(descriptor, entry.getValue()).allowed()) {
              failed = true;
              break;
            }
            vectors.put(entry.getKey(), entry.getValue());
            physicallyCoveredParentKinds.addAll(descriptor.primitiveKinds());
          }
        } else {
          // A single-driver parent contributes its one leg directly, under the same
          // driver-presence and player-intent checks.
          final var descriptor =
              descriptorByImplementation.get(parent.binding().implementationKey());
          if (descriptor == null
              || !new PlayerIntentProtectionPolicy()
                  .evaluate(descriptor, parent.binding().physicalVector()).allowed()) {
            failed = true;
          } else {
            vectors.put(descriptor.implementationKey(), parent.binding().physicalVector());
            physicallyCoveredParentKinds.addAll(descriptor.primitiveKinds());
          }
        }
      } catch (RuntimeException malformedParentBinding) {
        // Any exception while splitting or evaluating the parent binding disqualifies only this
        // composition.
        failed = true;
      }
      // No logical parent feature may be represented only by a proxy.
      if (failed || !physicallyCoveredParentKinds.equals(parentKinds.navigableKeySet())) {
        continue;
      }
      final TreeMap<String, GeneratedCandidateRegistration> addedSupports = new TreeMap<>();
      for (var descriptor : composition.drivers()) {
        // Drivers already carrying a parent leg need no support; only the remaining drivers are
        // filled from registrations.
        if (vectors.containsKey(descriptor.implementationKey())) continue;
        // One governed support may add only one primitive. Never manufacture
        // physical coverage for several missing features and lose ownership.
        if (!descriptor.primitiveKinds().equals(Set.of(added))) {
          failed = true;
          break;
        }
        GeneratedCandidateRegistration chosen = null;
        for (GeneratedCandidateRegistration registration : registrations) {
          final StrategySpec support = registration.strategySpec();
          // A support qualifies only if it is named by the tool, shares the parent's runtime side,
          // target and group, is bound to this very driver with exact verified-safety data, passes
          // validation and both policies, has exactly the driver's primitive kinds and uses the
          // tool's definitions for them.
          if (!tool.supportingStrategyIdentities().contains(support.identity().value())
              || !registration.runtimeSide().equals(parentRegistration.runtimeSide())
              || !support.target().equals(tool.target())
              || !support.group().equals(tool.group())
              || support.binding().state() != StrategySpec.BindingState.BOUND
              || !support.binding().implementationKey().equals(descriptor.implementationKey())
              || support.safety() == null
              || support.rollback() == null
              || support.safety().runtimeCapability() != tool.runtimeCapability()
              || support.rollback().level() != StrategySpec.RollbackLevel.EXACT
              || !new StrategySpecValidator().validate(support).valid()
              || !new ModBehaviorPreservationPolicy()
                  .evaluate(support).allowed()
              || !primitiveKinds(support).equals(descriptor.primitiveKinds())
              || !definitionsMatchTool(support, toolKinds)
              || !new PlayerIntentProtectionPolicy()
                  .evaluate(descriptor, support.binding().physicalVector()).allowed()) continue;
          // Exact primitive set is necessary but not sufficient: different
          // physical legs can realize the same kind in distinct ways. Admit
          // only one observationally-equal exact supporter rather than letting
          // registration order choose hidden behavior.
          if (chosen != null && !chosen.strategySpec().identity().equals(support.identity())) {
            failed = true;
            break;
          }
          chosen = registration;
        }
        // No qualifying support also fails the composition, so every non-parent driver must be
        // backed by a registration.
        if (failed || chosen == null) {
          failed = true;
          break;
        }
        addedSupports.put(descriptor.implementationKey(), chosen);
        // The support's bound vector becomes this driver's leg, so the new behaviour is exactly
        // what the support was admitted with.
        vectors.put(descriptor.implementationKey(), chosen.strategySpec().binding().physicalVector());
      }
      // Requires a vector for every driver and exactly one support-backed driver, so a composition
      // needing two new drivers for the one added kind is skipped.
      if (failed || vectors.size() != composition.drivers().size() || addedSupports.size() != 1) {
        continue;
      }

      // Copies of the parent's collections are merged into, so the parent spec itself is never
      // altered by the additions below.
      final TreeMap<String, StrategySpec.Parameter> parameters = new TreeMap<>(parent.parameters());
      final TreeSet<String> activation = new TreeSet<>(parent.activationConditions());
      final TreeSet<String> invalidation = new TreeSet<>(parent.invalidationConditions());
      final TreeSet<String> contexts = new TreeSet<>(parent.contextConstraints());
      final TreeSet<String> compatibility = new TreeSet<>(parent.compatibilityRequirements());
      final ArrayList<StrategySpec.Safety> safeties = new ArrayList<>();
      safeties.add(parent.safety());
      final ArrayList<StrategySpec.Rollback> rollbacks = new ArrayList<>();
      rollbacks.add(parent.rollback());
      for (var entry : addedSupports.entrySet()) {
        final StrategySpec support = entry.getValue().strategySpec();
        // Support parameters are stored under a namespace derived from the driver key, so they
        // cannot overwrite the parent's own parameter names.
        if (!mergeNamespacedParameters(parameters, entry.getKey(), support.parameters())) {
          failed = true;
          break;
        }
        activation.addAll(support.activationConditions());
        invalidation.addAll(support.invalidationConditions());
        contexts.addAll(support.contextConstraints());
        compatibility.addAll(support.compatibilityRequirements());
        safeties.add(support.safety());
        rollbacks.add(support.rollback());
      }
      if (failed) continue;
      // A composite child may become more restrictive, never looser. Derive its
      // safety/rollback envelope from every admitted component so parent-only
      // constraints survive and target/capability authority is uniform.
      final StrategySpec.Safety safety = composeSafety(parent.target(), tool, safeties);
      final StrategySpec.Rollback rollback = composeRollback(rollbacks, composition);
      if (safety == null || rollback == null) continue;
      final String implementationKey;
      final SortedMap<String, String> vector;
      try {
        // The composite key and vector are built from the sorted leg keys; a construction failure
        // skips this composition.
        implementationKey = CompositePhysicalInterventionDriver
            .implementationKey(vectors.keySet());
        vector = CompositePhysicalInterventionDriver.
            physicalVector(vectors.keySet(), vectors);
      } catch (RuntimeException invalid) {
        continue;
      }
      // The child binding is always BOUND to the composite physical driver, whatever the parent's
      // driver was.
      final StrategySpec.Binding binding =
          new StrategySpec.Binding(
              StrategySpec.BindingState.BOUND,
              "ao:composite-physical-driver",
              "1",
              implementationKey,
              vector);
      final String compositeScope = compositeScope(parent, addedSupports.values());
      final StrategySpec child;
      try {
        // The child takes the tool's full primitive expansion and records a MUTATION lineage with
        // the parent as sole parent and the generation raised by one.
        child = new StrategySpec(
            parent.family(),
            StrategySpec.OpenIdentity.of("MUTATED_DESCENDANT"),
            parent.target(),
            parent.group(),
            tool.expansion(),
            parameters,
            activation,
            invalidation,
            compositeScope,
            contexts,
            safety,
            rollback,
            binding,
            new StrategySpec.Lineage(
                StrategySpec.LineageRelation.MUTATION,
                Set.of(parent.identity().value()),
                hypothesis.identity(),
                tool.supportIdentity(),
                parent.lineage().generation() + 1),
            hypothesis.identity(),
            compatibility);
      } catch (RuntimeException invalid) {
        // Scope encoding and parameter projection are authority boundaries.
        // Reject the transposition instead of bubbling a raw configuration
        // exception to the caller.
        return blocked("composite child construction failed: " + invalid.getClass().getSimpleName());
      }
      // A child that fails any of the three checks is BLOCKED immediately; later compositions are
      // not tried.
      if (new StrategySpecValidator().validate(child).valid()
          && new PlayerIntentProtectionPolicy()
              .evaluate(child).allowed()
          && new ModBehaviorPreservationPolicy()
              .evaluate(child).allowed()) {
        return new Result(
            Status.BOUND,
            child,
            added,
            implementationKey,
            "exact multi-driver transaction preserves the parent physical vector and adds one "
                + "TRUSTED support driver; candidate governance still required");
      }
      return blocked("composite projected child failed strategy/player-intent validation");
    }
    // Reached only when every composition was skipped.
    return no("no exact current support set can materialize the composite tool");
  }

  /**
   * Returns null when any component safety is missing, targets another target, differs in runtime
   * capability or drops reversible state or exact readback; otherwise unions forbidden effects and
   * invariants and keeps the widest blast radius.
   */
  private static StrategySpec.Safety composeSafety(
      String target,
      SynthesizedOptimizationTool tool,
      Collection<StrategySpec.Safety> safeties) {
    TreeSet<String> forbidden = new TreeSet<>();
    TreeSet<String> invariants = new TreeSet<>();
    StrategySpec.BlastRadius radius = StrategySpec.BlastRadius.SINGLE_TARGET;
    for (StrategySpec.Safety safety : safeties) {
      // A trustworthy composite authority cannot discard any component's
      // containment. Every leg must already have the target, runtime
      // capability, and exact readback contract augmented below.
      if (safety == null
          || !safety.allowedTarget().equals(target)
          || safety.runtimeCapability() != tool.runtimeCapability()
          || !safety.reversibleStateRequired()
          || !safety.exactReadbackRequired()) {
        return null;
      }
      forbidden.addAll(safety.forbiddenEffects());
      invariants.addAll(safety.semanticInvariants());
      // Widest means the radius constant with the highest enum ordinal, starting from
      // SINGLE_TARGET.
      if (safety.maximumBlastRadius().ordinal() > radius.ordinal()) {
        radius = safety.maximumBlastRadius();
      }
    }
    // Every tool semantic invariant must be an actual component invariant;
    // do not invent one inside the composite.
    if (!invariants.containsAll(tool.requiredSafetyInvariants())) {
      return null;
    }
    // Allowed kinds come from the tool, and both requirement flags are set to true, matching what
    // every component was required to have.
    return new StrategySpec.Safety(
        target,
        tool.primitiveKinds(),
        radius,
        true,
        forbidden,
        invariants,
        tool.runtimeCapability(),
        true);
  }

  /**
   * Returns null unless every component rollback is EXACT and verification-backed; the composite
   * identity is a sha256 over the component capability identities plus the composition identity.
   */
  private static StrategySpec.Rollback composeRollback(
      Collection<StrategySpec.Rollback> rollbacks,
      GeneratedCapabilityKernel.DriverComposition composition) {
    StringBuilder canonical = new StringBuilder();
    for (StrategySpec.Rollback rollback : rollbacks) {
      // Multi-physical-effect reversal is a transaction: partial rollback is a
      // different claim. Composite authority therefore requires exact,
      // verification-backed component rollback.
      if (rollback == null
          || rollback.level() != StrategySpec.RollbackLevel.EXACT
          || !rollback.verificationRequired()) {
        return null;
      }
      // Components are appended in list order, parent first and then supports by driver key, so
      // the same inputs always hash to the same identity.
      ContractValues.appendCanonical(canonical, "rollback", rollback.capabilityIdentity());
    }
    ContractValues.appendCanonical(canonical, "drivers", composition.identity());
    return new StrategySpec.Rollback(
        "ao:rollback/composite:sha256:" + ContractValues.sha256(canonical.toString()),
        StrategySpec.RollbackLevel.EXACT,
        true);
  }

  private static String compositeScope(
      StrategySpec parent,
      Collection<GeneratedCandidateRegistration> supports) {
    // A composite may combine admitted scopes but must not step outside the
    // union that the parent/support authority already accepted. StrategySpec
    // has one scope field, so encode the multi-scope case canonically.
    final TreeSet<String> scopes = new TreeSet<>();
    addScope(scopes, parent.scope());
    for (GeneratedCandidateRegistration support : supports) {
      addScope(scopes, support.strategySpec().scope());
    }
    // A single distinct scope is returned unchanged; several are base64url-encoded without padding
    // and joined by dots after the prefix, so {"a", "b"} becomes the prefix followed by "YQ.Yg".
    if (scopes.size() == 1) return scopes.first();
    final Base64.Encoder encoder =
        Base64.getUrlEncoder().withoutPadding();
    final StringJoiner joined = new StringJoiner(".", COMPOSITE_SCOPE_PREFIX, "");
    for (String scope : scopes) {
      joined.add(encoder.encodeToString(scope.getBytes(StandardCharsets.UTF_8)));
    }
    return joined.toString();
  }

  /**
   * Unpacks a composite scope into its member scopes so nesting never produces a composite of
   * composites; any other value goes through ContractValues.requireText before being added.
   */
  private static void addScope(Set<String> scopes, String scope) {
    if (scope != null && scope.startsWith(COMPOSITE_SCOPE_PREFIX)) {
      final Base64.Decoder decoder = Base64.getUrlDecoder();
      final String encoded = scope.substring(COMPOSITE_SCOPE_PREFIX.length());
      try {
        for (String part : encoded.split("\\.")) {
          // Blank segments, such as from a trailing dot, are skipped rather than decoded to empty
          // scopes.
          if (!part.isBlank()) {
            scopes.add(
                new String(
                    decoder.decode(part),
                    StandardCharsets.UTF_8));
          }
        }
        return;
      } catch (RuntimeException ignored) {
        // Fall through to validating the ordinary scope spelling.
      }
    }
    scopes.add(ContractValues.requireText(scope, "scope"));
  }

  private static boolean mergeNamespacedParameters(
      Map<String, StrategySpec.Parameter> target,
      String implementationKey,
      Map<String, StrategySpec.Parameter> source) {
    // The namespace is "component." plus the first 12 characters of the driver key's sha256 and a
    // dot, so parameter "rate" becomes "component.<12 chars>.rate".
    final String namespace =
        "component." + ContractValues.sha256(implementationKey).substring(0, 12) + ".";
    for (var entry : source.entrySet()) {
      final var value = entry.getValue();
      final String key = namespace + entry.getKey();
      final var projected =
          new StrategySpec.Parameter(
              key,
              value.type(),
              value.value(),
              value.lowerBound(),
              value.upperBound(),
              value.domain(),
              value.mutationLowerBound(),
              value.mutationUpperBound());
      // A repeated key is accepted only when the projected parameter is equal to the existing one;
      // any difference rejects the merge.
      final StrategySpec.Parameter prior = target.putIfAbsent(key, projected);
      if (prior != null && !prior.equals(projected)) {
        return false;
      }
      // Composite children stay within a bounded parameter count; reject the
      // transposition instead of failing later on the limit.
      if (target.size() > 32) {
        return false;
      }
    }
    return true;
  }

  /**
   * Every primitive of the spec must equal the tool's definition of that kind; tool kinds absent
   * from the spec do not matter.
   */
  private static boolean definitionsMatchTool(
      StrategySpec spec, Map<String, StrategySpec.Primitive> toolKinds) {
    for (StrategySpec.Primitive primitive : spec.primitives()) {
      final StrategySpec.Primitive expected = toolKinds.get(primitive.kind().value());
      if (expected == null || !expected.equals(primitive)) return false;
    }
    return true;
  }

  private static SortedSet<String> primitiveKinds(StrategySpec spec) {
    final TreeSet<String> out = new TreeSet<>();
    spec.primitives().forEach(p -> out.add(p.kind().value()));
    return out;
  }

  private static TreeMap<String, StrategySpec.Primitive> primitives(
      Collection<StrategySpec.Primitive> source) {
    final TreeMap<String, StrategySpec.Primitive> out = new TreeMap<>();
    // A null collection yields an empty map instead of throwing.
    if (source != null) {
      for (StrategySpec.Primitive primitive : source) {
        out.put(primitive.kind().value(), primitive);
      }
    }
    return out;
  }

  /**
   * Used when the inputs simply do not fit composite projection, as opposed to blocked, which
   * marks a refused or unsafe request.
   */
  private static Result no(String detail) {
    return new Result(Status.NOT_APPLICABLE, null, "", "", detail);
  }

  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, null, "", "", detail);
  }
}
