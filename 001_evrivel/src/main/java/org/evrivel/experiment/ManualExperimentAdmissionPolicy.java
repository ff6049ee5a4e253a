/*
 * Decides whether a manual experiment request may proceed, returning ALLOW, DEFER or BLOCK with
 * reason codes taken only from the supplied request, candidate assessment and facts. evaluate runs
 * a fixed sequence of checks, and each check adds codes to a shared block set or a shared defer
 * set. Context sufficiency is derived once and passed to the later checks. Any block code wins
 * over any defer code, and only when both sets are empty does a final positive check require every
 * input to hold its single accepted value, deferring otherwise. An ALLOW carries a LeaseSeed whose
 * identity is a SHA-256 hash of a canonical string built from the inputs that admitted it.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Pure, side-effect-free admission policy for manual experiments.
 *
 * <p>The policy evaluates supplied snapshots and facts only. It does not read catalogs, current
 * context, executor registries, recovery records, or safepoint state; registers no listeners;
 * starts no workers; allocates no leases; enqueues no work; writes no journals; and commits no
 * outcomes. Anything not positively established blocks or defers admission.
 */
public final class ManualExperimentAdmissionPolicy {
  /**
   * Written into the canonical lease seed string together with VERSION, so changing either value
   * gives every admitted request a different lease seed identity.
   */
  public static final String ALGORITHM_ID = "ao-manual-admission-policy-v1";
  public static final int VERSION = 1;

  /**
   * evaluate returns BLOCK whenever any block code was collected, even if defer codes were also
   * found; DEFER covers unknown, stale or temporarily unsuitable inputs.
   */
  public enum AdmissionDecision {
    ALLOW,
    DEFER,
    BLOCK
  }

  /**
   * Declaration order matters. Reasons are gathered in an EnumSet, which iterates in declaration
   * order, so Decision.primaryReason is the earliest declared code in the set. For example, the
   * blocks {BLOCK_TARGET_CONFLICT, BLOCK_QUARANTINED} give the primary reason BLOCK_QUARANTINED.
   * Inserting or reordering constants changes which reason is reported first.
   */
  public enum AdmissionReasonCode {
    BLOCK_UNKNOWN_CANDIDATE,
    BLOCK_EVENT_ONLY,
    BLOCK_IMPLEMENTATION_UNAVAILABLE,
    BLOCK_NOT_EXECUTABLE,
    BLOCK_REJECTED,
    BLOCK_QUARANTINED,
    BLOCK_SUPERSEDED,
    BLOCK_CANDIDATE_SPEC_MISMATCH,
    BLOCK_TARGET_CONFLICT,
    BLOCK_OWNERSHIP_CONFLICT,
    BLOCK_ROLLBACK_INSUFFICIENT,
    BLOCK_EXECUTOR_UNAVAILABLE,
    BLOCK_PHYSICAL_PROBE_INCOMPATIBLE,
    BLOCK_UNSUPPORTED_LIFECYCLE,
    DEFER_COHERENT_STALE,
    DEFER_COHERENT_DEGRADED,
    DEFER_CONTEXT_PARTIAL_UNVERIFIED,
    DEFER_CONTEXT_UNAVAILABLE,
    DEFER_LIFECYCLE_UNAVAILABLE,
    DEFER_CANDIDATE_SPEC_UNKNOWN,
    DEFER_TARGET_UNKNOWN,
    DEFER_OWNERSHIP_UNKNOWN,
    DEFER_ROLLBACK_UNKNOWN,
    DEFER_EXECUTOR_UNKNOWN,
    DEFER_PHYSICAL_PROBE_UNKNOWN,
    DEFER_LANE_BUSY,
    DEFER_LANE_NOT_QUIESCENT,
    DEFER_LANE_UNKNOWN,
    DEFER_RECOVERY_PENDING,
    DEFER_RECOVERY_UNKNOWN,
    DEFER_REVALIDATION_REQUIRED,
    DEFER_REVALIDATION_UNKNOWN,
    DEFER_RETEST_HISTORY_ABSENT,
    DEFER_RETEST_APPLICABILITY_PARTIAL,
    DEFER_RETEST_APPLICABILITY_UNKNOWN,
    DEFER_RETEST_APPLICABILITY_MISMATCH,
    DEFER_TRUSTED_CONTROLLED_TRIAL_INAPPROPRIATE,
    DEFER_POSITIVE_REQUIREMENTS_INCOMPLETE,
    ALLOW_CONTROLLED_TRIAL_FULL_CONTEXT,
    ALLOW_CONTROLLED_TRIAL_STRUCTURALLY_VERIFIED_PARTIAL,
    ALLOW_CONTEXTUAL_RETEST
  }

  /**
   * Throws on null inputs or when the request and the assessment name different candidates; every
   * other problem becomes a reason code rather than an exception.
   */
  public Decision evaluate(
      ManualExperimentAdmissionRequest request,
      DecisionCandidateAssessment assessment,
      ManualAdmissionFacts facts) {
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(assessment, "assessment");
    Objects.requireNonNull(facts, "facts");
    if (!request.candidateId().equals(assessment.candidateId())) {
      throw new IllegalArgumentException("request/assessment candidate mismatch");
    }
    // These are sets rather than lists, so a code added by two checks is reported once. For
    // example, BLOCK_ROLLBACK_INSUFFICIENT can come from both the capability check and the
    // rollback fact.
    EnumSet<AdmissionReasonCode> blocks = EnumSet.noneOf(AdmissionReasonCode.class);
    EnumSet<AdmissionReasonCode> defers = EnumSet.noneOf(AdmissionReasonCode.class);

    structuralResolution(assessment, blocks);
    structuralLifecycle(assessment, blocks);
    structuralFacts(assessment, facts, blocks, defers);
    // Derived after the structural checks and reused by authorityFacts, the positive check and the
    // choice of allow code, so all three see the same value.
    ContextAdmissionSufficiency contextSufficiency =
        ContextAdmissionSufficiency.derive(assessment, facts);
    authorityFacts(request, assessment, facts, contextSufficiency, defers);
    dispositionPurposeFacts(request, assessment, defers);
    purposeFacts(request, assessment, defers);

    // Blocks are reported ahead of defers, and the defer codes are dropped. A request that is both
    // quarantined and stale comes back as BLOCK with only BLOCK_QUARANTINED.
    if (!blocks.isEmpty()) return Decision.block(request, assessment, facts, blocks);
    if (!defers.isEmpty()) return Decision.defer(request, assessment, facts, defers);
    // Reached only when no negative check fired. Anything not positively confirmed, including
    // values that no negative check names, still ends in this defer.
    if (!positiveRequirementsSatisfied(request, assessment, facts, contextSufficiency)) {
      return Decision.defer(
          request,
          assessment,
          facts,
          EnumSet.of(AdmissionReasonCode.DEFER_POSITIVE_REQUIREMENTS_INCOMPLETE));
    }
    // A retest always gets ALLOW_CONTEXTUAL_RETEST. For a controlled trial, the positive check
    // lets through only FULLY_DESCRIBED or STRUCTURALLY_VERIFIED_PARTIAL sufficiency, so the last
    // branch marks the partial case.
    AdmissionReasonCode allow =
        request.purpose() == ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_RETEST
            ? AdmissionReasonCode.ALLOW_CONTEXTUAL_RETEST
            : contextSufficiency == ContextAdmissionSufficiency.FULLY_DESCRIBED
                ? AdmissionReasonCode.ALLOW_CONTROLLED_TRIAL_FULL_CONTEXT
                : AdmissionReasonCode.ALLOW_CONTROLLED_TRIAL_STRUCTURALLY_VERIFIED_PARTIAL;
    return Decision.allow(request, assessment, facts, contextSufficiency, allow);
  }

  /**
   * Restates every admission condition as one accepted value instead of rejected ones. It returns
   * true only when health is READY, the capability is described, live-runtime and
   * rollback-capable, lifecycle and purpose are positive, and each fact holds its accepted value.
   */
  private static boolean positiveRequirementsSatisfied(
      ManualExperimentAdmissionRequest request,
      DecisionCandidateAssessment assessment,
      ManualAdmissionFacts facts,
      ContextAdmissionSufficiency contextSufficiency) {
    ExecutionCapability capability = assessment.resolution().capability();
    // With a lifecycle snapshot, the disposition must be ELIGIBLE for the purpose. Without one,
    // only a controlled trial for a candidate with no knowledge record passes, and a retest never
    // does.
    boolean lifecyclePositive =
        assessment.lifecycle().present()
            ? dispositionEligibility(assessment.lifecycle().effectiveDisposition(), request.purpose())
                == DispositionEligibility.ELIGIBLE
            : request.purpose()
                    == ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_CONTROLLED_TRIAL
                && !assessment.knowledge().present();
    // A controlled trial needs no history. A retest needs at least one context classified EXACT or
    // STRONG_MATCH, which is the same test purposeFacts uses to accept retest history.
    boolean purposePositive =
        request.purpose() == ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_CONTROLLED_TRIAL
            || assessment.contexts().stream()
                .anyMatch(
                    context ->
                        context.applicability().classification() == ApplicabilityClassification.EXACT
                            || context.applicability().classification()
                                == ApplicabilityClassification.STRONG_MATCH);
    return assessment.health().status() == CoherentDecisionInputSnapshot.Status.READY
        && (contextSufficiency == ContextAdmissionSufficiency.FULLY_DESCRIBED
            || (request.purpose() == ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_CONTROLLED_TRIAL
                && contextSufficiency
                    == ContextAdmissionSufficiency.STRUCTURALLY_VERIFIED_PARTIAL))
        && assessment.resolution().status() == CandidateResolution.Status.RESOLVED
        && capability.availability() == ExecutionCapability.Availability.DESCRIBED
        && capability.lifecycleType() == ExecutionCapability.LifecycleType.LIVE_RUNTIME
        && capability.rollback() != ExecutionCapability.RollbackCapability.NONE
        && capability.rollback() != ExecutionCapability.RollbackCapability.UNKNOWN
        && lifecyclePositive
        && purposePositive
        && facts.candidateSpec() == ManualAdmissionFacts.IdentityFact.MATCH
        && facts.target() == ManualAdmissionFacts.TargetFact.COMPATIBLE
        && facts.ownership() == ManualAdmissionFacts.CompatibilityFact.COMPATIBLE
        && facts.rollback() == ManualAdmissionFacts.SufficiencyFact.SUFFICIENT
        && facts.executor() == ManualAdmissionFacts.ExecutorFact.AVAILABLE
        && facts.physicalProbe() == ManualAdmissionFacts.ProbeFact.READY
        && facts.lane() == ManualAdmissionFacts.LaneFact.AVAILABLE
        && facts.recovery() == ManualAdmissionFacts.RecoveryFact.READY
        && facts.revalidation() == ManualAdmissionFacts.RevalidationFact.CURRENT;
  }

  /**
   * TEMPORARILY_UNSUITABLE leads to a defer in dispositionPurposeFacts; the FORBIDDEN dispositions
   * are already blocked by structuralLifecycle.
   */
  private enum DispositionEligibility {
    ELIGIBLE,
    TEMPORARILY_UNSUITABLE,
    FORBIDDEN
  }

  private static DispositionEligibility dispositionEligibility(
      CandidateLifecycleSnapshot.CandidateDisposition disposition,
      ManualExperimentAdmissionRequest.AdmissionPurpose purpose) {
    // A switch expression over the enum with no default, so adding a disposition constant fails
    // compilation until it is classified here.
    return switch (disposition) {
      case AVAILABLE, EXPERIMENTAL -> DispositionEligibility.ELIGIBLE;
      // A trusted candidate may be retested but not put through a controlled trial; the trial case
      // defers with DEFER_TRUSTED_CONTROLLED_TRIAL_INAPPROPRIATE.
      case TRUSTED ->
          purpose == ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_RETEST
              ? DispositionEligibility.ELIGIBLE
              : DispositionEligibility.TEMPORARILY_UNSUITABLE;
      case REJECTED, QUARANTINED, SUPERSEDED -> DispositionEligibility.FORBIDDEN;
    };
  }

  /**
   * Capability is inspected only for a RESOLVED candidate. Its three checks are independent, so
   * one capability can add up to three block codes.
   */
  private static void structuralResolution(
      DecisionCandidateAssessment assessment, EnumSet<AdmissionReasonCode> blocks) {
    switch (assessment.resolution().status()) {
      case UNKNOWN_CANDIDATE -> blocks.add(AdmissionReasonCode.BLOCK_UNKNOWN_CANDIDATE);
      case EVENT_ONLY -> blocks.add(AdmissionReasonCode.BLOCK_EVENT_ONLY);
      case IMPLEMENTATION_UNAVAILABLE ->
          blocks.add(AdmissionReasonCode.BLOCK_IMPLEMENTATION_UNAVAILABLE);
      case RESOLVED -> {
        ExecutionCapability capability = assessment.resolution().capability();
        if (capability.availability() != ExecutionCapability.Availability.DESCRIBED)
          blocks.add(AdmissionReasonCode.BLOCK_NOT_EXECUTABLE);
        if (capability.lifecycleType()
            != ExecutionCapability.LifecycleType.LIVE_RUNTIME)
          blocks.add(AdmissionReasonCode.BLOCK_UNSUPPORTED_LIFECYCLE);
        if (capability.rollback() == ExecutionCapability.RollbackCapability.NONE
            || capability.rollback() == ExecutionCapability.RollbackCapability.UNKNOWN)
          blocks.add(AdmissionReasonCode.BLOCK_ROLLBACK_INSUFFICIENT);
      }
    }
  }

  /**
   * A missing lifecycle adds no block here; authorityFacts and the positive check decide that case
   * from whether knowledge is present.
   */
  private static void structuralLifecycle(
      DecisionCandidateAssessment assessment, EnumSet<AdmissionReasonCode> blocks) {
    if (!assessment.lifecycle().present()) return;
    CandidateLifecycleSnapshot.CandidateDisposition effective =
        assessment.lifecycle().effectiveDisposition();
    // Only the three forbidden dispositions block. AVAILABLE, EXPERIMENTAL and TRUSTED pass on to
    // dispositionPurposeFacts and the positive check.
    if (effective == CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED)
      blocks.add(AdmissionReasonCode.BLOCK_QUARANTINED);
    else if (effective == CandidateLifecycleSnapshot.CandidateDisposition.REJECTED)
      blocks.add(AdmissionReasonCode.BLOCK_REJECTED);
    else if (effective == CandidateLifecycleSnapshot.CandidateDisposition.SUPERSEDED)
      blocks.add(AdmissionReasonCode.BLOCK_SUPERSEDED);
  }

  /**
   * Each fact blocks on its conflicting value and defers on UNKNOWN. Any other value adds nothing
   * here and is judged later by the positive check.
   */
  private static void structuralFacts(
      DecisionCandidateAssessment assessment,
      ManualAdmissionFacts facts,
      EnumSet<AdmissionReasonCode> blocks,
      EnumSet<AdmissionReasonCode> defers) {
    fact(
        facts.candidateSpec(),
        ManualAdmissionFacts.IdentityFact.MISMATCH,
        ManualAdmissionFacts.IdentityFact.UNKNOWN,
        AdmissionReasonCode.BLOCK_CANDIDATE_SPEC_MISMATCH,
        AdmissionReasonCode.DEFER_CANDIDATE_SPEC_UNKNOWN,
        blocks,
        defers);
    fact(
        facts.target(),
        ManualAdmissionFacts.TargetFact.INCOMPATIBLE,
        ManualAdmissionFacts.TargetFact.UNKNOWN,
        AdmissionReasonCode.BLOCK_TARGET_CONFLICT,
        AdmissionReasonCode.DEFER_TARGET_UNKNOWN,
        blocks,
        defers);
    fact(
        facts.ownership(),
        ManualAdmissionFacts.CompatibilityFact.INCOMPATIBLE,
        ManualAdmissionFacts.CompatibilityFact.UNKNOWN,
        AdmissionReasonCode.BLOCK_OWNERSHIP_CONFLICT,
        AdmissionReasonCode.DEFER_OWNERSHIP_UNKNOWN,
        blocks,
        defers);
    fact(
        facts.rollback(),
        ManualAdmissionFacts.SufficiencyFact.INSUFFICIENT,
        ManualAdmissionFacts.SufficiencyFact.UNKNOWN,
        AdmissionReasonCode.BLOCK_ROLLBACK_INSUFFICIENT,
        AdmissionReasonCode.DEFER_ROLLBACK_UNKNOWN,
        blocks,
        defers);
    fact(
        facts.executor(),
        ManualAdmissionFacts.ExecutorFact.UNAVAILABLE,
        ManualAdmissionFacts.ExecutorFact.UNKNOWN,
        AdmissionReasonCode.BLOCK_EXECUTOR_UNAVAILABLE,
        AdmissionReasonCode.DEFER_EXECUTOR_UNKNOWN,
        blocks,
        defers);
    // The probe fact has two blocking values, so it is handled inline rather than through fact;
    // UNAVAILABLE and INCOMPATIBLE both map to the same block code.
    if (facts.physicalProbe() == ManualAdmissionFacts.ProbeFact.UNAVAILABLE
        || facts.physicalProbe() == ManualAdmissionFacts.ProbeFact.INCOMPATIBLE)
      blocks.add(AdmissionReasonCode.BLOCK_PHYSICAL_PROBE_INCOMPATIBLE);
    else if (facts.physicalProbe() == ManualAdmissionFacts.ProbeFact.UNKNOWN)
      defers.add(AdmissionReasonCode.DEFER_PHYSICAL_PROBE_UNKNOWN);
  }

  /**
   * Adds only defer codes, never blocks. It covers snapshot health, current context availability,
   * a missing lifecycle, lane, recovery and revalidation.
   */
  private static void authorityFacts(
      ManualExperimentAdmissionRequest request,
      DecisionCandidateAssessment assessment,
      ManualAdmissionFacts facts,
      ContextAdmissionSufficiency contextSufficiency,
      EnumSet<AdmissionReasonCode> defers) {
    // Health values other than STALE and DEGRADED add nothing here, but anything except READY
    // still fails the positive check.
    switch (assessment.health().status()) {
      case STALE -> defers.add(AdmissionReasonCode.DEFER_COHERENT_STALE);
      case DEGRADED -> defers.add(AdmissionReasonCode.DEFER_COHERENT_DEGRADED);
      default -> {}
    }
    switch (assessment.currentContext().availability()) {
      case PARTIAL -> {
        // Partial context is accepted only for a controlled trial whose sufficiency is
        // STRUCTURALLY_VERIFIED_PARTIAL; a retest with partial context always defers.
        if (request.purpose()
                != ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_CONTROLLED_TRIAL
            || contextSufficiency
                != ContextAdmissionSufficiency.STRUCTURALLY_VERIFIED_PARTIAL)
          defers.add(AdmissionReasonCode.DEFER_CONTEXT_PARTIAL_UNVERIFIED);
      }
      case UNAVAILABLE -> defers.add(AdmissionReasonCode.DEFER_CONTEXT_UNAVAILABLE);
      default -> {}
    }
    // Knowledge without a lifecycle snapshot leaves the disposition unchecked, so the request
    // waits. With neither present, a controlled trial can still proceed.
    if (!assessment.lifecycle().present() && assessment.knowledge().present())
      defers.add(AdmissionReasonCode.DEFER_LIFECYCLE_UNAVAILABLE);
    switch (facts.lane()) {
      case BUSY -> defers.add(AdmissionReasonCode.DEFER_LANE_BUSY);
      case NOT_QUIESCENT -> defers.add(AdmissionReasonCode.DEFER_LANE_NOT_QUIESCENT);
      case UNKNOWN -> defers.add(AdmissionReasonCode.DEFER_LANE_UNKNOWN);
      default -> {}
    }
    switch (facts.recovery()) {
      case PENDING -> defers.add(AdmissionReasonCode.DEFER_RECOVERY_PENDING);
      case UNKNOWN -> defers.add(AdmissionReasonCode.DEFER_RECOVERY_UNKNOWN);
      default -> {}
    }
    switch (facts.revalidation()) {
      case CHANGED -> defers.add(AdmissionReasonCode.DEFER_REVALIDATION_REQUIRED);
      case UNKNOWN -> defers.add(AdmissionReasonCode.DEFER_REVALIDATION_UNKNOWN);
      default -> {}
    }
  }

  /**
   * Applies only to retests. With no knowledge or no contexts, the history counts as absent.
   * Otherwise one EXACT or STRONG_MATCH context is enough, and failing that the remaining codes
   * say why.
   */
  private static void purposeFacts(
      ManualExperimentAdmissionRequest request,
      DecisionCandidateAssessment assessment,
      EnumSet<AdmissionReasonCode> defers) {
    if (request.purpose() != ManualExperimentAdmissionRequest.AdmissionPurpose.MANUAL_RETEST)
      return;
    if (!assessment.knowledge().present() || assessment.contexts().isEmpty()) {
      defers.add(AdmissionReasonCode.DEFER_RETEST_HISTORY_ABSENT);
      return;
    }
    boolean usable =
        assessment.contexts().stream()
            .anyMatch(
                context ->
                    context.applicability().classification() == ApplicabilityClassification.EXACT
                        || context.applicability().classification()
                            == ApplicabilityClassification.STRONG_MATCH);
    if (usable) return;
    // PARTIAL and UNKNOWN can both be reported, and MISMATCH is added only when neither appears.
    // For example, contexts classified PARTIAL and UNKNOWN add two codes, while contexts of only
    // other classes add MISMATCH alone.
    boolean partial =
        assessment.contexts().stream()
            .anyMatch(
                context -> context.applicability().classification() == ApplicabilityClassification.PARTIAL);
    boolean unknown =
        assessment.contexts().stream()
            .anyMatch(
                context -> context.applicability().classification() == ApplicabilityClassification.UNKNOWN);
    if (partial) defers.add(AdmissionReasonCode.DEFER_RETEST_APPLICABILITY_PARTIAL);
    if (unknown) defers.add(AdmissionReasonCode.DEFER_RETEST_APPLICABILITY_UNKNOWN);
    if (!partial && !unknown)
      defers.add(AdmissionReasonCode.DEFER_RETEST_APPLICABILITY_MISMATCH);
  }

  /**
   * Only a lifecycle that is present can produce the trusted-trial defer, because
   * dispositionEligibility needs a disposition to classify.
   */
  private static void dispositionPurposeFacts(
      ManualExperimentAdmissionRequest request,
      DecisionCandidateAssessment assessment,
      EnumSet<AdmissionReasonCode> defers) {
    if (!assessment.lifecycle().present()) return;
    if (dispositionEligibility(assessment.lifecycle().effectiveDisposition(), request.purpose())
        == DispositionEligibility.TEMPORARILY_UNSUITABLE)
      defers.add(AdmissionReasonCode.DEFER_TRUSTED_CONTROLLED_TRIAL_INAPPROPRIATE);
  }

  /**
   * Compares by reference, which works for the enum constants structuralFacts passes. A value
   * matching neither argument adds nothing.
   */
  private static <E> void fact(
      E actual,
      E incompatible,
      E unknown,
      AdmissionReasonCode block,
      AdmissionReasonCode defer,
      EnumSet<AdmissionReasonCode> blocks,
      EnumSet<AdmissionReasonCode> defers) {
    if (actual == incompatible) blocks.add(block);
    else if (actual == unknown) defers.add(defer);
  }

  /**
   * Immutable result of evaluate. Construction enforces that ALLOW has exactly one reason and a
   * lease seed, while BLOCK and DEFER have at least one reason and no seed.
   */
  public static final class Decision {
    private final AdmissionDecision decision;
    private final AdmissionReasonCode primaryReason;
    private final List<AdmissionReasonCode> reasons;
    private final LeaseSeed leaseSeed;

    private Decision(
        AdmissionDecision decision, EnumSet<AdmissionReasonCode> reasons, LeaseSeed leaseSeed) {
      this.decision = Objects.requireNonNull(decision, "decision");
      if (reasons == null || reasons.isEmpty()) throw new IllegalArgumentException("reasons required");
      // Copied into a list in EnumSet order, so reasons are listed in declaration order and the
      // first entry becomes the primary reason.
      this.reasons = Collections.unmodifiableList(new ArrayList<>(reasons));
      this.primaryReason = this.reasons.get(0);
      this.leaseSeed = leaseSeed;
      // Ties the seed to ALLOW in both directions: an ALLOW without a seed and a BLOCK or DEFER
      // with one are both rejected.
      if ((decision == AdmissionDecision.ALLOW) != (leaseSeed != null))
        throw new IllegalArgumentException("only ALLOW carries a lease seed");
      if (decision == AdmissionDecision.ALLOW && this.reasons.size() != 1)
        throw new IllegalArgumentException("ALLOW requires one positive reason");
    }

    private static Decision block(
        ManualExperimentAdmissionRequest request,
        DecisionCandidateAssessment assessment,
        ManualAdmissionFacts facts,
        EnumSet<AdmissionReasonCode> reasons) {
      return new Decision(AdmissionDecision.BLOCK, reasons, null);
    }

    private static Decision defer(
        ManualExperimentAdmissionRequest request,
        DecisionCandidateAssessment assessment,
        ManualAdmissionFacts facts,
        EnumSet<AdmissionReasonCode> reasons) {
      return new Decision(AdmissionDecision.DEFER, reasons, null);
    }

    private static Decision allow(
        ManualExperimentAdmissionRequest request,
        DecisionCandidateAssessment assessment,
        ManualAdmissionFacts facts,
        ContextAdmissionSufficiency contextSufficiency,
        AdmissionReasonCode reason) {
      // Wrapping the single reason in EnumSet.of satisfies the constructor's one-reason rule for
      // ALLOW; the seed is built from the same inputs evaluate judged.
      return new Decision(
          AdmissionDecision.ALLOW,
          EnumSet.of(reason),
          LeaseSeed.create(request, assessment, facts, contextSufficiency));
    }

    public AdmissionDecision decision() {
      return decision;
    }

    public AdmissionReasonCode primaryReason() {
      return primaryReason;
    }

    public List<AdmissionReasonCode> reasons() {
      return reasons;
    }

    /**
     * Empty for BLOCK and DEFER and present for ALLOW, as the constructor guarantees.
     */
    public Optional<LeaseSeed> leaseSeed() {
      return Optional.ofNullable(leaseSeed);
    }

    public boolean allowed() {
      return decision == AdmissionDecision.ALLOW;
    }
  }

  /**
   * Carries the inputs that admitted a request, together with leaseSeedIdentity. That identity is
   * a hash of a canonical string over the same inputs plus the algorithm id and version.
   */
  public record LeaseSeed(
      String leaseSeedIdentity,
      String requestId,
      ManualExperimentAdmissionRequest.AdmissionPurpose purpose,
      CandidateId candidateId,
      String candidateSpecIdentity,
      String catalogIdentity,
      long coherentGenerationId,
      String coherentSourceIdentity,
      String currentContextIdentity,
      CurrentDecisionContext.Availability currentContextAvailability,
      String lifecyclePayloadHash,
      CandidateLifecycleSnapshot.CandidateDisposition effectiveDisposition,
      CandidateResolution.Status resolutionStatus,
      ContextAdmissionSufficiency contextAdmissionSufficiency,
      ManualAdmissionFacts.TargetFact targetCompatibility,
      String executorBindingIdentity,
      String physicalProbeIdentity) {
    /**
     * Text fields are replaced by what ContractValues.requireText returns. lifecyclePayloadHash
     * and effectiveDisposition may be absent: a null hash becomes an empty string and the
     * disposition stays null.
     */
    public LeaseSeed {
      leaseSeedIdentity = ContractValues.requireText(leaseSeedIdentity, "leaseSeedIdentity");
      requestId = ContractValues.requireText(requestId, "requestId");
      if (purpose == null
          || candidateId == null
          || resolutionStatus == null
          || currentContextAvailability == null
          || contextAdmissionSufficiency == null
          || targetCompatibility == null)
        throw new IllegalArgumentException("lease seed identity fields required");
      candidateSpecIdentity =
          ContractValues.requireText(candidateSpecIdentity, "candidateSpecIdentity");
      catalogIdentity = ContractValues.requireText(catalogIdentity, "catalogIdentity");
      coherentSourceIdentity =
          ContractValues.requireText(coherentSourceIdentity, "coherentSourceIdentity");
      currentContextIdentity =
          ContractValues.requireText(currentContextIdentity, "currentContextIdentity");
      lifecyclePayloadHash = lifecyclePayloadHash == null ? "" : lifecyclePayloadHash;
      executorBindingIdentity =
          ContractValues.requireText(executorBindingIdentity, "executorBindingIdentity");
      physicalProbeIdentity =
          ContractValues.requireText(physicalProbeIdentity, "physicalProbeIdentity");
      // Zero is accepted as a generation; only negative values throw.
      if (coherentGenerationId < 0) throw new IllegalArgumentException("negative generation");
    }

    private static LeaseSeed create(
        ManualExperimentAdmissionRequest request,
        DecisionCandidateAssessment assessment,
        ManualAdmissionFacts facts,
        ContextAdmissionSufficiency contextSufficiency) {
      // The source identity and lifecycle hash are read once and used both in the canonical string
      // and in the record, so the stored values match what was hashed.
      String source =
          ModernDecisionEvidence.coherentSourceIdentity(assessment.health().sources());
      String lifecycleHash = assessment.health().sources().lifecyclePayloadHash();
      CandidateLifecycleSnapshot.CandidateDisposition disposition =
          assessment.lifecycle().effectiveDisposition();
      // Fields are appended under fixed labels in a fixed order. Reordering, renaming or adding a
      // field changes the identity for identical inputs.
      StringBuilder canonical = new StringBuilder(512);
      ContractValues.appendCanonical(canonical, "algorithmId", ALGORITHM_ID);
      ContractValues.appendCanonical(canonical, "version", Integer.toString(VERSION));
      ContractValues.appendCanonical(canonical, "requestId", request.requestId());
      ContractValues.appendCanonical(canonical, "purpose", request.purpose().name());
      ContractValues.appendCanonical(canonical, "candidateId", request.candidateId().value());
      ContractValues.appendCanonical(canonical, "candidateSpec", request.candidateSpecIdentity());
      ContractValues.appendCanonical(canonical, "catalog", facts.catalogIdentity());
      ContractValues.appendCanonical(
          canonical, "generation", Long.toString(assessment.health().generationId()));
      ContractValues.appendCanonical(canonical, "sources", source);
      ContractValues.appendCanonical(
          canonical, "context", assessment.currentContext().canonicalIdentity());
      ContractValues.appendCanonical(
          canonical, "contextAvailability", assessment.currentContext().availability().name());
      ContractValues.appendCanonical(canonical, "lifecyclePayload", lifecycleHash);
      // A null disposition, which occurs when no lifecycle snapshot was supplied, is hashed as an
      // empty value but stored as null.
      ContractValues.appendCanonical(
          canonical, "effectiveDisposition", disposition == null ? "" : disposition.name());
      ContractValues.appendCanonical(
          canonical, "resolution", assessment.resolution().status().name());
      ContractValues.appendCanonical(
          canonical, "contextAdmissionSufficiency", contextSufficiency.name());
      ContractValues.appendCanonical(canonical, "targetCompatibility", facts.target().name());
      ContractValues.appendCanonical(
          canonical, "executorBinding", facts.executorBindingIdentity());
      ContractValues.appendCanonical(
          canonical, "physicalProbe", facts.physicalProbeIdentity());
      // The sha256: prefix names the hash algorithm inside the identity string itself.
      String identity = "sha256:" + ContractValues.sha256(canonical.toString());
      return new LeaseSeed(
          identity,
          request.requestId(),
          request.purpose(),
          request.candidateId(),
          request.candidateSpecIdentity(),
          facts.catalogIdentity(),
          assessment.health().generationId(),
          source,
          assessment.currentContext().canonicalIdentity(),
          assessment.currentContext().availability(),
          lifecycleHash,
          disposition,
          assessment.resolution().status(),
          contextSufficiency,
          facts.target(),
          facts.executorBindingIdentity(),
          facts.physicalProbeIdentity());
    }
  }
}
