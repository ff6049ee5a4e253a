/*
 * Builds an immutable, content-addressed description of an experiment strategy. The constructor
 * copies each input into sorted, unmodifiable collections and applies size caps. It then
 * serializes every field in a fixed order into canonicalForm and derives identity as "sha256:"
 * plus ContractValues.sha256 of that text, so specs with equal content get equal identities
 * whatever the iteration order of the collections passed in. The nested records check their own
 * required parts when built, and StrategySpecValidator judges the semantic rules from the
 * accessors.
 */
package org.evrivel.experiment;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public final class StrategySpec {

  /**
   * Written as the first "schema" entry of the canonical form, so changing it changes every
   * identity.
   */
  public static final int SCHEMA_VERSION = 1;

  public enum ParameterType {
    INTEGER,
    DECIMAL,
    BOOLEAN,
    DOMAIN,
    DURATION,
    COUNT,
    IDENTIFIER
  }

  public enum LineageRelation {
    BOOTSTRAP,
    MUTATION,
    COMPOSITION,
    SUPERSEDES,
    SPECIALIZATION
  }

  public enum BlastRadius {
    SINGLE_TARGET,
    TARGET_GROUP,
    SUBSYSTEM,
    PROCESS,
    GLOBAL
  }

  public enum RuntimeCapability {
    LIVE_RUNTIME,
    RESTART_REQUIRED
  }

  public enum RollbackLevel {
    EXACT,
    BOUNDED,
    UNSUPPORTED
  }

  public enum BindingState {
    UNBOUND,
    BOUND,
    UNSUPPORTED,
    AMBIGUOUS
  }

  /**
   * Used for family, origin and primitive kind; only its value is written into the canonical form.
   */
  public record OpenIdentity(String value) {
    public OpenIdentity { value = ContractValues.requireText(value, "identity"); }

    public static OpenIdentity of(final String value) {
      return new OpenIdentity(value);
    }
  }

  /**
   * Value is required, while a null bound or mutation bound becomes "" and means absent. The
   * domain is re-sorted so its canonical text does not depend on input order. Bounds stay as text
   * and are parsed only in numericLegal, so a malformed bound makes the value illegal instead of
   * failing construction.
   */
  public record Parameter(String key, ParameterType type, String value,
                          String lowerBound, String upperBound,
                          Set<String> domain, String mutationLowerBound,
                          String mutationUpperBound) {
    public Parameter {
      key = ContractValues.requireText(key, "parameter key");
      if (type == null) {
        throw new IllegalArgumentException("parameter type is required");
      }
      value = ContractValues.requireText(value, "parameter value");
      lowerBound = (lowerBound == null) ? "" : lowerBound;
      upperBound = (upperBound == null) ? "" : upperBound;
      domain = Collections.unmodifiableSortedSet(
          new TreeSet<>((domain == null) ? Set.of() : domain));
      mutationLowerBound =
          (mutationLowerBound == null) ? "" : mutationLowerBound;
      mutationUpperBound =
          (mutationUpperBound == null) ? "" : mutationUpperBound;
    }

    /**
     * Produces the per-parameter text that feeds the spec's canonical form. Example: INTEGER value
     * "5", bounds "0" and "10", no domain and no mutation bounds gives "INTEGER:5:0:10:::". With a
     * domain of {"a,b","c"} the separator check fails, every piece is escaped, and the domain part
     * becomes "a\,b,c".
     */
    String canonical() {
      // Text that cannot be misread stays as it was, so the identities it gave stay too; only a
      // separator or backslash outside that case is escaped.
      final String rest = lowerBound + upperBound + String.join("", domain) + mutationLowerBound + mutationUpperBound;
      // A backslash anywhere, or a ':' or ',' in any piece other than value, sends the whole
      // parameter to the escaped form.
      if ((value + rest).indexOf('\\') < 0 && rest.indexOf(':') < 0 && rest.indexOf(',') < 0)
        return type + ":" + value + ":" + lowerBound + ":" + upperBound + ":" +
               String.join(",", domain) + ":" + mutationLowerBound + ":" +
               mutationUpperBound;
      return type + ":" + esc(value) + ":" + esc(lowerBound) + ":" + esc(upperBound) + ":" +
             String.join(",", domain.stream().map(Parameter::esc).toList()) + ":" +
             esc(mutationLowerBound) + ":" + esc(mutationUpperBound);
    }

    /**
     * Backslashes are doubled first so the backslashes added for ':' and ',' are not doubled
     * again.
     */
    private static String esc(final String s) {
      return s.replace("\\", "\\\\").replace(":", "\\:").replace(",", "\\,");
    }

    /**
     * Any RuntimeException, such as a NumberFormatException from unparsable value or bound text,
     * yields false instead of propagating, so the validator reports it as ILLEGAL_PARAMETER.
     */
    boolean valueIsLegal() {
      try {
        return switch (type) {
          case BOOLEAN
          -> value.equals("true") || value.equals("false");
          // These three types must have no fractional part; numericLegal also rejects negatives
          // for DURATION and COUNT.
          case INTEGER, DURATION, COUNT
          -> numericLegal(new java.math.BigDecimal(value), true);
          case DECIMAL
          -> numericLegal(new java.math.BigDecimal(value), false);
          // Legal only when the value is one of the declared members, so an empty domain rejects
          // every value.
          case DOMAIN
          -> domain.contains(value);
          // At most 256 characters, each from the listed set, and at least one character.
          case IDENTIFIER
          -> value.length() <= 256 && value.matches("[A-Za-z0-9._:/@+-]+");
        };
      } catch (final RuntimeException ignored) {
        return false;
      }
    }

    private boolean numericLegal(final java.math.BigDecimal number,
                                 final boolean integral) {
      // stripTrailingZeros lets "2.0" (scale 0) count as integral while "2.5" keeps scale 1 and is
      // rejected; "10" becomes 1E+1 with a negative scale and passes.
      if (integral && number.stripTrailingZeros().scale() > 0)
        return false;
      // An empty bound leaves that side open; bounds are inclusive because only strictly smaller
      // or larger values fail.
      if (!lowerBound.isEmpty() &&
          number.compareTo(new java.math.BigDecimal(lowerBound)) < 0)
        return false;
      if (!upperBound.isEmpty() &&
          number.compareTo(new java.math.BigDecimal(upperBound)) > 0)
        return false;
      // Reads as (neither COUNT nor DURATION) or non-negative, so only those two types reject
      // negatives; the mutation bounds are not consulted.
      return type != ParameterType.COUNT && type != ParameterType.DURATION ||
             number.signum() >= 0;
    }
  }

  /**
   * The parameter map gets the same key check and 32-entry cap as spec-level parameters; dependsOn
   * is re-sorted for canonical order.
   */
  public record Primitive(OpenIdentity kind,
                          Map<String, Parameter> parameters,
                          Set<String> dependsOn) {
    public Primitive {
      if (kind == null) {
        throw new IllegalArgumentException("primitive kind is required");
      }
      parameters = immutableParameters(parameters);
      dependsOn = Collections.unmodifiableSortedSet(
          new TreeSet<>((dependsOn == null) ? Set.of() : dependsOn));
    }
  }

  /**
   * Generation is not checked here; the validator enforces generation and the parent counts each
   * relation needs.
   */
  public record Lineage(LineageRelation relation,
                        Set<String> parentSpecIdentities,
                        String transformationIdentity, String reasonIdentity,
                        int generation) {
    public Lineage {
      if (relation == null) {
        throw new IllegalArgumentException("lineage relation is required");
      }
      parentSpecIdentities = Collections.unmodifiableSortedSet(
          new TreeSet<>((parentSpecIdentities == null) ? Set.of()
                                                       : parentSpecIdentities));
      transformationIdentity =
          (transformationIdentity == null) ? "" : transformationIdentity;
      reasonIdentity = (reasonIdentity == null) ? "" : reasonIdentity;
    }
  }

  /**
   * allowedTarget and both enums are required; each set passes through immutableTexts, so every
   * element must pass requireText and each set holds at most 64 distinct values.
   */
  public record Safety(String allowedTarget, Set<String> allowedMechanisms,
                       BlastRadius maximumBlastRadius,
                       boolean reversibleStateRequired,
                       Set<String> forbiddenEffects,
                       Set<String> semanticInvariants,
                       RuntimeCapability runtimeCapability,
                       boolean exactReadbackRequired) {
    public Safety {
      allowedTarget = ContractValues.requireText(allowedTarget, "allowedTarget");
      allowedMechanisms = immutableTexts(allowedMechanisms);
      if (maximumBlastRadius == null || runtimeCapability == null) {
        throw new IllegalArgumentException("safety classification is required");
      }
      forbiddenEffects = immutableTexts(forbiddenEffects);
      semanticInvariants = immutableTexts(semanticInvariants);
    }
  }

  /**
   * An UNSUPPORTED level is accepted here and flagged later by the validator.
   */
  public record Rollback(String capabilityIdentity, RollbackLevel level,
                         boolean verificationRequired) {
    public Rollback {
      capabilityIdentity = ContractValues.requireText(capabilityIdentity, "rollback capability identity");
      if (level == null) throw new IllegalArgumentException("rollback level is required");
    }
  }

  /**
   * Only state is required; text fields default to "" and physicalVector becomes a sorted copy, so
   * its entries serialize in key order.
   */
  public record Binding(BindingState state, String executorId,
                        String implementationVersion,
                        String implementationKey,
                        Map<String, String> physicalVector) {
    public Binding {
      if (state == null)
        throw new IllegalArgumentException("binding state is required");
      executorId = (executorId == null) ? "" : executorId;
      implementationVersion =
          (implementationVersion == null) ? "" : implementationVersion;
      implementationKey = (implementationKey == null) ? "" : implementationKey;
      physicalVector = Collections.unmodifiableSortedMap(
          new TreeMap<>((physicalVector == null) ? Map.of() : physicalVector));
    }
  }

  public record Identity(String value) {
    public Identity { value = ContractValues.requireText(value, "strategySpecIdentity"); }
  }

  private final OpenIdentity family;
  private final OpenIdentity origin;
  private final String target;
  private final String group;
  private final String scope;
  private final String hypothesisIdentity;
  private final List<Primitive> primitives;
  private final SortedMap<String, Parameter> parameters;
  private final SortedSet<String> activationConditions;
  private final SortedSet<String> invalidationConditions;
  private final SortedSet<String> contextConstraints;
  private final SortedSet<String> compatibilityRequirements;
  private final Safety safety;
  private final Rollback rollback;
  private final Binding binding;
  private final Lineage lineage;
  /**
   * Computed once in the constructor, and identity is derived from it, so both stay fixed for the
   * object's life.
   */
  private final String canonicalForm;
  private final Identity identity;

  public StrategySpec(final OpenIdentity family,
                      final OpenIdentity origin, final String target,
                      final String group,
                      final List<Primitive> primitives,
                      final Map<String, Parameter> parameters,
                      final Collection<String> activationConditions,
                      final Collection<String> invalidationConditions,
                      final String scope,
                      final Collection<String> contextConstraints,
                      final Safety safety, final Rollback rollback,
                      final Binding binding, final Lineage lineage,
                      final String hypothesisIdentity,
                      final Collection<String> compatibilityRequirements) {
    // family, origin and lineage are required, and Objects.requireNonNull throws
    // NullPointerException for them. safety and rollback may be null and are left for the
    // validator to report.
    this.family = Objects.requireNonNull(family);
    this.origin = Objects.requireNonNull(origin);
    this.target = (target == null) ? "" : target;
    this.group = (group == null) ? "" : group;
    // List.copyOf keeps the caller's order, which matters because canonicalize numbers primitives
    // by position; the same primitives in another order give a different identity.
    this.primitives = List.copyOf(
        (primitives == null) ? List.of() : primitives);
    if (this.primitives.size() > 16)
      throw new IllegalArgumentException("too many primitives");
    this.parameters = immutableParameters(parameters);
    this.activationConditions = immutableTexts(activationConditions);
    this.invalidationConditions = immutableTexts(invalidationConditions);
    this.scope = (scope == null) ? "" : scope;
    this.contextConstraints = immutableTexts(contextConstraints);
    this.safety = safety;
    this.rollback = rollback;
    // A missing binding becomes an UNBOUND one with empty fields, so binding is never null and
    // canonicalize reads it unconditionally.
    this.binding = (binding == null) ? new Binding(BindingState.UNBOUND, "",
                                                   "", "", Map.of())
                                     : binding;
    this.lineage = Objects.requireNonNull(lineage);
    this.hypothesisIdentity = (hypothesisIdentity == null) ? "" : hypothesisIdentity;
    this.compatibilityRequirements = immutableTexts(compatibilityRequirements);
    // Must run after every assignment above, because canonicalize reads all of those fields.
    this.canonicalForm = canonicalize();
    // The 65,536-character cap applies to the serialized text, so it bounds total size beyond the
    // per-collection caps.
    if (this.canonicalForm.length() > 65_536)
      throw new IllegalArgumentException("strategy definition too large");
    this.identity =
        new Identity("sha256:" + ContractValues.sha256(this.canonicalForm));
  }

  public OpenIdentity family() { return family; }

  public OpenIdentity origin() { return origin; }

  public String target() { return target; }

  public String group() { return group; }

  public List<Primitive> primitives() { return primitives; }

  public SortedMap<String, Parameter> parameters() { return parameters; }

  public String scope() { return scope; }

  public Safety safety() { return safety; }

  public Rollback rollback() { return rollback; }

  public Binding binding() { return binding; }

  public Lineage lineage() { return lineage; }

  public Identity identity() { return identity; }

  public String canonicalForm() { return canonicalForm; }

  public SortedSet<String> activationConditions() { return activationConditions; }

  public SortedSet<String> invalidationConditions() { return invalidationConditions; }

  public SortedSet<String> contextConstraints() { return contextConstraints; }

  public SortedSet<String> compatibilityRequirements() { return compatibilityRequirements; }

  public String hypothesisIdentity() { return hypothesisIdentity; }

  /**
   * Emits entries through add in a fixed sequence. Primitive keys carry the list position (e.g.
   * "primitive.0.parameter.x"), while set members repeat one key ("activate" once per condition)
   * in sorted order. Adding, removing or reordering entries changes the identity of every spec.
   */
  private String canonicalize() {
    final StringBuilder out = new StringBuilder(2_048);
    add(out, "schema", Integer.toString(SCHEMA_VERSION));
    add(out, "family", family.value());
    add(out, "origin", origin.value());
    add(out, "target", target);
    add(out, "group", group);
    add(out, "scope", scope);
    add(out, "hypothesis", hypothesisIdentity);
    for (int i = 0; i < primitives.size(); i++) {
      final int index = i;
      final var p = primitives.get(i);
      add(out, "primitive." + index, p.kind().value());
      p.parameters().forEach((k, v) -> add(out, "primitive." + index + ".parameter." + k, v.canonical()));
      p.dependsOn().forEach(v -> add(out, "primitive." + index + ".depends", v));
    }
    parameters.forEach((k, v) -> add(out, "parameter." + k, v.canonical()));
    activationConditions.forEach(v -> add(out, "activate", v));
    invalidationConditions.forEach(v -> add(out, "invalidate", v));
    contextConstraints.forEach(v -> add(out, "context", v));
    compatibilityRequirements.forEach(v -> add(out, "compatibility", v));
    // The safety and rollback sections are skipped entirely when null, so such a spec still
    // hashes, but to a different identity than one that has them.
    if (safety != null) {
      add(out, "safety.target", safety.allowedTarget());
      safety.allowedMechanisms().forEach(v -> add(out, "safety.mechanism", v));
      add(out, "safety.radius", safety.maximumBlastRadius().name());
      add(out, "safety.reversible", Boolean.toString(safety.reversibleStateRequired()));
      safety.forbiddenEffects().forEach(v -> add(out, "safety.forbidden", v));
      safety.semanticInvariants().forEach(v -> add(out, "safety.invariant", v));
      add(out, "safety.runtime", safety.runtimeCapability().name());
      add(out, "safety.readback", Boolean.toString(safety.exactReadbackRequired()));
    }
    if (rollback != null) {
      add(out, "rollback.id", rollback.capabilityIdentity());
      add(out, "rollback.level", rollback.level().name());
      add(out, "rollback.verify", Boolean.toString(rollback.verificationRequired()));
    }
    add(out, "binding.state", binding.state().name());
    add(out, "binding.executor", binding.executorId());
    add(out, "binding.version", binding.implementationVersion());
    add(out, "binding.key", binding.implementationKey());
    binding.physicalVector().forEach((k, v) -> add(out, "binding.physical." + k, v));
    add(out, "lineage.relation", lineage.relation().name());
    lineage.parentSpecIdentities().forEach(v -> add(out, "lineage.parent", v));
    add(out, "lineage.transformation", lineage.transformationIdentity());
    add(out, "lineage.reason", lineage.reasonIdentity());
    // Generation is recorded as given, including negative values, which the validator rejects.
    add(out, "lineage.generation", Integer.toString(lineage.generation()));
    return out.toString();
  }

  /**
   * Every entry goes through ContractValues.appendCanonical, which defines the entry format.
   */
  private static void add(final StringBuilder out, final String k,
                          final String v) {
    ContractValues.appendCanonical(out, k, v);
  }

  /**
   * Each map key must equal its Parameter's key, and a null key or value is rejected. Entries are
   * copied into a TreeMap for key order, and the 32-entry cap is checked after copying.
   */
  private static SortedMap<String, Parameter> immutableParameters(final Map<String, Parameter> source) {
    final TreeMap<String, Parameter> copy = new TreeMap<>();
    if (source != null) source.forEach((k, v) -> {
        if (k == null || v == null || !k.equals(v.key()))
          throw new IllegalArgumentException("parameter key mismatch");
        copy.put(k, v);
      });
    if (copy.size() > 32) throw new IllegalArgumentException("too many parameters");
    return Collections.unmodifiableSortedMap(copy);
  }

  /**
   * The TreeSet drops duplicates, so the 64 cap counts distinct values: 70 inputs with 10 distinct
   * ones pass. Each element must pass requireText before it is added.
   */
  private static SortedSet<String> immutableTexts(final Collection<String> source) {
    final TreeSet<String> copy = new TreeSet<>();
    if (source != null) for (final String s : source) copy.add(
        ContractValues.requireText(s, "value"));
    if (copy.size() > 64) throw new IllegalArgumentException("too many values");
    return Collections.unmodifiableSortedSet(copy);
  }
}
