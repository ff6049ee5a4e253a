/*
 * Builds and validates an immutable surface record whose surfaceIdentity is a SHA-256 digest of
 * its normalized fields, so a record whose stated identity does not match its content is refused.
 * create normalizes its inputs, computes the digest with identity() and passes everything to the
 * canonical constructor. The constructor normalizes again and recomputes the digest to compare.
 * Both paths share normalize, immutable and hash, which keeps them in agreement. from maps a
 * target subsystem to a domain, and baselineObservationPrimitives supplies a default primitive
 * set.
 */
package org.evrivel.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.evrivel.target.TargetIdentity;

/**
 * Immutable proactive surface vocabulary.
 *
 * Root/domain surfaces may have blank exact target/group keys.
 */
public record ProactiveEcosystemSurface(
    int schemaVersion,
    String semanticKey,
    String surfaceIdentity,
    Kind kind,
    String ownerId,
    String ownerVersion,
    Domain domain,
    String parentSemanticKey,
    String exactTargetKey,
    String exactGroupKey,
    String runtimeSide,
    String packFamilyId,
    String packExactId,
    SortedSet<String> observationPrimitives,
    SortedSet<String> evidenceIdentities) {
  public static final int SCHEMA_VERSION = 1;

  public enum Kind {
    ECOSYSTEM_ROOT,
    VANILLA_ROOT,
    LOADER_ROOT,
    MOD_ROOT,
    SUBSYSTEM_ROOT,
    OBSERVED_TARGET
  }

  public enum Domain {
    ECOSYSTEM,
    MODULE,
    ENTITY,
    BLOCK_ENTITY,
    CHUNK,
    NETWORK,
    IO,
    RESOURCE,
    EVENT,
    PATHFINDING,
    RENDER,
    MEMORY_GC,
    SCHEDULER_TICK,
    JVM,
    LOADER,
    OTHER,
    UNKNOWN
  }

  /**
   * This normalization must match create and identity exactly: owner is trimmed and lowercased,
   * ownerVersion is only trimmed, and parent, target and group keys only turn null into "" while
   * keeping surrounding whitespace, so " a" and "a" give different identities.
   */
  public ProactiveEcosystemSurface {
    if (schemaVersion != SCHEMA_VERSION)
      throw new IllegalArgumentException("unsupported ecosystem surface schema");
    semanticKey = ContractValues.requireText(semanticKey, "semanticKey");
    Objects.requireNonNull(kind, "kind");
    ownerId = normalize(ownerId);
    ownerVersion = ownerVersion == null ? "" : ownerVersion.trim();
    Objects.requireNonNull(domain, "domain");
    parentSemanticKey = parentSemanticKey == null ? "" : parentSemanticKey;
    exactTargetKey = exactTargetKey == null ? "" : exactTargetKey;
    exactGroupKey = exactGroupKey == null ? "" : exactGroupKey;
    runtimeSide = ContractValues.requireText(runtimeSide, "runtimeSide");
    packFamilyId = hash(packFamilyId, "packFamilyId");
    packExactId = hash(packExactId, "packExactId");
    observationPrimitives =
        immutable(observationPrimitives, "observationPrimitive");
    evidenceIdentities = immutable(evidenceIdentities, "evidenceIdentity");
    // A null or empty primitive collection becomes an empty set and is refused here, whereas
    // evidenceIdentities may be empty.
    if (observationPrimitives.isEmpty())
      throw new IllegalArgumentException("surface requires observation primitives");
    // evidenceIdentities is not part of the digest, so two surfaces that differ only in evidence
    // carry the same identity and both pass this check.
    String expected = identity(
        semanticKey,
        kind,
        ownerId,
        ownerVersion,
        domain,
        parentSemanticKey,
        exactTargetKey,
        exactGroupKey,
        runtimeSide,
        packFamilyId,
        packExactId,
        observationPrimitives);
    if (!expected.equals(surfaceIdentity))
      throw new IllegalArgumentException("ecosystem surface identity mismatch");
  }

  /**
   * The identity is computed from the same normalized values handed to the constructor, so its
   * recomputation matches for valid input. Invalid text or hash fields already throw inside
   * identity(), and a null kind or domain fails there with a NullPointerException from name()
   * rather than the constructor's named check.
   */
  public static ProactiveEcosystemSurface create(
      String semanticKey,
      Kind kind,
      String ownerId,
      String ownerVersion,
      Domain domain,
      String parentSemanticKey,
      String exactTargetKey,
      String exactGroupKey,
      String runtimeSide,
      String packFamilyId,
      String packExactId,
      Collection<String> observationPrimitives,
      Collection<String> evidenceIdentities) {
    SortedSet<String> primitives = immutable(observationPrimitives, "observationPrimitive");
    String normalizedOwner = normalize(ownerId);
    String version = ownerVersion == null ? "" : ownerVersion.trim();
    String parent = parentSemanticKey == null ? "" : parentSemanticKey;
    String target = exactTargetKey == null ? "" : exactTargetKey;
    String group = exactGroupKey == null ? "" : exactGroupKey;
    String id = identity(
        semanticKey,
        kind,
        normalizedOwner,
        version,
        domain,
        parent,
        target,
        group,
        runtimeSide,
        packFamilyId,
        packExactId,
        primitives);
    return new ProactiveEcosystemSurface(
        SCHEMA_VERSION,
        semanticKey,
        id,
        kind,
        normalizedOwner,
        version,
        domain,
        parent,
        target,
        group,
        runtimeSide,
        packFamilyId,
        packExactId,
        primitives,
        immutable(evidenceIdentities, "evidenceIdentity"));
  }

  /**
   * Whitespace-only keys count as blank, so this is true only when both exact keys hold visible
   * text; root and domain surfaces with empty keys return false.
   */
  public boolean exactExecutableSurface() {
    return !exactTargetKey.isBlank() && !exactGroupKey.isBlank();
  }

  /**
   * Null maps to UNKNOWN. The switch has no default, so it names every subsystem constant, and
   * ECOSYSTEM, MODULE, MEMORY_GC, SCHEDULER_TICK, JVM and LOADER are never produced by this
   * mapping.
   */
  public static Domain from(TargetIdentity.Subsystem subsystem) {
    if (subsystem == null)
      return Domain.UNKNOWN;
    return switch (subsystem) {
      case ENTITY -> Domain.ENTITY;
      case BLOCK_ENTITY -> Domain.BLOCK_ENTITY;
      case CHUNK -> Domain.CHUNK;
      case NETWORK -> Domain.NETWORK;
      case IO -> Domain.IO;
      case RESOURCE -> Domain.RESOURCE;
      case EVENT -> Domain.EVENT;
      case PATHFINDING -> Domain.PATHFINDING;
      case RENDER -> Domain.RENDER;
      case OTHER -> Domain.OTHER;
      case UNKNOWN -> Domain.UNKNOWN;
    };
  }

  /**
   * Returns the five baseline primitives as an unmodifiable set in natural order, from
   * observe.context-drift first to observe.scope-identity last.
   */
  public static SortedSet<String> baselineObservationPrimitives() {
    return immutable(
        Set.of(
            "observe.runtime-cost",
            "observe.scope-identity",
            "observe.runtime-side",
            "observe.context-drift",
            "observe.outcome"),
        "observationPrimitive");
  }

  /**
   * Appends the fields in a fixed order with fixed labels and hashes the result; reordering,
   * relabeling or adding a field changes every identity, and then stored surfaces fail the
   * constructor's check. Arguments are normalized again here, so raw and already normalized values
   * give the same digest.
   */
  private static String identity(
      String semanticKey,
      Kind kind,
      String ownerId,
      String ownerVersion,
      Domain domain,
      String parent,
      String target,
      String group,
      String side,
      String family,
      String exact,
      Collection<String> primitives) {
    StringBuilder out = new StringBuilder(768);
    ContractValues.appendCanonical(out, "schema", Integer.toString(SCHEMA_VERSION));
    ContractValues.appendCanonical(
        out, "semanticKey", ContractValues.requireText(semanticKey, "semanticKey"));
    ContractValues.appendCanonical(out, "kind", kind.name());
    ContractValues.appendCanonical(out, "owner", normalize(ownerId));
    ContractValues.appendCanonical(
        out, "ownerVersion", ownerVersion == null ? "" : ownerVersion.trim());
    ContractValues.appendCanonical(out, "domain", domain.name());
    ContractValues.appendCanonical(out, "parent", parent == null ? "" : parent);
    ContractValues.appendCanonical(out, "target", target == null ? "" : target);
    ContractValues.appendCanonical(out, "group", group == null ? "" : group);
    ContractValues.appendCanonical(
        out, "side", ContractValues.requireText(side, "runtimeSide"));
    ContractValues.appendCanonical(out, "packFamily", hash(family, "packFamilyId"));
    ContractValues.appendCanonical(out, "packExact", hash(exact, "packExactId"));
    // Copying into a TreeSet sorts the primitives, so one set in any iteration order yields one
    // digest.
    new TreeSet<>(primitives)
        .forEach(v -> ContractValues.appendCanonical(out, "primitive", v));
    return "ecosystem-surface:sha256:" + ContractValues.sha256(out.toString());
  }

  private static SortedSet<String> immutable(Collection<String> values, String name) {
    TreeSet<String> out = new TreeSet<>();
    if (values != null)
      for (String value : values) out.add(ContractValues.requireText(value, name));
    return Collections.unmodifiableSortedSet(out);
  }

  private static String normalize(String value) {
    return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
  }

  /**
   * String.matches needs the whole value to match: the sha256: prefix plus exactly 64 lowercase
   * hex digits, so uppercase hex or trailing text is rejected.
   */
  private static String hash(String value, String name) {
    value = ContractValues.requireText(value, name);
    if (!value.matches("sha256:[0-9a-f]{64}"))
      throw new IllegalArgumentException(name + " must be sha256");
    return value;
  }
}
