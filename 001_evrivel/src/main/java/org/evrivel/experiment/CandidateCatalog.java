/*
 * Holds a fixed, sorted set of candidate catalog entries keyed by candidate id text. The
 * constructor copies the given definitions, rejecting null entries, duplicate ids and, unless
 * called from withGenerated, two entries sharing one executor id and version. modernDefaults
 * builds a single-entry catalog, and withGenerated extends a bootstrap catalog with generated
 * definitions after rebuilding each and checking it matches its registration. The catalog identity
 * is a sha256 over the algorithm id, version and every entry's definition hash in key order, so it
 * does not depend on input order.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.FriendlyByteBufPilotIntervention;
import org.evrivel.target.TargetIdentity;

/** Caller-independent declarative registry of executable pattern candidates only. */
public final class CandidateCatalog {
  /**
   * Both constants are hashed into the catalog identity, so changing either changes the identity
   * of every catalog.
   */
  public static final String ALGORITHM_ID = "ao-candidate-catalog-v1";
  public static final int VERSION = 1;

  /**
   * A sorted map keeps iteration and identity independent of the order definitions were supplied
   * in.
   */
  private final SortedMap<String, CandidateCatalogEntry> entries;
  private final String catalogIdentity;

  public CandidateCatalog(Collection<CandidateCatalogEntry> definitions) {
    this(definitions, false);
  }

  /**
   * allowSharedExecutor is true only when reached from withGenerated, where generated entries may
   * reuse one executor.
   */
  private CandidateCatalog(
      Collection<CandidateCatalogEntry> definitions,
      boolean allowSharedExecutor) {
    if (definitions == null) {
      throw new IllegalArgumentException("definitions are required");
    }
    TreeMap<String, CandidateCatalogEntry> copy = new TreeMap<>();
    TreeSet<String> executorIdentities = new TreeSet<>();
    for (CandidateCatalogEntry definition : definitions) {
      if (definition == null) {
        throw new IllegalArgumentException("definition is required");
      }
      String id = definition.candidateId().value();
      // putIfAbsent returns the earlier entry when the id is already present, so duplicate ids are
      // rejected even when executors may be shared.
      if (copy.putIfAbsent(id, definition) != null) {
        throw new IllegalArgumentException("duplicate candidate id " + id);
      }
      if (definition.capability().executor() != null) {
        ExecutionCapability.ExecutorDescriptor executor =
            definition.capability().executor();
        // The executor key joins id and version, e.g. "ao:fbb-pilot-intervention@pilot-v1"; the
        // same executor id at two versions counts as two executors.
        String executorIdentity =
            executor.executorId() + "@" + executor.implementationVersion();
        if (!executorIdentities.add(executorIdentity) && !allowSharedExecutor) {
          throw new IllegalArgumentException(
              "duplicate executor identity " + executorIdentity);
        }
      }
    }
    entries = Collections.unmodifiableSortedMap(copy);
    catalogIdentity = catalogIdentity(copy);
  }

  public static CandidateCatalog modernDefaults() {
    // The spec supplies both the candidate id and the canonical form, which the entry constructor
    // checks against each other.
    CandidateSpec fbb =
        new CandidateSpec(
            "FBB_PACK",
            "pilot-v1",
            "fixed",
            null,
            null,
            Map.of(
                "cap",
                Integer.toString(FriendlyByteBufPilotIntervention.PILOT_CAP),
                "varintFast",
                "false"));
    ExecutionCapability capability =
        new ExecutionCapability(
            ExecutionCapability.Availability.DESCRIBED,
            ExecutionCapability.LifecycleType.LIVE_RUNTIME,
            new ExecutionCapability.OwnershipLane(
                "evrivel", "legacy-intervention", true),
            ExecutionCapability.RollbackCapability.EXACT,
            new ExecutionCapability.ExecutorDescriptor(
                "ao:fbb-pilot-intervention", "pilot-v1"),
            ExecutionCapability.ReasonCode.IMPLEMENTATION_DESCRIBED);
    // DESCRIBED availability needs a non-empty physical vector, and requiring transactional
    // rollback on a LIVE_RUNTIME lane needs rollback other than NONE or UNKNOWN; EXACT rollback
    // and the three-key vector meet both checks.
    CandidateCatalogEntry entry =
        new CandidateCatalogEntry(
            fbb.candidateId(),
            fbb.canonicalForm(),
            "NETWORK_BUFFER_PACK",
            capability,
            true,
            Map.of(
                "ao2FbbPack",
                "true",
                "varintFastEnabled",
                "false",
                "varintFastCap",
                Integer.toString(FriendlyByteBufPilotIntervention.PILOT_CAP)),
            new CandidateCatalogEntry.TargetCompatibility(
                new ExperimentTargetKey("ao:fbb-varint-hook"),
                new ExperimentGroupKey("ao:fbb-network"),
                TargetIdentity.Subsystem.NETWORK));
    return new CandidateCatalog(List.of(entry));
  }

  /**
   * Combines bootstrap definitions with bound generated definitions whose
   * materialized candidate matches the registration. A degraded generated
   * snapshot leaves the bootstrap catalog unchanged.
   */
  public static CandidateCatalog withGenerated(
      CandidateCatalog bootstrap, GeneratedCandidateRegistry.Snapshot generated) {
    if (bootstrap == null || generated == null) {
      throw new IllegalArgumentException("catalog sources required");
    }
    // A degraded snapshot returns the very same bootstrap instance rather than a rebuilt catalog.
    if (generated.health().status() == GeneratedCandidateRegistry.Status.DEGRADED) {
      return bootstrap;
    }
    ArrayList<CandidateCatalogEntry> combined =
        new ArrayList<>(bootstrap.entries.values());
    GenerativeCandidateMaterializer materializer =
        new GenerativeCandidateMaterializer();
    for (GeneratedCandidateRegistration registration :
        generated.registrations().values()) {
      // Only collisions with bootstrap ids are checked here; two generated entries with one id are
      // still rejected by the constructor.
      if (bootstrap.entries.containsKey(
          registration.candidate().candidateId().value())) {
        throw new IllegalArgumentException("generated candidate collides with bootstrap");
      }
      // Registrations that are not BOUND are skipped without error and do not appear in the
      // result.
      if (registration.strategySpec().binding().state()
          == StrategySpec.BindingState.BOUND) {
        // Materialization uses the UNKNOWN subsystem; an empty result throws instead of dropping
        // the registration.
        GenerativeCandidateMaterializer.Materialized materialized =
            materializer
                .materialize(
                    registration.strategySpec(),
                    registration.candidate().actionId(),
                    TargetIdentity.Subsystem.UNKNOWN)
                .orElseThrow(
                    () -> new IllegalArgumentException(
                        "generated definition is not materializable"));
        // The rebuilt candidate must equal the registered one, so a registration cannot carry a
        // candidate its strategy would not produce.
        if (!materialized.candidate().equals(registration.candidate())) {
          throw new IllegalArgumentException("generated candidate material mismatch");
        }
        combined.add(materialized.descriptor());
      }
    }
    // Built with shared executors allowed, so generated entries may reuse an executor already
    // present.
    return new CandidateCatalog(combined, true);
  }

  /**
   * A null id yields empty rather than throwing; lookup goes by the id's text value.
   */
  public Optional<CandidateCatalogEntry> find(CandidateId candidateId) {
    if (candidateId == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(entries.get(candidateId.value()));
  }

  public SortedMap<String, CandidateCatalogEntry> entries() {
    return entries;
  }

  public String algorithmId() {
    return ALGORITHM_ID;
  }

  public int version() {
    return VERSION;
  }

  public String catalogIdentity() {
    return catalogIdentity;
  }

  /**
   * Each entry contributes a line keyed "entry." plus its id; an empty catalog hashes only the
   * algorithm id and version.
   */
  private static String catalogIdentity(
      SortedMap<String, CandidateCatalogEntry> entries) {
    StringBuilder out = new StringBuilder(256);
    ContractValues.appendCanonical(out, "algorithmId", ALGORITHM_ID);
    ContractValues.appendCanonical(out, "version", Integer.toString(VERSION));
    entries.forEach(
        (id, entry) ->
            ContractValues.appendCanonical(out, "entry." + id, entry.definitionHash()));
    return "sha256:" + ContractValues.sha256(out.toString());
  }
}
