/*
 * Keeps a JSON-lines ledger of cross-environment hint influences under a state root, with one
 * entry per distinct influence identity. That identity is a sha256 over a canonical string of an
 * event's semantic fields. The record method validates its inputs and builds an Event. Under a
 * per-file lock it loads the ledger once, skips identities it already holds and appends new ones.
 * The directInfluences method reads the same cached state. All store instances that resolve to one
 * absolute path share a single State, so the cache and its blocked flag belong to the file, not to
 * the instance. Once a load fails, both methods refuse service while that State lives.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Append-only local provenance for hints inspired by other environments. */
public final class CrossEnvironmentInfluenceStore {

    /**
     * The Event constructor rejects any other value, so a ledger line written with a different
     * version fails decoding and blocks the whole ledger.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * Resolved under a shared-knowledge directory beneath the state root passed to the
     * constructor.
     */
    public static final String FILE_NAME = "influence-provenance.jsonl";

    /** Borrowed influence role. This store never grants trust or productive routing authority. */
    public enum Role {
        /**
         * The only role, and the one record always writes; decoding a line with any other role
         * name throws and blocks the ledger.
         */
        FEDERATED_PRIORITY_HINT_AVAILABLE
    }

    /** Non-authoritative cross-environment influence record. */
    public record Event(
        int schemaVersion,
        String eventIdentity,
        String localCandidateId,
        String localEnvironmentIdentity,
        String localPackExactId,
        String localPackFamilyId,
        String sourceKnowledgeIdentity,
        String sourceInstanceFingerprint,
        String sourceEnvironmentIdentity,
        String sourcePackExactId,
        String sourcePackFamilyId,
        String federatedHintIdentity,
        EnvironmentKnowledgeTransferAssessment.Tier transferTier,
        FederatedKnowledgePriorityHints.Direction direction,
        Role role,
        long firstObservedAtEpochMs) {

      /**
       * Runs both for fresh events and for decoded ledger lines. It recomputes the identity from
       * the fields, so a stored line whose eventIdentity no longer matches its own fields is
       * rejected. localCandidateId is reassigned to whatever ContractValues.requireText returns.
       */
      public Event {
          if (schemaVersion != SCHEMA_VERSION) {
              throw new IllegalArgumentException("unsupported influence schema");
          }
          localCandidateId = ContractValues.requireText(localCandidateId, "localCandidateId");
          requireHash(localEnvironmentIdentity, "localEnvironmentIdentity");
          requireHash(localPackExactId, "localPackExactId");
          requireHash(localPackFamilyId, "localPackFamilyId");
          requireHash(sourceKnowledgeIdentity, "sourceKnowledgeIdentity");
          requireHash(sourceInstanceFingerprint, "sourceInstanceFingerprint");
          requireHash(sourceEnvironmentIdentity, "sourceEnvironmentIdentity");
          requireHash(sourcePackExactId, "sourcePackExactId");
          requireHash(sourcePackFamilyId, "sourcePackFamilyId");
          requireHash(federatedHintIdentity, "federatedHintIdentity");
          if (transferTier == null || direction == null || role == null || firstObservedAtEpochMs < 0) {
              throw new IllegalArgumentException("complete influence facts required");
          }
          // The identity leaves out firstObservedAtEpochMs and both pack family ids. Recording the
          // same facts at times 1000 and 2000 therefore yields one identity: the second call
          // returns ALREADY_STORED and keeps the event stamped 1000.
          String expected = identity(localCandidateId, localEnvironmentIdentity, localPackExactId,
              sourceKnowledgeIdentity, sourceInstanceFingerprint, sourceEnvironmentIdentity, sourcePackExactId,
              federatedHintIdentity, transferTier, direction, role);
          if (!expected.equals(eventIdentity)) {
              throw new IllegalArgumentException("influence identity mismatch");
          }
      }

      /** Cross-environment influence never carries executable authority. */
      public boolean grantsProductiveAuthority() {
          return false;
      }

      /** Borrowed influence must remain distinct from causal local measurements. */
      public boolean createsLocalCausalEvidence() {
          return false;
      }

      /** Source history is useful hypothesis context only. */
      public boolean grantsTrust() {
          return false;
      }
  }

    /** Append outcome. */
    public enum Status {
        /**
         * STORED means a new line was appended, ALREADY_STORED means the identity was already
         * cached, and BLOCKED covers invalid input, a failed ledger load or any exception during
         * recording.
         */
        STORED,
        ALREADY_STORED,
        BLOCKED
    }

    /** Non-authoritative append result. */
    public record Result(Status status, Event event, String detail) {
      public boolean grantsProductiveAuthority() {
          return false;
      }
  }

    /**
     * Keyed by the normalized absolute ledger path and shared by every instance in the process;
     * nothing shown ever removes an entry.
     */
    private static final ConcurrentHashMap<Path, State> STATES = new ConcurrentHashMap<>();

    private final Path path;

    /**
     * Its fields are read and written only inside synchronized (state) blocks, which makes loading
     * and append-then-cache atomic per ledger file.
     */
    private static final class State {
      /**
       * Set before reading begins, so a load that fails is never retried for this State.
       */
      private boolean loaded;
      /**
       * Once true, record returns BLOCKED and directInfluences returns empty lists.
       */
      private boolean blocked;
      /**
       * Insertion-ordered and keyed by eventIdentity; holds only fully validated events.
       */
      private final LinkedHashMap<String, Event> events = new LinkedHashMap<>();
  }

    /** Opens the influence ledger beneath the managed knowledge root. */
    public CrossEnvironmentInfluenceStore(Path aoStateRoot) {
        if (aoStateRoot == null) {
            throw new IllegalArgumentException("AO state root required");
        }
        // Normalizing makes different spellings of one root map to the same STATES entry; symbolic
        // links are not resolved by normalize.
        path = aoStateRoot.toAbsolutePath().normalize()
            .resolve("shared-knowledge")
            .resolve(FILE_NAME);
    }

    /** Returns the canonical ledger path. */
    public Path path() {
        return path;
    }

    /** Synchronously records an exact transfer-eligible cross-environment influence fact. */
    public Result record(
        String localCandidateId,
        CurrentDecisionContext current,
        SharedKnowledgeBoundary.KnowledgeEnvelope source,
        EnvironmentKnowledgeTransferAssessment.Result transfer,
        FederatedKnowledgePriorityHints.Direction direction,
        String federatedHintIdentity,
        long epochMs) {
        // Rejected inputs return no event. The federated hint must be "sha256:" followed by 64
        // lowercase hex digits. localCandidateId is not checked here; a blank one throws inside
        // identity and ends up as BLOCKED through the catch below.
        if (current == null || current.environment() == null || source == null || transfer == null
            || !transfer.eligibleAsHint() || direction == null
            || federatedHintIdentity == null || !federatedHintIdentity.matches("sha256:[0-9a-f]{64}")
            || epochMs < 0) {
            return new Result(Status.BLOCKED, null, "complete non-authoritative influence facts required");
        }
        // Exceptions from hash checks, the Event constructor or the append are all turned into
        // BLOCKED, with only the exception's simple class name in the detail.
        try {
            Map<String, String> local = current.environment().stableAttributes();
            Map<String, String> remote = source.exactContext().environmentDescriptor().stableAttributes();
            // The identity is computed from the same values passed to the constructor, so its
            // check passes; a change to either argument list must be mirrored in the other. Both
            // environment maps must carry packExactId and packFamilyId as sha256 identities.
            Event event = new Event(SCHEMA_VERSION, identity(localCandidateId,
                current.environment().fingerprintHash(), requiredHash(local, "packExactId"),
                source.knowledgeIdentity(), source.sourceInstanceFingerprint(),
                source.exactContext().environmentDescriptor().fingerprintHash(),
                requiredHash(remote, "packExactId"), federatedHintIdentity,
                transfer.tier(), direction, Role.FEDERATED_PRIORITY_HINT_AVAILABLE),
                localCandidateId, current.environment().fingerprintHash(),
                requiredHash(local, "packExactId"), requiredHash(local, "packFamilyId"),
                source.knowledgeIdentity(), source.sourceInstanceFingerprint(),
                source.exactContext().environmentDescriptor().fingerprintHash(),
                requiredHash(remote, "packExactId"), requiredHash(remote, "packFamilyId"),
                federatedHintIdentity, transfer.tier(), direction,
                Role.FEDERATED_PRIORITY_HINT_AVAILABLE, epochMs);
            State state = state();
            synchronized (state) {
                // The ledger file is read lazily, on the first call under the lock.
                if (!ensureLoaded(state)) {
                    return new Result(Status.BLOCKED, event, "influence ledger failed canonical reconstruction");
                }
                // The earlier event is returned unchanged, including its original timestamp.
                Event prior = state.events.get(event.eventIdentity());
                if (prior != null) {
                    return new Result(Status.ALREADY_STORED, prior, "exact cross-environment influence already recorded");
                }
                // Events are append-only; an existing identity is never overwritten.
                AdaptiveSegmentedJsonlStore.appendLine(path, encode(event));
                // The cache is updated only after the append returns. If the append throws, the
                // identity stays uncached and a later call retries it.
                state.events.put(event.eventIdentity(), event);
                return new Result(Status.STORED, event, "cross-environment influence persisted without authority");
            }
        } catch (Exception failure) {
            return new Result(Status.BLOCKED, null,
                "influence persistence failed closed: " + failure.getClass().getSimpleName());
        }
    }

    /** Returns the recorded influences on one exact local candidate and pack. */
    public List<Event> directInfluences(String candidateId, String localPackExactId) {
        // Invalid arguments give the same empty list as a blocked ledger, so callers cannot tell
        // the two apart.
        if (candidateId == null || candidateId.isBlank()
            || localPackExactId == null || !localPackExactId.matches("sha256:[0-9a-f]{64}")) {
            return List.of();
        }
        State state = state();
        synchronized (state) {
            if (!ensureLoaded(state)) {
                return List.of();
            }
            // Sorting by source knowledge and then by event identity makes the order independent
            // of append order.
            return state.events.values().stream()
                .filter(event -> event.localCandidateId().equals(candidateId)
                    && event.localPackExactId().equals(localPackExactId))
                .sorted(Comparator.comparing(Event::sourceKnowledgeIdentity)
                    .thenComparing(Event::eventIdentity))
                .toList();
        }
    }

    private State state() {
        return STATES.computeIfAbsent(path, ignored -> new State());
    }

    private boolean ensureLoaded(State state) {
        // After the first attempt the outcome is cached, whether it succeeded or failed.
        if (state.loaded) {
            return !state.blocked;
        }
        state.loaded = true;
        // A missing ledger counts as an empty, healthy one.
        if (!AdaptiveSegmentedJsonlStore.exists(path)) {
            return true;
        }
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(AdaptiveSegmentedJsonlStore.openInputStream(path), StandardCharsets.UTF_8), 65_536)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are tolerated, for example a trailing newline.
                if (line.isBlank()) {
                    continue;
                }
                // A malformed line, a missing field or a failed Event validation throws here. The
                // catch below then blocks the ledger.
                Event event = decode(line);
                // The first line with a given identity wins. A repeat with equal semantic fields
                // is ignored, even if its timestamp differs. A repeat whose fields differ,
                // possible through the pack family ids the identity omits, clears the cache and
                // blocks the ledger.
                Event prior = state.events.putIfAbsent(event.eventIdentity(), event);
                if (prior != null && !sameSemantic(prior, event)) {
                    state.blocked = true;
                    state.events.clear();
                    return false;
                }
            }
            return true;
        } catch (Exception failure) {
            state.blocked = true;
            state.events.clear();
            return false;
        }
    }

    /**
     * Compares every field except schemaVersion and firstObservedAtEpochMs. Enums are compared by
     * reference.
     */
    private static boolean sameSemantic(Event a, Event b) {
        return a.eventIdentity().equals(b.eventIdentity())
            && a.localCandidateId().equals(b.localCandidateId())
            && a.localEnvironmentIdentity().equals(b.localEnvironmentIdentity())
            && a.localPackExactId().equals(b.localPackExactId())
            && a.localPackFamilyId().equals(b.localPackFamilyId())
            && a.sourceKnowledgeIdentity().equals(b.sourceKnowledgeIdentity())
            && a.sourceInstanceFingerprint().equals(b.sourceInstanceFingerprint())
            && a.sourceEnvironmentIdentity().equals(b.sourceEnvironmentIdentity())
            && a.sourcePackExactId().equals(b.sourcePackExactId())
            && a.sourcePackFamilyId().equals(b.sourcePackFamilyId())
            && a.federatedHintIdentity().equals(b.federatedHintIdentity())
            && a.transferTier() == b.transferTier()
            && a.direction() == b.direction()
            && a.role() == b.role();
    }

    /**
     * Enums are written by name(). Renaming a constant makes older lines fail valueOf during
     * decoding, and it also changes identities, because identity hashes the same names.
     */
    private static String encode(Event event) {
        JsonObject out = new JsonObject();
        out.addProperty("schemaVersion", event.schemaVersion());
        out.addProperty("eventIdentity", event.eventIdentity());
        out.addProperty("localCandidateId", event.localCandidateId());
        out.addProperty("localEnvironmentIdentity", event.localEnvironmentIdentity());
        out.addProperty("localPackExactId", event.localPackExactId());
        out.addProperty("localPackFamilyId", event.localPackFamilyId());
        out.addProperty("sourceKnowledgeIdentity", event.sourceKnowledgeIdentity());
        out.addProperty("sourceInstanceFingerprint", event.sourceInstanceFingerprint());
        out.addProperty("sourceEnvironmentIdentity", event.sourceEnvironmentIdentity());
        out.addProperty("sourcePackExactId", event.sourcePackExactId());
        out.addProperty("sourcePackFamilyId", event.sourcePackFamilyId());
        out.addProperty("federatedHintIdentity", event.federatedHintIdentity());
        out.addProperty("transferTier", event.transferTier().name());
        out.addProperty("direction", event.direction().name());
        out.addProperty("role", event.role().name());
        out.addProperty("firstObservedAtEpochMs", event.firstObservedAtEpochMs());
        return out.toString();
    }

    private static Event decode(String line) {
        // A missing key makes in.get return null, so the chained getter throws. That failure
        // surfaces in ensureLoaded as a blocked ledger.
        JsonObject in = JsonParser.parseString(line).getAsJsonObject();
        return new Event(in.get("schemaVersion").getAsInt(), in.get("eventIdentity").getAsString(),
            in.get("localCandidateId").getAsString(), in.get("localEnvironmentIdentity").getAsString(),
            in.get("localPackExactId").getAsString(), in.get("localPackFamilyId").getAsString(),
            in.get("sourceKnowledgeIdentity").getAsString(), in.get("sourceInstanceFingerprint").getAsString(),
            in.get("sourceEnvironmentIdentity").getAsString(), in.get("sourcePackExactId").getAsString(),
            in.get("sourcePackFamilyId").getAsString(), in.get("federatedHintIdentity").getAsString(),
            EnvironmentKnowledgeTransferAssessment.Tier.valueOf(in.get("transferTier").getAsString()),
            FederatedKnowledgePriorityHints.Direction.valueOf(in.get("direction").getAsString()),
            Role.valueOf(in.get("role").getAsString()), in.get("firstObservedAtEpochMs").getAsLong());
    }

    /**
     * The canonical string is a sequence of tagged values in a fixed order. Changing a tag, the
     * order or the policy label changes every identity, and existing ledger lines then fail the
     * constructor's identity check.
     */
    private static String identity(String localCandidateId, String localEnvironmentIdentity,
            String localPackExactId, String sourceKnowledgeIdentity,
            String sourceInstanceFingerprint, String sourceEnvironmentIdentity,
            String sourcePackExactId, String federatedHintIdentity,
            EnvironmentKnowledgeTransferAssessment.Tier transferTier,
            FederatedKnowledgePriorityHints.Direction direction, Role role) {
        StringBuilder canonical = new StringBuilder(512);
        // This fixed label separates these identities from any other hash built with the same
        // helper.
        ContractValues.appendCanonical(canonical, "policy", "cross-environment-influence-v1");
        ContractValues.appendCanonical(canonical, "localCandidate",
            ContractValues.requireText(localCandidateId, "localCandidateId"));
        ContractValues.appendCanonical(canonical, "localEnvironment",
            requireHash(localEnvironmentIdentity, "localEnvironmentIdentity"));
        ContractValues.appendCanonical(canonical, "localPackExact",
            requireHash(localPackExactId, "localPackExactId"));
        ContractValues.appendCanonical(canonical, "sourceKnowledge",
            requireHash(sourceKnowledgeIdentity, "sourceKnowledgeIdentity"));
        ContractValues.appendCanonical(canonical, "sourceInstance",
            requireHash(sourceInstanceFingerprint, "sourceInstanceFingerprint"));
        ContractValues.appendCanonical(canonical, "sourceEnvironment",
            requireHash(sourceEnvironmentIdentity, "sourceEnvironmentIdentity"));
        ContractValues.appendCanonical(canonical, "sourcePackExact",
            requireHash(sourcePackExactId, "sourcePackExactId"));
        ContractValues.appendCanonical(canonical, "federatedHint",
            requireHash(federatedHintIdentity, "federatedHintIdentity"));
        ContractValues.appendCanonical(canonical, "tier", transferTier.name());
        ContractValues.appendCanonical(canonical, "direction", direction.name());
        ContractValues.appendCanonical(canonical, "role", role.name());
        return "sha256:" + ContractValues.sha256(canonical.toString());
    }

    private static String requiredHash(Map<String, String> values, String key) {
        // A null map is treated the same as a missing key, and both throw.
        String value = values == null ? null : values.get(key);
        return requireHash(value, key);
    }

    private static String requireHash(String value, String name) {
        // Only the lowercase "sha256:" prefix followed by exactly 64 lowercase hex digits passes.
        // The same digits written in uppercase fail.
        if (value == null || !value.matches("sha256:[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " sha256 identity required");
        }
        return value;
    }
}
