/*
 * Holds one candidate's decision facts as an immutable record, sealed by a SHA-256 identity
 * computed over a canonical rendering of every fact. Callers normally go through create, which
 * computes that identity and passes it to the canonical constructor. The constructor validates and
 * normalizes the facts, recomputes the identity from the normalized values and rejects any
 * mismatch. As a result, an instance exists only when its evidenceIdentity matches its own fields.
 * The static coherentSourceIdentity builds one of the hash inputs from a coherent source tuple,
 * and criticalHazard and fullyResolved derive verdicts from the stored flags.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateDisposition;
import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateEvidenceState;
import org.evrivel.experiment.CandidateResolution.Status;

/**
 * Each identity field holds either a "sha256:" value with 64 lowercase hex digits, or the empty
 * string for an absent optimizationValueIdentity. The counts are never negative, and
 * informationGaps is a sorted, unmodifiable set.
 */
public record ModernDecisionEvidence(
    int schemaVersion,
    CandidateId candidateId,
    boolean coherentReady,
    boolean coherentStale,
    long coherentGenerationId,
    String coherentSourceIdentity,
    String candidateKnowledgeIdentity,
    String candidateLifecycleIdentity,
    String optimizationValueIdentity,
    CandidateDisposition currentDisposition,
    CandidateDisposition recommendedDisposition,
    CandidateEvidenceState evidenceState,
    ApplicabilityClassification applicability,
    Status resolutionStatus,
    String executorBindingStatus,
    String targetCompatibility,
    long positiveEligible,
    long negativeEligible,
    long independentSessions,
    long independentExactContexts,
    long independentTargets,
    boolean semanticPass,
    boolean semanticFailure,
    boolean safetySafe,
    boolean safetyUnsafe,
    boolean rollbackReliable,
    boolean rollbackFailure,
    boolean heterogeneous,
    boolean unresolvedCandidate,
    boolean eventOnlyCandidate,
    Set<String> informationGaps,
    String evidenceIdentity) {

  /**
   * The constructor accepts only this value, and it is hashed under "schema", so changing it
   * changes every identity.
   */
  public static final int SCHEMA_VERSION = 1;

  /**
   * The steps run in order: reject missing core facts, normalize the identity and text fields,
   * check the counts, then sort the gaps. The identity is recomputed only after normalization, so
   * it is taken over exactly the values that end up stored.
   */
  public ModernDecisionEvidence(
      int schemaVersion,
      CandidateId candidateId,
      boolean coherentReady,
      boolean coherentStale,
      long coherentGenerationId,
      String coherentSourceIdentity,
      String candidateKnowledgeIdentity,
      String candidateLifecycleIdentity,
      String optimizationValueIdentity,
      CandidateDisposition currentDisposition,
      CandidateDisposition recommendedDisposition,
      CandidateEvidenceState evidenceState,
      ApplicabilityClassification applicability,
      Status resolutionStatus,
      String executorBindingStatus,
      String targetCompatibility,
      long positiveEligible,
      long negativeEligible,
      long independentSessions,
      long independentExactContexts,
      long independentTargets,
      boolean semanticPass,
      boolean semanticFailure,
      boolean safetySafe,
      boolean safetyUnsafe,
      boolean rollbackReliable,
      boolean rollbackFailure,
      boolean heterogeneous,
      boolean unresolvedCandidate,
      boolean eventOnlyCandidate,
      Set<String> informationGaps,
      String evidenceIdentity) {
    // A negative generation is rejected along with the nulls. The boolean flags are not
    // cross-checked, so semanticPass and semanticFailure may both be true.
    if (schemaVersion != SCHEMA_VERSION
        || candidateId == null
        || currentDisposition == null
        || recommendedDisposition == null
        || evidenceState == null
        || applicability == null
        || resolutionStatus == null
        || coherentGenerationId < 0) {
      throw new IllegalArgumentException("complete modern decision evidence is required");
    }
    // The three required identities must match the sha256 pattern that hash enforces.
    coherentSourceIdentity = hash(coherentSourceIdentity, "coherentSourceIdentity");
    candidateKnowledgeIdentity = hash(candidateKnowledgeIdentity, "candidateKnowledgeIdentity");
    candidateLifecycleIdentity = hash(candidateLifecycleIdentity, "candidateLifecycleIdentity");
    // A null or empty optimizationValueIdentity becomes "", and any other value must pass the full
    // sha256 check.
    optimizationValueIdentity = optionalHash(optimizationValueIdentity, "optimizationValueIdentity");
    executorBindingStatus = ContractValues.requireText(executorBindingStatus, "executorBindingStatus");
    targetCompatibility = ContractValues.requireText(targetCompatibility, "targetCompatibility");
    // All five counts are checked together, so a single negative count rejects the whole record.
    if (positiveEligible < 0
        || negativeEligible < 0
        || independentSessions < 0
        || independentExactContexts < 0
        || independentTargets < 0) {
      throw new IllegalArgumentException("evidence counts must be non-negative");
    }
    // Null gaps become an empty set, and duplicates collapse. The TreeSet orders entries, so the
    // same gaps given in any order produce the same identity.
    TreeSet<String> gaps = new TreeSet<>();
    if (informationGaps != null) informationGaps.forEach(gap ->
        gaps.add(ContractValues.requireText(gap, "informationGap")));
    informationGaps = Collections.unmodifiableSet(gaps);
    // The supplied identity must equal the hash recomputed from the normalized facts.
    String expected = identityOf(
        schemaVersion,
        candidateId,
        coherentReady,
        coherentStale,
        coherentGenerationId,
        coherentSourceIdentity,
        candidateKnowledgeIdentity,
        candidateLifecycleIdentity,
        optimizationValueIdentity,
        currentDisposition,
        recommendedDisposition,
        evidenceState,
        applicability,
        resolutionStatus,
        executorBindingStatus,
        targetCompatibility,
        positiveEligible,
        negativeEligible,
        independentSessions,
        independentExactContexts,
        independentTargets,
        semanticPass,
        semanticFailure,
        safetySafe,
        safetyUnsafe,
        rollbackReliable,
        rollbackFailure,
        heterogeneous,
        unresolvedCandidate,
        eventOnlyCandidate,
        informationGaps);
    // A null evidenceIdentity fails here as well, because expected is never null.
    if (!expected.equals(evidenceIdentity)) {
      throw new IllegalArgumentException("evidence identity does not match canonical facts");
    }
    // The fields are assigned from the normalized locals, not the raw arguments, so the stored
    // values are the ones that were hashed.
    this.schemaVersion = schemaVersion;
    this.candidateId = candidateId;
    this.coherentReady = coherentReady;
    this.coherentStale = coherentStale;
    this.coherentGenerationId = coherentGenerationId;
    this.coherentSourceIdentity = coherentSourceIdentity;
    this.candidateKnowledgeIdentity = candidateKnowledgeIdentity;
    this.candidateLifecycleIdentity = candidateLifecycleIdentity;
    this.optimizationValueIdentity = optimizationValueIdentity;
    this.currentDisposition = currentDisposition;
    this.recommendedDisposition = recommendedDisposition;
    this.evidenceState = evidenceState;
    this.applicability = applicability;
    this.resolutionStatus = resolutionStatus;
    this.executorBindingStatus = executorBindingStatus;
    this.targetCompatibility = targetCompatibility;
    this.positiveEligible = positiveEligible;
    this.negativeEligible = negativeEligible;
    this.independentSessions = independentSessions;
    this.independentExactContexts = independentExactContexts;
    this.independentTargets = independentTargets;
    this.semanticPass = semanticPass;
    this.semanticFailure = semanticFailure;
    this.safetySafe = safetySafe;
    this.safetyUnsafe = safetyUnsafe;
    this.rollbackReliable = rollbackReliable;
    this.rollbackFailure = rollbackFailure;
    this.heterogeneous = heterogeneous;
    this.unresolvedCandidate = unresolvedCandidate;
    this.eventOnlyCandidate = eventOnlyCandidate;
    this.informationGaps = informationGaps;
    this.evidenceIdentity = evidenceIdentity;
  }

  /**
   * This computes the identity from the same arguments that it then hands to the constructor. The
   * constructor's recomputation therefore succeeds whenever normalization leaves those arguments
   * unchanged.
   */
  public static ModernDecisionEvidence create(
      CandidateId candidateId,
      boolean coherentReady,
      boolean coherentStale,
      long coherentGenerationId,
      String coherentSourceIdentity,
      String knowledgeIdentity,
      String lifecycleIdentity,
      String optimizationValueIdentity,
      CandidateDisposition currentDisposition,
      CandidateDisposition recommendedDisposition,
      CandidateEvidenceState evidenceState,
      ApplicabilityClassification applicability,
      Status resolutionStatus,
      String bindingStatus,
      String targetCompatibility,
      long positiveEligible,
      long negativeEligible,
      long independentSessions,
      long independentExactContexts,
      long independentTargets,
      boolean semanticPass,
      boolean semanticFailure,
      boolean safetySafe,
      boolean safetyUnsafe,
      boolean rollbackReliable,
      boolean rollbackFailure,
      boolean heterogeneous,
      boolean unresolvedCandidate,
      boolean eventOnlyCandidate,
      Set<String> informationGaps) {
    // The gaps are copied into a sorted set, and null becomes an empty set.
    Set<String> gaps = informationGaps == null ? Set.of() : new TreeSet<>(informationGaps);
    // Null optimizationValueIdentity is mapped to "" here and in the constructor call below, so
    // both hash the same value.
    String identity = identityOf(SCHEMA_VERSION, candidateId, coherentReady, coherentStale, coherentGenerationId,
        coherentSourceIdentity, knowledgeIdentity, lifecycleIdentity,
        optimizationValueIdentity == null ? "" : optimizationValueIdentity, currentDisposition,
        recommendedDisposition, evidenceState, applicability, resolutionStatus, bindingStatus,
        targetCompatibility, positiveEligible, negativeEligible, independentSessions,
        independentExactContexts, independentTargets, semanticPass, semanticFailure, safetySafe,
        safetyUnsafe, rollbackReliable, rollbackFailure, heterogeneous, unresolvedCandidate,
        eventOnlyCandidate, gaps);
    return new ModernDecisionEvidence(SCHEMA_VERSION, candidateId, coherentReady, coherentStale,
        coherentGenerationId, coherentSourceIdentity, knowledgeIdentity, lifecycleIdentity,
        optimizationValueIdentity == null ? "" : optimizationValueIdentity, currentDisposition,
        recommendedDisposition, evidenceState, applicability, resolutionStatus, bindingStatus,
        targetCompatibility, positiveEligible, negativeEligible, independentSessions,
        independentExactContexts, independentTargets, semanticPass, semanticFailure, safetySafe,
        safetyUnsafe, rollbackReliable, rollbackFailure, heterogeneous, unresolvedCandidate,
        eventOnlyCandidate, gaps, identity);
  }

  /**
   * Any single failure flag counts as a hazard, even when the matching pass flag is also set.
   */
  public boolean criticalHazard() { return semanticFailure || safetyUnsafe || rollbackFailure; }

  /**
   * Binding and target are compared as plain strings, so they must exactly equal "BOUND" and
   * "COMPATIBLE". Any other text, including different case, yields false.
   */
  public boolean fullyResolved() {
    return resolutionStatus == Status.RESOLVED
        && !unresolvedCandidate
        && !eventOnlyCandidate
        && "BOUND".equals(executorBindingStatus)
        && "COMPATIBLE".equals(targetCompatibility);
  }

  /**
   * The hash covers eight fields of the source tuple in a fixed key order: ledger hash, byte
   * length and record count, knowledge payload hash, event-log hash, byte length and count, then
   * lifecycle payload hash. A change in any one of them changes the result.
   */
  public static String coherentSourceIdentity(CoherentDecisionInputSnapshot.SourceTuple sources) {
    if (sources == null) throw new IllegalArgumentException("coherent sources required");
    StringBuilder out = new StringBuilder();
    add(out, "ledgerHash", sources.ledgerHash());
    add(out, "ledgerBytes", sources.ledgerByteLength());
    add(out, "ledgerRecords", sources.ledgerRecordCount());
    add(out, "knowledge", sources.knowledgePayloadHash());
    add(out, "eventLog", sources.eventLogHash());
    add(out, "eventBytes", sources.eventLogByteLength());
    add(out, "eventCount", sources.eventCount());
    add(out, "lifecycle", sources.lifecyclePayloadHash());
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  /**
   * Every fact is appended as a key and its rendered value in a fixed order, followed by the gaps.
   * The result is hashed with a "sha256:" prefix. Reordering these lines, or renaming a key,
   * changes every identity and breaks comparison with stored values.
   */
  private static String identityOf(
      int schema,
      CandidateId candidateId,
      boolean ready,
      boolean stale,
      long generation,
      String coherentSource,
      String knowledge,
      String lifecycle,
      String valueIdentity,
      CandidateDisposition current,
      CandidateDisposition recommended,
      CandidateEvidenceState state,
      ApplicabilityClassification applicability,
      Status resolution,
      String binding,
      String targetCompatibility,
      long positive,
      long negative,
      long sessions,
      long contexts,
      long targets,
      boolean semanticPass,
      boolean semanticFailure,
      boolean safetySafe,
      boolean safetyUnsafe,
      boolean rollbackReliable,
      boolean rollbackFailure,
      boolean heterogeneous,
      boolean unresolved,
      boolean eventOnly,
      Set<String> gaps) {
    StringBuilder out = new StringBuilder();
    add(out, "schema", schema);
    add(out, "candidate", candidateId == null ? "" : candidateId.value());
    add(out, "ready", ready);
    add(out, "stale", stale);
    add(out, "generation", generation);
    add(out, "coherent", coherentSource);
    add(out, "knowledge", knowledge);
    add(out, "lifecycle", lifecycle);
    add(out, "optimizationValue", valueIdentity);
    add(out, "current", name(current));
    add(out, "recommended", name(recommended));
    add(out, "evidenceState", name(state));
    add(out, "applicability", name(applicability));
    add(out, "resolution", name(resolution));
    add(out, "binding", binding);
    add(out, "target", targetCompatibility);
    add(out, "positive", positive);
    add(out, "negative", negative);
    add(out, "sessions", sessions);
    add(out, "contexts", contexts);
    add(out, "targets", targets);
    add(out, "semanticPass", semanticPass);
    add(out, "semanticFailure", semanticFailure);
    add(out, "safetySafe", safetySafe);
    add(out, "safetyUnsafe", safetyUnsafe);
    add(out, "rollbackReliable", rollbackReliable);
    add(out, "rollbackFailure", rollbackFailure);
    add(out, "heterogeneous", heterogeneous);
    add(out, "unresolved", unresolved);
    add(out, "eventOnly", eventOnly);
    // The gaps are sorted again so that the hash never depends on the iteration order of the
    // caller's set.
    if (gaps != null) for (String gap : new TreeSet<>(gaps)) add(out, "gap", gap);
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  private static void add(StringBuilder out, String key, Object value) {
    // String.valueOf renders booleans as "true"/"false" and numbers in decimal, for example 3
    // becomes "3". A null value becomes "null".
    ContractValues.appendCanonical(out, key, String.valueOf(value));
  }
  /**
   * Null enums hash as "", so a null value is distinguishable from any named constant.
   */
  private static String name(Enum<?> value) { return value == null ? "" : value.name(); }
  /**
   * The value must be "sha256:" followed by exactly 64 lowercase hex digits, so uppercase hex or a
   * bare digest is rejected.
   */
  private static String hash(String value, String field) {
    value = ContractValues.requireText(value, field);
    if (!value.matches("sha256:[0-9a-f]{64}")) {
      throw new IllegalArgumentException(field + " must be sha256");
    }
    return value;
  }
  /**
   * An empty or null input yields "" without running the pattern check.
   */
  private static String optionalHash(String value, String field) {
    return value == null || value.isEmpty() ? "" : hash(value, field);
  }
}
