/*
 * Collapses the separate safety, performance, semantic, comparability and evidence axes plus a
 * reason set into one ExperimentVerdict. Rules are checked in a fixed order, and the first match
 * wins. Two package-level helpers reuse the same reason sets. One reports whether a set holds an
 * abort reason; the other reports any abort, invalidating or insufficient-evidence reason.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Canonical fixed-priority resolver for the independent verdict axes.
 */
public final class ExperimentVerdictResolver {
  private static final Set<ExperimentReason> ABORT_REASONS =
      Collections.unmodifiableSet(EnumSet.of(
          ExperimentReason.RESTART,
          ExperimentReason.APPLY_FAILED,
          ExperimentReason.ROLLBACK_FAILED));
  private static final Set<ExperimentReason> INVALIDATING_REASONS =
      Collections.unmodifiableSet(EnumSet.of(
          ExperimentReason.INVALID_CONTEXT,
          ExperimentReason.CONFOUNDED,
          ExperimentReason.TARGET_DISAPPEARED,
          ExperimentReason.SAMPLING_DEGRADED,
          ExperimentReason.BASELINE_UNSTABLE,
          ExperimentReason.WORKLOAD_DRIFT));

  private ExperimentVerdictResolver() {}

  public static ExperimentVerdict resolve(
      SafetyVerdict safety,
      PerformanceVerdict performance,
      SemanticVerdict semantics,
      ComparabilityVerdict comparability,
      EvidenceQuality evidenceQuality,
      Set<ExperimentReason> reasons) {
    if (safety == null || performance == null || semantics == null || comparability == null || evidenceQuality == null) {
      throw new IllegalArgumentException("all verdict axes are required");
    }
    // A null reason set is treated as empty.
    Set<ExperimentReason> safeReasons = reasons == null ? Set.of() : reasons;
    // Abort reasons beat everything: RESTART together with an UNSAFE safety axis still yields
    // ABORTED, not REJECT.
    if (!Collections.disjoint(safeReasons, ABORT_REASONS)) return ExperimentVerdict.ABORTED;
    if (safety == SafetyVerdict.UNSAFE || semantics == SemanticVerdict.FAIL
        || safeReasons.contains(ExperimentReason.SAFETY_VIOLATION)
        || safeReasons.contains(ExperimentReason.SEMANTIC_FAILURE)) {
      return ExperimentVerdict.REJECT;
    }
    // Reached only when nothing is unsafe or failing; e.g. SAFE, PASS, VALID, SUFFICIENT and
    // IMPROVED with reasons {CONFOUNDED} returns INCONCLUSIVE here.
    if (comparability != ComparabilityVerdict.VALID
        || evidenceQuality != EvidenceQuality.SUFFICIENT
        || safeReasons.contains(ExperimentReason.INSUFFICIENT_EVIDENCE)
        || !Collections.disjoint(safeReasons, INVALIDATING_REASONS)) {
      return ExperimentVerdict.INCONCLUSIVE;
    }
    // Safety or semantics values other than SAFE and PASS that passed the reject step, and
    // inconclusive or near-threshold performance, still block a decision.
    if (safety != SafetyVerdict.SAFE || semantics != SemanticVerdict.PASS
        || performance == PerformanceVerdict.INCONCLUSIVE
        || performance == PerformanceVerdict.UNCERTAIN_NEAR_THRESHOLD) {
      return ExperimentVerdict.INCONCLUSIVE;
    }
    // Every remaining performance value except IMPROVED counts as a rejection.
    return performance == PerformanceVerdict.IMPROVED
        ? ExperimentVerdict.ACCEPT : ExperimentVerdict.REJECT;
  }

  static boolean hasAbortReason(Set<ExperimentReason> reasons) {
    return reasons != null && !Collections.disjoint(reasons, ABORT_REASONS);
  }

  /**
   * Unlike resolve, a SAFETY_VIOLATION or SEMANTIC_FAILURE reason alone does not make this true; a
   * null set gives false.
   */
  static boolean hasLearningInvalidatingReason(Set<ExperimentReason> reasons) {
    if (reasons == null) return false;
    return reasons.contains(ExperimentReason.INSUFFICIENT_EVIDENCE)
        || !Collections.disjoint(reasons, ABORT_REASONS)
        || !Collections.disjoint(reasons, INVALIDATING_REASONS);
  }
}
