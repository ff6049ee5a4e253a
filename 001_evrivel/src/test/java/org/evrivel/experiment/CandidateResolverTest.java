/*
 * Builds a catalog with one default entry and one entry whose capability is NOT_EXECUTABLE. It
 * then checks the four statuses the resolver returns, which depend on whether the id is in the
 * catalog and on the boolean argument. An id absent from the catalog resolves as EVENT_ONLY when
 * the flag is true and as UNKNOWN_CANDIDATE when it is false.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CandidateResolverTest {
  @Test
  void resolvesDescribedUnavailableEventOnlyAndUnknownCandidates() {
    CandidateCatalogEntry described =
        CandidateCatalog.modernDefaults().entries().values().iterator().next();
    CandidateSpec spec =
        new CandidateSpec("FBB_PACK", "pilot-v1", "fixed", null, null, Map.of("cap", "70"));
    // The entry reuses the spec's own id and canonical form, so only its capability makes it
    // unresolvable.
    CandidateCatalogEntry unavailable = new CandidateCatalogEntry(spec.candidateId(),
        spec.canonicalForm(), "NETWORK_BUFFER_PACK", notExecutable(), false, Map.of(),
        new CandidateCatalogEntry.TargetCompatibility(
            new ExperimentTargetKey("target"), new ExperimentGroupKey("group"), null));
    CandidateResolver resolver = new CandidateResolver(new CandidateCatalog(List.of(described, unavailable)));
    CandidateId absent = new CandidateId("sha256:absent");

    CandidateResolution resolved = resolver.resolve(described.candidateId(), false);
    assertEquals(CandidateResolution.Status.RESOLVED, resolved.status());
    assertEquals(described.capability(), resolved.capability());
    // A catalog entry that cannot execute gives IMPLEMENTATION_UNAVAILABLE even with the flag set.
    assertEquals(CandidateResolution.Status.IMPLEMENTATION_UNAVAILABLE,
        resolver.resolve(spec.candidateId(), true).status());
    CandidateResolution eventOnly = resolver.resolve(absent, true);
    assertEquals(CandidateResolution.Status.EVENT_ONLY, eventOnly.status());
    assertEquals(ExecutionCapability.ReasonCode.EVENT_ONLY, eventOnly.capability().reason());
    CandidateResolution unknown = resolver.resolve(absent, false);
    assertEquals(CandidateResolution.Status.UNKNOWN_CANDIDATE, unknown.status());
    assertEquals(ExecutionCapability.Availability.NOT_EXECUTABLE, unknown.capability().availability());
    // A found id and an unfound id carry the same provenance, so provenance does not depend on the
    // entry that was matched.
    assertEquals(resolved.provenance(), unknown.provenance());
  }

  private static ExecutionCapability notExecutable() {
    return new ExecutionCapability(ExecutionCapability.Availability.NOT_EXECUTABLE,
        ExecutionCapability.LifecycleType.UNKNOWN, null,
        ExecutionCapability.RollbackCapability.UNKNOWN, null,
        ExecutionCapability.ReasonCode.IMPLEMENTATION_UNAVAILABLE);
  }
}
