/*
 * Holds a registration's binding facts together with a sha256 digest over them. The compact
 * constructor validates each field and recomputes the digest, so no instance can exist whose
 * bindingIdentity disagrees with its other fields. from derives a record from a schema-2
 * registration by computing the digest with the same identity function. As a result, the
 * constructor's digest check passes whenever the fields themselves are valid.
 */
package org.evrivel.experiment;

/** Closed v2 binding fact embedded in the registry as its single owner. */
public record RegistrationV2BindingRecord(
    int bindingSchemaVersion,
    String registrationIdentity,
    String canonicalRuntimeContext,
    String runtimeSide,
    String adapterSourceIdentity,
    String bindingIdentity) {

  /**
   * The version is also hashed into every identity, so changing it changes every digest.
   */
  public static final int SCHEMA_VERSION = 1;

  public RegistrationV2BindingRecord {
    if (bindingSchemaVersion != SCHEMA_VERSION) throw new IllegalArgumentException("binding schema required");
    registrationIdentity = ContractValues.requireText(registrationIdentity, "registration identity");
    canonicalRuntimeContext =
        ContractValues.requireText(canonicalRuntimeContext, "runtime context");
    runtimeSide = ContractValues.requireText(runtimeSide, "runtime side");
    adapterSourceIdentity =
        ContractValues.requireText(adapterSourceIdentity, "adapter source identity");
    // Enum.valueOf throws IllegalArgumentException for a name outside the enum, and the UNKNOWN
    // member is rejected explicitly, so only named sides are accepted.
    if (CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(runtimeSide)
        == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN) {
      throw new IllegalArgumentException("known runtime side required");
    }
    // The digest is computed from the values returned by requireText, not from the raw arguments.
    // A null bindingIdentity fails this comparison.
    if (!identity(
            registrationIdentity,
            canonicalRuntimeContext,
            runtimeSide,
            adapterSourceIdentity)
        .equals(bindingIdentity)) {
      throw new IllegalArgumentException("binding identity mismatch");
    }
  }

  public static RegistrationV2BindingRecord from(GeneratedCandidateRegistration registration) {
    if (registration == null || registration.schemaVersion() != 2) {
      throw new IllegalArgumentException("v2 registration required");
    }
    String identity =
        identity(
            registration.registrationIdentity(),
            registration.canonicalRuntimeContext(),
            registration.runtimeSide(),
            registration.adapterSourceIdentity());
    return new RegistrationV2BindingRecord(
        SCHEMA_VERSION,
        registration.registrationIdentity(),
        registration.canonicalRuntimeContext(),
        registration.runtimeSide(),
        registration.adapterSourceIdentity(),
        identity);
  }

  /**
   * Each field is appended under its own label in a fixed order after the schema, so swapping two
   * arguments produces a different digest.
   */
  private static String identity(String owner, String context, String side, String source) {
    StringBuilder out = new StringBuilder(256);
    ContractValues.appendCanonical(
        out,
        "schema",
        Integer.toString(SCHEMA_VERSION));
    ContractValues.appendCanonical(out, "registration", owner);
    ContractValues.appendCanonical(out, "context", context);
    ContractValues.appendCanonical(out, "side", side);
    ContractValues.appendCanonical(out, "adapterSource", source);
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
