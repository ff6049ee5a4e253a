/*
 * Turns one observed optimization question into at most eight deduplicated hypotheses, or into a
 * NO_HYPOTHESIS result listing why proposals were rejected. generate first requires a material
 * question, a non-blank evidence gap and no more than eight strategies, then indexes strategies
 * and capabilities by identity. Proposals are visited in relationshipIdentity order. Each one must
 * resolve its parents, match the question's target and, if performance-directed, have directional
 * support. It then passes a per-kind check before OptimizationHypothesis.create builds it.
 */
package org.evrivel.experiment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/** Generates only bounded hypotheses from explicit evidence gaps and the question's proposals. */
public final class OptimizationHypothesisEngine {
    public enum Status { HYPOTHESES, NO_HYPOTHESIS }
    /**
     * Several reasons can appear together: rejection reasons collected during the loop stay beside
     * GENERATED when some hypotheses survive.
     */
    public enum Reason { GENERATED, NO_MATERIAL_QUESTION, NO_EVIDENCE_GAP, NO_VALID_PROPOSAL, PARENT_LIMIT, PARENT_MISSING, TARGET_MISMATCH, PARAMETER_UNSUPPORTED, DIRECTION_UNSUPPORTED, CONTEXT_NOT_DISCRIMINATED, PRIMITIVE_CAPABILITY_MISSING, REQUIRED_OBSERVABLE_MISSING, TARGET_TRAIT_MISMATCH, SAFETY_INCOMPATIBLE, COMPOSITION_NOT_COMPLEMENTARY, SEARCH_LIMIT }
    /**
     * proposalsEvaluated counts proposals reached before the eight-hypothesis limit stopped the
     * loop, including rejected and duplicate ones.
     */
    public record Result(Status status,List<OptimizationHypothesis>hypotheses,SortedSet<Reason>reasons,int proposalsEvaluated){}

 public Result generate(ObservedOptimizationQuestion question,Collection<StrategySpec>strategies,Collection<OptimizationPrimitiveCapability>capabilities){if(question==null||!question.materialQuestion())return no(Reason.NO_MATERIAL_QUESTION,0);if(question.evidenceGapIdentity().isBlank())return no(Reason.NO_EVIDENCE_GAP,0);
        // The limit is checked on the given collection, so nine strategies give PARENT_LIMIT even
        // if two share an identity. In both maps, a later entry with the same identity replaces an
        // earlier one.
        List<StrategySpec>ordered=strategies==null?List.of():strategies.stream().sorted(Comparator.comparing(s->s.identity().value())).limit(8).toList();if(strategies!=null&&strategies.size()>8)return no(Reason.PARENT_LIMIT,0);Map<String,StrategySpec>parentMap=new TreeMap<>();ordered.forEach(s->parentMap.put(s.identity().value(),s));Map<String,OptimizationPrimitiveCapability>caps=new TreeMap<>();if(capabilities!=null)capabilities.forEach(c->caps.put(c.primitiveIdentity(),c));ArrayList<OptimizationHypothesis>out=new ArrayList<>();Set<String>seen=new HashSet<>();EnumSet<Reason>reasons=EnumSet.noneOf(Reason.class);Map<String,Integer>perParent=new HashMap<>();int primitive=0,composition=0,evaluated=0;
        // Parents resolve all-or-nothing: a proposal naming no strategy, or any unknown one, is
        // dropped with PARENT_MISSING.
        for(ObservedOptimizationQuestion.Proposal p:question.proposals().stream().sorted(Comparator.comparing(ObservedOptimizationQuestion.Proposal::relationshipIdentity)).toList()){if(out.size()>=8){reasons.add(Reason.SEARCH_LIMIT);break;}evaluated++;List<StrategySpec>ps=p.parentStrategyIdentities().stream().map(parentMap::get).filter(Objects::nonNull).toList();if(ps.size()!=p.parentStrategyIdentities().size()||ps.isEmpty()){reasons.add(Reason.PARENT_MISSING);continue;}if(ps.stream().anyMatch(s->!s.target().equals(question.targetIdentity()))){reasons.add(Reason.TARGET_MISMATCH);continue;}if(p.requestedDirection()==OptimizationHypothesis.Direction.PERFORMANCE_DIRECTED&&!question.directionalSupport()){reasons.add(Reason.DIRECTION_UNSUPPORTED);continue;}
            // Counters rise before the other checks, so rejected proposals still use budget: a
            // parent's fourth refinement, or the fifth primitive or composition proposal, fails.
            // Only the first parent is checked, except for composition, which needs two or more
            // complementary parents. Every failure also records a generic reason, so a missing
            // capability yields both PRIMITIVE_CAPABILITY_MISSING and SAFETY_INCOMPATIBLE.
            // NEW_FAMILY_EXPLORATION always fails. Without directional support the gain passed on
            // is 0, and a performance-directed proposal needs a positive gain for create to accept
            // it. Duplicate identities are dropped without a reason.
            boolean valid=switch(p.transformationClass()){case PARAMETER_REFINEMENT->{StrategySpec s=ps.get(0);int n=perParent.merge(s.identity().value(),1,Integer::sum);var param=s.parameters().get(p.targetField());yield n<=3&&param!=null&&(!param.mutationLowerBound().isEmpty()||!param.mutationUpperBound().isEmpty())&&s.binding().state()==StrategySpec.BindingState.BOUND&&s.safety()!=null&&parameterProposalLegal(param,p.proposedValue());}case CONTEXT_SPECIALIZATION->question.contextDiscriminator()&&question.observedContextIdentities().contains(p.proposedValue())&&!p.proposedValue().equals(question.canonicalContextIdentity());case PRIMITIVE_ADD,PRIMITIVE_REMOVE,PRIMITIVE_REORDER->{primitive++;var c=caps.get(p.proposedValue());if(c==null){reasons.add(Reason.PRIMITIVE_CAPABILITY_MISSING);yield false;}if(!question.availableObservables().containsAll(c.requiredObservables())){reasons.add(Reason.REQUIRED_OBSERVABLE_MISSING);yield false;}if(Collections.disjoint(question.targetTraits(),c.compatibleTargetTraits())){reasons.add(Reason.TARGET_TRAIT_MISMATCH);yield false;}StrategySpec s=ps.get(0);yield primitive<=4&&s.safety()!=null&&s.safety().allowedMechanisms().contains(c.primitiveIdentity())&&s.safety().semanticInvariants().containsAll(c.safetyRequirements())&&(c.bindingRequirements().isEmpty()||s.binding().state()==StrategySpec.BindingState.BOUND);}case COMPOSITION->{composition++;yield composition<=4&&ps.size()>=2&&p.complementary()&&new StrategyCompositionEngine().compose(ps,p.relationshipIdentity()).created();}case NEW_FAMILY_EXPLORATION->false;};if(!valid){reasons.add(switch(p.transformationClass()){case PARAMETER_REFINEMENT->Reason.PARAMETER_UNSUPPORTED;case CONTEXT_SPECIALIZATION->Reason.CONTEXT_NOT_DISCRIMINATED;case COMPOSITION->Reason.COMPOSITION_NOT_COMPLEMENTARY;default->Reason.SAFETY_INCOMPATIBLE;});continue;}EnumSet<OptimizationHypothesis.Reason>why=EnumSet.of(OptimizationHypothesis.Reason.EXPLICIT_EVIDENCE_GAP,OptimizationHypothesis.Reason.INFORMATION_GAIN,OptimizationHypothesis.Reason.BOUNDED_EXPERIMENT_COST);if(p.requestedDirection()==OptimizationHypothesis.Direction.PERFORMANCE_DIRECTED)why.add(OptimizationHypothesis.Reason.DIRECTION_SUPPORTED);if(p.transformationClass()==OptimizationHypothesis.TransformationClass.CONTEXT_SPECIALIZATION)why.add(OptimizationHypothesis.Reason.CONTEXT_DIFFERENCE_OBSERVED);if(p.transformationClass().name().startsWith("PRIMITIVE"))why.add(OptimizationHypothesis.Reason.BOTTLENECK_CAPABILITY_MATCH);if(p.transformationClass()==OptimizationHypothesis.TransformationClass.COMPOSITION)why.add(OptimizationHypothesis.Reason.COMPLEMENTARY_MECHANISMS);OptimizationHypothesis h=OptimizationHypothesis.create(new TreeSet<>(Set.of(question.observationIdentity())),question.targetIdentity(),question.canonicalContextIdentity(),p.parentStrategyIdentities(),p.sourceCandidateId(),question.evidenceGapIdentity(),question.patternIdentities(),p.transformationClass(),p.requestedDirection(),p.informationValue01(),question.directionalSupport()?p.supportedGain01():0,new TreeSet<>(why),question.provenanceIdentity(),question.freshness(),p.targetField(),p.proposedValue());if(seen.add(h.identity()))out.add(h);}
        // With no survivors and no recorded reason, for example when there are no proposals,
        // NO_VALID_PROPOSAL is reported. Survivors sort by information value descending, with ties
        // broken by identity: 0.8 comes first, then two 0.5 hypotheses in identity order.
        if(out.isEmpty()){if(reasons.isEmpty())reasons.add(Reason.NO_VALID_PROPOSAL);return new Result(Status.NO_HYPOTHESIS,List.of(),Collections.unmodifiableSortedSet(new TreeSet<>(reasons)),evaluated);}reasons.add(Reason.GENERATED);out.sort(Comparator.comparingDouble(OptimizationHypothesis::expectedInformationValue01).reversed().thenComparing(OptimizationHypothesis::identity));return new Result(Status.HYPOTHESES,List.copyOf(out),Collections.unmodifiableSortedSet(new TreeSet<>(reasons)),evaluated);}
    /**
     * Every caller exits before the loop runs, so n is always 0.
     */
    private static Result no(Reason reason,int n){return new Result(Status.NO_HYPOTHESIS,List.of(),Collections.unmodifiableSortedSet(new TreeSet<>(Set.of(reason))),n);}
    /**
     * The proposed value is checked by rebuilding the parameter with the same bounds and domain.
     * Numeric types must also fall inside the mutation bounds inclusively, with an empty bound
     * leaving that side open. With bounds "1" and "10", "10.0" passes because compareTo ignores
     * scale, while "11" fails. Any runtime exception, such as an unparsable number, counts as
     * illegal.
     */
    private static boolean parameterProposalLegal(StrategySpec.Parameter p,String value){try{var candidate=new StrategySpec.Parameter(p.key(),p.type(),value,p.lowerBound(),p.upperBound(),p.domain(),p.mutationLowerBound(),p.mutationUpperBound());if(!candidate.valueIsLegal())return false;if(p.type()==StrategySpec.ParameterType.INTEGER||p.type()==StrategySpec.ParameterType.DECIMAL||p.type()==StrategySpec.ParameterType.COUNT||p.type()==StrategySpec.ParameterType.DURATION){var v=new BigDecimal(value);return(p.mutationLowerBound().isEmpty()||v.compareTo(new BigDecimal(p.mutationLowerBound()))>=0)&&(p.mutationUpperBound().isEmpty()||v.compareTo(new BigDecimal(p.mutationUpperBound()))<=0);}return true;}catch(RuntimeException e){return false;}}
}
