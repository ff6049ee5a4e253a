/*
 * Records a sorted set of material identities, each tagged with a retention class, together with
 * their canonical string and its SHA-256 identity. create sorts the entries by identity and then
 * by class name, builds the form and hashes it. The canonical constructor re-sorts the entries and
 * recomputes both values, rejecting any supplied form or identity that disagrees.
 */
package org.evrivel.experiment;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public record RetentionClassification(List<Entry> entries, String canonicalForm, String identity) {
  public RetentionClassification(List<Entry> entries,String canonicalForm,String identity) {
    // A null list counts as empty, and sorting here means two inputs that differ only in order
    // yield the same form.
    entries = entries == null ? List.of() : entries.stream().sorted(Comparator.comparing(Entry::materialIdentity).thenComparing(entry -> entry.classification().name())).toList();
    String form=canonical(entries);
    if(!form.equals(canonicalForm)||!( "sha256:"+ContractValues.sha256(form)).equals(identity)) throw new IllegalArgumentException("retention classification identity mismatch");
    this.entries=entries;this.canonicalForm=canonicalForm;this.identity=identity;
  }
  public static RetentionClassification create(List<Entry> entries){List<Entry> sorted=entries.stream().sorted(Comparator.comparing(Entry::materialIdentity).thenComparing(entry->entry.classification().name())).toList();String form=canonical(sorted);return new RetentionClassification(sorted,form,"sha256:"+ContractValues.sha256(form));}
  public boolean has(Class classification){return entries.stream().anyMatch(entry->entry.classification()==classification);}
  /**
   * Each entry adds an indexed pair, id0 with class0, then id1 with class1, and so on, so an
   * entry's place in the sorted order is part of the hash.
   */
  private static String canonical(List<Entry> entries){StringBuilder out=new StringBuilder("retention-classification-v1|");for(int i=0;i<entries.size();i++){ContractValues.appendCanonical(out,"id"+i,entries.get(i).materialIdentity());ContractValues.appendCanonical(out,"class"+i,entries.get(i).classification().name());}return out.toString();}
  public record Entry(String materialIdentity,Class classification){public Entry{materialIdentity=ContractValues.requireText(materialIdentity,"material identity");Objects.requireNonNull(classification);}}
  public enum Class{AUTHORITATIVE_PERMANENT,CAUSAL_HISTORY_PERMANENT,LINEAGE_PERMANENT,RECONSTRUCTIBLE_DERIVED,AUXILIARY_REVIEWABLE,UNKNOWN_RETAIN}
}
