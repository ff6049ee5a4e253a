/*
 * Keeps a bounded, synchronized diagnostic trail of admission command evaluations and of one
 * lease's lifecycle. Each recording method replaces the matching current-state field and appends a
 * numbered Event to a deque capped at 32 entries, dropping the oldest. A lease moves to PENDING
 * through recordLeaseCreated and to REVALIDATING through beginRevalidation. One of the four
 * revalidation outcome methods then marks it CONSUMED (passed) or INVALIDATED (the others), and
 * cancel can mark it CANCELLED. snapshot() copies all of this state under the same monitor into an
 * immutable Snapshot.
 */
package org.evrivel.experiment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Bounded mutable lifecycle diagnostics for admission commands and leases. */
public final class AdmissionRuntimeTelemetry {
  /**
   * Once a 33rd event is added, the oldest is evicted, so a snapshot's first sequence can be above
   * 1 even though sequences still increase.
   */
  private static final int MAX_EVENTS = 32;

  /**
   * CREATED is set and then replaced by PENDING inside one synchronized call, so snapshot() never
   * observes CREATED on the lease.
   */
  public enum LeaseState {
    NONE,
    CREATED,
    PENDING,
    REVALIDATING,
    CONSUMED,
    INVALIDATED,
    CANCELLED
  }

  /**
   * beginRevalidation does not reset this, so during a second revalidation the previous outcome is
   * still reported.
   */
  public enum RevalidationResult {
    NOT_ATTEMPTED,
    PASSED,
    NO_CURRENT_SEED,
    MISMATCH,
    EXCEPTION
  }

  public enum EventType {
    COMMAND_EVALUATED,
    LEASE_CREATED,
    LEASE_PENDING,
    REVALIDATION_STARTED,
    FRESH_ADMISSION_EVALUATED,
    REVALIDATION_PASSED,
    REVALIDATION_NO_CURRENT_SEED,
    REVALIDATION_MISMATCH,
    REVALIDATION_EXCEPTION,
    LEASE_CONSUMED,
    LEASE_INVALIDATED,
    LEASE_CANCELLED,
    START_SESSION_ATTEMPTED,
    START_SESSION_STARTED,
    START_SESSION_REJECTED
  }

  /**
   * Flattened view of one evaluation: enum values are stored by name, and absent parts of the
   * result are stored as "".
   */
  public record CommandSnapshot(
      boolean present,
      String requestLiteral,
      String mappingStatus,
      String requestId,
      String candidateId,
      String purpose,
      String admissionDecision,
      String primaryReason,
      String contextAvailability,
      String contextAdmissionSufficiency,
      String contextIdentity,
      String targetCompatibility,
      String resolutionStatus,
      String executorBindingStatus,
      String executorBindingIdentity,
      String physicalProbeStatus,
      String physicalProbeIdentity,
      long coherentGenerationId,
      String coherentSourceIdentity) {
    /**
     * Mapping status and decision use "NONE" to match what evaluationSnapshot writes when there is
     * no decision; present is false.
     */
    static CommandSnapshot empty() {
      return new CommandSnapshot(false, "", "NONE", "", "", "", "NONE", "", "", "", "", "", "", "", "", "", "", 0L, "");
    }
  }

  public record LeaseSnapshot(
      boolean present,
      LeaseState state,
      String leaseIdentity,
      String leaseSeedIdentity,
      long armGeneration,
      String requestId,
      String purpose,
      String candidateId,
      String candidateSpecIdentity,
      String catalogIdentity,
      long coherentGenerationId,
      String coherentSourceIdentity,
      String contextIdentity,
      String contextAvailability,
      String contextAdmissionSufficiency,
      String lifecyclePayloadIdentity,
      String effectiveDisposition,
      String resolutionStatus,
      String targetCompatibility,
      String executorBindingIdentity,
      String physicalProbeIdentity) {
    static LeaseSnapshot empty() {
      return new LeaseSnapshot(false, LeaseState.NONE, "", "", 0L, "", "", "", "", "", 0L, "", "", "", "", "", "", "", "", "", "");
    }

    /**
     * Copies every field and swaps only the state, so PENDING keeps the identities captured at
     * CREATED without re-reading the lease.
     */
    LeaseSnapshot withState(LeaseState next) {
      return new LeaseSnapshot(present, next, leaseIdentity, leaseSeedIdentity, armGeneration, requestId, purpose, candidateId,
          candidateSpecIdentity, catalogIdentity, coherentGenerationId, coherentSourceIdentity, contextIdentity, contextAvailability,
          contextAdmissionSufficiency, lifecyclePayloadIdentity, effectiveDisposition, resolutionStatus, targetCompatibility,
          executorBindingIdentity, physicalProbeIdentity);
    }
  }

  public record Event(long sequence, EventType type, String detail) {
    /**
     * A sequence must be positive; add numbers events from 1, and a null detail becomes "".
     */
    public Event {
      if (sequence <= 0 || type == null) {
        throw new IllegalArgumentException("event identity required");
      }
      detail = detail == null ? "" : detail;
    }
  }

  public record Snapshot(
      CommandSnapshot command,
      CommandSnapshot freshRevalidationAdmission,
      LeaseSnapshot lease,
      long revalidationAttempts,
      RevalidationResult lastRevalidationResult,
      Boolean lastSeedMatch,
      String lastRevalidatedSeedIdentity,
      Long revalidationStartedSequence,
      Long revalidationCompletedSequence,
      Long startSessionAttemptSequence,
      Long startSessionStartedSequence,
      List<Event> events) {
    /**
     * Null parts become empty placeholders, while lastSeedMatch and the sequence fields may stay
     * null to mean "has not happened".
     */
    public Snapshot {
      command = command == null ? CommandSnapshot.empty() : command;
      freshRevalidationAdmission = freshRevalidationAdmission == null ? CommandSnapshot.empty() : freshRevalidationAdmission;
      lease = lease == null ? LeaseSnapshot.empty() : lease;
      if (revalidationAttempts < 0 || lastRevalidationResult == null) {
        throw new IllegalArgumentException("valid revalidation diagnostics required");
      }
      lastRevalidatedSeedIdentity = lastRevalidatedSeedIdentity == null ? "" : lastRevalidatedSeedIdentity;
      events = List.copyOf(events == null ? List.of() : events);
    }
  }

  /**
   * All mutable state below is guarded by this object's monitor; add and invalidate are called
   * only from synchronized methods.
   */
  private final ArrayDeque<Event> events = new ArrayDeque<>();
  /**
   * Pre-incremented in add, so the first event gets sequence 1.
   */
  private long nextSequence;
  private CommandSnapshot command = CommandSnapshot.empty();
  private CommandSnapshot freshRevalidationAdmission = CommandSnapshot.empty();
  private LeaseSnapshot lease = LeaseSnapshot.empty();
  private long revalidationAttempts;
  private RevalidationResult lastRevalidationResult = RevalidationResult.NOT_ATTEMPTED;
  /**
   * Null means no revalidation outcome has been recorded since the last beginRevalidation, or none
   * has been recorded yet.
   */
  private Boolean lastSeedMatch;
  private String lastRevalidatedSeedIdentity = "";
  /**
   * These hold sequences returned by add and may refer to events already evicted from the deque.
   */
  private Long revalidationStartedSequence;
  private Long revalidationCompletedSequence;
  private Long startSessionAttemptSequence;
  private Long startSessionStartedSequence;

  /**
   * A null result records nothing. With no decision the event detail is "NONE:", because the
   * decision becomes "NONE" and the reason "".
   */
  synchronized void recordCommandAdmission(
      String requestLiteral, ManualExperimentAdmissionDryRunService.Result result) {
    if (result == null) {
      return;
    }
    command = evaluationSnapshot(requestLiteral, result);
    add(EventType.COMMAND_EVALUATED, command.admissionDecision() + ":" + command.primaryReason());
  }

  /**
   * Stored separately from command, so the admission re-evaluated during revalidation does not
   * overwrite the original command evaluation.
   */
  synchronized void recordFreshRevalidationAdmission(
      String requestLiteral, ManualExperimentAdmissionDryRunService.Result result) {
    if (result == null) {
      return;
    }
    freshRevalidationAdmission = evaluationSnapshot(requestLiteral, result);
    add(EventType.FRESH_ADMISSION_EVALUATED,
        freshRevalidationAdmission.admissionDecision() + ":" + freshRevalidationAdmission.primaryReason());
  }

  /**
   * mapping() is dereferenced directly. The request, assessment, decision and facts may each be
   * null, which yields "" or a generation of 0. Context sufficiency needs both the assessment and
   * the facts.
   */
  private static CommandSnapshot evaluationSnapshot(
      String requestLiteral, ManualExperimentAdmissionDryRunService.Result result) {
    var mapping = result.mapping();
    var request = mapping.request();
    var assessment = result.assessment();
    var decision = result.decision();
    String candidateId = request == null ? "" : request.candidateId().value();
    String purpose = request == null ? "" : request.purpose().name();
    String requestId = request == null ? "" : request.requestId();
    String contextAvailability = assessment == null ? "" : assessment.currentContext().availability().name();
    String contextIdentity = assessment == null ? "" : assessment.currentContext().canonicalIdentity();
    String contextSufficiency = assessment == null || result.facts() == null
        ? ""
        : ContextAdmissionSufficiency.derive(assessment, result.facts()).name();
    String sourceIdentity = assessment == null
        ? ""
        : ModernDecisionEvidence.coherentSourceIdentity(assessment.health().sources());
    return new CommandSnapshot(true, text(requestLiteral), mapping.status().name(), requestId,
        candidateId, purpose,
        decision == null ? "NONE" : decision.decision().name(),
        decision == null ? "" : decision.primaryReason().name(),
        contextAvailability, contextSufficiency, contextIdentity,
        result.targetCompatibility() == null ? "" : result.targetCompatibility().name(),
        assessment == null ? "" : assessment.resolution().status().name(),
        result.executorBinding() == null ? "" : result.executorBinding().status().name(),
        result.facts() == null ? "" : result.facts().executorBindingIdentity(),
        result.physicalProbe() == null ? "" : result.physicalProbe().status().name(),
        result.facts() == null ? "" : result.facts().physicalProbeIdentity(),
        assessment == null ? 0L : assessment.health().generationId(), sourceIdentity);
  }

  /**
   * Emits two events carrying the same lease identity, LEASE_CREATED then LEASE_PENDING, with
   * consecutive sequences.
   */
  synchronized void recordLeaseCreated(AdmissionLease created) {
    if (created == null) {
      return;
    }
    lease = from(created, LeaseState.CREATED);
    add(EventType.LEASE_CREATED, created.leaseIdentity());
    lease = lease.withState(LeaseState.PENDING);
    add(EventType.LEASE_PENDING, created.leaseIdentity());
  }

  /**
   * A null lease changes nothing, including the attempt count. Otherwise the seed match and seed
   * identity are cleared, so values from the previous attempt cannot leak into this one.
   */
  synchronized void beginRevalidation(AdmissionLease current) {
    if (current == null) {
      return;
    }
    revalidationAttempts += 1;
    lease = from(current, LeaseState.REVALIDATING);
    lastSeedMatch = null;
    lastRevalidatedSeedIdentity = "";
    revalidationStartedSequence = add(EventType.REVALIDATION_STARTED, current.leaseIdentity());
  }

  /**
   * The completed sequence marks REVALIDATION_PASSED, and LEASE_CONSUMED takes the next sequence,
   * one higher.
   */
  synchronized void revalidationPassed(AdmissionLease current, ManualExperimentAdmissionPolicy.LeaseSeed seed) {
    lastRevalidationResult = RevalidationResult.PASSED;
    lastSeedMatch = Boolean.TRUE;
    lastRevalidatedSeedIdentity = seed.leaseSeedIdentity();
    revalidationCompletedSequence = add(EventType.REVALIDATION_PASSED, seed.leaseSeedIdentity());
    lease = from(current, LeaseState.CONSUMED);
    add(EventType.LEASE_CONSUMED, current.leaseIdentity());
  }

  /**
   * With no seed available, the event detail is the lease identity rather than a seed identity.
   */
  synchronized void revalidationNoCurrentSeed(AdmissionLease current) {
    lastRevalidationResult = RevalidationResult.NO_CURRENT_SEED;
    lastSeedMatch = Boolean.FALSE;
    lastRevalidatedSeedIdentity = "";
    revalidationCompletedSequence = add(EventType.REVALIDATION_NO_CURRENT_SEED, current.leaseIdentity());
    invalidate(current);
  }

  /**
   * A null seed is allowed here and yields an empty seed identity and an empty event detail.
   */
  synchronized void revalidationMismatch(AdmissionLease current, ManualExperimentAdmissionPolicy.LeaseSeed seed) {
    lastRevalidationResult = RevalidationResult.MISMATCH;
    lastSeedMatch = Boolean.FALSE;
    lastRevalidatedSeedIdentity = seed == null ? "" : seed.leaseSeedIdentity();
    revalidationCompletedSequence = add(EventType.REVALIDATION_MISMATCH, lastRevalidatedSeedIdentity);
    invalidate(current);
  }

  /**
   * Only the exception's simple class name is recorded, not its message.
   */
  synchronized void revalidationException(AdmissionLease current, Throwable failure) {
    lastRevalidationResult = RevalidationResult.EXCEPTION;
    lastSeedMatch = Boolean.FALSE;
    lastRevalidatedSeedIdentity = "";
    revalidationCompletedSequence = add(EventType.REVALIDATION_EXCEPTION,
        failure == null ? "" : failure.getClass().getSimpleName());
    invalidate(current);
  }

  /**
   * Records only the attempt; the lease state is left unchanged.
   */
  synchronized void startSessionAttempt(AdmissionLease current) {
    startSessionAttemptSequence = add(EventType.START_SESSION_ATTEMPTED,
        current == null ? "" : current.leaseIdentity());
  }

  /**
   * On rejection, REJECTED is logged before cancel. If the lease is already invalidated or
   * cancelled, only the REJECTED event is added.
   */
  synchronized void startSessionOutcome(AdmissionLease current, boolean started) {
    if (started) {
      startSessionStartedSequence = add(EventType.START_SESSION_STARTED,
          current == null ? "" : current.leaseIdentity());
    } else {
      add(EventType.START_SESSION_REJECTED, current == null ? "" : current.leaseIdentity());
      cancel(current, "start-session-rejected");
    }
  }

  /**
   * The guard checks the stored lease state, not the passed lease, so a CONSUMED lease can still
   * become CANCELLED, but INVALIDATED and CANCELLED are final here.
   */
  synchronized void cancel(AdmissionLease current, String reason) {
    if (current == null || lease.state() == LeaseState.CANCELLED || lease.state() == LeaseState.INVALIDATED) {
      return;
    }
    lease = from(current, LeaseState.CANCELLED);
    add(EventType.LEASE_CANCELLED, text(reason));
  }

  /**
   * The deque is copied while the lock is held, and Snapshot then makes the list immutable, so
   * later events don't change a returned snapshot.
   */
  synchronized Snapshot snapshot() {
    return new Snapshot(command, freshRevalidationAdmission, lease, revalidationAttempts,
        lastRevalidationResult, lastSeedMatch, lastRevalidatedSeedIdentity,
        revalidationStartedSequence, revalidationCompletedSequence,
        startSessionAttemptSequence, startSessionStartedSequence, new ArrayList<>(events));
  }

  /**
   * Called right after the completion event, so LEASE_INVALIDATED always follows the completed
   * sequence by one.
   */
  private void invalidate(AdmissionLease current) {
    lease = from(current, LeaseState.INVALIDATED);
    add(EventType.LEASE_INVALIDATED, current.leaseIdentity());
  }

  private long add(EventType type, String detail) {
    long sequence = ++nextSequence;
    // Catches wraparound: after Long.MAX_VALUE the increment gives a negative value, and the
    // method throws instead of reusing numbers.
    if (sequence <= 0) {
      throw new IllegalStateException("admission event sequence exhausted");
    }
    events.addLast(new Event(sequence, type, detail));
    // A loop rather than a single removal keeps the deque at most MAX_EVENTS long.
    while (events.size() > MAX_EVENTS) {
      events.removeFirst();
    }
    return sequence;
  }

  /**
   * Identities come from the lease's seed. effectiveDisposition may be null and becomes "", while
   * the other seed enums are dereferenced directly. The payload hash is stored as
   * lifecyclePayloadIdentity.
   */
  private static LeaseSnapshot from(AdmissionLease lease, LeaseState state) {
    ManualExperimentAdmissionPolicy.LeaseSeed seed = lease.seed();
    return new LeaseSnapshot(true, state, lease.leaseIdentity(), seed.leaseSeedIdentity(),
        lease.armGeneration(), seed.requestId(), seed.purpose().name(), seed.candidateId().value(),
        seed.candidateSpecIdentity(), seed.catalogIdentity(), seed.coherentGenerationId(),
        seed.coherentSourceIdentity(), seed.currentContextIdentity(),
        seed.currentContextAvailability().name(), seed.contextAdmissionSufficiency().name(),
        seed.lifecyclePayloadHash(), seed.effectiveDisposition() == null ? "" : seed.effectiveDisposition().name(),
        seed.resolutionStatus().name(), seed.targetCompatibility().name(),
        seed.executorBindingIdentity(), seed.physicalProbeIdentity());
  }

  private static String text(String value) {
    return value == null ? "" : value;
  }
}
