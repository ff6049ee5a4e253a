/*
 * Confirms that an armed third-generation child still has an intact three-step lineage in the
 * current capture, then runs the second-generation apply preflight on its nested arm. The ancestry
 * walk and link checks match those used at admission, so drift since reservation ends as BLOCKED.
 * Any delegate status other than READY_TO_APPLY also becomes BLOCKED; the delegate's detail is
 * kept but its nested result is dropped. When the child is ready, the child id, experiment id and
 * authorityDuplicated are copied, and every write, apply and start flag is reported false.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

public final class GeneratedThirdGenerationCorrectiveApplyPreflightBridge {
    public enum Status { READY_TO_APPLY, BLOCKED }
    public record Result(Status status, String childCandidateId, String experimentId, boolean authorityDuplicated, boolean lifecycleWrite, boolean trustWrite, boolean evidenceWrite, boolean physicalWrite, boolean applied, boolean experimentStarted, String detail, GeneratedSecondGenerationCorrectiveApplyPreflightBridge.Result preflight) {}
    /**
     * Missing ancestors and a parent identity absent from the child's lineage share one blocked
     * message.
     */
    public Result preflight(GeneratedThirdGenerationCorrectiveArmHandoffBridge.Result armed, GeneratedCandidateAutonomousOpportunityOrchestrator.Capture current, Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture, String binding, GeneratedCandidateExperimentalExecutionBoundary.ContextFactory contextFactory, ExperimentCoordinator coordinator) {if(armed==null||armed.arm()==null||current==null||current.registry()==null)return blocked("exact child3 ARM required");var child3=current.registry().registrations().get(armed.childCandidateId());var child2=child3==null?null:parent(child3,current.registry());var child1=child2==null?null:parent(child2,current.registry());var original=child1==null?null:parent(child1,current.registry());if(child3==null||child2==null||child1==null||original==null||!child3.strategySpec().lineage().parentSpecIdentities().contains(child2.strategySpec().identity().value())||!child2.strategySpec().lineage().parentSpecIdentities().contains(child1.strategySpec().identity().value())||!child1.strategySpec().lineage().parentSpecIdentities().contains(original.strategySpec().identity().value()))return blocked("child3 preflight lineage drift");var r=new GeneratedSecondGenerationCorrectiveApplyPreflightBridge().preflight(armed.arm(),current,recapture,binding,contextFactory,coordinator);if(r.status()!=GeneratedSecondGenerationCorrectiveApplyPreflightBridge.Status.READY_TO_APPLY)return blocked(r.detail());return new Result(Status.READY_TO_APPLY,r.childCandidateId(),r.experimentId(),r.authorityDuplicated(),false,false,false,false,false,false,r.detail(),r);}
    /**
     * Follows only the first declared parent spec identity, by a linear scan of the registry;
     * returns null when no registration has that identity.
     */
    private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration c,GeneratedCandidateRegistry.Snapshot r){var s=c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");return r.registrations().values().stream().filter(x->x.strategySpec().identity().value().equals(s)).findFirst().orElse(null);}
    /**
     * A blocked result has empty ids, all flags false and no nested preflight.
     */
    private static Result blocked(String d){return new Result(Status.BLOCKED,"","",false,false,false,false,false,false,false,d,null);}
}
