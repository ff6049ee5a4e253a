/*
 * Binds a candidate to the executor that runs it, together with an implementation key and a sorted
 * physical vector. The canonical constructor checks and normalizes every component, and
 * fromCatalog builds a binding from a catalog entry.
 */
package org.evrivel.experiment;

import java.util.SortedMap;

/** Declared candidate-to-executor binding. */
public record CandidateExecutorBinding(
    CandidateId candidateId,
    ExecutionCapability.ExecutorDescriptor executor,
    String implementationKey,
    SortedMap<String, String> physicalVector) {

  public CandidateExecutorBinding(
      CandidateId candidateId,
      ExecutionCapability.ExecutorDescriptor executor,
      String implementationKey,
      SortedMap<String, String> physicalVector) {
    if (candidateId == null || executor == null) {
      throw new IllegalArgumentException("candidate and executor are required");
    }
    this.candidateId = candidateId;
    this.executor = executor;
    // The key must pass requireText, and the map that requireText returns is what the record
    // stores instead of the caller's map.
    this.implementationKey = ContractValues.requireText(
        implementationKey, "implementationKey");
    this.physicalVector =
        ContractValues.immutableSorted(physicalVector, "physicalVector");
  }

  public static CandidateExecutorBinding fromCatalog(
      CandidateCatalogEntry entry, String implementationKey) {
    // Catalog entries whose capability has no executor are rejected, so only executable entries
    // can be bound.
    if (entry == null || entry.capability().executor() == null) {
      throw new IllegalArgumentException("executable catalog entry is required");
    }
    // The candidate id, executor and physical vector come from the entry, and only the
    // implementation key is supplied by the caller.
    return new CandidateExecutorBinding(entry.candidateId(),
        entry.capability().executor(), implementationKey, entry.physicalVector());
  }
}
