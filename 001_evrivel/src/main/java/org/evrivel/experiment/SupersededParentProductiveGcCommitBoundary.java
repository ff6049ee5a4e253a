/*
 * Removes one reviewed item only after re-deriving the authority result, re-capturing its facts
 * and consulting a commit journal, and reports each outcome as a Result. Control goes from the
 * input checks, to recomputing the review and authority policies, then recapture, then journal
 * health and binding. It ends either in an already-complete report or in the sequence of journal
 * intent, exact removal, journal complete and reconstruction check. Because intent is written
 * before removal and complete after it, a later call that finds INTENT resumes without rewriting
 * intent. Every outcome except null inputs passes through done, which stores it as last for
 * snapshot().
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Commits only an already-admitted request for one exact reviewed item and returns a receipt.
 */
public final class SupersededParentProductiveGcCommitBoundary {
    private volatile Result last=empty();

    /**
     * Null or incomplete inputs return a fresh empty result and do not update last.
     */
    public synchronized Result commit(Inputs in){
        if(in==null||in.preflight()==null||in.initial()==null||in.artifact()==null
            ||in.journal()==null) return empty();
        var p=in.preflight();var c=in.initial();var f=c.facts();
        var review=new SupersededParentGcReviewPolicy().evaluate(f);
        // The authority result is recomputed from the facts, the new review and the artifact's
        // target, and must equal the supplied preflight. A preflight made for other facts or
        // another target is therefore rejected.
        if(p.decision()!=SupersededParentGcAuthorityPolicy.Decision.ALLOW_EXACT_GC_REQUEST
            ||!review.gcReviewIdentity().equals(c.gcReviewIdentity())
            ||!new SupersededParentGcAuthorityPolicy().evaluate(f,review,in.artifact().mutationTarget()).equals(p)
            ||!in.artifact().item().identity().equals(f.item().identity()))
            return done(Status.BLOCKED,p,c,in.artifact(),"PREFLIGHT_OR_ITEM_MISMATCH","BLOCKED",Recovery.MISMATCH,false,false);
        Capture fresh;
        // A RuntimeException from the recapture supplier counts as no recapture and leads to
        // STALE_DISCARDED.
        try{fresh=in.recapture().get();}catch(RuntimeException e){fresh=null;}
        if(fresh==null||!fresh.identity().equals(c.identity()))
            return done(Status.STALE_DISCARDED,p,c,in.artifact(),"STALE","NO_MUTATION",Recovery.NONE,false,false);
        var j=in.journal().inspect();
        if(j.health()==GcCommitJournal.Health.CORRUPT)
            return done(Status.HEALTH_FAILURE,p,c,in.artifact(),"CORRUPT_JOURNAL",
                "NO_MUTATION",Recovery.CORRUPT,false,false);
        // An existing journal record must name the same request, item and target. A record for any
        // other request stops the commit.
        if(j.state()!=GcCommitJournal.State.NONE&&(!j.request().equals(p.gcRequestIdentity())
            ||!j.item().equals(f.item().identity())||!j.target().equals(in.artifact().mutationTarget())))
            return done(Status.HEALTH_FAILURE,p,c,in.artifact(),"JOURNAL_MISMATCH",
                "NO_MUTATION",Recovery.MISMATCH,false,false);
        // COMPLETE with the artifact gone is an idempotent no-op. COMPLETE while the artifact
        // still exists is reported as a health failure.
        if(j.state()==GcCommitJournal.State.COMPLETE)return !in.artifact().exists()
            ?done(Status.ALREADY_COMMITTED,p,c,in.artifact(),"NO_OP","ALREADY_COMPLETE",
                Recovery.COMPLETE,reconstructed(in),false)
            :done(Status.HEALTH_FAILURE,p,c,in.artifact(),"COMPLETE_BUT_PRESENT",
                "NO_MUTATION",Recovery.MISMATCH,false,false);
        try{
            // INTENT means an earlier attempt wrote intent but not complete, so intent is not
            // written again.
            boolean recovering=j.state()==GcCommitJournal.State.INTENT;
            if(!recovering)in.journal().intent(p.gcRequestIdentity(),f.item().identity(),in.artifact().mutationTarget());
            // A false return from removal is reported as SAFE_NO_OP with mutationEffective false.
            boolean removed=in.artifact().removeExact(f.item());
            // complete is written before reconstruction is verified, so a failed rebuild still
            // leaves the journal COMPLETE and reports MUTATION_COMPLETE.
            in.journal().complete(p.gcRequestIdentity(),f.item().identity(),in.artifact().mutationTarget());
            boolean rebuilt=reconstructed(in);
            if(f.item().category()==org.evrivel.experiment.RetentionClassification.Class
                .RECONSTRUCTIBLE_DERIVED&&!rebuilt)
                return done(Status.HEALTH_FAILURE,p,c,in.artifact(),"RECONSTRUCTION_FAILED",
                    "MUTATION_COMPLETE",recovering?Recovery.INTENT_RECOVERED:Recovery.COMPLETE,false,removed);
            return done(recovering?Status.RECONCILED:Status.COMMITTED,p,c,in.artifact(),
                recovering?"INTENT_RECOVERED":"EXACT_RECAPTURE",removed?"REMOVED":"SAFE_NO_OP",
                recovering?Recovery.INTENT_RECOVERED:Recovery.COMPLETE,rebuilt,removed);
        }catch(IOException e){
            // An IOException from the intent write, the removal or the complete write maps to this
            // result, and mutationEffective is false.
            return done(Status.HEALTH_FAILURE,p,c,in.artifact(),"IO_FAILURE",
                "INTENT_DURABLE",Recovery.INTENT_WRITTEN,false,false);
        }
    }
    /**
     * Only RECONSTRUCTIBLE_DERIVED items need a rebuild, and every other category counts as
     * rebuilt. A derived item passes when the supplier returns its artifact identity, and a
     * RuntimeException counts as failure.
     */
    private static boolean reconstructed(Inputs in){
        if(in.initial().facts().item().category()!=org.evrivel.experiment
            .RetentionClassification.Class.RECONSTRUCTIBLE_DERIVED)return true;
        try{return in.initial().facts().item().artifactIdentity()
            .equals(in.reconstructSemanticIdentity().get());}catch(RuntimeException e){return false;}
    }
    private Result done(Status s,SupersededParentGcAuthorityPolicy.Result p,Capture c,
        ReviewedGcArtifactHandle a,String rec,String commit,Recovery r,boolean rebuilt,boolean mut){
        var f=c.facts();var i=f.item();
        // Each result overwrites last, and the reconstructible flag is derived from the category.
        last=new Result(s,i.parent().value(),c.gcReviewIdentity(),p.gcRequestIdentity(),
            i.identity(),i.artifactIdentity(),i.category().name(),i.ownership(),
            i.category()==org.evrivel.experiment.RetentionClassification.Class
                .RECONSTRUCTIBLE_DERIVED,i.reconstructionInputsIdentity(),
            String.join(",",i.dependencies()),rec,a.mutationTarget(),commit,r,rebuilt,mut,
            false,false,false,false,false,false,false,false,false);return last;
    }
    public Result snapshot(){return last;}
    private static Result empty(){return new Result(Status.BLOCKED,"","","","","","UNKNOWN","",
        false,"","","NOT_RUN","","NOT_RUN",Recovery.NONE,false,false,false,false,
        false,false,false,false,false,false,false);}
    public enum Status{COMMITTED,ALREADY_COMMITTED,RECONCILED,STALE_DISCARDED,BLOCKED,HEALTH_FAILURE}
    public enum Recovery{NONE,INTENT_WRITTEN,COMPLETE,INTENT_RECOVERED,CORRUPT,MISMATCH}
    /** Captured facts bound to an exact immutable review identity. */
    public record Capture(SupersededParentGcReviewFacts facts,String gcReviewIdentity,String identity){
        /**
         * The constructor recomputes the identity from the facts and review identity and rejects a
         * mismatch, so a capture whose stated identity does not match them cannot be built. create
         * supplies the matching value.
         */
        public Capture{Objects.requireNonNull(facts);
            if(!id(facts,gcReviewIdentity).equals(identity))
                throw new IllegalArgumentException("capture mismatch");}
        public static Capture create(SupersededParentGcReviewFacts f,String review)
        {return new Capture(f,review,id(f,review));}
        private static String id(SupersededParentGcReviewFacts f,String r)
        {return "sha256:"+ContractValues.sha256(f.identity()+"|"+r);}
    }
    public record Inputs(SupersededParentGcAuthorityPolicy.Result preflight,Capture initial,
        Supplier<Capture> recapture,ReviewedGcArtifactHandle artifact,
        GcCommitJournal journal,Supplier<String> reconstructSemanticIdentity) {}
    public record Result(Status status,String parent,String gcReviewIdentity,String gcRequestIdentity,
        String itemIdentity,String artifactIdentity,String category,String ownership,
        boolean reconstructible,String reconstructionInputs,String dependencies,String recaptureResult,
        String mutationTarget,String commitResult,Recovery recovery,boolean reconstructedAfterGc,
        boolean mutationEffective,boolean authoritativeHistoryRemoved,boolean causalEvidenceRemoved,
        boolean lineageRemoved,boolean lifecycleWriteAttempted,boolean parentReleased,
        boolean parentRehabilitated,boolean p2cAttempted,boolean executionTriggered,
        boolean permanentApplied) {}
}
