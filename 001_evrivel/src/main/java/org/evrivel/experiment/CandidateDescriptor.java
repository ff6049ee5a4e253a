/*
 * Records the identity of an executable candidate together with an ownership domain and a hash
 * over both. The canonical constructor rebuilds a CandidateSpec from the stored fields and rejects
 * the record unless the rebuilt canonical form and id match, and unless the supplied
 * descriptorHash equals one recomputed from every field. capture builds a descriptor from a spec
 * with an empty ownership domain, using the same private hash, so it always passes those checks.
 */
package org.evrivel.experiment;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/** Immutable, reconstructed executable identity with an ownership boundary. */
public record CandidateDescriptor(
    int schemaVersion,
    CandidateId candidateId,
    String candidateCanonicalForm,
    String candidateCanonicalHash,
    String implementationVersion,
    String actionId,
    String magnitude,
    String variantReference,
    String planReference,
    SortedMap<String, String> parameters,
    String ownershipDomain,
    String descriptorHash) {
  public static final int SCHEMA_VERSION = 1;

  /**
   * Any schema other than 1 is rejected, including descriptors written under a different schema.
   */
  public CandidateDescriptor {
    if (schemaVersion != SCHEMA_VERSION) {
      throw new IllegalArgumentException("unsupported candidate descriptor schema");
    }
    if (candidateId == null) {
      throw new IllegalArgumentException("candidateId is required");
    }
    candidateCanonicalForm =
        ContractValues.requireText(candidateCanonicalForm, "candidateCanonicalForm");
    candidateCanonicalHash =
        ContractValues.requireText(candidateCanonicalHash, "candidateCanonicalHash");
    implementationVersion =
        ContractValues.requireText(implementationVersion, "implementationVersion");
    actionId = ContractValues.requireText(actionId, "actionId");
    magnitude = ContractValues.requireText(magnitude, "magnitude");
    // Null references become empty strings here, and the reconstruction below turns empty strings
    // back into absent references.
    variantReference = variantReference == null ? "" : variantReference;
    planReference = planReference == null ? "" : planReference;
    parameters = ContractValues.immutableSorted(parameters, "parameters");
    ownershipDomain = ownershipDomain == null ? "" : ownershipDomain;

    // Rebuilding the spec proves the stored parts produce the stored canonical form and id; the
    // canonical hash must also equal the id's value.
    CandidateSpec reconstructed =
        new CandidateSpec(
            actionId,
            implementationVersion,
            magnitude,
            variantReference.isEmpty() ? null : new VariantReference(variantReference),
            planReference.isEmpty() ? null : new PlanReference(planReference),
            parameters);
    if (!reconstructed.canonicalForm().equals(candidateCanonicalForm)
        || !reconstructed.candidateId().equals(candidateId)
        || !candidateCanonicalHash.equals(candidateId.value())) {
      throw new IllegalArgumentException("candidate descriptor identity mismatch");
    }
    // The ownership domain is not part of the rebuilt spec, so this recomputed hash is the only
    // check that binds it.
    String expected =
        hash(
            schemaVersion,
            candidateId,
            candidateCanonicalForm,
            candidateCanonicalHash,
            implementationVersion,
            actionId,
            magnitude,
            variantReference,
            planReference,
            parameters,
            ownershipDomain);
    if (!expected.equals(descriptorHash)) {
      throw new IllegalArgumentException("candidate descriptor hash mismatch");
    }
  }

  /**
   * Takes every identity field from the spec, uses empty strings for absent references and
   * ownership, and hashes before constructing so the constructor's checks hold.
   */
  public static CandidateDescriptor capture(CandidateSpec candidate) {
    if (candidate == null) {
      throw new IllegalArgumentException("candidate is required");
    }
    String variant =
        candidate.variantReference().map(VariantReference::value).orElse("");
    String plan = candidate.planReference().map(PlanReference::value).orElse("");
    String hash =
        hash(
            SCHEMA_VERSION,
            candidate.candidateId(),
            candidate.canonicalForm(),
            candidate.candidateId().value(),
            candidate.implementationVersion(),
            candidate.actionId(),
            candidate.magnitude(),
            variant,
            plan,
            candidate.parameters(),
            "");
    return new CandidateDescriptor(
        SCHEMA_VERSION,
        candidate.candidateId(),
        candidate.canonicalForm(),
        candidate.candidateId().value(),
        candidate.implementationVersion(),
        candidate.actionId(),
        candidate.magnitude(),
        variant,
        plan,
        candidate.parameters(),
        "",
        hash);
  }

  /**
   * Field order is fixed; parameters are copied into a TreeMap so their order does not depend on
   * the incoming map, and each is keyed "parameter." plus its name.
   */
  private static String hash(
      int schemaVersion,
      CandidateId candidateId,
      String canonicalForm,
      String canonicalHash,
      String implementationVersion,
      String actionId,
      String magnitude,
      String variantReference,
      String planReference,
      Map<String, String> parameters,
      String ownershipDomain) {
    StringBuilder out = new StringBuilder(384);
    ContractValues.appendCanonical(out, "schemaVersion",
        Integer.toString(schemaVersion));
    ContractValues.appendCanonical(out, "candidateId", candidateId.value());
    ContractValues.appendCanonical(out, "candidateCanonicalForm", canonicalForm);
    ContractValues.appendCanonical(out, "candidateCanonicalHash", canonicalHash);
    ContractValues.appendCanonical(out, "implementationVersion", implementationVersion);
    ContractValues.appendCanonical(out, "actionId", actionId);
    ContractValues.appendCanonical(out, "magnitude", magnitude);
    ContractValues.appendCanonical(out, "variantReference", variantReference);
    ContractValues.appendCanonical(out, "planReference", planReference);
    for (Map.Entry<String, String> entry :
        new TreeMap<>(parameters).entrySet()) {
      ContractValues.appendCanonical(
          out, "parameter." + entry.getKey(), entry.getValue());
    }
    ContractValues.appendCanonical(out, "ownershipDomain", ownershipDomain);
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
