/*
 * Keeps an append-only, hash-chained log of self-healing provenance records, one per parent
 * candidate, and exposes the validated contents as a snapshot. Each provenance record carries
 * presence flags that must agree with their payloads, plus a canonical form and sha256 identity
 * that the constructor recomputes and enforces. The store loads the whole file at construction,
 * appends one JSON envelope per line, then reloads the file to confirm the write. Any load or
 * write failure switches it to DEGRADED, after which appends are refused.
 */
package org.evrivel.experiment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reads and appends are synchronized on the instance, so one store serializes its own writes; each
 * append replaces the snapshot field as a whole.
 */
public final class SelfHealingDurableProvenanceStore {
    /**
     * Written into every envelope and required to match on load; a line carrying any other value
     * degrades the store.
     */
    public static final int SCHEMA_VERSION = 1;
    public enum Presence { KNOWN, UNKNOWN }
    /**
     * KNOWN_NONE separates an owner known to be absent from one never recorded; both require an
     * empty owner string.
     */
    public enum OwnerPresence { KNOWN_VALUE, KNOWN_NONE, UNKNOWN }
    /**
     * ABSENT means no file yet, and appends are still allowed and create it; DEGRADED blocks
     * appends for the rest of this instance's life.
     */
    public enum Health { READY, ABSENT, DEGRADED }
    /**
     * CONFLICT means the parent already has a record with a different identity, and nothing is
     * written.
     */
    public enum AppendStatus { COMMITTED, ALREADY_COMMITTED, CONFLICT, DEGRADED }

    /**
     * Fields fall into groups of assessment and evolution payloads, binding identities, and
     * recovery details (environment, owner, failed repairs, diagnoses), each guarded by its own
     * presence flag. canonicalForm and identity are not free inputs: the constructor recomputes
     * them and throws if either differs.
     */
    public record Provenance(String parentCandidateId,
                             Presence assessmentPresence,
                             GeneratedEvolutionRegistrationBoundary.PromotionAssessment assessment,
                             Presence evolutionPresence,
                             StrategyMutationConstraints mutationConstraints,
                             SortedSet<String> compositionParentSpecIdentities,
                             SortedSet<String> compositionEvidenceIdentities,
                             SortedSet<String> existingSemanticFingerprints,
                             SortedSet<String> existingCandidateIds,
                             SortedSet<String> ancestorCandidateIds,
                             SortedSet<String> ancestorSpecIdentities,
                             Presence bindingPresence,
                             String intentIdentity,
                             String quarantineIdentity,
                             String contextIdentity,
                             String runtimeSide,
                             String sourceIdentity,
                             SortedSet<String> primaryCausalEvidenceIdentities,
                             Presence environmentalPresence,
                             String environmentalDelta,
                             OwnerPresence specialistOwnerPresence,
                             String specialistOwner,
                             Presence failedRepairPresence,
                             SortedSet<String> failedRepairFingerprints,
                             Presence previousDiagnosisPresence,
                             SortedSet<String> previousDiagnosisIdentities,
                             String canonicalForm,
                             String identity) {
        // A missing binding presence marks a legacy record; a missing environmental presence marks a v2 record.
        public Provenance { parentCandidateId=ContractValues.requireText(parentCandidateId,"parent candidate"); Objects.requireNonNull(assessmentPresence); Objects.requireNonNull(evolutionPresence);
            // Each presence flag must match its payload: KNOWN requires a non-null object, and
            // UNKNOWN requires null.
            if((assessmentPresence==Presence.KNOWN)!=(assessment!=null) || (evolutionPresence==Presence.KNOWN)!=(mutationConstraints!=null)) throw new IllegalArgumentException("presence/payload mismatch");
            // Rebuilds every set as an unmodifiable sorted copy, so the canonical text does not
            // depend on the ordering of the caller's collection.
            compositionParentSpecIdentities=immutable(compositionParentSpecIdentities); compositionEvidenceIdentities=immutable(compositionEvidenceIdentities); existingSemanticFingerprints=immutable(existingSemanticFingerprints); existingCandidateIds=immutable(existingCandidateIds); ancestorCandidateIds=immutable(ancestorCandidateIds); ancestorSpecIdentities=immutable(ancestorSpecIdentities);
            boolean legacy=bindingPresence==null;
            // Null strings become empty, so the canonical text renders them the same as an
            // explicit empty value.
            primaryCausalEvidenceIdentities=immutable(primaryCausalEvidenceIdentities); intentIdentity=intentIdentity==null?"":intentIdentity; quarantineIdentity=quarantineIdentity==null?"":quarantineIdentity; contextIdentity=contextIdentity==null?"":contextIdentity; runtimeSide=runtimeSide==null?"":runtimeSide; sourceIdentity=sourceIdentity==null?"":sourceIdentity;
            boolean historicalV2 = !legacy && environmentalPresence==null;
            environmentalDelta=environmentalDelta==null?"":environmentalDelta; specialistOwner=specialistOwner==null?"":specialistOwner; failedRepairFingerprints=immutable(failedRepairFingerprints); previousDiagnosisIdentities=immutable(previousDiagnosisIdentities);
            // An unknown evolution must have all six evolution sets empty, so its canonical form
            // cannot imply data that was never known.
            if(evolutionPresence==Presence.UNKNOWN && (!compositionParentSpecIdentities.isEmpty() || !compositionEvidenceIdentities.isEmpty() || !existingSemanticFingerprints.isEmpty() || !existingCandidateIds.isEmpty() || !ancestorCandidateIds.isEmpty() || !ancestorSpecIdentities.isEmpty())) throw new IllegalArgumentException("unknown cannot carry defaults");
            // Canonical text over the first eleven values only, the shape legacy records were
            // hashed with.
            String legacyCanonical=canonical(parentCandidateId,assessmentPresence,assessment,evolutionPresence,mutationConstraints,compositionParentSpecIdentities,compositionEvidenceIdentities,existingSemanticFingerprints,existingCandidateIds,ancestorCandidateIds,ancestorSpecIdentities);
            // Legacy records must match the eleven-value hash exactly. Only then is
            // bindingPresence filled in as UNKNOWN, so the record reports an explicit flag while
            // keeping its stored identity.
            if(legacy){ if(!legacyCanonical.equals(canonicalForm) || !("sha256:"+ContractValues.sha256(legacyCanonical)).equals(identity)) throw new IllegalArgumentException("legacy self-healing provenance mismatch"); bindingPresence=Presence.UNKNOWN; }
            else { if(bindingPresence==Presence.UNKNOWN && (!intentIdentity.isEmpty()||!quarantineIdentity.isEmpty()||!contextIdentity.isEmpty()||!runtimeSide.isEmpty()||!sourceIdentity.isEmpty()||!primaryCausalEvidenceIdentities.isEmpty())) throw new IllegalArgumentException("unknown binding cannot carry defaults"); }
            // Eighteen-value canonical text, computed after the legacy upgrade; the expected value
            // below uses it only for historical v2 records.
            String v2Canonical=canonical(parentCandidateId,assessmentPresence,assessment,evolutionPresence,mutationConstraints,compositionParentSpecIdentities,compositionEvidenceIdentities,existingSemanticFingerprints,existingCandidateIds,ancestorCandidateIds,ancestorSpecIdentities,bindingPresence,intentIdentity,quarantineIdentity,contextIdentity,runtimeSide,sourceIdentity,primaryCausalEvidenceIdentities);
            // Historical v2 records get explicit UNKNOWN recovery flags, but their identity is
            // still checked against the eighteen-value hash.
            if(historicalV2){ environmentalPresence=Presence.UNKNOWN; specialistOwnerPresence=OwnerPresence.UNKNOWN; failedRepairPresence=Presence.UNKNOWN; previousDiagnosisPresence=Presence.UNKNOWN; }
            else if(!legacy){ Objects.requireNonNull(environmentalPresence); Objects.requireNonNull(specialistOwnerPresence); Objects.requireNonNull(failedRepairPresence); Objects.requireNonNull(previousDiagnosisPresence);
             // Environment is KNOWN exactly when the delta is non-empty, so KNOWN with an empty
             // delta and UNKNOWN with a delta both throw.
             if((environmentalPresence==Presence.KNOWN)==environmentalDelta.isEmpty()) throw new IllegalArgumentException("environment presence mismatch");
             // Only KNOWN_VALUE may carry an owner string, and it must carry one; KNOWN_NONE and
             // UNKNOWN both need it empty.
             if((specialistOwnerPresence==OwnerPresence.KNOWN_VALUE&&specialistOwner.isEmpty())||(specialistOwnerPresence!=OwnerPresence.KNOWN_VALUE&&!specialistOwner.isEmpty())) throw new IllegalArgumentException("owner presence mismatch");
             // A KNOWN recovery list may still be empty, meaning none were recorded; only UNKNOWN
             // forces it to be empty.
             if((failedRepairPresence==Presence.UNKNOWN&&!failedRepairFingerprints.isEmpty())||(previousDiagnosisPresence==Presence.UNKNOWN&&!previousDiagnosisIdentities.isEmpty())) throw new IllegalArgumentException("unknown recovery provenance cannot carry defaults");
            }
            // Chooses the hash shape by record generation: eleven values for legacy, eighteen for
            // historical v2, otherwise all twenty-six. For example, a record built by unknown("p")
            // has every flag non-null, so it uses the twenty-six-value form.
            String expected = legacy ? legacyCanonical : historicalV2 ? v2Canonical : canonical(parentCandidateId,assessmentPresence,assessment,evolutionPresence,mutationConstraints,compositionParentSpecIdentities,compositionEvidenceIdentities,existingSemanticFingerprints,existingCandidateIds,ancestorCandidateIds,ancestorSpecIdentities,bindingPresence,intentIdentity,quarantineIdentity,contextIdentity,runtimeSide,sourceIdentity,primaryCausalEvidenceIdentities,environmentalPresence,environmentalDelta,specialistOwnerPresence,specialistOwner,failedRepairPresence,failedRepairFingerprints,previousDiagnosisPresence,previousDiagnosisIdentities);
            // The identity is the literal prefix sha256: followed by the digest of the chosen
            // canonical text.
            if(!expected.equals(canonicalForm)||!("sha256:"+ContractValues.sha256(expected)).equals(identity)) throw new IllegalArgumentException("self-healing provenance mismatch"); }
        // Known assessment and evolution, with every binding and recovery group UNKNOWN and empty;
        // it is still hashed in the twenty-six-value form because the recovery flags are set.
        public static Provenance known(String parent, GeneratedEvolutionRegistrationBoundary.PromotionAssessment assessment, StrategyMutationConstraints constraints, Collection<String> parents, Collection<String> compositionEvidence, Collection<String> fingerprints, Collection<String> candidates, Collection<String> ancestorCandidates, Collection<String> ancestorSpecs) { return create(parent,Presence.KNOWN,assessment,Presence.KNOWN,constraints,parents,compositionEvidence,fingerprints,candidates,ancestorCandidates,ancestorSpecs,Presence.UNKNOWN,"","","","","",List.of(),Presence.UNKNOWN,"",OwnerPresence.UNKNOWN,"",Presence.UNKNOWN,List.of(),Presence.UNKNOWN,List.of()); }
        // Adds a KNOWN binding whose five identity strings must each pass requireText; recovery
        // stays UNKNOWN.
        public static Provenance knownBound(String parent, GeneratedEvolutionRegistrationBoundary.PromotionAssessment assessment, StrategyMutationConstraints constraints, Collection<String> parents, Collection<String> compositionEvidence, Collection<String> fingerprints, Collection<String> candidates, Collection<String> ancestorCandidates, Collection<String> ancestorSpecs, String intent, String quarantine, String context, String side, String source, Collection<String> primaryEvidence) { return create(parent,Presence.KNOWN,assessment,Presence.KNOWN,constraints,parents,compositionEvidence,fingerprints,candidates,ancestorCandidates,ancestorSpecs,Presence.KNOWN,ContractValues.requireText(intent,"intent"),ContractValues.requireText(quarantine,"quarantine"),ContractValues.requireText(context,"context"),ContractValues.requireText(side,"side"),ContractValues.requireText(source,"source"),primaryEvidence,Presence.UNKNOWN,"",OwnerPresence.UNKNOWN,"",Presence.UNKNOWN,List.of(),Presence.UNKNOWN,List.of()); }
        // Marks every recovery group KNOWN, and the environmental delta must be text. A null owner
        // becomes empty so KNOWN_NONE and UNKNOWN accept null, and null repair or diagnosis lists
        // become empty known sets.
        public static Provenance knownBoundRecovery(String parent, GeneratedEvolutionRegistrationBoundary.PromotionAssessment assessment, StrategyMutationConstraints constraints, Collection<String> parents, Collection<String> compositionEvidence, Collection<String> fingerprints, Collection<String> candidates, Collection<String> ancestorCandidates, Collection<String> ancestorSpecs, String intent, String quarantine, String context, String side, String source, Collection<String> primaryEvidence, String environmentalDelta, OwnerPresence ownerPresence, String owner, Collection<String> failedRepairs, Collection<String> previousDiagnoses) { return create(parent,Presence.KNOWN,assessment,Presence.KNOWN,constraints,parents,compositionEvidence,fingerprints,candidates,ancestorCandidates,ancestorSpecs,Presence.KNOWN,intent,quarantine,context,side,source,primaryEvidence,Presence.KNOWN,ContractValues.requireText(environmentalDelta,"environmental delta"),ownerPresence,owner==null?"":owner,Presence.KNOWN,failedRepairs,Presence.KNOWN,previousDiagnoses); }
        // Nothing known: both payloads are null and every set is empty, which satisfies the
        // constructor's UNKNOWN checks.
        public static Provenance unknown(String parent) { return create(parent,Presence.UNKNOWN,null,Presence.UNKNOWN,null,List.of(),List.of(),List.of(),List.of(),List.of(),List.of(),Presence.UNKNOWN,"","","","","",List.of(),Presence.UNKNOWN,"",OwnerPresence.UNKNOWN,"",Presence.UNKNOWN,List.of(),Presence.UNKNOWN,List.of()); }
        // Fills the eight recovery arguments with UNKNOWN and empty values, then delegates to the
        // full overload.
        private static Provenance create(String parent, Presence ap, GeneratedEvolutionRegistrationBoundary.PromotionAssessment a, Presence ep, StrategyMutationConstraints m, Collection<String> p, Collection<String> e, Collection<String> f, Collection<String> c, Collection<String> ac, Collection<String> as, Presence bp, String intent, String quarantine, String context, String side, String source, Collection<String> primary) { return create(parent,ap,a,ep,m,p,e,f,c,ac,as,bp,intent,quarantine,context,side,source,primary,Presence.UNKNOWN,"",OwnerPresence.UNKNOWN,"",Presence.UNKNOWN,List.of(),Presence.UNKNOWN,List.of()); }
        // Normalizes the sets before hashing, so the canonical text computed here equals what the
        // constructor recomputes from the same sets.
        private static Provenance create(String parent, Presence ap, GeneratedEvolutionRegistrationBoundary.PromotionAssessment a, Presence ep, StrategyMutationConstraints m, Collection<String> p, Collection<String> e, Collection<String> f, Collection<String> c, Collection<String> ac, Collection<String> as, Presence bp, String intent, String quarantine, String context, String side, String source, Collection<String> primary, Presence environmentalPresence, String environmentalDelta, OwnerPresence ownerPresence, String owner, Presence failedPresence, Collection<String> failed, Presence diagnosisPresence, Collection<String> diagnoses) { SortedSet<String> ps=immutable(p),es=immutable(e),fs=immutable(f),cs=immutable(c),acs=immutable(ac),ass=immutable(as),primarySet=immutable(primary), failedSet=immutable(failed), diagnosisSet=immutable(diagnoses); String canonical=canonical(parent,ap,a,ep,m,ps,es,fs,cs,acs,ass,bp,intent,quarantine,context,side,source,primarySet,environmentalPresence,environmentalDelta,ownerPresence,owner,failedPresence,failedSet,diagnosisPresence,diagnosisSet); return new Provenance(parent,ap,a,ep,m,ps,es,fs,cs,acs,ass,bp,intent,quarantine,context,side,source,primarySet,environmentalPresence,environmentalDelta,ownerPresence,owner,failedPresence,failedSet,diagnosisPresence,diagnosisSet,canonical,"sha256:"+ContractValues.sha256(canonical)); }
        // Null yields an empty set, each element must pass ContractValues.requireText, and
        // duplicates collapse. For example, ["b","a","b"] becomes [a, b].
        private static SortedSet<String> immutable(Collection<String> values) { TreeSet<String> out=new TreeSet<>(); if(values!=null) for(String v:values) out.add(ContractValues.requireText(v,"provenance identity")); return Collections.unmodifiableSortedSet(out); }
        // Each value is labelled by its position (v0, v1, ...) and rendered with String.valueOf,
        // so a null payload appears as "null" and reordering arguments changes the hash.
        private static String canonical(Object... values) { StringBuilder out=new StringBuilder("self-healing-durable-provenance-v1|"); for(int i=0;i<values.length;i++) ContractValues.appendCanonical(out,"v"+i,String.valueOf(values[i])); return out.toString(); }
    }

    /**
     * entries is keyed by parentCandidateId; chainHead is the recordHash of the last line, or
     * empty when there are no records.
     */
    public record Snapshot(Health health, SortedMap<String, Provenance> entries, String chainHead, String detail) {}
    /**
     * One JSON line of the file: the provenance JSON is Base64-encoded to sit in a single field,
     * and recordHash chains to previousHash.
     */
    private record Envelope(int schemaVersion, long sequence, String previousHash, String payloadBase64, String recordHash) {}

    /**
     * HTML escaping is disabled, so characters such as < and = are written as-is in the JSON.
     */
    private final Path path; private final Gson gson=new GsonBuilder().disableHtmlEscaping().create(); private Snapshot snapshot;
    /**
     * Resolving to an absolute path before the first load fixes where later appends write, even if
     * the working directory changes afterwards.
     */
    public SelfHealingDurableProvenanceStore(Path path) { if(path==null||path.getFileName()==null) throw new IllegalArgumentException("provenance file required"); this.path=path.toAbsolutePath().normalize(); snapshot=load(); }
    public synchronized Snapshot snapshot() { return snapshot; }
    /**
     * Returns early without touching the file when the parent is already present. The sequence is
     * the entry count plus one, which holds because load accepts exactly one entry per line. For
     * example, with two records and head H, the new line gets sequence 3, previousHash H and the
     * hash of "3|H|payload". COMMITTED is returned only if the reloaded file validates READY; a
     * write error installs an empty DEGRADED snapshot.
     */
    public synchronized AppendStatus append(Provenance value) { if(value==null||snapshot.health()==Health.DEGRADED) return AppendStatus.DEGRADED; Provenance old=snapshot.entries().get(value.parentCandidateId()); if(old!=null) return old.identity().equals(value.identity())?AppendStatus.ALREADY_COMMITTED:AppendStatus.CONFLICT; try { Files.createDirectories(path.getParent()); long seq=snapshot.entries().size()+1L; String payload=Base64.getEncoder().encodeToString(gson.toJson(value).getBytes(StandardCharsets.UTF_8)); String hash=hash(seq,snapshot.chainHead(),payload); Envelope env=new Envelope(SCHEMA_VERSION,seq,snapshot.chainHead(),payload,hash); Files.writeString(path,gson.toJson(env)+"\n",StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.APPEND); snapshot=load(); return snapshot.health()==Health.READY?AppendStatus.COMMITTED:AppendStatus.DEGRADED; } catch(Exception failure) { snapshot=new Snapshot(Health.DEGRADED,new TreeMap<>(),"",failure.getMessage()); return AppendStatus.DEGRADED; } }
    // Each line must continue the hash chain from the previous record; any break degrades the whole store.
    private Snapshot load() { TreeMap<String,Provenance> out=new TreeMap<>(); if(!Files.exists(path)) return snap(Health.ABSENT,out,"","store absent"); String previous=""; long seq=1; try(var r=Files.newBufferedReader(path,StandardCharsets.UTF_8)){ String line; while((line=r.readLine())!=null){ if(line.isBlank()) throw new IllegalArgumentException("blank record"); Envelope e=gson.fromJson(line,Envelope.class); if(e==null||e.schemaVersion()!=SCHEMA_VERSION||e.sequence()!=seq||!Objects.equals(previous,e.previousHash())||!hash(seq,previous,e.payloadBase64()).equals(e.recordHash())) throw new IllegalArgumentException("invalid chain"); Provenance p=gson.fromJson(new String(Base64.getDecoder().decode(e.payloadBase64()),StandardCharsets.UTF_8),Provenance.class); if(out.putIfAbsent(p.parentCandidateId(),p)!=null) throw new IllegalArgumentException("duplicate parent"); previous=e.recordHash(); seq++; } return snap(Health.READY,out,previous,"validated"); } catch(Exception x){return snap(Health.DEGRADED,new TreeMap<>(),"",x.getMessage());} }
    /**
     * Wraps the entries read-only and maps a null exception message to an empty detail.
     */
    private Snapshot snap(Health h,TreeMap<String,Provenance> e,String head,String d){return new Snapshot(h,Collections.unmodifiableSortedMap(e),head,d==null?"":d);}
    /**
     * Binds sequence, previous hash and payload together, so changing any of them alters this
     * hash, and changing a recordHash breaks the next line's link.
     */
    private static String hash(long seq,String previous,String payload){return "sha256:"+ContractValues.sha256(seq+"|"+previous+"|"+payload);}
}
