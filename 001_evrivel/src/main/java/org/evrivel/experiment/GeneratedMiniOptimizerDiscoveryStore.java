/*
 * Keeps an append-only JSON Lines log of observation, proposal and outcome events for generated
 * mini-optimizer programs; each line is an envelope whose hash covers its sequence number, the
 * previous line's hash and the Base64 event payload. The constructor replays the whole file
 * through load, which checks the chain and rebuilds every event through its validating
 * constructor; snap then derives per-program counters, proposal bindings, latest outcome
 * fingerprints and observation sets in file order. append writes one envelope after the current
 * chain head and updates the in-memory Snapshot with appendSnapshot, whose rules mirror
 * MutableLearning.accept so that a reload gives the same projections. A failed load leaves the
 * store DEGRADED with empty state, and a degraded store refuses every append.
 */
package org.evrivel.experiment;

import static org.evrivel.experiment.ContractValues.appendCanonical;
import static org.evrivel.experiment.ContractValues.requireText;
import static org.evrivel.experiment.ContractValues.sha256;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Durable, hash-chained discovery state for generated mini-optimizers.
 *
 * <p>Observation, proposal and outcome are separate records, and program counters are
 * projections that can always be rebuilt from the append-only chain.
 */
public final class GeneratedMiniOptimizerDiscoveryStore {
  public static final String FILE_NAME = "generated-mini-optimizer-discovery.jsonl";
  public static final int STORE_SCHEMA_VERSION = 1;
  /**
   * Bound on distinct events held in the snapshot and on lines accepted by load: append returns
   * DEGRADED once 16,384 events are held, and load degrades on a 16,385th line.
   */
  public static final int MAX_EVENTS = 16_384;

  /**
   * READY after a validated load or a successful append; ABSENT when no file exists yet, which
   * still allows appends; DEGRADED after any load failure, which blocks appends for the life of
   * this instance.
   */
  public enum Status { READY, ABSENT, DEGRADED }

  /**
   * IDEMPOTENT means an equal event with the same identity is already stored and nothing is
   * written; CONFLICT means that identity is held by an unequal event.
   */
  public enum AppendResult { APPENDED, IDEMPOTENT, CONFLICT, DEGRADED }

  public enum Kind { OBSERVATION, PROPOSAL, OUTCOME }

  /**
   * Only POSITIVE_OUTCOME, NEGATIVE_OUTCOME and HAZARD_OUTCOME move dedicated counters;
   * PENDING_OUTCOME counts only toward outcomes, and every signal is kept as lastSignal and hashed
   * into the event identity.
   */
  public enum Signal {
    FIRST_TRIAL,
    REPEATABILITY,
    SAMPLING_RECOVERED,
    EXPOSURE_CHANGED,
    NEW_CONTEXT,
    REGRESSION_REVALIDATION,
    LOCAL_REFINEMENT,
    PROACTIVE_COVERAGE_GAP,
    ECOSYSTEM_REVALIDATION,
    POSITIVE_OUTCOME,
    NEGATIVE_OUTCOME,
    HAZARD_OUTCOME,
    PENDING_OUTCOME,
  }

  /**
   * eventIdentity is a content hash: the constructor recomputes it from every other field and
   * rejects a mismatch, so an event whose fields were changed after hashing cannot be built.
   */
  public record Event(
      int schemaVersion,
      String eventIdentity,
      Kind kind,
      Signal signal,
      String programIdentity,
      String programProvenanceIdentity,
      String sourceSupportIdentity,
      String detectionIdentity,
      String contextIdentity,
      String runtimeBindingIdentity,
      long coherentGeneration,
      long serverSessionId,
      long reloadEpoch,
      String candidateId,
      String hypothesisIdentity,
      String observationIdentity,
      String outcomeFingerprint,
      SortedSet<String> evidenceIdentities) {

    public static final int SCHEMA_VERSION = 1;

    /**
     * Optional strings become "" when null before hashing, so null and "" give the same identity;
     * required identities are normalized through requireText.
     */
    public Event {
      if (schemaVersion != SCHEMA_VERSION) {
        throw new IllegalArgumentException("unsupported discovery event schema");
      }
      Objects.requireNonNull(kind, "kind");
      Objects.requireNonNull(signal, "signal");
      programIdentity = requireText(programIdentity, "programIdentity");
      programProvenanceIdentity =
          requireText(programProvenanceIdentity, "programProvenanceIdentity");
      sourceSupportIdentity = requireText(sourceSupportIdentity, "sourceSupportIdentity");
      detectionIdentity = detectionIdentity == null ? "" : detectionIdentity;
      contextIdentity = requireText(contextIdentity, "contextIdentity");
      runtimeBindingIdentity = runtimeBindingIdentity == null ? "" : runtimeBindingIdentity;
      if (coherentGeneration < 0L || serverSessionId < 0L || reloadEpoch < 0L) {
        throw new IllegalArgumentException("negative discovery provenance");
      }
      candidateId = candidateId == null ? "" : candidateId;
      hypothesisIdentity = hypothesisIdentity == null ? "" : hypothesisIdentity;
      observationIdentity = observationIdentity == null ? "" : observationIdentity;
      outcomeFingerprint = outcomeFingerprint == null ? "" : outcomeFingerprint;
      // Evidence becomes a sorted unmodifiable set here, so the order in which callers supply it
      // does not change equality or the identity.
      evidenceIdentities = immutable(evidenceIdentities);
      // Each kind requires its own bindings: observations need an observation identity, proposals
      // need candidate, hypothesis and the observation they consume, outcomes need candidate and
      // fingerprint but not a hypothesis.
      if (kind == Kind.OBSERVATION && observationIdentity.isBlank()) {
        throw new IllegalArgumentException("observation identity required");
      }
      if (kind == Kind.PROPOSAL
          && (candidateId.isBlank()
              || hypothesisIdentity.isBlank()
              || observationIdentity.isBlank())) {
        throw new IllegalArgumentException("proposal binding required");
      }
      if (kind == Kind.OUTCOME && (candidateId.isBlank() || outcomeFingerprint.isBlank())) {
        throw new IllegalArgumentException("outcome binding required");
      }
      // The hash uses the class constant rather than the schemaVersion field, which was already
      // checked to equal it above.
      String expected =
          identity(
              kind,
              signal,
              programIdentity,
              programProvenanceIdentity,
              sourceSupportIdentity,
              detectionIdentity,
              contextIdentity,
              runtimeBindingIdentity,
              coherentGeneration,
              serverSessionId,
              reloadEpoch,
              candidateId,
              hypothesisIdentity,
              observationIdentity,
              outcomeFingerprint,
              evidenceIdentities);
      if (!expected.equals(eventIdentity)) {
        throw new IllegalArgumentException("discovery event identity mismatch");
      }
    }

    /**
     * Candidate, hypothesis and outcome fingerprint are left empty, so only the observation
     * identity distinguishes two observations made in the same program, detection and context.
     */
    public static Event observation(
        GeneratedMiniOptimizerProgram program,
        ExperimentOpportunityDetection detection,
        CurrentDecisionContext current,
        Signal signal,
        String observationIdentity,
        Collection<String> evidenceIdentities) {
      return create(
          Kind.OBSERVATION,
          signal,
          program,
          detection,
          current,
          "",
          "",
          observationIdentity,
          "",
          evidenceIdentities);
    }

    /**
     * The observationIdentity given here is the one the proposal consumes; replay adds it to
     * consumedObservations and the program's lastConsumedObservationIdentity.
     */
    public static Event proposal(
        GeneratedMiniOptimizerProgram program,
        ExperimentOpportunityDetection detection,
        CurrentDecisionContext current,
        Signal signal,
        String observationIdentity,
        String candidateId,
        String hypothesisIdentity,
        Collection<String> evidenceIdentities) {
      return create(
          Kind.PROPOSAL,
          signal,
          program,
          detection,
          current,
          candidateId,
          hypothesisIdentity,
          observationIdentity,
          "",
          evidenceIdentities);
    }

    /**
     * Observation identity is left empty for outcomes; the outcome links to its proposal through
     * programIdentity plus candidateId, the same key used for proposal bindings.
     */
    public static Event outcome(
        GeneratedMiniOptimizerProgram program,
        ExperimentOpportunityDetection detection,
        CurrentDecisionContext current,
        Signal signal,
        String candidateId,
        String hypothesisIdentity,
        String outcomeFingerprint,
        Collection<String> evidenceIdentities) {
      return create(
          Kind.OUTCOME,
          signal,
          program,
          detection,
          current,
          candidateId,
          hypothesisIdentity,
          "",
          outcomeFingerprint,
          evidenceIdentities);
    }

    /**
     * Computes the identity from exactly the values then passed to the constructor, so the
     * constructor's recomputation matches and the mismatch check cannot fire for factory-built
     * events.
     */
    private static Event create(
        Kind kind,
        Signal signal,
        GeneratedMiniOptimizerProgram program,
        ExperimentOpportunityDetection detection,
        CurrentDecisionContext current,
        String candidateId,
        String hypothesisIdentity,
        String observationIdentity,
        String outcomeFingerprint,
        Collection<String> evidenceIdentities) {
      Objects.requireNonNull(program, "program");
      Objects.requireNonNull(detection, "detection");
      Objects.requireNonNull(current, "current");
      // Normalized before hashing so that the hashed set and the stored set are the same values.
      SortedSet<String> evidence = immutable(evidenceIdentities);
      String id =
          identity(
              kind,
              signal,
              program.programIdentity(),
              program.provenanceIdentity(),
              program.sourceSupportIdentity(),
              detection.detectionIdentity(),
              current.canonicalIdentity(),
              detection.runtimeBindingIdentity(),
              detection.coherentGeneration(),
              detection.serverSessionId(),
              detection.reloadEpoch(),
              candidateId,
              hypothesisIdentity,
              observationIdentity,
              outcomeFingerprint,
              evidence);
      return new Event(
          SCHEMA_VERSION,
          id,
          kind,
          signal,
          program.programIdentity(),
          program.provenanceIdentity(),
          program.sourceSupportIdentity(),
          detection.detectionIdentity(),
          current.canonicalIdentity(),
          detection.runtimeBindingIdentity(),
          detection.coherentGeneration(),
          detection.serverSessionId(),
          detection.reloadEpoch(),
          candidateId,
          hypothesisIdentity,
          observationIdentity,
          outcomeFingerprint,
          evidence);
    }

    /**
     * Hashes a labelled canonical string of every field with SHA-256; null optionals hash as "",
     * and the three provenance numbers hash as decimal text.
     */
    private static String identity(
        Kind kind,
        Signal signal,
        String program,
        String provenance,
        String support,
        String detection,
        String context,
        String binding,
        long generation,
        long session,
        long reload,
        String candidate,
        String hypothesis,
        String observation,
        String outcome,
        Collection<String> evidence) {
      StringBuilder out = new StringBuilder(1024);
      appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
      appendCanonical(out, "kind", kind.name());
      appendCanonical(out, "signal", signal.name());
      appendCanonical(out, "program", program);
      appendCanonical(out, "provenance", provenance);
      appendCanonical(out, "support", support);
      appendCanonical(out, "detection", detection == null ? "" : detection);
      appendCanonical(out, "context", context);
      appendCanonical(out, "binding", binding == null ? "" : binding);
      appendCanonical(out, "generation", Long.toString(generation));
      appendCanonical(out, "session", Long.toString(session));
      appendCanonical(out, "reload", Long.toString(reload));
      appendCanonical(out, "candidate", candidate == null ? "" : candidate);
      appendCanonical(out, "hypothesis", hypothesis == null ? "" : hypothesis);
      appendCanonical(out, "observation", observation == null ? "" : observation);
      appendCanonical(out, "outcome", outcome == null ? "" : outcome);
      // Copying into a TreeSet sorts the evidence, so [b, a] and [a, b] produce the same identity;
      // a null collection contributes no entries.
      for (String value : new TreeSet<>(evidence == null ? Set.<String>of() : evidence)) {
        appendCanonical(out, "evidence", value);
      }
      return "mini-discovery-event:sha256:" + sha256(out.toString());
    }
  }

  /**
   * Projection entry recording which hypothesis and consumed observation a candidate was proposed
   * with; a later proposal for the same program and candidate replaces it.
   */
  public record ProposalBinding(
      String programIdentity,
      String candidateId,
      String hypothesisIdentity,
      String observationIdentity,
      String eventIdentity) {

    public ProposalBinding {
      programIdentity = requireText(programIdentity, "programIdentity");
      candidateId = requireText(candidateId, "candidateId");
      hypothesisIdentity = requireText(hypothesisIdentity, "hypothesisIdentity");
      observationIdentity = requireText(observationIdentity, "observationIdentity");
      eventIdentity = requireText(eventIdentity, "eventIdentity");
    }
  }

  /**
   * Per-program counters rebuilt from the chain; positive, negative and hazard are subsets of
   * outcomes, and outcomes minus their sum counts outcomes with any other signal.
   */
  public record ProgramLearning(
      String programIdentity,
      long observations,
      long proposals,
      long outcomes,
      long positiveOutcomes,
      long negativeOutcomes,
      long hazardOutcomes,
      String lastEventIdentity,
      Signal lastSignal,
      String lastContextIdentity,
      String lastObservationIdentity,
      String lastConsumedObservationIdentity,
      String learningIdentity) {

    /**
     * Null "last" identities become "", so a program with no observation yet reports
     * lastObservationIdentity as "".
     */
    public ProgramLearning {
      programIdentity = requireText(programIdentity, "programIdentity");
      if (observations < 0L
          || proposals < 0L
          || outcomes < 0L
          || positiveOutcomes < 0L
          || negativeOutcomes < 0L
          || hazardOutcomes < 0L) {
        throw new IllegalArgumentException("negative learning counters");
      }
      lastEventIdentity = lastEventIdentity == null ? "" : lastEventIdentity;
      lastContextIdentity = lastContextIdentity == null ? "" : lastContextIdentity;
      lastObservationIdentity = lastObservationIdentity == null ? "" : lastObservationIdentity;
      lastConsumedObservationIdentity =
          lastConsumedObservationIdentity == null ? "" : lastConsumedObservationIdentity;
      learningIdentity = requireText(learningIdentity, "learningIdentity");
    }
  }

  /**
   * chainHead is the recordHash of the last accepted envelope, or "" when the log is absent, empty
   * or failed to load; the next append chains from it.
   */
  public record Health(Status status, int eventCount, int programCount, String chainHead,
      String detail) {}

  public record Snapshot(
      SortedMap<String, Event> events,
      SortedMap<String, ProgramLearning> programs,
      SortedMap<String, ProposalBinding> proposals,
      SortedMap<String, String> latestOutcomeFingerprints,
      SortedSet<String> seenObservations,
      SortedSet<String> consumedObservations,
      Health health) {

    /**
     * Each map and set is copied into a fresh sorted collection and wrapped unmodifiable, so later
     * changes to the caller's collections do not reach the snapshot.
     */
    public Snapshot {
      events = Collections.unmodifiableSortedMap(new TreeMap<>(events));
      programs = Collections.unmodifiableSortedMap(new TreeMap<>(programs));
      proposals = Collections.unmodifiableSortedMap(new TreeMap<>(proposals));
      latestOutcomeFingerprints =
          Collections.unmodifiableSortedMap(new TreeMap<>(latestOutcomeFingerprints));
      seenObservations = Collections.unmodifiableSortedSet(new TreeSet<>(seenObservations));
      consumedObservations = Collections.unmodifiableSortedSet(new TreeSet<>(consumedObservations));
    }
  }

  /**
   * payloadBase64 is the Base64 of the event's UTF-8 JSON, and recordHash is recordHash(sequence,
   * previousHash, payloadBase64).
   */
  private record Envelope(
      int schemaVersion, long sequence, String previousHash, String payloadBase64, String recordHash) {}

  private final Path path;
  private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  /**
   * Replaced wholesale on every successful append and never mutated, so a Snapshot handed out
   * earlier stays consistent.
   */
  private Snapshot snapshot;
  /**
   * Sequence number of the last line written or loaded; the next envelope uses lastSequence + 1.
   */
  private long lastSequence;

  public GeneratedMiniOptimizerDiscoveryStore(Path path) {
    // A path with no file name, such as a filesystem root, is rejected because a log file is
    // required.
    if (path == null || path.getFileName() == null) {
      throw new IllegalArgumentException("mini optimizer discovery store file required");
    }
    this.path = path.toAbsolutePath().normalize();
    // Loading happens once at construction; a DEGRADED result here is permanent for this instance.
    this.snapshot = load();
  }

  public synchronized Snapshot snapshot() {
    return snapshot;
  }

  public synchronized AppendResult append(Event event) {
    // A null event or a degraded store writes nothing.
    if (event == null || snapshot.health().status() == Status.DEGRADED) {
      return AppendResult.DEGRADED;
    }
    // Identity lookup runs before the size bound, so re-sending a stored event still reports
    // IDEMPOTENT when the store is full.
    Event current = snapshot.events().get(event.eventIdentity());
    if (current != null) {
      return current.equals(event) ? AppendResult.IDEMPOTENT : AppendResult.CONFLICT;
    }
    if (snapshot.events().size() >= MAX_EVENTS) {
      return AppendResult.DEGRADED;
    }
    try {
      // Creates the containing directory on the first append to an ABSENT store.
      Files.createDirectories(path.getParent());
      String payload =
          Base64.getEncoder().encodeToString(gson.toJson(event).getBytes(StandardCharsets.UTF_8));
      // For the first append to an absent store, lastSequence is 0 and chainHead is "", so the
      // envelope gets sequence 1 and previous "", exactly what load expects of the first line.
      long sequence = lastSequence + 1L;
      String previous = snapshot.health().chainHead();
      String hash = recordHash(sequence, previous, payload);
      // The line is written before memory changes, so the snapshot never shows an event whose
      // write threw.
      AdaptiveSegmentedJsonlStore.appendLine(
          path, gson.toJson(new Envelope(STORE_SCHEMA_VERSION, sequence, previous, payload, hash)));
      snapshot = appendSnapshot(snapshot, event, hash);
      lastSequence = sequence;
      return AppendResult.APPENDED;
    } catch (IOException | RuntimeException ignored) {
      return AppendResult.DEGRADED;
    }
  }

  /**
   * Applies one event to a copy of the projections using the same rules snap applies during
   * replay; the two must stay in step or a reload would disagree with the live counters.
   */
  private static Snapshot appendSnapshot(Snapshot base, Event event, String chainHead) {
    TreeMap<String, Event> events = new TreeMap<>(base.events());
    events.put(event.eventIdentity(), event);
    TreeMap<String, ProgramLearning> programs = new TreeMap<>(base.programs());
    // A program seen for the first time starts from zero counters and empty last-observation
    // fields.
    ProgramLearning prior = programs.get(event.programIdentity());
    long observations = prior == null ? 0L : prior.observations();
    long proposals = prior == null ? 0L : prior.proposals();
    long outcomes = prior == null ? 0L : prior.outcomes();
    long positive = prior == null ? 0L : prior.positiveOutcomes();
    long negative = prior == null ? 0L : prior.negativeOutcomes();
    long hazards = prior == null ? 0L : prior.hazardOutcomes();
    String lastObservation = prior == null ? "" : prior.lastObservationIdentity();
    String lastConsumed = prior == null ? "" : prior.lastConsumedObservationIdentity();
    if (event.kind() == Kind.OBSERVATION) {
      observations++;
      lastObservation = event.observationIdentity();
    } else if (event.kind() == Kind.PROPOSAL) {
      proposals++;
      lastConsumed = event.observationIdentity();
    } else if (event.kind() == Kind.OUTCOME) {
      outcomes++;
      if (event.signal() == Signal.POSITIVE_OUTCOME) {
        positive++;
      } else if (event.signal() == Signal.NEGATIVE_OUTCOME) {
        negative++;
      } else if (event.signal() == Signal.HAZARD_OUTCOME) {
        hazards++;
      }
    }
    // lastEvent, lastSignal and lastContext always come from the newest event of any kind for that
    // program.
    programs.put(
        event.programIdentity(),
        learning(
            event.programIdentity(),
            observations,
            proposals,
            outcomes,
            positive,
            negative,
            hazards,
            event.eventIdentity(),
            event.signal(),
            event.contextIdentity(),
            lastObservation,
            lastConsumed));
    TreeMap<String, ProposalBinding> proposalMap = new TreeMap<>(base.proposals());
    TreeMap<String, String> outcomeMap = new TreeMap<>(base.latestOutcomeFingerprints());
    TreeSet<String> seen = new TreeSet<>(base.seenObservations());
    TreeSet<String> consumed = new TreeSet<>(base.consumedObservations());
    if (event.kind() == Kind.OBSERVATION) {
      seen.add(observationKey(event.programIdentity(), event.observationIdentity()));
    } else if (event.kind() == Kind.PROPOSAL) {
      // Keyed by program and candidate, so a second proposal for the same candidate replaces the
      // first binding while both events stay in the events map.
      proposalMap.put(
          proposalKey(event.programIdentity(), event.candidateId()),
          new ProposalBinding(
              event.programIdentity(),
              event.candidateId(),
              event.hypothesisIdentity(),
              event.observationIdentity(),
              event.eventIdentity()));
      consumed.add(observationKey(event.programIdentity(), event.observationIdentity()));
    } else if (event.kind() == Kind.OUTCOME) {
      // Only the most recent outcome fingerprint per program and candidate is kept.
      outcomeMap.put(
          proposalKey(event.programIdentity(), event.candidateId()), event.outcomeFingerprint());
    }
    return new Snapshot(
        events,
        programs,
        proposalMap,
        outcomeMap,
        seen,
        consumed,
        new Health(
            Status.READY, events.size(), programs.size(), chainHead, "validated+appended"));
  }

  private static ProgramLearning learning(
      String program,
      long observations,
      long proposals,
      long outcomes,
      long positive,
      long negative,
      long hazards,
      String lastEvent,
      Signal lastSignal,
      String lastContext,
      String lastObservation,
      String lastConsumed) {
    // The learning identity hashes the program, the six counters, lastEvent and lastContext;
    // lastSignal, lastObservation and lastConsumed are not part of it.
    StringBuilder out = new StringBuilder(384);
    appendCanonical(out, "program", program);
    appendCanonical(out, "observations", Long.toString(observations));
    appendCanonical(out, "proposals", Long.toString(proposals));
    appendCanonical(out, "outcomes", Long.toString(outcomes));
    appendCanonical(out, "positive", Long.toString(positive));
    appendCanonical(out, "negative", Long.toString(negative));
    appendCanonical(out, "hazards", Long.toString(hazards));
    appendCanonical(out, "lastEvent", lastEvent == null ? "" : lastEvent);
    appendCanonical(out, "lastContext", lastContext == null ? "" : lastContext);
    return new ProgramLearning(
        program,
        observations,
        proposals,
        outcomes,
        positive,
        negative,
        hazards,
        lastEvent,
        lastSignal,
        lastContext,
        lastObservation,
        lastConsumed,
        "mini-learning:sha256:" + sha256(out.toString()));
  }

  private Snapshot load() {
    ArrayList<Event> ordered = new ArrayList<>();
    TreeMap<String, Event> events = new TreeMap<>();
    // No file yet yields an empty ABSENT snapshot with chain head "".
    if (!AdaptiveSegmentedJsonlStore.exists(path)) {
      return snap(events, ordered, Status.ABSENT, "", "store absent");
    }
    // The chain must start at sequence 1 with previous hash "", matching how append starts an
    // empty log.
    String previous = "";
    long expected = 1L;
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(
                AdaptiveSegmentedJsonlStore.openInputStream(path), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // A blank line or more than MAX_EVENTS lines is treated as corruption and degrades the
        // whole store.
        if (line.isBlank() || ordered.size() >= MAX_EVENTS) {
          throw new IllegalArgumentException("invalid mini optimizer discovery bound");
        }
        Envelope envelope = gson.fromJson(line, Envelope.class);
        // Every line must carry the store schema, the next sequence number, the prior line's
        // record hash as its previous hash, and a record hash that recomputes from those fields.
        if (envelope == null
            || envelope.schemaVersion() != STORE_SCHEMA_VERSION
            || envelope.sequence() != expected
            || !Objects.equals(previous, envelope.previousHash())
            || !recordHash(envelope.sequence(), envelope.previousHash(), envelope.payloadBase64())
                .equals(envelope.recordHash())) {
          throw new IllegalArgumentException("invalid mini optimizer discovery hash chain");
        }
        // The payload is decoded after the chain check, so a payload change that was not re-hashed
        // has already failed.
        Event raw =
            gson.fromJson(
                new String(Base64.getDecoder().decode(envelope.payloadBase64()), StandardCharsets.UTF_8),
                Event.class);
        // Rebuilding through the canonical constructor reruns the per-kind checks and the identity
        // recomputation on the decoded values, and turns evidence into a sorted unmodifiable set.
        Event event =
            new Event(
                raw.schemaVersion(),
                raw.eventIdentity(),
                raw.kind(),
                raw.signal(),
                raw.programIdentity(),
                raw.programProvenanceIdentity(),
                raw.sourceSupportIdentity(),
                raw.detectionIdentity(),
                raw.contextIdentity(),
                raw.runtimeBindingIdentity(),
                raw.coherentGeneration(),
                raw.serverSessionId(),
                raw.reloadEpoch(),
                raw.candidateId(),
                raw.hypothesisIdentity(),
                raw.observationIdentity(),
                raw.outcomeFingerprint(),
                raw.evidenceIdentities());
        // An identical repeat of an existing identity is tolerated and still appended to the
        // replay order; a different event under the same identity degrades the store.
        Event collision = events.putIfAbsent(event.eventIdentity(), event);
        if (collision != null && !collision.equals(event)) {
          throw new IllegalArgumentException("mini optimizer discovery identity collision");
        }
        ordered.add(event);
        previous = envelope.recordHash();
        expected++;
      }
      // After n valid lines expected is n + 1, so lastSequence becomes n and the next append
      // writes n + 1.
      lastSequence = expected - 1L;
      return snap(events, ordered, Status.READY, previous, "validated");
    } catch (Exception invalid) {
      return snap(new TreeMap<>(), new ArrayList<>(), Status.DEGRADED, "", invalid.getMessage());
    }
  }

  /**
   * Replays events in file order to build the projections; order matters because later proposals
   * and outcomes overwrite earlier entries and the "last" fields track the final event.
   */
  private Snapshot snap(
      TreeMap<String, Event> events, List<Event> ordered, Status status, String head, String detail) {
    TreeMap<String, MutableLearning> mutable = new TreeMap<>();
    TreeMap<String, ProposalBinding> proposals = new TreeMap<>();
    TreeMap<String, String> outcomes = new TreeMap<>();
    TreeSet<String> seen = new TreeSet<>();
    TreeSet<String> consumed = new TreeSet<>();
    for (Event event : ordered) {
      // One accumulator per program, created on its first event.
      MutableLearning learning = mutable.computeIfAbsent(event.programIdentity(), MutableLearning::new);
      learning.accept(event);
      if (event.kind() == Kind.OBSERVATION) {
        seen.add(observationKey(event.programIdentity(), event.observationIdentity()));
      }
      if (event.kind() == Kind.PROPOSAL) {
        String key = proposalKey(event.programIdentity(), event.candidateId());
        proposals.put(
            key,
            new ProposalBinding(
                event.programIdentity(),
                event.candidateId(),
                event.hypothesisIdentity(),
                event.observationIdentity(),
                event.eventIdentity()));
        consumed.add(observationKey(event.programIdentity(), event.observationIdentity()));
      }
      if (event.kind() == Kind.OUTCOME) {
        outcomes.put(
            proposalKey(event.programIdentity(), event.candidateId()), event.outcomeFingerprint());
      }
    }
    TreeMap<String, ProgramLearning> programs = new TreeMap<>();
    // Converts each accumulator into an immutable ProgramLearning with its learning identity.
    mutable.forEach((key, value) -> programs.put(key, value.freeze()));
    return new Snapshot(
        events,
        programs,
        proposals,
        outcomes,
        seen,
        consumed,
        new Health(status, events.size(), programs.size(), head, detail == null ? "" : detail));
  }

  /**
   * Observation keys are "program|observation", e.g. program p1 and observation o7 give "p1|o7";
   * both parts must be non-blank text.
   */
  public static String observationKey(String programIdentity, String observationIdentity) {
    return requireText(programIdentity, "programIdentity")
        + '|'
        + requireText(observationIdentity, "observationIdentity");
  }

  /**
   * Proposal keys are "program|candidate" and key both proposal bindings and latest outcome
   * fingerprints.
   */
  public static String proposalKey(String programIdentity, String candidateId) {
    return requireText(programIdentity, "programIdentity")
        + '|'
        + requireText(candidateId, "candidateId");
  }

  /**
   * Replay accumulator whose accept must apply the same rules as appendSnapshot.
   */
  private static final class MutableLearning {
    final String program;
    long observations;
    long proposals;
    long outcomes;
    long positive;
    long negative;
    long hazards;
    String lastEvent = "";
    String lastContext = "";
    String lastObservation = "";
    String lastConsumed = "";
    Signal lastSignal;

    MutableLearning(String program) {
      this.program = program;
    }

    /**
     * Updates the last-event fields for every event, then the counter and last-observation field
     * for its kind.
     */
    void accept(Event event) {
      lastEvent = event.eventIdentity();
      lastContext = event.contextIdentity();
      lastSignal = event.signal();
      if (event.kind() == Kind.OBSERVATION) {
        observations++;
        lastObservation = event.observationIdentity();
      } else if (event.kind() == Kind.PROPOSAL) {
        proposals++;
        lastConsumed = event.observationIdentity();
      } else if (event.kind() == Kind.OUTCOME) {
        outcomes++;
        if (event.signal() == Signal.POSITIVE_OUTCOME) {
          positive++;
        } else if (event.signal() == Signal.NEGATIVE_OUTCOME) {
          negative++;
        } else if (event.signal() == Signal.HAZARD_OUTCOME) {
          hazards++;
        }
      }
    }

    /**
     * Passes the accumulated state to learning, which also computes the learning identity.
     */
    ProgramLearning freeze() {
      return learning(
          program,
          observations,
          proposals,
          outcomes,
          positive,
          negative,
          hazards,
          lastEvent,
          lastSignal,
          lastContext,
          lastObservation,
          lastConsumed);
    }
  }

  /**
   * Null yields an empty set; each element is normalized with requireText, and duplicates collapse
   * into one entry.
   */
  private static SortedSet<String> immutable(Collection<String> values) {
    TreeSet<String> out = new TreeSet<>();
    if (values != null) {
      for (String value : values) {
        out.add(requireText(value, "evidenceIdentity"));
      }
    }
    return Collections.unmodifiableSortedSet(out);
  }

  /**
   * Chains records: the hash of line n covers its sequence, line n-1's hash and its payload, so
   * changing any earlier line changes every later expected hash.
   */
  private static String recordHash(long sequence, String previous, String payload) {
    StringBuilder out = new StringBuilder();
    appendCanonical(out, "schema", Integer.toString(STORE_SCHEMA_VERSION));
    appendCanonical(out, "sequence", Long.toString(sequence));
    appendCanonical(out, "previous", previous == null ? "" : previous);
    appendCanonical(out, "payload", payload);
    return "sha256:" + sha256(out.toString());
  }
}
