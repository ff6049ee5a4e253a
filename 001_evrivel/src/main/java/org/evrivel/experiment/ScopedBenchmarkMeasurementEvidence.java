/*
 * Produces measurement evidence only from a comparison input that the benchmark comparison
 * assesses as NET_BENEFIT_ASSESSABLE. A blocked assessment maps to BLOCKED, and every other
 * non-assessable status maps to INSUFFICIENT_EVIDENCE, each with no evidence. The captured
 * identity hashes the input's values together with the comparison identity, and the lifecycle,
 * trust and execution write flags are set to false.
 */
package org.evrivel.experiment;

/** Captures measurement evidence from a comparison input that passed the comparison assessment. */
public final class ScopedBenchmarkMeasurementEvidence {
 public enum Status { CAPTURED, INSUFFICIENT_EVIDENCE, BLOCKED }
 public record Evidence(String identity,String comparisonIdentity,
     RealTimeOptimizationBenchmarkHistory.WindowKey baselineWindow,
     RealTimeOptimizationBenchmarkHistory.WindowKey treatmentWindow,
     RealTimeOptimizationBenchmarkComparison.MetricDomain metricDomain,MetricReading optimizationOverhead,
     RealTimeOptimizationBenchmarkHistory.Aggregation baseline,
     RealTimeOptimizationBenchmarkHistory.Aggregation treatment,boolean lifecycleWrite,
     boolean trustWrite,boolean executionWrite){}
 public record Result(Status status,Evidence evidence,String detail){}
 /** Validates one comparison-owned package before the measurement-owned identity is created. */
 public Result captureFromValidatedComparisonInput(
     RealTimeOptimizationBenchmarkComparison.Input input){
   if(input==null) return new Result(Status.INSUFFICIENT_EVIDENCE,null,
       "comparison input required");
   RealTimeOptimizationBenchmarkComparison.Result comparison=
       new RealTimeOptimizationBenchmarkComparison().assess(input);
   if(comparison.status()==RealTimeOptimizationBenchmarkComparison.Status.BLOCKED)
     return new Result(Status.BLOCKED,null,"CLOSED comparison compatibility rejected");
   if(comparison.status()!=
       RealTimeOptimizationBenchmarkComparison.Status.NET_BENEFIT_ASSESSABLE)
     return new Result(Status.INSUFFICIENT_EVIDENCE,null,
         "CLOSED comparison evidence incomplete");
   // The identity material relies on the toString forms of the windows, domains and overhead, so
   // any change to how those types render changes every evidence identity.
   String material=input.baseline()+"|"+input.treatment()+"|"+
       input.baselineDomain()+"|"+input.treatmentDomain()+"|"+
       input.optimizationOverhead()+"|"+comparison.identity();
   String id="sha256:"+ContractValues.sha256(material);
   // Only the baseline domain is kept as the evidence's metric domain; the treatment domain
   // affects the identity but is not stored.
   return new Result(Status.CAPTURED,new Evidence(id,comparison.identity(),
       input.baseline().key(),input.treatment().key(),input.baselineDomain(),
       input.optimizationOverhead(),input.baseline(),input.treatment(),false,false,false),
       "scoped at validated comparison boundary");
 }
}
