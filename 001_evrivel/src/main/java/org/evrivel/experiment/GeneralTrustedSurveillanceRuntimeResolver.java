/*
 * Builds runtime captures for one generated candidate from the live server, using process-wide
 * wiring set by configure. capture requires that the registry, catalog and observation are
 * present, the lifecycle is active and the registration is schema 2. It also requires that the
 * live context's canonical identity and target and group keys match the registration and catalog
 * entry, and it returns empty on any gap or runtime exception. pair takes two separate captures
 * and keeps them only when they agree on session, reload epoch, target key and canonical context.
 * The supplied variants prefer live captures and fall back to caller captures that pass equivalent
 * checks, while contextFactory rechecks the runtime when invoked.
 */
package org.evrivel.experiment;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class GeneralTrustedSurveillanceRuntimeResolver {
  /**
   * Volatile so a configure on one thread is visible to readers; until configure runs it is null
   * and every capture is empty. Methods copy it to a local so one call works against a single
   * wiring.
   */
  private static volatile Wiring wiring;

  /** An independent before/after pair of runtime captures. */
  public record Pair(
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
    public Pair {
      Objects.requireNonNull(captured, "captured");
      Objects.requireNonNull(current, "current");
      // A reference-identity check only: two distinct but equal captures are accepted.
      if (captured == current) {
        throw new IllegalArgumentException("independent captures required");
      }
    }
  }

  private record Wiring(
      Supplier<GeneratedCandidateRegistry> registry,
      Supplier<CandidateCatalog> catalog,
      ExperimentCoordinator coordinator,
      ExperimentRuntimeObservationBridge observation) {}

  private GeneralTrustedSurveillanceRuntimeResolver() {}

  public static void configure(
      Supplier<GeneratedCandidateRegistry> registry,
      Supplier<CandidateCatalog> catalog,
      ExperimentCoordinator coordinator,
      ExperimentRuntimeObservationBridge observation) {
    // The wiring is replaced as a whole; a null argument throws before assignment, leaving the
    // previous wiring in place.
    wiring = new Wiring(
        Objects.requireNonNull(registry, "registry"),
        Objects.requireNonNull(catalog, "catalog"),
        Objects.requireNonNull(coordinator, "coordinator"),
        Objects.requireNonNull(observation, "observation"));
  }

  public static Optional<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> capture(
      String candidateId) {
    // A null or blank id becomes empty, which yields an empty result below.
    candidateId = text(candidateId);
    Wiring w = wiring;
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    if (candidateId.isEmpty() || w == null || server == null) return Optional.empty();
    try {
      GeneratedCandidateRegistry registry = w.registry().get();
      CandidateCatalog catalog = w.catalog().get();
      ExperimentRuntimeObservation runtime = w.observation().currentObservation(server);
      if (registry == null || catalog == null || runtime == null || !runtime.lifecycleActive()) {
        return Optional.empty();
      }
      GeneratedCandidateRegistration registration = registry.snapshot().registrations().get(candidateId);
      // Only schema version 2 registrations are captured; any other version gives empty.
      if (registration == null || registration.schemaVersion() != 2) return Optional.empty();
      CandidateCatalogEntry entry = catalog.find(registration.candidate().candidateId()).orElse(null);
      if (entry == null) return Optional.empty();
      // The context is captured for the catalog entry's target and group keys, then checked
      // against both the registration's canonical context and those same keys.
      CurrentDecisionContext current = w.observation().captureGeneratedRuntimeContext(
          server,
          entry.targetCompatibility().targetKey().value(),
          entry.targetCompatibility().groupKey().value());
      if (current == null || current.availability() != CurrentDecisionContext.Availability.DESCRIBED
          || current.target() == null
          || !current.canonicalIdentity().equals(registration.canonicalRuntimeContext())
          || !current.target().targetKey().equals(entry.targetCompatibility().targetKey())
          || !current.target().groupKey().equals(entry.targetCompatibility().groupKey())) {
        return Optional.empty();
      }
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture out =
          new GeneratedCandidateAutonomousOpportunityOrchestrator.Capture(
              registry.snapshot(),
              catalog,
              w.coordinator().coherentDecisionInputSnapshot(),
              current,
              current.target().targetKey().value(),
              runtime.serverSessionId(),
              runtime.reloadEpoch());
      // The Capture decides its own readiness; a capture that is not ready is dropped.
      return out.ready() ? Optional.of(out) : Optional.empty();
    } catch (RuntimeException unavailable) {
      return Optional.empty();
    }
  }

  /** Capture a provable before plus an independently read current ready boundary. */
  public static Optional<Pair> pair(String candidateId) {
    // Two separate calls, each reading everything afresh; sameRuntime rejects the pair if the
    // session or reload changed between them. For example, reload epochs 3 then 4 give empty.
    var first = capture(candidateId).orElse(null);
    var second = capture(candidateId).orElse(null);
    if (first != null && second != null && sameRuntime(first, second)) {
      return Optional.of(new Pair(first, second));
    }
    return Optional.empty();
  }

  /**
   * A live capture always wins; the supplied one is used only when no live capture exists and it
   * passes matches.
   */
  public static Optional<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> exactOrSupplied(
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture supplied, String candidateId) {
    Optional<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> exact = capture(candidateId);
    if (exact.isPresent()) return exact;
    if (matches(supplied, candidateId)) return Optional.of(supplied);
    return Optional.empty();
  }

  public static Optional<Pair> pairOrSupplied(
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
      String candidateId) {
    Optional<Pair> exact = pair(candidateId);
    if (exact.isPresent()) return exact;
    // captured != current mirrors the Pair constructor's rule, so building the Pair below cannot
    // throw.
    if (captured != null && current != null && captured != current && sameRuntime(captured, current)
        && matches(captured, candidateId) && matches(current, candidateId)) {
      return Optional.of(new Pair(captured, current));
    }
    return Optional.empty();
  }

  /** Context is frozen immediately before invocation from the same exact candidate target only. */
  public static Optional<GeneratedCandidateExperimentalExecutionBoundary.ContextFactory> contextFactory(
      String candidateId) {
    // The factory is offered only if a capture succeeds now, but it captures again when invoked.
    if (capture(candidateId).isEmpty()) return Optional.empty();
    return Optional.of((experimentId, candidate) -> {
      Wiring w = wiring;
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      if (w == null || server == null) throw new IllegalStateException("runtime unavailable");
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture exact = capture(candidateId)
          .orElseThrow(() -> new IllegalStateException("exact trusted target unavailable"));
      ExperimentRuntimeObservation runtime = w.observation().currentObservation(server);
      // The factory must return a context, so a runtime change is signalled by throwing; session
      // or reload differing from the fresh capture means the runtime moved.
      if (runtime == null || !runtime.lifecycleActive()
          || runtime.serverSessionId() != exact.serverSessionId()
          || runtime.reloadEpoch() != exact.reloadEpoch()) {
        throw new IllegalStateException("runtime changed before experiment context freeze");
      }
      // Combines the fresh capture's current context with the observation's monotonic timestamp.
      return GeneratedObservedTargetRuntimeContext.experimentForCandidate(
          experimentId, exact.current(), candidate, runtime.capturedAtMonotonicNs());
    });
  }

  private static boolean matches(
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture, String candidateId) {
    // Repeats capture's context and key checks against the stored snapshot and also requires the
    // observed target key to equal the catalog target.
    if (capture == null || !capture.ready() || capture.current() == null) return false;
    var registration = capture.registry().registrations().get(text(candidateId));
    if (registration == null) return false;
    CandidateCatalogEntry entry = capture.catalog()
        .find(registration.candidate().candidateId()).orElse(null);
    return entry != null
        && registration.canonicalRuntimeContext().equals(capture.current().canonicalIdentity())
        && capture.current().target() != null
        && capture.current().target().targetKey().equals(entry.targetCompatibility().targetKey())
        && capture.current().target().groupKey().equals(entry.targetCompatibility().groupKey())
        && capture.observedTargetKey().equals(entry.targetCompatibility().targetKey().value());
  }

  /**
   * Compares session, reload epoch, observed target and canonical context only; registries and
   * catalogs are not compared.
   */
  private static boolean sameRuntime(
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture a,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture b) {
    return a.serverSessionId() == b.serverSessionId()
        && a.reloadEpoch() == b.reloadEpoch()
        && a.observedTargetKey().equals(b.observedTargetKey())
        && a.current().canonicalIdentity().equals(b.current().canonicalIdentity());
  }

  private static String text(String value) { return value == null ? "" : value.trim(); }
}
