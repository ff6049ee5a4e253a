/*
 * Fingerprints one v2 candidate execution by combining an experiment id with the fields of a
 * schema-2 registration into a sha256 identity. capture computes that identity and builds the
 * record. The constructor recomputes it from the components and rejects any record whose stored
 * identity differs. matches recaptures from a registration and compares the whole record.
 */
package org.evrivel.experiment;

import java.util.Objects;

/** Immutable provenance that must be preserved across one v2 candidate execution boundary. */
public record GeneratedExecutionV2Provenance(
    int schemaVersion,
    String experimentId,
    String registrationIdentity,
    String candidateId,
    String strategySpecIdentity,
    String canonicalRuntimeContext,
    String runtimeSide,
    String adapterSourceIdentity,
    String identity) {
  /**
   * The schema of this provenance record, separate from the registration schema 2 that capture and
   * matches require.
   */
  public static final int SCHEMA_VERSION = 1;

  /**
   * Every text component goes through ContractValues.requireText and is replaced by its result.
   * The identity is then checked against a fresh hash, so no instance can exist with an identity
   * that disagrees with its fields.
   */
  public GeneratedExecutionV2Provenance {
    if (schemaVersion != SCHEMA_VERSION)
      throw new IllegalArgumentException("unsupported schema");
    experimentId = ContractValues.requireText(experimentId, "experimentId");
    registrationIdentity =
        ContractValues.requireText(registrationIdentity, "registrationIdentity");
    candidateId = ContractValues.requireText(candidateId, "candidateId");
    strategySpecIdentity =
        ContractValues.requireText(strategySpecIdentity, "strategySpecIdentity");
    canonicalRuntimeContext =
        ContractValues.requireText(canonicalRuntimeContext, "canonicalRuntimeContext");
    runtimeSide = ContractValues.requireText(runtimeSide, "runtimeSide");
    adapterSourceIdentity =
        ContractValues.requireText(adapterSourceIdentity, "adapterSourceIdentity");
    String expected =
        canonical(
            schemaVersion,
            experimentId,
            registrationIdentity,
            candidateId,
            strategySpecIdentity,
            canonicalRuntimeContext,
            runtimeSide,
            adapterSourceIdentity);
    // A null identity also fails here, because equals on a non-null string returns false.
    if (!expected.equals(identity))
      throw new IllegalArgumentException("execution provenance identity mismatch");
  }

  /**
   * Only the registration is null-checked here. An invalid experimentId or blank registration
   * field surfaces as an exception from the constructor.
   */
  public static GeneratedExecutionV2Provenance capture(
      String experimentId, GeneratedCandidateRegistration registration) {
    Objects.requireNonNull(registration, "registration");
    if (registration.schemaVersion() != 2) throw new IllegalArgumentException("v2 registration required");
    String candidate = registration.candidate().candidateId().value();
    String strategy = registration.strategySpec().identity().value();
    String id =
        canonical(
            SCHEMA_VERSION,
            experimentId,
            registration.registrationIdentity(),
            candidate,
            strategy,
            registration.canonicalRuntimeContext(),
            registration.runtimeSide(),
            registration.adapterSourceIdentity());
    return new GeneratedExecutionV2Provenance(
        SCHEMA_VERSION,
        experimentId,
        registration.registrationIdentity(),
        candidate,
        strategy,
        registration.canonicalRuntimeContext(),
        registration.runtimeSide(),
        registration.adapterSourceIdentity(),
        id);
  }

  /**
   * Null or non-v2 registrations give false. Any RuntimeException from capture, such as a blank
   * field, also becomes false rather than propagating. Equality is record equality over all nine
   * components, including identity.
   */
  public boolean matches(GeneratedCandidateRegistration registration) {
    if (registration == null || registration.schemaVersion() != 2) return false;
    try {
      return equals(capture(experimentId, registration));
    } catch (RuntimeException invalid) {
      return false;
    }
  }

  /**
   * Field order and labels are fixed. Changing either changes every identity, and any record whose
   * identity was computed the old way would then fail the constructor check.
   */
  private static String canonical(
      int schema,
      String experimentId,
      String registration,
      String candidate,
      String strategy,
      String context,
      String side,
      String source) {
    // 512 is only an initial capacity hint; the builder grows if needed.
    StringBuilder value = new StringBuilder(512);
    ContractValues.appendCanonical(value, "schema", Integer.toString(schema));
    ContractValues.appendCanonical(value, "experimentId", experimentId);
    ContractValues.appendCanonical(value, "registrationIdentity", registration);
    ContractValues.appendCanonical(value, "candidateId", candidate);
    ContractValues.appendCanonical(value, "strategySpecIdentity", strategy);
    ContractValues.appendCanonical(value, "canonicalRuntimeContext", context);
    ContractValues.appendCanonical(value, "runtimeSide", side);
    ContractValues.appendCanonical(value, "adapterSourceIdentity", source);
    return "sha256:" + ContractValues.sha256(value.toString());
  }
}
