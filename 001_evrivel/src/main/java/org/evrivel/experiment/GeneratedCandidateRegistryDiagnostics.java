/*
 * A read-only diagnostic view of the registry: bootstrap and generated counts, health, the last
 * registration identity, and short summaries of up to 32 generated candidates. The record cannot
 * be built with authority granted, and capture always passes false.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.List;

public record GeneratedCandidateRegistryDiagnostics(
    int schema,
    int bootstrapCandidateCount,
    int generatedCandidateCount,
    String registryHealth,
    String lastRegistrationIdentity,
    List<Summary> generated,
    boolean authorityGranted) {
  public static final int MAX_SUMMARIES = 32;

  public record Summary(
      String candidateId,
      String origin,
      String family,
      String lineage,
      StrategySpec.BindingState bindingState) {}

  /**
   * List.copyOf makes the list immutable; more than 32 summaries or authorityGranted set to true
   * is rejected.
   */
  public GeneratedCandidateRegistryDiagnostics {
    generated = List.copyOf(generated);
    if (generated.size() > MAX_SUMMARIES || authorityGranted) {
      throw new IllegalArgumentException("invalid diagnostics");
    }
  }

  public static GeneratedCandidateRegistryDiagnostics capture(
      CandidateCatalog bootstrap, GeneratedCandidateRegistry.Snapshot snapshot) {
    ArrayList<Summary> summaries = new ArrayList<>();
    // Registrations iterate in candidate-id order, so the summaries cover the 32 lowest ids;
    // lineage is the relation name, a colon, then the parent ids joined by commas, so parents a
    // and b give name:a,b.
    snapshot.registrations().values().stream()
        .limit(MAX_SUMMARIES)
        .forEach(
            r ->
                summaries.add(
                    new Summary(
                        r.candidate().candidateId().value(),
                        r.strategySpec().origin().value(),
                        r.strategySpec().family().value(),
                        r.strategySpec().lineage().relation().name() + ":"
                            + String.join(",", r.parents()),
                        r.strategySpec().binding().state())));
    // The counts are full totals even when the summaries are cut to 32.
    return new GeneratedCandidateRegistryDiagnostics(
        1,
        bootstrap.entries().size(),
        snapshot.registrations().size(),
        snapshot.health().status().name(),
        snapshot.health().lastRegistrationIdentity(),
        summaries,
        false);
  }
}
