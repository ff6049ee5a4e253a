/*
 * Checks that a corrective re-entry intent, a bound revalidation completion, a durable candidate
 * registration and the current decision state all agree on one quarantined parent, then builds a
 * self-healing provenance record and appends it to a durable store. `commit` runs its guards in
 * order and returns at the first one that fails, using the helper factories. A strict causal
 * ledger read follows, and the bound regression record is paired with the latest earlier good
 * record. A spec index and a lineage walk then supply the ancestry, fingerprint and candidate-id
 * sets for the provenance. The class keeps no state between calls, and the store's append outcome
 * decides the final `Result`.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class NaturalSelfHealingDurableProvenanceCommitBridge {
    /**
     * The guard helpers produce `INSUFFICIENT`, `STALE_OR_MISMATCHED`, `BLOCKED` and
     * `HEALTH_FAILURE`; `COMMITTED` and `ALREADY_COMMITTED` come only from the store append
     * outcome.
     */
    public enum Status {
        COMMITTED,
        ALREADY_COMMITTED,
        INSUFFICIENT,
        STALE_OR_MISMATCHED,
        BLOCKED,
        HEALTH_FAILURE
    }

    /**
     * On every outcome except the two commit outcomes, all four identity fields are empty strings;
     * `appendStatus` is null except on a commit outcome or a health failure.
     */
    public record Result(Status status, String provenanceIdentity, String parentCandidateId,
                         String goodEvidenceIdentity, String regressionEvidenceIdentity,
                         SelfHealingDurableProvenanceStore.AppendStatus appendStatus, boolean durableWrite,
                         boolean synthesisAttempted, boolean registrationAttempted, boolean executionTriggered,
                         String detail) {
        /**
         * Null strings are normalised to "", so callers can compare fields without null checks.
         * Any true attempt flag makes construction throw, and every factory in this class passes
         * false for all three.
         */
        public Result {
            if (status == null) {
                throw new IllegalArgumentException("status required");
            }
            provenanceIdentity = text(provenanceIdentity);
            parentCandidateId = text(parentCandidateId);
            goodEvidenceIdentity = text(goodEvidenceIdentity);
            regressionEvidenceIdentity = text(regressionEvidenceIdentity);
            detail = text(detail);
            if (synthesisAttempted || registrationAttempted || executionTriggered) {
                throw new IllegalArgumentException("provenance writer cannot cross into corrective authority");
            }
        }
    }

    /**
     * `epochMs` must be non-negative and is passed to the strict ledger read. The cheap in-memory
     * consistency checks all run before the ledger I/O, so drift is reported without touching
     * storage.
     */
    public Result commit(GeneratedCorrectiveReentryIntentBridge.Result intent,
                         SurveillanceCausalRevalidationCompletionBindingBridge.Result completion,
                         GeneratedCandidateRegistration registration,
                         GeneratedCandidateRegistry.Snapshot registry,
                         CandidateCatalog catalog,
                         GeneratedCandidateModernDecisionInputBridge.Recapture recapture,
                         CurrentDecisionContext context,
                         CoherentDecisionInputSnapshot coherent,
                         CausalLearningLedgerStore ledger,
                         SelfHealingDurableProvenanceStore store,
                         long epochMs) {
        if (intent == null || completion == null || registration == null || registry == null || catalog == null
                || recapture == null || context == null || coherent == null || ledger == null || store == null
                || epochMs < 0L) {
            return blocked("complete natural self-healing provenance inputs required");
        }
        // Only a ready intent whose intent, facts and result are all present can proceed; anything
        // else is blocked rather than stale.
        if (intent.status() != GeneratedCorrectiveReentryIntentBridge.Status.INTENT_READY
                || intent.intent() == null || intent.intentFacts() == null || intent.intentResult() == null) {
            return blocked("exact corrective re-entry intent required");
        }
        // `ALREADY_BOUND` is accepted alongside `COMPLETION_BOUND`, so a replayed completion can
        // still lead to the idempotent `ALREADY_COMMITTED` path.
        if (completion.status() != SurveillanceCausalRevalidationCompletionBindingBridge.Status.COMPLETION_BOUND
                && completion.status() != SurveillanceCausalRevalidationCompletionBindingBridge.Status.ALREADY_BOUND) {
            return stale("exact completed surveillance causal revalidation required");
        }
        var binding = completion.binding();
        // The recovery window must be strictly positive: a start of 100 with an end of 100 is
        // rejected, as is a binding whose rollback is not valid.
        if (binding == null || !binding.rollbackValid() || binding.recoveryEndNs() <= binding.recoveryStartNs()) {
            return blocked("rollback/recovery completion proof unavailable");
        }
        // The registry is keyed by candidate id. If the key is missing, `durable` is null and the
        // `equals` test fails, which is reported as drift. The schema version must be exactly 2,
        // and the recapture, current context, binding and coherent snapshot must all agree with
        // this registration.
        var durable = registry.registrations().get(registration.candidate().candidateId().value());
        if (!registration.equals(durable) || registration.schemaVersion() != 2
                || !registration.registrationIdentity().equals(recapture.registrationIdentity())
                || !registration.candidate().candidateId().value().equals(recapture.candidateId())
                || !registration.canonicalRuntimeContext().equals(recapture.context())
                || !registration.runtimeSide().equals(recapture.side().name())
                || !registration.adapterSourceIdentity().equals(recapture.sourceIdentity())
                || !registration.canonicalRuntimeContext().equals(context.canonicalIdentity())
                || !binding.candidateId().equals(registration.candidate().candidateId().value())
                || !binding.registrationIdentity().equals(registration.registrationIdentity())
                || !coherent.ready() || coherent.stale()) {
            return stale("registration/context/side/source/completion drift");
        }
        // The parent's effective disposition in the current coherent lifecycle must still be
        // `QUARANTINED`; a missing lifecycle entry is treated the same as a different disposition.
        var lifecycle = coherent.lifecycle().candidates().get(registration.candidate().candidateId().value());
        if (lifecycle == null || lifecycle.effectiveDisposition()
                != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) {
            return stale("parent is not currently QUARANTINED");
        }
        var corrective = intent.intent();
        // The intent must name the same candidate id, strategy identity, canonical context and
        // runtime side as the registration.
        if (!corrective.quarantinedParent().equals(registration.candidate().candidateId())
                || !corrective.strategyIdentity().equals(registration.strategySpec().identity().value())
                || !corrective.contextIdentity().equals(registration.canonicalRuntimeContext())
                || !corrective.runtimeSide().equals(registration.runtimeSide())) {
            return stale("corrective intent no longer names the exact quarantined parent");
        }
        CausalLearningLedgerStore.StrictReadResult read;
        try {
            // An I/O failure is a health failure. Only `CORRUPT` and `ABSENT` are tested below, so
            // any other health value proceeds to indexing.
            read = ledger.inspectStrict(epochMs);
        } catch (IOException failure) {
            return health("causal ledger unavailable");
        }
        if (read.health() == CausalLearningLedgerStore.ReadHealth.CORRUPT) {
            return health("causal ledger is corrupt");
        }
        if (read.health() == CausalLearningLedgerStore.ReadHealth.ABSENT) {
            return insufficient("causal ledger absent");
        }
        // Every record is hashed before any selection. A hash that throws or a hash shared by two
        // records fails the whole call, so later lookups by hash are unambiguous.
        var codec = new CausalLearningRecordCodec();
        var byHash = new HashMap<String, CausalLearningRecord>();
        for (var record : read.records()) {
            String hash;
            try {
                hash = codec.recordHash(record);
            } catch (RuntimeException malformed) {
                return health("causal ledger contains malformed evidence");
            }
            if (byHash.putIfAbsent(hash, record) != null) {
                return health("ambiguous causal evidence identity");
            }
        }
        // The completion binding names its regression by record hash, so this lookup reuses the
        // index built above. A missing hash gives null, which `usableRegression` rejects.
        var regression = byHash.get(binding.causalRecordIdentity());
        if (!usableRegression(regression, registration)) {
            return stale("bound regression record is not an exact usable parent regression");
        }
        String regressionHash = codec.recordHash(regression);
        // Good records must finish no later than the regression starts. They are ordered by finish
        // time descending, with ties broken by ascending hash so the choice is deterministic.
        // Example: with the regression starting at 700 and good records finishing at 500, 700 and
        // 800, the record at 800 is excluded and the record at 700 is chosen.
        var good = read.records().stream()
                .filter(record -> usableGood(record, registration)
                        && record.finishedAtEpochMs() <= regression.startedAtEpochMs())
                .sorted(Comparator.comparingLong(CausalLearningRecord::finishedAtEpochMs)
                        .reversed().thenComparing(codec::recordHash))
                .findFirst().orElse(null);
        if (good == null) {
            return insufficient("no previous causally usable SAFE/PASS improvement for quarantined parent");
        }
        String goodHash = codec.recordHash(good);
        // Both hashes go into the provenance's evidence set, so identical hashes would leave one
        // piece of evidence standing for both.
        if (goodHash.equals(regressionHash)) {
            return blocked("good/regression evidence identities collapsed");
        }
        // Every direct parent spec of the registration must resolve through the registry or the
        // catalog; otherwise the result is insufficient, not stale.
        var specs = specIndex(registry, catalog);
        var directParents = new TreeSet<>(registration.strategySpec().lineage().parentSpecIdentities());
        for (String parent : directParents) {
            if (!specs.byIdentity().containsKey(parent)) {
                return insufficient("direct parent StrategySpec is unavailable for bounded corrective synthesis");
            }
        }
        var lineage = lineage(registration.strategySpec(), specs);
        // The sorted sets gather fingerprints from registered specs and from catalog-described
        // specs. Candidate ids come from the registry and the catalog, and duplicates collapse.
        var fingerprints = new TreeSet<String>();
        var candidateIds = new TreeSet<String>();
        for (var value : registry.registrations().values()) {
            fingerprints.add(GeneratedCandidateSemanticFingerprint.of(value.strategySpec()));
            candidateIds.add(value.candidate().candidateId().value());
        }
        for (var entry : specs.byIdentity().entrySet()) {
            fingerprints.add(GeneratedCandidateSemanticFingerprint.of(entry.getValue()));
        }
        for (var entry : catalog.entries().values()) {
            candidateIds.add(entry.candidateId().value());
        }
        // Only primitive kinds that the spec's own safety section allows are counted as known
        // safe, so the constraints never widen beyond the parent's allowed mechanisms.
        var knownSafe = new TreeSet<String>();
        for (var primitive : registration.strategySpec().primitives()) {
            if (registration.strategySpec().safety().allowedMechanisms().contains(primitive.kind().value())) {
                knownSafe.add(primitive.kind().value());
            }
        }
        // The constraints permit only the current canonical context.
        var constraints = new StrategyMutationConstraints(knownSafe, Set.of(),
                Set.of(context.canonicalIdentity()), Set.of(), 1);
        // The assessment is built from fixed values, so it is the same on every call regardless of
        // the inputs.
        var assessment = new GeneratedEvolutionRegistrationBoundary.PromotionAssessment(
                GeneratedCandidatePromotionFacts.Freshness.READY, true, 1.0d, 0.20d, 0, 0, 0);
        // With a good fingerprint of "a" and a regression fingerprint of "b", the delta is
        // "COMPARABLE_CAUSAL_PAIR:a->b".
        String environmentalDelta = "COMPARABLE_CAUSAL_PAIR:" + good.environmentFingerprintHash()
                + "->" + regression.environmentFingerprintHash();
        SelfHealingDurableProvenanceStore.Provenance provenance;
        // Any runtime exception from building the provenance becomes `BLOCKED`, so invalid
        // canonical data never reaches the store.
        try {
            provenance = SelfHealingDurableProvenanceStore.Provenance.knownBoundRecovery(
                    registration.candidate().candidateId().value(), assessment,
                    constraints, directParents, Set.of(), fingerprints, candidateIds,
                    lineage.ancestorCandidateIds(), lineage.ancestorSpecIds(), corrective.identity(),
                    corrective.quarantineRequestIdentity(), corrective.contextIdentity(), corrective.runtimeSide(),
                    registration.adapterSourceIdentity(), Set.of(goodHash, regressionHash), environmentalDelta,
                    SelfHealingDurableProvenanceStore.OwnerPresence.KNOWN_NONE, "", Set.of(), Set.of());
        } catch (RuntimeException invalid) {
            return blocked("natural durable provenance could not be represented canonically");
        }
        // `durableWrite` is true only for `COMMITTED`. A `CONFLICT` means another provenance
        // already claims the parent, and the switch covers every append status without a default.
        var appended = store.append(provenance);
        return switch (appended) {
            case COMMITTED -> out(Status.COMMITTED, provenance, goodHash, regressionHash,
                    appended, true, "natural self-healing provenance committed exactly once");
            case ALREADY_COMMITTED -> out(Status.ALREADY_COMMITTED, provenance, goodHash,
                    regressionHash, appended, false, "exact natural self-healing provenance already committed");
            case CONFLICT -> blocked("different self-healing provenance already owns this quarantined parent");
            case DEGRADED -> health("self-healing provenance store degraded");
        };
    }

    /**
     * A regression must belong to the exact parent by id, canonical form and canonical hash, and
     * must be a valid, sufficient, causally contributing `REGRESSED` record. Safety and semantic
     * verdicts are not checked here.
     */
    private static boolean usableRegression(CausalLearningRecord r, GeneratedCandidateRegistration registration) {
        return r != null && r.candidateId().equals(registration.candidate().candidateId())
                && r.candidateCanonicalForm().equals(registration.candidate().canonicalForm())
                && r.candidateCanonicalHash().equals(registration.candidate().candidateId().value())
                && r.contributesCausalLearning() && r.performanceVerdict() == PerformanceVerdict.REGRESSED
                && r.comparabilityVerdict() == ComparabilityVerdict.VALID
                && r.evidenceQuality() == EvidenceQuality.SUFFICIENT;
    }

    /**
     * This applies the same identity and quality checks as a regression, but additionally requires
     * `IMPROVED`, `SAFE` and `PASS`.
     */
    private static boolean usableGood(CausalLearningRecord r, GeneratedCandidateRegistration registration) {
        return r != null && r.candidateId().equals(registration.candidate().candidateId())
                && r.candidateCanonicalForm().equals(registration.candidate().canonicalForm())
                && r.candidateCanonicalHash().equals(registration.candidate().candidateId().value())
                && r.contributesCausalLearning() && r.performanceVerdict() == PerformanceVerdict.IMPROVED
                && r.safetyVerdict() == SafetyVerdict.SAFE && r.semanticVerdict() == SemanticVerdict.PASS
                && r.comparabilityVerdict() == ComparabilityVerdict.VALID
                && r.evidenceQuality() == EvidenceQuality.SUFFICIENT;
    }

    /**
     * Both maps are keyed by spec identity: one maps to the spec and the other to the candidate id
     * that owns it.
     */
    private record SpecIndex(Map<String, StrategySpec> byIdentity, Map<String, String> candidateBySpec) {}

    /**
     * Registry entries are inserted with `put` and catalog entries with `putIfAbsent`, so when
     * both describe the same spec identity the registry's spec and candidate win. Catalog entries
     * that `describeKnown` cannot describe are skipped.
     */
    private static SpecIndex specIndex(GeneratedCandidateRegistry.Snapshot registry, CandidateCatalog catalog) {
        var specs = new TreeMap<String, StrategySpec>();
        var candidates = new TreeMap<String, String>();
        for (var r : registry.registrations().values()) {
            specs.put(r.strategySpec().identity().value(), r.strategySpec());
            candidates.put(r.strategySpec().identity().value(), r.candidate().candidateId().value());
        }
        for (var entry : catalog.entries().values()) {
            BootstrapStrategySpecs.describeKnown(entry).ifPresent(spec -> {
                specs.putIfAbsent(spec.identity().value(), spec);
                candidates.putIfAbsent(spec.identity().value(), entry.candidateId().value());
            });
        }
        return new SpecIndex(specs, candidates);
    }

    private record Lineage(Set<String> ancestorCandidateIds, Set<String> ancestorSpecIds) {}

    /**
     * This is a breadth-first walk over parent identities. The visited set stops cycles, and the
     * walk ends once 64 distinct ids have been visited. Ids with no spec are marked visited but
     * neither recorded nor expanded, and the source spec is included only if it appears again as
     * its own ancestor.
     */
    private static Lineage lineage(StrategySpec source, SpecIndex specs) {
        var ancestorSpecs = new TreeSet<String>();
        var ancestorCandidates = new TreeSet<String>();
        var pending = new ArrayDeque<>(source.lineage().parentSpecIdentities());
        var visited = new HashSet<String>();
        while (!pending.isEmpty() && visited.size() < 64) {
            String id = pending.removeFirst();
            if (!visited.add(id)) {
                continue;
            }
            StrategySpec spec = specs.byIdentity().get(id);
            if (spec == null) {
                continue;
            }
            ancestorSpecs.add(id);
            String candidate = specs.candidateBySpec().get(id);
            // A spec can resolve without an owning candidate, for example when the id map has no
            // entry; such specs count as ancestors but add no candidate id.
            if (candidate != null && !candidate.isBlank()) {
                ancestorCandidates.add(candidate);
            }
            pending.addAll(spec.lineage().parentSpecIdentities());
        }
        return new Lineage(ancestorCandidates, ancestorSpecs);
    }

    /**
     * The identity and parent are taken from the provenance, not the registration, so the result
     * reports exactly what was appended.
     */
    private static Result out(Status status, SelfHealingDurableProvenanceStore.Provenance p, String good,
                              String regression, SelfHealingDurableProvenanceStore.AppendStatus append,
                              boolean write, String detail) {
        return new Result(status, p.identity(), p.parentCandidateId(), good, regression,
                append, write, false, false, false, detail);
    }

    /**
     * The guard factories differ only in status; all of them leave identities empty and carry no
     * append status, since no append happens on their paths.
     */
    private static Result insufficient(String detail) {
        return new Result(Status.INSUFFICIENT, "", "", "", "", null, false, false, false, false, detail);
    }

    private static Result stale(String detail) {
        return new Result(Status.STALE_OR_MISMATCHED, "", "", "", "", null, false, false, false, false, detail);
    }

    private static Result blocked(String detail) {
        return new Result(Status.BLOCKED, "", "", "", "", null, false, false, false, false, detail);
    }

    /**
     * A health failure reports `DEGRADED` as its append status even when the failure arose before
     * any append.
     */
    private static Result health(String detail) {
        return new Result(Status.HEALTH_FAILURE, "", "", "", "",
                SelfHealingDurableProvenanceStore.AppendStatus.DEGRADED, false, false, false, false, detail);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
