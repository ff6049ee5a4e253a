/*
 * Merges local candidate knowledge and imported knowledge records into groups keyed by candidate
 * id and context key, keeping each entry's origin and provenance. Each group is labelled by
 * whether its sources agree. derive collects local entries first, then imported ones in
 * knowledgeIdentity order, then sorts each group and decides its Relation. An optional candidate
 * filter narrows both sides to one id. Every collection handed out is a sorted, read-only copy, so
 * equal inputs give equal views.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Read-only, provenance-preserving local+imported descriptive knowledge view. */
public record FederatedKnowledgeView(Map<String, Group> groups) {

  public enum Origin { LOCAL_CAUSAL_KNOWLEDGE, IMPORTED_EXTERNAL_KNOWLEDGE }
  public enum Relation { LOCAL_ONLY, IMPORTED_ONLY, COEXIST_COMPATIBLE, CONFLICT }

  public record Entry(
      Origin origin, String candidateId, String contextKey, CandidateDescriptor lineage,
      CandidateKnowledgeSnapshot.ExactContextKnowledge knowledge, String knowledgeIdentity,
      String sourceInstanceFingerprint, Map<String, String> provenance) {
    /**
     * Missing identity or fingerprint become empty strings, and provenance is copied into a sorted
     * read-only map.
     */
    public Entry {
      if (origin == null || candidateId == null || contextKey == null
          || lineage == null || knowledge == null) {
        throw new IllegalArgumentException();
      }
      knowledgeIdentity = knowledgeIdentity == null ? "" : knowledgeIdentity;
      sourceInstanceFingerprint = sourceInstanceFingerprint == null ? "" : sourceInstanceFingerprint;
      provenance = provenance == null ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(provenance));
    }
    public boolean grantsProductiveAuthority() { return false; }
    /**
     * Only local entries count as local experiments, whatever an imported entry contains.
     */
    public boolean countsAsLocalExperiment() { return origin == Origin.LOCAL_CAUSAL_KNOWLEDGE; }
  }

  public record Group(String semanticKey, Relation relation, List<Entry> entries) {
    /**
     * List.copyOf makes the list immutable and rejects a null list or null entries.
     */
    public Group { entries = List.copyOf(entries); }
    public boolean grantsProductiveAuthority() { return false; }
  }

  public FederatedKnowledgeView {
    // Copying into a TreeMap makes groups iterate in key order, and a null map throws.
    groups = Collections.unmodifiableMap(new TreeMap<>(groups));
  }

  public static FederatedKnowledgeView derive(
      CandidateKnowledgeSnapshot local,
      List<DurableImportedKnowledgeSource.ImportedKnowledgeRecord> imported) {
    // A null filter means every local candidate and every imported record.
    return derive(local, imported, null);
  }

  public static FederatedKnowledgeView deriveForCandidate(
      CandidateKnowledgeSnapshot local,
      List<DurableImportedKnowledgeSource.ImportedKnowledgeRecord> imported, String candidateId) {
    // A blank id is rejected rather than treated as unfiltered, because only null means all
    // candidates.
    if (candidateId == null || candidateId.isBlank()) {
      throw new IllegalArgumentException("candidate required");
    }
    return derive(local, imported, candidateId);
  }

  private static FederatedKnowledgeView derive(
      CandidateKnowledgeSnapshot local,
      List<DurableImportedKnowledgeSource.ImportedKnowledgeRecord> imported, String candidateFilter) {
    if (local == null || imported == null) {
      throw new IllegalArgumentException("sources required");
    }
    TreeMap<String, List<Entry>> collected = new TreeMap<>();
    if (candidateFilter == null) {
      local.candidates().values().forEach(candidate -> addLocalCandidate(collected, candidate));
    } else {
      // A filtered candidate absent from the local snapshot adds no local entries, but its
      // imported records are still grouped.
      CandidateKnowledgeSnapshot.CandidateKnowledge candidate = local.candidates().get(candidateFilter);
      if (candidate != null) {
        addLocalCandidate(collected, candidate);
      }
    }

    // Imported records match by exact candidate id and are added in knowledgeIdentity order, so
    // each group receives them in a stable order.
    imported.stream().filter(record -> candidateFilter == null
            || candidateFilter.equals(record.envelope().candidateDescriptor().candidateId().value()))
        .sorted(Comparator.comparing(
        DurableImportedKnowledgeSource.ImportedKnowledgeRecord::knowledgeIdentity))
        .forEach(record -> {
          SharedKnowledgeBoundary.KnowledgeEnvelope envelope = record.envelope();
          add(collected, new Entry(Origin.IMPORTED_EXTERNAL_KNOWLEDGE,
              envelope.candidateDescriptor().candidateId().value(),
              envelope.exactContext().contextKey(), envelope.candidateDescriptor(),
              envelope.exactContext(), envelope.knowledgeIdentity(),
              envelope.sourceInstanceFingerprint(), envelope.provenance()));
        });

    TreeMap<String, Group> groups = new TreeMap<>();
    collected.forEach((key, entries) -> {
      // Origin order puts LOCAL_CAUSAL_KNOWLEDGE first, so in a mixed group the first entry is
      // always local and serves as the reference.
      entries.sort(Comparator.comparing(Entry::origin).thenComparing(Entry::knowledgeIdentity));
      boolean localPresent = entries.stream().anyMatch(entry ->
          entry.origin() == Origin.LOCAL_CAUSAL_KNOWLEDGE);
      boolean importedPresent = entries.stream().anyMatch(entry ->
          entry.origin() == Origin.IMPORTED_EXTERNAL_KNOWLEDGE);
      Relation relation;
      if (!importedPresent) {
        relation = Relation.LOCAL_ONLY;
      } else if (!localPresent) {
        relation = Relation.IMPORTED_ONLY;
      } else {
        Entry first = entries.get(0);
        // Every entry must equal the local reference in both lineage and knowledge. Example: one
        // local and two imported entries, with one imported knowledge differing, give CONFLICT for
        // the whole group.
        boolean compatible = entries.stream().allMatch(entry ->
            entry.lineage().equals(first.lineage()) && entry.knowledge().equals(first.knowledge()));
        relation = compatible ? Relation.COEXIST_COMPATIBLE : Relation.CONFLICT;
      }
      groups.put(key, new Group(key, relation, entries));
    });
    return new FederatedKnowledgeView(groups);
  }

  public boolean grantsProductiveAuthority() { return false; }

  private static void addLocalCandidate(
      Map<String, List<Entry>> collected, CandidateKnowledgeSnapshot.CandidateKnowledge candidate) {
    candidate.exactContexts().values().forEach(exact -> {
      // All of a candidate's contexts share one lineage, the variant with the lowest
      // descriptorHash. A candidate with no described variants throws instead of producing
      // entries.
      CandidateDescriptor descriptor = candidate.describedCandidateVariants().values().stream()
          .sorted(Comparator.comparing(CandidateDescriptor::descriptorHash)).findFirst()
          .orElseThrow();
      add(collected, new Entry(Origin.LOCAL_CAUSAL_KNOWLEDGE, candidate.candidateId(),
          exact.contextKey(), descriptor, exact, "", "", Map.of("source", "local-causal-ledger")));
    });
  }

  private static void add(Map<String, List<Entry>> values, Entry entry) {
    // Joining candidate id and context key with a bar puts local and imported entries for the same
    // pair into one group.
    String key = entry.candidateId() + "|" + entry.contextKey();
    values.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entry);
  }
}
