/*
 * Holds the facts gathered after a GC run and seals them with a canonical text and a `sha256:`
 * identity derived from every other component. `capture` computes both and then constructs the
 * record; the compact constructor recomputes them and rejects any mismatch. Values built directly
 * with a stale canonical form or identity therefore fail construction. Both paths call `canonical`
 * with the same 38 values in the same order, reducing the journal to `journalIdentity` and the
 * trusted scope to its own identity.
 */
package org.evrivel.experiment;

/** Post-GC knowledge integrity facts, checked against their canonical form and identity. */
public record PostGcKnowledgeIntegrityFacts(
    String gcRequestIdentity,
    String gcReviewIdentity,
    String classificationIdentity,
    String deletedArtifactIdentity,
    RetentionClassification.Class category,
    GcCommitJournal.Inspection journal,
    CandidateId parent,
    CandidateId child,
    CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
    CandidateLifecycleSnapshot.CandidateDisposition childDisposition,
    TrustedAuthorityScope trustedScope,
    String quarantineProvenance,
    String trustProvenance,
    String supersessionProvenance,
    String lineageIdentity,
    String parentCausalEvidenceIdentity,
    String childTrustedEvidenceIdentity,
    String lifecycleSnapshotIdentity,
    String registryIdentity,
    String parentSpecFingerprint,
    String childSpecFingerprint,
    String reconstructionInputsIdentity,
    boolean reconstructionInputAvailable,
    boolean reconstructionPerformed,
    String reconstructedSemanticIdentity,
    boolean deletedArtifactAbsent,
    boolean parentExact,
    boolean childExact,
    boolean trustedScopeIntact,
    boolean quarantineIntact,
    boolean trustIntact,
    boolean supersessionIntact,
    boolean lineageIntact,
    boolean causalEvidenceIntact,
    boolean trustedEvidenceIntact,
    boolean lifecycleIntact,
    boolean registrySpecsIntact,
    boolean unrelatedArtifactsIntact,
    String canonicalForm,
    String identity) {
  /**
   * Rejects null object components before hashing; `journalIdentity` and `trustedScope.identity()`
   * dereference them, and the enum/id values feed the canonical text. String components may be
   * null and are canonicalized as "null".
   */
  public PostGcKnowledgeIntegrityFacts {
    if (category == null
        || journal == null
        || parent == null
        || child == null
        || parentDisposition == null
        || childDisposition == null
        || trustedScope == null) {
      throw new IllegalArgumentException("complete post-GC facts required");
    }
    // Recomputed from the components rather than trusted from the arguments, so the stored
    // `canonicalForm` is only accepted if it reproduces exactly.
    var canonical =
        canonical(
            gcRequestIdentity,
            gcReviewIdentity,
            classificationIdentity,
            deletedArtifactIdentity,
            category,
            journalIdentity(journal),
            parent,
            child,
            parentDisposition,
            childDisposition,
            trustedScope.identity(),
            quarantineProvenance,
            trustProvenance,
            supersessionProvenance,
            lineageIdentity,
            parentCausalEvidenceIdentity,
            childTrustedEvidenceIdentity,
            lifecycleSnapshotIdentity,
            registryIdentity,
            parentSpecFingerprint,
            childSpecFingerprint,
            reconstructionInputsIdentity,
            reconstructionInputAvailable,
            reconstructionPerformed,
            reconstructedSemanticIdentity,
            deletedArtifactAbsent,
            parentExact,
            childExact,
            trustedScopeIntact,
            quarantineIntact,
            trustIntact,
            supersessionIntact,
            lineageIntact,
            causalEvidenceIntact,
            trustedEvidenceIntact,
            lifecycleIntact,
            registrySpecsIntact,
            unrelatedArtifactsIntact);
    // Both checks are needed: the text must match, and the identity must be the `sha256:` hash of
    // that text. Editing any single field without recomputing both makes construction fail.
    if (!canonical.equals(canonicalForm)
        || !("sha256:" + ContractValues.sha256(canonical)).equals(identity)) {
      throw new IllegalArgumentException("post-GC facts identity mismatch");
    }
  }

  /**
   * Computes the canonical form and identity, then hands them to the constructor, which validates
   * them again; the argument list given to `canonical` must stay identical to the constructor's,
   * or captured facts would be rejected.
   */
  public static PostGcKnowledgeIntegrityFacts capture(
      String gcRequestIdentity,
      String gcReviewIdentity,
      String classificationIdentity,
      String deletedArtifactIdentity,
      RetentionClassification.Class category,
      GcCommitJournal.Inspection journal,
      CandidateId parent,
      CandidateId child,
      CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
      CandidateLifecycleSnapshot.CandidateDisposition childDisposition,
      TrustedAuthorityScope trustedScope,
      String quarantineProvenance,
      String trustProvenance,
      String supersessionProvenance,
      String lineageIdentity,
      String parentCausalEvidenceIdentity,
      String childTrustedEvidenceIdentity,
      String lifecycleSnapshotIdentity,
      String registryIdentity,
      String parentSpecFingerprint,
      String childSpecFingerprint,
      String reconstructionInputsIdentity,
      boolean reconstructionInputAvailable,
      boolean reconstructionPerformed,
      String reconstructedSemanticIdentity,
      boolean deletedArtifactAbsent,
      boolean parentExact,
      boolean childExact,
      boolean trustedScopeIntact,
      boolean quarantineIntact,
      boolean trustIntact,
      boolean supersessionIntact,
      boolean lineageIntact,
      boolean causalEvidenceIntact,
      boolean trustedEvidenceIntact,
      boolean lifecycleIntact,
      boolean registrySpecsIntact,
      boolean unrelatedArtifactsIntact) {
    var canonical =
        canonical(
            gcRequestIdentity,
            gcReviewIdentity,
            classificationIdentity,
            deletedArtifactIdentity,
            category,
            journalIdentity(journal),
            parent,
            child,
            parentDisposition,
            childDisposition,
            trustedScope.identity(),
            quarantineProvenance,
            trustProvenance,
            supersessionProvenance,
            lineageIdentity,
            parentCausalEvidenceIdentity,
            childTrustedEvidenceIdentity,
            lifecycleSnapshotIdentity,
            registryIdentity,
            parentSpecFingerprint,
            childSpecFingerprint,
            reconstructionInputsIdentity,
            reconstructionInputAvailable,
            reconstructionPerformed,
            reconstructedSemanticIdentity,
            deletedArtifactAbsent,
            parentExact,
            childExact,
            trustedScopeIntact,
            quarantineIntact,
            trustIntact,
            supersessionIntact,
            lineageIntact,
            causalEvidenceIntact,
            trustedEvidenceIntact,
            lifecycleIntact,
            registrySpecsIntact,
            unrelatedArtifactsIntact);
    return new PostGcKnowledgeIntegrityFacts(
        gcRequestIdentity,
        gcReviewIdentity,
        classificationIdentity,
        deletedArtifactIdentity,
        category,
        journal,
        parent,
        child,
        parentDisposition,
        childDisposition,
        trustedScope,
        quarantineProvenance,
        trustProvenance,
        supersessionProvenance,
        lineageIdentity,
        parentCausalEvidenceIdentity,
        childTrustedEvidenceIdentity,
        lifecycleSnapshotIdentity,
        registryIdentity,
        parentSpecFingerprint,
        childSpecFingerprint,
        reconstructionInputsIdentity,
        reconstructionInputAvailable,
        reconstructionPerformed,
        reconstructedSemanticIdentity,
        deletedArtifactAbsent,
        parentExact,
        childExact,
        trustedScopeIntact,
        quarantineIntact,
        trustIntact,
        supersessionIntact,
        lineageIntact,
        causalEvidenceIntact,
        trustedEvidenceIntact,
        lifecycleIntact,
        registrySpecsIntact,
        unrelatedArtifactsIntact,
        canonical,
        "sha256:" + ContractValues.sha256(canonical));
  }

  /**
   * Hashes the journal's health, state, request, item and target joined by "|". The integrity
   * policy also uses this as its journal completion identity, so changing the field list or
   * separator changes identities there too.
   */
  public static String journalIdentity(GcCommitJournal.Inspection inspection) {
    return "sha256:" + ContractValues.sha256(
        inspection.health()
            + "|" + inspection.state()
            + "|" + inspection.request()
            + "|" + inspection.item()
            + "|" + inspection.target());
  }

  /**
   * Each value is keyed by its position (`v0`, `v1`, …) after a versioned prefix, so reordering
   * arguments changes the canonical text and identity even when the values are the same.
   */
  private static String canonical(Object... values) {
    var builder = new StringBuilder("post-gc-knowledge-integrity-facts-v1|");
    for (int i = 0; i < values.length; i++) {
      ContractValues.appendCanonical(builder, "v" + i, String.valueOf(values[i]));
    }
    return builder.toString();
  }
}
