/*
 * Decides, for one generated candidate, whether its own causal evidence justifies previewing a
 * single descendant strategy, and builds that preview without registering or executing anything.
 * evaluate runs a fixed sequence of gates over the input flags, the candidate-owned evidence
 * records and the knowledge snapshot, and the first gate that fails returns a NO_EVOLUTION result
 * through no, with a reason and at most one suppression counter set. When every gate passes, the
 * diagnostic of the owned record with the lowest hash is parsed into a transformation. The
 * mutation or composition engine applies it, and the child is checked for cycles and duplicates
 * before being materialised as a candidate preview.
 */
package org.evrivel.experiment;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.evrivel.target.TargetIdentity;

/**
 * Pure local-preview evolution bridge: exactly one source decision and bounded result.
 */
public final class GeneratedStrategyEvolutionFeedbackEngine {
  /**
   * Upper bound on intents, previews and descendants, enforced by the Result constructor; evaluate
   * itself emits either one of each or none.
   */
  public static final int MAX_INTENTS_PER_RESULT = 4;
  public enum Decision { NO_EVOLUTION, EVOLUTION_PREVIEW }
  public enum Reason { PREVIEW_READY, MISSING_INPUT, STALE_CANDIDATE_SPEC, PARENT_ONLY_EVIDENCE, INSUFFICIENT_EVIDENCE,
      INCONCLUSIVE, UNCERTAIN, CONFLICTING_EVIDENCE, SAFETY_OR_ROLLBACK_FAILURE, DRIFT, RETAIN_CURRENT_STRATEGY,
      NO_SUPPORTED_TRANSFORMATION, INVALID_BINDING, DEPTH_LIMIT, DUPLICATE_DESCENDANT, LINEAGE_CYCLE, TRANSFORMATION_REJECTED,
      COMPOSITION_EVIDENCE_MISSING, REAL_FBB_CONTESTED }
  /**
   * Holds everything evaluate reads. The fingerprint, candidate-id and ancestor sets, the evidence
   * and the composition collections may be null and are then treated as empty, while the fields
   * checked at the top of evaluate are mandatory.
   */
  public record Input(GeneratedCandidateRegistration source, Collection<CausalLearningRecord> evidence,
      CandidateKnowledgeSnapshot knowledge, String canonicalContext, StrategyMutationConstraints mutationConstraints,
      Collection<StrategySpec> compositionParents, Collection<CausalLearningRecord> compositionEvidence,
      Set<String> existingSemanticFingerprints, Set<String> existingCandidateIds, Set<String> lineageAncestorSpecIdentities,
      String actionId, TargetIdentity.Subsystem subsystem, boolean bindingApplicable, boolean rollbackVerified, boolean safetyVerified,
      boolean lifecycleAllowsEvolution, boolean sourceWorkloadRecoveryStable) {}
  public record Descendant(EvolutionIntent intent, StrategySpec strategySpec, CandidateSpec candidate,
      GeneratedCandidatePreview preview) {
    /**
     * A descendant can only be built from a complete set, so a partially transformed child never
     * appears in a result.
     */
    public Descendant { if (intent == null || strategySpec == null || candidate == null || preview == null) throw new IllegalArgumentException("complete descendant required"); }
  }
  /**
   * The suppression counters record why a rejection happened: duplicate for cycles and repeated
   * fingerprints or ids, safety for verdict and rollback failures, and bounds for depth and
   * rejected transformations.
   */
  public record Result(Decision decision, Reason reason, List<EvolutionIntent> intents,
      List<GeneratedCandidatePreview> previews, List<Descendant> descendants, long duplicateSuppressions,
      long safetySuppressions, long boundsSuppressions, boolean registrationAttempted, boolean executionAuthority) {
    /**
     * The lists are held as unmodifiable copies. Any list above MAX_INTENTS_PER_RESULT entries, or
     * either authority flag set to true, is refused; evaluate always passes both flags as false.
     */
    public Result { intents = List.copyOf(intents); previews = List.copyOf(previews); descendants = List.copyOf(descendants);
      if (intents.size() > MAX_INTENTS_PER_RESULT || previews.size() > MAX_INTENTS_PER_RESULT || descendants.size() > MAX_INTENTS_PER_RESULT || registrationAttempted || executionAuthority) throw new IllegalArgumentException("non-authoritative bounded result required"); }
  }

  /**
   * The first gate that fails decides the outcome, so reordering the gates changes which reason is
   * reported for input that would fail several of them.
   */
  public Result evaluate(Input input) {
    if (input == null || input.source() == null || input.knowledge() == null || input.canonicalContext() == null
        || input.canonicalContext().isBlank() || input.mutationConstraints() == null || input.actionId() == null
        || input.actionId().isBlank() || input.subsystem() == null) return no(Reason.MISSING_INPUT,0,0,0);
    GeneratedCandidateRegistration source = input.source(); StrategySpec spec = source.strategySpec();
    // The candidate's strategySpecIdentity parameter must match the spec it was registered with. A
    // missing parameter compares as the empty string and so counts as stale.
    if (!source.candidate().parameters().getOrDefault("strategySpecIdentity","").equals(spec.identity().value())) return no(Reason.STALE_CANDIDATE_SPEC,0,0,0);
    // Evolution is considered only for a bound spec where binding applies; everything else is
    // INVALID_BINDING. Inside this branch, lifecycle, rollback and safety failures count as safety
    // suppressions, a generation of 8 or more counts as a bounds suppression, and the literal
    // action id FBB_PACK is always contested.
    if (input.bindingApplicable() && spec.binding().state() == StrategySpec.BindingState.BOUND) {
      if (!input.lifecycleAllowsEvolution()) return no(Reason.SAFETY_OR_ROLLBACK_FAILURE,0,1,0);
      if (!input.rollbackVerified() || !input.safetyVerified()) return no(Reason.SAFETY_OR_ROLLBACK_FAILURE,0,1,0);
      if (!input.sourceWorkloadRecoveryStable()) return no(Reason.DRIFT,0,0,0);
      if (spec.lineage().generation() >= 8) return no(Reason.DEPTH_LIMIT,0,0,1);
      if ("FBB_PACK".equals(source.candidate().actionId())) return no(Reason.REAL_FBB_CONTESTED,0,0,0);
    } else return no(Reason.INVALID_BINDING,0,0,0);
    // Only records whose candidate id matches the source count as owned. If evidence exists but
    // none of it is owned, the reason is PARENT_ONLY_EVIDENCE rather than INSUFFICIENT_EVIDENCE.
    List<CausalLearningRecord> owned = owned(input.evidence(), source.candidate().candidateId());
    if (owned.isEmpty()) return no(input.evidence()!=null&&!input.evidence().isEmpty()?Reason.PARENT_ONLY_EVIDENCE:Reason.INSUFFICIENT_EVIDENCE,0,0,0);
    // A single inconclusive, near-threshold, unsafe, semantically failing or insufficient owned
    // record blocks evolution for the whole set.
    if (owned.stream().anyMatch(r->r.experimentVerdict()==ExperimentVerdict.INCONCLUSIVE||r.performanceVerdict()==PerformanceVerdict.INCONCLUSIVE)) return no(Reason.INCONCLUSIVE,0,0,0);
    if (owned.stream().anyMatch(r->r.performanceDiagnostic().contains("NEAR_THRESHOLD")||r.performanceDiagnostic().contains("UNCERTAIN"))) return no(Reason.UNCERTAIN,0,0,0);
    if (owned.stream().anyMatch(r->r.safetyVerdict()!=SafetyVerdict.SAFE||r.semanticVerdict()!=SemanticVerdict.PASS)) return no(Reason.SAFETY_OR_ROLLBACK_FAILURE,0,1,0);
    if (owned.stream().anyMatch(r->!r.contributesCausalLearning()||r.evidenceQuality()!=EvidenceQuality.SUFFICIENT)) return no(Reason.UNCERTAIN,0,0,0);
    // NO_EFFECT counts as negative, so one IMPROVED record alongside one NO_EFFECT record is
    // CONFLICTING_EVIDENCE.
    boolean positive = owned.stream().anyMatch(r->r.performanceVerdict()==PerformanceVerdict.IMPROVED);
    boolean negative = owned.stream().anyMatch(r->r.performanceVerdict()==PerformanceVerdict.REGRESSED||r.performanceVerdict()==PerformanceVerdict.NO_EFFECT);
    if (positive&&negative) return no(Reason.CONFLICTING_EVIDENCE,0,0,0);
    CandidateKnowledgeSnapshot.CandidateKnowledge knowledge = input.knowledge().candidates().get(source.candidate().candidateId().value());
    // The snapshot must know this candidate and report at least as many eligible experiments as
    // there are owned records; for example, 3 owned records against 2 eligible experiments fails.
    if (knowledge == null || knowledge.global().support().eligibleExperiments()<owned.size()) return no(Reason.INSUFFICIENT_EVIDENCE,0,0,0);
    if (knowledge.global().hazards().safetyHazardPresent()||knowledge.global().hazards().semanticHazardPresent()||knowledge.global().hazards().rollbackFailures()>0) return no(Reason.SAFETY_OR_ROLLBACK_FAILURE,0,1,0);
    if (knowledge.global().direction().withinContextConflict()||knowledge.global().direction().crossContextHeterogeneity()) return no(Reason.CONFLICTING_EVIDENCE,0,0,0);
    // Improvement alone keeps the current strategy unless some owned record proposes an EVOLVE_
    // transformation. It also needs at least two independent sessions.
    if (positive && owned.stream().noneMatch(r->r.performanceDiagnostic().startsWith("EVOLVE_"))) return no(Reason.RETAIN_CURRENT_STRATEGY,0,0,0);
    if (positive && knowledge.global().support().independentSessions()<2) return no(Reason.INSUFFICIENT_EVIDENCE,0,0,0);
    // Sorting by record hash picks the lexicographically smallest hash, so the same evidence
    // yields the same basis whatever the collection order. That hash also becomes the intent's
    // result id.
    CausalLearningRecord basis = owned.stream().sorted(java.util.Comparator.comparing(r->new CausalLearningRecordCodec().recordHash(r))).findFirst().orElseThrow();
    Parsed parsed = parse(basis.performanceDiagnostic()); if (parsed == null) return no(Reason.NO_SUPPORTED_TRANSFORMATION,0,0,0);
    // A regressed basis may only evolve through an EVOLVE_CORRECTIVE_ diagnostic whose change
    // passes corrective; otherwise the rejection counts as a safety suppression.
    if (basis.performanceVerdict()==PerformanceVerdict.REGRESSED && (!basis.performanceDiagnostic().startsWith("EVOLVE_CORRECTIVE_") || !corrective(spec,parsed))) return no(Reason.NO_SUPPORTED_TRANSFORMATION,0,1,0);
    SortedSet<String> evidenceIds = new TreeSet<>(); owned.forEach(r->evidenceIds.add(new CausalLearningRecordCodec().recordHash(r)));
    String resultId = new CausalLearningRecordCodec().recordHash(basis); SortedSet<String> compositionIds = new TreeSet<>();
    // Composition needs the pooled parents, source included, to contain at least two distinct
    // identities, each backed by contributing composition evidence.
    if (parsed.transformation == EvolutionIntent.Transformation.COMPOSITION) {
      List<StrategySpec> parents = compositionPool(spec, input.compositionParents());
      if (parents.size() < 2 || !compositionEvidenceOwned(parents, input.compositionEvidence())) return no(Reason.COMPOSITION_EVIDENCE_MISSING,0,0,0);
      parents.forEach(p->compositionIds.add(p.identity().value()));
    }
    // Any runtime failure while creating the intent is reported as DEPTH_LIMIT with a bounds
    // suppression.
    EvolutionIntent intent; try { intent = EvolutionIntent.create(source.candidate().candidateId(), spec, evidenceIds, resultId,
        input.canonicalContext(), parsed.transformation, parsed.field, parsed.value, "causal:"+basis.performanceVerdict().name(), compositionIds); }
    catch (RuntimeException failure) { return no(Reason.DEPTH_LIMIT,0,0,1); }
    StrategySpec child;
    if (parsed.transformation == EvolutionIntent.Transformation.COMPOSITION) {
      // compositionPool is sorted and deduplicated by identity, so recomputing it here yields the
      // same parents as the earlier check.
      StrategyCompositionEngine.Result composed = new StrategyCompositionEngine().compose(compositionPool(spec, input.compositionParents()), intent.identity());
      if (!composed.created()) return no(Reason.TRANSFORMATION_REJECTED,0,0,1); child = composed.child();
    } else {
      StrategyMutationEngine.Result mutated = new StrategyMutationEngine().mutate(spec, intent.mutationIntent(), input.mutationConstraints());
      if (!mutated.created()) return no(Reason.TRANSFORMATION_REJECTED,0,0,1); child = mutated.child();
    }
    // A child whose identity is already among the lineage ancestors would form a cycle, and is
    // counted as a duplicate suppression.
    if (input.lineageAncestorSpecIdentities()!=null&&input.lineageAncestorSpecIdentities().contains(child.identity().value())) return no(Reason.LINEAGE_CYCLE,1,0,0);
    String fingerprint = GeneratedCandidateSemanticFingerprint.of(child);
    // A child with the same fingerprint as its source or as any existing candidate is a duplicate.
    // The materialised candidate id is then checked separately against existingCandidateIds.
    if (fingerprint.equals(GeneratedCandidateSemanticFingerprint.of(spec))||(input.existingSemanticFingerprints()!=null&&input.existingSemanticFingerprints().contains(fingerprint))) return no(Reason.DUPLICATE_DESCENDANT,1,0,0);
    CandidateSpec candidate = new GenerativeCandidateMaterializer().previewCandidate(child, input.actionId()).orElse(null);
    if (candidate == null) return no(Reason.TRANSFORMATION_REJECTED,0,0,1);
    if (input.existingCandidateIds()!=null&&input.existingCandidateIds().contains(candidate.candidateId().value())) return no(Reason.DUPLICATE_DESCENDANT,1,0,0);
    // Parent identities are copied into a TreeSet so the preview lists them in sorted order.
    GeneratedCandidatePreview preview=new GeneratedCandidatePreview(candidate.candidateId().value(),child.identity().value(),new TreeSet<>(child.lineage().parentSpecIdentities()),child.hypothesisIdentity(),child.lineage().transformationIdentity(),child.binding().state(),true,child.safety().maximumBlastRadius().name(),child.rollback().level().name(),false,false);
    return new Result(Decision.EVOLUTION_PREVIEW,Reason.PREVIEW_READY,List.of(intent),List.of(preview),List.of(new Descendant(intent,child,candidate,preview)),0,0,0,false,false);
  }
  /**
   * Null records are skipped, and a null collection yields an empty list.
   */
  private static List<CausalLearningRecord> owned(Collection<CausalLearningRecord> records,CandidateId id){return records==null?List.of():records.stream().filter(Objects::nonNull).filter(r->r.candidateId().equals(id)).toList();}
  /**
   * Specs are keyed by identity in a TreeMap, so parents come out sorted and deduplicated. The
   * source goes in first, and a supplied spec with the same identity replaces it.
   */
  private static List<StrategySpec> compositionPool(StrategySpec source,Collection<StrategySpec> supplied){TreeMap<String,StrategySpec>result=new TreeMap<>();result.put(source.identity().value(),source);if(supplied!=null)supplied.forEach(p->{if(p!=null)result.put(p.identity().value(),p);});return List.copyOf(result.values());}
  /**
   * Each parent's identity must appear as the strategySpecIdentity parameter of at least one
   * non-null contributing record. A null collection fails outright.
   */
  private static boolean compositionEvidenceOwned(List<StrategySpec>parents,Collection<CausalLearningRecord>records){if(records==null)return false;Set<String>specIds=new java.util.HashSet<>();for(CausalLearningRecord r:records)if(r!=null&&r.contributesCausalLearning())specIds.add(r.candidateDescriptor().parameters().getOrDefault("strategySpecIdentity",""));return parents.stream().allMatch(p->specIds.contains(p.identity().value()));}
  private record Parsed(EvolutionIntent.Transformation transformation,String field,String value){}
  /**
   * Splits the diagnostic into at most three parts, so the value may contain colons, and strips
   * the 18-character EVOLVE_CORRECTIVE_ or 7-character EVOLVE_ prefix to name the transformation;
   * for example, EVOLVE_PARAMETER:batchSize:16 yields PARAMETER, field batchSize and value 16.
   * Composition takes two or three parts, uses the last as the value and sets the field to
   * composition. Other transformations need three parts, and unknown names return null.
   */
  private static Parsed parse(String diagnostic){if(diagnostic==null)return null;String[]p=diagnostic.split(":",3);if(p.length<2||!p[0].startsWith("EVOLVE_"))return null;try{String name=p[0].startsWith("EVOLVE_CORRECTIVE_")?p[0].substring(18):p[0].substring(7);EvolutionIntent.Transformation t=EvolutionIntent.Transformation.valueOf(name);if(t==EvolutionIntent.Transformation.COMPOSITION)return new Parsed(t,"composition",p.length==3?p[2]:p[1]);if(p.length<3)return null;return new Parsed(t,p[1],p[2]);}catch(IllegalArgumentException ignored){return null;}}
  /**
   * Only parameter changes are restricted: the new value must parse as a number no larger than the
   * current one, so 16 against 32 passes while 64 fails. A missing parameter or an unparsable
   * value rejects, and every other transformation passes.
   */
  private static boolean corrective(StrategySpec spec,Parsed parsed){if(parsed.transformation!=EvolutionIntent.Transformation.PARAMETER)return true;StrategySpec.Parameter old=spec.parameters().get(parsed.field);if(old==null)return false;try{return new BigDecimal(parsed.value).compareTo(new BigDecimal(old.value()))<=0;}catch(RuntimeException ignored){return false;}}
  /**
   * Builds an empty NO_EVOLUTION result that carries the reason and the three suppression counts.
   */
  private static Result no(Reason reason,long duplicate,long safety,long bounds){return new Result(Decision.NO_EVOLUTION,reason,List.of(),List.of(),List.of(),duplicate,safety,bounds,false,false);}
}
