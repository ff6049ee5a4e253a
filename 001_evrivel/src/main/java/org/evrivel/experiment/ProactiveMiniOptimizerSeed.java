/*
 * Derives a seed from a validated surface and guards it with two digests. seedIdentity covers the
 * surface fields that define what is observed. provenanceIdentity binds that seed to the exact
 * surface identity, exact pack and creation time. from computes both, and the canonical
 * constructor recomputes and compares them, so a seed read back from storage is accepted only if
 * its fields still produce both stored digests.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

public record ProactiveMiniOptimizerSeed(
    int schemaVersion,
    String seedIdentity,
    String semanticSurfaceKey,
    String surfaceIdentity,
    String ownerId,
    ProactiveEcosystemSurface.Domain domain,
    String exactTargetKey,
    String exactGroupKey,
    String runtimeSide,
    String packFamilyId,
    String packExactId,
    SortedSet<String> observationPrimitives,
    long createdAtEpochMs,
    String provenanceIdentity) {
  public static final int SCHEMA_VERSION = 1;

  /**
   * Unlike the surface, ownerId is neither trimmed nor lowercased here, and pack ids only have to
   * be text rather than the sha256 format; values taken from a surface are already normalized.
   */
  public ProactiveMiniOptimizerSeed {
    if (schemaVersion != SCHEMA_VERSION)
      throw new IllegalArgumentException("unsupported proactive seed schema");
    semanticSurfaceKey =
        ContractValues.requireText(semanticSurfaceKey, "semanticSurfaceKey");
    surfaceIdentity = ContractValues.requireText(surfaceIdentity, "surfaceIdentity");
    ownerId = ownerId == null ? "" : ownerId;
    Objects.requireNonNull(domain, "domain");
    exactTargetKey = exactTargetKey == null ? "" : exactTargetKey;
    exactGroupKey = exactGroupKey == null ? "" : exactGroupKey;
    runtimeSide = ContractValues.requireText(runtimeSide, "runtimeSide");
    packFamilyId = ContractValues.requireText(packFamilyId, "packFamilyId");
    packExactId = ContractValues.requireText(packExactId, "packExactId");
    observationPrimitives = immutable(observationPrimitives);
    if (observationPrimitives.isEmpty())
      throw new IllegalArgumentException("proactive seed requires observation primitives");
    // A negative creation time is refused, so from(surface, -1) throws.
    if (createdAtEpochMs < 0L) throw new IllegalArgumentException("negative seed time");
    String expectedSeed =
        seedIdentity(
            semanticSurfaceKey,
            ownerId,
            domain,
            exactTargetKey,
            exactGroupKey,
            runtimeSide,
            packFamilyId,
            observationPrimitives);
    if (!expectedSeed.equals(seedIdentity))
      throw new IllegalArgumentException("proactive seed identity mismatch");
    // Provenance uses the supplied seedIdentity, which the check above has already shown equals
    // the recomputed one.
    String expectedProvenance =
        provenance(seedIdentity, surfaceIdentity, packExactId, createdAtEpochMs);
    if (!expectedProvenance.equals(provenanceIdentity))
      throw new IllegalArgumentException("proactive seed provenance mismatch");
  }

  /**
   * nowMs becomes createdAtEpochMs and feeds only the provenance digest, so calls on one surface
   * at 1000 and 2000 ms give equal seedIdentity but different provenanceIdentity.
   */
  public static ProactiveMiniOptimizerSeed from(
      ProactiveEcosystemSurface surface, long nowMs) {
    Objects.requireNonNull(surface, "surface");
    String seed =
        seedIdentity(
            surface.semanticKey(),
            surface.ownerId(),
            surface.domain(),
            surface.exactTargetKey(),
            surface.exactGroupKey(),
            surface.runtimeSide(),
            surface.packFamilyId(),
            surface.observationPrimitives());
    return new ProactiveMiniOptimizerSeed(
        SCHEMA_VERSION,
        seed,
        surface.semanticKey(),
        surface.surfaceIdentity(),
        surface.ownerId(),
        surface.domain(),
        surface.exactTargetKey(),
        surface.exactGroupKey(),
        surface.runtimeSide(),
        surface.packFamilyId(),
        surface.packExactId(),
        surface.observationPrimitives(),
        nowMs,
        provenance(seed, surface.surfaceIdentity(), surface.packExactId(), nowMs));
  }

  public boolean exactTargetBound() {
    return !exactTargetKey.isBlank() && !exactGroupKey.isBlank();
  }

  /**
   * Kind, ownerVersion, parent, surfaceIdentity and packExactId are left out, so surfaces that
   * differ only in those, such as one semantic key under two exact packs, share one seedIdentity;
   * field order and labels are part of every stored digest.
   */
  private static String seedIdentity(
      String semantic,
      String owner,
      ProactiveEcosystemSurface.Domain domain,
      String target,
      String group,
      String side,
      String family,
      Collection<String> primitives) {
    StringBuilder out = new StringBuilder(512);
    ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
    ContractValues.appendCanonical(out, "surface", semantic);
    ContractValues.appendCanonical(out, "owner", owner == null ? "" : owner);
    ContractValues.appendCanonical(out, "domain", domain.name());
    ContractValues.appendCanonical(out, "target", target == null ? "" : target);
    ContractValues.appendCanonical(out, "group", group == null ? "" : group);
    ContractValues.appendCanonical(out, "side", side);
    ContractValues.appendCanonical(out, "family", family);
    new TreeSet<>(primitives)
        .forEach(v -> ContractValues.appendCanonical(out, "observe", v));
    return "proactive-mini-seed:sha256:" + ContractValues.sha256(out.toString());
  }

  /**
   * Adding packExactId and the creation time gives each pack and moment its own provenance, which
   * the store uses as its revision key.
   */
  private static String provenance(
      String seed, String surface, String exact, long now) {
    StringBuilder out = new StringBuilder(256);
    ContractValues.appendCanonical(out, "seed", seed);
    ContractValues.appendCanonical(out, "surfaceIdentity", surface);
    ContractValues.appendCanonical(out, "packExact", exact);
    ContractValues.appendCanonical(out, "created", Long.toString(now));
    return "proactive-mini-seed-provenance:sha256:" + ContractValues.sha256(out.toString());
  }

  /**
   * A null source gives an empty set, which the constructor rejects; duplicates collapse.
   */
  private static SortedSet<String> immutable(Collection<String> source) {
    TreeSet<String> out = new TreeSet<>();
    if (source != null)
      for (String value : source)
        out.add(ContractValues.requireText(value, "observationPrimitive"));
    return Collections.unmodifiableSortedSet(out);
  }
}
