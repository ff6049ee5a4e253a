/*
 * Runs the review policy and records each result, together with the reviewed item's attributes, as
 * a Snapshot that snapshot() can read later. evaluate is synchronized, so a policy call and its
 * snapshot write are not interleaved with another evaluation. last is volatile, so snapshot() sees
 * the latest write without taking the lock. Null facts still return the policy's BLOCKED result
 * but leave the previous snapshot in place. Before any non-null evaluation, snapshot() returns the
 * empty placeholder.
 */
package org.evrivel.experiment;

/** Review composition that keeps the latest result as an auditable snapshot. */
public final class SupersededParentGcReviewPreflight {
    private final SupersededParentGcReviewPolicy policy=new SupersededParentGcReviewPolicy();
    private volatile Snapshot last=empty();
    public synchronized SupersededParentGcReviewPolicy.Result evaluate(
        SupersededParentGcReviewFacts facts){
        var r=policy.evaluate(facts);
        // reconstructible is true only when the recipe is present and the inputs are current,
        // whatever the category. Dependencies are joined with commas.
        if(facts!=null){var i=facts.item();last=new Snapshot(i.parent().value(),
            i.classificationIdentity(),i.identity(),i.category().name(),i.ownership(),
            i.authoritative(),facts.reconstructionRecipePresent()&&
            facts.reconstructionInputsCurrent(),i.reconstructionInputsIdentity(),
            String.join(",",i.dependencies()),r.decision().name(),r.reason().name(),
            r.gcReviewIdentity(),false,false,false,false,false,false,false,false,false,false);}
        return r;
    }
    public Snapshot snapshot(){return last;}
    /**
     * The placeholder reports authoritative as true and the decision as NO_ACTION with category
     * UNKNOWN.
     */
    private static Snapshot empty(){return new Snapshot("","","","UNKNOWN","",true,false,
        "","","NO_ACTION","PERMANENT_CLASSIFICATION","",false,false,false,false,false,
        false,false,false,false,false);}
    public record Snapshot(String parent,String classificationIdentity,String itemIdentity,
        String category,String ownership,boolean authoritative,boolean reconstructible,
        String reconstructionInputsIdentity,String dependencySummary,String decision,
        String reason,String gcReviewIdentity,boolean deleteAttempted,boolean compactionAttempted,
        boolean mutationAttempted,boolean historyRemoved,boolean lineageRemoved,
        boolean evidenceRemoved,boolean lifecycleWriteAttempted,boolean parentReleased,
        boolean executionTriggered,boolean permanentApplied) {}
}
