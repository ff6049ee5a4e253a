/*
 * Builds a read-only diagnostic snapshot of the bootstrap strategy spec described from a catalog
 * entry. It includes the validator outcome and whether historical materialization reproduces that
 * entry's candidate id. productiveRegistration and authorityGranted are always reported false.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Optional;

public final class GenerativeStrategyRuntimeProbe {
  public record Snapshot(
      int schemaVersion,
      String specIdentity,
      String origin,
      String family,
      List<String> primitives,
      int parameterCount,
      String lineage,
      String safetyStatus,
      String rollbackStatus,
      String bindingStatus,
      boolean validatorValid,
      List<String> validatorReasons,
      String materializedCandidateId,
      String catalogCandidateId,
      boolean identityMatch,
      boolean productiveRegistration,
      boolean authorityGranted) {}

  public Snapshot capture(CandidateCatalog catalog) {
    // Takes whichever entry the entries map yields first, so the choice depends on that map's
    // iteration order; an empty catalog throws NoSuchElementException.
    CandidateCatalogEntry fbb = catalog.entries().values().stream().findFirst().orElseThrow();
    StrategySpec spec = BootstrapStrategySpecs.describeFbb(fbb);
    StrategySpecValidator.Result validation = new StrategySpecValidator().validate(spec);
    Optional<GenerativeCandidateMaterializer.Materialized> materialized =
        new GenerativeCandidateMaterializer()
            .materializeHistoricalBootstrap(
                spec, BootstrapStrategySpecs.historicalFbbCandidate(), fbb);
    // "NONE" marks a refused materialization, which makes identityMatch false unless the catalog
    // id is itself "NONE".
    String candidateId =
        materialized
            .map(value -> value.candidate().candidateId().value())
            .orElse("NONE");
    // The safety status only reports whether safety is present: "VALID" means non-null, and no
    // safety check runs here.
    return new Snapshot(
        1,
        spec.identity().value(),
        spec.origin().value(),
        spec.family().value(),
        spec.primitives().stream().map(value -> value.kind().value()).toList(),
        spec.parameters().size(),
        spec.lineage().relation() + ":generation=" + spec.lineage().generation(),
        spec.safety() == null ? "MISSING" : "VALID",
        spec.rollback() == null ? "MISSING" : spec.rollback().level().name(),
        spec.binding().state().name(),
        validation.valid(),
        validation.reasons().stream().map(Enum::name).toList(),
        candidateId,
        fbb.candidateId().value(),
        candidateId.equals(fbb.candidateId().value()),
        false,
        false);
  }
}
