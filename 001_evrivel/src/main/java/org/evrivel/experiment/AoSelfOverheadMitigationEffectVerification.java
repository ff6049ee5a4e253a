/*
 * Judges whether a committed, boundary-stamped mitigation changed AO observer overhead, and only
 * reports a verdict. verify runs its checks in a fixed order: completeness of the input, then
 * binding of key, commit, recomputed boundary hash and attribution. Next come the legacy status,
 * baseline partition and timing, post partition, and post timing. After that comes sufficiency of
 * repeated, causal, low-uncertainty evidence. Only then is the average overhead difference
 * compared with the policy's watch band. Every result reports all write flags as false.
 */
package org.evrivel.experiment;

import java.util.List;

public final class AoSelfOverheadMitigationEffectVerification {
    public enum Verdict { MITIGATION_HELPED, NO_MEANINGFUL_CHANGE, MITIGATION_REGRESSED, INSUFFICIENT_EVIDENCE, BLOCKED }
    /**
     * The compact constructor trims identities and turns null into the empty string, so a missing
     * identity fails the equality checks in verify instead of throwing.
     */
    public record Attribution(String boundaryIdentity, String receiptIdentity, boolean mitigationCausallyIsolated,
            boolean noConcurrentObserverChanges) { public Attribution { boundaryIdentity = text(boundaryIdentity); receiptIdentity = text(receiptIdentity); } }
    /**
     * Overhead is averaged over all samples, while workload and effect are averaged only over
     * samples where the value is available; each average is 0 when nothing contributes.
     */
    public record Summary(int samples, double aoObserverOverheadAverage, double workloadAverage, double optimizationEffectAverage) {}
    public record Input(RealTimeOptimizationBenchmarkLongitudinal.Key key,
            AoSelfOverheadMitigationCommit.Result commit, AoSelfOverheadMitigationCommitBoundary.Result boundary,
            List<RealTimeOptimizationBenchmarkObservationContract.Sample> baseline,
            List<RealTimeOptimizationBenchmarkObservationContract.Sample> post, Attribution attribution,
            AoSelfOverheadSignal.Policy policy, double uncertainty) {public Input { baseline=baseline==null?List.of():List.copyOf(baseline); post=post==null?List.of():List.copyOf(post); if(!Double.isFinite(uncertainty)||uncertainty<0) throw new IllegalArgumentException("bounded uncertainty required"); }}
    public record Result(Verdict verdict, String identity, RealTimeOptimizationBenchmarkLongitudinal.Key key,
            String boundaryIdentity, String receiptIdentity, Summary baseline, Summary post,
            double attributableOverheadReduction, boolean causal, boolean mitigationWrite, boolean rollbackWrite,
            boolean throttleWrite, boolean lifecycleWrite, boolean trustWrite, boolean executionWrite, String detail) {}

    public Result verify(Input in) {
        if (in == null || in.key()==null || in.commit()==null || in.boundary()==null
                || in.boundary().boundary()==null || in.attribution()==null || in.policy()==null) {
            // Missing pieces give INSUFFICIENT_EVIDENCE rather than BLOCKED, with an empty
            // identity.
            return result(Verdict.INSUFFICIENT_EVIDENCE, "", in, null, null, 0, false, "complete authoritative evidence required");
        }
        AoSelfOverheadMitigationCommitBoundary.Boundary b=in.boundary().boundary();
        // The boundary hash is recomputed from the commit, so a boundary stamped for a different
        // commit or altered in time or sequence blocks here.
        if (!in.key().equals(in.commit().key()) || !in.key().equals(b.key()) || in.commit().workClass()
                != AoSelfOverheadMitigationPreview.WorkClass.OBSERVER_BOOKKEEPING
                || !validBoundary(in.commit(), b)
                || !in.attribution().boundaryIdentity().equals(b.identity())
                || !in.attribution().receiptIdentity().equals(in.commit().receiptIdentity())) {
            return result(Verdict.BLOCKED, "", in, null, null, 0, false, "boundary, receipt, or partition mismatch");
        }
        if (in.boundary().status()==AoSelfOverheadMitigationCommitBoundary.Status.LEGACY_BOUNDARY_ABSENT) {
            return result(Verdict.INSUFFICIENT_EVIDENCE, "", in, null, null, 0, false, "legacy boundary absent");
        }
        for (RealTimeOptimizationBenchmarkObservationContract.Sample s : in.baseline()) {
            // Baseline may sit exactly at the boundary time, while post samples must be strictly
            // later; with the boundary at 1000 ms, a sample at 1000 counts as baseline but is
            // rejected as post.
            if (!matches(in.key(),s) || s.capturedAtEpochMs()>b.committedAtEpochMs()){
                return result(Verdict.BLOCKED, "", in, null, null, 0, false, "incompatible or post-boundary baseline");
            }
        }
        // Partition mismatches in any post sample take precedence over timing rejections.
        for (RealTimeOptimizationBenchmarkObservationContract.Sample s : in.post()) {
            if (!matches(in.key(),s)) return result(Verdict.BLOCKED, "", in, null, null, 0, false, "cross-partition post sample");
        }
        for (RealTimeOptimizationBenchmarkObservationContract.Sample s : in.post()) {
            // A misplaced post sample gives INSUFFICIENT_EVIDENCE, whereas a misplaced baseline
            // sample blocks.
            if (s.capturedAtEpochMs()<=b.committedAtEpochMs()) return result(Verdict.INSUFFICIENT_EVIDENCE, "", in, null, null, 0, false, "pre/equal-boundary sample rejected as post");
        }
        Summary base=summary(in.baseline()), post=summary(in.post());
        // The identity is computed before the sufficiency check, so insufficient results also
        // carry it; it also covers the attribution, the policy and the uncertainty.
        String id="sha256:"+ContractValues.sha256(in.key()+"|"+b.identity()+"|"+identities(in.baseline())+"|"
                +identities(in.post())+"|"+in.attribution()+"|"+in.policy()+"|"+in.uncertainty());
        // Each side must reach minimumRepeatedWindows on its own, so an empty list fails whenever
        // that minimum is above zero.
        if(base.samples()<in.policy().minimumRepeatedWindows()||post.samples()<in.policy().minimumRepeatedWindows()
                || in.uncertainty()>in.policy().maximumUncertainty()||!in.attribution().mitigationCausallyIsolated()
                || !in.attribution().noConcurrentObserverChanges()||!allCausal(in.baseline())||!allCausal(in.post())){
            // The delta is reported for information, but causal stays false.
            return result(Verdict.INSUFFICIENT_EVIDENCE,id,in,base,post,base.aoObserverOverheadAverage()-post.aoObserverOverheadAverage(),false,"causal/repeated evidence insufficient");
        }
        double delta=base.aoObserverOverheadAverage()-post.aoObserverOverheadAverage();
        // A positive delta means overhead fell. With a watch band of 10, a baseline of 120 and a
        // post of 100 give 20 and MITIGATION_HELPED, a delta of -15 gives MITIGATION_REGRESSED,
        // and exactly ±10 gives NO_MEANINGFUL_CHANGE.
        Verdict v=delta>in.policy().watchBand()?Verdict.MITIGATION_HELPED:delta<-in.policy().watchBand()?Verdict.MITIGATION_REGRESSED:Verdict.NO_MEANINGFUL_CHANGE;
        return result(v,id,in,base,post,delta,true,"observer overhead effect only; no action");
    }

    private boolean validBoundary(AoSelfOverheadMitigationCommit.Result c, AoSelfOverheadMitigationCommitBoundary.Boundary b){
        // This must match AoSelfOverheadMitigationCommitBoundary.create field for field and in
        // order.
        String material=c.intentIdentity()+"|"+c.receiptIdentity()+"|"+c.rollbackIdentity()+"|"+c.key()+"|"+c.reductionFraction()+"|"+c.neutralStateIdentity()+"|"+b.committedAtEpochMs()+"|"+b.commitSequence();
        return b.identity().equals("sha256:"+ContractValues.sha256(material))&&b.intentIdentity().equals(c.intentIdentity())&&b.receiptIdentity().equals(c.receiptIdentity())&&b.rollbackIdentity().equals(c.rollbackIdentity());
    }
    /**
     * Null samples never match; metricDomain is not compared.
     */
    private boolean matches(RealTimeOptimizationBenchmarkLongitudinal.Key k,RealTimeOptimizationBenchmarkObservationContract.Sample s){return s!=null&&k.candidateId().equals(s.candidateId())&&k.strategyIdentity().equals(s.strategyIdentity())&&k.canonicalContext().equals(s.canonicalContext())&&k.runtimeSide().equals(s.runtimeSide())&&k.activity()==s.activity();}
    private boolean allCausal(List<RealTimeOptimizationBenchmarkObservationContract.Sample> s){return s.stream().allMatch(x->x.causality()==RealTimeOptimizationBenchmarkObservationContract.Causality.ATTRIBUTABLE_EFFECT);}
    private Summary summary(List<RealTimeOptimizationBenchmarkObservationContract.Sample> s){
        double o=0,w=0,e=0; int wc=0,ec=0;
        for(var x:s){o+=x.aoObserverOverheadNs(); if(x.workloadPerformance().isAvailable()){w+=x.workloadPerformance().value(); wc++;} if(x.optimizationEffect().isAvailable()){e+=x.optimizationEffect().value(); ec++;}}
        return new Summary(s.size(),s.isEmpty()?0:o/s.size(),wc==0?0:w/wc,ec==0?0:e/ec);
    }
    private String identities(List<RealTimeOptimizationBenchmarkObservationContract.Sample> s){return s.stream().map(RealTimeOptimizationBenchmarkObservationContract.Sample::identity).toList().toString();}
    /**
     * Boundary and receipt identities are copied from the input when present and are empty
     * otherwise.
     */
    private Result result(Verdict v,String id,Input in,Summary b,Summary p,double delta,boolean causal,String d){return new Result(v,id,in==null?null:in.key(),in==null||in.boundary()==null||in.boundary().boundary()==null?"":in.boundary().boundary().identity(),in==null||in.commit()==null?"":in.commit().receiptIdentity(),b,p,delta,causal,false,false,false,false,false,false,d);}
    private static String text(String s){return s==null?"":s.trim();}
}
