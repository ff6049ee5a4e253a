/*
 * Classifies each semantic group of a federated knowledge view against the local decision context,
 * yielding descriptive statuses that carry no authority. assess walks the view's groups. For every
 * entry it runs the applicability matcher, plus an environment transfer assessment for imported
 * external entries only. A group's status is picked by precedence: a CONFLICT relation first, then
 * any mismatch or incompatible transfer, then any entry that is neither a strong match nor an
 * imported transfer hint, and only otherwise the relation's applicable status. Result maps and
 * entry lists are read-only copies, and every record reports grantsProductiveAuthority as false.
 */
package org.evrivel.experiment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Associates federated provenance with immutable applicability assessments; grants no authority. */
public final class FederatedApplicabilityConsumptionPreflight {
  public enum Status {
    LOCALLY_APPLICABLE_LOCAL, LOCALLY_APPLICABLE_IMPORTED, COEXIST_APPLICABLE,
    CONFLICT_REQUIRES_ISOLATION, INCOMPATIBLE, INSUFFICIENT
  }

  /**
   * transfer is null for entries that are not imported; the two-argument constructor builds one
   * that way.
   */
  public record EntryAssessment(FederatedKnowledgeView.Entry entry, ApplicabilityAssessment applicability,
      EnvironmentKnowledgeTransferAssessment.Result transfer) {
    public EntryAssessment(FederatedKnowledgeView.Entry entry, ApplicabilityAssessment applicability) {
      this(entry, applicability, null);
    }
    public boolean grantsProductiveAuthority() { return false; }
    /**
     * False whenever no transfer assessment was made, so non-imported entries are never
     * hint-eligible.
     */
    public boolean transferHintEligible() {
      return transfer != null && transfer.eligibleAsHint();
    }
  }
  public record GroupAssessment(String semanticKey, Status status,
      List<EntryAssessment> entries, String detail) {
    public GroupAssessment { entries = List.copyOf(entries); }
    public boolean grantsProductiveAuthority() { return false; }
  }
  public record Result(Map<String, GroupAssessment> groups) {
    /**
     * Copied into a TreeMap so groups iterate in key order, then wrapped read-only.
     */
    public Result { groups = Collections.unmodifiableMap(new TreeMap<>(groups)); }
    public boolean grantsProductiveAuthority() { return false; }
  }

  /**
   * One matcher serves all calls; a fresh transfer assessor is created for each imported entry.
   */
  private final ContextApplicabilityMatcher matcher = new ContextApplicabilityMatcher();

  /**
   * A null view or context throws instead of yielding a result.
   */
  public Result assess(FederatedKnowledgeView view, CurrentDecisionContext localContext) {
    if (view == null || localContext == null) {
      throw new IllegalArgumentException("view/context required");
    }
    TreeMap<String, GroupAssessment> out = new TreeMap<>();
    // Each group is assessed on its own, and output keys match the view's group keys.
    view.groups().forEach((key, group) -> out.put(key, assess(group, localContext)));
    return new Result(out);
  }

  private GroupAssessment assess(FederatedKnowledgeView.Group group, CurrentDecisionContext current) {
    List<EntryAssessment> entries = group.entries().stream().map(entry -> {
      var knowledge = entry.knowledge();
      var applicability = matcher.assess(current, knowledge.environmentDescriptor(),
          knowledge.targetDescriptor(), knowledge.contextRichness());
      var transfer = entry.origin() == FederatedKnowledgeView.Origin.IMPORTED_EXTERNAL_KNOWLEDGE
          ? new EnvironmentKnowledgeTransferAssessment().assess(current,
              knowledge.environmentDescriptor(), knowledge.targetDescriptor(),
              knowledge.contextRichness())
          : null;
      return new EntryAssessment(entry, applicability, transfer);
    }).toList();
    // Conflict is decided before any entry result is read, so a conflict group stays isolated even
    // when every entry is EXACT.
    if (group.relation() == FederatedKnowledgeView.Relation.CONFLICT) {
      return result(group, Status.CONFLICT_REQUIRES_ISOLATION, entries,
          "conflicting facts remain isolated regardless of evidence volume or origin");
    }
    // A single failing entry makes the whole group INCOMPATIBLE; two EXACT local entries plus one
    // imported entry with an INCOMPATIBLE transfer give INCOMPATIBLE.
    boolean mismatch = entries.stream().anyMatch(e -> e.applicability().classification()
        == ApplicabilityClassification.MISMATCH
        || (e.transfer() != null && e.transfer().status()
            == EnvironmentKnowledgeTransferAssessment.Status.INCOMPATIBLE));
    if (mismatch) {
      return result(group, Status.INCOMPATIBLE, entries,
          "one or more entries are incompatible with local side/target/runtime context");
    }
    // && binds tighter than ||, so the TRANSFER_HINT route counts only for imported entries; any
    // other classification makes the group INSUFFICIENT. An empty group passes both checks and
    // gets its relation's applicable status.
    boolean allApplicable = entries.stream().allMatch(e -> {
      var c = e.applicability().classification();
      return c == ApplicabilityClassification.EXACT
          || c == ApplicabilityClassification.STRONG_MATCH
          || e.entry().origin() == FederatedKnowledgeView.Origin.IMPORTED_EXTERNAL_KNOWLEDGE
              && e.transfer() != null && e.transfer().status()
                  == EnvironmentKnowledgeTransferAssessment.Status.TRANSFER_HINT;
    });
    if (!allApplicable) {
      return result(group, Status.INSUFFICIENT, entries,
          "unknown context or unproven partial transfer cannot influence local work");
    }
    // CONFLICT has already returned above, so its branch is unreachable and throws only to keep
    // the switch exhaustive.
    var status = switch (group.relation()) {
      case LOCAL_ONLY -> Status.LOCALLY_APPLICABLE_LOCAL;
      case IMPORTED_ONLY -> Status.LOCALLY_APPLICABLE_IMPORTED;
      case COEXIST_COMPATIBLE -> Status.COEXIST_APPLICABLE;
      case CONFLICT -> throw new IllegalStateException();
    };
    return result(group, status, entries, "applicable descriptive knowledge; no selection or authority granted");
  }

  private static GroupAssessment result(FederatedKnowledgeView.Group group, Status status,
      List<EntryAssessment> entries, String detail) {
    return new GroupAssessment(group.semanticKey(), status, entries, detail);
  }
}
