/*
 * Re-checks a registered third-generation child's full ancestry before handing its reservation to
 * the second-generation admission bridge. From the child's registration in the initial capture's
 * registry, it follows parent links through three generations to the original candidate. It blocks
 * when any ancestor is missing or a link is not listed in the child's lineage. The delegate's
 * status is then relabelled one-to-one, and its nested result is kept. The armed, applied,
 * experimentStarted and trusted flags are always false, while ancestorsModified copies the
 * delegate's parentModified.
 */
package org.evrivel.experiment;

import java.util.function.Supplier;

public final class GeneratedThirdGenerationCorrectiveAdmissionBridge { public enum Status{ALLOW_RESERVED,BLOCKED,DEFERRED,DUPLICATE_SUPPRESSED,NO_OPPORTUNITY,STALE_DISCARDED,FAILED}
 public record Result(Status status,String childCandidateId,String reservationIdentity,boolean reserved,boolean armed,boolean applied,boolean experimentStarted,boolean trusted,boolean ancestorsModified,String detail,GeneratedSecondGenerationCorrectiveAdmissionBridge.Result admission){}
 /**
  * Each link is checked twice: `parent` follows only the first parent spec identity, and the
  * `contains` checks then confirm that identity appears among the child's declared parents. The
  * delegate receives the nested second-generation productive result, not this wrapper.
  */
 public Result reserve(GeneratedThirdGenerationSelfHealingProductiveBridge.Result productive,GeneratedCandidateAutonomousOpportunityOrchestrator.Capture initial,Supplier<GeneratedCandidateAutonomousOpportunityOrchestrator.Capture> recapture,GeneratedCandidateAutonomousOpportunityOrchestrator.AdmissionSink sink,long ttlNanos){if(productive==null||productive.productive()==null||initial==null||initial.registry()==null)return blocked("registered third-generation child required");var child3=initial.registry().registrations().get(productive.childCandidateId());var child2=child3==null?null:parent(child3,initial.registry());var child1=child2==null?null:parent(child2,initial.registry());var original=child1==null?null:parent(child1,initial.registry());if(child3==null||child2==null||child1==null||original==null)return blocked("third-generation lineage recapture absent");if(!child3.strategySpec().lineage().parentSpecIdentities().contains(child2.strategySpec().identity().value())||!child2.strategySpec().lineage().parentSpecIdentities().contains(child1.strategySpec().identity().value())||!child1.strategySpec().lineage().parentSpecIdentities().contains(original.strategySpec().identity().value()))return blocked("third-generation lineage recapture drift");var r=new GeneratedSecondGenerationCorrectiveAdmissionBridge().reserve(productive.productive(),initial,recapture,sink,ttlNanos);return new Result(switch(r.status()){case ALLOW_RESERVED->Status.ALLOW_RESERVED;case BLOCKED->Status.BLOCKED;case DEFERRED->Status.DEFERRED;case DUPLICATE_SUPPRESSED->Status.DUPLICATE_SUPPRESSED;case NO_OPPORTUNITY->Status.NO_OPPORTUNITY;case STALE_DISCARDED->Status.STALE_DISCARDED;case FAILED->Status.FAILED;},r.childCandidateId(),r.reservationIdentity(),r.reserved(),false,false,false,false,r.parentModified(),r.detail(),r);}
 /**
  * `parent` matches the first parent spec identity against every registration and takes the first
  * match; it returns null when nothing matches. `blocked` gives empty ids and no nested admission.
  */
 private static GeneratedCandidateRegistration parent(GeneratedCandidateRegistration c,GeneratedCandidateRegistry.Snapshot r){var s=c.strategySpec().lineage().parentSpecIdentities().stream().findFirst().orElse("");return r.registrations().values().stream().filter(x->x.strategySpec().identity().value().equals(s)).findFirst().orElse(null);} private static Result blocked(String d){return new Result(Status.BLOCKED,"","",false,false,false,false,false,false,d,null);} }
