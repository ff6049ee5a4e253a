/*
 * Holds the global switches and caps of four hook mechanisms, all stored as static state in
 * EvriVel.Hooks. snapshot reads them into a ControlState, and verify compares that snapshot with
 * an expected state. apply and rollback write through mutateDirect only after the intervention
 * lane accepts the caller's token. recoverAfterRestart writes only under a legacy mutation permit,
 * and emergencyContain turns a mechanism off while keeping its cap. semanticProbe runs checks on
 * freshly built stream wrappers and caches and reports a verdict, without touching the global
 * hooks.
 */
package org.evrivel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.evrivel.experiment.SemanticVerdict;

/**
 * Reads, writes and semantically probes the global hook switches and caps behind each
 * mechanism.
 */
public final class SynthesizedPhysicalHookAccess {
  private SynthesizedPhysicalHookAccess() {}

  /**
   * Each constant picks a branch in snapshot, readyControlState, semanticProbe and mutateDirect.
   * The first three are exhaustive switch expressions, so a new constant fails to compile there,
   * but the mutateDirect switch statement would silently do nothing.
   */
  public enum Mechanism {
    NBT_IO_WRAP,
    RESOURCE_RELOAD_IO_WRAP,
    JSON_RELOAD_CACHE,
    RESOURCE_LOCATION_CACHE,
  }

  /**
   * Record equality, including the cap, is what verify and recoverAfterRestart rely on.
   */
  public record ControlState(boolean enabled, int cap) {}

  public record ProbeResult(
      SemanticVerdict verdict, String checks, boolean available, String failure) {
    /**
     * Null checks and failure text become empty strings, so readers never get null for them, while
     * a null verdict is rejected.
     */
    public ProbeResult {
      Objects.requireNonNull(verdict, "verdict");
      checks = checks == null ? "" : checks;
      failure = failure == null ? "" : failure;
    }
  }

  /**
   * NBT_IO_WRAP and RESOURCE_RELOAD_IO_WRAP both report the shared AO2_IO_BUF_CAP, so setting one
   * mechanism's cap changes the other's snapshot. JSON_RELOAD_CACHE counts as enabled only when
   * both of its flags are true.
   */
  public static ControlState snapshot(Mechanism mechanism) {
    Objects.requireNonNull(mechanism, "mechanism");
    return switch (mechanism) {
      case NBT_IO_WRAP ->
          new ControlState(
              EvriVel.Hooks.NBTIO_STREAM_WRAP_ENABLED,
              EvriVel.Hooks.AO2_IO_BUF_CAP.get());
      case RESOURCE_RELOAD_IO_WRAP ->
          new ControlState(
              EvriVel.Hooks.RELOAD_IO_WRAP_ENABLED,
              EvriVel.Hooks.AO2_IO_BUF_CAP.get());
      case JSON_RELOAD_CACHE ->
          new ControlState(
              EvriVel.Hooks.JSON_RELOAD_CACHE_ENABLED
                  && EvriVel.Hooks.AO2_RELOAD_PACK,
              EvriVel.Hooks.AO2_JSON_CACHE_CAP.get());
      case RESOURCE_LOCATION_CACHE ->
          new ControlState(
              EvriVel.Hooks.AO2_RL_PACK,
              EvriVel.Hooks.AO2_RL_CACHE_CAP.get());
    };
  }

  /**
   * True only when the mechanism's flags are all off, and for the two reload mechanisms also when
   * no reload is active. It does not compare against any captured state.
   */
  public static boolean readyControlState(Mechanism mechanism) {
    Objects.requireNonNull(mechanism, "mechanism");
    return switch (mechanism) {
      case NBT_IO_WRAP ->
          !EvriVel.Hooks.NBTIO_STREAM_WRAP_ENABLED
              && !EvriVel.Hooks.AO2_NBT_PACK;
      case RESOURCE_RELOAD_IO_WRAP ->
          !EvriVel.Hooks.RELOAD_IO_WRAP_ENABLED
              && !EvriVel.Hooks.RELOAD_ACTIVE;
      case JSON_RELOAD_CACHE ->
          !EvriVel.Hooks.JSON_RELOAD_CACHE_ENABLED
              && !EvriVel.Hooks.AO2_RELOAD_PACK
              && !EvriVel.Hooks.RELOAD_ACTIVE;
      case RESOURCE_LOCATION_CACHE -> !EvriVel.Hooks.AO2_RL_PACK;
    };
  }

  /**
   * The cap is clamped in mutateDirect, so the stored value can differ from the request. For
   * example, NBT_IO_WRAP with cap 1000 stores 4096, and verify against (true, 1000) then returns
   * false.
   */
  public static void apply(
      LegacyInterventionLane.CoordinatedToken token,
      Mechanism mechanism,
      boolean enabled,
      int cap) {
    EvriVel.INTERVENTION_LANE.requireCurrent(token);
    mutateDirect(mechanism, enabled, cap);
  }

  /**
   * Restores a state captured earlier through the same token check as apply; captured must not be
   * null.
   */
  public static void rollback(
      LegacyInterventionLane.CoordinatedToken token,
      Mechanism mechanism,
      ControlState captured) {
    EvriVel.INTERVENTION_LANE.requireCurrent(token);
    mutateDirect(mechanism, captured.enabled(), captured.cap());
  }

  public static boolean verify(Mechanism mechanism, ControlState expected) {
    return snapshot(mechanism).equals(expected);
  }

  /**
   * Needs no token. If the permit is refused it returns false and leaves the state unchanged;
   * otherwise it writes the state and reports whether the snapshot now matches. The permit is
   * closed on every path.
   */
  public static boolean recoverAfterRestart(Mechanism mechanism, ControlState captured) {
    try (LegacyInterventionLane.LegacyMutationPermit permit =
        EvriVel.INTERVENTION_LANE.tryEnterLegacyMutation()) {
      if (!permit.allowed()) {
        return false;
      }
      mutateDirect(mechanism, captured.enabled(), captured.cap());
      return verify(mechanism, captured);
    }
  }

  /**
   * The current cap is kept and only the switch is turned off. Errors are swallowed too, so
   * callers learn the outcome only by taking a fresh snapshot.
   */
  public static void emergencyContain(Mechanism mechanism) {
    try {
      mutateDirect(mechanism, false, snapshot(mechanism).cap());
    } catch (Throwable ignored) {
      // Emergency containment remains best-effort.
    }
  }

  /**
   * Any throwable, including the NullPointerException from a null mechanism, becomes NOT_VERIFIED
   * with available false and the exception's simple class name as the failure.
   */
  public static ProbeResult semanticProbe(Mechanism mechanism) {
    try {
      return switch (mechanism) {
        case NBT_IO_WRAP -> streamIdentityProbe(false);
        case RESOURCE_RELOAD_IO_WRAP -> streamIdentityProbe(true);
        case JSON_RELOAD_CACHE -> jsonCacheIdentityProbe();
        case RESOURCE_LOCATION_CACHE -> resourceLocationCacheIdentityProbe();
      };
    } catch (Throwable failure) {
      return new ProbeResult(
          SemanticVerdict.NOT_VERIFIED,
          "generated-semantic-probe-exception",
          false,
          failure.getClass().getSimpleName());
    }
  }

  /**
   * The sample is 60 bytes for NBT and 59 for resource streams. It is read back in 11-byte chunks,
   * so the wrapper's 32-byte buffer must be refilled across chunk boundaries without losing or
   * reordering bytes.
   */
  private static ProbeResult streamIdentityProbe(boolean resource) throws IOException {
    byte[] sample =
        ("AO-semantic-probe|" + resource + "|abcdefghijklmnopqrstuvwxyz0123456789")
            .getBytes(StandardCharsets.UTF_8);
    InputStream wrapped =
        resource
            ? new EvriVel.Hooks.Ao2LazyPrefetchedIn(
                new ByteArrayInputStream(sample), new ThreadLocal<>(), 32, 4096)
            : new EvriVel.Hooks.Ao2BufferedIn(new ByteArrayInputStream(sample), new byte[32]);
    ByteArrayOutputStream readBack = new ByteArrayOutputStream();
    byte[] buf = new byte[11];
    int r;
    // A read of zero bytes is skipped, and the loop ends only at end of stream (-1).
    while ((r = wrapped.read(buf)) >= 0) {
      if (r > 0) {
        readBack.write(buf, 0, r);
      }
    }
    wrapped.close();
    if (!Arrays.equals(sample, readBack.toByteArray())) {
      return new ProbeResult(
          SemanticVerdict.FAIL,
          "stream-byte-identity",
          true,
          "wrapped input changed bytes");
    }
    // Only the NBT path checks output. It writes 7 bytes, then 53 bytes, through a 31-byte buffer,
    // so the second write overflows the buffer, and close must deliver every pending byte before
    // the sink is compared.
    if (!resource) {
      ByteArrayOutputStream sink = new ByteArrayOutputStream();
      OutputStream out = new EvriVel.Hooks.Ao2BufferedOut(sink, new byte[31]);
      out.write(sample, 0, 7);
      out.write(sample, 7, sample.length - 7);
      out.close();
      if (!Arrays.equals(sample, sink.toByteArray())) {
        return new ProbeResult(
            SemanticVerdict.FAIL,
            "stream-byte-identity+output-identity",
            true,
            "wrapped output changed bytes");
      }
    }
    return new ProbeResult(
        SemanticVerdict.PASS,
        resource ? "resource-stream-byte-identity" : "nbt-stream-input-output-byte-identity",
        true,
        "");
  }

  /**
   * Uses a fresh key cache and fresh JsonCache instances, never the global AO2_JSON_KEY_CACHE, so
   * live caches are untouched. The key is a new, non-interned String instance.
   */
  private static ProbeResult jsonCacheIdentityProbe() {
    String key = new String("ao-json-semantic-key");
    Object value = new Object();
    EvriVel.EpochLRUCache<String, Object> keyCache =
        new EvriVel.EpochLRUCache<>(4, 11L);
    keyCache.put(key, key);
    Object cachedKey = keyCache.get(key);
    if (cachedKey == null || !key.equals(cachedKey)) {
      return new ProbeResult(
          SemanticVerdict.FAIL,
          "json-key-cache-value-equivalence",
          true,
          "JSON key cache changed or lost the key value");
    }
    // Moving the epoch from 11 to 12 must hide the entry stored under epoch 11.
    keyCache.setEpoch(12L);
    if (keyCache.get(key) != null) {
      return new ProbeResult(
          SemanticVerdict.FAIL,
          "json-key-cache-epoch-isolation",
          true,
          "JSON key cache leaked a value across reload epoch");
    }
    EvriVel.Hooks.JsonCache parsed =
        new EvriVel.Hooks.JsonCache(21);
    parsed.map.put(key, value);
    // Uses reference comparison, so the reload cache must return the very object it stored, not
    // just an equal one.
    if (parsed.map.get(key) != value) {
      return new ProbeResult(
          SemanticVerdict.FAIL,
          "json-reload-cache-object-identity",
          true,
          "JSON reload cache changed cached object identity");
    }
    // A JsonCache built for a later epoch must start without the key put into the one for epoch
    // 21.
    EvriVel.Hooks.JsonCache nextEpoch =
        new EvriVel.Hooks.JsonCache(22);
    if (nextEpoch.map.get(key) != null) {
      return new ProbeResult(
          SemanticVerdict.FAIL,
          "json-reload-cache-epoch-isolation",
          true,
          "JSON reload cache carried content into a fresh epoch");
    }
    return new ProbeResult(
        SemanticVerdict.PASS,
        "json-key-value-equivalence+object-identity+reload-epoch-isolation",
        true,
        "");
  }

  private static ProbeResult resourceLocationCacheIdentityProbe() {
    String text = "minecraft:stone";
    ResourceLocation expected = new ResourceLocation(text);
    EvriVel.EpochLRUCache<String, ResourceLocation> cache =
        new EvriVel.EpochLRUCache<>(4, 31L);
    cache.put(text, expected);
    ResourceLocation cached = cache.get(text);
    // Checks equality and that toString gives back the exact text "minecraft:stone".
    if (cached == null || !expected.equals(cached) || !text.equals(cached.toString())) {
      return new ProbeResult(
          SemanticVerdict.FAIL,
          "resource-location-value-equivalence",
          true,
          "resource-location cache changed semantic identity");
    }
    cache.setEpoch(32L);
    if (cache.get(text) != null) {
      return new ProbeResult(
          SemanticVerdict.FAIL,
          "resource-location-epoch-isolation",
          true,
          "resource-location cache leaked a value across reload epoch");
    }
    return new ProbeResult(
        SemanticVerdict.PASS,
        "resource-location-value-equivalence+reload-epoch-isolation",
        true,
        "");
  }

  /**
   * Each branch writes the cap before the switches, and clears its cache only after turning the
   * switches off. RESOURCE_RELOAD_IO_WRAP never writes RELOAD_ACTIVE, even though
   * readyControlState reads it.
   */
  private static void mutateDirect(Mechanism mechanism, boolean enabled, int requestedCap) {
    switch (mechanism) {
      case NBT_IO_WRAP -> {
        int cap = clamp(requestedCap, 4096, 262144);
        EvriVel.Hooks.AO2_IO_BUF_CAP.set(cap);
        EvriVel.Hooks.NBTIO_STREAM_WRAP_ENABLED = enabled;
        EvriVel.Hooks.AO2_NBT_PACK = enabled;
      }
      case RESOURCE_RELOAD_IO_WRAP -> {
        int cap = clamp(requestedCap, 4096, 262144);
        EvriVel.Hooks.AO2_IO_BUF_CAP.set(cap);
        EvriVel.Hooks.RELOAD_IO_WRAP_ENABLED = enabled;
      }
      case JSON_RELOAD_CACHE -> {
        // The JSON cap bounds both the stored cap and the live key cache. For example, a request
        // of 10 becomes 16.
        int cap = clamp(requestedCap, 16, 8192);
        EvriVel.Hooks.AO2_JSON_CACHE_CAP.set(cap);
        EvriVel.Hooks.AO2_JSON_KEY_CACHE.setCap(cap);
        EvriVel.Hooks.JSON_RELOAD_CACHE_ENABLED = enabled;
        EvriVel.Hooks.AO2_RELOAD_PACK = enabled;
        if (!enabled) {
          EvriVel.Hooks.AO2_JSON_KEY_CACHE.clear();
        }
      }
      case RESOURCE_LOCATION_CACHE -> {
        // A request of 300000 becomes 262144, and one of 100 becomes 512.
        int cap = clamp(requestedCap, 512, 262144);
        EvriVel.Hooks.AO2_RL_CACHE_CAP.set(cap);
        EvriVel.Hooks.AO2_RL_CACHE.setCap(cap);
        EvriVel.Hooks.AO2_RL_PACK = enabled;
        if (!enabled) {
          EvriVel.Hooks.AO2_RL_CACHE.clear();
        }
      }
    }
  }

  /**
   * Bounds value to the range min to max inclusive, with min winning if the bounds were ever
   * reversed. For example, clamp(5, 16, 8192) gives 16.
   */
  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }
}
