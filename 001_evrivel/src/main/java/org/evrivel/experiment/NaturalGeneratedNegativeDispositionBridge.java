/*
 * Decides whether a completed run of a generated candidate should end in a REJECTED or QUARANTINED
 * disposition, and commits that disposition when it should. `evaluate` first checks that all
 * inputs describe the same candidate and experiment. It then resolves the current decision
 * capabilities and builds decision evidence, and splits into two paths. Direct hazards (semantic
 * failure, unsafe safety verdict or failed rollback) go to `quarantine`, which checks the
 * authoritative log, session, reload and context before committing through the quarantine
 * boundary. Repeatable REJECT verdicts go through the decision policy and the manual authority
 * service. After a commit, the coordinator's decision inputs are marked dirty and refreshed; every
 * outcome is a `Result` whose status says why.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateDisposition;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateEvidenceState;

/** Converts exact natural-generated negative evidence into terminal disposition authorities. */
public final class NaturalGeneratedNegativeDispositionBridge {
  /**
   * Outcomes of `evaluate`. Only REJECTED and QUARANTINED results can carry a disposition write,
   * which the `Result` constructor enforces.
   */
  public enum Status {
    NO_NEGATIVE_ACTION,
    NEGATIVE_EVIDENCE_PENDING,
    REJECTED,
    QUARANTINED,
    DEFERRED,
    STALE_DISCARDED,
    HEALTH_FAILURE,
    BLOCKED
  }

  /**
   * Only `recapture` and `coordinator` are null-checked here. Every other component may be null at
   * construction, and `complete` turns a missing one into BLOCKED instead of an exception.
   * `measurement` may stay null only when the causal record shows a direct hazard.
   */
  public record Inputs(
      GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result knowledge,
      GeneratedCandidateRegistration registration,
      CausalLearningRecord causal,
      ExperimentCoordinator.CompletedRuntimeExperiment completed,
      ExperimentCoordinator.CompletedRuntimeMeasurement measurement,
      GeneratedCandidateExperimentalExecutionBoundary.Snapshot execution,
      CanonicalModernExecutorWiring wiring,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture captured,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,
      ExperimentCoordinator coordinator) {
    public Inputs {
      Objects.requireNonNull(recapture, "recapture");
      Objects.requireNonNull(coordinator, "coordinator");
    }
  }

  /**
   * Outcome of one evaluation; `disposition` is null for the non-terminal helper results, and
   * `dispositionWrite` says whether this call appended the event.
   */
  public record Result(
      Status status,
      CandidateDisposition disposition,
      boolean dispositionWrite,
      String detail) {
    public Result {
      Objects.requireNonNull(status, "status");
      // A null detail becomes the empty string, so readers of `detail` never see null.
      detail = detail == null ? "" : detail;
      // Any write that does not target REJECTED or QUARANTINED throws, including a write with a
      // null disposition.
      if (dispositionWrite
          && disposition != CandidateDisposition.REJECTED
          && disposition != CandidateDisposition.QUARANTINED) {
        throw new IllegalArgumentException(
            "negative disposition writes are REJECTED or QUARANTINED only");
      }
    }
  }

  /**
   * These collaborators are created once per bridge and reused by every call; `evaluate` is
   * synchronized, so calls on one instance run one at a time over them.
   */
  private final GeneratedCandidateCurrentDecisionCapabilityBridge decisionCapabilities =
      new GeneratedCandidateCurrentDecisionCapabilityBridge();
  private final ModernCandidateDecisionPolicy decisionPolicy = new ModernCandidateDecisionPolicy();
  private final AutonomousQuarantinePolicy quarantinePolicy = new AutonomousQuarantinePolicy();
  private final AutonomousQuarantineCommitBoundary quarantineCommit =
      new AutonomousQuarantineCommitBoundary();
  private final CandidateDispositionReducer reducer = new CandidateDispositionReducer();

  /**
   * Checks run in a fixed order: input completeness, ownership, capability currency, evidence
   * construction, existing disposition, then the hazard or rejection path. An earlier failure
   * always wins over a later one.
   */
  public synchronized Result evaluate(Inputs in) {
    if (!complete(in)) {
      return blocked("complete exact generated negative-disposition inputs required");
    }
    // Because && binds tighter than ||, the measurement clause only compares experiment ids when a
    // measurement is present. Candidate ids, canonical forms and experiment ids must all agree
    // across registration, causal record, completed experiment and execution snapshot.
    if (!in.registration().candidate().candidateId().equals(in.causal().candidateId())
        || !in.registration().candidate().canonicalForm().equals(
            in.causal().candidateCanonicalForm())
        || !in.completed().experimentId().equals(in.causal().experimentId().value())
        || in.measurement() != null
            && !in.measurement().experimentId().equals(in.completed().experimentId())
        || !in.execution().candidateId().equals(in.causal().candidateId().value())) {
      return blocked("completed result is not owned by the exact generated registration");
    }
    var capabilities =
        decisionCapabilities.resolve(
            in.knowledge(),
            in.registration(),
            in.coordinator(),
            in.wiring(),
            in.captured(),
            in.current());
    // The capability status maps as follows: runtime not current gives STALE_DISCARDED, and
    // coherent input not current gives DEFERRED. Any other status that is not available, or a
    // missing bundle, gives BLOCKED.
    if (capabilities.status()
        == GeneratedCandidateCurrentDecisionCapabilityBridge.Status.RUNTIME_NOT_CURRENT) {
      return stale("runtime changed before negative disposition review");
    }
    if (capabilities.status()
        == GeneratedCandidateCurrentDecisionCapabilityBridge.Status.COHERENT_INPUT_NOT_CURRENT) {
      return deferred("Candidate Knowledge/lifecycle projection is not current yet");
    }
    if (capabilities.status()
            != GeneratedCandidateCurrentDecisionCapabilityBridge.Status
                .DECISION_CAPABILITIES_AVAILABLE
        || capabilities.bundle() == null) {
      return blocked(
          "current generated decision capabilities unavailable: " + capabilities.detail());
    }
    var bundle = capabilities.bundle();
    ModernDecisionEvidenceFactory.Bundle evidenceBundle;
    // The evidence factory uses the wiring's selector. A RuntimeException while building evidence
    // becomes BLOCKED with its message instead of propagating.
    try {
      evidenceBundle =
          new ModernDecisionEvidenceFactory(in.wiring().selector())
              .create(
                  bundle.coherent(),
                  bundle.current(),
                  in.registration().candidate().candidateId());
    } catch (RuntimeException failure) {
      return blocked("exact negative decision evidence unavailable: " + failure.getMessage());
    }
    var evidence = evidenceBundle.evidence();
    var currentDisposition = evidence.currentDisposition();
    // An existing terminal disposition is reported with no write. TRUSTED and SUPERSEDED are left
    // alone, and any other disposition falls through to the hazard checks.
    if (currentDisposition == CandidateDisposition.REJECTED) {
      return terminal(
          Status.REJECTED, currentDisposition, false, "candidate is already authoritatively REJECTED");
    }
    if (currentDisposition == CandidateDisposition.QUARANTINED) {
      return terminal(
          Status.QUARANTINED,
          currentDisposition,
          false,
          "candidate is already authoritatively QUARANTINED");
    }
    if (currentDisposition == CandidateDisposition.TRUSTED
        || currentDisposition == CandidateDisposition.SUPERSEDED) {
      return noAction("trusted/superseded disposition is owned by its dedicated runtime authority");
    }

    // These are the same three tests as `directHazard`, kept as separate flags because the
    // quarantine facts need to know which hazard applied.
    boolean semanticHazard = in.causal().semanticVerdict() == SemanticVerdict.FAIL;
    boolean safetyHazard = in.causal().safetyVerdict() == SafetyVerdict.UNSAFE;
    boolean rollbackHazard =
        in.causal().experimentReasons().contains(ExperimentReason.ROLLBACK_FAILED);
    if (semanticHazard || safetyHazard || rollbackHazard) {
      // Every hazard seen in the causal record must already show in the durable evidence. For
      // example, a record that is UNSAFE with `evidence.safetyUnsafe()` false defers, even when
      // its semantic failure is already reflected.
      if (semanticHazard && !evidence.semanticFailure()
          || safetyHazard && !evidence.safetyUnsafe()
          || rollbackHazard && !evidence.rollbackFailure()) {
        return deferred("durable Candidate Knowledge has not reflected the direct hazard yet");
      }
      return quarantine(in, bundle, evidence, semanticHazard, safetyHazard, rollbackHazard);
    }
    // Without a direct hazard, only a REJECT verdict can lead to a disposition; any other verdict
    // is NO_NEGATIVE_ACTION.
    if (in.causal().experimentVerdict() != ExperimentVerdict.REJECT) {
      return noAction("completed result is not a disposition-negative causal result");
    }
    // A REJECT that does not contribute to causal learning is reported as pending and keeps the
    // current disposition, with no write.
    if (!in.causal().contributesCausalLearning()) {
      return new Result(
          Status.NEGATIVE_EVIDENCE_PENDING,
          currentDisposition,
          false,
          "negative result is durable but not causally eligible for a disposition commit");
    }
    // This path can only write REJECTED, so a critical hazard in the evidence is blocked here
    // instead of being downgraded.
    if (evidence.criticalHazard()) {
      return blocked("critical historical hazard requires the dedicated quarantine authority");
    }
    // The durable evidence state must itself already be REJECTED; until then the result stays
    // pending.
    if (evidence.evidenceState() != CandidateEvidenceState.REJECTED) {
      return new Result(
          Status.NEGATIVE_EVIDENCE_PENDING,
          currentDisposition,
          false,
          "negative causal evidence is durable but Candidate Knowledge has not reached REJECTED repeatability");
    }
    // The request asks to move to REJECTED for negative causal evidence as an administrative
    // actor, timed at the causal record's finish time. The final argument is passed as null.
    var request =
        new ModernCandidateDecisionPolicy.Request(
            evidence,
            CandidateDisposition.REJECTED,
            ModernCandidateDecision.Reason.NEGATIVE_CAUSAL_EVIDENCE,
            ModernCandidateDecision.Actor.ADMINISTRATIVE,
            in.causal().finishedAtEpochMs(),
            null);
    // Policy outcomes map as follows: DEFER gives DEFERRED, NO_OP gives a REJECTED result with no
    // write, and anything other than ALLOW gives BLOCKED.
    var reviewed = decisionPolicy.evaluate(request);
    if (reviewed.outcome() == ModernCandidateDecisionPolicy.Outcome.DEFER) {
      return deferred("negative disposition review deferred: " + reviewed.reason());
    }
    if (reviewed.outcome() == ModernCandidateDecisionPolicy.Outcome.NO_OP) {
      return terminal(
          Status.REJECTED,
          CandidateDisposition.REJECTED,
          false,
          "negative disposition is already effective");
    }
    if (reviewed.outcome() != ModernCandidateDecisionPolicy.Outcome.ALLOW) {
      return blocked("negative disposition review blocked: " + reviewed.reason());
    }
    // The coordinator's commit capability supplies the event store and commit epoch; if it is
    // unavailable, nothing is written.
    var authority = in.coordinator().productivePromotionCommitCapability();
    if (authority.status()
            != ExperimentCoordinator.ProductivePromotionCommitCapabilityStatus
                .COMMIT_CAPABILITY_AVAILABLE
        || authority.capability() == null) {
      return blocked("installed disposition authority unavailable: " + authority.detail());
    }
    // The authority service gets the same request and the same policy instance as the preflight
    // review, plus the coherent snapshot and the evidence's optimization value identity.
    var committed =
        new ManualCandidateAuthorityService(
                authority.capability().eventStore(), decisionPolicy)
            .apply(
                request,
                bundle.coherent(),
                evidenceBundle.optimizationValueIdentity(),
                authority.capability().commitEpochMs());
    // Service outcomes map as follows: DEFERRED gives DEFERRED, BLOCKED gives BLOCKED,
    // FAILED_CLOSED gives HEALTH_FAILURE, and NO_OP gives REJECTED with no write.
    if (committed.status() == ManualCandidateAuthorityService.Status.DEFERRED) {
      return deferred("REJECTED authority deferred: " + committed.detail());
    }
    if (committed.status() == ManualCandidateAuthorityService.Status.BLOCKED) {
      return blocked("REJECTED authority blocked: " + committed.detail());
    }
    if (committed.status() == ManualCandidateAuthorityService.Status.FAILED_CLOSED) {
      return health("REJECTED authority failed closed: " + committed.detail());
    }
    if (committed.status() == ManualCandidateAuthorityService.Status.NO_OP) {
      return terminal(
          Status.REJECTED,
          CandidateDisposition.REJECTED,
          false,
          "REJECTED disposition already effective");
    }
    // The materialized projection must list this candidate as effectively REJECTED. A missing
    // projection, a missing candidate or a different disposition is a health failure.
    var materialized =
        committed.materialized() == null
                ? null
                : committed
                    .materialized()
                    .candidates()
                    .get(in.causal().candidateId().value());
    if (materialized == null
        || materialized.effectiveDisposition() != CandidateDisposition.REJECTED) {
      return health("REJECTED event did not materialize the requested disposition");
    }
    // Only COMMITTED counts as this call's write; any other status that gets here is reported as
    // already committed.
    boolean write = committed.status() == ManualCandidateAuthorityService.Status.COMMITTED;
    // The inputs are marked dirty before the refresh so that `refreshDecisionInputsIfNeeded`
    // rebuilds them after the disposition change.
    in.coordinator().markDecisionInputsDirty("natural-generated-negative-to-rejected");
    in.coordinator().refreshDecisionInputsIfNeeded();
    return terminal(
        Status.REJECTED,
        CandidateDisposition.REJECTED,
        write,
        write
            ? "repeatable negative generated evidence committed REJECTED exactly once"
            : "repeatable negative generated evidence was already committed REJECTED");
  }

  /**
   * Quarantine path for direct hazards. It requires the log to be unchanged since the coherent
   * snapshot, and the hazard to come from the current session and reload, before policy preflight
   * and commit.
   */
  private Result quarantine(
      Inputs in,
      GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle,
      ModernDecisionEvidence evidence,
      boolean semanticHazard,
      boolean safetyHazard,
      boolean rollbackHazard) {
    var authority = in.coordinator().productivePromotionCommitCapability();
    if (authority.status()
            != ExperimentCoordinator.ProductivePromotionCommitCapabilityStatus
                .COMMIT_CAPABILITY_AVAILABLE
        || authority.capability() == null) {
      return blocked("installed quarantine disposition authority unavailable: " + authority.detail());
    }
    // The log is read strictly; an IOException is a health failure rather than a block.
    var eventStore = authority.capability().eventStore();
    CandidateDispositionEventStore.StrictReadResult events;
    try {
      events = eventStore.inspectStrict();
    } catch (IOException failure) {
      return health("authoritative disposition log unavailable: " + failure.getMessage());
    }
    var coherent = bundle.coherent();
    // The log's hash, byte length and event count must equal those recorded in the coherent
    // snapshot. Any difference means events were appended after the evidence was built, so the
    // result is stale.
    if (!events.sha256().equals(coherent.sources().eventLogHash())
        || events.byteLength() != coherent.sources().eventLogByteLength()
        || events.events().size() != coherent.sources().eventCount()) {
      return stale("authoritative disposition log advanced before quarantine review");
    }
    CandidateDisposition authorityDisposition;
    try {
      // The disposition is recomputed from the raw log. A reducer exception means the history
      // itself is invalid, and a mismatch with the evidence means the evidence is stale.
      authorityDisposition =
          reducer.effectiveDisposition(in.causal().candidateId(), events.events());
    } catch (RuntimeException invalid) {
      return health("authoritative disposition history is invalid: " + invalid.getMessage());
    }
    if (authorityDisposition != evidence.currentDisposition()) {
      return stale("quarantine evidence disposition is stale against authority");
    }
    // The completed run's reload epoch is -1 when it is unknown or inconsistent. It must match the
    // bundle's reload epoch, and the run must come from the same server session.
    long reload = completedReload(in);
    if (reload < 0
        || reload != bundle.reloadEpoch()
        || in.causal().serverSessionId() != bundle.serverSessionId()) {
      return stale("completed hazard evidence is not from the current session/reload");
    }
    boolean exactContext = exactHazardContext(in, bundle, reload);
    if (!exactContext) {
      return stale("hazard context/target/environment is not exact enough for global quarantine authority");
    }
    // FAIL maps to VIOLATED and PASS to PRESERVED; any other semantic verdict is UNKNOWN. Safety
    // below follows the same pattern.
    var correctness =
        semanticHazard
            ? AutonomousQuarantineFacts.Correctness.VIOLATED
            : in.causal().semanticVerdict() == SemanticVerdict.PASS
                ? AutonomousQuarantineFacts.Correctness.PRESERVED
                : AutonomousQuarantineFacts.Correctness.UNKNOWN;
    var safety =
        safetyHazard
            ? AutonomousQuarantineFacts.Safety.UNSAFE
            : in.causal().safetyVerdict() == SafetyVerdict.SAFE
                ? AutonomousQuarantineFacts.Safety.SAFE
                : AutonomousQuarantineFacts.Safety.UNKNOWN;
    // The reason follows a fixed precedence. A record with both a semantic FAIL and an UNSAFE
    // verdict yields CORRECTNESS_VIOLATION; rollback is the reason only when neither other hazard
    // holds.
    var reason =
        semanticHazard
            ? AutonomousQuarantineFacts.Reason.CORRECTNESS_VIOLATION
            : safetyHazard
                ? AutonomousQuarantineFacts.Reason.UNSAFE_BEHAVIOR
                : AutonomousQuarantineFacts.Reason.ROLLBACK_INCIDENT;
    var sufficiency =
        in.causal().evidenceQuality() == EvidenceQuality.SUFFICIENT
            ? AutonomousQuarantineFacts.EvidenceSufficiency.SUFFICIENT
            : AutonomousQuarantineFacts.EvidenceSufficiency.UNCERTAIN;
    // The same coherent identity is passed as both the captured and the current identity, because
    // the log check above already tied them together.
    String coherentIdentity = ModernDecisionEvidence.coherentSourceIdentity(coherent.sources());
    AutonomousQuarantineFacts facts;
    try {
      // Rollback status rules: a rollback hazard gives FAILED, and a valid rollback gives
      // VERIFIED; otherwise it is FAILED if anything was applied and PENDING if nothing was.
      // Recovery status rules: a rollback hazard gives FAILED, and a missing measurement gives
      // PENDING; otherwise `recoveryVerified` decides between VERIFIED and FAILED.
      facts =
          AutonomousQuarantineFacts.capture(
              in.registration(),
              in.causal(),
              List.of(),
              events.sha256(),
              authorityDisposition,
              in.registration().canonicalRuntimeContext(),
              coherentIdentity,
              coherentIdentity,
              in.causal().serverSessionId(),
              bundle.serverSessionId(),
              reload,
              bundle.reloadEpoch(),
              rollbackHazard
                  ? AutonomousQuarantineFacts.Status.FAILED
                  : in.completed().rollbackValid()
                      ? AutonomousQuarantineFacts.Status.VERIFIED
                      : in.execution().applyCount() > 0
                          ? AutonomousQuarantineFacts.Status.FAILED
                          : AutonomousQuarantineFacts.Status.PENDING,
              rollbackHazard
                  ? AutonomousQuarantineFacts.Status.FAILED
                  : in.measurement() == null
                      ? AutonomousQuarantineFacts.Status.PENDING
                      : recoveryVerified(in.measurement())
                          ? AutonomousQuarantineFacts.Status.VERIFIED
                          : AutonomousQuarantineFacts.Status.FAILED,
              correctness,
              safety,
              reason,
              sufficiency,
              AutonomousQuarantineFacts.Scope.GLOBAL,
              in.execution().applyCount() > 0,
              exactContext,
              false);
    } catch (RuntimeException invalid) {
      return blocked("exact autonomous quarantine facts unavailable: " + invalid.getMessage());
    }
    // Preflight outcomes map as follows: DEFER gives DEFERRED, and NO_ACTION is terminal only when
    // the reason is ALREADY_QUARANTINED. Anything other than ALLOW_QUARANTINE gives BLOCKED.
    var preflight = quarantinePolicy.evaluate(facts, in.causal());
    if (preflight.decision() == AutonomousQuarantinePolicy.Decision.DEFER) {
      return deferred("autonomous quarantine deferred: " + preflight.reason());
    }
    if (preflight.decision() == AutonomousQuarantinePolicy.Decision.NO_ACTION) {
      if (preflight.reason() == AutonomousQuarantinePolicy.Reason.ALREADY_QUARANTINED) {
        return terminal(
            Status.QUARANTINED,
            CandidateDisposition.QUARANTINED,
            false,
            "candidate is already authoritatively QUARANTINED");
      }
      return blocked("direct hazard produced no quarantine authority: " + preflight.reason());
    }
    if (preflight.decision() != AutonomousQuarantinePolicy.Decision.ALLOW_QUARANTINE) {
      return blocked("autonomous quarantine blocked: " + preflight.reason());
    }
    // The registry must be READY, and its chain head must be exactly "sha256:" followed by 64
    // lowercase hex characters. The same head is later required to be unchanged at recapture.
    String registryHead = in.current().registry().health().chainHead();
    if (in.current().registry().health().status() != GeneratedCandidateRegistry.Status.READY
        || registryHead == null
        || !registryHead.matches("sha256:[0-9a-f]{64}")) {
      return health("generated registry head is not healthy for quarantine commit");
    }
    var initial =
        AutonomousQuarantineCommitBoundary.Capture.create(
            facts, in.causal(), registryHead, true);
    // Receipts are stored in a file beside the disposition event log, resolved from the event
    // store's path.
    var receipts =
        new AutonomousQuarantineReceiptStore(
            eventStore.path().resolveSibling("autonomous-quarantine-receipts.jsonl"));
    // The recapture lambda re-reads runtime state through `recaptureQuarantine`, which returns
    // null when anything it checks has moved since this capture.
    var committed =
        quarantineCommit.commit(
            new AutonomousQuarantineCommitBoundary.Inputs(
                preflight,
                initial,
                () -> recaptureQuarantine(in, facts, registryHead),
                eventStore,
                receipts,
                coherent.knowledge(),
                authority.capability().commitEpochMs()));
    // The switch covers every commit status without a default. For RECONCILIATION_REQUIRED, the
    // QUARANTINED event is durable, so whether this call counts as a write follows
    // `commitAttempted`.
    return switch (committed.status()) {
      case COMMITTED -> quarantineCommitted(
          in,
          true,
          "direct generated correctness/safety hazard committed QUARANTINED exactly once");
      case ALREADY_COMMITTED, ALREADY_QUARANTINED, RECONCILED -> quarantineCommitted(
          in,
          false,
          "direct generated hazard quarantine was already durable/reconciled");
      case RECONCILIATION_REQUIRED -> quarantineCommitted(
          in,
          committed.commitAttempted(),
          "QUARANTINED event is durable; non-authoritative receipt reconciliation remains required");
      case STALE_DISCARDED -> stale("quarantine recapture became stale");
      case HEALTH_FAILURE -> health("autonomous quarantine authority health failure");
      case EVENT_WRITE_FAILED -> health("autonomous quarantine event write failed");
      case BLOCKED -> blocked("autonomous quarantine commit boundary blocked");
    };
  }

  /**
   * Returns a fresh capture built from the same facts, or null when the runtime is no longer the
   * same, or when the registry or coherent snapshot is not ready. It also returns null when the
   * coherent identity or registry head differs from the first capture. Supplier exceptions also
   * yield null instead of propagating into the commit boundary.
   */
  private AutonomousQuarantineCommitBoundary.Capture recaptureQuarantine(
      Inputs in, AutonomousQuarantineFacts facts, String expectedRegistryHead) {
    try {
      var current = in.recapture().get();
      if (!sameRuntime(in.registration(), in.current(), current)
          || current.registry().health().status() != GeneratedCandidateRegistry.Status.READY
          || current.coherent() == null
          || !current.coherent().ready()
          || !facts.currentCoherentSourceIdentity().equals(
              ModernDecisionEvidence.coherentSourceIdentity(current.coherent().sources()))
          || !expectedRegistryHead.equals(current.registry().health().chainHead())) {
        return null;
      }
      return AutonomousQuarantineCommitBoundary.Capture.create(
          facts, in.causal(), current.registry().health().chainHead(), true);
    } catch (RuntimeException failure) {
      return null;
    }
  }

  /**
   * Every quarantine outcome that leaves the candidate QUARANTINED refreshes the coordinator's
   * decision inputs, including outcomes with no write.
   */
  private Result quarantineCommitted(Inputs in, boolean write, String detail) {
    in.coordinator().markDecisionInputsDirty("natural-generated-hazard-to-quarantined");
    in.coordinator().refreshDecisionInputsIfNeeded();
    return terminal(Status.QUARANTINED, CandidateDisposition.QUARANTINED, write, detail);
  }

  /**
   * The wiring must be the exact productive reference. A measurement is optional only for direct
   * hazards, so a plain REJECT verdict without a measurement is BLOCKED.
   */
  private static boolean complete(Inputs in) {
    return in != null
        && in.knowledge() != null
        && in.registration() != null
        && in.causal() != null
        && in.completed() != null
        && in.execution() != null
        && in.wiring() != null
        && in.wiring().exactProductiveReference()
        && in.captured() != null
        && in.current() != null
        && (in.measurement() != null || directHazard(in.causal()));
  }

  /**
   * A record counts as a direct hazard when any one of the three conditions holds.
   */
  private static boolean directHazard(CausalLearningRecord causal) {
    return causal != null
        && (causal.semanticVerdict() == SemanticVerdict.FAIL
            || causal.safetyVerdict() == SafetyVerdict.UNSAFE
            || causal.experimentReasons().contains(ExperimentReason.ROLLBACK_FAILED));
  }

  /**
   * The session, reload epoch, observed target key and canonical identity must all match the
   * expected capture. The durable registration under this candidate id must equal the given one,
   * and its runtime context must still equal the current canonical identity.
   */
  private static boolean sameRuntime(
      GeneratedCandidateRegistration registration,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture expected,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current) {
    if (registration == null
        || expected == null
        || current == null
        || !current.ready()
        || current.serverSessionId() != expected.serverSessionId()
        || current.reloadEpoch() != expected.reloadEpoch()
        || !current.observedTargetKey().equals(expected.observedTargetKey())
        || !current.current().canonicalIdentity().equals(expected.current().canonicalIdentity())) {
      return false;
    }
    var durable =
        current.registry().registrations().get(registration.candidate().candidateId().value());
    return registration.equals(durable)
        && registration.canonicalRuntimeContext().equals(current.current().canonicalIdentity());
  }

  private static boolean exactHazardContext(
      Inputs in,
      GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle bundle,
      long reload) {
    // The hazard context requires a described current context with both environment and target.
    // Canonical identity, environment fingerprint, reload, target key and group key must match
    // what the causal record saw.
    var current = bundle.current();
    if (current == null
        || current.availability() != CurrentDecisionContext.Availability.DESCRIBED
        || current.environment() == null
        || current.target() == null) {
      return false;
    }
    if (!in.registration().canonicalRuntimeContext().equals(current.canonicalIdentity())
        || !in.causal().environmentFingerprintHash().equals(current.environment().fingerprintHash())
        || current.environment().reloadEpoch() != reload
        || !in.causal().targetKey().equals(current.target().targetKey())
        || !in.causal().groupKey().equals(current.target().groupKey())) {
      return false;
    }
    // An UNKNOWN registered runtime side never matches, even when the observed side is also
    // UNKNOWN.
    var registered =
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(in.registration().runtimeSide());
    var observed =
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.from(
            current.environment().side());
    return registered != CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
        && registered == observed;
  }

  /**
   * Without a measurement, the reload epoch comes from the causal environment descriptor, or -1 if
   * there is none. With one, the pre, treatment and recovery windows must each start and end in
   * the same reload, and all three must agree. For example, epochs 3/3, 3/3 and 3/4 give -1.
   */
  private static long completedReload(Inputs in) {
    var measurement = in.measurement();
    if (measurement == null) {
      var environment =
          in.causal().environmentDescriptorOptional().orElse(null);
      return environment == null ? -1L : environment.reloadEpoch();
    }
    Long value = null;
    for (var window :
        List.of(measurement.pre(), measurement.treatment(), measurement.recovery())) {
      var start = window.summary().startContext().orElse(null);
      var end = window.summary().endContext().orElse(null);
      if (start == null || end == null || start.reloadEpoch() != end.reloadEpoch()) {
        return -1L;
      }
      if (value == null) {
        value = start.reloadEpoch();
      } else if (value.longValue() != start.reloadEpoch()) {
        return -1L;
      }
    }
    return value == null ? -1L : value.longValue();
  }

  /**
   * Recovery counts as verified only with positive duration, at least one sample, at least one
   * valid sample, and an active lifecycle throughout the window.
   */
  private static boolean recoveryVerified(
      ExperimentCoordinator.CompletedRuntimeMeasurement measurement) {
    var summary = measurement.recovery().summary();
    return summary.durationNs() > 0
        && summary.sampleCount() > 0
        && summary.validSampleCount() > 0
        && summary.activeLifecycleThroughout();
  }

  /**
   * These helpers build results with no disposition and no write, so they can never break the
   * `Result` write rule.
   */
  private static Result noAction(String detail) {
    return new Result(Status.NO_NEGATIVE_ACTION, null, false, detail);
  }

  private static Result deferred(String detail) {
    return new Result(Status.DEFERRED, null, false, detail);
  }

  private static Result stale(String detail) {
    return new Result(Status.STALE_DISCARDED, null, false, detail);
  }

  private static Result health(String detail) {
    return new Result(Status.HEALTH_FAILURE, null, false, detail);
  }

  private static Result blocked(String detail) {
    return new Result(Status.BLOCKED, null, false, detail);
  }

  /**
   * This is the only helper that passes a disposition and a write flag; every caller uses REJECTED
   * or QUARANTINED.
   */
  private static Result terminal(
      Status status, CandidateDisposition disposition, boolean write, String detail) {
    return new Result(status, disposition, write, detail);
  }
}
