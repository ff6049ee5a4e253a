/*
 * Picks one chain from a hypothesis bridge result, checks it against the current runtime state,
 * and hands it to the promotion service for review and possible registration. The chain chosen is
 * the one with the lowest chain identity. A chain whose runtime state no longer matches is
 * discarded as stale. A material identity already in a bounded, insertion-ordered fence is
 * suppressed as a duplicate. Otherwise the service gets facts captured from the initial state,
 * plus a supplier that recaptures and re-checks the state. Outcomes update counters and
 * per-observation and per-generation registration counts, which raise the context of later calls.
 * Each exit goes through finish, which rebuilds the shared snapshot under the same lock.
 */
package org.evrivel.experiment;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/** Deterministic runtime fanout from coherent hypothesis to exact promotion review. */
public final class RuntimeGenerativeCandidatePromotionOrchestrator {
  /**
   * Upper bound on remembered material identities; once exceeded, the oldest inserted identity is
   * evicted, so a chain evicted from the fence can be attempted again later.
   */
  public static final int MAX_MATERIAL_FENCE = 128;
  public enum Status {
    REGISTERED,
    NO_OP_DUPLICATE,
    DEFERRED,
    BLOCKED,
    STALE_DISCARDED,
    NO_PREVIEW,
    DEGRADED_INPUT
  }

  private final GeneratedCandidatePromotionService promotionService;
  /**
   * Insertion order matters here: iterator().next() yields the oldest identity, which is what
   * eviction removes.
   */
  private final LinkedHashSet<String> materialFence = new LinkedHashSet<>();
  /**
   * Counts REGISTERED outcomes per observation identity; the counts only grow in this class and
   * are merged into later contexts by effectiveContext.
   */
  private final Map<String, Integer> registrationsByObservation = new HashMap<>();
  /**
   * Counts REGISTERED outcomes per coherent generation, used the same way as the per-observation
   * counts.
   */
  private final Map<String, Integer> registrationsByGeneration = new HashMap<>();
  private long invocations;
  private long materialChains;
  private long suppressed;
  private long promotionAttempts;
  private long registered;
  private long noOps;
  private long deferred;
  private long blocked;
  private long stale;
  /**
   * Carried into snapshots when a call ends without a promotion result; set from the registry at
   * the start of each call that has one, and from the promotion result when one exists.
   */
  private String lastRegistryHealth = "NOT_INITIALIZED";
  /**
   * Replaced as a whole by every finish call and read by snapshot() under the same lock, so
   * readers see one consistent set of counters.
   */
  private Snapshot snapshot = Snapshot.empty();

  public RuntimeGenerativeCandidatePromotionOrchestrator() {
    this(new GeneratedCandidatePromotionService());
  }

  /**
   * Lets a caller inject the promotion service; the public constructor builds a default one.
   */
  RuntimeGenerativeCandidatePromotionOrchestrator(GeneratedCandidatePromotionService service) {
    promotionService = service;
  }

  public synchronized Result orchestrate(
      RuntimeOptimizationHypothesisBridge.Result bridge,
      RuntimeState initial,
      Supplier<RuntimeState> recapture,
      PromotionContext context,
      GeneratedCandidateRegistry registry,
      CandidateCatalog bootstrap) {
    // Counted before any validation, so degraded and rejected calls also appear in
    // orchestratorInvocations.
    invocations += 1;
    // Health is refreshed whenever a registry is given, even if other inputs are missing, so a
    // degraded result still reports current registry health.
    if (registry != null) {
      lastRegistryHealth = registry.snapshot().health().status().name();
    }
    // Any missing input or a degraded bridge yields DEGRADED_INPUT with no chain, and the
    // bootstrap catalog is returned as given, which may itself be null.
    if (bridge == null
        || initial == null
        || recapture == null
        || context == null
        || registry == null
        || bootstrap == null
        || bridge.status() == RuntimeOptimizationHypothesisBridge.Status.DEGRADED_INPUT) {
      return finish(Status.DEGRADED_INPUT, "incomplete or degraded bridge input", null, bootstrap, null);
    }
    // With no chains there is nothing to promote; the returned catalog merges generated entries,
    // with safeCatalog falling back to bootstrap if the merge throws.
    if (bridge.chains().isEmpty()) {
      return finish(Status.NO_PREVIEW, "bridge emitted no exact generated chain", null,
          safeCatalog(bootstrap, registry.snapshot()), null);
    }
    // Sorting by chain identity and taking the first makes the choice independent of emission
    // order; for identities "b" and "a", "a" is chosen, and the remaining chains are ignored in
    // this call.
    RuntimeOptimizationHypothesisBridge.Chain chain =
        bridge.chains().stream()
            .sorted(Comparator.comparing(
                RuntimeOptimizationHypothesisBridge.Chain::chainIdentity))
            .findFirst()
            .orElseThrow();
    // The stale check runs before the fence, so a stale chain uses no fence slot and can still be
    // tried once the runtime state matches.
    if (!initial.matches(chain)) {
      stale += 1;
      return finish(Status.STALE_DISCARDED, "initial runtime chain is stale", null,
          safeCatalog(bootstrap, registry.snapshot()), chain);
    }
    // Identical material already attempted within the fence window is suppressed without calling
    // the service, whatever the earlier outcome was.
    if (materialFence.contains(chain.materialIdentity())) {
      suppressed += 1;
      return finish(Status.NO_OP_DUPLICATE, "material chain already attempted", null,
          safeCatalog(bootstrap, registry.snapshot()), chain);
    }
    // The identity is fenced before promotion, so even a deferred or failed attempt blocks a
    // repeat; adding the 129th identity evicts exactly one, the oldest.
    materialFence.add(chain.materialIdentity());
    while (materialFence.size() > MAX_MATERIAL_FENCE) {
      materialFence.remove(materialFence.iterator().next());
    }
    materialChains += 1;
    promotionAttempts += 1;

    // Merges the caller's counts with this orchestrator's own registration counts before facts are
    // captured.
    PromotionContext effective = effectiveContext(chain, context);
    // The first facts describe the initial state, already checked against the chain above, so they
    // are marked READY.
    GeneratedCandidatePromotionFacts first =
        facts(chain, initial, effective, registry, bootstrap,
            GeneratedCandidatePromotionFacts.Freshness.READY);
    // Evaluated only when the service asks for it; the context is rebuilt from the counters at
    // that moment, and freshness is READY only if the recaptured state has the same identity as
    // the initial one and still matches the chain.
    Supplier<GeneratedCandidatePromotionFacts> freshFacts =
        () -> {
          // A recapture that returns null fails with a NullPointerException carrying this message
          // instead of producing facts.
          RuntimeState fresh = Objects.requireNonNull(recapture.get(), "fresh runtime state");
          GeneratedCandidatePromotionFacts.Freshness freshness =
              initial.identity().equals(fresh.identity()) && fresh.matches(chain)
                  ? GeneratedCandidatePromotionFacts.Freshness.READY
                  : GeneratedCandidatePromotionFacts.Freshness.STALE;
          return facts(chain, fresh, effectiveContext(chain, context), registry, bootstrap,
              freshness);
        };
    // The v2 path is taken only when the context carries both a runtime side and an adapter source
    // identity; it also receives the initial state's context identity.
    GeneratedCandidatePromotionService.Result promoted =
        effective.v2Bound()
            ? promotionService.promoteV2(first, freshFacts, registry, bootstrap,
                initial.contextIdentity(), effective.runtimeSide(), effective.adapterSourceIdentity())
            : promotionService.promote(first, freshFacts, registry, bootstrap);
    // Maps the service status onto this orchestrator's statuses and bumps exactly one counter; a
    // new service status needs a case here, or the switch expression stops compiling.
    Status finalStatus =
        switch (promoted.status()) {
          case REGISTERED -> {
            registered += 1;
            // Only a REGISTERED outcome feeds the per-observation and per-generation counts that
            // raise later contexts.
            registrationsByObservation.merge(chain.question().observationIdentity(), 1, Integer::sum);
            registrationsByGeneration.merge(
                chain.question().freshness().coherentGeneration(), 1, Integer::sum);
            yield Status.REGISTERED;
          }
          case IDEMPOTENT_NO_OP -> {
            noOps += 1;
            yield Status.NO_OP_DUPLICATE;
          }
          case DEFERRED -> {
            deferred += 1;
            yield Status.DEFERRED;
          }
          case STALE_REVALIDATION -> {
            stale += 1;
            yield Status.STALE_DISCARDED;
          }
          case BLOCKED -> {
            blocked += 1;
            yield Status.BLOCKED;
          }
          // A persistence failure is counted as blocked but reported as DEGRADED_INPUT, so callers
          // see it as bad input rather than a review refusal.
          case PERSISTENCE_FAILED -> {
            blocked += 1;
            yield Status.DEGRADED_INPUT;
          }
        };
    // The detail is the service status name, and the catalog returned is the one produced by the
    // service.
    return finish(finalStatus, promoted.status().name(), promoted, promoted.catalog(), chain);
  }

  public synchronized Snapshot snapshot() {
    return snapshot;
  }

  /**
   * Each registration count is the larger of the caller's and this orchestrator's own count; for
   * example, supplied 1 and recorded 3 gives 3. Fan-out position and provenance pass through
   * unchanged, and the record constructor validates them again.
   */
  private PromotionContext effectiveContext(
      RuntimeOptimizationHypothesisBridge.Chain chain, PromotionContext supplied) {
    return new PromotionContext(
        Math.max(
            supplied.registrationsForObservation(),
            registrationsByObservation.getOrDefault(
                chain.question().observationIdentity(), 0)),
        Math.max(
            supplied.registrationsForGeneration(),
            registrationsByGeneration.getOrDefault(
                chain.question().freshness().coherentGeneration(), 0)),
        supplied.fanOutPosition(),
        supplied.runtimeSide(),
        supplied.adapterSourceIdentity());
  }

  /**
   * Captures facts for the chosen chain, with a single-observation set and a flag telling whether
   * the state's context identity equals the chain's canonical context; the registry snapshot is
   * taken at capture time, so the recaptured facts see the registry as it is then.
   */
  private static GeneratedCandidatePromotionFacts facts(
      RuntimeOptimizationHypothesisBridge.Chain chain,
      RuntimeState state,
      PromotionContext context,
      GeneratedCandidateRegistry registry,
      CandidateCatalog bootstrap,
      GeneratedCandidatePromotionFacts.Freshness freshness) {
    return GeneratedCandidatePromotionFacts.capture(
        chain.preview(),
        chain.strategySpec(),
        chain.candidate(),
        chain.hypothesis(),
        Set.of(chain.question().observationIdentity()),
        freshness,
        state.contextIdentity(),
        state.contextIdentity().equals(chain.question().canonicalContextIdentity()),
        chain.hypothesis().expectedInformationValue01(),
        context.registrationsForObservation(),
        context.registrationsForGeneration(),
        context.fanOutPosition(),
        bootstrap,
        registry.snapshot());
  }

  /**
   * Fields with no promotion or no chain become empty strings, the evidence and execution flags
   * are always false, and the schema is 1; the lifetime counters are copied as they stand when the
   * call ends.
   */
  private Result finish(
      Status status,
      String detail,
      GeneratedCandidatePromotionService.Result promotion,
      CandidateCatalog catalog,
      RuntimeOptimizationHypothesisBridge.Chain chain) {
    String decision = promotion == null ? "" : promotion.decision().outcome().name();
    String promotionStatus = promotion == null ? "" : promotion.status().name();
    String registration = promotion == null ? "" : promotion.registrationIdentity();
    String health =
        promotion == null
            ? lastRegistryHealth
            : promotion.registryHealth().status().name();
    lastRegistryHealth = health;
    snapshot =
        new Snapshot(
            1,
            status.name(),
            chain == null ? "" : chain.question().identity(),
            chain == null ? "" : chain.hypothesis().identity(),
            chain == null ? "" : chain.intent().identity(),
            chain == null
                ? ""
                : GeneratedCandidateRegistration.previewIdentity(chain.preview()),
            chain == null ? "" : chain.strategySpec().identity().value(),
            chain == null ? "" : chain.candidate().candidateId().value(),
            decision,
            promotionStatus,
            registration,
            health,
            invocations,
            materialChains,
            suppressed,
            promotionAttempts,
            registered,
            noOps,
            deferred,
            blocked,
            stale,
            false,
            false);
    return new Result(status, detail == null ? "" : detail, promotion, catalog, snapshot);
  }

  /**
   * Any RuntimeException from merging generated candidates into the catalog falls back to the
   * unchanged bootstrap catalog.
   */
  private static CandidateCatalog safeCatalog(
      CandidateCatalog bootstrap, GeneratedCandidateRegistry.Snapshot registry) {
    try {
      return CandidateCatalog.withGenerated(bootstrap, registry);
    } catch (RuntimeException invalid) {
      return bootstrap;
    }
  }

  /**
   * Routes each RuntimeState text component through ContractValues.requireText under one shared
   * label.
   */
  private static String text(String value) {
    return ContractValues.requireText(value, "runtime identity");
  }

  /**
   * A null value is written as an empty string, so the identity hash input never contains "null".
   */
  private static void add(StringBuilder out, String key, String value) {
    ContractValues.appendCanonical(out, key, value == null ? "" : value);
  }

  /**
   * Identity is a sha256 over all other components; the compact constructor recomputes it and
   * rejects any mismatch, so a state cannot claim an identity that differs from its contents.
   */
  public record RuntimeState(
      boolean ready,
      String coherentGeneration,
      String coherentSource,
      String runtimeBinding,
      String contextIdentity,
      String sessionIdentity,
      long reloadEpoch,
      String identity) {
    public RuntimeState {
      coherentGeneration = text(coherentGeneration);
      coherentSource = text(coherentSource);
      runtimeBinding = text(runtimeBinding);
      contextIdentity = text(contextIdentity);
      sessionIdentity = text(sessionIdentity);
      // The reload epoch must not be negative; zero is allowed.
      if (reloadEpoch < 0) {
        throw new IllegalArgumentException("reloadEpoch");
      }
      // The expected identity is computed from the values returned by requireText, after
      // validation.
      String expected =
          identity(
              ready,
              coherentGeneration,
              coherentSource,
              runtimeBinding,
              contextIdentity,
              sessionIdentity,
              reloadEpoch);
      if (!expected.equals(identity)) {
        throw new IllegalArgumentException("runtime state identity mismatch");
      }
    }

    public static RuntimeState create(
        boolean ready,
        String generation,
        String source,
        String binding,
        String context,
        String session,
        long reload) {
      return new RuntimeState(
          ready,
          generation,
          source,
          binding,
          context,
          session,
          reload,
          identity(ready, generation, source, binding, context, session, reload));
    }

    /**
     * Every condition must hold; a state that is not ready never matches, whatever its other
     * fields.
     */
    boolean matches(RuntimeOptimizationHypothesisBridge.Chain chain) {
      OptimizationHypothesis.FreshnessBinding freshness = chain.question().freshness();
      return ready
          && coherentGeneration.equals(freshness.coherentGeneration())
          && coherentSource.equals(freshness.coherentSource())
          && runtimeBinding.equals(chain.runtimeBindingIdentity())
          && contextIdentity.equals(chain.question().canonicalContextIdentity())
          && sessionIdentity.equals(freshness.sessionIdentity())
          && reloadEpoch == freshness.reloadEpoch();
    }

    /**
     * Keys are appended in a fixed order, so equal inputs always give the same "sha256:"-prefixed
     * identity.
     */
    private static String identity(
        boolean ready,
        String generation,
        String source,
        String binding,
        String context,
        String session,
        long reload) {
      StringBuilder out = new StringBuilder();
      add(out, "ready", Boolean.toString(ready));
      add(out, "generation", generation);
      add(out, "source", source);
      add(out, "binding", binding);
      add(out, "context", context);
      add(out, "session", session);
      add(out, "reload", Long.toString(reload));
      return "sha256:" + ContractValues.sha256(out.toString());
    }
  }

  /**
   * Registration counts and fan-out position must be non-negative, and v2 provenance must be all
   * or nothing.
   */
  public record PromotionContext(
      int registrationsForObservation,
      int registrationsForGeneration,
      int fanOutPosition,
      CorrectiveChildPromotionReviewFacts.RuntimeSideDomain runtimeSide,
      String adapterSourceIdentity) {
    public PromotionContext(
        int registrationsForObservation,
        int registrationsForGeneration,
        int fanOutPosition,
        CorrectiveChildPromotionReviewFacts.RuntimeSideDomain runtimeSide,
        String adapterSourceIdentity) {
      if (registrationsForObservation < 0
          || registrationsForGeneration < 0
          || fanOutPosition < 0) {
        throw new IllegalArgumentException("bounded promotion context required");
      }
      // A null runtime side becomes UNKNOWN and a null adapter identity becomes "", before the
      // pairing check below.
      runtimeSide =
          runtimeSide == null
              ? CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
              : runtimeSide;
      adapterSourceIdentity = adapterSourceIdentity == null ? "" : adapterSourceIdentity;
      // Compares two booleans with !=: UNKNOWN with adapter "x" gives true != false and throws; a
      // known side with a blank adapter gives false != true and also throws.
      if (runtimeSide
              == CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
          != adapterSourceIdentity.isBlank()) {
        throw new IllegalArgumentException(
            "v2 promotion provenance must be complete or absent");
      }
      this.registrationsForObservation = registrationsForObservation;
      this.registrationsForGeneration = registrationsForGeneration;
      this.fanOutPosition = fanOutPosition;
      this.runtimeSide = runtimeSide;
      this.adapterSourceIdentity = adapterSourceIdentity;
    }

    /**
     * Builds a context with no provenance, which always takes the non-v2 promotion path.
     */
    public PromotionContext(
        int registrationsForObservation,
        int registrationsForGeneration,
        int fanOutPosition) {
      this(
          registrationsForObservation,
          registrationsForGeneration,
          fanOutPosition,
          CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN,
          "");
    }

    /**
     * Given the constructor's pairing rule, this holds exactly when the runtime side is not
     * UNKNOWN.
     */
    boolean v2Bound() {
      return runtimeSide
              != CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.UNKNOWN
          && !adapterSourceIdentity.isBlank();
    }
  }

  public record Result(
      Status status,
      String detail,
      GeneratedCandidatePromotionService.Result promotion,
      CandidateCatalog catalog,
      Snapshot snapshot) {}

  /**
   * Every snapshot built in this class has evidenceGranted and executionAuthority set to false.
   */
  public record Snapshot(
      int schema,
      String status,
      String questionIdentity,
      String hypothesisIdentity,
      String intentIdentity,
      String previewIdentity,
      String strategySpecIdentity,
      String candidateId,
      String promotionDecision,
      String promotionStatus,
      String registrationIdentity,
      String registryHealth,
      long orchestratorInvocations,
      long materialChains,
      long suppressedDuplicates,
      long promotionAttempts,
      long registered,
      long noOps,
      long deferred,
      long blocked,
      long staleDiscarded,
      boolean evidenceGranted,
      boolean executionAuthority) {
    /**
     * The state before any orchestrate call: status NOT_EVALUATED, empty identities and all
     * counters zero.
     */
    public static Snapshot empty() {
      return new Snapshot(
          1,
          "NOT_EVALUATED",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          "",
          0,
          0,
          0,
          0,
          0,
          0,
          0,
          0,
          0,
          false,
          false);
    }
  }
}
