/*
 * Stores a validated knowledge envelope under a temporary state root and reads it back through new
 * source instances, so the check passes only if the data survives on disk. Storing the same
 * envelope again must report ALREADY_STORED. Inspecting the candidate must return exactly one
 * record, keyed by the envelope's identity and equal to the original envelope. The helper computes
 * the envelope's identity hash from the same canonical fields the constructor checks.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DurableImportedKnowledgeSourceTest {
  @TempDir Path aoStateRoot;

  @Test
  void storedEnvelopeIsInspectedBackThroughTheCodec() {
    SharedKnowledgeBoundary.KnowledgeEnvelope envelope = envelope();
    // The validator result is built directly with status IMPORT_ELIGIBLE_AS_HINT, so the test
    // exercises storage without running the validator.
    CanonicalSharedKnowledgeImportValidator.Result validated =
        new CanonicalSharedKnowledgeImportValidator.Result(
            CanonicalSharedKnowledgeImportValidator.Status.IMPORT_ELIGIBLE_AS_HINT,
            envelope, null, null, "validated");
    DurableImportedKnowledgeSource source = DurableImportedKnowledgeSource.fromAoStateRoot(aoStateRoot);

    assertEquals(DurableImportedKnowledgeSource.Status.STORED, source.store(validated).status());
    // A new instance on the same root sees the earlier write, which makes the repeated store a
    // duplicate.
    assertEquals(DurableImportedKnowledgeSource.Status.ALREADY_STORED,
        DurableImportedKnowledgeSource.fromAoStateRoot(aoStateRoot).store(validated).status());
    DurableImportedKnowledgeSource.Inspection inspection = DurableImportedKnowledgeSource
        .fromAoStateRoot(aoStateRoot)
        .inspectCandidate(envelope.candidateDescriptor().candidateId().value());

    assertEquals(DurableImportedKnowledgeSource.InspectionStatus.READY, inspection.status());
    // Equality with the original envelope means every field the codec stores comes back unchanged.
    assertEquals(List.of(new DurableImportedKnowledgeSource.ImportedKnowledgeRecord(
        envelope.knowledgeIdentity(), envelope)), inspection.records());
  }

  private static SharedKnowledgeBoundary.KnowledgeEnvelope envelope() {
    CandidateDescriptor descriptor = CandidateDescriptor.capture(
        new CandidateSpec("FBB_PACK", "pilot-v1", "fixed", null, null, Map.of("cap", "69")));
    CandidateKnowledgeSnapshot.ExactContextKnowledge exact =
        new CandidateKnowledgeSnapshot.ExactContextKnowledge("context", "target-identity",
            "target", "environment", null, null, CandidateKnowledgeSnapshot.ContextRichness.HASH_ONLY,
            CandidateKnowledgeSnapshot.EffectRichness.AXES_ONLY,
            new CandidateKnowledgeSnapshot.EvidenceSupport(1, 1, 1, 1, 0, 0, 0, 1, 1, 1),
            new CandidateKnowledgeSnapshot.AxisDistributions(null, null, null, null, null),
            new CandidateKnowledgeSnapshot.EvidenceHazards(0, 0, 0, 0, null),
            new CandidateKnowledgeSnapshot.DirectionSummary(1, 0, 1, 0, 0, 0.0, false, false),
            Map.of());
    String source = "sha256:" + ContractValues.sha256("source");
    // A TreeMap keeps provenance keys sorted, so forEach below appends them in a fixed order.
    TreeMap<String, String> provenance = new TreeMap<>(Map.of("exchangePolicy", "test"));
    // The envelope constructor accepts only the identity the boundary derives from these fields.
    StringBuilder canonical = new StringBuilder();
    // Fields are appended in this order: schema, source instance, each provenance entry,
    // descriptor, exact context; a different order or value gives a different hash.
    ContractValues.appendCanonical(canonical, "schema", Integer.toString(SharedKnowledgeBoundary.SCHEMA_VERSION));
    ContractValues.appendCanonical(canonical, "sourceInstance", source);
    provenance.forEach((key, value) -> ContractValues.appendCanonical(canonical, "provenance." + key, value));
    ContractValues.appendCanonical(canonical, "candidateDescriptor", descriptor.toString());
    // The descriptor and the exact context enter through their toString forms, so those forms are
    // part of the identity.
    ContractValues.appendCanonical(canonical, "exactContext", exact.toString());
    return new SharedKnowledgeBoundary.KnowledgeEnvelope(SharedKnowledgeBoundary.SCHEMA_VERSION,
        "sha256:" + ContractValues.sha256(canonical.toString()), source, provenance, descriptor,
        exact, List.of());
  }
}
