/*
 * Describes, under a content-derived identity, what a primitive can contribute and what it
 * requires. The constructor turns each string collection into an unmodifiable sorted set and
 * copies parameterSchema into an unmodifiable sorted map, with null becoming empty. It then writes
 * every field in a fixed key order: primitive, capability, trait, observable, parameter.<key>,
 * binding, safety, incompatible. The identity must equal "sha256:" plus the hash of that text, so
 * changing any element or reordering these keys changes it. create builds the same text from its
 * inputs and passes the matching identity.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/** Validated descriptor of the capabilities a primitive may contribute. */
public record OptimizationPrimitiveCapability(String primitiveIdentity,SortedSet<String>capabilities,SortedSet<String>compatibleTargetTraits,SortedSet<String>requiredObservables,SortedMap<String,String>parameterSchema,SortedSet<String>bindingRequirements,SortedSet<String>safetyRequirements,SortedSet<String>incompatiblePrimitiveIdentities,String identity){public OptimizationPrimitiveCapability{primitiveIdentity=ContractValues.requireText(primitiveIdentity,"primitiveIdentity");capabilities=set(capabilities);compatibleTargetTraits=set(compatibleTargetTraits);requiredObservables=set(requiredObservables);bindingRequirements=set(bindingRequirements);safetyRequirements=set(safetyRequirements);incompatiblePrimitiveIdentities=set(incompatiblePrimitiveIdentities);parameterSchema=Collections.unmodifiableSortedMap(new TreeMap<>(parameterSchema==null?Map.of():parameterSchema));StringBuilder b=new StringBuilder();ContractValues.appendCanonical(b,"primitive",primitiveIdentity);capabilities.forEach(v->ContractValues.appendCanonical(b,"capability",v));compatibleTargetTraits.forEach(v->ContractValues.appendCanonical(b,"trait",v));requiredObservables.forEach(v->ContractValues.appendCanonical(b,"observable",v));parameterSchema.forEach((k,v)->ContractValues.appendCanonical(b,"parameter."+k,v));bindingRequirements.forEach(v->ContractValues.appendCanonical(b,"binding",v));safetyRequirements.forEach(v->ContractValues.appendCanonical(b,"safety",v));incompatiblePrimitiveIdentities.forEach(v->ContractValues.appendCanonical(b,"incompatible",v));if(!("sha256:"+ContractValues.sha256(b.toString())).equals(identity))throw new IllegalArgumentException("capability identity mismatch");}public static OptimizationPrimitiveCapability create(String p,Collection<String>capabilities,Collection<String>traits,Collection<String>observables,Map<String,String>parameters,Collection<String>binding,Collection<String>safety,Collection<String>incompatible){SortedSet<String>c=set(capabilities),t=set(traits),o=set(observables),b=set(binding),s=set(safety),i=set(incompatible);SortedMap<String,String>params=Collections.unmodifiableSortedMap(new TreeMap<>(parameters==null?Map.of():parameters));StringBuilder x=new StringBuilder();ContractValues.appendCanonical(x,"primitive",p);c.forEach(v->ContractValues.appendCanonical(x,"capability",v));t.forEach(v->ContractValues.appendCanonical(x,"trait",v));o.forEach(v->ContractValues.appendCanonical(x,"observable",v));params.forEach((k,v)->ContractValues.appendCanonical(x,"parameter."+k,v));b.forEach(v->ContractValues.appendCanonical(x,"binding",v));s.forEach(v->ContractValues.appendCanonical(x,"safety",v));i.forEach(v->ContractValues.appendCanonical(x,"incompatible",v));return new OptimizationPrimitiveCapability(p,c,t,o,params,b,s,i,"sha256:"+ContractValues.sha256(x.toString()));}
/**
 * Null becomes an empty set, and every element passes requireText under the label "descriptor".
 * Duplicates collapse and order is fixed, so ["b","a","a"] becomes [a, b], and the identity does
 * not depend on input order or repetition. Unlike the hypothesis sets, there is no size cap here.
 */
private static SortedSet<String> set(Collection<String> v){TreeSet<String>r=new TreeSet<>();if(v!=null)v.forEach(x->r.add(ContractValues.requireText(x,"descriptor")));return Collections.unmodifiableSortedSet(r);}}
