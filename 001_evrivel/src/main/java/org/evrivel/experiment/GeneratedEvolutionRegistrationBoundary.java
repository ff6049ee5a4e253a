/*
 * Checks a single-descendant evolution preview against its parent registration and that parent's
 * own evidence. It packs the checked preview into promotion facts and passes them to a promotion
 * service, which registers the child candidate in a registry. The public overloads all funnel into
 * one private register path. `prepare` builds a `Prepared` bundle with a SHA-256 material
 * identity. A fresh-facts supplier rebuilds that bundle from recaptured input and yields facts
 * only while the identity still matches. The service status is then mapped to a local status,
 * counted, and recorded by `terminal` into a volatile `Snapshot`. Counter increments and the
 * snapshot write are separate steps, so concurrent calls can interleave them.
 */
package org.evrivel.experiment;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public final class GeneratedEvolutionRegistrationBoundary {
    /**
     * `STALE_DISCARDED` covers both local discards before promotion and the service's
     * `STALE_REVALIDATION` outcome; every other value maps one-to-one from the service status.
     */
    public enum Status { REGISTERED, NO_OP_DUPLICATE, DEFERRED, BLOCKED, STALE_DISCARDED, PERSISTENCE_FAILED }

    public record Result(Status status, GeneratedCandidatePromotionService.Result promotion,
            String parentCandidateId, String causalResultIdentity, String evolutionIntentIdentity,
            String descendantCandidateId, String descendantSpecIdentity, String semanticFingerprint,
            CandidateCatalog catalog, boolean childEvidenceInherited, boolean opportunityAttempted,
            boolean admissionAttempted, boolean executionAuthority) {
        /**
         * Rejects any true authority flag, so a `Result` can only describe a registration;
         * `terminal` always passes false for all four flags.
         */
        public Result {
            if (childEvidenceInherited || opportunityAttempted || admissionAttempted || executionAuthority) {
                throw new IllegalArgumentException("registration cannot grant downstream authority");
            }
        }
    }
    /**
     * Holds the cumulative counters plus the identities, promotion decision and registry state of
     * the most recent call; fields with nothing to report hold empty strings.
     */
    public record Snapshot(long attempts, long registrations, long duplicateNoOps, long staleDiscards,
            String parentCandidateId, String causalResultIdentity, String evolutionIntentIdentity,
            String descendantCandidateId, String descendantSpecIdentity, String promotionDecision,
            String promotionReason, String registrationResult, String registryStatus, String registryHead,
            boolean childEvidenceInherited, boolean opportunityAttempted, boolean admissionAttempted,
            boolean executionAuthority) {}
    public record PromotionAssessment(GeneratedCandidatePromotionFacts.Freshness freshness, boolean contextRelevant,
            double informationValue01, double experimentCost01, int registrationsForObservation,
            int registrationsForGeneration, int fanOutPosition) {
        /**
         * Only freshness is checked here; the numeric fields are taken as given.
         */
        public PromotionAssessment { if (freshness == null) throw new IllegalArgumentException("freshness"); }
        /**
         * Default used by the five-argument `register`: `READY` freshness, context relevant,
         * values 0.8 and 0.2, and zero prior registrations and fan-out position.
         */
        public static PromotionAssessment allow() { return new PromotionAssessment(GeneratedCandidatePromotionFacts.Freshness.READY, true, 0.8, 0.2, 0, 0, 0); }
    }

    private final GeneratedCandidatePromotionService promotionService;
    /**
     * `attempts` counts every call, including early discards; `stales` counts both early discards
     * and stale revalidation, so it can grow without `registrations` moving.
     */
    private final AtomicLong attempts = new AtomicLong();
    private final AtomicLong registrations = new AtomicLong();
    private final AtomicLong duplicates = new AtomicLong();
    private final AtomicLong stales = new AtomicLong();
    /**
     * Starts as `empty()`, so `snapshot()` reports `NOT_ATTEMPTED` before any call.
     */
    private volatile Snapshot last = empty();

    public GeneratedEvolutionRegistrationBoundary() { this(new GeneratedCandidatePromotionService()); }
    /**
     * Package-private so a caller in this package can supply its own promotion service.
     */
    GeneratedEvolutionRegistrationBoundary(GeneratedCandidatePromotionService service) {
        promotionService = service;
    }

    public Result register(GeneratedStrategyEvolutionFeedbackEngine.Input initialInput,
            GeneratedStrategyEvolutionFeedbackEngine.Result evolutionResult,
            Supplier<GeneratedStrategyEvolutionFeedbackEngine.Input> recapture,
            GeneratedCandidateRegistry registry, CandidateCatalog bootstrap) {
        return register(initialInput, evolutionResult, recapture, registry, bootstrap, PromotionAssessment.allow());
    }

    public Result register(GeneratedStrategyEvolutionFeedbackEngine.Input initialInput,
            GeneratedStrategyEvolutionFeedbackEngine.Result evolutionResult,
            Supplier<GeneratedStrategyEvolutionFeedbackEngine.Input> recapture,
            GeneratedCandidateRegistry registry, CandidateCatalog bootstrap, PromotionAssessment assessment) {
        return register(initialInput, evolutionResult, recapture, registry, bootstrap, assessment, false);
    }

    /**
     * Uses `promoteV2` and also requires the recaptured source to keep schema version 2 and the
     * same runtime context, side and adapter identity.
     */
    public Result registerCorrectiveV2(GeneratedStrategyEvolutionFeedbackEngine.Input initialInput,
            GeneratedStrategyEvolutionFeedbackEngine.Result evolutionResult,
            Supplier<GeneratedStrategyEvolutionFeedbackEngine.Input> recapture,
            GeneratedCandidateRegistry registry, CandidateCatalog bootstrap, PromotionAssessment assessment) {
        return register(initialInput, evolutionResult, recapture, registry, bootstrap, assessment, true);
    }

    private Result register(GeneratedStrategyEvolutionFeedbackEngine.Input initialInput,
            GeneratedStrategyEvolutionFeedbackEngine.Result evolutionResult,
            Supplier<GeneratedStrategyEvolutionFeedbackEngine.Input> recapture,
            GeneratedCandidateRegistry registry, CandidateCatalog bootstrap, PromotionAssessment assessment,
            boolean correctiveV2) {
        // Counted before any validation, so discarded calls still appear in `attempts`.
        attempts.incrementAndGet();
        Prepared initial = prepare(initialInput, evolutionResult, registry, bootstrap, assessment);
        // Without a recapture supplier, freshness cannot be rechecked, so the call is treated as
        // stale. `initial` may be null here; `terminal` then reports empty identities and the
        // bootstrap catalog.
        if (initial == null || recapture == null) {
            stales.incrementAndGet();
            return terminal(Status.STALE_DISCARDED, null, initial, bootstrap, registry);
        }
        // The service decides when to invoke this supplier. A null return signals staleness. That
        // happens if recapture throws, if the fresh input fails `prepare`, or if the material
        // identity changed, for example because the registry head moved or the owned evidence set
        // differs.
        Supplier<GeneratedCandidatePromotionFacts> freshFacts = () -> {
            GeneratedStrategyEvolutionFeedbackEngine.Input fresh;
            try { fresh = recapture.get(); } catch (RuntimeException failure) { return null; }
            Prepared current = prepare(fresh, evolutionResult, registry, bootstrap, assessment);
            if (current == null || !initial.materialIdentity.equals(current.materialIdentity)) return null;
            // `initialInput.source()` is non-null here because `initial` passed `prepare`.
            if (correctiveV2 && !sameRuntime(initialInput.source(), fresh.source())) return null;
            return current.facts;
        };
        // For the corrective path, `Enum.valueOf` requires `runtimeSide` to match a
        // `RuntimeSideDomain` constant name exactly, otherwise it throws
        // `IllegalArgumentException`.
        GeneratedCandidatePromotionService.Result promoted = correctiveV2
                ? promotionService.promoteV2(initial.facts, freshFacts, registry, bootstrap,
                initialInput.source().canonicalRuntimeContext(),
                CorrectiveChildPromotionReviewFacts.RuntimeSideDomain.valueOf(initialInput.source().runtimeSide()),
                initialInput.source().adapterSourceIdentity())
                : promotionService.promote(initial.facts, freshFacts, registry, bootstrap);
        Status outcome = switch (promoted.status()) {
            case REGISTERED -> Status.REGISTERED;
            case IDEMPOTENT_NO_OP -> Status.NO_OP_DUPLICATE;
            case DEFERRED -> Status.DEFERRED;
            case BLOCKED -> Status.BLOCKED;
            case STALE_REVALIDATION -> Status.STALE_DISCARDED;
            case PERSISTENCE_FAILED -> Status.PERSISTENCE_FAILED;
        };
        // Only these three outcomes move counters; `DEFERRED`, `BLOCKED` and `PERSISTENCE_FAILED`
        // show only in the snapshot's result and decision fields.
        if (outcome == Status.REGISTERED) registrations.incrementAndGet();
        if (outcome == Status.NO_OP_DUPLICATE) duplicates.incrementAndGet();
        if (outcome == Status.STALE_DISCARDED) stales.incrementAndGet();
        return terminal(outcome, promoted, initial, promoted.catalog(), registry);
    }

    /**
     * Under concurrent calls this is whichever `terminal` wrote last, and its counters may trail
     * other threads' increments.
     */
    public Snapshot snapshot() { return last; }

    /**
     * Returns null on any failed precondition instead of throwing. The evolution result must be an
     * `EVOLUTION_PREVIEW` with exactly one descendant, one intent and one preview.
     */
    private Prepared prepare(GeneratedStrategyEvolutionFeedbackEngine.Input input,
            GeneratedStrategyEvolutionFeedbackEngine.Result result, GeneratedCandidateRegistry registry,
            CandidateCatalog bootstrap, PromotionAssessment assessment) {
        if (input == null || result == null || registry == null || bootstrap == null || assessment == null
                || result.decision() != GeneratedStrategyEvolutionFeedbackEngine.Decision.EVOLUTION_PREVIEW
                || result.descendants().size() != 1 || result.intents().size() != 1 || result.previews().size() != 1) return null;
        // The descendant's own intent is the reference; the top-level intent and preview lists
        // must equal the descendant's entries.
        GeneratedStrategyEvolutionFeedbackEngine.Descendant d = result.descendants().get(0);
        EvolutionIntent intent = d.intent();
        GeneratedCandidateRegistration source = input.source();
        // The parent candidate and spec must match the intent. Preview identities must match the
        // child candidate and spec, and the child spec's hypothesis identity must equal the intent
        // identity. The child spec binding must be `BOUND`, every input gate must be true, and the
        // spec must validate.
        if (source == null || !source.candidate().candidateId().equals(intent.parentCandidateId())
                || !source.strategySpec().identity().equals(intent.parentStrategyIdentity())
                || !result.intents().get(0).equals(intent)
                || !result.previews().get(0).equals(d.preview())
                || !d.preview().candidateId().equals(d.candidate().candidateId().value())
                || !d.preview().strategySpecIdentity().equals(d.strategySpec().identity().value())
                || !d.strategySpec().hypothesisIdentity().equals(intent.identity())
                || d.strategySpec().binding().state() != StrategySpec.BindingState.BOUND
                || !input.bindingApplicable() || !input.rollbackVerified() || !input.safetyVerified()
                || !input.lifecycleAllowsEvolution() || !input.sourceWorkloadRecoveryStable()
                || !new StrategySpecValidator().validate(d.strategySpec()).valid()) return null;
        // Hashes of the evidence records whose candidate is the parent. The set is sorted, and
        // identical records collapse into one hash. A null evidence list gives an empty set.
        SortedSet<String> owned = new TreeSet<>();
        if (input.evidence() != null) for (CausalLearningRecord evidence : input.evidence()) {
            if (evidence != null && evidence.candidateId().equals(source.candidate().candidateId()))
                owned.add(new CausalLearningRecordCodec().recordHash(evidence));
        }
        // The intent must cite exactly the parent's owned evidence. For example, if the owned
        // hashes are {h1, h2} and the intent lists only {h1}, preparation fails. The causal result
        // must be one of them, and the contexts must agree.
        if (!owned.equals(intent.evidenceIdentities()) || !owned.contains(intent.causalResultIdentity())
                || !intent.canonicalContext().equals(input.canonicalContext())) return null;
        // A composition needs its declared parent set to equal the lineage parents exactly; other
        // transformations only need the parent spec to appear among the lineage parents.
        boolean parents = intent.transformation() == EvolutionIntent.Transformation.COMPOSITION
                ? intent.compositionParentIdentities().equals(d.strategySpec().lineage().parentSpecIdentities())
                : d.strategySpec().lineage().parentSpecIdentities().contains(source.strategySpec().identity().value());
        if (!parents || intent.requestedGeneration() != d.strategySpec().lineage().generation()) return null;
        String fingerprint = GeneratedCandidateSemanticFingerprint.of(d.strategySpec());
        OptimizationHypothesis carrier = policyCarrier(intent, d.strategySpec());
        // The registry snapshot is taken once, so the facts and the material identity describe the
        // same registry state.
        GeneratedCandidateRegistry.Snapshot snapshot = registry.snapshot();
        GeneratedCandidatePromotionFacts facts = GeneratedCandidatePromotionFacts.captureEvolution(d.preview(),
                d.strategySpec(), d.candidate(), carrier, intent, intent.evidenceIdentities(), assessment.freshness(),
                intent.canonicalContext(), assessment.contextRelevant(), assessment.informationValue01(),
                assessment.registrationsForObservation(), assessment.registrationsForGeneration(), assessment.fanOutPosition(),
                bootstrap, snapshot);
        // The identity covers the registry status, chain head and catalog identity. Any
        // registration in between therefore makes the recaptured identity differ, and the
        // fresh-facts supplier returns null.
        String material = materialIdentity(source, intent, d, fingerprint, snapshot.health(), bootstrap.catalogIdentity());
        return new Prepared(source, intent, d, facts, fingerprint, material);
    }

    /**
     * Maps each evolution transformation to one hypothesis class and builds an information-seeking
     * hypothesis for the child. Its freshness binding is keyed by the intent identity and marked
     * offline with a zero value.
     */
    private static OptimizationHypothesis policyCarrier(EvolutionIntent intent, StrategySpec child) {
        OptimizationHypothesis.TransformationClass kind = switch (intent.transformation()) {
            case PARAMETER -> OptimizationHypothesis.TransformationClass.PARAMETER_REFINEMENT;
            case CONTEXT_SPECIALIZATION -> OptimizationHypothesis.TransformationClass.CONTEXT_SPECIALIZATION;
            case ADD_PRIMITIVE -> OptimizationHypothesis.TransformationClass.PRIMITIVE_ADD;
            case REMOVE_PRIMITIVE -> OptimizationHypothesis.TransformationClass.PRIMITIVE_REMOVE;
            case REORDER_PRIMITIVE -> OptimizationHypothesis.TransformationClass.PRIMITIVE_REORDER;
            case COMPOSITION -> OptimizationHypothesis.TransformationClass.COMPOSITION;
        };
        return OptimizationHypothesis.create(intent.evidenceIdentities(), child.target(), intent.canonicalContext(),
                child.lineage().parentSpecIdentities(), intent.parentCandidateId().value(),
                intent.causalResultIdentity(), Set.of(intent.reason()), kind,
                OptimizationHypothesis.Direction.INFORMATION_SEEKING, 0.8, 0.0,
                Set.of(OptimizationHypothesis.Reason.EXPLICIT_EVIDENCE_GAP,
                        OptimizationHypothesis.Reason.INFORMATION_GAIN,
                        OptimizationHypothesis.Reason.BOUNDED_EXPERIMENT_COST),
                intent.identity(), new OptimizationHypothesis.FreshnessBinding(
                        "evolution:" + intent.identity(), intent.causalResultIdentity(), "offline:evolution", 0L),
                intent.targetField(), intent.proposedValue());
    }

    /**
     * Labelled values are appended in a fixed order, with evidence in the intent set's iteration
     * order. The SHA-256 hash of the text is prefixed with `sha256:`.
     */
    private static String materialIdentity(GeneratedCandidateRegistration source, EvolutionIntent intent,
            GeneratedStrategyEvolutionFeedbackEngine.Descendant d, String fingerprint,
            GeneratedCandidateRegistry.Health health, String catalog) {
        StringBuilder out = new StringBuilder();
        ContractValues.appendCanonical(out, "parentCandidate", source.candidate().candidateId().value());
        ContractValues.appendCanonical(out, "parentSpec", source.strategySpec().identity().value());
        ContractValues.appendCanonical(out, "result", intent.causalResultIdentity());
        intent.evidenceIdentities().forEach(v -> ContractValues.appendCanonical(out, "evidence", v));
        ContractValues.appendCanonical(out, "intent", intent.identity());
        ContractValues.appendCanonical(out, "childSpec", d.strategySpec().identity().value());
        ContractValues.appendCanonical(out, "child", d.candidate().candidateId().value());
        ContractValues.appendCanonical(out, "fingerprint", fingerprint);
        ContractValues.appendCanonical(out, "lineage", d.strategySpec().lineage().toString());
        ContractValues.appendCanonical(out, "registry", health.status().name());
        ContractValues.appendCanonical(out, "head", health.chainHead());
        ContractValues.appendCanonical(out, "catalog", catalog);
        return "sha256:" + ContractValues.sha256(out.toString());
    }

    /**
     * False if either side is null or not schema version 2; otherwise all three runtime fields
     * must be equal.
     */
    private static boolean sameRuntime(GeneratedCandidateRegistration a, GeneratedCandidateRegistration b) {
        return a != null && b != null && a.schemaVersion() == 2 && b.schemaVersion() == 2
                && a.canonicalRuntimeContext().equals(b.canonicalRuntimeContext())
                && a.runtimeSide().equals(b.runtimeSide())
                && a.adapterSourceIdentity().equals(b.adapterSourceIdentity());
    }

    /**
     * Records the outcome in `last` and builds the matching `Result`. A null `p` gives empty
     * identity strings; a null `promotion` falls back to the given catalog and empty decision
     * strings; a null `registry` gives empty health strings.
     */
    private Result terminal(Status status, GeneratedCandidatePromotionService.Result promotion, Prepared p,
            CandidateCatalog fallback, GeneratedCandidateRegistry registry) {
        String parent = p == null ? "" : p.source.candidate().candidateId().value();
        String causal = p == null ? "" : p.intent.causalResultIdentity();
        String intent = p == null ? "" : p.intent.identity();
        String child = p == null ? "" : p.descendant.candidate().candidateId().value();
        String spec = p == null ? "" : p.descendant.strategySpec().identity().value();
        String fingerprint = p == null ? "" : p.fingerprint;
        CandidateCatalog catalog = promotion == null ? fallback : promotion.catalog();
        GeneratedCandidateRegistry.Health health = registry == null ? null : registry.snapshot().health();
        String decision = promotion == null ? "" : promotion.decision().outcome().name();
        String reason = promotion == null ? "" : promotion.decision().primaryReason().name();
        // Counters are read after this call's increments, but other threads may have added to them
        // as well.
        last = new Snapshot(attempts.get(), registrations.get(), duplicates.get(), stales.get(),
                parent, causal, intent, child, spec, decision, reason, status.name(),
                health == null ? "" : health.status().name(), health == null ? "" : health.chainHead(),
                false, false, false, false);
        return new Result(status, promotion, parent, causal, intent, child, spec, fingerprint,
                catalog, false, false, false, false);
    }

    /**
     * Bundle produced by `prepare`, so `register` and `terminal` reuse the checked parts without
     * re-deriving them.
     */
    private record Prepared(GeneratedCandidateRegistration source, EvolutionIntent intent,
            GeneratedStrategyEvolutionFeedbackEngine.Descendant descendant,
            GeneratedCandidatePromotionFacts facts, String fingerprint, String materialIdentity) {}
    /**
     * Zero counters, empty strings and `NOT_ATTEMPTED`, with all authority flags false.
     */
    private static Snapshot empty() {
        return new Snapshot(0, 0, 0, 0, "", "", "", "", "", "", "", "NOT_ATTEMPTED", "", "",
                false, false, false, false);
    }
}
