/*
 * Defines the lease record that independent peers publish to claim an optimization target, plus
 * factories that derive its two identities. create() normalizes scope and resource sets, hashes
 * the identifying fields into claimIdentity, and hashes claim plus evidence into
 * provenanceIdentity. The Intent constructor recomputes both hashes and rejects any mismatch, so a
 * record decoded from elsewhere must be internally consistent. live() and renew() work on the
 * lease window without changing either identity.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** Versioned, presentation-free coordination contract exchanged by independent peers. */
public final class OptimizationCoordinationProtocol{public static final int SCHEMA_VERSION=1;public static final String PROTOCOL_ID="adaptive-optimization-coordination-v1";
public enum RuntimeSide{CLIENT,INTEGRATED_SERVER,DEDICATED_SERVER,CROSS_SIDE,UNKNOWN}
public enum ProducerKind{ADAPTIVE_OPTIMIZER,GENERATED_MINI_OPTIMIZER,CORRECTIVE_OPTIMIZER,OBSERVED_FOREIGN}
public enum AccessMode{OBSERVE,SHARED_READ,MUTATE,EXCLUSIVE_MUTATE}
public enum State{CLAIMED,ACTIVE}
public record Intent(int schemaVersion,String protocolId,String claimIdentity,String peerId,String producerIdentity,ProducerKind producerKind,RuntimeSide runtimeSide,String target,String group,SortedSet<String>effectScopes,SortedSet<String>resourceKeys,String interventionFamily,AccessMode accessMode,String contextIdentity,String evidenceIdentity,long serverSessionId,long reloadEpoch,long createdAtEpochMs,long expiresAtEpochMs,State state,String provenanceIdentity){
/**
 * The lease rules are: serverSessionId above 0, reloadEpoch at least 0, createdAtEpochMs above 0,
 * and expiry strictly after creation. MUTATE and EXCLUSIVE_MUTATE need at least one effect scope
 * or resource key, while OBSERVE and SHARED_READ may name none. Sets are normalized before the
 * claim is recomputed, matching what create() hashed. Evidence, times and state are outside the
 * claim, so renewals keep it.
 */
public Intent{if(schemaVersion!=SCHEMA_VERSION)throw new IllegalArgumentException("unsupported coordination schema");protocolId=req(protocolId,"protocolId");if(!PROTOCOL_ID.equals(protocolId))throw new IllegalArgumentException("coordination protocol mismatch");claimIdentity=req(claimIdentity,"claimIdentity");peerId=req(peerId,"peerId");producerIdentity=req(producerIdentity,"producerIdentity");Objects.requireNonNull(producerKind,"producerKind");Objects.requireNonNull(runtimeSide,"runtimeSide");target=req(target,"target");group=req(group,"group");effectScopes=texts(effectScopes,"effectScope");resourceKeys=texts(resourceKeys,"resourceKey");interventionFamily=req(interventionFamily,"interventionFamily");Objects.requireNonNull(accessMode,"accessMode");contextIdentity=req(contextIdentity,"contextIdentity");evidenceIdentity=evidenceIdentity==null?"":evidenceIdentity;if(serverSessionId<=0||reloadEpoch<0||createdAtEpochMs<=0||expiresAtEpochMs<=createdAtEpochMs)throw new IllegalArgumentException("invalid coordination lease time/runtime");Objects.requireNonNull(state,"state");if(accessMode!=AccessMode.OBSERVE&&accessMode!=AccessMode.SHARED_READ&&effectScopes.isEmpty()&&resourceKeys.isEmpty())throw new IllegalArgumentException("mutating coordination intent requires exact scope/resource");String expected=OptimizationCoordinationProtocol.claimIdentity(peerId,producerIdentity,producerKind,runtimeSide,target,group,effectScopes,resourceKeys,interventionFamily,accessMode,contextIdentity,serverSessionId,reloadEpoch);if(!expected.equals(claimIdentity))throw new IllegalArgumentException("coordination claim identity mismatch");String expectedProvenance=OptimizationCoordinationProtocol.provenanceIdentity(claimIdentity,evidenceIdentity);if(!expectedProvenance.equals(provenanceIdentity))throw new IllegalArgumentException("coordination provenance mismatch");}
/**
 * The window is half-open: with createdAt 1000 and expiresAt 1500, times 1000 and 1499 are live,
 * while 999 and 1500 are not.
 */
public boolean live(long nowEpochMs){return nowEpochMs>=createdAtEpochMs&&nowEpochMs<expiresAtEpochMs;}
public boolean mutating(){return accessMode==AccessMode.MUTATE||accessMode==AccessMode.EXCLUSIVE_MUTATE;}
/**
 * Only expiry and state change, and createdAt stays: with createdAt 1000, now 5000 and ttlMs 300,
 * the new expiry is 5300. Claim and provenance stay valid because none of their inputs change. A
 * sum that overflows, or otherwise lands at or before createdAt, is rejected by the constructor.
 */
public Intent renew(long nowEpochMs,long ttlMs,State nextState){if(ttlMs<=0)throw new IllegalArgumentException("ttlMs");return new Intent(schemaVersion,protocolId,claimIdentity,peerId,producerIdentity,producerKind,runtimeSide,target,group,effectScopes,resourceKeys,interventionFamily,accessMode,contextIdentity,evidenceIdentity,serverSessionId,reloadEpoch,createdAtEpochMs,nowEpochMs+ttlMs,Objects.requireNonNull(nextState),provenanceIdentity);}}
/**
 * ttlMs is not checked here, but a value of 0 or below puts expiry at or before creation, and the
 * constructor throws. Scopes given in any order or with duplicates yield the same claim because
 * they are sorted into sets first. A null producerKind, runtimeSide or accessMode fails inside
 * claimIdentity with a plain NullPointerException, before the constructor's named checks run.
 */
public static Intent create(String peerId,String producerIdentity,ProducerKind producerKind,RuntimeSide runtimeSide,String target,String group,Collection<String>effectScopes,Collection<String>resourceKeys,String interventionFamily,AccessMode accessMode,String contextIdentity,String evidenceIdentity,long serverSessionId,long reloadEpoch,long nowEpochMs,long ttlMs,State state){SortedSet<String>scopes=texts(effectScopes,"effectScope"),resources=texts(resourceKeys,"resourceKey");String claim=claimIdentity(peerId,producerIdentity,producerKind,runtimeSide,target,group,scopes,resources,interventionFamily,accessMode,contextIdentity,serverSessionId,reloadEpoch),evidence=evidenceIdentity==null?"":evidenceIdentity;return new Intent(SCHEMA_VERSION,PROTOCOL_ID,claim,peerId,producerIdentity,producerKind,runtimeSide,target,group,scopes,resources,interventionFamily,accessMode,contextIdentity,evidence,serverSessionId,reloadEpoch,nowEpochMs,nowEpochMs+ttlMs,state,provenanceIdentity(claim,evidence));}
/**
 * Fields go under fixed keys in a fixed order and collections are re-sorted, so equal inputs hash
 * alike regardless of collection order. Null strings and collections hash as empty, but a null
 * enum throws on name(). Session and reload epoch are written as decimal text.
 */
static String claimIdentity(String peerId,String producerIdentity,ProducerKind producerKind,RuntimeSide side,String target,String group,Collection<String>scopes,Collection<String>resources,String family,AccessMode mode,String context,long sessionId,long reloadEpoch){StringBuilder out=new StringBuilder(1024);append(out,"protocol",PROTOCOL_ID);append(out,"peer",peerId);append(out,"producer",producerIdentity);append(out,"producerKind",producerKind.name());append(out,"side",side.name());append(out,"target",target);append(out,"group",group);for(String v:new TreeSet<>(scopes==null?Set.of():scopes))append(out,"scope",v);for(String v:new TreeSet<>(resources==null?Set.of():resources))append(out,"resource",v);append(out,"family",family);append(out,"mode",mode.name());append(out,"context",context);append(out,"session",Long.toString(sessionId));append(out,"reload",Long.toString(reloadEpoch));return"coordination-claim:sha256:"+ContractValues.sha256(out.toString());}
/**
 * A null evidence hashes exactly like an empty one, matching the empty default the constructor
 * applies.
 */
static String provenanceIdentity(String claim,String evidence){StringBuilder out=new StringBuilder(256);append(out,"claim",claim);append(out,"evidence",evidence==null?"":evidence);return"coordination-provenance:sha256:"+ContractValues.sha256(out.toString());}
private static void append(StringBuilder out,String key,String value){ContractValues.appendCanonical(out,key,value==null?"":value);}
/**
 * Each set element is checked by requireText under the given field name, duplicates collapse, a
 * null collection becomes empty, and the result is an unmodifiable sorted set.
 */
private static String req(String value,String field){return ContractValues.requireText(value,field);}private static SortedSet<String>texts(Collection<String>values,String field){TreeSet<String>out=new TreeSet<>();if(values!=null)for(String v:values)out.add(req(v,field));return Collections.unmodifiableSortedSet(out);}private OptimizationCoordinationProtocol(){}}
