/*
 * Drives one generated physical capability through a fixed set of hook mechanisms, turning each
 * vector into an enabled flag and a cap. The constructor parses the mechanism identity and checks
 * the latent identity and probe kind against it. It then requires the behavior preservation policy
 * to allow the definition, builds the Descriptor and requires the player intent policy to allow
 * that. Each rejected check throws IllegalArgumentException. Later calls hand the mechanism to
 * SynthesizedPhysicalHookAccess, and every State built here carries just the keys enabled and cap.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.evrivel.LegacyInterventionLane;
import org.evrivel.SynthesizedPhysicalHookAccess;

/** Adapter: generated contract -> legacy coordinated token -> owned physical hooks. */
public final class SynthesizedLegacyHookPhysicalDriver implements PhysicalInterventionDriver {
  private final SynthesizedPhysicalCapabilityDefinition definition;
  private final SynthesizedPhysicalHookAccess.Mechanism mechanism;
  private final Descriptor descriptor;
  public SynthesizedLegacyHookPhysicalDriver(SynthesizedPhysicalCapabilityDefinition definition) {
    this.definition = Objects.requireNonNull(definition, "definition");
    // Unknown mechanism identities throw here, before any other check.
    this.mechanism = parse(definition.mechanismIdentity());
    if (!latentMatchesMechanism(definition.latentCapabilityIdentity(), mechanism))
      throw new IllegalArgumentException("generated capability mechanism/latent identity mismatch");
    if (!probeMatchesMechanism(definition.semanticProbe().kind(), mechanism))
      throw new IllegalArgumentException("generated capability semantic probe kind mismatch");
    var behaviorPreservation = new ModBehaviorPreservationPolicy().evaluate(definition);
    if (!behaviorPreservation.allowed())
      throw new IllegalArgumentException("generated capability lacks mod-behavior equivalence contract");
    boolean resource = definition.domain() == ProactiveEcosystemSurface.Domain.RESOURCE;
    // The primitive kind and domain become single-element sorted sets. A RESOURCE domain is marked
    // with INTERNAL_EQUIVALENT visual impact, and any other domain with NOT_VISUAL.
    this.descriptor = new Descriptor(definition.driverIdentity(), definition.implementationKey(),
        definition.runtimeCapability(), definition.rollbackLevel(), new TreeSet<>(Set.of(definition.primitiveKind())),
        definition.effectScopes(), definition.resources(), new TreeSet<>(Set.of(definition.domain())),
        PlayerIntentProtectionPolicy.PlayerPreferenceImpact.NONE,
        resource ? PlayerIntentProtectionPolicy.VisualImpact.INTERNAL_EQUIVALENT : PlayerIntentProtectionPolicy.VisualImpact.NOT_VISUAL,
        SemanticProofMode.DRIVER_BOUND, resource, true, true);
    if (!new PlayerIntentProtectionPolicy().evaluate(descriptor).allowed())
      throw new IllegalArgumentException("generated driver violates player intent");
  }
  @Override public Descriptor descriptor() { return descriptor; }
  @Override public boolean supportsVector(Map<String, String> vector) {
    // The vector must have exactly the default vector's keys, no more and no fewer.
    if (vector == null || !vector.keySet().equals(definition.defaultPhysicalVector().keySet())) return false;
    try {
      // Only the literal string true is accepted, so a vector that disables the hook is never
      // supported.
      if (!"true".equals(vector.get("enabled"))) return false;
      // A missing or non-numeric cap throws NumberFormatException, which the catch turns into
      // false.
      int cap = Integer.parseInt(vector.get("cap"));
      // Ranges are inclusive and set per mechanism: a cap of 100 passes for JSON_RELOAD_CACHE
      // (16..8192) but fails for NBT_IO_WRAP (4096..262144). This switch expression has no
      // default, so adding a Mechanism constant needs a new case here and in the other switches.
      return switch (mechanism) {
        case NBT_IO_WRAP, RESOURCE_RELOAD_IO_WRAP -> cap >= 4096 && cap <= 256 * 1024;
        case JSON_RELOAD_CACHE -> cap >= 16 && cap <= 8192;
        case RESOURCE_LOCATION_CACHE -> cap >= 512 && cap <= 256 * 1024;
      };
    } catch (RuntimeException ignored) { return false; }
  }
  @Override public boolean readyControlState() { return SynthesizedPhysicalHookAccess.readyControlState(mechanism); }
  @Override public State snapshot() { return state(SynthesizedPhysicalHookAccess.snapshot(mechanism)); }
  @Override public State expectedAppliedState(Map<String, String> vector) {
    if (!supportsVector(vector)) throw new IllegalArgumentException("unsupported generated physical vector");
    // Only enabled and cap are copied, matching the two keys that snapshot produces, so verify can
    // compare them.
    return State.of(Map.of("enabled", vector.get("enabled"), "cap", vector.get("cap")));
  }
  @Override public void apply(LegacyInterventionLane.CoordinatedToken token, State captured, State applied) {
    // The captured state is not used when applying; both values come from applied.
    SynthesizedPhysicalHookAccess.apply(token, mechanism, Boolean.parseBoolean(applied.value("enabled")),
        Integer.parseInt(applied.value("cap")));
  }
  @Override public void rollback(LegacyInterventionLane.CoordinatedToken token, State captured) {
    SynthesizedPhysicalHookAccess.rollback(token, mechanism, control(captured));
  }
  /**
   * The live snapshot is compared with the expected state, both rendered as the same two string
   * keys.
   */
  @Override public boolean verify(State expectedApplied) { return snapshot().equals(expectedApplied); }
  @Override public boolean recoverAfterRestart(State captured) {
    return SynthesizedPhysicalHookAccess.recoverAfterRestart(mechanism, control(captured));
  }
  @Override public DriverSemanticEvidence semanticEvidence() {
    // The behavior policy is evaluated again on each call rather than reused from the constructor.
    var behaviorPreservation = new ModBehaviorPreservationPolicy().evaluate(definition);
    if (!behaviorPreservation.allowed()) return DriverSemanticEvidence.unavailable(
        definition.semanticProbe().probeIdentity(), behaviorPreservation.detail());
    var probe = SynthesizedPhysicalHookAccess.semanticProbe(mechanism);
    // For example, a policy identity P and probe checks C give the string behaviorPolicy=P;C.
    String checks = "behaviorPolicy=" + behaviorPreservation.policyIdentity() + ";" + probe.checks();
    return new DriverSemanticEvidence(probe.verdict(), definition.semanticProbe().probeIdentity(),
        checks, probe.available(), probe.failure());
  }
  @Override public void emergencyContain() { SynthesizedPhysicalHookAccess.emergencyContain(mechanism); }

  private static State state(SynthesizedPhysicalHookAccess.ControlState value) {
    return State.of(Map.of("enabled", Boolean.toString(value.enabled()), "cap", Integer.toString(value.cap())));
  }
  /**
   * Boolean.parseBoolean treats anything other than a case-insensitive true as false, and a
   * missing or malformed cap throws NumberFormatException.
   */
  private static SynthesizedPhysicalHookAccess.ControlState control(State state) {
    return new SynthesizedPhysicalHookAccess.ControlState(
        Boolean.parseBoolean(state.value("enabled")), Integer.parseInt(state.value("cap")));
  }
  private static boolean latentMatchesMechanism(String latent, SynthesizedPhysicalHookAccess.Mechanism mechanism) {
    // Each mechanism accepts exactly one latent identity string.
    return switch (mechanism) {
      case NBT_IO_WRAP -> "ao:capability/latent/nbt-io-wrap-v1".equals(latent);
      case RESOURCE_RELOAD_IO_WRAP ->
          "ao:capability/latent/resource-reload-io-wrap-v1".equals(latent);
      case JSON_RELOAD_CACHE -> "ao:capability/latent/json-reload-cache-v1".equals(latent);
      case RESOURCE_LOCATION_CACHE ->
          "ao:capability/latent/resource-location-cache-v1".equals(latent);
    };
  }
  private static boolean probeMatchesMechanism(GeneratedSemanticProbeProgram.ProbeKind kind,
      SynthesizedPhysicalHookAccess.Mechanism mechanism) {
    return switch (mechanism) {
      // Stream-wrapping mechanisms need a byte-identity probe, and cache mechanisms need a
      // cache-identity probe.
      case NBT_IO_WRAP, RESOURCE_RELOAD_IO_WRAP -> kind == GeneratedSemanticProbeProgram.ProbeKind.STREAM_BYTE_IDENTITY;
      case JSON_RELOAD_CACHE, RESOURCE_LOCATION_CACHE -> kind == GeneratedSemanticProbeProgram.ProbeKind.CACHE_IDENTITY;
    };
  }
  private static SynthesizedPhysicalHookAccess.Mechanism parse(String value) {
    return switch (value) {
      case "ao:mechanism/nbt-io-wrap-v1" -> SynthesizedPhysicalHookAccess.Mechanism.NBT_IO_WRAP;
      case "ao:mechanism/resource-reload-io-wrap-v1" -> SynthesizedPhysicalHookAccess.Mechanism.RESOURCE_RELOAD_IO_WRAP;
      case "ao:mechanism/json-reload-cache-v1" -> SynthesizedPhysicalHookAccess.Mechanism.JSON_RELOAD_CACHE;
      case "ao:mechanism/resource-location-cache-v1" -> SynthesizedPhysicalHookAccess.Mechanism.RESOURCE_LOCATION_CACHE;
      default -> throw new IllegalArgumentException("unsupported generated mechanism: " + value);
    };
  }
}
