/*
 * Decides whether a regressed generated candidate that is already quarantined may get a corrective
 * evolution preview. `evaluate` runs a fixed series of gates over the input and returns NO_REPAIR
 * with the first reason that fails. When every gate passes, it hands
 * GeneratedStrategyEvolutionFeedbackEngine an input narrowed to the single chosen regression
 * record. Every result, accepted or refused, is also flattened into a Snapshot and stored in
 * `last`. Result's compact constructor rejects any result that claims a quarantine write or
 * release, a registration, an execution or a restore.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class GeneratedStrategySelfHealingEngine {
    private final GeneratedStrategyEvolutionFeedbackEngine feedback = new GeneratedStrategyEvolutionFeedbackEngine();
    /**
     * Starts as the NO_REPAIR/MISSING_INPUT snapshot from `empty()`, and each `evaluate` call
     * replaces the whole reference. Being volatile, other threads see the latest snapshot without
     * taking the lock.
     */
    private volatile Snapshot last = empty();
    public enum Decision { CORRECTIVE_PREVIEW, NO_REPAIR }
    public enum Reason { PREVIEW_READY, MISSING_INPUT, STALE_CANDIDATE_SPEC, STALE_LIFECYCLE, QUARANTINE_REQUIRED, ROLLBACK_OR_RECOVERY_REQUIRED, NO_PREVIOUS_GOOD_EVIDENCE, INSUFFICIENT_REGRESSION_EVIDENCE, KNOWLEDGE_MISMATCH, INCOMPARABLE_ENVIRONMENT, SPECIALIST_OWNERSHIP_REQUIRED, UNSAFE_OR_PLACEBO_REPAIR, BINDING_UNAVAILABLE, DUPLICATE_REPAIR, SEMANTIC_CYCLE, DEPTH_LIMIT, NO_SAFE_CORRECTIVE_TRANSFORMATION }
    /**
     * The three string sets and `environmentalDelta` may be null: `union` and `contains` treat
     * null as empty or absent.
     */
    public record Input(GeneratedCandidateRegistration source, Collection<CausalLearningRecord> evidence, CandidateKnowledgeSnapshot knowledge, CandidateLifecycleMaterializedSnapshot lifecycle, String lifecycleSnapshotIdentity, String currentLifecycleSnapshotIdentity, boolean coherentReady, boolean coherentStale, boolean rollbackVerified, boolean recoveryStable, boolean bindingCompatible, boolean correctnessPreserved, String failingContext, String environmentalDelta, String specialistOwner, GeneratedStrategyEvolutionFeedbackEngine.Input evolutionTemplate, Set<String> failedRepairFingerprints, Set<String> previousDiagnosisIdentities, Set<String> lineageAncestorSpecIdentities) {}
    public record Result(Decision decision, Reason reason, RegressionDiagnosis diagnosis, EvolutionIntent correctiveIntent, GeneratedStrategyEvolutionFeedbackEngine.Descendant descendant, boolean quarantineRequired, String lifecycleObservedDisposition, String lifecycleSnapshotIdentity, boolean rollbackVerified, boolean specialistOwnership, boolean duplicateOrCycleSuppressed, boolean quarantineWritten, boolean quarantineReleased, boolean registrationAttempted, boolean executionAttempted, boolean originalCandidateRestored) {
        public Result { if (quarantineWritten || quarantineReleased || registrationAttempted || executionAttempted || originalCandidateRestored) throw new IllegalArgumentException("self-healing authority overflow"); }
    }
    /**
     * A flattened record of a Result: absent objects become empty strings, and enums are stored by
     * name.
     */
    public record Snapshot(String failingCandidate, String lastGoodEvidenceIdentity, String regressionIdentity, boolean quarantineRequired, String lifecycleObservedDisposition, String lifecycleSnapshotIdentity, boolean rollbackVerified, String diagnosisIdentity, boolean attributionSufficient, String decision, String reason, String correctiveIntent, String descendantPreview, boolean specialistOwnership, boolean duplicateOrCycleSuppressed, boolean quarantineWritten, boolean quarantineReleased, boolean registrationAttempted, boolean executionAttempted, boolean originalCandidateRestored) {}

    /**
     * The order of the gates matters, because the first failing one decides the reason. For
     * example, a candidate that is not quarantined reports QUARANTINE_REQUIRED even if its binding
     * is also unavailable.
     */
    public synchronized Result evaluate(Input in) {
        // `no` tolerates a null `in`, so this check can return before anything is dereferenced.
        if (in == null || in.source() == null || in.knowledge() == null || in.lifecycle() == null || in.evolutionTemplate() == null || blank(in.lifecycleSnapshotIdentity()) || blank(in.currentLifecycleSnapshotIdentity()) || blank(in.failingContext())) return no(Reason.MISSING_INPUT, in, null, null, false, false);
        GeneratedCandidateRegistration source = in.source(); String candidate = source.candidate().candidateId().value();
        // The spec identity recorded in the candidate's parameters must equal the registration's
        // spec identity.
        if (!source.candidate().parameters().getOrDefault("strategySpecIdentity", "").equals(source.strategySpec().identity().value())) return no(Reason.STALE_CANDIDATE_SPEC, in, null, null, false, false);
        // The lifecycle snapshot the caller saw must be the current one, and coherence must be
        // ready and not stale.
        if (!in.coherentReady() || in.coherentStale() || !in.lifecycleSnapshotIdentity().equals(in.currentLifecycleSnapshotIdentity())) return no(Reason.STALE_LIFECYCLE, in, null, null, false, false);
        // The entry's own id must match the map key it was found under.
        CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle = in.lifecycle().candidates().get(candidate); if (lifecycle == null || !lifecycle.candidateId().equals(candidate)) return no(Reason.STALE_LIFECYCLE, in, null, null, false, false);
        // This is the only refusal that sets `quarantineRequired` to true.
        if (lifecycle.effectiveDisposition() != CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED) return no(Reason.QUARANTINE_REQUIRED, in, null, lifecycle, true, false);
        if (!in.rollbackVerified() || !in.recoveryStable()) return no(Reason.ROLLBACK_OR_RECOVERY_REQUIRED, in, null, lifecycle, false, false);
        if (!in.bindingCompatible() || source.strategySpec().binding().state() != StrategySpec.BindingState.BOUND) return no(Reason.BINDING_UNAVAILABLE, in, null, lifecycle, false, false);
        // Keeps only non-null records whose candidate id equals the source's id; a null evidence
        // collection gives an empty list.
        List<CausalLearningRecord> owned = owned(in.evidence(), source.candidate().candidateId());
        CandidateKnowledgeSnapshot.CandidateKnowledge ownedKnowledge = in.knowledge().candidates().get(candidate);
        // Knowledge must cover at least as many raw experiments as there are owned records. For
        // example, 3 owned records against rawExperiments 2 gives KNOWLEDGE_MISMATCH.
        if (ownedKnowledge == null || ownedKnowledge.global().support().rawExperiments() < owned.size()) return no(Reason.KNOWLEDGE_MISMATCH, in, null, lifecycle, false, false);
        // Only records that contribute causal learning count, whether as good evidence here or as
        // bad evidence below.
        List<CausalLearningRecord> good = owned.stream().filter(r -> r.contributesCausalLearning() && r.performanceVerdict() == PerformanceVerdict.IMPROVED).toList();
        if (good.isEmpty()) return no(Reason.NO_PREVIOUS_GOOD_EVIDENCE, in, null, lifecycle, false, false);
        List<CausalLearningRecord> bad = owned.stream().filter(r -> r.contributesCausalLearning() && r.performanceVerdict() == PerformanceVerdict.REGRESSED).toList();
        if (bad.isEmpty()) return no(Reason.INSUFFICIENT_REGRESSION_EVIDENCE, in, null, lifecycle, false, false);
        // Sorting by record hash makes the choice deterministic: the same set of regressions
        // yields the same record whatever order the collection has.
        CausalLearningRecord regression = bad.stream().sorted(Comparator.comparing(this::hash)).findFirst().orElseThrow();
        // The chosen regression must describe exactly this candidate's hash and canonical form;
        // otherwise the evidence belongs to an older spec.
        if (!regression.candidateCanonicalHash().equals(candidate) || !regression.candidateCanonicalForm().equals(source.candidate().canonicalForm())) return no(Reason.STALE_CANDIDATE_SPEC, in, null, lifecycle, false, false);
        // An environmental delta containing "INCOMPARABLE" or "UNCERTAIN" anywhere in its text
        // blocks repair, even when the record itself is VALID and SUFFICIENT.
        if (regression.comparabilityVerdict() != ComparabilityVerdict.VALID || regression.evidenceQuality() != EvidenceQuality.SUFFICIENT || contains(in.environmentalDelta(), "INCOMPARABLE") || contains(in.environmentalDelta(), "UNCERTAIN")) return no(Reason.INCOMPARABLE_ENVIRONMENT, in, null, lifecycle, false, false);
        // `goodIds` is sorted, so its first entry is the lowest good hash, the same record
        // `goodContext` is read from. The regression's performance diagnostic becomes the proposed
        // transformation.
        SortedSet<String> goodIds = new TreeSet<>(); good.forEach(r -> goodIds.add(hash(r))); String goodContext = good.stream().sorted(Comparator.comparing(this::hash)).findFirst().orElseThrow().environmentFingerprintHash(); String transformation = regression.performanceDiagnostic();
        // Confidence is always SUFFICIENT at this point, and the correctness flag is passed as the
        // text PRESERVED or VIOLATED.
        RegressionDiagnosis diagnosis = RegressionDiagnosis.create(source.candidate().candidateId(), source.strategySpec().identity().value(), goodIds, hash(regression), in.failingContext(), goodContext, in.environmentalDelta(), transformation, in.correctnessPreserved() ? "PRESERVED" : "VIOLATED", RegressionDiagnosis.Confidence.SUFFICIENT);
        // A diagnosis identity seen before is refused as a duplicate and marked suppressed.
        if (in.previousDiagnosisIdentities() != null && in.previousDiagnosisIdentities().contains(diagnosis.identity())) return no(Reason.DUPLICATE_REPAIR, in, diagnosis, lifecycle, false, true);
        // Any non-blank specialist owner stops the repair. `no` then sets `specialistOwnership`
        // from this reason.
        if (!blank(in.specialistOwner())) return no(Reason.SPECIALIST_OWNERSHIP_REQUIRED, in, diagnosis, lifecycle, false, false);
        if (!in.correctnessPreserved()) return no(Reason.UNSAFE_OR_PLACEBO_REPAIR, in, diagnosis, lifecycle, false, false);
        // Only diagnostics carrying the EVOLVE_CORRECTIVE_ prefix are treated as correctable.
        if (!transformation.startsWith("EVOLVE_CORRECTIVE_")) return no(Reason.NO_SAFE_CORRECTIVE_TRANSFORMATION, in, diagnosis, lifecycle, false, false);
        GeneratedStrategyEvolutionFeedbackEngine.Input t = in.evolutionTemplate();
        // The feedback engine sees only the chosen regression, with knowledge re-aggregated from
        // that one record. Previously failed repair fingerprints are merged into the existing
        // semantic fingerprints, and the caller's lineage ancestors are merged into the
        // template's. The last four flags are passed as true.
        GeneratedStrategyEvolutionFeedbackEngine.Input scoped = new GeneratedStrategyEvolutionFeedbackEngine.Input(source, List.of(regression), new CandidateKnowledgeAccumulator().aggregate(List.of(regression)), in.failingContext(), t.mutationConstraints(), t.compositionParents(), t.compositionEvidence(), union(t.existingSemanticFingerprints(), in.failedRepairFingerprints()), t.existingCandidateIds(), union(t.lineageAncestorSpecIdentities(), in.lineageAncestorSpecIdentities()), t.actionId(), t.subsystem(), in.bindingCompatible(), true, true, true, true);
        GeneratedStrategyEvolutionFeedbackEngine.Result evolved = feedback.evaluate(scoped);
        // A preview is accepted only when exactly one descendant comes back. `rollbackVerified` is
        // set to true because the rollback gate has already passed. The snapshot records the
        // lowest good hash and the regression hash.
        if (evolved.decision() == GeneratedStrategyEvolutionFeedbackEngine.Decision.EVOLUTION_PREVIEW && evolved.descendants().size() == 1) { GeneratedStrategyEvolutionFeedbackEngine.Descendant child = evolved.descendants().get(0); Result result = new Result(Decision.CORRECTIVE_PREVIEW, Reason.PREVIEW_READY, diagnosis, child.intent(), child, false, lifecycle.effectiveDisposition().name(), in.lifecycleSnapshotIdentity(), true, false, false, false, false, false, false, false); remember(in,result,lifecycle,goodIds.first(),hash(regression)); return result; }
        // Feedback reasons map as DUPLICATE_DESCENDANT to DUPLICATE_REPAIR, LINEAGE_CYCLE to
        // SEMANTIC_CYCLE and DEPTH_LIMIT to DEPTH_LIMIT; every other reason becomes
        // NO_SAFE_CORRECTIVE_TRANSFORMATION.
        Reason reason = evolved.reason() == GeneratedStrategyEvolutionFeedbackEngine.Reason.DUPLICATE_DESCENDANT ? Reason.DUPLICATE_REPAIR : (evolved.reason() == GeneratedStrategyEvolutionFeedbackEngine.Reason.LINEAGE_CYCLE ? Reason.SEMANTIC_CYCLE : (evolved.reason() == GeneratedStrategyEvolutionFeedbackEngine.Reason.DEPTH_LIMIT ? Reason.DEPTH_LIMIT : Reason.NO_SAFE_CORRECTIVE_TRANSFORMATION));
        // Both duplicates and cycles are flagged as suppressed.
        return no(reason, in, diagnosis, lifecycle, false, reason == Reason.DUPLICATE_REPAIR || reason == Reason.SEMANTIC_CYCLE);
    }
    /**
     * Builds and records a NO_REPAIR result. A missing lifecycle entry shows as the disposition
     * MISSING, and a missing input gives an empty snapshot identity with rollbackVerified false.
     */
    private Result no(Reason reason, Input in, RegressionDiagnosis diagnosis, CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle, boolean quarantineRequired, boolean suppressed) {
        String disposition = lifecycle == null ? "MISSING" : lifecycle.effectiveDisposition().name();
        Result result = new Result(Decision.NO_REPAIR, reason, diagnosis, null, null, quarantineRequired, disposition, in == null || in.lifecycleSnapshotIdentity()==null ? "" : in.lifecycleSnapshotIdentity(), in != null && in.rollbackVerified(), reason == Reason.SPECIALIST_OWNERSHIP_REQUIRED, suppressed, false, false, false, false, false);
        // Empty good and regression ids let `remember` fill them from the diagnosis when one
        // exists.
        remember(in,result,lifecycle,"","");
        return result;
    }
    /**
     * Empty ids are filled from the diagnosis's first good evidence and its regression evidence.
     * `attributionSufficient` is true only when there is a diagnosis with SUFFICIENT confidence.
     * The five authority flags are always stored as false.
     */
    private void remember(Input in,Result r,CandidateLifecycleMaterializedSnapshot.CandidateEntry lifecycle,String good,String regression){ if(r.diagnosis()!=null){ if(good.isEmpty() && !r.diagnosis().previousGoodEvidence().isEmpty()) good=r.diagnosis().previousGoodEvidence().first(); if(regression.isEmpty()) regression=r.diagnosis().regressionEvidence(); } last=new Snapshot(in==null||in.source()==null?"":in.source().candidate().candidateId().value(),good,regression,r.quarantineRequired(),r.lifecycleObservedDisposition(),r.lifecycleSnapshotIdentity(),r.rollbackVerified(),r.diagnosis()==null?"":r.diagnosis().identity(),r.diagnosis()!=null&&r.diagnosis().confidence()==RegressionDiagnosis.Confidence.SUFFICIENT,r.decision().name(),r.reason().name(),r.correctiveIntent()==null?"":r.correctiveIntent().identity(),r.descendant()==null?"":r.descendant().preview().candidateId(),r.specialistOwnership(),r.duplicateOrCycleSuppressed(),false,false,false,false,false);}
    private static Snapshot empty(){return new Snapshot("","","",false,"UNKNOWN","",false,"",false,"NO_REPAIR","MISSING_INPUT","","",false,false,false,false,false,false,false);}
    /**
     * Builds a new codec on each call; the record hash is the key for sorting and for evidence
     * ids.
     */
    private String hash(CausalLearningRecord r){return new CausalLearningRecordCodec().recordHash(r);}
    private static boolean blank(String s){return s==null||s.isBlank();}
    private static boolean contains(String value,String token){return value!=null&&value.contains(token);}
    private static List<CausalLearningRecord> owned(Collection<CausalLearningRecord> records,CandidateId id){if(records==null)return List.of();return records.stream().filter(Objects::nonNull).filter(r->r.candidateId().equals(id)).toList();}
    /**
     * Returns a sorted TreeSet, so the merged order does not depend on the iteration order of
     * either input.
     */
    private static Set<String> union(Set<String> a,Set<String> b){TreeSet<String> out=new TreeSet<>();if(a!=null)out.addAll(a);if(b!=null)out.addAll(b);return out;}
}
