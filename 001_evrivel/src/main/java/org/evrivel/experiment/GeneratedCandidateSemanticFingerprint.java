/*
 * Builds a SHA-256 fingerprint of a strategy spec's behaviour by writing its target, group, scope,
 * primitives, parameters, conditions, safety, rollback and binding as canonical key/value pairs in
 * a fixed order. Origin, family and lineage are not written, so specs that differ only in those
 * fields share a fingerprint. VERSION is the first pair, so raising it changes every fingerprint.
 */
package org.evrivel.experiment;

public final class GeneratedCandidateSemanticFingerprint {
  public static final int VERSION = 1;

  private GeneratedCandidateSemanticFingerprint() {}

  public static String of(StrategySpec spec) {
    if (spec == null) {
      throw new IllegalArgumentException("strategy required");
    }
    StringBuilder out = new StringBuilder(2048);
    add(out, "version", Integer.toString(VERSION));
    add(out, "target", spec.target());
    add(out, "group", spec.group());
    add(out, "scope", spec.scope());
    // Each primitive's position is part of its keys, so reordering primitives changes the
    // fingerprint.
    for (int i = 0; i < spec.primitives().size(); i++) {
      StrategySpec.Primitive primitive = spec.primitives().get(i);
      add(out, "primitive." + i, primitive.kind().value());
      // A final copy of i, for use inside the lambdas below.
      int index = i;
      primitive
          .parameters()
          .forEach((k, v) -> add(out, "primitive." + index + ".parameter." + k, v.canonical()));
      primitive.dependsOn().forEach(v -> add(out, "primitive." + index + ".depends", v));
    }
    spec.parameters().forEach((k, v) -> add(out, "parameter." + k, v.canonical()));
    spec.activationConditions().forEach(v -> add(out, "activate", v));
    spec.invalidationConditions().forEach(v -> add(out, "invalidate", v));
    spec.contextConstraints().forEach(v -> add(out, "context", v));
    spec.compatibilityRequirements().forEach(v -> add(out, "compatibility", v));
    StrategySpec.Safety s = spec.safety();
    // When safety is null, no safety keys are written at all; this differs from a safety block
    // whose values are empty.
    if (s != null) {
      add(out, "safety.target", s.allowedTarget());
      s.allowedMechanisms().forEach(v -> add(out, "safety.mechanism", v));
      add(out, "safety.radius", s.maximumBlastRadius().name());
      add(out, "safety.reversible", Boolean.toString(s.reversibleStateRequired()));
      s.forbiddenEffects().forEach(v -> add(out, "safety.forbidden", v));
      s.semanticInvariants().forEach(v -> add(out, "safety.invariant", v));
      add(out, "safety.runtime", s.runtimeCapability().name());
      add(out, "safety.readback", Boolean.toString(s.exactReadbackRequired()));
    }
    StrategySpec.Rollback r = spec.rollback();
    if (r != null) {
      add(out, "rollback.id", r.capabilityIdentity());
      add(out, "rollback.level", r.level().name());
      add(out, "rollback.verify", Boolean.toString(r.verificationRequired()));
    }
    // Binding is read with no null check, so a null binding fails here with a
    // NullPointerException.
    StrategySpec.Binding b = spec.binding();
    add(out, "binding.state", b.state().name());
    add(out, "binding.executor", b.executorId());
    add(out, "binding.version", b.implementationVersion());
    add(out, "binding.key", b.implementationKey());
    b.physicalVector().forEach((k, v) -> add(out, "binding.physical." + k, v));
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  /**
   * Null values are written as "", so a null value and an empty one give the same fingerprint.
   */
  private static void add(StringBuilder out, String key, String value) {
    ContractValues.appendCanonical(out, key, value == null ? "" : value);
  }
}
