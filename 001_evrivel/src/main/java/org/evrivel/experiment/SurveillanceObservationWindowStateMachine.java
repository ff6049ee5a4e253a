/*
 * Tracks one observation window per live owner from open to close, keyed by owner identity while
 * open and by window identity once closed or discarded. Opening and closing both check the owner
 * registry's callback validation. Closing needs the exact open window, and it discards the window
 * if the owner's lease generation, server session, reload epoch or runtime identity changed since
 * opening. Closed results are kept with their close and evidence hashes, so an identical close
 * replays its stored result and a differing one is blocked. All public methods are synchronized on
 * the instance, so the four maps and sets change together.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SurveillanceObservationWindowStateMachine {
  /**
   * BLOCKED results carry no window, and nothing in them changes this object's state.
   */
  public enum Status { OPENED, CLOSED, ALREADY_CLOSED, DISCARDED, BLOCKED }
  // Rejects a window whose canonical form or identity hash does not match its fields.
  public record Window(String ownerIdentity, String definitionIdentity, long leaseGeneration, String trustReceiptIdentity, String trustRequestIdentity, String candidateId, String registrationIdentity, String context, String runtimeSide, String scopeIdentity, long serverSessionId, long reloadEpoch, String runtimeIdentity, String observedTarget, long sequence, String openBindingHash, String canonicalForm, String identity) { public Window { String c=canonical(ownerIdentity,definitionIdentity,leaseGeneration,trustReceiptIdentity,trustRequestIdentity,candidateId,registrationIdentity,context,runtimeSide,scopeIdentity,serverSessionId,reloadEpoch,runtimeIdentity,observedTarget,sequence,openBindingHash); if (sequence<0||!c.equals(canonicalForm)||!("sha256:"+ContractValues.sha256(c)).equals(identity)) throw new IllegalArgumentException("surveillance window mismatch"); } }
  /**
   * The persisted and scheduled flags are set to false by out for every result built here.
   */
  public record Result(Status status, Window window, SurveillanceOwnershipContracts.ObservationProvenance provenance, boolean ownerFenced, boolean windowRemoved, boolean persisted, boolean scheduled, String detail) {}
  /**
   * Keeps the close and evidence hashes beside the stored result, so a repeated close can be
   * compared exactly.
   */
  private record Closed(Result result, String closeHash, String evidenceHash) {}
  private final SurveillanceLiveOwnerRegistry owners;
  /**
   * At most one open window per owner identity, which openWindow enforces.
   */
  private final Map<String,Window> openByOwner=new HashMap<>();
  /**
   * Sequences are counted per owner and are never reset, so a discarded or closed window's number
   * is not reused; rejected identities stay blocked for the life of this object.
   */
  private final Map<String,Closed> closedByWindow=new HashMap<>(); private final Map<String,Long> nextSequence=new HashMap<>(); private final Set<String> rejectedWindows=new HashSet<>();
  public SurveillanceObservationWindowStateMachine(SurveillanceLiveOwnerRegistry o){ if(o==null) throw new IllegalArgumentException("live owner registry required"); owners=o; }
  /**
   * The definition must be the one the validated owner holds. The sequence advances only after a
   * successful create, so the first window for an owner gets 0 and the next gets 1. The
   * Long.MAX_VALUE check keeps sequence+1 from overflowing.
   */
  public synchronized Result openWindow(String ownerIdentity, SurveillanceOwnershipContracts.OwnershipDefinition definition, GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current, SurveillanceOwnershipDefinitionStore store, String openBindingHash){ ContractValues.requireText(openBindingHash,"openBindingHash"); SurveillanceLiveOwnerRegistry.Result r=owners.validateForCallback(ownerIdentity,current,store); if(r.status()!=SurveillanceLiveOwnerRegistry.Status.CALLBACK_VALID||r.owner()==null||definition==null||!definition.identity().equals(r.owner().definitionIdentity())) return blocked("current owner callback required"); SurveillanceLiveOwnerRegistry.LiveOwner o=r.owner(); Window existing=openByOwner.get(ownerIdentity); if(existing!=null) return blocked("owner already has an open window"); long sequence=nextSequence.getOrDefault(ownerIdentity,0L); if(sequence==Long.MAX_VALUE) return blocked("window sequence exhausted"); Window w=create(o,definition,sequence,openBindingHash); nextSequence.put(ownerIdentity,sequence+1); openByOwner.put(ownerIdentity,w); return out(Status.OPENED,w,null,false,false,"observation window opened"); }
  /**
   * Checks run in this order: closed replay first, then discarded identities, then the open
   * lookup, so a closed or discarded window is never matched as open again. A stale owner discards
   * the window with fenced and removed set to true. The open entry is removed before the closed
   * result is stored.
   */
  public synchronized Result closeWindow(String windowIdentity, SurveillanceOwnershipContracts.OwnershipDefinition definition, GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current, SurveillanceOwnershipDefinitionStore store, String closeBindingHash, String evidenceHash){ ContractValues.requireText(closeBindingHash,"closeBindingHash"); ContractValues.requireText(evidenceHash,"evidenceHash"); Closed closed=closedByWindow.get(windowIdentity); if(closed!=null) return closed.closeHash().equals(closeBindingHash)&&closed.evidenceHash().equals(evidenceHash)?out(Status.ALREADY_CLOSED,closed.result().window(),closed.result().provenance(),false,false,"exact close already completed"):blocked("closed window replay conflict"); if(rejectedWindows.contains(windowIdentity)) return blocked("window identity was discarded"); Window w=openByOwner.values().stream().filter(x->x.identity().equals(windowIdentity)).findFirst().orElse(null); if(w==null||definition==null||!w.definitionIdentity().equals(definition.identity())) return blocked("exact open window required"); SurveillanceLiveOwnerRegistry.Result r=owners.validateForCallback(w.ownerIdentity(),current,store); if(r.status()!=SurveillanceLiveOwnerRegistry.Status.CALLBACK_VALID||r.owner()==null||r.owner().leaseGeneration()!=w.leaseGeneration()||r.owner().serverSessionId()!=w.serverSessionId()||r.owner().reloadEpoch()!=w.reloadEpoch()||!r.owner().runtimeIdentity().equals(w.runtimeIdentity())){ discard(w); return out(Status.DISCARDED,w,null,true,true,"window owner became stale before close"); } SurveillanceOwnershipContracts.ObservationProvenance p=SurveillanceOwnershipContracts.ObservationProvenance.create(definition,r.owner().lease(),w.identity(),w.openBindingHash(),closeBindingHash,evidenceHash); openByOwner.remove(w.ownerIdentity()); Result done=out(Status.CLOSED,w,p,false,true,"observation window closed"); closedByWindow.put(w.identity(),new Closed(done,closeBindingHash,evidenceHash)); return done; }
  /**
   * Looks in closed windows when no open one matches, so an exact payload replay reaches
   * closeWindow and gets ALREADY_CLOSED there. A discarded window is in neither map and is blocked
   * here.
   */
  public synchronized Result closeWindowWithPayload(String windowIdentity, SurveillanceOwnershipContracts.OwnershipDefinition definition, GeneratedCandidateCurrentDecisionCapabilityBridge.Bundle current, SurveillanceOwnershipDefinitionStore store, SurveillanceRuntimeObservationPayload payload){ if(payload==null) return blocked("real surveillance runtime payload required"); Window w=openByOwner.values().stream().filter(x->x.identity().equals(windowIdentity)).findFirst().orElse(null); if(w==null){Closed c=closedByWindow.get(windowIdentity); w=c==null?null:c.result().window();} if(w==null||!payload.matches(w)) return blocked("payload does not match exact surveillance window"); return closeWindow(windowIdentity,definition,current,store,payload.closeBindingHash(),payload.canonicalPayloadHash()); }
  /**
   * The owner registry is fenced before any window is looked at. Only the first open window found
   * with that definition is discarded, and it is then reported as fenced.
   */
  public synchronized Result invalidate(String definitionIdentity,String reason){ SurveillanceLiveOwnerRegistry.Result inv=owners.invalidate(definitionIdentity,reason); Window w=openByOwner.values().stream().filter(x->x.definitionIdentity().equals(definitionIdentity)).findFirst().orElse(null); if(w==null) return out(Status.DISCARDED,null,null,inv.previousFenced(),false,"no open window after owner fence"); discard(w); return out(Status.DISCARDED,w,null,true,true,"owner fenced before open window discard"); }
  /**
   * Sorted by window identity so the order does not depend on HashMap iteration; the returned list
   * cannot be modified.
   */
  public synchronized List<Window> openWindows(){ ArrayList<Window>values=new ArrayList<>(openByOwner.values()); values.sort(Comparator.comparing(Window::identity)); return List.copyOf(values); }
  public synchronized int activeWindows(){ return openByOwner.size(); }
  /**
   * Two-argument remove deletes the owner's entry only if it still maps to this exact window.
   */
  private void discard(Window w){ rejectedWindows.add(w.identity()); openByOwner.remove(w.ownerIdentity(),w); }
  /**
   * The field order here must match the canonical call in the Window constructor, or the
   * constructor's hash check throws. The long fields are autoboxed into the array and cast back to
   * Long.
   */
  private static Window create(SurveillanceLiveOwnerRegistry.LiveOwner o,SurveillanceOwnershipContracts.OwnershipDefinition d,long sequence,String open){ var fields=new Object[]{o.ownerIdentity(),d.identity(),o.leaseGeneration(),d.trustReceiptIdentity(),d.trustRequestIdentity(),d.candidateId(),d.registrationIdentity(),d.context(),d.runtimeSide(),d.scopeIdentity(),o.serverSessionId(),o.reloadEpoch(),o.runtimeIdentity(),o.observedTarget(),sequence,open}; String c=canonical(fields); return new Window((String)fields[0],(String)fields[1],(Long)fields[2],(String)fields[3],(String)fields[4],(String)fields[5],(String)fields[6],(String)fields[7],(String)fields[8],(String)fields[9],(Long)fields[10],(Long)fields[11],(String)fields[12],(String)fields[13],(Long)fields[14],(String)fields[15],c,"sha256:"+ContractValues.sha256(c)); }
  /**
   * Each field is labelled v0, v1 and so on by position, and String.valueOf turns a null field
   * into the text "null" rather than failing.
   */
  private static String canonical(Object... f){ StringBuilder b=new StringBuilder("surveillance-observation-window-v1|"); for(int i=0;i<f.length;i++) ContractValues.appendCanonical(b,"v"+i,String.valueOf(f[i])); return b.toString(); }
  /**
   * Blocked results carry no window or provenance and set neither the fenced nor the removed flag.
   */
  private static Result blocked(String reason){ return out(Status.BLOCKED,null,null,false,false,reason); }
  private static Result out(Status s,Window w,SurveillanceOwnershipContracts.ObservationProvenance p,boolean fenced,boolean removed,String detail){ return new Result(s,w,p,fenced,removed,false,false,detail); }
}
