/*
 * Wraps a live-runtime driver that already has exact rollback, exact readback and exact restart
 * recovery, and presents it as a driver that takes effect only across a process restart. The
 * constructor accepts a base only if wrappable does. It then derives a new descriptor whose
 * implementation key encodes the base key and whose identity hashes the base identity and key, and
 * it re-checks that descriptor against the player-intent policy. Read-only calls such as snapshot,
 * verify and supportsVector go straight to the base. Hot apply and rollback always throw, and both
 * restart paths run the base's recovery followed by verification, containing on failure.
 */
package org.evrivel.experiment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;

import org.evrivel.LegacyInterventionLane;

/** Deterministic restart-required adapter that preserves the proven base driver contract. */
public final class RestartStagedPhysicalInterventionDriverAdapter implements RestartStagedPhysicalInterventionDriver {
  public static final String IMPLEMENTATION_PREFIX = "ao:restart-staged-physical-driver/v1/";
  public static final String EXECUTOR_ID = "ao:restart-staged-physical-driver";
  public static final String IMPLEMENTATION_VERSION = "1";
  private final PhysicalInterventionDriver base;
  private final PhysicalInterventionDriver.Descriptor descriptor;

  public RestartStagedPhysicalInterventionDriverAdapter(PhysicalInterventionDriver base) {
    this.base = Objects.requireNonNull(base,"base");
    PhysicalInterventionDriver.Descriptor source = base.descriptor();
    if (!wrappable(source)) {
      throw new IllegalArgumentException("base driver is not eligible for restart-staged projection");
    }
    this.descriptor = descriptorFor(source);
    // The derived descriptor is checked as well, because it differs from the base in its runtime
    // capability and identity.
    if (!new PlayerIntentProtectionPolicy().evaluate(descriptor).allowed()) {
      throw new IllegalArgumentException("restart-staged descriptor violates player-intent policy");
    }
  }
  public static boolean isRestartStagedKey(String key) { return key != null && key.startsWith(IMPLEMENTATION_PREFIX); }
  /**
   * Rejects composite keys and keys that already carry the restart-staged prefix, so one adapter
   * can never wrap another; every other condition must hold on the base descriptor itself.
   */
  public static boolean wrappable(PhysicalInterventionDriver.Descriptor source) {
    return source != null
        && source.runtimeCapability() == StrategySpec.RuntimeCapability.LIVE_RUNTIME
        && source.rollbackLevel() == StrategySpec.RollbackLevel.EXACT
        && source.exactReadbackRequired()
        && source.restartRecoveryExact()
        && source.semanticProofMode() == PhysicalInterventionDriver.SemanticProofMode.DRIVER_BOUND
        && !CompositePhysicalInterventionDriver.isCompositeKey(source.implementationKey())
        && !isRestartStagedKey(source.implementationKey())
        && new PlayerIntentProtectionPolicy().evaluate(source).allowed();
  }
  /**
   * Appends the base key's UTF-8 bytes, in unpadded URL-safe Base64, to the prefix; for example
   * the base key "ab" becomes the prefix followed by "YWI", which baseImplementationKey turns back
   * into "ab".
   */
  public static String implementationKey(String baseImplementationKey) {
    String base = ContractValues.requireText(baseImplementationKey,"base implementation key");
    if (isRestartStagedKey(base)) throw new IllegalArgumentException("restart-staged implementation keys cannot be nested");
    return IMPLEMENTATION_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(base.getBytes(StandardCharsets.UTF_8));
  }
  /**
   * Reverses implementationKey: strips the prefix, decodes the rest, and rejects an empty
   * remainder, blank decoded text, or a decoded key that itself carries the prefix. Invalid Base64
   * characters make the decoder throw IllegalArgumentException.
   */
  public static String baseImplementationKey(String implementationKey) {
    if (!isRestartStagedKey(implementationKey)) throw new IllegalArgumentException("not a restart-staged implementation key");
    String encoded = implementationKey.substring(IMPLEMENTATION_PREFIX.length());
    if (encoded.isBlank()) throw new IllegalArgumentException("empty restart-staged implementation key");
    String decoded = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
    decoded = ContractValues.requireText(decoded,"base implementation key");
    if (isRestartStagedKey(decoded)) throw new IllegalArgumentException("nested restart-staged implementation key");
    return decoded;
  }
  public static PhysicalInterventionDriver.Descriptor descriptorFor(PhysicalInterventionDriver.Descriptor source) {
    if (!wrappable(source)) throw new IllegalArgumentException("base descriptor is not restart-stageable");
    String implementation = implementationKey(source.implementationKey());
    StringBuilder canonical = new StringBuilder("restart-staged-driver-v1|");
    ContractValues.appendCanonical(canonical,"baseDriver",source.driverIdentity());
    ContractValues.appendCanonical(canonical,"baseImplementation",source.implementationKey());
    // The identity depends only on the base driver identity and the base implementation key, so
    // the same base always maps to the same restart-staged identity.
    String driverIdentity = "ao:physical-driver/restart-staged:sha256:" + ContractValues.sha256(canonical.toString());
    // Copies the base's primitive kinds, scopes, resources, domains, impacts and render flag
    // unchanged; only the identity, key and runtime capability differ, while rollback stays EXACT
    // and proof mode stays DRIVER_BOUND.
    return new PhysicalInterventionDriver.Descriptor(
        driverIdentity, implementation,
        StrategySpec.RuntimeCapability.RESTART_REQUIRED, StrategySpec.RollbackLevel.EXACT,
        source.primitiveKinds(), source.effectScopes(), source.resources(), source.domains(),
        source.playerPreferenceImpact(), source.visualImpact(),
        PhysicalInterventionDriver.SemanticProofMode.DRIVER_BOUND,
        source.renderRelated(), true, true);
  }
  @Override public RestartStagedPhysicalInterventionDriver.Boundary boundary() { return RestartStagedPhysicalInterventionDriver.Boundary.PROCESS_RESTART; }
  @Override public PhysicalInterventionDriver baseDriver() { return base; }
  @Override public PhysicalInterventionDriver.Descriptor descriptor() { return descriptor; }
  @Override public boolean supportsVector(Map<String,String> physicalVector) { return base.supportsVector(physicalVector); }
  @Override public boolean readyControlState() { return base.readyControlState(); }
  @Override public PhysicalInterventionDriver.State snapshot() { return base.snapshot(); }
  @Override public PhysicalInterventionDriver.State expectedAppliedState(Map<String,String> physicalVector) { return base.expectedAppliedState(physicalVector); }
  /**
   * Nothing is pushed into the running process; callers stage the target and call
   * activateAfterRestart once the boundary has passed.
   */
  @Override public void apply(LegacyInterventionLane.CoordinatedToken token, PhysicalInterventionDriver.State captured, PhysicalInterventionDriver.State target) {
    throw new IllegalStateException("restart-staged physical driver cannot hot-apply");
  }
  @Override public void rollback(LegacyInterventionLane.CoordinatedToken token, PhysicalInterventionDriver.State captured) {
    throw new IllegalStateException("restart-staged physical driver cannot hot-rollback");
  }
  @Override public boolean verify(PhysicalInterventionDriver.State expected) { return base.verify(expected); }
  /**
   * The base's verify runs only if its recovery returned true. A runtime exception from either
   * call triggers emergencyContain, whose own exception is swallowed, and the method reports false
   * instead of propagating the exception.
   */
  @Override public boolean activateAfterRestart(PhysicalInterventionDriver.State target) {
    try {
      return base.recoverAfterRestart(target) && base.verify(target);
    } catch (RuntimeException failure) {
      try { base.emergencyContain(); } catch (RuntimeException ignored) {}
      return false;
    }
  }
  /**
   * Runs the same recovery-then-verify sequence as activation, but aimed at the captured prior
   * state rather than the target.
   */
  @Override public boolean recoverAfterRestart(PhysicalInterventionDriver.State captured) {
    try {
      return base.recoverAfterRestart(captured) && base.verify(captured);
    } catch (RuntimeException failure) {
      try { base.emergencyContain(); } catch (RuntimeException ignored) {}
      return false;
    }
  }
  /**
   * Relabels the base evidence with this adapter's identity and prefixes its checks with
   * "restart-staged-from=" and the base identity. A base probe that throws or has no evidence
   * becomes unavailable evidence under this adapter's identity, not an exception.
   */
  @Override public PhysicalInterventionDriver.DriverSemanticEvidence semanticEvidence() {
    PhysicalInterventionDriver.DriverSemanticEvidence evidence;
    try {
      evidence = base.semanticEvidence();
    } catch (RuntimeException failure) {
      return PhysicalInterventionDriver.DriverSemanticEvidence.unavailable(descriptor.driverIdentity(),"base semantic probe threw " + failure.getClass().getSimpleName());
    }
    if (!evidence.evidenceAvailable()) {
      return PhysicalInterventionDriver.DriverSemanticEvidence.unavailable(descriptor.driverIdentity(),"base driver semantic evidence unavailable");
    }
    return new PhysicalInterventionDriver.DriverSemanticEvidence(
        evidence.verdict(), descriptor.driverIdentity(),
        "restart-staged-from=" + base.descriptor().driverIdentity() + ";" + evidence.checks(),
        true, evidence.failure());
  }
  @Override public void emergencyContain() { base.emergencyContain(); }
}
