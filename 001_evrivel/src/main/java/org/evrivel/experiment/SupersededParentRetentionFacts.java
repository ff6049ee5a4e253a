/*
 * Holds the facts about a superseded parent and its trusted child, including a retention
 * classification and a canonical form with its hash identity. capture classifies the inputs into
 * retention entries, builds the canonical string from every value plus the classification
 * identity, hashes it and passes both to the canonical constructor. The constructor rebuilds the
 * same string from its arguments and rejects any mismatch, so any instance it accepts has
 * canonicalForm and identity consistent with its fields. The provenance object enters the
 * canonical string as a pipe-joined summary, or "missing" when null.
 */
package org.evrivel.experiment;

import java.util.ArrayList;

public record SupersededParentRetentionFacts(CandidateId parent,CandidateId child,
    CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
    CandidateLifecycleSnapshot.CandidateDisposition childDisposition,TrustedAuthorityScope childScope,
    String supersessionEventIdentity,AutonomousCorrectiveSupersessionEventProvenance supersessionProvenance,
    String lineageIdentity,String quarantineProvenance,String parentEvidenceSetIdentity,
    String childEvidenceSetIdentity,String parentStrategyIdentity,String parentFingerprint,
    String childStrategyIdentity,String childFingerprint,boolean registryHealthy,
    boolean exactParentChild,boolean provenanceComplete,boolean materializationReconstructible,
    boolean derivedSnapshotPresent,boolean auxiliaryDuplicatePresent,boolean unknownOwnershipPresent,
    RetentionClassification classification,String canonicalForm,String identity){
    /**
     * Explicit canonical constructor: validation runs before the fields are assigned, so an
     * inconsistent instance is never created.
     */
    public SupersededParentRetentionFacts(CandidateId parent,CandidateId child,
        CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
        CandidateLifecycleSnapshot.CandidateDisposition childDisposition,TrustedAuthorityScope childScope,
        String supersessionEventIdentity,AutonomousCorrectiveSupersessionEventProvenance supersessionProvenance,
        String lineageIdentity,String quarantineProvenance,String parentEvidenceSetIdentity,
        String childEvidenceSetIdentity,String parentStrategyIdentity,String parentFingerprint,
        String childStrategyIdentity,String childFingerprint,boolean registryHealthy,
        boolean exactParentChild,boolean provenanceComplete,boolean materializationReconstructible,
        boolean derivedSnapshotPresent,boolean auxiliaryDuplicatePresent,boolean unknownOwnershipPresent,
        RetentionClassification classification,String canonicalForm,String identity){
        // Only these six are required. Other strings may be null, and String.valueOf turns them
        // into "null" in the canonical form.
        if(parent==null||child==null||parentDisposition==null||childDisposition==null
            ||childScope==null||classification==null)throw new IllegalArgumentException(
                "complete retention facts required");
        // The argument order here must match the array in capture position by position. If either
        // is reordered alone, capture's own output fails this check and throws.
        String c=canonical(parent,child,parentDisposition,childDisposition,childScope.identity(),
            supersessionEventIdentity,provenance(supersessionProvenance),lineageIdentity,
            quarantineProvenance,parentEvidenceSetIdentity,childEvidenceSetIdentity,
            parentStrategyIdentity,parentFingerprint,childStrategyIdentity,childFingerprint,
            registryHealthy,exactParentChild,provenanceComplete,materializationReconstructible,
            derivedSnapshotPresent,auxiliaryDuplicatePresent,unknownOwnershipPresent,classification.identity());
        // identity must be exactly "sha256:" plus the hash of the canonical form. canonicalForm
        // must equal the rebuilt string, not merely hash the same.
        if(!c.equals(canonicalForm)||!("sha256:"+ContractValues.sha256(c)).equals(identity))
            throw new IllegalArgumentException("retention facts identity mismatch");
        this.parent=parent;this.child=child;this.parentDisposition=parentDisposition;
        this.childDisposition=childDisposition;this.childScope=childScope;
        this.supersessionEventIdentity=supersessionEventIdentity;
        this.supersessionProvenance=supersessionProvenance;this.lineageIdentity=lineageIdentity;
        this.quarantineProvenance=quarantineProvenance;
        this.parentEvidenceSetIdentity=parentEvidenceSetIdentity;
        this.childEvidenceSetIdentity=childEvidenceSetIdentity;
        this.parentStrategyIdentity=parentStrategyIdentity;this.parentFingerprint=parentFingerprint;
        this.childStrategyIdentity=childStrategyIdentity;this.childFingerprint=childFingerprint;
        this.registryHealthy=registryHealthy;this.exactParentChild=exactParentChild;
        this.provenanceComplete=provenanceComplete;
        this.materializationReconstructible=materializationReconstructible;
        this.derivedSnapshotPresent=derivedSnapshotPresent;
        this.auxiliaryDuplicatePresent=auxiliaryDuplicatePresent;
        this.unknownOwnershipPresent=unknownOwnershipPresent;this.classification=classification;
        this.canonicalForm=canonicalForm;this.identity=identity;
    }
    public static SupersededParentRetentionFacts capture(CandidateId parent,CandidateId child,
        CandidateLifecycleSnapshot.CandidateDisposition parentDisposition,
        CandidateLifecycleSnapshot.CandidateDisposition childDisposition,TrustedAuthorityScope scope,
        String event,AutonomousCorrectiveSupersessionEventProvenance p,String lineage,
        String quarantine,String parentEvidence,String childEvidence,String parentStrategy,
        String parentFingerprint,String childStrategy,String childFingerprint,boolean registryHealthy,
        boolean exactParentChild,boolean provenanceComplete,boolean reconstructible,boolean derived,
        boolean auxiliary,boolean unknown){
        // Six entries are always added: the parent, the event, the lineage, the quarantine and the
        // parent evidence, and the child joined with its scope identity. Child evidence gets no
        // entry. For example, derived and auxiliary true with unknown false gives eight entries.
        ArrayList<RetentionClassification.Entry> entries=new ArrayList<>();
        entries.add(new RetentionClassification.Entry(parent.value(),
            RetentionClassification.Class.AUTHORITATIVE_PERMANENT));
        entries.add(new RetentionClassification.Entry(event,
            RetentionClassification.Class.AUTHORITATIVE_PERMANENT));
        entries.add(new RetentionClassification.Entry(lineage,
            RetentionClassification.Class.LINEAGE_PERMANENT));
        entries.add(new RetentionClassification.Entry(quarantine,
            RetentionClassification.Class.CAUSAL_HISTORY_PERMANENT));
        entries.add(new RetentionClassification.Entry(parentEvidence,
            RetentionClassification.Class.CAUSAL_HISTORY_PERMANENT));
        entries.add(new RetentionClassification.Entry(child.value()+"|"+scope.identity(),
            RetentionClassification.Class.AUTHORITATIVE_PERMANENT));
        // Optional entries use fixed prefixes on the parent value or the event, so their keys
        // differ from the plain permanent entries.
        if(derived)entries.add(new RetentionClassification.Entry("derived-snapshot:"+parent.value(),
            RetentionClassification.Class.RECONSTRUCTIBLE_DERIVED));
        if(auxiliary)entries.add(new RetentionClassification.Entry("auxiliary-duplicate:"+event,
            RetentionClassification.Class.AUXILIARY_REVIEWABLE));
        if(unknown)entries.add(new RetentionClassification.Entry("unknown-owner:"+parent.value(),
            RetentionClassification.Class.UNKNOWN_RETAIN));
        RetentionClassification rc=RetentionClassification.create(entries);
        // The array holds 23 values, labelled v0 to v22 in the canonical string. The scope and the
        // classification enter by identity, and the provenance enters through its summary.
        Object[] v={parent,child,parentDisposition,childDisposition,scope.identity(),event,
            provenance(p),lineage,quarantine,parentEvidence,childEvidence,parentStrategy,
            parentFingerprint,childStrategy,childFingerprint,registryHealthy,exactParentChild,
            provenanceComplete,reconstructible,derived,auxiliary,unknown,rc.identity()};
        String c=canonical(v);return new SupersededParentRetentionFacts(parent,child,
            parentDisposition,childDisposition,scope,event,p,lineage,quarantine,parentEvidence,
            childEvidence,parentStrategy,parentFingerprint,childStrategy,childFingerprint,
            registryHealthy,exactParentChild,provenanceComplete,reconstructible,derived,auxiliary,
            unknown,rc,c,"sha256:"+ContractValues.sha256(c));
    }
    /**
     * The nine provenance fields are joined with "|" in a fixed order, so a change to any one
     * changes the facts identity.
     */
    private static String provenance(AutonomousCorrectiveSupersessionEventProvenance p){
        return p==null?"missing":p.supersessionRequestIdentity()+"|"+p.reviewIdentity()+"|"+
            p.lineageIdentity()+"|"+p.quarantineProvenance()+"|"+p.trustProvenance()+"|"+
            p.parentEvidenceSetIdentity()+"|"+p.childEvidenceSetIdentity()+"|"+
            p.coverageIdentity()+"|"+p.trustedScopeIdentity();
    }
    /**
     * A version tag prefixes the string, and each value is appended under a positional label, so
     * the same values in another order give a different form.
     */
    private static String canonical(Object... v){
        StringBuilder b=new StringBuilder("superseded-parent-retention-facts-v1|");
        for(int i=0;i<v.length;i++)ContractValues.appendCanonical(b,"v"+i,String.valueOf(v[i]));
        return b.toString();
    }
}
