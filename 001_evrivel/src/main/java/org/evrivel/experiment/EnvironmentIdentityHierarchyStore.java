/*
 * Gives each installation, world and pack family a durable sha256-shaped identity and combines
 * them with the runtime facts into a per-session EnvironmentIdentityHierarchy. capture is the only
 * entry point: it hashes its inputs into a runtime key and returns the cached hierarchy when the
 * key repeats. Otherwise it resolves three identities: an installation identity and a world
 * identity kept in small key=value files, and a pack-family identity kept in a Base64 mod-list
 * file. Installation and world files are tied to the filesystem key of the file itself, so a
 * copied file gets a fresh identity. The pack family survives mod-set drift while the loader
 * matches and Jaccard similarity stays at or above 0.60.
 */
package org.evrivel.experiment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Provides only an encapsulated storage boundary for durable identities and captures a per-session
 * snapshot. Identity bytes and their freshness checks are deliberately not exposed.
 */
public final class EnvironmentIdentityHierarchyStore {
  /**
   * Resolved against the AO state root, so every world under that root shares one installation
   * identity.
   */
  private static final String INSTALLATION_FILE =
      "environment-identity/installation.identity";

  private static final String PACK_FAMILY_FILE =
      "environment-identity/pack-family.state";

  private static final String WORLD_DIRECTORY = ".evrivel";

  private static final String WORLD_FILE = "world.identity";

  /**
   * Minimum Jaccard similarity between the stored and current mod sets for the pack-family
   * identity to be carried forward.
   */
  private static final double MIN_FAMILY_JACCARD = 0.60d;

  /**
   * Together with cachedHierarchy this is a one-entry cache, guarded by capture being
   * synchronized. A capture with any different input replaces the entry.
   */
  private String cachedRuntimeKey = "";

  private EnvironmentIdentityHierarchy cachedHierarchy;

  public synchronized EnvironmentIdentityHierarchy capture(
      Path aoStateRoot,
      Path worldRoot,
      String minecraftVersion,
      String loaderId,
      String loaderVersion,
      Map<String, String> mods,
      long runtimeSession,
      String runtimeSide)
      throws IOException {
    if (aoStateRoot == null || worldRoot == null) {
      throw new IllegalArgumentException("AO state root and world root are required");
    }
    // Making both roots absolute and normalized lets "saves/w" and "./saves/w/" give the same
    // runtime key.
    Path stateRoot = aoStateRoot.toAbsolutePath().normalize();
    Path saveRoot = worldRoot.toAbsolutePath().normalize();
    // The key covers every input, including session and side, so a cache hit means nothing that
    // feeds the hierarchy has changed.
    String runtimeKey =
        runtimeKey(
            stateRoot,
            saveRoot,
            minecraftVersion,
            loaderId,
            loaderVersion,
            mods,
            runtimeSession,
            runtimeSide);
    if (runtimeKey.equals(cachedRuntimeKey) && cachedHierarchy != null) {
      return cachedHierarchy;
    }
    // Identities are resolved in this order, and each call may create or rewrite its file. A
    // failure part way through can leave earlier files already written.
    String installationId = boundIdentity(stateRoot.resolve(INSTALLATION_FILE), "installation");
    // The world identity is stored inside the save directory rather than under the AO state root.
    String worldId = boundIdentity(saveRoot.resolve(WORLD_DIRECTORY).resolve(WORLD_FILE), "world");
    String packFamilyId = packFamily(
        stateRoot.resolve(PACK_FAMILY_FILE),
        loaderId,
        mods);
    EnvironmentIdentityHierarchy hierarchy = EnvironmentIdentityHierarchy.capture(
        installationId,
        packFamilyId,
        minecraftVersion,
        loaderId,
        loaderVersion,
        mods,
        worldId,
        runtimeSession,
        runtimeSide);
    cachedRuntimeKey = runtimeKey;
    cachedHierarchy = hierarchy;
    return hierarchy;
  }

  private static String runtimeKey(
      Path stateRoot,
      Path saveRoot,
      String minecraftVersion,
      String loaderId,
      String loaderVersion,
      Map<String, String> mods,
      long runtimeSession,
      String runtimeSide) {
    // Copying into a TreeMap makes the key independent of the caller's map iteration order. A null
    // map renders as "{}" here, but packFamily later rejects null mods.
    TreeMap<String, String> ordered = new TreeMap<>();
    if (mods != null) {
      ordered.putAll(mods);
    }
    String material = stateRoot
        + "|"
        + saveRoot
        + "|"
        + minecraftVersion
        + "|"
        + loaderId
        + "|"
        + loaderVersion
        + "|"
        + ordered
        + "|"
        + runtimeSession
        + "|"
        + runtimeSide;
    return "sha256:" + ContractValues.sha256(material);
  }

  /**
   * Rules: no file means a new identity is minted and bound. A stored binding that differs from
   * the current file key means the file was copied, so a new identity replaces it. A blank stored
   * binding with a readable key is backfilled. If the platform gives no file key, the stored
   * identity is kept as is. A malformed file surfaces as an IllegalArgumentException from
   * decodeBound.
   */
  private static String boundIdentity(Path path, String domain) throws IOException {
    Files.createDirectories(path.toAbsolutePath().normalize().getParent());
    if (!Files.exists(path)) {
      String identity = mint(domain);
      // The file is first written with a blank binding because its file key can only be read once
      // the file exists.
      Files.writeString(
          path,
          encodeBound(identity, ""),
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE_NEW,
          StandardOpenOption.WRITE);
      String currentBinding = fileBinding(path);
      // Rewrite in place so the recorded binding stays the key of this very file.
      rewriteSameFile(path, encodeBound(identity, currentBinding));
      return identity;
    }
    BoundIdentity durable = decodeBound(Files.readString(path, StandardCharsets.UTF_8));
    String currentBinding = fileBinding(path);
    if (!durable.binding().isBlank()
        && !currentBinding.isBlank()
        && !durable.binding().equals(currentBinding)) {
      // A differing file key means the file was copied; mint a new identity instead of sharing one.
      String replacement = mint(domain);
      rewriteSameFile(path, encodeBound(replacement, currentBinding));
      return replacement;
    }
    if (durable.binding().isBlank() && !currentBinding.isBlank()) {
      rewriteSameFile(path, encodeBound(durable.identity(), currentBinding));
    }
    return durable.identity();
  }

  /**
   * Carries the stored pack-family identity forward when the loader matches and the mod set is
   * similar enough; otherwise mints a new one. The current mod set is always recorded.
   */
  private static String packFamily(Path path, String loaderId, Map<String, String> mods)
      throws IOException {
    // The mod set is the map's key set only, lowercased and trimmed. Version changes alone never
    // affect the family decision.
    Files.createDirectories(path.toAbsolutePath().normalize().getParent());
    String loader = normalize(loaderId);
    SortedSet<String> current = modIds(mods);
    if (!Files.exists(path)) {
      PackFamily family = new PackFamily(mint("pack-family"), loader, current);
      Files.writeString(
          path,
          encodeFamily(family),
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE_NEW,
          StandardOpenOption.WRITE);
      return family.identity();
    }
    PackFamily prior;
    try {
      prior = decodeFamily(Files.readString(path, StandardCharsets.UTF_8));
    } catch (RuntimeException corrupt) {
      throw new IOException("pack-family state is corrupt", corrupt);
    }
    boolean compatibleLoader = prior.loaderId().equals(loader);
    double similarity = jaccard(prior.modIds(), current);
    String identity =
        compatibleLoader && similarity >= MIN_FAMILY_JACCARD ? prior.identity() : mint("pack-family");
    PackFamily next = new PackFamily(identity, loader, current);
    // Written even when the identity is kept, so the next comparison is against the latest mod set
    // rather than the first one.
    rewriteAtomically(path, encodeFamily(next));
    return identity;
  }

  private static double jaccard(SortedSet<String> left, SortedSet<String> right) {
    // Two empty sets count as identical (1.0) rather than dividing zero by zero.
    if (left.isEmpty() && right.isEmpty()) {
      return 1.0d;
    }
    TreeSet<String> intersection = new TreeSet<>(left);
    intersection.retainAll(right);
    TreeSet<String> union = new TreeSet<>(left);
    union.addAll(right);
    return union.isEmpty() ? 1.0d : ((double) intersection.size()) / union.size();
  }

  private static SortedSet<String> modIds(Map<String, String> mods) {
    if (mods == null) {
      throw new IllegalArgumentException("mods are required");
    }
    TreeSet<String> out = new TreeSet<>();
    mods.keySet().forEach(id -> out.add(normalize(id)));
    return out;
  }

  private static String normalize(String value) {
    return ContractValues.requireText(value, "identity component").trim().toLowerCase(Locale.ROOT);
  }

  /**
   * A random UUID makes each minted identity unique. The domain label only separates the hash
   * material of the different identity kinds.
   */
  private static String mint(String domain) {
    String material = domain + "|" + UUID.randomUUID();
    return "sha256:" + ContractValues.sha256(material);
  }

  /**
   * Any failure to read attributes, or a null key, yields "" and means "binding unknown".
   * boundIdentity treats that as no evidence of copying.
   */
  private static String fileBinding(Path path) {
    try {
      Object key = Files.readAttributes(path, BasicFileAttributes.class).fileKey();
      if (key == null) {
        return "";
      }
      return "sha256:" + ContractValues.sha256(key.toString());
    } catch (IOException | RuntimeException unavailable) {
      return "";
    }
  }

  private static String encodeBound(String identity, String binding) {
    requireHash(identity);
    if (!binding.isBlank()) {
      requireHash(binding);
    }
    // Produces, for example, "schema=1\nidentity=sha256:…\nbinding=\n" for a file whose key is not
    // yet known.
    return "schema=1\nidentity="
        + identity
        + "\nbinding="
        + binding
        + "\n";
  }

  private static BoundIdentity decodeBound(String value) {
    String identity = "";
    String binding = "";
    int schema = -1;
    // Unknown lines are ignored and a repeated key keeps its last value. A missing schema line
    // leaves -1, which is rejected below.
    for (String line : value.split("\\R")) {
      if (line.startsWith("schema=")) {
        schema = Integer.parseInt(line.substring("schema=".length()));
      } else if (line.startsWith("identity=")) {
        identity = line.substring("identity=".length());
      } else if (line.startsWith("binding=")) {
        binding = line.substring("binding=".length());
      }
    }
    if (schema != 1) {
      throw new IllegalArgumentException("unsupported identity file schema");
    }
    requireHash(identity);
    if (!binding.isBlank()) {
      requireHash(binding);
    }
    return new BoundIdentity(identity, binding);
  }

  private static String encodeFamily(PackFamily family) {
    // Sorted ids are joined by newlines and Base64-encoded so the mod list stays on one line of
    // the key=value format. An empty set encodes to an empty value and decodes back to an empty
    // set.
    String canonicalMods = String.join("\n", family.modIds());
    String encodedMods =
        Base64.getEncoder().encodeToString(canonicalMods.getBytes(StandardCharsets.UTF_8));
    return "schema=1\nfamilyId="
        + family.identity()
        + "\nloader="
        + family.loaderId()
        + "\nmodsBase64="
        + encodedMods
        + "\n";
  }

  private static PackFamily decodeFamily(String value) {
    int schema = -1;
    String identity = "";
    String loader = "";
    String modsBase64 = "";
    for (String line : value.split("\\R")) {
      if (line.startsWith("schema=")) {
        schema = Integer.parseInt(line.substring("schema=".length()));
      } else if (line.startsWith("familyId=")) {
        identity = line.substring("familyId=".length());
      } else if (line.startsWith("loader=")) {
        loader = line.substring("loader=".length());
      } else if (line.startsWith("modsBase64=")) {
        modsBase64 = line.substring("modsBase64=".length());
      }
    }
    if (schema != 1) {
      throw new IllegalArgumentException("unsupported pack-family schema");
    }
    requireHash(identity);
    // Stored values are normalized again, so a hand-edited file with different case or spacing
    // still compares equal.
    loader = normalize(loader);
    String decoded =
        new String(Base64.getDecoder().decode(modsBase64), StandardCharsets.UTF_8);
    TreeSet<String> mods = new TreeSet<>();
    if (!decoded.isBlank()) {
      for (String id : decoded.split("\\n")) {
        mods.add(normalize(id));
      }
    }
    return new PackFamily(identity, loader, mods);
  }

  /**
   * Truncates and rewrites the existing file rather than replacing it, which keeps its file key
   * unchanged.
   */
  private static void rewriteSameFile(Path path, String contents) throws IOException {
    Files.writeString(
        path,
        contents,
        StandardCharsets.UTF_8,
        StandardOpenOption.WRITE,
        StandardOpenOption.TRUNCATE_EXISTING);
  }

  private static void rewriteAtomically(Path path, String contents) throws IOException {
    // The temporary sibling is moved over the target so readers see either the old or the new
    // content. When the filesystem refuses an atomic move, a plain replacing move is used instead.
    Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
    Files.writeString(
        tmp,
        contents,
        StandardCharsets.UTF_8,
        StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE);
    try {
      Files.move(
          tmp,
          path,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException unsupported) {
      Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static void requireHash(String value) {
    // Accepts exactly "sha256:" followed by 64 lowercase hex digits; uppercase hex is rejected.
    if (value == null || !value.matches("sha256:[0-9a-f]{64}")) {
      throw new IllegalArgumentException("sha256 identity required");
    }
  }

  private record BoundIdentity(String identity, String binding) {}

  private record PackFamily(String identity, String loaderId, SortedSet<String> modIds) {
    /**
     * Normalizes the loader and copies the ids into an unmodifiable sorted set, so later changes
     * to the caller's set cannot alter a decoded or stored family.
     */
    private PackFamily {
      requireHash(identity);
      loaderId = normalize(loaderId);
      modIds = Collections.unmodifiableSortedSet(new TreeSet<>(modIds));
    }
  }
}
