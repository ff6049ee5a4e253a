/*
 * Turns a validated StrategySpec into a CandidateSpec and a CandidateCatalogEntry that describes
 * how it would run, bundled as Materialized with the spec's identity and origin. materialize
 * accepts only BOUND specs and builds its candidate through previewCandidate, so both paths
 * produce the same parameter map and plan reference. previewCandidate alone also accepts unbound
 * specs and fills in a placeholder version. materializeHistoricalBootstrap builds nothing: it
 * pairs an existing candidate and catalog entry with a bootstrap-origin spec once all of them
 * agree.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.evrivel.target.TargetIdentity;

public final class GenerativeCandidateMaterializer {
  public record Materialized(
      CandidateSpec candidate,
      StrategySpec.Identity strategyIdentity,
      StrategySpec.OpenIdentity origin,
      CandidateCatalogEntry descriptor) {}

  /**
   * One validator instance serves all three entry points, so each path applies the same validity
   * rules.
   */
  private final StrategySpecValidator validator = new StrategySpecValidator();

  public Optional<Materialized> materialize(
      StrategySpec spec, String actionId, TargetIdentity.Subsystem subsystem) {
    // Unbound specs stop here with empty, even though previewCandidate would accept them, because
    // the capability below reads executorId and implementationVersion from the binding.
    if (!validator.validate(spec).valid() || spec.binding().state() != StrategySpec.BindingState.BOUND) {
      return Optional.empty();
    }
    // previewCandidate returns empty only when validation fails, and the check above has already
    // ruled that out for this spec.
    CandidateSpec candidate = previewCandidate(spec, actionId).orElseThrow();
    // Any rollback level other than EXACT is described as BEST_EFFORT.
    ExecutionCapability.RollbackCapability rollback =
        spec.rollback().level() == StrategySpec.RollbackLevel.EXACT
            ? ExecutionCapability.RollbackCapability.EXACT
            : ExecutionCapability.RollbackCapability.BEST_EFFORT;
    // Any runtime capability other than LIVE_RUNTIME is described as RESTART_REQUIRED.
    ExecutionCapability.LifecycleType lifecycle =
        spec.safety().runtimeCapability() == StrategySpec.RuntimeCapability.LIVE_RUNTIME
            ? ExecutionCapability.LifecycleType.LIVE_RUNTIME
            : ExecutionCapability.LifecycleType.RESTART_REQUIRED;
    ExecutionCapability capability =
        new ExecutionCapability(
            ExecutionCapability.Availability.DESCRIBED,
            lifecycle,
            new ExecutionCapability.OwnershipLane(
                "evrivel", "generated-candidate", true),
            rollback,
            new ExecutionCapability.ExecutorDescriptor(
                spec.binding().executorId(), spec.binding().implementationVersion()),
            ExecutionCapability.ReasonCode.IMPLEMENTATION_DESCRIBED);
    // The entry reuses the candidate's id and canonical form, so catalog and candidate agree.
    // Target compatibility is keyed by the spec's target and group plus the caller's subsystem.
    CandidateCatalogEntry entry =
        new CandidateCatalogEntry(
            candidate.candidateId(),
            candidate.canonicalForm(),
            spec.family().value(),
            capability,
            true,
            spec.binding().physicalVector(),
            new CandidateCatalogEntry.TargetCompatibility(
                new ExperimentTargetKey(spec.target()),
                new ExperimentGroupKey(spec.group()),
                subsystem));
    return Optional.of(
        new Materialized(candidate, spec.identity(), spec.origin(), entry));
  }

  /**
   * Parameters are copied into a TreeMap, so keys come out sorted. For example, {b=2, a=1} becomes
   * a, b, strategyOrigin, strategySpecIdentity.
   */
  public Optional<CandidateSpec> previewCandidate(StrategySpec spec, String actionId) {
    if (!validator.validate(spec).valid()) {
      return Optional.empty();
    }
    Map<String, String> parameters = new TreeMap<>();
    spec.parameters().forEach((k, v) -> parameters.put(k, v.value()));
    // These are put after the copy, so they overwrite any spec parameter that uses the same key.
    parameters.put("strategySpecIdentity", spec.identity().value());
    parameters.put("strategyOrigin", spec.origin().value());
    // A blank version (empty or whitespace) is replaced by "unbound-preview-v1" so unbound
    // previews still carry a version.
    String implementationVersion =
        spec.binding().implementationVersion().isBlank()
            ? "unbound-preview-v1"
            : spec.binding().implementationVersion();
    CandidateSpec candidate =
        new CandidateSpec(
            actionId,
            implementationVersion,
            "generated-v1",
            null,
            new PlanReference(spec.identity().value()),
            parameters);
    return Optional.of(candidate);
  }

  public Optional<Materialized> materializeHistoricalBootstrap(
      StrategySpec spec, CandidateSpec historical, CandidateCatalogEntry catalogEntry) {
    // Returns empty unless every check holds: valid, bound, origin exactly "BUILTIN_BOOTSTRAP",
    // both inputs non-null, candidate id and canonical form equal to the entry's, and the spec's
    // family and target equal to the entry's. The supplied entry is returned unchanged.
    if (!validator.validate(spec).valid()
        || spec.binding().state() != StrategySpec.BindingState.BOUND
        || !"BUILTIN_BOOTSTRAP".equals(spec.origin().value())
        || historical == null
        || catalogEntry == null
        || !historical.candidateId().equals(catalogEntry.candidateId())
        || !historical.canonicalForm().equals(catalogEntry.candidateCanonicalForm())
        || !spec.family().value().equals(catalogEntry.candidateFamily())
        || !spec.target().equals(catalogEntry.targetCompatibility().targetKey().value())) {
      return Optional.empty();
    }
    return Optional.of(
        new Materialized(historical, spec.identity(), spec.origin(), catalogEntry));
  }
}
