/*
 * Result of resolving a candidate id: its status, its execution capability and the provenance
 * string of the catalog it was resolved against.
 */
package org.evrivel.experiment;

/**
 * Outcome of resolving one candidate id against the catalog. The capability is never null: an
 * unresolved candidate carries the capability-unknown NOT_EXECUTABLE shape.
 */
public record CandidateResolution(
    CandidateId candidateId, Status status, ExecutionCapability capability, String provenance) {
  public enum Status {
    RESOLVED,
    UNKNOWN_CANDIDATE,
    EVENT_ONLY,
    IMPLEMENTATION_UNAVAILABLE,
  }
}
