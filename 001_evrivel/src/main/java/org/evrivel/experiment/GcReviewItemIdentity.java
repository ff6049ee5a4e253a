/*
 * Builds and checks the canonical identity of one retained item reviewed for GC, covering its
 * parent, classification, artifact, category, ownership, authority flag, reconstruction recipe and
 * inputs, dependencies and policy version. create normalizes the dependency list and the null
 * reconstruction fields, renders all ten values into a versioned canonical string and hashes it.
 * The compact constructor repeats that normalization, passes the text fields through
 * ContractValues.requireText, and throws unless the stored form and hash match what it recomputes.
 */
package org.evrivel.experiment;

import java.util.List;

/** Canonical identity for one GC-reviewed retained item. */
public record GcReviewItemIdentity(
    CandidateId parent,
    String classificationIdentity,
    String artifactIdentity,
    RetentionClassification.Class category,
    String ownership,
    boolean authoritative,
    String reconstructionRecipeIdentity,
    String reconstructionInputsIdentity,
    List<String> dependencies,
    String policyVersion,
    String canonicalForm,
    String identity) {
  public GcReviewItemIdentity {
    if (parent == null || category == null) throw new IllegalArgumentException("parent/category required");
    classificationIdentity = ContractValues.requireText(classificationIdentity, "classification identity");
    artifactIdentity = ContractValues.requireText(artifactIdentity, "artifact identity");
    ownership = ContractValues.requireText(ownership, "ownership");
    // Null recipe and input identities become empty text here and in create alike, so both sides
    // hash the same value.
    reconstructionRecipeIdentity = reconstructionRecipeIdentity == null ? "" : reconstructionRecipeIdentity;
    reconstructionInputsIdentity = reconstructionInputsIdentity == null ? "" : reconstructionInputsIdentity;
    policyVersion = ContractValues.requireText(policyVersion, "policy version");
    // Dependencies are trimmed, blank entries dropped, duplicates removed and the rest sorted, so
    // [" b", "a", "b", ""] becomes [a, b] and input order never changes the identity.
    dependencies = dependencies == null ? List.of() : dependencies.stream().map(String::trim)
        .filter(s -> !s.isEmpty()).distinct().sorted().toList();
    String c = canonical(parent, classificationIdentity, artifactIdentity, category, ownership,
        authoritative, reconstructionRecipeIdentity, reconstructionInputsIdentity, dependencies, policyVersion);
    if (!c.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(c)).equals(identity))
      throw new IllegalArgumentException("GC item identity mismatch");
  }

  public static GcReviewItemIdentity create(
      CandidateId parent,
      String classificationIdentity,
      String artifactIdentity,
      RetentionClassification.Class category,
      String ownership,
      boolean authoritative,
      String reconstructionRecipeIdentity,
      String reconstructionInputsIdentity,
      List<String> dependencies,
      String policyVersion) {
    var sorted = dependencies == null ? List.<String>of() : dependencies.stream().map(String::trim)
        .filter(s -> !s.isEmpty()).distinct().sorted().toList();
    String c = canonical(parent, classificationIdentity, artifactIdentity, category, ownership, authoritative,
        reconstructionRecipeIdentity == null ? "" : reconstructionRecipeIdentity,
        reconstructionInputsIdentity == null ? "" : reconstructionInputsIdentity, sorted, policyVersion);
    return new GcReviewItemIdentity(parent, classificationIdentity, artifactIdentity, category, ownership,
        authoritative, reconstructionRecipeIdentity, reconstructionInputsIdentity, sorted, policyVersion, c,
        "sha256:" + ContractValues.sha256(c));
  }

  private static String canonical(Object... values) {
    StringBuilder b = new StringBuilder("gc-review-item-v1|");
    // The list enters as its toString form, for example [a, b], and parent and category enter as
    // their string forms.
    for (int i = 0; i < values.length; i++) ContractValues.appendCanonical(b, "v" + i, String.valueOf(values[i]));
    return b.toString();
  }
}
