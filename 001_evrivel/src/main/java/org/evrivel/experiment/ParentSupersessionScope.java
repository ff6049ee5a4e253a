/*
 * Compares harmful scopes against trusted child scopes, splits the harmful ones into covered and
 * uncovered, and grades the coverage. The result is stamped with a canonical string and "sha256:"
 * plus its hash. assess derives all of this from two raw lists. The constructor normalizes every
 * list again, rebuilds the canonical string from the stored lists, and rejects the value if
 * canonicalForm or identity differs.
 */
package org.evrivel.experiment;

import java.util.List;

public record ParentSupersessionScope(List<String> harmfulScopes,List<String> trustedChildScopes,
 List<String> coveredScopes,List<String> uncoveredScopes,Coverage health,String canonicalForm,String identity){
 public enum Coverage{FULL,PARTIAL,NONE,UNKNOWN}
 public ParentSupersessionScope{harmfulScopes=normalized(harmfulScopes);trustedChildScopes=normalized(trustedChildScopes);
 coveredScopes=normalized(coveredScopes);uncoveredScopes=normalized(uncoveredScopes);if(health==null)throw new IllegalArgumentException("coverage health required");
 String c=canonical(harmfulScopes,trustedChildScopes,coveredScopes,uncoveredScopes,health);if(!c.equals(canonicalForm)||!("sha256:"+ContractValues.sha256(c)).equals(identity))throw new IllegalArgumentException("coverage identity mismatch");}
 /**
  * Harmful [a, b] with trusted [b, c] gives covered [b], uncovered [a] and PARTIAL. No harmful
  * scopes gives UNKNOWN even when trusted ones exist.
  */
 public static ParentSupersessionScope assess(List<String> harmful,List<String> trusted){List<String>h=normalized(harmful),t=normalized(trusted);List<String>covered=h.stream().filter(t::contains).toList(),uncovered=h.stream().filter(s->!t.contains(s)).toList();Coverage state=h.isEmpty()?Coverage.UNKNOWN:covered.isEmpty()?Coverage.NONE:uncovered.isEmpty()?Coverage.FULL:Coverage.PARTIAL;String c=canonical(h,t,covered,uncovered,state);return new ParentSupersessionScope(h,t,covered,uncovered,state,c,"sha256:"+ContractValues.sha256(c));}
 /**
  * Entries are trimmed, with null or blank ones dropped, then de-duplicated and sorted. " b" and
  * "b" collapse to one entry, and the same scopes in any order give the same identity.
  */
 private static List<String> normalized(List<String> values){if(values==null)return List.of();return values.stream().map(v->v==null?"":v.trim()).filter(v->!v.isEmpty()).distinct().sorted().toList();}
 private static String canonical(List<String>h,List<String>t,List<String>c,List<String>u,Coverage x){StringBuilder b=new StringBuilder("parent-supersession-scope-v1|");ContractValues.appendCanonical(b,"harmful",String.join(",",h));ContractValues.appendCanonical(b,"trusted",String.join(",",t));ContractValues.appendCanonical(b,"covered",String.join(",",c));ContractValues.appendCanonical(b,"uncovered",String.join(",",u));ContractValues.appendCanonical(b,"health",x.name());return b.toString();}}
