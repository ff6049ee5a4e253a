/*
 * Supplies fixed descriptions of the built-in FBB_PACK bootstrap candidate. historicalFbbCandidate
 * returns its candidate spec, with the pilot cap and varintFast set to false. describeKnown
 * matches a catalog entry on that candidate id and only then calls describeFbb. describeFbb copies
 * family, target, group, executor and physical vector from the entry and fills everything else
 * with constants.
 */
package org.evrivel.experiment;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.evrivel.FriendlyByteBufPilotIntervention;

/** Describes Strategy Specs for known built-in bootstrap candidates. */
public final class BootstrapStrategySpecs
{
  private BootstrapStrategySpecs()
  {
  }

  public static CandidateSpec historicalFbbCandidate()
  {
    // Parameter values are strings: the cap is PILOT_CAP as decimal text, and varintFast is
    // "false".
    return new CandidateSpec("FBB_PACK", "pilot-v1", "fixed", null, null,
        Map.of("cap", Integer.toString(FriendlyByteBufPilotIntervention.PILOT_CAP),
            "varintFast", "false"));
  }

  public static Optional<StrategySpec> describeKnown(CandidateCatalogEntry entry)
  {
    // The candidate spec is built only to read its id; a null entry or any other id yields an
    // empty Optional.
    if (entry == null || !entry.candidateId().equals(historicalFbbCandidate().candidateId()))
      return Optional.empty();
    return Optional.of(describeFbb(entry));
  }

  public static StrategySpec describeFbb(CandidateCatalogEntry fbb)
  {
    // The cap defaults to PILOT_CAP and repeats the bounds "1" to "1048576" in both pairs of range
    // fields. Its allowed-value set is empty.
    var cap = new StrategySpec.Parameter("cap", StrategySpec.ParameterType.INTEGER,
        Integer.toString(FriendlyByteBufPilotIntervention.PILOT_CAP), "1", "1048576",
        Set.of(), "1", "1048576");
    // The boolean parameter uses empty strings for all four range fields.
    var fast = new StrategySpec.Parameter("varintFast", StrategySpec.ParameterType.BOOLEAN,
        "false", "", "", Set.of(),
        "", "");
    // The entry's target compatibility, capability and executor are read directly with no null
    // checks. describeKnown guards only against a null entry and a different id.
    return new StrategySpec(StrategySpec.OpenIdentity.of(fbb.candidateFamily()),
        StrategySpec.OpenIdentity.of("BUILTIN_BOOTSTRAP"), fbb.targetCompatibility().targetKey().value(),
        fbb.targetCompatibility().groupKey().value(),
        List.of(new StrategySpec.Primitive(StrategySpec.OpenIdentity.of("BATCH"), Map.of(), Set.of())),
        Map.of("cap", cap, "varintFast", fast), Set.of("network-buffer-pack-observable"),
        Set.of("target-or-binding-change"), "single-target", Set.of("exact-runtime-context"),
        new StrategySpec.Safety(fbb.targetCompatibility().targetKey().value(), Set.of("BATCH"),
            StrategySpec.BlastRadius.SINGLE_TARGET, true, Set.of("semantic-change"),
            Set.of("wire-equivalence"), StrategySpec.RuntimeCapability.LIVE_RUNTIME, true),
        new StrategySpec.Rollback("ao:existing-fbb-rollback", StrategySpec.RollbackLevel.EXACT,
            true),
        new StrategySpec.Binding(StrategySpec.BindingState.BOUND,
            fbb.capability().executor().executorId(),
            fbb.capability().executor().implementationVersion(),
            "org.evrivel.FriendlyByteBufPilotIntervention#physical-state-v1",
            fbb.physicalVector()),
        new StrategySpec.Lineage(StrategySpec.LineageRelation.BOOTSTRAP, Set.of(), "", "", 0),
        "ao:fbb-bootstrap", Set.of("minecraft-1.20.1"));
  }
}
