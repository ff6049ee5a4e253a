/*
 * Records one candidate disposition decision whose decisionId is "sha256:" plus a hash of a fixed,
 * canonical key/value rendering of the other fields. create takes the candidate, previous
 * disposition and identities from a ModernDecisionEvidence, builds the context and hazard
 * summaries, computes the identity, and then calls the canonical constructor. That constructor
 * validates and normalises every field and recomputes the identity, so a decision whose stored
 * fields do not reproduce its decisionId cannot be built.
 */
package org.evrivel.experiment;

import org.evrivel.experiment.CandidateLifecycleSnapshot.CandidateDisposition;

/** Candidate lifecycle decision bound to its evidence by a canonical identity. */
public record ModernCandidateDecision(
        int decisionVersion,
        String decisionId,
        CandidateId candidateId,
        CandidateDisposition previousDisposition,
        CandidateDisposition requestedDisposition,
        Reason reason,
        String evidenceIdentity,
        long coherentGenerationId,
        String coherentSourceIdentity,
        String candidateKnowledgeIdentity,
        String candidateLifecycleIdentity,
        String optimizationValueIdentity,
        String contextApplicabilitySummary,
        String hazardSummary,
        Actor actor,
        long timestampEpochMs,
        CandidateId supersedingCandidateId) {
    /**
     * The constructor accepts only this version, and the version is also part of the hashed text.
     */
    public static final int DECISION_VERSION = 1;

    public enum Actor { MANUAL_REVIEW, ADMINISTRATIVE, TEST }
    public enum Reason {MANUAL_EXPERIMENTAL_REVIEW,POSITIVE_CAUSAL_EVIDENCE,NEGATIVE_CAUSAL_EVIDENCE,
        SEMANTIC_HAZARD,SAFETY_HAZARD,ROLLBACK_HAZARD,VERIFIED_FALSE_POSITIVE,MANUAL_SAFETY_REVIEW,REPLACED_BY_SUCCESSOR }

    /**
     * Fields are checked and normalised before the identity is recomputed, so the hash always
     * covers validated values: an identity field must be "sha256:" plus 64 lowercase hex digits,
     * and the summaries must be non-blank.
     */
    public ModernCandidateDecision {
        if (decisionVersion != DECISION_VERSION||candidateId==null||previousDisposition==null||
                requestedDisposition==null||reason==null||actor==null||coherentGenerationId<0||timestampEpochMs<0)
            throw new IllegalArgumentException("complete modern decision is required");
        evidenceIdentity=hash(evidenceIdentity,"evidenceIdentity");
        coherentSourceIdentity=hash(coherentSourceIdentity,"coherentSourceIdentity");
        candidateKnowledgeIdentity=hash(candidateKnowledgeIdentity,"candidateKnowledgeIdentity");
        candidateLifecycleIdentity=hash(candidateLifecycleIdentity,"candidateLifecycleIdentity");
        // The optimization value identity may be absent: null or empty becomes "", and any other
        // value must still be in sha256 form.
        optimizationValueIdentity=optionalHash(optimizationValueIdentity,"optimizationValueIdentity");
        contextApplicabilitySummary=ContractValues.requireText(contextApplicabilitySummary,"contextApplicabilitySummary");
        hazardSummary=ContractValues.requireText(hazardSummary,"hazardSummary");
        // A successor is required exactly when the requested disposition is SUPERSEDED; for
        // example, requesting TRUSTED with a successor is rejected, and so is requesting
        // SUPERSEDED without one.
        boolean supersede=requestedDisposition==CandidateDisposition.SUPERSEDED;
        if(supersede!=(supersedingCandidateId!=null))
            throw new IllegalArgumentException("superseding candidate is required only for SUPERSEDED");
        if(supersede&&candidateId.equals(supersedingCandidateId))
            throw new IllegalArgumentException("candidate cannot supersede itself");
        String expected=identityOf(decisionVersion,candidateId,previousDisposition,requestedDisposition,reason,
                evidenceIdentity,coherentGenerationId,coherentSourceIdentity,candidateKnowledgeIdentity,
                candidateLifecycleIdentity,optimizationValueIdentity,contextApplicabilitySummary,hazardSummary,
                actor,timestampEpochMs,supersedingCandidateId);
        // This comparison is what binds decisionId to the contents: changing any hashed field,
        // such as the reason or the timestamp, changes the expected identity and makes
        // construction fail.
        if(!expected.equals(decisionId))
            throw new IllegalArgumentException("decision identity does not match canonical decision");
    }

    public static ModernCandidateDecision create(ModernDecisionEvidence evidence, CandidateDisposition requested,
            Reason reason, Actor actor, long timestampEpochMs, CandidateId successor) {
        if(evidence==null) throw new IllegalArgumentException("evidence required");
        // The context is the applicability name followed by ";gaps=" and the gaps joined by
        // commas, e.g. gaps a and b give "...;gaps=a,b". The hazards are four booleans written as
        // "semanticFailure=false;safetyUnsafe=true;rollbackFailure=false;heterogeneous=false".
        String context=evidence.applicability().name()+";gaps="+String.join(",",evidence.informationGaps());
        String hazards="semanticFailure="+evidence.semanticFailure()+";safetyUnsafe="+evidence.safetyUnsafe()
                +";rollbackFailure="+evidence.rollbackFailure()+";heterogeneous="+evidence.heterogeneous();
        // The previous disposition is the evidence's current disposition, so a decision always
        // records the state it was made from.
        String id=identityOf(DECISION_VERSION,evidence.candidateId(),evidence.currentDisposition(),requested,reason,
                evidence.evidenceIdentity(),evidence.coherentGenerationId(),evidence.coherentSourceIdentity(),
                evidence.candidateKnowledgeIdentity(),evidence.candidateLifecycleIdentity(),
                evidence.optimizationValueIdentity(),context,hazards,actor,timestampEpochMs,successor);
        return new ModernCandidateDecision(DECISION_VERSION,id,evidence.candidateId(),
                evidence.currentDisposition(),requested,reason,evidence.evidenceIdentity(),
                evidence.coherentGenerationId(),evidence.coherentSourceIdentity(),
                evidence.candidateKnowledgeIdentity(),evidence.candidateLifecycleIdentity(),
                evidence.optimizationValueIdentity(),context,hazards,actor,timestampEpochMs,successor);
    }

    /**
     * Keys are written in a fixed order, null enums and candidate ids become "", and numbers
     * become decimal text; renaming or reordering any key changes every identity, so stored
     * decisions would no longer pass the constructor's check.
     */
    private static String identityOf(int version,CandidateId candidate,CandidateDisposition previous,
            CandidateDisposition requested,Reason reason,String evidence,long generation,String coherent,
            String knowledge,String lifecycle,String value,String context,String hazards,Actor actor,
            long timestamp,CandidateId successor){
        StringBuilder out=new StringBuilder();
        add(out,"version",version); add(out,"candidate",candidate==null?"":candidate.value());
        add(out,"previous",previous==null?"":previous.name()); add(out,"requested",requested==null?"":requested.name());
        add(out,"reason",reason==null?"":reason.name()); add(out,"evidence",evidence);
        add(out,"generation",generation); add(out,"coherent",coherent); add(out,"knowledge",knowledge);
        add(out,"lifecycle",lifecycle); add(out,"optimizationValue",value); add(out,"context",context);
        add(out,"hazards",hazards); add(out,"actor",actor==null?"":actor.name()); add(out,"timestamp",timestamp);
        add(out,"successor",successor==null?"":successor.value()); return "sha256:"+ContractValues.sha256(out.toString());
    }
    /**
     * Every value goes through String.valueOf before canonical appending, so ints and longs share
     * the same text path as strings.
     */
    private static void add(StringBuilder out,String key,Object value){ ContractValues.appendCanonical(out,key,String.valueOf(value)); }
    /**
     * Requires non-blank text in the form "sha256:" plus exactly 64 lowercase hex digits;
     * uppercase hex or a missing prefix is rejected.
     */
    private static String hash(String value,String field){ value=ContractValues.requireText(value,field);
        if(!value.matches("sha256:[0-9a-f]{64}")) throw new IllegalArgumentException(field+" must be sha256"); return value; }
    private static String optionalHash(String value,String field){ return value==null||value.isEmpty()?"":hash(value,field); }
}
