/*
 * Holds the normalized identity of one optimization target method. The constructors trim strings,
 * lowercase the mod id, replace null enums with UNKNOWN or UNRESOLVED, and clamp confidence into
 * [0,1]. They then derive a length-prefixed stable key from origin, mod id, class name, method
 * name and subsystem. equals, hashCode and toString rest on those same five fields, so the other
 * metadata never changes identity. toJson writes every field plus the key, and fromJson feeds
 * values back through the normalizing constructor, which rebuilds the key instead of reading the
 * stored one.
 */
package org.evrivel.target;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Objects;

/** Stable identity and ownership metadata for an optimization target method. */
public final class TargetIdentity {
  /**
   * Leads every stable key, so changing it changes every key this class produces.
   */
  private static final String STABLE_KEY_VERSION = "ao-target-v1";

  private final Origin origin;
  private final String modId;
  private final String modVersion;
  private final String className;
  private final String methodName;
  private final String methodDescriptor;
  private final Subsystem subsystem;
  private final String moduleName;
  private final String loader;
  private final String minecraftVersion;
  private final OwnershipProvenance provenance;
  private final double ownershipConfidence01;
  /**
   * Computed once in the constructor from the already-normalized fields.
   */
  private final String stableKey;

  public enum Origin {
    VANILLA,
    MODDED,
    UNKNOWN
  }

  public enum Subsystem {
    ENTITY,
    BLOCK_ENTITY,
    CHUNK,
    NETWORK,
    IO,
    RESOURCE,
    EVENT,
    PATHFINDING,
    RENDER,
    OTHER,
    UNKNOWN
  }

  public enum OwnershipProvenance {
    MODULE_EXACT,
    PACKAGE_EXACT,
    CODE_SOURCE_EXACT,
    FILE_AMBIGUOUS,
    PACKAGE_HEURISTIC,
    UNRESOLVED
  }

  public TargetIdentity(
      Origin origin,
      String modId,
      String modVersion,
      String className,
      String methodName,
      Subsystem subsystem,
      String moduleName,
      String loader,
      String minecraftVersion,
      OwnershipProvenance provenance,
      double ownershipConfidence01) {
    // Passes an empty descriptor; the descriptor is not part of the key or equality, so the result
    // equals an identity built with any descriptor.
    this(
        origin,
        modId,
        modVersion,
        className,
        methodName,
        "",
        subsystem,
        moduleName,
        loader,
        minecraftVersion,
        provenance,
        ownershipConfidence01);
  }

  public TargetIdentity(
      Origin origin,
      String modId,
      String modVersion,
      String className,
      String methodName,
      String methodDescriptor,
      Subsystem subsystem,
      String moduleName,
      String loader,
      String minecraftVersion,
      OwnershipProvenance provenance,
      double ownershipConfidence01) {
    this.origin = origin == null ? Origin.UNKNOWN : origin;
    // Trimmed and lowercased with Locale.ROOT, so " Foo" and "foo" produce the same key and
    // compare equal.
    this.modId = normalizeModId(modId);
    this.modVersion = clean(modVersion);
    this.className = clean(className);
    this.methodName = clean(methodName);
    this.methodDescriptor = clean(methodDescriptor);
    this.subsystem = subsystem == null ? Subsystem.UNKNOWN : subsystem;
    this.moduleName = clean(moduleName);
    this.loader = clean(loader);
    this.minecraftVersion = clean(minecraftVersion);
    this.provenance = provenance == null ? OwnershipProvenance.UNRESOLVED : provenance;
    // Confidence arrives here in any range and leaves it limited to 0.0..1.0, with NaN or infinity
    // becoming 0.0.
    this.ownershipConfidence01 = clamp01(ownershipConfidence01);
    // Must run after the fields above are assigned, because it reads the normalized values rather
    // than the raw arguments.
    this.stableKey =
        buildStableKey(this.origin, this.modId, this.className, this.methodName, this.subsystem);
  }

  /**
   * Empty mod id, zero confidence and UNKNOWN/UNRESOLVED enums; all unknowns with the same class
   * and method name compare equal.
   */
  public static TargetIdentity unknown(
      String className,
      String methodName,
      String moduleName,
      String loader,
      String minecraftVersion) {
    return new TargetIdentity(
        Origin.UNKNOWN,
        "",
        "",
        className,
        methodName,
        Subsystem.UNKNOWN,
        moduleName,
        loader,
        minecraftVersion,
        OwnershipProvenance.UNRESOLVED,
        0.0);
  }

  public Origin origin() {
    return origin;
  }

  public String modId() {
    return modId;
  }

  public String modVersion() {
    return modVersion;
  }

  public String className() {
    return className;
  }

  public String methodName() {
    return methodName;
  }

  public String methodDescriptor() {
    return methodDescriptor;
  }

  public Subsystem subsystem() {
    return subsystem;
  }

  public String moduleName() {
    return moduleName;
  }

  public String loader() {
    return loader;
  }

  public String minecraftVersion() {
    return minecraftVersion;
  }

  public OwnershipProvenance provenance() {
    return provenance;
  }

  public double ownershipConfidence01() {
    return ownershipConfidence01;
  }

  public String stableKey() {
    return stableKey;
  }

  /**
   * Omits origin, mod id and subsystem, so identities that differ only in those share one legacy
   * key.
   */
  public String legacyKey() {
    return className + "#" + methodName;
  }

  public JsonObject toJson() {
    JsonObject o = new JsonObject();
    o.addProperty("origin", origin.name());
    o.addProperty("modId", modId);
    o.addProperty("modVersion", modVersion);
    o.addProperty("className", className);
    o.addProperty("methodName", methodName);
    o.addProperty("methodDescriptor", methodDescriptor);
    o.addProperty("subsystem", subsystem.name());
    o.addProperty("moduleName", moduleName);
    o.addProperty("loader", loader);
    o.addProperty("minecraftVersion", minecraftVersion);
    o.addProperty("provenance", provenance.name());
    o.addProperty("ownershipConfidence01", ownershipConfidence01);
    // Written for readers of the JSON; fromJson ignores it and recomputes the key.
    o.addProperty("stableKey", stableKey);
    return o;
  }

  /**
   * A null object yields an identity whose strings are all empty.
   */
  public static TargetIdentity fromJson(JsonObject o) {
    if (o == null) {
      return unknown("", "", "", "", "");
    }
    Origin origin = Origin.UNKNOWN;
    // Origin is strict: a missing, null or empty value gives UNKNOWN, but any other unrecognized
    // name throws, while subsystem and provenance fall back silently.
    if (hasText(o, "origin")) {
      String raw = o.get("origin").getAsString();
      try {
        // Case-sensitive, so "vanilla" is rejected.
        origin = Origin.valueOf(raw);
      } catch (IllegalArgumentException ex) {
        throw new IllegalArgumentException("Unknown target origin: " + raw, ex);
      }
    }
    Subsystem subsystem = enumOrDefault(o, "subsystem", Subsystem.class, Subsystem.UNKNOWN);
    OwnershipProvenance provenance =
        enumOrDefault(o, "provenance", OwnershipProvenance.class, OwnershipProvenance.UNRESOLVED);
    return new TargetIdentity(
        origin,
        stringValue(o, "modId"),
        stringValue(o, "modVersion"),
        stringValue(o, "className"),
        stringValue(o, "methodName"),
        stringValue(o, "methodDescriptor"),
        subsystem,
        stringValue(o, "moduleName"),
        stringValue(o, "loader"),
        stringValue(o, "minecraftVersion"),
        provenance,
        doubleValue(o, "ownershipConfidence01", 0.0));
  }

  private static String buildStableKey(
      Origin origin, String modId, String className, String methodName, Subsystem subsystem) {
    StringBuilder b = new StringBuilder(128);
    b.append(STABLE_KEY_VERSION);
    appendPart(b, origin.name());
    appendPart(b, modId);
    appendPart(b, className);
    appendPart(b, methodName);
    appendPart(b, subsystem.name());
    return b.toString();
  }

  private static void appendPart(StringBuilder b, String value) {
    String v = value == null ? "" : value;
    // Each part is written as ":length:value", so a colon inside a value cannot shift part
    // boundaries; VANILLA, "minecraft", "a.B", "tick", ENTITY gives
    // "ao-target-v1:7:VANILLA:9:minecraft:3:a.B:4:tick:6:ENTITY".
    b.append(':').append(v.length()).append(':').append(v);
  }

  private static String normalizeModId(String value) {
    return clean(value).toLowerCase(Locale.ROOT);
  }

  private static String clean(String value) {
    return value == null ? "" : value.trim();
  }

  private static double clamp01(double value) {
    // NaN and infinities go to 0.0 first, because the comparisons below would pass NaN through
    // unchanged.
    if (!Double.isFinite(value)) {
      return 0.0;
    }
    // Also maps -0.0 to 0.0; for example -0.2 gives 0.0 and 1.7 gives 1.0.
    if (value <= 0.0) {
      return 0.0;
    }
    if (value >= 1.0) {
      return 1.0;
    }
    return value;
  }

  private static boolean hasText(JsonObject o, String key) {
    // Treats a missing key, JSON null and an empty string alike; a whitespace-only string still
    // counts as text.
    return o.has(key) && !o.get(key).isJsonNull() && !o.get(key).getAsString().isEmpty();
  }

  private static String stringValue(JsonObject o, String key) {
    // An absent or null value becomes "", which the constructor then trims like any other value.
    return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
  }

  private static double doubleValue(JsonObject o, String key, double fallback) {
    try {
      // Any runtime failure, such as the string "abc", returns the fallback; the constructor
      // clamps whatever comes back.
      return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  private static <E extends Enum<E>> E enumOrDefault(
      JsonObject o, String key, Class<E> type, E fallback) {
    if (!hasText(o, key)) {
      return fallback;
    }
    try {
      // An unrecognized name returns the fallback instead of throwing.
      return Enum.valueOf(type, o.get(key).getAsString());
    } catch (IllegalArgumentException ignored) {
      return fallback;
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // Compares only the fields that make up the stable key, matching hashCode below.
    if (other instanceof TargetIdentity that) {
      return origin == that.origin
          && modId.equals(that.modId)
          && className.equals(that.className)
          && methodName.equals(that.methodName)
          && subsystem == that.subsystem;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(origin, modId, className, methodName, subsystem);
  }

  @Override
  public String toString() {
    // Returns the stable key, so log output and map dumps show the same text the key uses.
    return stableKey;
  }
}
