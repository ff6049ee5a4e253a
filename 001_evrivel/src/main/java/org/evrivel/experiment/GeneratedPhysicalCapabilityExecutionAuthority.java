/*
 * Decides whether a start request may run a registered generated physical driver, and if so issues
 * a capability that carries a hash-based authority identity. authorize checks the inputs and sends
 * one fixed implementation key down a separate status. It then requires a bound, valid,
 * policy-allowed spec whose candidate, implementation key and physical vector agree across the
 * registration, catalog entry and request. Next it finds the driver descriptor and hashes the
 * participating identities into the capability. Capability.matches later compares a request
 * against the stored candidate, implementation key and vector identity, and uses the same
 * vectorIdentity helper that authorize used, so equal vectors give equal identities.
 */
package org.evrivel.experiment;

import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class GeneratedPhysicalCapabilityExecutionAuthority
{
   public enum Status
   {
      AUTHORIZED,
      NOT_GENERAL_GENERATED_DRIVER,
      BLOCKED
   }

   /**
    * Holds the seven identities of an authorization, including the derived vector hash and the
    * authority hash computed from all the others.
    */
   public record Capability(String candidateId, String strategyIdentity, String registrationIdentity, String driverIdentity, String implementationKey, String vectorIdentity, String authorityIdentity)
   {
      /**
       * Each component is passed through ContractValues.requireText and replaced by what it
       * returns, so the stored values are the checked ones.
       */
      public Capability
      {
         candidateId = ContractValues.requireText(candidateId, "candidateId");
         strategyIdentity = ContractValues.requireText(strategyIdentity, "strategyIdentity");
         registrationIdentity = ContractValues.requireText(registrationIdentity, "registrationIdentity");
         driverIdentity = ContractValues.requireText(driverIdentity, "driverIdentity");
         implementationKey = ContractValues.requireText(implementationKey, "implementationKey");
         vectorIdentity = ContractValues.requireText(vectorIdentity, "vectorIdentity");
         authorityIdentity = ContractValues.requireText(authorityIdentity, "authorityIdentity");
      }

      /**
       * Compares only the candidate, the implementation key and a freshly hashed vector identity;
       * the strategy, registration, driver and authority identities play no part in the match.
       */
      public boolean matches(ExperimentCoordinator.AutonomousStartRequest request)
      {
         return request != null && candidateId.equals(request.candidateId().value()) && implementationKey.equals(request.executorImplementationKey()) && vectorIdentity.equals(GeneratedPhysicalCapabilityExecutionAuthority.vectorIdentity(request.physicalVector()));
      }
   }

   /**
    * capability is null for every status except AUTHORIZED.
    */
   public record Result(Status status, Capability capability, String detail)
   {
   }

   public Result authorize(GeneratedCandidateRegistration registration, CandidateCatalogEntry entry, ExperimentCoordinator.AutonomousStartRequest request, SortedMap<String, PhysicalInterventionDriver.Descriptor> descriptors)
   {
      // All four inputs are checked here, before anything dereferences them.
      if(registration == null || entry == null || request == null || descriptors == null) return new Result(Status.BLOCKED,null,"general generated driver inputs missing");
      StrategySpec spec = registration.strategySpec();
      // This fixed key is tested before the binding checks, so a spec with this key returns
      // NOT_GENERAL_GENERATED_DRIVER even when it is unbound or invalid.
      if("org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1".equals(spec.binding().implementationKey())) return new Result(Status.NOT_GENERAL_GENERATED_DRIVER,null,"historical FBB uses existing closed boundaries");
      // The checks short-circuit in order, binding state first, and any failure gives the same
      // BLOCKED detail, so the detail does not say which check failed.
      if(spec.binding().state()!=StrategySpec.BindingState.BOUND || !new StrategySpecValidator().validate(spec).valid()
      || !new PlayerIntentProtectionPolicy().evaluate(spec).allowed()
      || !new ModBehaviorPreservationPolicy().evaluate(spec).allowed()
      || !registration.candidate().candidateId().equals(entry.candidateId())
      || !request.candidateId().equals(registration.candidate().candidateId())
      || !request.executorImplementationKey().equals(spec.binding().implementationKey())
      || !request.physicalVector().equals(spec.binding().physicalVector())) return new Result(Status.BLOCKED,null,"generated physical binding mismatch");
      // The spec's key is the lookup key; the previous check has already required the request's
      // key to equal it.
      PhysicalInterventionDriver.Descriptor descriptor = exactDescriptor(spec.binding().implementationKey(), descriptors);
      // The intent policy runs a second time, now with the concrete descriptor and the request's
      // vector rather than the spec alone.
      if(descriptor==null || !new PlayerIntentProtectionPolicy().evaluate(descriptor,request.physicalVector()).allowed())return new Result(Status.BLOCKED,null,"registered generated physical driver unavailable or policy blocked");
      String vector = vectorIdentity(request.physicalVector());
      // The labels and their order are fixed; changing either changes every authority identity
      // produced from here on.
      StringBuilder canonical = new StringBuilder(); ContractValues.appendCanonical(canonical,"candidate",request.candidateId().value()); ContractValues.appendCanonical(canonical,"strategy",spec.identity().value()); ContractValues.appendCanonical(canonical,"registration",registration.registrationIdentity()); ContractValues.appendCanonical(canonical,"driver",descriptor.driverIdentity()); ContractValues.appendCanonical(canonical,"implementation",descriptor.implementationKey()); ContractValues.appendCanonical(canonical,"vector",vector);
      String authority = "generated-physical-start:sha256:"+ContractValues.sha256(canonical.toString());
      return new Result(Status.AUTHORIZED,new Capability(request.candidateId().value(),spec.identity().value(),registration.registrationIdentity(),descriptor.driverIdentity(),descriptor.implementationKey(),vector,authority),"exact registered generated physical driver authorized for existing causal engine");
   }

   // Uses the directly registered descriptor, or else assembles a composite one from its registered components.
   private static PhysicalInterventionDriver.Descriptor exactDescriptor(String implementationKey,SortedMap<String,PhysicalInterventionDriver.Descriptor> descriptors)
   {
      // A directly registered descriptor wins, even when the key also has composite form.
      PhysicalInterventionDriver.Descriptor direct = descriptors.get(implementationKey); if(direct!=null)return direct;
      // An unregistered key that is not composite has no descriptor.
      if(!CompositePhysicalInterventionDriver.isCompositeKey(implementationKey))return null;
      // Every component must be registered, and the assembled composite must report exactly the
      // requested key. Any RuntimeException from splitting or assembling becomes null, which
      // authorize reports as BLOCKED.
      try{ArrayList<PhysicalInterventionDriver.Descriptor> components=new ArrayList<>(); for(String componentKey:CompositePhysicalInterventionDriver.componentImplementationKeys(implementationKey)){PhysicalInterventionDriver.Descriptor component=descriptors.get(componentKey); if(component==null)return null; components.add(component);} PhysicalInterventionDriver.Descriptor composite=CompositePhysicalInterventionDriver.descriptorFromComponents(components); return implementationKey.equals(composite.implementationKey())?composite:null;}catch(RuntimeException invalid){return null;}
   }

   /**
    * A null vector hashes as an empty map. Copying into a TreeMap sorts the entries by key, so
    * {b=2, a=1} and {a=1, b=2} produce the same identity. Each entry appends a "k" field and then
    * a "v" field.
    */
   static String vectorIdentity(Map<String,String> vector){StringBuilder out=new StringBuilder(); new TreeMap<>(vector==null?Map.of():vector).forEach((key,value)->{ContractValues.appendCanonical(out,"k",key);ContractValues.appendCanonical(out,"v",value);}); return "sha256:"+ContractValues.sha256(out.toString());}
}
