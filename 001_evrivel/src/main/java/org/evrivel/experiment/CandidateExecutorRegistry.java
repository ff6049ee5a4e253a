/*
 * Decides whether a resolved candidate may be bound to a registered executor binding. The
 * constructor indexes the supplied bindings by candidate id string into a sorted, read-only map.
 * resolve checks the resolution, looks up that id and compares executors, and always answers with
 * a Result that carries a status and a reason. fbbDefaults builds a one-binding registry from a
 * catalog entry and the fixed implementation key.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.evrivel.FriendlyByteBufPilotIntervention;

public final class CandidateExecutorRegistry {

  public static final String FBB_IMPLEMENTATION_KEY = "org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1";

  public enum Status { BOUND, UNAVAILABLE, CONFLICT }
  public enum Reason { EXACT_IDENTITY, CANDIDATE_NOT_RESOLVED, BINDING_ABSENT, EXECUTOR_CONFLICT }

  /**
   * The compact constructor ties the binding to the status: BOUND with a null binding throws, and
   * so does any other status with a binding.
   */
  public record Result(Status status, Reason reason, CandidateExecutorBinding binding) {
    public Result {
      if (status == null || reason == null) throw new IllegalArgumentException("status/reason required");
      if ((status == Status.BOUND) != (binding != null)) {
        throw new IllegalArgumentException("only BOUND may carry a binding");
      }
    }

    public boolean bound() {
      return status == Status.BOUND;
    }

    /**
     * Returns false for every status, BOUND included, so a bound result does not by itself make
     * this method say yes.
     */
    public boolean allowedToRun() {
      return false;
    }
  }

  private final SortedMap<String, CandidateExecutorBinding> bindings;

  public CandidateExecutorRegistry(Collection<CandidateExecutorBinding> supplied) {
    if (supplied == null) throw new IllegalArgumentException("bindings are required");
    var index = new TreeMap<String, CandidateExecutorBinding>();
    for (var binding : supplied) {
      if (binding == null) throw new IllegalArgumentException("binding is required");
      // putIfAbsent returns the earlier binding when an id string repeats, so a duplicate aborts
      // construction instead of silently replacing the first binding.
      if (index.putIfAbsent(binding.candidateId().value(), binding) != null) {
        throw new IllegalArgumentException("duplicate candidate binding");
      }
    }
    // Keys iterate in natural String order, and bindings() hands out this read-only view.
    bindings = Collections.unmodifiableSortedMap(index);
  }

  /**
   * Builds a registry holding only the binding for the exact FBB pilot candidate; throws if the
   * catalog does not contain that candidate.
   */
  public static CandidateExecutorRegistry fbbDefaults(CandidateCatalog catalog) {
    if (catalog == null) throw new IllegalArgumentException("catalog is required");
    // The id is derived from a fixed spec that includes the pilot cap and varintFast "false", so a
    // catalog entry built with any other parameter yields a different id and is not found.
    var exactFbb = new CandidateSpec(
        "FBB_PACK", "pilot-v1", "fixed",
        null, null,
        Map.of("cap", Integer.toString(FriendlyByteBufPilotIntervention.PILOT_CAP),
            "varintFast", "false")).candidateId();
    var entry = catalog.find(exactFbb).orElseThrow(
        () -> new IllegalArgumentException("exact FBB catalog entry absent"));
    return new CandidateExecutorRegistry(List.of(CandidateExecutorBinding.fromCatalog(
        entry, FBB_IMPLEMENTATION_KEY)));
  }

  public Result resolve(CandidateResolution resolution) {
    // The checks run in a fixed order. A null or non-RESOLVED resolution, or one with no executor,
    // gives CANDIDATE_NOT_RESOLVED before any lookup. A missing binding then gives BINDING_ABSENT,
    // and a different executor gives CONFLICT.
    if (resolution == null || resolution.status() != CandidateResolution.Status.RESOLVED
        || resolution.capability().executor() == null) {
      return new Result(Status.UNAVAILABLE, Reason.CANDIDATE_NOT_RESOLVED, null);
    }
    var binding = bindings.get(resolution.candidateId().value());
    if (binding == null) {
      return new Result(Status.UNAVAILABLE, Reason.BINDING_ABSENT, null);
    }
    // A binding that exists but names another executor is reported as CONFLICT and is not attached
    // to the result.
    if (!binding.executor().equals(resolution.capability().executor())) {
      return new Result(Status.CONFLICT, Reason.EXECUTOR_CONFLICT, null);
    }
    return new Result(Status.BOUND, Reason.EXACT_IDENTITY, binding);
  }

  public SortedMap<String, CandidateExecutorBinding> bindings() {
    return bindings;
  }
}
