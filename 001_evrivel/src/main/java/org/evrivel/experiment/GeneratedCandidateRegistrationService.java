/*
 * Checks a generated-strategy preview in three stages: general validity, then field-by-field
 * agreement with the spec, then agreement with the candidate, each mapped to its own rejection
 * reason. An accepted input becomes a schema 1 or schema 2 registration depending on whether
 * provenance was given, and is appended to the registry. Appended or idempotent schema 2 records
 * also need their binding record persisted before the result counts as accepted. Every rejection
 * returns a null registration.
 */
package org.evrivel.experiment;

/** Validates generated-strategy previews and appends their registrations to the registry. */
public final class GeneratedCandidateRegistrationService {
  public enum Reason {
    REGISTERED,
    IDEMPOTENT,
    INVALID,
    PREVIEW_MISMATCH,
    SPEC_MISMATCH,
    CANDIDATE_MISMATCH,
    REGISTRY_DEGRADED,
    CONFLICT
  }

  public record Result(
      boolean accepted, Reason reason, GeneratedCandidateRegistration registration) {}

  public Result register(
      GeneratedCandidatePreview preview,
      StrategySpec spec,
      CandidateSpec candidate,
      GeneratedCandidateRegistry registry) {
    // Null provenance selects the schema 1 registration path.
    return register(preview, spec, candidate, registry, null, null, null);
  }

  public Result register(
      GeneratedCandidatePreview preview,
      StrategySpec spec,
      CandidateSpec candidate,
      GeneratedCandidateRegistry registry,
      String context,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain side,
      String sourceIdentity) {
    // A preview already marked productive or authority-granted, or one the validator flagged
    // invalid, is rejected, and the spec itself must also pass StrategySpecValidator.
    if (preview == null
        || spec == null
        || candidate == null
        || registry == null
        || preview.productiveRegistration()
        || preview.authorityGranted()
        || !preview.validatorValid()
        || !new StrategySpecValidator().validate(spec).valid()) return reject(Reason.INVALID);
    // Safety and rollback are compared by enum name because the preview stores them as summary
    // strings.
    if (!preview.strategySpecIdentity().equals(spec.identity().value())
        || !preview.parentStrategyIdentities().equals(spec.lineage().parentSpecIdentities())
        || !preview.hypothesisIdentity().equals(spec.hypothesisIdentity())
        || preview.bindingState() != spec.binding().state()
        || !preview.safetySummary().equals(spec.safety().maximumBlastRadius().name())
        || !preview.rollbackSummary().equals(spec.rollback().level().name()))
      return reject(Reason.SPEC_MISMATCH);
    // The candidate must carry the preview's candidate id and must point back to this spec through
    // its plan reference; an absent plan reference is compared as an empty string.
    if (!preview.candidateId().equals(candidate.candidateId().value())
        || !candidate.planReference().map(PlanReference::value).orElse("").equals(spec.identity().value()))
      return reject(Reason.CANDIDATE_MISMATCH);
    var previewId = GeneratedCandidateRegistration.previewIdentity(preview);
    // A non-null context selects createV2, which throws if side or source identity are missing.
    var registration =
        context == null
            ? GeneratedCandidateRegistration.create(
                candidate,
                spec,
                previewId,
                preview.hypothesisIdentity(),
                preview.transformationIdentity())
            : GeneratedCandidateRegistration.createV2(
                candidate,
                spec,
                previewId,
                preview.hypothesisIdentity(),
                preview.transformationIdentity(),
                context,
                side,
                sourceIdentity);
    // Version 2 registrations count as accepted only once their binding record is persisted too.
    return switch (registry.append(registration)) {
      // Both successful append outcomes go through bound so schema 2 records also get their
      // binding record.
      case APPENDED -> bound(registry, registration, Reason.REGISTERED);
      case IDEMPOTENT -> bound(registry, registration, Reason.IDEMPOTENT);
      case CONFLICT -> reject(Reason.CONFLICT);
      case DEGRADED -> reject(Reason.REGISTRY_DEGRADED);
    };
  }

  private static Result bound(
      GeneratedCandidateRegistry registry,
      GeneratedCandidateRegistration registration,
      Reason success) {
    // Records of any other schema than the current one are accepted without a binding record.
    if (registration.schemaVersion() != GeneratedCandidateRegistration.SCHEMA_VERSION) {
      return new Result(true, success, registration);
    }
    var binding = registry.appendBinding(RegistrationV2BindingRecord.from(registration));
    // A binding append returning anything but persisted or already persisted reports
    // REGISTRY_DEGRADED, even though the registration append itself already succeeded.
    return binding == GeneratedCandidateRegistry.BindingAppendResult.BINDING_PERSISTED
            || binding
                == GeneratedCandidateRegistry.BindingAppendResult.ALREADY_PERSISTED
        ? new Result(true, success, registration)
        : reject(Reason.REGISTRY_DEGRADED);
  }

  /**
   * Rejections never carry a registration, which is why callers null-check registration().
   */
  private static Result reject(Reason reason) {
    return new Result(false, reason, null);
  }
}
