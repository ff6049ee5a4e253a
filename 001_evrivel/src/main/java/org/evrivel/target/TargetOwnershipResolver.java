/*
 * Works out which mod (or the base game) owns a class or stack frame, and which game subsystem it
 * belongs to, and returns both as a TargetIdentity. Per-file evidence (module name, code source,
 * packages, mod list, and each class's direct superclass and interfaces) is loaded either from a
 * fixed list given to the constructor or, lazily, from Forge's ModList. That evidence is turned
 * into an immutable Indexes snapshot published through an AtomicReference. Ownership is tried by
 * module, then package, then code source, with falling confidence, and owners and frame subsystems
 * are memoized in concurrent caches that rebuildIndexes clears.
 */
package org.evrivel.target;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.SharedConstants;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.language.ModFileScanData;
import net.minecraftforge.forgespi.locating.IModFile;

public final class TargetOwnershipResolver {
    private static final String MINECRAFT_MODULE = "minecraft";
    private static final String MINECRAFT_MOD_ID = "minecraft";
    private static final String BLOCK_ENTITY_BASE = "net.minecraft.world.level.block.entity.BlockEntity";
    private static final String ENTITY_BASE = "net.minecraft.world.entity.Entity";
    private static final String PATH_NAVIGATION_BASE = "net.minecraft.world.entity.ai.navigation.PathNavigation";

    /**
     * Normalizes on construction: null becomes "", values are trimmed, and the mod id is
     * lower-cased with the root locale, so " Foo " is stored as "foo".
     */
    public record ModDescriptor(String modId, String version) {
        public ModDescriptor {
            modId = clean(modId).toLowerCase(Locale.ROOT);
            version = clean(version);
        }
    }

    /**
     * Evidence for one mod file. The constructor stores unmodifiable copies and trims names. It
     * drops blank package names and parent entries whose key is null or blank. The code source is
     * normalized the same way lookups are, so both sides compare equal.
     */
    public static final class OwnerSource {
        private final String moduleName;
        private final String codeSource;
        private final Set<String> packages;
        private final List<ModDescriptor> mods;
        private final Map<String, List<String>> parents;

        public OwnerSource(String moduleName, String codeSource, Collection<String> packages,
                Collection<ModDescriptor> mods, Map<String, ? extends Collection<String>> parents) {
            this.moduleName = clean(moduleName);
            this.codeSource = normalizeCodeSource(codeSource);
            this.packages = immutableStrings(packages);
            this.mods = mods == null ? List.of() : List.copyOf(mods);
            Map<String, List<String>> copy = new HashMap<>();
            if (parents != null) {
                for (Map.Entry<String, ? extends Collection<String>> e : parents.entrySet()) {
                    if (e == null || clean(e.getKey()).isEmpty()) {
                        continue;
                    }
                    // The base list passes through a HashSet, so duplicates collapse and the
                    // original order is not kept; the subtype search does not depend on that
                    // order.
                    copy.put(clean(e.getKey()), List.copyOf(immutableStrings(e.getValue())));
                }
            }
            this.parents = Collections.unmodifiableMap(copy);
        }
    }

    /**
     * confidence01 takes the fixed values used below: 1.0 exact module, 0.9 package, 0.85 code
     * source, 0.65 ambiguous file, 0.55 name heuristic, 0.0 unresolved.
     */
    private record Owner(
            TargetIdentity.Origin origin,
            String modId,
            String modVersion,
            TargetIdentity.OwnershipProvenance provenance,
            double confidence01
    ) {
        /**
         * Relabels an indexed owner with the kind of evidence that found it. A FILE_AMBIGUOUS
         * owner is returned unchanged, so a package hit on a multi-mod file keeps its blank mod id
         * and 0.65 rather than being reported as exact.
         */
        private Owner withEvidence(TargetIdentity.OwnershipProvenance p, double confidence) {
            if (provenance == TargetIdentity.OwnershipProvenance.FILE_AMBIGUOUS) return this;
            return new Owner(origin, modId, modVersion, p, confidence);
        }
    }

    /**
     * sourceKey names the OwnerSource that produced the entry; select compares it to tell one file
     * listed under a key apart from several.
     */
    private record IndexedOwner(String sourceKey, Owner owner) {}

    /**
     * An immutable snapshot of all lookup tables. ready is false only for the unavailable
     * placeholder, which ensureIndexes hands back without storing, so a later call tries again.
     */
    private static final class Indexes {
        final boolean ready;
        final Map<String, List<IndexedOwner>> byModule;
        final Map<String, List<IndexedOwner>> byPackage;
        final Map<String, List<IndexedOwner>> byCodeSource;
        final Map<String, List<String>> parents;

        Indexes(
                boolean ready,
                Map<String, List<IndexedOwner>> byModule,
                Map<String, List<IndexedOwner>> byPackage,
                Map<String, List<IndexedOwner>> byCodeSource,
                Map<String, List<String>> parents
        ) {
            this.ready = ready;
            this.byModule = freezeOwnerMap(byModule);
            this.byPackage = freezeOwnerMap(byPackage);
            this.byCodeSource = freezeOwnerMap(byCodeSource);
            // This is a shallow copy; the inner lists already come immutable from OwnerSource.
            this.parents = Collections.unmodifiableMap(new HashMap<>(parents));
        }

        static Indexes unavailable() {
            return new Indexes(false, Map.of(), Map.of(), Map.of(), Map.of());
        }
    }

    /**
     * Stays null until the first successful build when sources come from Forge. Readers go without
     * locking, while builders serialize on indexBuildLock.
     */
    private final AtomicReference<Indexes> indexes = new AtomicReference<>();
    private final Object indexBuildLock = new Object();
    private final ConcurrentHashMap<String, Owner> ownershipCache = new ConcurrentHashMap<>();
    /**
     * Keyed by class name only, and filled only by lookups that carry no Class object.
     */
    private final ConcurrentHashMap<String, TargetIdentity.Subsystem> subsystemCache = new ConcurrentHashMap<>();
    /**
     * Counts stored builds, including the eager one in the fixed-source constructor.
     */
    private final AtomicInteger indexBuildCount = new AtomicInteger();
    /**
     * null selects lazy loading from Forge's ModList; a non-null list, possibly empty, is used for
     * every build.
     */
    private final List<OwnerSource> fixedSources;

    public TargetOwnershipResolver() {
        this.fixedSources = null;
    }

    /**
     * Builds eagerly, so the first resolve finds a ready snapshot and the build count starts at 1.
     */
    public TargetOwnershipResolver(Collection<OwnerSource> sources) {
        this.fixedSources = sources == null ? List.of() : List.copyOf(sources);
        this.indexes.set(buildIndexes(fixedSources, true));
        this.indexBuildCount.incrementAndGet();
    }

    /**
     * A frame has no code source or Class, so ownership can come only from module or package, and
     * the subsystem from scanned parents or name prefixes. A null frame yields an unknown identity
     * with blank names.
     */
    public TargetIdentity resolve(StackTraceElement frame) {
        if (frame == null) return TargetIdentity.unknown("", "", "", "", safeMinecraftVersion());
        return resolve(
                frame.getClassName(),
                frame.getMethodName(),
                frame.getModuleName(),
                frame.getClassLoaderName(),
                "",
                null);
    }

    /**
     * Each reflective lookup is guarded separately, and a failure leaves that field empty. An
     * unnamed module has a null name and the bootstrap loader is null, so both give "".
     */
    public TargetIdentity resolve(Class<?> type, String methodName) {
        if (type == null) return TargetIdentity.unknown("", methodName, "", "", safeMinecraftVersion());
        String moduleName = "";
        try {
            Module module = type.getModule();
            if (module != null && module.getName() != null) moduleName = module.getName();
        } catch (Throwable ignored) {
        }
        String loader = "";
        try {
            ClassLoader classLoader = type.getClassLoader();
            if (classLoader != null) loader = clean(classLoader.getName());
        } catch (Throwable ignored) {
        }
        String codeSource = "";
        try {
            if (type.getProtectionDomain() != null
                    && type.getProtectionDomain().getCodeSource() != null
                    && type.getProtectionDomain().getCodeSource().getLocation() != null) {
                codeSource = type.getProtectionDomain().getCodeSource().getLocation().toURI().toString();
            }
        } catch (Throwable ignored) {
        }
        // Passing the Class enables the reflective subsystem check before any index lookup.
        return resolve(type.getName(), methodName, moduleName, loader, codeSource, type);
    }

    /**
     * Drops cached answers but keeps the current index snapshot.
     */
    public void clearCaches() {
        ownershipCache.clear();
        subsystemCache.clear();
    }

    /**
     * Clears caches and the snapshot, then builds again. With Forge sources and no ModList yet,
     * indexes stay null and the next resolve retries.
     */
    public void rebuildIndexes() {
        ownershipCache.clear();
        subsystemCache.clear();
        indexes.set(null);
        ensureIndexes();
    }

    public int indexBuildCountForTest() {
        return indexBuildCount.get();
    }

    private TargetIdentity resolve(
            String className,
            String methodName,
            String moduleName,
            String loader,
            String codeSource,
            Class<?> knownClass
    ) {
        String cn = clean(className);
        String mn = clean(methodName);
        String module = clean(moduleName);
        String source = normalizeCodeSource(codeSource);
        // Length-prefixed parts keep distinct (module, class, source) triples from colliding.
        String cacheKey = module.length() + ":" + module + cn.length() + ":" + cn + source.length() + ":" + source;
        // Fetching the snapshot first means its ready flag governs whether an unresolved owner
        // below may be cached.
        Indexes ix = ensureIndexes();
        Owner owner = ownershipCache.get(cacheKey);
        if (owner == null) {
            owner = resolveOwner(ix, cn, module, source);
            // Unresolved owners are only cached once the indexes are complete.
            if (ix.ready || owner.origin != TargetIdentity.Origin.UNKNOWN) ownershipCache.putIfAbsent(cacheKey, owner);
        }
        TargetIdentity.Subsystem subsystem;
        // The reflective result is not cached, so two same-named classes from different loaders
        // are each walked on their own.
        if (knownClass != null) {
            subsystem = structuralSubsystem(knownClass);
            if (subsystem == TargetIdentity.Subsystem.UNKNOWN) subsystem = classifySubsystem(ix, cn);
        } else {
            // Cached per class name whatever the snapshot's readiness, so a result computed
            // against the placeholder's empty parents map stays until clearCaches or
            // rebuildIndexes.
            subsystem = subsystemCache.computeIfAbsent(cn, key -> classifySubsystem(ix, key));
        }
        // The version is read on every call rather than stored in the cached owner.
        return new TargetIdentity(
                owner.origin, owner.modId, owner.modVersion, cn, mn, subsystem, module, loader, safeMinecraftVersion(),
                owner.provenance, owner.confidence01);
    }

    /**
     * Tiers are tried in fixed order and the first unambiguous hit wins. For example, a class
     * a.b.C in an unnamed module skips the module tier, because blank keys are never indexed, and
     * is then looked up under package "a.b".
     */
    private Owner resolveOwner(Indexes ix, String className, String moduleName, String codeSource) {
        // Checked before any index, so game classes in the "minecraft" module resolve even with
        // the unavailable placeholder.
        if (MINECRAFT_MODULE.equals(moduleName)) {
            return new Owner(TargetIdentity.Origin.VANILLA, MINECRAFT_MOD_ID, safeMinecraftVersion(),
                    TargetIdentity.OwnershipProvenance.MODULE_EXACT, 1.0);
        }
        Owner byModule = select(ix.byModule.get(moduleName), TargetIdentity.OwnershipProvenance.MODULE_EXACT, 1.0);
        if (byModule != null) return byModule;
        String packageName = packageName(className);
        Owner byPackage = select(ix.byPackage.get(packageName), TargetIdentity.OwnershipProvenance.PACKAGE_EXACT, 0.9);
        if (byPackage != null) return byPackage;
        Owner byPath = select(ix.byCodeSource.get(codeSource), TargetIdentity.OwnershipProvenance.CODE_SOURCE_EXACT, 0.85);
        if (byPath != null) return byPath;
        // Used only when no indexed file claimed the class; matching on the name alone earns 0.55.
        if (className.startsWith("net.minecraft.")) {
            return new Owner(TargetIdentity.Origin.VANILLA, MINECRAFT_MOD_ID, safeMinecraftVersion(),
                    TargetIdentity.OwnershipProvenance.PACKAGE_HEURISTIC, 0.55);
        }
        return new Owner(TargetIdentity.Origin.UNKNOWN, "", "", TargetIdentity.OwnershipProvenance.UNRESOLVED, 0.0);
    }

    // Returns null when the matches come from more than one source.
    private static Owner select(List<IndexedOwner> matches, TargetIdentity.OwnershipProvenance provenance, double confidence) {
        if (matches == null || matches.isEmpty()) return null;
        // Entries sharing one sourceKey count as one file. Two OwnerSources with the same code
        // source therefore still resolve, while a package shared by two distinct files returns
        // null and falls through to the next tier.
        IndexedOwner first = matches.get(0);
        String source = first.sourceKey;
        for (int i = 1; i < matches.size(); i++) {
            if (!source.equals(matches.get(i).sourceKey)) return null;
        }
        return first.owner.withEvidence(provenance, confidence);
    }

    /**
     * Double-checked: the lock-free fast path returns a ready snapshot, and the check is repeated
     * under the lock so concurrent callers build only once.
     */
    private Indexes ensureIndexes() {
        Indexes current = indexes.get();
        if (current != null && current.ready) return current;
        synchronized (indexBuildLock) {
            current = indexes.get();
            if (current != null && current.ready) return current;
            final Indexes built;
            // Fixed sources reach this branch only after rebuildIndexes cleared the snapshot.
            if (fixedSources != null) {
                built = buildIndexes(fixedSources, true);
            } else {
                Collection<OwnerSource> sources = forgeSources();
                // With ModList not yet available, nothing is stored or counted, and the caller
                // gets a not-ready snapshot.
                if (sources == null) return current == null ? Indexes.unavailable() : current;
                built = buildIndexes(sources, true);
            }
            indexes.set(built);
            indexBuildCount.incrementAndGet();
            return built;
        }
    }

    /**
     * Makes one OwnerSource per mod file. A failure reading one field leaves its default ("" or
     * empty), but a failure while iterating the list returns null as if Forge were unavailable.
     */
    private static Collection<OwnerSource> forgeSources() {
        ModList list;
        try {
            list = ModList.get();
        } catch (Throwable ignored) {
            return null;
        }
        if (list == null) return null;
        List<OwnerSource> out = new ArrayList<>();
        try {
            for (IModFileInfo info : list.getModFiles()) {
                if (info == null) continue;
                IModFile file = info.getFile();
                if (file == null) continue;
                List<ModDescriptor> mods = new ArrayList<>();
                List<IModInfo> modInfos = info.getMods();
                if (modInfos != null) {
                    for (IModInfo mod : modInfos) {
                        if (mod == null) continue;
                        String version = "";
                        try {
                            // If reading the version throws, the descriptor keeps "".
                            version = String.valueOf(mod.getVersion());
                        } catch (Throwable ignored) {
                        }
                        mods.add(new ModDescriptor(mod.getModId(), version));
                    }
                }
                Set<String> packages = Set.of();
                try {
                    packages = file.getSecureJar().getPackages();
                } catch (Throwable ignored) {
                }
                String path = "";
                try {
                    // Stored as a URI string so it normalizes the same way as the code-source
                    // location taken from a Class.
                    path = file.getFilePath().toUri().toString();
                } catch (Throwable ignored) {
                }
                Map<String, Collection<String>> parents = new HashMap<>();
                try {
                    ModFileScanData scan = file.getScanResult();
                    if (scan != null) {
                        // Records each scanned class's direct superclass and interfaces under the
                        // names getClassName gives. isSubtype later compares these against the
                        // dotted base constants.
                        for (ModFileScanData.ClassData data : scan.getClasses()) {
                            if (data == null || data.clazz() == null) continue;
                            List<String> bases = new ArrayList<>();
                            if (data.parent() != null) bases.add(data.parent().getClassName());
                            if (data.interfaces() != null) data.interfaces().forEach(type -> {
                                if (type != null) bases.add(type.getClassName());
                            });
                            parents.put(data.clazz().getClassName(), bases);
                        }
                    }
                } catch (Throwable ignored) {
                }
                out.add(new OwnerSource(info.moduleName(), path, packages, mods, parents));
            }
            return out;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Without a code source, sourceKey falls back to module#position. Two path-less sources both
     * named "a" become "a#0" and "a#1", so select treats them as distinct files.
     */
    private static Indexes buildIndexes(Collection<OwnerSource> sources, boolean ready) {
        Map<String, List<IndexedOwner>> modules = new HashMap<>();
        Map<String, List<IndexedOwner>> packages = new HashMap<>();
        Map<String, List<IndexedOwner>> paths = new HashMap<>();
        Map<String, List<String>> parents = new HashMap<>();
        int index = 0;
        for (OwnerSource source : sources) {
            if (source == null) continue;
            String sourceKey = !source.codeSource.isEmpty() ? source.codeSource : source.moduleName + "#" + index;
            Owner owner = ownerForSource(source.mods);
            IndexedOwner indexed = new IndexedOwner(sourceKey, owner);
            add(modules, source.moduleName, indexed);
            add(paths, source.codeSource, indexed);
            for (String pkg : source.packages) add(packages, pkg, indexed);
            // putIfAbsent makes the first source that lists a class decide its parents.
            for (Map.Entry<String, List<String>> e : source.parents.entrySet()) parents.putIfAbsent(e.getKey(), e.getValue());
            index++;
        }
        return new Indexes(ready, modules, packages, paths, parents);
    }

    /**
     * No mods gives an unresolved owner, and more than one gives FILE_AMBIGUOUS with a blank id at
     * 0.65. Exactly one is treated as exact, and it counts as vanilla when its id is "minecraft".
     */
    private static Owner ownerForSource(List<ModDescriptor> mods) {
        if (mods == null || mods.isEmpty()) {
            return new Owner(TargetIdentity.Origin.UNKNOWN, "", "", TargetIdentity.OwnershipProvenance.UNRESOLVED, 0.0);
        }
        if (mods.size() > 1) {
            return new Owner(TargetIdentity.Origin.MODDED, "", "", TargetIdentity.OwnershipProvenance.FILE_AMBIGUOUS, 0.65);
        }
        ModDescriptor mod = mods.get(0);
        TargetIdentity.Origin origin = MINECRAFT_MOD_ID.equals(mod.modId()) ? TargetIdentity.Origin.VANILLA : TargetIdentity.Origin.MODDED;
        return new Owner(origin, mod.modId(), mod.version(), TargetIdentity.OwnershipProvenance.MODULE_EXACT, 1.0);
    }

    /**
     * Scanned hierarchy checks run before name prefixes, and the order inside each group matters.
     * A class under net.minecraft.world.entity.ai.navigation also matches the broader
     * net.minecraft.world.entity prefix, so PATHFINDING must be tested first.
     */
    private static TargetIdentity.Subsystem classifySubsystem(Indexes ix, String className) {
        if (className == null || className.isEmpty()) return TargetIdentity.Subsystem.UNKNOWN;
        if (isSubtype(ix.parents, className, PATH_NAVIGATION_BASE)) return TargetIdentity.Subsystem.PATHFINDING;
        if (isSubtype(ix.parents, className, BLOCK_ENTITY_BASE)) return TargetIdentity.Subsystem.BLOCK_ENTITY;
        if (isSubtype(ix.parents, className, ENTITY_BASE)) return TargetIdentity.Subsystem.ENTITY;
        if (className.startsWith("net.minecraft.world.entity.ai.navigation.")) return TargetIdentity.Subsystem.PATHFINDING;
        if (className.startsWith("net.minecraft.world.level.block.entity.")) return TargetIdentity.Subsystem.BLOCK_ENTITY;
        if (className.startsWith("net.minecraft.world.entity.")) return TargetIdentity.Subsystem.ENTITY;
        if (className.startsWith("net.minecraft.world.level.chunk.") || className.startsWith("net.minecraft.server.level.Chunk")) return TargetIdentity.Subsystem.CHUNK;
        if (className.startsWith("net.minecraft.network.")) return TargetIdentity.Subsystem.NETWORK;
        if (className.startsWith("java.io.") || className.startsWith("java.nio.")) return TargetIdentity.Subsystem.IO;
        if (className.startsWith("net.minecraft.server.packs.resources.")) return TargetIdentity.Subsystem.RESOURCE;
        if (className.startsWith("net.minecraftforge.eventbus.") || className.startsWith("net.minecraftforge.event.")) return TargetIdentity.Subsystem.EVENT;
        if (className.startsWith("net.minecraft.client.renderer.")) return TargetIdentity.Subsystem.RENDER;
        return TargetIdentity.Subsystem.UNKNOWN;
    }

    /**
     * Same precedence as classifySubsystem, but walks the real loaded hierarchy instead of scanned
     * names.
     */
    private static TargetIdentity.Subsystem structuralSubsystem(Class<?> type) {
        if (hasNamedBase(type, PATH_NAVIGATION_BASE)) return TargetIdentity.Subsystem.PATHFINDING;
        if (hasNamedBase(type, BLOCK_ENTITY_BASE)) return TargetIdentity.Subsystem.BLOCK_ENTITY;
        if (hasNamedBase(type, ENTITY_BASE)) return TargetIdentity.Subsystem.ENTITY;
        return TargetIdentity.Subsystem.UNKNOWN;
    }

    /**
     * Breadth-first walk over superclasses and interfaces that compares names, not Class identity,
     * so a base loaded by any class loader matches. The walk stops after 128 distinct classes.
     */
    private static boolean hasNamedBase(Class<?> type, String targetName) {
        ArrayDeque<Class<?>> queue = new ArrayDeque<>();
        Set<Class<?>> seen = new HashSet<>();
        queue.add(type);
        while (!queue.isEmpty() && seen.size() < 128) {
            Class<?> current = queue.removeFirst();
            if (current == null || !seen.add(current)) continue;
            if (targetName.equals(current.getName())) return true;
            Class<?> parent = current.getSuperclass();
            if (parent != null) queue.addLast(parent);
            Collections.addAll(queue, current.getInterfaces());
        }
        return false;
    }

    /**
     * Breadth-first walk over the scanned parents map. A name with no entry ends that branch, so a
     * chain passing through an unscanned class is not followed past it. The walk stops after 128
     * distinct names.
     */
    private static boolean isSubtype(Map<String, List<String>> parents, String className, String targetName) {
        if (targetName.equals(className)) return true;
        ArrayDeque<String> queue = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        queue.add(className);
        while (!queue.isEmpty() && seen.size() < 128) {
            String current = queue.removeFirst();
            if (!seen.add(current)) continue;
            List<String> bases = parents.get(current);
            if (bases == null) continue;
            for (String base : bases) {
                if (targetName.equals(base)) return true;
                if (base != null && !base.isEmpty()) queue.addLast(base);
            }
        }
        return false;
    }

    /**
     * Any Throwable from the SharedConstants call is swallowed and "" returned, so resolution goes
     * on where that call fails.
     */
    private static String safeMinecraftVersion() {
        try {
            return SharedConstants.m_183709_().m_132493_();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * "a.b.C" and "a.b.C$D" both give "a.b"; a name with no dot, or whose only dot is at index 0,
     * gives "".
     */
    private static String packageName(String className) {
        int split = className == null ? -1 : className.lastIndexOf('.');
        return split <= 0 ? "" : className.substring(0, split);
    }

    /**
     * File URIs go through Path and back, so "file:/x/./y.jar" and "file:/x/y.jar" become the same
     * key. Other schemes are only URI-normalized. A string URI.create rejects, such as
     * "C:\mods\a.jar", has its backslashes turned to slashes, giving "C:/mods/a.jar".
     */
    private static String normalizeCodeSource(String source) {
        String raw = clean(source);
        if (raw.isEmpty()) return "";
        try {
            URI uri = URI.create(raw).normalize();
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                Path path = Path.of(uri).toAbsolutePath().normalize();
                return path.toUri().normalize().toString();
            }
            return uri.toString();
        } catch (Throwable ignored) {
            return raw.replace('\\', '/');
        }
    }

    /**
     * Trims each value and drops null or blank ones, and duplicates collapse; a null or empty
     * input gives Set.of().
     */
    private static Set<String> immutableStrings(Collection<String> values) {
        if (values == null || values.isEmpty()) return Set.of();
        Set<String> out = new HashSet<>();
        for (String value : values) {
            String cleaned = clean(value);
            if (!cleaned.isEmpty()) out.add(cleaned);
        }
        return Collections.unmodifiableSet(out);
    }

    /**
     * Blank keys are skipped, so an empty module name or code source never forms an index entry
     * and lookups with "" always miss.
     */
    private static void add(Map<String, List<IndexedOwner>> map, String key, IndexedOwner owner) {
        String cleaned = clean(key);
        if (cleaned.isEmpty()) return;
        map.computeIfAbsent(cleaned, ignored -> new ArrayList<>()).add(owner);
    }

    /**
     * Each list is replaced by an immutable copy, so a snapshot cannot change after publication.
     */
    private static Map<String, List<IndexedOwner>> freezeOwnerMap(Map<String, List<IndexedOwner>> source) {
        Map<String, List<IndexedOwner>> copy = new HashMap<>();
        for (Map.Entry<String, List<IndexedOwner>> e : source.entrySet()) copy.put(e.getKey(), List.copyOf(e.getValue()));
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Maps null to "" so callers never null-check before trimming or comparing.
     */
    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
