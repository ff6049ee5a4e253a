/*
 * Defines an immutable experiment hypothesis whose identity is derived from all of its other
 * fields. The canonical constructor normalizes collections and strings and checks the score ranges
 * and the performance-direction rule. It then rebuilds the canonical form and requires both
 * canonicalForm and identity to match it. The create factory computes that form and its "sha256:"
 * hash first and passes them in, so a record built by hand with any altered field is rejected.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** Normalized testable hypothesis joining observations, evidence, target, strategy/context, transformation, and provenance identities. */
public record OptimizationHypothesis(int schemaVersion, SortedSet<String> sourceObservationIdentities,
        String targetIdentity, String canonicalContextIdentity, SortedSet<String> parentStrategyIdentities,
        String sourceCandidateId, String evidenceGapIdentity, SortedSet<String> observedPatternIdentities,
        TransformationClass transformationClass, Direction direction, double expectedInformationValue01,
        double supportedExpectedGain01, SortedSet<Reason> rationaleReasons, String provenanceIdentity,
        FreshnessBinding freshness, String targetField, String proposedValue, String canonicalForm,
        String identity) {
    public static final int SCHEMA_VERSION = 1;
    /**
     * These constant names are written into the canonical form, so renaming one changes
     * identities. The engine also picks out the three PRIMITIVE_ kinds by that name prefix.
     */
    public enum TransformationClass { PARAMETER_REFINEMENT, CONTEXT_SPECIALIZATION, PRIMITIVE_ADD, PRIMITIVE_REMOVE, PRIMITIVE_REORDER, COMPOSITION, NEW_FAMILY_EXPLORATION }
    public enum Direction { INFORMATION_SEEKING, PERFORMANCE_DIRECTED }
    /**
     * The canonical form lists reasons through a TreeSet, which orders them by declaration order,
     * so reordering these constants changes identities even for an unchanged set.
     */
    public enum Reason { EXPLICIT_EVIDENCE_GAP, DIRECTION_SUPPORTED, INFORMATION_GAIN, CONTEXT_DIFFERENCE_OBSERVED, BOTTLENECK_CAPABILITY_MATCH, COMPLEMENTARY_MECHANISMS, NOVEL_NON_DUPLICATE, BOUNDED_EXPERIMENT_COST }
    /**
     * The three texts get the same identity check as other fields. reloadEpoch may be zero but not
     * negative, and all four values enter the canonical form.
     */
    public record FreshnessBinding(String coherentGeneration, String coherentSource, String sessionIdentity, long reloadEpoch) { public FreshnessBinding { coherentGeneration = text(coherentGeneration); coherentSource = text(coherentSource); sessionIdentity = text(sessionIdentity); if (reloadEpoch < 0L) throw new IllegalArgumentException("reloadEpoch"); } }

 public OptimizationHypothesis {
        if (schemaVersion != SCHEMA_VERSION || transformationClass == null || direction == null || freshness == null) throw new IllegalArgumentException("hypothesis schema fields required");
        // Normalization runs before hashing. Identity sets are sorted, deduplicated and capped,
        // and a null reason set becomes empty. Context, candidate and proposed value become ""
        // when null, while target, gap, provenance and field must pass the identity check.
        sourceObservationIdentities=sorted(sourceObservationIdentities);parentStrategyIdentities=sorted(parentStrategyIdentities);observedPatternIdentities=sorted(observedPatternIdentities);rationaleReasons=Collections.unmodifiableSortedSet(new TreeSet<>(rationaleReasons==null?Set.of():rationaleReasons));targetIdentity=text(targetIdentity);canonicalContextIdentity=canonicalContextIdentity==null?"":canonicalContextIdentity;sourceCandidateId=sourceCandidateId==null?"":sourceCandidateId;evidenceGapIdentity=text(evidenceGapIdentity);provenanceIdentity=text(provenanceIdentity);targetField=text(targetField);proposedValue=proposedValue==null?"":proposedValue;
        // Both scores must lie in the closed range 0 to 1, so 0 and 1 pass while NaN and
        // infinities fail.
        if(!Double.isFinite(expectedInformationValue01)||expectedInformationValue01<0||expectedInformationValue01>1||!Double.isFinite(supportedExpectedGain01)||supportedExpectedGain01<0||supportedExpectedGain01>1) throw new IllegalArgumentException("scores must be unit bounded");
        // Example: a performance-directed hypothesis with DIRECTION_SUPPORTED but gain 0.0 is
        // rejected, as is one with gain 0.4 but without that reason. Information-seeking ones need
        // neither.
        if(direction==Direction.PERFORMANCE_DIRECTED&&(!rationaleReasons.contains(Reason.DIRECTION_SUPPORTED)||supportedExpectedGain01<=0)) throw new IllegalArgumentException("performance direction requires support");
        String expected=canonical(schemaVersion,sourceObservationIdentities,targetIdentity,canonicalContextIdentity,parentStrategyIdentities,sourceCandidateId,evidenceGapIdentity,observedPatternIdentities,transformationClass,direction,expectedInformationValue01,supportedExpectedGain01,rationaleReasons,provenanceIdentity,freshness,targetField,proposedValue);
        // Any field changed without recomputing both canonicalForm and identity fails here.
        if(!expected.equals(canonicalForm)||!("sha256:"+ContractValues.sha256(expected)).equals(identity)) throw new IllegalArgumentException("hypothesis identity mismatch");
    }

    /**
     * The form and hash come from the raw arguments, while the constructor recomputes them from
     * its normalized fields, so the two must agree for the call to succeed.
     */
    public static OptimizationHypothesis create(Collection<String> observations,String target,String context,Collection<String> parents,String candidate,String gap,Collection<String> patterns,TransformationClass kind,Direction direction,double info,double gain,Collection<Reason> reasons,String provenance,FreshnessBinding freshness,String field,String value){String form=canonical(SCHEMA_VERSION,observations,target,context,parents,candidate,gap,patterns,kind,direction,info,gain,reasons,provenance,freshness,field,value);return new OptimizationHypothesis(SCHEMA_VERSION,sorted(observations),target,context,sorted(parents),candidate,gap,sorted(patterns),kind,direction,info,gain,Collections.unmodifiableSortedSet(new TreeSet<>(reasons)),provenance,freshness,field,value,form,"sha256:"+ContractValues.sha256(form));}
    /**
     * Fields are appended in a fixed order, one entry per set element, so reordering these calls
     * changes every identity. Scores use Double.toString, so 0.1+0.2 writes "0.30000000000000004"
     * and hashes differently from 0.3.
     */
    private static String canonical(int schema,Collection<String> observations,String target,String context,Collection<String> parents,String candidate,String gap,Collection<String> patterns,TransformationClass kind,Direction direction,double info,double gain,Collection<Reason> reasons,String provenance,FreshnessBinding fresh,String key,String value){StringBuilder b=new StringBuilder(1024);add(b,"schema",Integer.toString(schema));new TreeSet<>(observations).forEach(v->add(b,"observation",v));add(b,"target",target);add(b,"context",context);new TreeSet<>(parents).forEach(v->add(b,"parent",v));add(b,"candidate",candidate);add(b,"gap",gap);new TreeSet<>(patterns).forEach(v->add(b,"pattern",v));add(b,"class",kind.name());add(b,"direction",direction.name());add(b,"info",Double.toString(info));add(b,"gain",Double.toString(gain));new TreeSet<>(reasons).forEach(v->add(b,"reason",v.name()));add(b,"provenance",provenance);add(b,"coherentGeneration",fresh.coherentGeneration());add(b,"coherentSource",fresh.coherentSource());add(b,"session",fresh.sessionIdentity());add(b,"reload",Long.toString(fresh.reloadEpoch()));add(b,"field",key);add(b,"value",value);return b.toString();}
    private static void add(StringBuilder b,String k,String v){ContractValues.appendCanonical(b,k,v==null?"":v);}
    private static String text(String value){return ContractValues.requireText(value,"identity");}
    /**
     * Null gives an empty set. Size is checked after duplicates collapse, so twenty entries naming
     * sixteen distinct identities pass, while seventeen distinct ones throw.
     */
    private static SortedSet<String> sorted(Collection<String> values){TreeSet<String> out=new TreeSet<>();if(values!=null)values.forEach(v->out.add(text(v)));if(out.size()>16)throw new IllegalArgumentException("too many identities");return Collections.unmodifiableSortedSet(out);}
}
