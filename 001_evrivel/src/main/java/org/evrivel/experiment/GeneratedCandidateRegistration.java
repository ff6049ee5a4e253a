/*
 * Immutable record of one generated registration whose compact constructor fills in missing
 * provenance, checks it against the schema version and recomputes registrationIdentity, rejecting
 * any record whose supplied identity differs. create builds schema 1 records with provenance
 * forced to ABSENT and UNKNOWN; createV2 builds schema 2 records with required runtime context,
 * side and adapter source. previewIdentity hashes a preview's fields into the preview identity
 * that the registration service passes in. The identity hash covers candidate, spec, preview,
 * hypothesis and transformation only, not provenance.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

/** Immutable durable generator output. */
public record GeneratedCandidateRegistration(
    int schemaVersion,
    CandidateSpec candidate,
    StrategySpec strategySpec,
    String previewIdentity,
    String hypothesisIdentity,
    String transformationIdentity,
    String registrationIdentity,
    String canonicalRuntimeContext,
    String runtimeSide,
    String adapterSourceIdentity) {
  /**
   * Current schema; the registration service compares against it to decide whether a binding
   * record must also be persisted.
   */
  public static final int SCHEMA_VERSION = 2;
  public static final String ABSENT = "ABSENT";

  /**
   * Fills provenance with ABSENT and UNKNOWN; with schemaVersion 2 this fails in the compact
   * constructor because the side UNKNOWN is rejected, so in practice it serves schema 1 only.
   */
  public GeneratedCandidateRegistration(
      int schemaVersion,
      CandidateSpec candidate,
      StrategySpec strategySpec,
      String previewIdentity,
      String hypothesisIdentity,
      String transformationIdentity,
      String registrationIdentity) {
    this(
        schemaVersion,
        candidate,
        strategySpec,
        previewIdentity,
        hypothesisIdentity,
        transformationIdentity,
        registrationIdentity,
        ABSENT,
        "UNKNOWN",
        ABSENT);
  }

  public GeneratedCandidateRegistration {
    // Only versions 1 and 2 are accepted; anything else, or a missing candidate or spec, throws.
    if ((schemaVersion != 1 && schemaVersion != 2) || candidate == null || strategySpec == null) {
      throw new IllegalArgumentException("complete generated registration required");
    }
    // Nulls become ABSENT or UNKNOWN first so the isBlank and valueOf checks below never see null.
    canonicalRuntimeContext =
        canonicalRuntimeContext == null ? ABSENT : canonicalRuntimeContext;
    runtimeSide = runtimeSide == null ? "UNKNOWN" : runtimeSide;
    adapterSourceIdentity =
        adapterSourceIdentity == null ? ABSENT : adapterSourceIdentity;
    // Schema 1 discards any supplied provenance. For schema 2 the side must name an enum constant
    // other than UNKNOWN, since valueOf throws IllegalArgumentException for any other string.
    if (schemaVersion == 1) {
      canonicalRuntimeContext = ABSENT;
      runtimeSide = "UNKNOWN";
      adapterSourceIdentity = ABSENT;
    } else if (canonicalRuntimeContext.isBlank()
        || adapterSourceIdentity.isBlank()
        || CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(runtimeSide)
            == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN) {
      throw new IllegalArgumentException("valid v2 runtime provenance required");
    }
    previewIdentity = ContractValues.requireText(previewIdentity, "previewIdentity");
    hypothesisIdentity = ContractValues.requireText(hypothesisIdentity, "hypothesisIdentity");
    transformationIdentity = ContractValues.requireText(transformationIdentity, "transformationIdentity");
    // Recomputed from the content fields and compared to the supplied value, so a record can only
    // exist with the identity its content hashes to.
    String expected =
        identity(candidate, strategySpec, previewIdentity, hypothesisIdentity, transformationIdentity);
    if (!expected.equals(registrationIdentity)) {
      throw new IllegalArgumentException("registration identity mismatch");
    }
  }

  /**
   * Schema 1 record whose identity is computed from the same inputs the constructor will recheck.
   */
  public static GeneratedCandidateRegistration create(
      CandidateSpec candidate, StrategySpec spec, String previewIdentity,
      String hypothesisIdentity, String transformationIdentity) {
    return new GeneratedCandidateRegistration(
        1,
        candidate,
        spec,
        previewIdentity,
        hypothesisIdentity,
        transformationIdentity,
        identity(candidate, spec, previewIdentity, hypothesisIdentity, transformationIdentity));
  }

  /**
   * Schema 2 record; a null side throws NullPointerException, and the side is stored by its enum
   * name.
   */
  public static GeneratedCandidateRegistration createV2(
      CandidateSpec candidate,
      StrategySpec spec,
      String previewIdentity,
      String hypothesisIdentity,
      String transformationIdentity,
      String context,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
      String sourceIdentity) {
    return new GeneratedCandidateRegistration(
        SCHEMA_VERSION,
        candidate,
        spec,
        previewIdentity,
        hypothesisIdentity,
        transformationIdentity,
        identity(
            candidate,
            spec,
            previewIdentity,
            hypothesisIdentity,
            transformationIdentity),
        ContractValues.requireText(context, "runtime context"),
        Objects.requireNonNull(side).name(),
        ContractValues.requireText(sourceIdentity, "adapter source identity"));
  }

  /** Sorted, unmodifiable copy of the parent spec identities. */
  public SortedSet<String> parents() {
    // The TreeSet sorts the parent identities and drops duplicates, so callers get a stable order
    // whatever order the lineage holds.
    return Collections.unmodifiableSortedSet(
        new TreeSet<>(strategySpec.lineage().parentSpecIdentities()));
  }

  /**
   * Constant false: a registration never carries authority.
   */
  public boolean authorityGranted() {
    return false;
  }

  /**
   * Constant false: a registration never inherits evidence.
   */
  public boolean evidenceInherited() {
    return false;
  }

  /**
   * Parents are appended in the preview's iteration order, so the same parents in another order
   * give a different hash; booleans and enums enter as their string names.
   */
  public static String previewIdentity(GeneratedCandidatePreview preview) {
    StringBuilder out = new StringBuilder(512);
    ContractValues.appendCanonical(out, "candidateId", preview.candidateId());
    ContractValues.appendCanonical(out, "spec", preview.strategySpecIdentity());
    preview.parentStrategyIdentities().forEach(v -> ContractValues.appendCanonical(out, "parent", v));
    ContractValues.appendCanonical(out, "hypothesis", preview.hypothesisIdentity());
    ContractValues.appendCanonical(out, "transformation", preview.transformationIdentity());
    ContractValues.appendCanonical(out, "binding", preview.bindingState().name());
    ContractValues.appendCanonical(out, "valid", Boolean.toString(preview.validatorValid()));
    ContractValues.appendCanonical(out, "safety", preview.safetySummary());
    ContractValues.appendCanonical(out, "rollback", preview.rollbackSummary());
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  private static String identity(
      CandidateSpec candidate,
      StrategySpec spec,
      String preview,
      String hypothesis,
      String transformation) {
    StringBuilder out = new StringBuilder(1024);
    // The schema label is fixed at 1 for both versions, so a schema 1 and a schema 2 record built
    // from the same content share one registrationIdentity.
    ContractValues.appendCanonical(out, "schema", "1");
    ContractValues.appendCanonical(out, "candidateId", candidate.candidateId().value());
    ContractValues.appendCanonical(out, "candidate", candidate.canonicalForm());
    ContractValues.appendCanonical(out, "specId", spec.identity().value());
    ContractValues.appendCanonical(out, "spec", spec.canonicalForm());
    ContractValues.appendCanonical(out, "preview", preview);
    ContractValues.appendCanonical(out, "hypothesis", hypothesis);
    ContractValues.appendCanonical(out, "transformation", transformation);
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
