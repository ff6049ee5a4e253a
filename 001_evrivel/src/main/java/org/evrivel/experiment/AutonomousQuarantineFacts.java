/*
 * Record holding one candidate's quarantine facts, checked and fixed to a single canonical string
 * and hash identity. capture takes a generated registration, its causal record and optional
 * prior-good records, checks that they all belong to the same candidate, turns the records into
 * codec hashes and builds the canonical form and its sha256 identity. The compact constructor
 * normalizes the text and hash fields and rebuilds the canonical form from them, then rejects the
 * instance unless the supplied canonicalForm and identity match. As a result, every instance's
 * identity follows from its field values and cannot be set separately. AutonomousQuarantinePolicy
 * reads these facts and uses identity to key its decisions.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/** Exact owned facts the preflight may recommend quarantining on. It performs no I/O or mutation. */
public record AutonomousQuarantineFacts(
    int schemaVersion,
    CandidateId candidateId,
    String strategySpecIdentity,
    String registrationIdentity,
    String semanticFingerprint,
    String lifecycleBaseIdentity,
    CandidateLifecycleSnapshot.CandidateDisposition lifecycleDisposition,
    String causalRecordIdentity,
    SortedSet<String> priorGoodEvidence,
    String contextIdentity,
    String coherentSourceIdentity,
    String currentCoherentSourceIdentity,
    long sessionId,
    long currentSessionId,
    long reloadEpoch,
    long currentReloadEpoch,
    Status rollbackStatus,
    Status recoveryStatus,
    Correctness correctness,
    Safety safety,
    String bindingState,
    Reason quarantineReason,
    EvidenceSufficiency evidenceSufficiency,
    Scope scope,
    boolean physicalApplication,
    boolean contextUnambiguous,
    boolean benignEnvironmentDrift,
    String canonicalForm,
    String identity
) {
  /**
   * The constructor rejects any other schemaVersion, and the value is also the first canonical
   * entry, so changing it changes every identity.
   */
  public static final int SCHEMA_VERSION = 1;

  public AutonomousQuarantineFacts {
    // Null enums and the candidate id are rejected here, before canonical calls name() or value()
    // on them. The four session and reload counters must be zero or more. String fields are
    // checked by text and hash below.
    if (schemaVersion != SCHEMA_VERSION || candidateId == null || lifecycleDisposition == null
        || rollbackStatus == null || recoveryStatus == null || correctness == null || safety == null
        || quarantineReason == null || evidenceSufficiency == null || scope == null
        || sessionId < 0 || currentSessionId < 0 || reloadEpoch < 0 || currentReloadEpoch < 0) {
      throw new IllegalArgumentException("complete quarantine facts required");
    }
    strategySpecIdentity = text(strategySpecIdentity);
    registrationIdentity = text(registrationIdentity);
    semanticFingerprint = text(semanticFingerprint);
    lifecycleBaseIdentity = hash(lifecycleBaseIdentity);
    causalRecordIdentity = hash(causalRecordIdentity);
    contextIdentity = text(contextIdentity);
    coherentSourceIdentity = hash(coherentSourceIdentity);
    currentCoherentSourceIdentity = hash(currentCoherentSourceIdentity);
    bindingState = text(bindingState);
    // A sorted, unmodifiable copy makes the canonical order independent of the caller's order:
    // input {"b","a"} gives priorGood entries a then b. A null set becomes empty.
    priorGoodEvidence = immutable(priorGoodEvidence);
    // The canonical form is rebuilt from the normalized values, not the raw arguments, so the
    // supplied canonicalForm must match exactly what normalization produced.
    String expected = canonical(candidateId, strategySpecIdentity, registrationIdentity,
        semanticFingerprint, lifecycleBaseIdentity, lifecycleDisposition, causalRecordIdentity,
        priorGoodEvidence, contextIdentity, coherentSourceIdentity, currentCoherentSourceIdentity,
        sessionId, currentSessionId, reloadEpoch, currentReloadEpoch, rollbackStatus,
        recoveryStatus, correctness, safety, bindingState, quarantineReason, evidenceSufficiency,
        scope, physicalApplication, contextUnambiguous, benignEnvironmentDrift);
    // identity must be "sha256:" followed by the digest of that exact canonical text. Changing any
    // field without recomputing both canonicalForm and identity fails here.
    if (!expected.equals(canonicalForm) || !("sha256:" + ContractValues.sha256(expected)).equals(identity)) {
      throw new IllegalArgumentException("facts identity mismatch");
    }
  }

  /**
   * Takes the spec identity, semantic fingerprint and binding state from the registration's
   * strategy spec, and the record hashes from the codec. All other arguments pass through
   * unchanged and are validated only by the constructor.
   */
  public static AutonomousQuarantineFacts capture(
      GeneratedCandidateRegistration registration,
      CausalLearningRecord causal,
      Collection<CausalLearningRecord> priorGood,
      String lifecycleIdentity,
      CandidateLifecycleSnapshot.CandidateDisposition disposition,
      String context,
      String coherentSource,
      String currentCoherentSource,
      long session,
      long currentSession,
      long reload,
      long currentReload,
      Status rollback,
      Status recovery,
      Correctness correctness,
      Safety safety,
      Reason reason,
      EvidenceSufficiency sufficiency,
      Scope scope,
      boolean physicalApplication,
      boolean contextUnambiguous,
      boolean benignDrift) {
    // The causal record must match the registered candidate on both candidate id and canonical
    // form. A record for another candidate, or for a different form of the same id, is rejected.
    if (registration == null || causal == null
        || !causal.candidateId().equals(registration.candidate().candidateId())
        || !causal.candidateCanonicalForm().equals(registration.candidate().canonicalForm())) {
      throw new IllegalArgumentException("exact owned causal record required");
    }
    // The TreeSet drops duplicates, so two prior records that hash the same add only one priorGood
    // entry.
    TreeSet<String> good = new TreeSet<>();
    // A null collection means no prior evidence. A single null element, a record for another
    // candidate, or one that is not IMPROVED and contributing fails the whole capture.
    if (priorGood != null) {
      for (CausalLearningRecord prior : priorGood) {
        if (prior == null || !prior.candidateId().equals(registration.candidate().candidateId())
            || prior.performanceVerdict() != PerformanceVerdict.IMPROVED
            || !prior.contributesCausalLearning()) {
          throw new IllegalArgumentException("owned prior-good evidence required");
        }
        good.add(new CausalLearningRecordCodec().recordHash(prior));
      }
    }
    String record = new CausalLearningRecordCodec().recordHash(causal);
    String spec = registration.strategySpec().identity().value();
    String fingerprint = GeneratedCandidateSemanticFingerprint.of(registration.strategySpec());
    // This canonical form is built from the raw arguments, while the constructor rebuilds it from
    // normalized ones. Any argument that requireText would alter therefore ends in a "facts
    // identity mismatch" instead of being silently fixed.
    String canonical = canonical(registration.candidate().candidateId(), spec,
        registration.registrationIdentity(), fingerprint, lifecycleIdentity, disposition, record,
        good, context, coherentSource, currentCoherentSource, session, currentSession, reload,
        currentReload, rollback, recovery, correctness, safety,
        registration.strategySpec().binding().state().name(), reason, sufficiency, scope,
        physicalApplication, contextUnambiguous, benignDrift);
    return new AutonomousQuarantineFacts(SCHEMA_VERSION, registration.candidate().candidateId(),
        spec, registration.registrationIdentity(), fingerprint, lifecycleIdentity, disposition,
        record, good, context, coherentSource, currentCoherentSource, session, currentSession, reload,
        currentReload, rollback, recovery, correctness, safety,
        registration.strategySpec().binding().state().name(), reason, sufficiency, scope,
        physicalApplication, contextUnambiguous, benignDrift, canonical,
        "sha256:" + ContractValues.sha256(canonical));
  }

  /**
   * Writes keyed entries in a fixed order, and the identity hash covers that exact text.
   * Reordering, adding or renaming a key changes every identity and breaks agreement with facts
   * captured earlier.
   */
  private static String canonical(CandidateId candidate, String spec, String reg, String fp,
      String life, CandidateLifecycleSnapshot.CandidateDisposition disposition, String record,
      Collection<String> good, String context, String source, String currentSource, long session,
      long currentSession, long reload, long currentReload, Status rollback, Status recovery,
      Correctness correctness, Safety safety, String binding, Reason reason,
      EvidenceSufficiency sufficiency, Scope scope, boolean physical, boolean unambiguous,
      boolean benign) {
    StringBuilder out = new StringBuilder(1024);
    ContractValues.appendCanonical(out, "schema", String.valueOf(SCHEMA_VERSION));
    ContractValues.appendCanonical(out, "candidate", candidate.value());
    ContractValues.appendCanonical(out, "spec", spec);
    ContractValues.appendCanonical(out, "registration", reg);
    ContractValues.appendCanonical(out, "fingerprint", fp);
    ContractValues.appendCanonical(out, "lifecycle", life);
    ContractValues.appendCanonical(out, "disposition", disposition.name());
    ContractValues.appendCanonical(out, "record", record);
    // Adds one entry per prior-good hash, in the set's iteration order (sorted in both callers).
    // An empty set adds no priorGood entry at all.
    good.forEach(value -> ContractValues.appendCanonical(out, "priorGood", value));
    ContractValues.appendCanonical(out, "context", context);
    ContractValues.appendCanonical(out, "source", source);
    ContractValues.appendCanonical(out, "currentSource", currentSource);
    ContractValues.appendCanonical(out, "session", String.valueOf(session));
    ContractValues.appendCanonical(out, "currentSession", String.valueOf(currentSession));
    ContractValues.appendCanonical(out, "reload", String.valueOf(reload));
    ContractValues.appendCanonical(out, "currentReload", String.valueOf(currentReload));
    ContractValues.appendCanonical(out, "rollback", rollback.name());
    ContractValues.appendCanonical(out, "recovery", recovery.name());
    ContractValues.appendCanonical(out, "correctness", correctness.name());
    ContractValues.appendCanonical(out, "safety", safety.name());
    ContractValues.appendCanonical(out, "binding", binding);
    ContractValues.appendCanonical(out, "reason", reason.name());
    ContractValues.appendCanonical(out, "sufficiency", sufficiency.name());
    ContractValues.appendCanonical(out, "scope", scope.name());
    ContractValues.appendCanonical(out, "physical", String.valueOf(physical));
    ContractValues.appendCanonical(out, "unambiguous", String.valueOf(unambiguous));
    ContractValues.appendCanonical(out, "benignDrift", String.valueOf(benign));
    return out.toString();
  }

  private static String text(String value) { return ContractValues.requireText(value, "text"); }
  /**
   * String.matches needs the whole value to match, so it must be "sha256:" followed by exactly 64
   * lowercase hex digits. Uppercase digits or extra text are rejected.
   */
  private static String hash(String value) {
    value = text(value);
    if (!value.matches("sha256:[0-9a-f]{64}")) {
      throw new IllegalArgumentException("hash");
    }
    return value;
  }

  private static SortedSet<String> immutable(Collection<String> values) {
    TreeSet<String> sorted = new TreeSet<>();
    if (values != null) {
      sorted.addAll(values);
    }
    return Collections.unmodifiableSortedSet(sorted);
  }

  public enum Status { VERIFIED, PENDING, FAILED }
  public enum Correctness { PRESERVED, VIOLATED, UNKNOWN }
  public enum Safety { SAFE, UNSAFE, UNKNOWN }
  /**
   * This is the cause the caller claims. The policy checks it against the correctness, safety and
   * rollback facts and blocks it if they don't agree.
   */
  public enum Reason {
    CAUSAL_REGRESSION, CORRECTNESS_VIOLATION, UNSAFE_BEHAVIOR, ROLLBACK_INCIDENT
  }
  public enum EvidenceSufficiency { SUFFICIENT, INSUFFICIENT, UNCERTAIN }
  public enum Scope { GLOBAL, CONTEXT_SPECIFIC, UNKNOWN }
}
