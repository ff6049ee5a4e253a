/*
 * Models one observed optimization question and up to 16 change proposals as immutable records,
 * and reduces them to a stable sha256-prefixed identity. Both compact constructors normalize
 * first: identity strings go through ContractValues.requireText, string sets become sorted
 * unmodifiable copies, and optional strings default to empty. As a result, identity() sees one
 * canonical form whatever order or nulls the caller supplied.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public record ObservedOptimizationQuestion(String observationIdentity,String targetIdentity,String canonicalContextIdentity,String evidenceGapIdentity,Set<String>patternIdentities,Set<String>targetTraits,Set<String>availableObservables,Set<String>observedContextIdentities,boolean materialQuestion,boolean directionalSupport,boolean contextDiscriminator,String provenanceIdentity,OptimizationHypothesis.FreshnessBinding freshness,List<Proposal>proposals){
/**
 * Only the class, parents, field, value, direction and relationship of a proposal reach the outer
 * identity(). The two scores, the complementary flag and sourceCandidateId do not, so proposals
 * differing only in those hash alike.
 */
public record Proposal(OptimizationHypothesis.TransformationClass transformationClass,Set<String>parentStrategyIdentities,String targetField,String proposedValue,OptimizationHypothesis.Direction requestedDirection,double informationValue01,double supportedGain01,boolean complementary,String sourceCandidateId,String relationshipIdentity){
/**
 * Kind and direction are required, and proposedValue and sourceCandidateId may be null and become
 * empty, while targetField and relationshipIdentity must pass requireText. Each score must be
 * finite and within 0 to 1 inclusive: NaN fails isFinite, 1.0 passes and 1.0001 is rejected.
 */
public Proposal{if(transformationClass==null||requestedDirection==null)throw new IllegalArgumentException("proposal kind/direction");parentStrategyIdentities=set(parentStrategyIdentities);targetField=text(targetField);proposedValue=proposedValue==null?"":proposedValue;sourceCandidateId=sourceCandidateId==null?"":sourceCandidateId;relationshipIdentity=text(relationshipIdentity);if(!Double.isFinite(informationValue01)||informationValue01<0||informationValue01>1||!Double.isFinite(supportedGain01)||supportedGain01<0||supportedGain01>1)throw new IllegalArgumentException("scores");}}
/**
 * A null proposals list becomes empty, and List.copyOf makes an immutable copy that throws on a
 * null element; a 17th proposal is rejected after copying. canonicalContextIdentity and
 * evidenceGapIdentity default to empty instead of going through requireText.
 */
public ObservedOptimizationQuestion{observationIdentity=text(observationIdentity);targetIdentity=text(targetIdentity);canonicalContextIdentity=canonicalContextIdentity==null?"":canonicalContextIdentity;evidenceGapIdentity=evidenceGapIdentity==null?"":evidenceGapIdentity;patternIdentities=set(patternIdentities);targetTraits=set(targetTraits);availableObservables=set(availableObservables);observedContextIdentities=set(observedContextIdentities);provenanceIdentity=text(provenanceIdentity);if(freshness==null)throw new IllegalArgumentException("freshness");proposals=List.copyOf(proposals==null?List.of():proposals);if(proposals.size()>16)throw new IllegalArgumentException("too many proposals");}
/**
 * Sets iterate in sorted order because the constructor stores them as sorted sets, and proposals
 * are sorted by relationshipIdentity. That sort is stable, so proposals sharing a relationship
 * keep their list order, and that order affects the hash. reloadEpoch is written as decimal text.
 */
public String identity(){StringBuilder out=new StringBuilder(1024);ContractValues.appendCanonical(out,"observation",observationIdentity);ContractValues.appendCanonical(out,"target",targetIdentity);ContractValues.appendCanonical(out,"context",canonicalContextIdentity);ContractValues.appendCanonical(out,"gap",evidenceGapIdentity);patternIdentities.forEach(v->ContractValues.appendCanonical(out,"pattern",v));targetTraits.forEach(v->ContractValues.appendCanonical(out,"trait",v));availableObservables.forEach(v->ContractValues.appendCanonical(out,"observable",v));observedContextIdentities.forEach(v->ContractValues.appendCanonical(out,"observedContext",v));ContractValues.appendCanonical(out,"material",Boolean.toString(materialQuestion));ContractValues.appendCanonical(out,"directional",Boolean.toString(directionalSupport));ContractValues.appendCanonical(out,"discriminator",Boolean.toString(contextDiscriminator));ContractValues.appendCanonical(out,"provenance",provenanceIdentity);ContractValues.appendCanonical(out,"generation",freshness.coherentGeneration());ContractValues.appendCanonical(out,"source",freshness.coherentSource());ContractValues.appendCanonical(out,"session",freshness.sessionIdentity());ContractValues.appendCanonical(out,"reload",Long.toString(freshness.reloadEpoch()));proposals.stream().sorted(Comparator.comparing(Proposal::relationshipIdentity)).forEach(p->{ContractValues.appendCanonical(out,"proposal.class",p.transformationClass().name());p.parentStrategyIdentities().forEach(v->ContractValues.appendCanonical(out,"proposal.parent",v));ContractValues.appendCanonical(out,"proposal.field",p.targetField());ContractValues.appendCanonical(out,"proposal.value",p.proposedValue());ContractValues.appendCanonical(out,"proposal.direction",p.requestedDirection().name());ContractValues.appendCanonical(out,"proposal.relationship",p.relationshipIdentity());});return "sha256:"+ContractValues.sha256(out.toString());}
/**
 * Each set element must pass requireText, duplicates collapse, and a null collection gives an
 * empty set.
 */
private static String text(String v){return ContractValues.requireText(v,"observed identity");}private static SortedSet<String>set(Collection<String>s){TreeSet<String>c=new TreeSet<>();if(s!=null)for(String v:s)c.add(text(v));return Collections.unmodifiableSortedSet(c);}
}
