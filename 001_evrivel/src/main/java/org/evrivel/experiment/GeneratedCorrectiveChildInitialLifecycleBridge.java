/*
 * Materializes non-promoting initial lifecycle evidence for a corrective child whose knowledge
 * refresh is ready or already reflected. It recovers the child registration and arm-time
 * provenance token through the nested chain in the refreshed result and takes a fresh capture. It
 * then checks that the caller's registry snapshot, knowledge entry and runtime provenance all
 * agree with that capture. Only then does it delegate to the registration lifecycle
 * materialization bridge and map its status. The write, trust, promotion, reservation, arm and
 * apply flags are false on every return path.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.function.Supplier;

/** Materializes non-promoting initial lifecycle evidence from an exact refreshed corrective knowledge result. */
public final class GeneratedCorrectiveChildInitialLifecycleBridge {
  public enum Status { AVAILABLE, ALREADY_AVAILABLE, BLOCKED }
  public record Result(Status status, String candidateId, String disposition, long eventCount, boolean lifecycleEventWrite,
      boolean trusted, boolean promoted, boolean reservation, boolean arm, boolean apply, String detail,
      GeneratedRegistrationInitialLifecycleMaterializationBridge.Result materialized) {}

  /**
   * Shared per instance; `materialize` is `synchronized`, so calls on one instance reach it one at
   * a time.
   */
  private final GeneratedRegistrationInitialLifecycleMaterializationBridge lifecycleBridge=
      new GeneratedRegistrationInitialLifecycleMaterializationBridge();

  public synchronized Result materialize(GeneratedCorrectiveChildCandidateKnowledgeRefreshBridge.Result refreshed,
      CandidateKnowledgeStore.LoadResult knowledge, GeneratedCandidateRegistry.Snapshot registry,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture, Path eventLog,
      CandidateLifecycleStore lifecycle, long epochMs) {
    // Requires a knowledge-ready or already-reflected refresh with its nested result, plus a
    // knowledge load whose `ready()` is true.
    if(refreshed==null||(refreshed.status()!=GeneratedCorrectiveChildCandidateKnowledgeRefreshBridge.Status.KNOWLEDGE_READY
        &&refreshed.status()!=GeneratedCorrectiveChildCandidateKnowledgeRefreshBridge.Status.ALREADY_REFLECTED)
        ||refreshed.refreshed()==null||knowledge==null||!knowledge.ready()||registry==null||recapture==null)
      return blocked("exact corrective knowledge required");
    var finalized=refreshedChain(refreshed);
    // The finalized chain is a separate field from `refreshed()`, so it is checked on its own.
    if(finalized==null)return blocked("knowledge provenance absent");
    var child=finalized.settled().correctiveMeasured().applied().started().ready().armed().reservation().handoff().registration();
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture;
    try{capture=recapture.get();}catch(RuntimeException e){return blocked("recapture failed");}
    if(!exact(refreshed,child,knowledge,registry,capture)) return blocked("corrective lifecycle identity drift");
    // The delegate's capture input is derived from the child registration alone, and `eventLog`
    // and `lifecycle` pass through unchanged.
    var r=lifecycleBridge.materialize(child,registry,knowledge,eventLog,lifecycle,
        GeneratedRegistrationInitialLifecycleMaterializationBridge.capture(child),epochMs);
    // `AVAILABLE_COMMITTED` becomes `AVAILABLE` and `ALREADY_COMMITTED` becomes
    // `ALREADY_AVAILABLE`.
    var outcome=switch(r.status()){case AVAILABLE_COMMITTED -> Status.AVAILABLE;case ALREADY_COMMITTED -> Status.ALREADY_AVAILABLE;
      case BLOCKED -> Status.BLOCKED;};
    return new Result(outcome,r.candidateId(),r.disposition(),r.eventCount(),false,false,false,false,false,false,r.detail(),r);
  }
  private static GeneratedCorrectiveChildRecoveryCausalFinalizationBridge.Result refreshedChain(
      GeneratedCorrectiveChildCandidateKnowledgeRefreshBridge.Result refreshed){
    return refreshed.finalized()==null
        ?null
        :refreshed.finalized();
  }
  private static boolean exact(GeneratedCorrectiveChildCandidateKnowledgeRefreshBridge.Result refreshed,
      GeneratedCandidateRegistration child,CandidateKnowledgeStore.LoadResult knowledge,
      GeneratedCandidateRegistry.Snapshot registry,GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture){
    // The caller's snapshot must hold exactly the capture's registrations, so one extra or changed
    // candidate anywhere blocks.
    if(capture==null||!registry.registrations().equals(capture.registry().registrations()))return false;
    var current=registry.registrations().get(child.candidate().candidateId().value());
    // The knowledge entry is keyed by the child id, and its raw experiment count must equal the
    // refresh result's; for example, 4 stored against 3 refreshed blocks.
    var entry=knowledge.snapshot().candidates().get(child.candidate().candidateId().value());
    var parentSpec=child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    var parent=registry.registrations().values().stream()
        .filter(x->x.strategySpec().identity().value().equals(parentSpec)).findFirst().orElse(null);
    var parentLife=parent==null?null:capture.coherent().lifecycle().candidates().get(parent.candidate().candidateId().value());
    // The token is read from the same chain that produced the child, so session, epoch and chain
    // head are compared at arm-time values.
    var token=refreshed.finalized().settled().correctiveMeasured().applied().started().ready().armed().armBridge().provenance();
    return token!=null&&token.serverSessionId()==capture.serverSessionId()
        &&token.reloadEpoch()==capture.reloadEpoch()&&token.registryChainHead().equals(capture.registry().health().chainHead())
        &&current!=null&&current.equals(child)
        &&entry!=null&&refreshed.rawExperiments()==entry.global().support().rawExperiments()
        &&refreshed.candidateId().equals(child.candidate().candidateId().value())
        &&child.canonicalRuntimeContext().equals(capture.current().canonicalIdentity())
        &&parent!=null&&parentLife!=null&&parentLife.effectiveDisposition()==CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        &&child.runtimeSide().equals(parent.runtimeSide())&&child.adapterSourceIdentity().equals(parent.adapterSourceIdentity());
  }
  /**
   * Blocked results report zero events and no materialization result.
   */
  private static Result blocked(String d){return new Result(Status.BLOCKED,"","",0,false,false,false,false,false,false,d,null);}
}
