/*
 * Authorizes a knowledge refresh for a corrective child whose recovery has been causally
 * finalized. It walks the finalized result's nested chain to recover the child registration and
 * the arm-time provenance token. It takes a fresh capture and checks that session, reload epoch,
 * registry chain head, child registration and quarantined parent all still match. The call then
 * goes to the shared causal-result refresh bridge, and its status is mapped one to one. The
 * lifecycle, trust, promotion, reservation, arm and apply flags in the `Result` are false on every
 * return path.
 */
package org.evrivel.experiment;

import java.nio.file.Path;
import java.util.function.Supplier;

/** Authorizes child candidate-knowledge refresh from an exact corrective causal result. */
public final class GeneratedCorrectiveChildCandidateKnowledgeRefreshBridge {
  public enum Status { KNOWLEDGE_READY, ALREADY_REFLECTED, BLOCKED }
  public record Result(Status status, String candidateId, String experimentId, String performance, long rawExperiments,
      long eligibleExperiments, boolean lifecycleWrite, boolean trustWrite, boolean promoted, boolean reservation,
      boolean arm, boolean apply, String detail,
      GeneratedCausalResultCandidateKnowledgeRefreshBridge.Result refreshed,
      GeneratedCorrectiveChildRecoveryCausalFinalizationBridge.Result finalized) {}

  /**
   * One delegate per instance; `refresh` is `synchronized`, so calls on the same instance reach it
   * one at a time.
   */
  private final GeneratedCausalResultCandidateKnowledgeRefreshBridge refresh=new GeneratedCausalResultCandidateKnowledgeRefreshBridge();

  public synchronized Result refresh(GeneratedCorrectiveChildRecoveryCausalFinalizationBridge.Result finalized,
      Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture, Path ledger, CandidateKnowledgeStore knowledge, long epochMs) {
    // Accepts only `CAUSAL_FINALIZED` or `ALREADY_FINALIZED` results that are causally finalized
    // and record no knowledge, lifecycle or trust write yet.
    if (finalized==null||(finalized.status()!=GeneratedCorrectiveChildRecoveryCausalFinalizationBridge.Status.CAUSAL_FINALIZED
        && finalized.status()!=GeneratedCorrectiveChildRecoveryCausalFinalizationBridge.Status.ALREADY_FINALIZED)
        ||finalized.finalized()==null||!finalized.causalFinalized()||finalized.knowledgeWrite()||finalized.lifecycleWrite()||finalized.trustWrite()
        ||recapture==null||ledger==null||knowledge==null) return blocked("exact corrective causal result required");
    var settled=finalizedChain(finalized);
    var applied=settled.correctiveMeasured().applied();
    // The child registration is the one carried through the reservation handoff, not one looked up
    // afresh.
    var child=applied.started().ready().armed().reservation().handoff().registration();
    GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture;
    // A supplier that throws yields a blocked result instead of propagating, and a null capture is
    // rejected inside `exact`.
    try{capture=recapture.get();}catch(RuntimeException e){return blocked("recapture failed");}
    if(!exact(finalized,applied,child,capture)) return blocked("corrective causal identity drift");
    var r=refresh.refresh(finalized.finalized(),child,ledger,knowledge,epochMs);
    var outcome=switch(r.status()){case KNOWLEDGE_READY -> Status.KNOWLEDGE_READY;case ALREADY_REFLECTED -> Status.ALREADY_REFLECTED;
      case BLOCKED -> Status.BLOCKED;};
    return new Result(outcome,r.candidateId(),r.experimentId(),r.performance(),r.rawExperiments(),r.eligibleExperiments(),
        false,false,false,false,false,false,r.detail(),r,finalized);
  }
  /**
   * Returns the settled result, which is null only when `finalized()` is null, a case the entry
   * guard already excludes.
   */
  private static GeneratedCorrectiveChildPostRollbackSettlingBridge.Result finalizedChain(
      GeneratedCorrectiveChildRecoveryCausalFinalizationBridge.Result finalized){return finalized.finalized()==null?null:settledChain(finalized);}
  private static GeneratedCorrectiveChildPostRollbackSettlingBridge.Result settledChain(
      GeneratedCorrectiveChildRecoveryCausalFinalizationBridge.Result finalized){return finalized.settled();}
  private static boolean exact(GeneratedCorrectiveChildRecoveryCausalFinalizationBridge.Result finalized,
      GeneratedCorrectiveChildPhysicalApplyBridge.Result applied,GeneratedCandidateRegistration child,
      GeneratedCandidateAutonomousOpportunityOrchestrator.Capture capture){
    // Only schema-2 registrations qualify, so older registrations block even when everything else
    // matches.
    if(capture==null||child.schemaVersion()!=2) return false;
    // The token recorded at arm time must match the capture's server session, reload epoch and
    // registry chain head, so any reload or registry append since arming blocks.
    var token=applied.started().ready().armed().armBridge().provenance();
    var current=capture.registry().registrations().get(child.candidate().candidateId().value());
    // Only the first listed parent spec identity is used to find the parent registration.
    var parentSpec=child.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");
    var parent=capture.registry().registrations().values().stream()
        .filter(x->x.strategySpec().identity().value().equals(parentSpec)).findFirst().orElse(null);
    var lifecycle=parent==null?null:capture.coherent().lifecycle().candidates().get(parent.candidate().candidateId().value());
    // Record equality means any field change in the child's registration since the handoff counts
    // as drift.
    return token!=null&&token.serverSessionId()==capture.serverSessionId()&&token.reloadEpoch()==capture.reloadEpoch()
        &&token.registryChainHead().equals(capture.registry().health().chainHead())&&current!=null&&current.equals(child)
        &&finalized.finalized().candidateId().equals(child.candidate().candidateId().value())
        &&finalized.finalized().experimentId().equals(applied.started().experimentId())
        &&finalized.verdict().equals(finalized.finalized().verdict())
        &&child.canonicalRuntimeContext().equals(capture.current().canonicalIdentity())
        &&parent!=null&&lifecycle!=null&&lifecycle.effectiveDisposition()==CandidateLifecycleSnapshot.CandidateDisposition.QUARANTINED
        &&child.runtimeSide().equals(parent.runtimeSide())&&child.adapterSourceIdentity().equals(parent.adapterSourceIdentity());
  }
  /**
   * Blocked results carry zero experiment counts and no nested results.
   */
  private static Result blocked(String d){return new Result(Status.BLOCKED,"","","",0,0,false,false,false,false,false,false,d,null,null);}
}
