/*
 * Describes one proposed change to a parent strategy, such as a parameter value or a primitive
 * added, removed or reordered, together with the reason, hypothesis and context it came from.
 * create builds the canonical text and its SHA-256 identity, and the constructor rebuilds both
 * from the fields and rejects any record whose stored form or identity does not match. A record
 * can therefore only exist with a form and identity that agree with its contents.
 */
package org.evrivel.experiment;

public record MutationIntent(
    int schemaVersion,
    StrategySpec.Identity parentIdentity,
    Kind kind,
    String targetField,
    String proposedValue,
    String reasonIdentity,
    String hypothesisIdentity,
    String observedContextIdentity,
    int requestedGeneration,
    String canonicalForm,
    String identity) {
  /**
   * The constructor accepts only this value, so records written under another schema fail to load.
   */
  public static final int SCHEMA_VERSION = 1;

  public enum Kind {
    PARAMETER,
    CONTEXT_SPECIALIZATION,
    ADD_PRIMITIVE,
    REMOVE_PRIMITIVE,
    REORDER_PRIMITIVE
  }

  /**
   * Optional texts become empty strings before the check, which matches the canonical text where
   * null is also written as empty.
   */
  public MutationIntent {
    if (schemaVersion != SCHEMA_VERSION || parentIdentity == null || kind == null)
      throw new IllegalArgumentException("valid mutation schema, parent and kind are required");
    targetField = ContractValues.requireText(targetField, "targetField");
    proposedValue = proposedValue == null ? "" : proposedValue;
    reasonIdentity = ContractValues.requireText(reasonIdentity, "reasonIdentity");
    hypothesisIdentity = hypothesisIdentity == null ? "" : hypothesisIdentity;
    observedContextIdentity = observedContextIdentity == null ? "" : observedContextIdentity;
    // Generations 1 to 8 inclusive are accepted; 0 or 9 throw.
    if (requestedGeneration < 1 || requestedGeneration > 8)
      throw new IllegalArgumentException("requested generation out of bounds");
    var expected =
        canonical(
            schemaVersion,
            parentIdentity,
            kind,
            targetField,
            proposedValue,
            reasonIdentity,
            hypothesisIdentity,
            observedContextIdentity,
            requestedGeneration);
    // Any field edited without recomputing the canonical form, or a stored identity not derived
    // from it, makes construction fail.
    if (!expected.equals(canonicalForm)) throw new IllegalArgumentException("mutation canonical form mismatch");
    if (!("sha256:" + ContractValues.sha256(expected)).equals(identity))
      throw new IllegalArgumentException("mutation identity mismatch");
  }

  public static MutationIntent create(
      StrategySpec.Identity parentIdentity,
      Kind kind,
      String targetField,
      String proposedValue,
      String reasonIdentity,
      String hypothesisIdentity,
      String observedContextIdentity,
      int requestedGeneration) {
    // The canonical text is built from the raw arguments; the constructor then validates them and
    // confirms the derived form and identity.
    var canonical =
        canonical(
            SCHEMA_VERSION,
            parentIdentity,
            kind,
            targetField,
            proposedValue,
            reasonIdentity,
            hypothesisIdentity,
            observedContextIdentity,
            requestedGeneration);
    return new MutationIntent(
        SCHEMA_VERSION,
        parentIdentity,
        kind,
        targetField,
        proposedValue,
        reasonIdentity,
        hypothesisIdentity,
        observedContextIdentity,
        requestedGeneration,
        canonical,
        "sha256:" + ContractValues.sha256(canonical));
  }

  /**
   * Keys are written in a fixed order with nulls as empty text, so equal field values always give
   * equal text and hash.
   */
  private static String canonical(
      int schema,
      StrategySpec.Identity parent,
      Kind kind,
      String field,
      String value,
      String reason,
      String hypothesis,
      String context,
      int generation) {
    if (parent == null || kind == null) throw new IllegalArgumentException("parent and kind required");
    var out = new StringBuilder(512);
    ContractValues.appendCanonical(out, "schema", Integer.toString(schema));
    ContractValues.appendCanonical(out, "parent", parent.value());
    ContractValues.appendCanonical(out, "kind", kind.name());
    ContractValues.appendCanonical(out, "field", field == null ? "" : field);
    ContractValues.appendCanonical(out, "value", value == null ? "" : value);
    ContractValues.appendCanonical(out, "reason", reason == null ? "" : reason);
    ContractValues.appendCanonical(out, "hypothesis", hypothesis == null ? "" : hypothesis);
    ContractValues.appendCanonical(out, "context", context == null ? "" : context);
    ContractValues.appendCanonical(out, "generation", Integer.toString(generation));
    return out.toString();
  }
}
