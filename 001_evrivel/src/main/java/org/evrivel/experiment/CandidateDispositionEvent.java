/*
 * Holds one candidate-disposition event and checks, in its compact constructor, that schema
 * version, event type, reason, source and the optional payloads fit together. Every shorter
 * constructor fills its missing trailing payloads with null and chains down to the canonical one,
 * so each event passes the same checks. Versions 2 to 8 are each reserved for one kind of event
 * with its own payload. QUARANTINE, RELEASE_QUARANTINE and plain SUPERSEDE can only be built with
 * version 1. fromDecision copies a ModernCandidateDecision into a version-2 envelope whose fields
 * already agree with the decision.
 */
package org.evrivel.experiment;

/** Versioned candidate-disposition event. */
public record CandidateDispositionEvent(
    int schemaVersion,
    String eventId,
    CandidateId candidateId,
    EventType eventType,
    Reason reason,
    String evidenceReference,
    long timestampEpochMs,
    Source source,
    CandidateId supersedingCandidateId,
    ModernCandidateDecision modernDecision,
    AutonomousQuarantineEventProvenance autonomousQuarantineProvenance,
    AutonomousCorrectivePromotionEventProvenance autonomousCorrectivePromotionProvenance,
    TrustedAuthorityScope trustedAuthorityScope,
    AutonomousCorrectiveSupersessionEventProvenance autonomousCorrectiveSupersessionProvenance,
    AutonomousScopeTrustRevocationProvenance autonomousScopeTrustRevocationProvenance,
    AutonomousTrustedStrategyQuarantineProvenance autonomousTrustedStrategyQuarantineProvenance) {
  /**
   * Accepted schema versions; the compact constructor rejects any other int. Each value from 2
   * upward is tied to exactly one event shape by the reservation checks below.
   */
  public static final int LEGACY_SCHEMA_VERSION = 1;
  public static final int SCHEMA_VERSION = 2;
  public static final int AUTONOMOUS_QUARANTINE_SCHEMA_VERSION = 3;
  public static final int AUTONOMOUS_CORRECTIVE_PROMOTION_SCHEMA_VERSION = 4;
  public static final int SCOPED_TRUST_SCHEMA_VERSION = 5;
  public static final int AUTONOMOUS_CORRECTIVE_SUPERSESSION_SCHEMA_VERSION = 6;
  public static final int AUTONOMOUS_SCOPE_TRUST_REVOCATION_SCHEMA_VERSION = 7;
  public static final int AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE_SCHEMA_VERSION = 8;

  /**
   * Each type allows only certain reasons, fixed by the switch in the compact constructor. Adding
   * a constant there breaks compilation until a case is added, because the switch expression must
   * cover every value.
   */
  public enum EventType {
    QUARANTINE,
    RELEASE_QUARANTINE,
    SUPERSEDE,
    MODERN_DECISION,
    AUTONOMOUS_QUARANTINE,
    AUTONOMOUS_CORRECTIVE_PROMOTION,
    SCOPED_TRUST_REPRESENTATION,
    AUTONOMOUS_SCOPE_TRUST_REVOCATION,
    AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE
  }
  /**
   * Several reasons belong to a single event type. For example, VERIFIED_SCOPE_REPRESENTATION is
   * accepted only with SCOPED_TRUST_REPRESENTATION.
   */
  public enum Reason {
    UNSAFE_OBSERVED,
    SEMANTIC_FAILURE,
    ROLLBACK_FAILURE,
    INTEGRITY_CONFLICT,
    VERIFIED_FALSE_POSITIVE,
    MANUAL_SAFETY_REVIEW,
    REPLACED_BY_SUCCESSOR,
    MODERN_POLICY_DECISION,
    VERIFIED_CORRECTIVE_PROMOTION,
    VERIFIED_SCOPE_REPRESENTATION,
    VERIFIED_SCOPE_TRUST_REVOCATION,
    VERIFIED_TRUSTED_STRATEGY_REGRESSION
  }
  /**
   * Each autonomous source is required by its matching event check. Scoped trust accepts TEST and
   * two trust sources. A modern decision's source must have the same constant name as the
   * decision's actor.
   */
  public enum Source {
    TEST,
    MANUAL_REVIEW,
    ADMINISTRATIVE,
    AUTONOMOUS_QUARANTINE,
    AUTONOMOUS_CORRECTIVE_PROMOTION,
    AUTONOMOUS_CORRECTIVE_TRUST,
    AUTONOMOUS_GENERAL_TRUST,
    AUTONOMOUS_CORRECTIVE_SUPERSESSION,
    AUTONOMOUS_SCOPE_TRUST_REVOCATION,
    AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE
  }

  /**
   * Fifteen arguments; passes null for the trusted-strategy-quarantine provenance. Such events
   * therefore cannot be AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE, which needs that provenance.
   */
  public CandidateDispositionEvent(
      int schemaVersion,
      String eventId,
      CandidateId candidateId,
      EventType eventType,
      Reason reason,
      String evidenceReference,
      long timestampEpochMs,
      Source source,
      CandidateId supersedingCandidateId,
      ModernCandidateDecision modernDecision,
      AutonomousQuarantineEventProvenance autonomousQuarantineProvenance,
      AutonomousCorrectivePromotionEventProvenance autonomousCorrectivePromotionProvenance,
      TrustedAuthorityScope trustedAuthorityScope,
      AutonomousCorrectiveSupersessionEventProvenance autonomousCorrectiveSupersessionProvenance,
      AutonomousScopeTrustRevocationProvenance autonomousScopeTrustRevocationProvenance) {
    this(
        schemaVersion,
        eventId,
        candidateId,
        eventType,
        reason,
        evidenceReference,
        timestampEpochMs,
        source,
        supersedingCandidateId,
        modernDecision,
        autonomousQuarantineProvenance,
        autonomousCorrectivePromotionProvenance,
        trustedAuthorityScope,
        autonomousCorrectiveSupersessionProvenance,
        autonomousScopeTrustRevocationProvenance,
        null);
  }

  /**
   * Fourteen arguments; adds a null revocation provenance and chains through the fifteen-argument
   * constructor, which adds the last null.
   */
  public CandidateDispositionEvent(
      int schemaVersion, String eventId, CandidateId candidateId, EventType eventType, Reason reason,
      String evidenceReference, long timestampEpochMs, Source source,
      CandidateId supersedingCandidateId, ModernCandidateDecision modernDecision,
      AutonomousQuarantineEventProvenance autonomousQuarantineProvenance,
      AutonomousCorrectivePromotionEventProvenance autonomousCorrectivePromotionProvenance,
      TrustedAuthorityScope trustedAuthorityScope,
      AutonomousCorrectiveSupersessionEventProvenance autonomousCorrectiveSupersessionProvenance) {
    this(schemaVersion, eventId, candidateId, eventType, reason, evidenceReference, timestampEpochMs, source,
        supersedingCandidateId, modernDecision, autonomousQuarantineProvenance,
        autonomousCorrectivePromotionProvenance, trustedAuthorityScope,
        autonomousCorrectiveSupersessionProvenance, null);
  }

  /**
   * Twelve arguments; passes null for both the trusted scope and the supersession provenance. The
   * resulting fourteen-argument call is resolved to the constructor just above.
   */
  public CandidateDispositionEvent(
      int schemaVersion, String eventId, CandidateId candidateId, EventType eventType, Reason reason,
      String evidenceReference, long timestampEpochMs, Source source,
      CandidateId supersedingCandidateId, ModernCandidateDecision modernDecision,
      AutonomousQuarantineEventProvenance autonomousQuarantineProvenance,
      AutonomousCorrectivePromotionEventProvenance autonomousCorrectivePromotionProvenance) {
    this(schemaVersion, eventId, candidateId, eventType, reason, evidenceReference, timestampEpochMs, source,
        supersedingCandidateId, modernDecision, autonomousQuarantineProvenance,
        autonomousCorrectivePromotionProvenance, null, null);
  }

  /**
   * Thirteen arguments; only the supersession provenance is filled with null, so a scoped trust
   * event can be built here.
   */
  public CandidateDispositionEvent(
      int schemaVersion, String eventId, CandidateId candidateId, EventType eventType, Reason reason,
      String evidenceReference, long timestampEpochMs, Source source,
      CandidateId supersedingCandidateId, ModernCandidateDecision modernDecision,
      AutonomousQuarantineEventProvenance autonomousQuarantineProvenance,
      AutonomousCorrectivePromotionEventProvenance autonomousCorrectivePromotionProvenance,
      TrustedAuthorityScope trustedAuthorityScope) {
    this(schemaVersion, eventId, candidateId, eventType, reason, evidenceReference, timestampEpochMs, source,
        supersedingCandidateId, modernDecision, autonomousQuarantineProvenance,
        autonomousCorrectivePromotionProvenance, trustedAuthorityScope, null);
  }

  /**
   * Eleven arguments; chains to the twelve-argument form with a null corrective-promotion
   * provenance.
   */
  public CandidateDispositionEvent(
      int schemaVersion, String eventId, CandidateId candidateId, EventType eventType, Reason reason,
      String evidenceReference, long timestampEpochMs, Source source,
      CandidateId supersedingCandidateId, ModernCandidateDecision modernDecision,
      AutonomousQuarantineEventProvenance autonomousQuarantineProvenance) {
    this(schemaVersion, eventId, candidateId, eventType, reason, evidenceReference, timestampEpochMs, source,
        supersedingCandidateId, modernDecision, autonomousQuarantineProvenance, null);
  }

  /**
   * Nine arguments, covering legacy-style events; modern decision and both provenances become
   * null. This suits version-1 QUARANTINE, RELEASE_QUARANTINE and SUPERSEDE.
   */
  public CandidateDispositionEvent(
      int schemaVersion,
      String eventId,
      CandidateId candidateId,
      EventType eventType,
      Reason reason,
      String evidenceReference,
      long timestampEpochMs,
      Source source,
      CandidateId supersedingCandidateId) {
    this(
        schemaVersion,
        eventId,
        candidateId,
        eventType,
        reason,
        evidenceReference,
        timestampEpochMs,
        source,
        supersedingCandidateId,
        null,
        null,
        null);
  }

  /**
   * Ten arguments; the modern decision is passed through, and the two provenances after it become
   * null.
   */
  public CandidateDispositionEvent(
      int schemaVersion,
      String eventId,
      CandidateId candidateId,
      EventType eventType,
      Reason reason,
      String evidenceReference,
      long timestampEpochMs,
      Source source,
      CandidateId supersedingCandidateId,
      ModernCandidateDecision modernDecision) {
    this(
        schemaVersion,
        eventId,
        candidateId,
        eventType,
        reason,
        evidenceReference,
        timestampEpochMs,
        source,
        supersedingCandidateId,
        modernDecision,
        null,
        null);
  }

  /**
   * Checks run in order, and the first failing one throws IllegalArgumentException, so later
   * checks may rely on earlier ones. For example, eventType is already known to be non-null when
   * the switch runs.
   */
  public CandidateDispositionEvent {
    // Only the eight declared constants pass; 0, 9 or a negative value are rejected before any
    // field is looked at.
    if (schemaVersion != LEGACY_SCHEMA_VERSION
        && schemaVersion != SCHEMA_VERSION
        && schemaVersion != AUTONOMOUS_QUARANTINE_SCHEMA_VERSION
        && schemaVersion != AUTONOMOUS_CORRECTIVE_PROMOTION_SCHEMA_VERSION
        && schemaVersion != SCOPED_TRUST_SCHEMA_VERSION
        && schemaVersion != AUTONOMOUS_CORRECTIVE_SUPERSESSION_SCHEMA_VERSION
        && schemaVersion != AUTONOMOUS_SCOPE_TRUST_REVOCATION_SCHEMA_VERSION
        && schemaVersion != AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE_SCHEMA_VERSION) {
      throw new IllegalArgumentException("unsupported event schema");
    }
    // The value returned by requireText replaces the argument, so the record stores whatever that
    // helper hands back.
    eventId = ContractValues.requireText(eventId, "eventId");
    if (candidateId == null || eventType == null || reason == null || source == null) {
      throw new IllegalArgumentException("event identity, type, reason and source are required");
    }
    evidenceReference = ContractValues.requireText(evidenceReference, "evidenceReference");
    // Zero is allowed; only negative epoch milliseconds are rejected.
    if (timestampEpochMs < 0) {
      throw new IllegalArgumentException("timestamp must be non-negative");
    }
    // An event counts as a supersession either when it is a SUPERSEDE or when it is a
    // MODERN_DECISION whose decision requests SUPERSEDED. Either way it needs a successor id.
    boolean supersede = eventType == EventType.SUPERSEDE
        || (eventType == EventType.MODERN_DECISION
            && modernDecision != null
            && modernDecision.requestedDisposition()
                == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED);
    // Works both ways: a superseding id is required for the two supersession forms above and
    // forbidden for every other event.
    if (supersede != (supersedingCandidateId != null)) {
      throw new IllegalArgumentException("superseding candidate is required only for SUPERSEDE");
    }
    // Only reached with a non-null successor, because of the previous check; equality goes through
    // CandidateId.equals.
    if (supersede && candidateId.equals(supersedingCandidateId)) {
      throw new IllegalArgumentException("candidate cannot supersede itself");
    }
    // A switch expression over the enum with no default, so a missing case would not compile.
    boolean valid =
        switch (eventType) {
          // Manual and autonomous quarantine accept the same four failure reasons; the two differ
          // only in version, source and provenance.
          case QUARANTINE ->
              reason == Reason.UNSAFE_OBSERVED
                  || reason == Reason.SEMANTIC_FAILURE
                  || reason == Reason.ROLLBACK_FAILURE
                  || reason == Reason.INTEGRITY_CONFLICT;
          case RELEASE_QUARANTINE ->
              reason == Reason.VERIFIED_FALSE_POSITIVE || reason == Reason.MANUAL_SAFETY_REVIEW;
          case SUPERSEDE -> reason == Reason.REPLACED_BY_SUCCESSOR;
          case MODERN_DECISION -> reason == Reason.MODERN_POLICY_DECISION;
          case AUTONOMOUS_QUARANTINE ->
              reason == Reason.UNSAFE_OBSERVED
                  || reason == Reason.SEMANTIC_FAILURE
                  || reason == Reason.ROLLBACK_FAILURE
                  || reason == Reason.INTEGRITY_CONFLICT;
          case AUTONOMOUS_CORRECTIVE_PROMOTION ->
              reason == Reason.VERIFIED_CORRECTIVE_PROMOTION;
          case SCOPED_TRUST_REPRESENTATION ->
              reason == Reason.VERIFIED_SCOPE_REPRESENTATION;
          case AUTONOMOUS_SCOPE_TRUST_REVOCATION ->
              reason == Reason.VERIFIED_SCOPE_TRUST_REVOCATION;
          case AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE ->
              reason == Reason.VERIFIED_TRUSTED_STRATEGY_REGRESSION;
        };
    if (!valid) {
      throw new IllegalArgumentException("reason is invalid for event type");
    }
    // Version 1 may never carry a decision payload. Together with the next two checks this keeps
    // MODERN_DECISION out of version 1.
    if (schemaVersion == LEGACY_SCHEMA_VERSION && modernDecision != null) {
      throw new IllegalArgumentException("legacy event cannot contain a modern decision");
    }
    if (schemaVersion == SCHEMA_VERSION && eventType != EventType.MODERN_DECISION) {
      throw new IllegalArgumentException("schema v2 is reserved for modern decisions");
    }
    // A decision payload must be present exactly when the type is MODERN_DECISION. With the
    // version-2 rule above, such events are always version 2.
    if ((eventType == EventType.MODERN_DECISION) != (modernDecision != null)) {
      throw new IllegalArgumentException("modern decision is required only for MODERN_DECISION");
    }
    // The left mismatch test guarantees the provenance is non-null before the right side reads it.
    // Example: an AUTONOMOUS_QUARANTINE with eventId "r1" passes only if the provenance's
    // requestIdentity is "r1", the version is 3, and the evidence reference equals
    // causalRecordIdentity.
    if ((eventType == EventType.AUTONOMOUS_QUARANTINE)
            != (autonomousQuarantineProvenance != null)
        || (eventType == EventType.AUTONOMOUS_QUARANTINE
            && (schemaVersion != AUTONOMOUS_QUARANTINE_SCHEMA_VERSION
                || source != Source.AUTONOMOUS_QUARANTINE
                || !eventId.equals(autonomousQuarantineProvenance.requestIdentity())
                || !evidenceReference.equals(
                    autonomousQuarantineProvenance.causalRecordIdentity())))) {
      throw new IllegalArgumentException("autonomous quarantine provenance mismatch");
    }
    // Reverse direction: version 3 cannot be used for any other event type.
    if (schemaVersion == AUTONOMOUS_QUARANTINE_SCHEMA_VERSION
        && eventType != EventType.AUTONOMOUS_QUARANTINE) {
      throw new IllegalArgumentException("schema v3 is reserved for autonomous quarantine");
    }
    // Same pattern for corrective promotion. The event id must equal promotionRequestIdentity and
    // the evidence reference must equal evidenceSetIdentity; version 4 and the matching source are
    // required.
    if ((eventType == EventType.AUTONOMOUS_CORRECTIVE_PROMOTION)
            != (autonomousCorrectivePromotionProvenance != null)
        || (eventType == EventType.AUTONOMOUS_CORRECTIVE_PROMOTION
            && (schemaVersion != AUTONOMOUS_CORRECTIVE_PROMOTION_SCHEMA_VERSION
                || source != Source.AUTONOMOUS_CORRECTIVE_PROMOTION
                || !eventId.equals(autonomousCorrectivePromotionProvenance.promotionRequestIdentity())
                || !evidenceReference.equals(autonomousCorrectivePromotionProvenance.evidenceSetIdentity())))) {
      throw new IllegalArgumentException("autonomous corrective promotion provenance mismatch");
    }
    if (schemaVersion == AUTONOMOUS_CORRECTIVE_PROMOTION_SCHEMA_VERSION
        && eventType != EventType.AUTONOMOUS_CORRECTIVE_PROMOTION) {
      throw new IllegalArgumentException("schema v4 is reserved for autonomous corrective promotion");
    }
    // Scoped trust requires a scope whose health is KNOWN and one of three sources. Unlike the
    // autonomous events, no identity fields are matched against the envelope.
    if ((eventType == EventType.SCOPED_TRUST_REPRESENTATION) != (trustedAuthorityScope != null)
        || (eventType == EventType.SCOPED_TRUST_REPRESENTATION
            && (schemaVersion != SCOPED_TRUST_SCHEMA_VERSION
                || trustedAuthorityScope.health() != TrustedAuthorityScope.Health.KNOWN
                || (source != Source.TEST
                    && source != Source.AUTONOMOUS_CORRECTIVE_TRUST
                    && source != Source.AUTONOMOUS_GENERAL_TRUST)))) {
      throw new IllegalArgumentException("scoped trust contract mismatch");
    }
    if (schemaVersion == SCOPED_TRUST_SCHEMA_VERSION
        && eventType != EventType.SCOPED_TRUST_REPRESENTATION) {
      throw new IllegalArgumentException("schema v5 is reserved for scoped trust representation");
    }
    // Here the payload is tied to the pair of SUPERSEDE and AUTONOMOUS_CORRECTIVE_SUPERSESSION,
    // not to the event type alone. A SUPERSEDE from any other source must leave this provenance
    // null.
    if (((eventType == EventType.SUPERSEDE
                    && source == Source.AUTONOMOUS_CORRECTIVE_SUPERSESSION)
                != (autonomousCorrectiveSupersessionProvenance != null))
        || (autonomousCorrectiveSupersessionProvenance != null
            && (schemaVersion != AUTONOMOUS_CORRECTIVE_SUPERSESSION_SCHEMA_VERSION
                || !eventId.equals(
                    autonomousCorrectiveSupersessionProvenance.supersessionRequestIdentity())
                || !evidenceReference.equals(
                    autonomousCorrectiveSupersessionProvenance.parentEvidenceSetIdentity())))) {
      throw new IllegalArgumentException("autonomous corrective supersession provenance mismatch");
    }
    // Version 6 needs both the SUPERSEDE type and the autonomous supersession source. A manual
    // SUPERSEDE therefore stays on version 1.
    if (schemaVersion == AUTONOMOUS_CORRECTIVE_SUPERSESSION_SCHEMA_VERSION
        && (eventType != EventType.SUPERSEDE
            || source != Source.AUTONOMOUS_CORRECTIVE_SUPERSESSION)) {
      throw new IllegalArgumentException(
          "schema v6 is reserved for autonomous corrective supersession");
    }
    // The right-hand test is guarded by the provenance's own null check. After the left test, a
    // non-null provenance also means the type is AUTONOMOUS_SCOPE_TRUST_REVOCATION.
    if ((eventType == EventType.AUTONOMOUS_SCOPE_TRUST_REVOCATION)
            != (autonomousScopeTrustRevocationProvenance != null)
        || (autonomousScopeTrustRevocationProvenance != null
            && (schemaVersion != AUTONOMOUS_SCOPE_TRUST_REVOCATION_SCHEMA_VERSION
                || source != Source.AUTONOMOUS_SCOPE_TRUST_REVOCATION
                || !eventId.equals(
                    autonomousScopeTrustRevocationProvenance.requestIdentity())
                || !evidenceReference.equals(
                    autonomousScopeTrustRevocationProvenance.evidenceIdentity())))) {
      throw new IllegalArgumentException("scope trust revocation provenance mismatch");
    }
    if (schemaVersion == AUTONOMOUS_SCOPE_TRUST_REVOCATION_SCHEMA_VERSION
        && eventType != EventType.AUTONOMOUS_SCOPE_TRUST_REVOCATION) {
      throw new IllegalArgumentException("schema v7 is reserved for scope trust revocation");
    }
    // Same pattern as the revocation check. The evidence reference must match the provenance's
    // failureEvidenceIdentity.
    if ((eventType == EventType.AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE)
            != (autonomousTrustedStrategyQuarantineProvenance != null)
        || (autonomousTrustedStrategyQuarantineProvenance != null
            && (schemaVersion != AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE_SCHEMA_VERSION
                || source != Source.AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE
                || !eventId.equals(
                    autonomousTrustedStrategyQuarantineProvenance.requestIdentity())
                || !evidenceReference.equals(
                    autonomousTrustedStrategyQuarantineProvenance.failureEvidenceIdentity())))) {
      throw new IllegalArgumentException("trusted strategy quarantine provenance mismatch");
    }
    if (schemaVersion == AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE_SCHEMA_VERSION
        && eventType != EventType.AUTONOMOUS_TRUSTED_STRATEGY_QUARANTINE) {
      throw new IllegalArgumentException("schema v8 is reserved for trusted strategy quarantine");
    }
    // Every envelope field that the decision also carries must agree with it: id, candidate,
    // timestamp, evidence, successor, and source against actor by enum constant name. Example:
    // actor MANUAL_REVIEW matches only Source.MANUAL_REVIEW.
    if (modernDecision != null) {
      // Repeats the version-2 requirement already implied by the earlier checks.
      if (schemaVersion != SCHEMA_VERSION
          || !eventId.equals(modernDecision.decisionId())
          || !candidateId.equals(modernDecision.candidateId())
          || timestampEpochMs != modernDecision.timestampEpochMs()
          || !evidenceReference.equals(modernDecision.evidenceIdentity())
          || (supersedingCandidateId != null
              && !supersedingCandidateId.equals(modernDecision.supersedingCandidateId()))
          || (supersedingCandidateId == null
              && modernDecision.supersedingCandidateId() != null)
          || !source.name().equals(modernDecision.actor().name())) {
        throw new IllegalArgumentException("event envelope does not match modern decision");
      }
    }
  }

  /**
   * The constructor still checks the result. In particular, the decision's successor id must be
   * present exactly when it requests SUPERSEDED, or construction throws.
   */
  public static CandidateDispositionEvent fromDecision(ModernCandidateDecision decision) {
    // Rejects null up front, before any of the decision's accessors are called.
    if (decision == null) {
      throw new IllegalArgumentException("decision required");
    }
    // All envelope fields are taken from the decision itself, so the final envelope-match check in
    // the constructor holds by construction.
    return new CandidateDispositionEvent(
        SCHEMA_VERSION,
        decision.decisionId(),
        decision.candidateId(),
        EventType.MODERN_DECISION,
        Reason.MODERN_POLICY_DECISION,
        decision.evidenceIdentity(),
        decision.timestampEpochMs(),
        Source.valueOf(decision.actor().name()),
        decision.supersedingCandidateId(),
        decision,
        null,
        null);
  }
}
