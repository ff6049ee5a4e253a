/*
 * Captures the exact runtime state behind one opportunity detection as plain values and hashes,
 * then later checks whether fresh inputs still describe that same state. capture derives a source
 * identity, a context identity and a tick-snapshot hash, then folds them with the session, reload
 * and sequence counters into one binding hash. exactlyMatches recomputes these from new inputs and
 * compares them field by field. It also requires the observed sequence to appear as a sample in
 * the snapshot, and finally rehashes the stored fields to confirm the stored binding identity.
 */
package org.evrivel.experiment;

import org.evrivel.observation.ServerTickSnapshot;

/** Exact runtime identity covered by one opportunity detection; no mutable source is retained. */
public record ExperimentOpportunityRuntimeBinding(
    String bindingIdentity,
    String tickSnapshotIdentity,
    long coherentGeneration,
    String coherentSourceIdentity,
    String contextIdentity,
    long serverSessionId,
    long reloadEpoch,
    long observationSequence,
    long snapshotFirstSequence,
    long snapshotLastSequence) {
  /**
   * This value is mixed into both the binding hash and the tick-snapshot hash. Changing it alters
   * every identity, so bindings stored under the old value stop matching.
   */
  public static final String SCHEMA = "experiment-opportunity-runtime-binding-v1";

  /**
   * Null text becomes empty rather than failing. exactlyMatches treats an empty binding or
   * snapshot identity as no match.
   */
  public ExperimentOpportunityRuntimeBinding {
    bindingIdentity = bindingIdentity == null ? "" : bindingIdentity;
    tickSnapshotIdentity = tickSnapshotIdentity == null ? "" : tickSnapshotIdentity;
    coherentSourceIdentity = coherentSourceIdentity == null ? "" : coherentSourceIdentity;
    contextIdentity = contextIdentity == null ? "" : contextIdentity;
    if (coherentGeneration < 0
        || serverSessionId < 0
        || reloadEpoch < 0
        || observationSequence < 0
        || snapshotFirstSequence < 0
        || snapshotLastSequence < 0) {
      throw new IllegalArgumentException("runtime binding counters must be non-negative");
    }
  }

  public static ExperimentOpportunityRuntimeBinding capture(
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext context,
      ExperimentRuntimeObservation observation,
      ServerTickSnapshot ticks) {
    // All four inputs are required, and a partial capture throws instead of producing a weaker
    // binding.
    if (coherent == null || context == null || observation == null || ticks == null) {
      throw new IllegalArgumentException("complete runtime binding inputs required");
    }
    var source = ModernDecisionEvidence.coherentSourceIdentity(coherent.sources());
    var contextIdentity = context.canonicalIdentity();
    var snapshotIdentity = tickSnapshotIdentity(ticks);
    var bindingIdentity =
        bindingIdentity(
            coherent.generationId(),
            source,
            contextIdentity,
            observation.serverSessionId(),
            observation.reloadEpoch(),
            observation.lastServerTickSequence(),
            ticks.firstAvailableSequence(),
            ticks.lastAvailableSequence(),
            snapshotIdentity);
    // observationSequence stores the observation's last server tick sequence, and the snapshot
    // bounds come from the tick snapshot's available range.
    return new ExperimentOpportunityRuntimeBinding(
        bindingIdentity,
        snapshotIdentity,
        coherent.generationId(),
        source,
        contextIdentity,
        observation.serverSessionId(),
        observation.reloadEpoch(),
        observation.lastServerTickSequence(),
        ticks.firstAvailableSequence(),
        ticks.lastAvailableSequence());
  }

  public boolean exactlyMatches(
      CoherentDecisionInputSnapshot coherent,
      CurrentDecisionContext context,
      ExperimentRuntimeObservation observation,
      ServerTickSnapshot ticks) {
    if (coherent == null
        || context == null
        || observation == null
        || ticks == null
        || bindingIdentity.isEmpty()
        || tickSnapshotIdentity.isEmpty()) return false;
    var source = ModernDecisionEvidence.coherentSourceIdentity(coherent.sources());
    var currentContext = context.canonicalIdentity();
    var currentSnapshot = tickSnapshotIdentity(ticks);
    // Unlike capture, this also requires the tick snapshot's session to equal the bound session.
    // As a result, a binding captured from ticks of another session never matches.
    if (coherentGeneration != coherent.generationId()
        || !coherentSourceIdentity.equals(source)
        || !contextIdentity.equals(currentContext)
        || serverSessionId != observation.serverSessionId()
        || serverSessionId != ticks.sessionId()
        || reloadEpoch != observation.reloadEpoch()
        || observationSequence != observation.lastServerTickSequence()
        || snapshotFirstSequence != ticks.firstAvailableSequence()
        || snapshotLastSequence != ticks.lastAvailableSequence()
        || !tickSnapshotIdentity.equals(currentSnapshot)) return false;
    // The range check alone is not enough: a snapshot whose range covers the sequence but whose
    // samples lack it still fails here.
    if (!containsAnchor(ticks, observationSequence)) return false;
    // Rehashing the stored fields catches a record whose binding identity was not computed from
    // those fields, such as one built directly through the constructor.
    return bindingIdentity.equals(
        bindingIdentity(
            coherentGeneration,
            coherentSourceIdentity,
            contextIdentity,
            serverSessionId,
            reloadEpoch,
            observationSequence,
            snapshotFirstSequence,
            snapshotLastSequence,
            tickSnapshotIdentity));
  }

  private static boolean containsAnchor(ServerTickSnapshot ticks, long sequence) {
    // The sequence must be positive, lie inside the snapshot's available range, and be carried by
    // a sample from the snapshot's own session. For example, with range 100 to 120 and no sample
    // 110, sequence 110 fails; a sample 110 from another session does not count.
    if (sequence <= 0
        || sequence < ticks.firstAvailableSequence()
        || sequence > ticks.lastAvailableSequence()) return false;
    for (var sample : ticks.samples()) {
      if (sample.sessionId() == ticks.sessionId() && sample.sequence() == sequence) return true;
    }
    return false;
  }

  static String tickSnapshotIdentity(ServerTickSnapshot ticks) {
    // The capacity is only a size estimate. Every counter, the sample count and each sample are
    // hashed in the samples' list order, so reordering samples or changing any timing field gives
    // a different identity.
    var out = new StringBuilder(512 + ticks.samples().size() * 128);
    ContractValues.appendCanonical(out, "schema", SCHEMA + "/tick-snapshot");
    ContractValues.appendCanonical(out, "session", Long.toString(ticks.sessionId()));
    ContractValues.appendCanonical(out, "active", Boolean.toString(ticks.active()));
    ContractValues.appendCanonical(
        out, "requestedAfter", Long.toString(ticks.requestedAfterSequence()));
    ContractValues.appendCanonical(
        out, "first", Long.toString(ticks.firstAvailableSequence()));
    ContractValues.appendCanonical(out, "last", Long.toString(ticks.lastAvailableSequence()));
    ContractValues.appendCanonical(
        out, "lost", Long.toString(ticks.lostBeforeCursorCount()));
    ContractValues.appendCanonical(
        out, "overwritten", Long.toString(ticks.overwrittenSampleCount()));
    ContractValues.appendCanonical(out, "anomalies", Long.toString(ticks.anomalyCount()));
    ContractValues.appendCanonical(
        out, "incomplete", Long.toString(ticks.incompletePairCount()));
    ContractValues.appendCanonical(
        out, "threadViolations", Long.toString(ticks.threadViolationCount()));
    ContractValues.appendCanonical(
        out, "sampleCount", Integer.toString(ticks.samples().size()));
    for (var sample : ticks.samples()) {
      ContractValues.appendCanonical(
          out,
          "sample",
          sample.sessionId()
              + ":"
              + sample.sequence()
              + ":"
              + sample.tickCount()
              + ":"
              + sample.eventStartNs()
              + ":"
              + sample.eventEndNs()
              + ":"
              + sample.forgeServerTickEventSpanNs()
              + ":"
              + sample.minecraftRecordedServerTickDurationNs());
    }
    return "sha256:" + ContractValues.sha256(out.toString());
  }

  private static String bindingIdentity(
      long generation,
      String source,
      String context,
      long session,
      long reload,
      long observationSequence,
      long first,
      long last,
      String snapshotIdentity) {
    var out = new StringBuilder(512);
    // Field labels and their order are part of the hash, so reordering these appends changes every
    // binding identity.
    ContractValues.appendCanonical(out, "schema", SCHEMA);
    ContractValues.appendCanonical(out, "generation", Long.toString(generation));
    ContractValues.appendCanonical(out, "source", source);
    ContractValues.appendCanonical(out, "context", context);
    ContractValues.appendCanonical(out, "session", Long.toString(session));
    ContractValues.appendCanonical(out, "reload", Long.toString(reload));
    ContractValues.appendCanonical(out, "observationSequence", Long.toString(observationSequence));
    ContractValues.appendCanonical(out, "snapshotFirstSequence", Long.toString(first));
    ContractValues.appendCanonical(out, "snapshotLastSequence", Long.toString(last));
    ContractValues.appendCanonical(out, "tickSnapshotIdentity", snapshotIdentity);
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
