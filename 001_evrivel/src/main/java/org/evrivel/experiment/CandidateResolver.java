/*
 * Maps a candidate id, plus a flag saying whether lifecycle state exists for it, to a
 * CandidateResolution against a single catalog. A catalog entry passes on its own capability. An
 * id that is not in the catalog gets a synthesized NOT_EXECUTABLE capability, whose reason code
 * mirrors the chosen status.
 */
package org.evrivel.experiment;

/** Read-only resolution of candidate ids against one catalog; it never throws for unknown ids. */
public final class CandidateResolver {
  private final CandidateCatalog catalog;

  public CandidateResolver(CandidateCatalog catalog) {
    this.catalog = catalog;
  }

  /**
   * A catalog entry with a described capability resolves; an entry that is not executable is
   * IMPLEMENTATION_UNAVAILABLE. A candidate absent from the catalog is EVENT_ONLY when a lifecycle
   * entry exists for it, otherwise UNKNOWN_CANDIDATE. The provenance is the catalog identity.
   */
  public CandidateResolution resolve(CandidateId candidateId, boolean lifecyclePresent) {
    // The provenance is read once and attached to every outcome, including unknown ids.
    String provenance = catalog.catalogIdentity();
    CandidateCatalogEntry entry = catalog.find(candidateId).orElse(null);
    if (entry != null) {
      // Only DESCRIBED availability counts as resolved; any other availability keeps the entry's
      // capability but reports IMPLEMENTATION_UNAVAILABLE.
      return entry.capability().availability() == ExecutionCapability.Availability.DESCRIBED
          ? new CandidateResolution(
              candidateId, CandidateResolution.Status.RESOLVED, entry.capability(), provenance)
          : new CandidateResolution(
              candidateId,
              CandidateResolution.Status.IMPLEMENTATION_UNAVAILABLE,
              entry.capability(),
              provenance);
    }
    // The lifecycle flag matters only when the catalog lacks the id; a catalog entry wins
    // regardless of it.
    return lifecyclePresent
        ? unresolved(
            candidateId,
            CandidateResolution.Status.EVENT_ONLY,
            ExecutionCapability.ReasonCode.EVENT_ONLY,
            provenance)
        : unresolved(
            candidateId,
            CandidateResolution.Status.UNKNOWN_CANDIDATE,
            ExecutionCapability.ReasonCode.UNKNOWN_CANDIDATE,
            provenance);
  }

  private static CandidateResolution unresolved(
      CandidateId candidateId,
      CandidateResolution.Status status,
      ExecutionCapability.ReasonCode reason,
      String provenance) {
    // The synthesized capability has UNKNOWN lifecycle and rollback types and nulls in its two
    // other slots; only the reason code varies.
    return new CandidateResolution(
        candidateId,
        status,
        new ExecutionCapability(
            ExecutionCapability.Availability.NOT_EXECUTABLE,
            ExecutionCapability.LifecycleType.UNKNOWN,
            null,
            ExecutionCapability.RollbackCapability.UNKNOWN,
            null,
            reason),
        provenance);
  }
}
