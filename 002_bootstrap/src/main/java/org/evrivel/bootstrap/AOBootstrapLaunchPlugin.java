/*
 * Rewrites game classes as ModLauncher loads them so that they call static hooks on
 * org/evrivel/EvriVel and its nested Hooks class. handlesClass and processClassWithFlags apply the
 * same name filter, so a class is claimed for the BEFORE phase and then patched in that phase.
 * Seven exact class names get dedicated rewrites: NBT stream wrapping, varint delegation, resource
 * stream wrapping, reload future tracking, and ResourceLocation and Map.put redirection. Every
 * claimed class then goes through loop detection, which scores methods by shape, size, calls and
 * name and adds each loop hook to at most one method.
 */
package org.evrivel.bootstrap;

import cpw.mods.modlauncher.api.NamedPath;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * ModLauncher launch plugin that claims Minecraft-like classes in the BEFORE phase and injects
 * static calls into EvriVel hooks. Progress is recorded only as system properties
 */
public final class AOBootstrapLaunchPlugin implements ILaunchPluginService {
    /**
     * Internal, slash-separated names of the seven classes that get dedicated rewrites; they are
     * compared with ClassNode.name and Type.getInternalName, which use the same form, and
     * TARGET_MC and TARGET_MS also make a class a loop host without any scoring.
     */
    private static final String TARGET_MC = "net/minecraft/client/Minecraft";
    private static final String TARGET_MS = "net/minecraft/server/MinecraftServer";
    private static final String TARGET_FBB = "net/minecraft/network/FriendlyByteBuf";
    private static final String TARGET_NBTIO = "net/minecraft/nbt/NbtIo";
    private static final String TARGET_SRI = "net/minecraft/server/packs/resources/SimpleReloadInstance";
    private static final String TARGET_RES = "net/minecraft/server/packs/resources/Resource";
    private static final String TARGET_SJRL = "net/minecraft/server/packs/resources/SimpleJsonResourceReloadListener";

    /**
     * Identifier ModLauncher uses for this plugin; initializeLaunch also records it in a system
     * property.
     */
    @Override
    public String name() {
        return "ao2_launchplugin";
    }

    /**
     * Claims a class for the BEFORE phase only when isCandidateTargetClass accepts its internal
     * name; a null type, an empty class or any other name gets an empty phase set.
     */
    @Override
    public EnumSet<Phase> handlesClass(org.objectweb.asm.Type classType, boolean isEmpty) {
        if (isEmpty || classType == null) return EnumSet.noneOf(Phase.class);
        final String internal = classType.getInternalName();
        if (internal == null || internal.isEmpty()) return EnumSet.noneOf(Phase.class);
        // Classes in org/evrivel/ are excluded so the hook owners that the injected calls point to
        // are not patched themselves.
        if (internal.startsWith("org/evrivel/")) return EnumSet.noneOf(Phase.class);
        if (!isCandidateTargetClass(internal)) return EnumSet.noneOf(Phase.class);
        // Only a flag is set, so it shows that at least one class was claimed, not which or how
        // many.
        bootstrapSet("ao2.launchplugin.handles", "1");
        return EnumSet.of(Phase.BEFORE);
    }

    @Override
    public int processClassWithFlags(Phase phase, ClassNode classNode, org.objectweb.asm.Type classType, String reason) {
        // Phase and name are checked again here, independently of handlesClass; NO_REWRITE tells
        // ModLauncher the class is unchanged.
        if (phase != Phase.BEFORE) return ComputeFlags.NO_REWRITE;
        if (classNode == null || classNode.name == null || classNode.name.isEmpty()) return ComputeFlags.NO_REWRITE;
        if (!isCandidateTargetClass(classNode.name)) return ComputeFlags.NO_REWRITE;
        // Each call overwrites these properties, so transformNs holds the nanoTime of the latest
        // processed class and lastClass only its name.
        bootstrapMark("ao2.launchplugin.transformNs");
        bootstrapSet("ao2.launchplugin.process", "1");
        bootstrapSet("ao2.launchplugin.lastClass", classNode.name);
        boolean changed = false;
        String name = classNode.name;
        // At most one dedicated patch runs, since a name equals at most one constant; the client
        // and server loop patches run before patchAllKnownBoundaries, whose guards then find the
        // hook present and report a change without hooking a second method.
        if (TARGET_MC.equals(name)) changed |= patchMinecraftClientLoop(classNode);
        if (TARGET_MS.equals(name)) changed |= patchMinecraftServerLoop(classNode);
        if (TARGET_FBB.equals(name)) changed |= patchFriendlyByteBuf(classNode);
        if (TARGET_NBTIO.equals(name)) changed |= patchNbtIo(classNode);
        if (TARGET_SRI.equals(name)) changed |= patchSimpleReloadInstance(classNode);
        if (TARGET_RES.equals(name)) changed |= patchResourceOpen(classNode);
        if (TARGET_SJRL.equals(name)) changed |= patchSimpleJsonReloadListener(classNode);
        // Every claimed class, including those matched only by a package prefix or name suffix,
        // goes through loop detection, which hooks only classes judged client or server hosts.
        changed |= patchAllKnownBoundaries(classNode);
        // COMPUTE_FRAMES is requested whenever anything was inserted, because new calls, early
        // returns and extra locals invalidate the existing stack map frames and maximum sizes.
        if (changed) {
            bootstrapSet("ao2.launchplugin.patched", "1");
            return ComputeFlags.COMPUTE_FRAMES;
        }
        return ComputeFlags.NO_REWRITE;
    }

    /**
     * Records that the launch stage reached this plugin; the loader and special paths are not
     * used.
     */
    @Override
    public void initializeLaunch(ITransformerLoader transformerLoader, NamedPath[] specialPaths) {
        bootstrapSet("ao2.launchplugin.init", "1");
        bootstrapSet("ao2.launchplugin.name", name());
    }

    /**
     * Stores the current System.nanoTime as a decimal string under the key, replacing any earlier
     * value; any Throwable, such as a SecurityException from setProperty, is swallowed so a failed
     * write does not interrupt the transform.
     */
    private static void bootstrapMark(String key) {
        try {
            System.setProperty(key, Long.toString(System.nanoTime()));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same swallowing rule as bootstrapMark, with a caller-supplied value.
     */
    private static void bootstrapSet(String key, String value) {
        try {
            System.setProperty(key, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Accepts the seven exact targets first, then broad matches: a prefix under net/minecraft
     * client, server, network or nbt, or, on the lowercased name, a target simple name as the last
     * segment or a client, server, network or packs directory anywhere in the path. For example
     * a/b/Resource and com/x/server/Foo both pass, while com/x/Util does not.
     */
    private static boolean isCandidateTargetClass(String internal) {
        if (internal == null || internal.isEmpty()) return false;
        if (internal.startsWith("org/evrivel/")) return false;
        if (TARGET_MC.equals(internal)) return true;
        if (TARGET_MS.equals(internal)) return true;
        if (TARGET_FBB.equals(internal)) return true;
        if (TARGET_NBTIO.equals(internal)) return true;
        if (TARGET_SRI.equals(internal)) return true;
        if (TARGET_RES.equals(internal)) return true;
        if (TARGET_SJRL.equals(internal)) return true;
        if (internal.startsWith("net/minecraft/client/")) return true;
        if (internal.startsWith("net/minecraft/server/")) return true;
        if (internal.startsWith("net/minecraft/network/")) return true;
        if (internal.startsWith("net/minecraft/nbt/")) return true;
        if (internal.startsWith("net/minecraft/server/packs/")) return true;
        // Locale.ROOT makes the case folding independent of the JVM's default locale.
        final String lower = internal.toLowerCase(Locale.ROOT);
        return lower.endsWith("/minecraft") ||
                lower.endsWith("/minecraftserver") ||
                lower.endsWith("/friendlybytebuf") ||
                lower.endsWith("/nbtio") ||
                lower.endsWith("/simplereloadinstance") ||
                lower.endsWith("/resource") ||
                lower.endsWith("/simplejsonresourcereloadlistener") ||
                lower.contains("/client/") ||
                lower.contains("/server/") ||
                lower.contains("/network/") ||
                lower.contains("/packs/");
    }

    /**
     * Places the client loop hook in a client host and the server loop hook in a server host, each
     * first by declared name and then by ranked score; a class judged to be both can receive both
     * hooks. Both helpers return early once any method already calls the hook, so this pass adds
     * each hook to at most one method.
     */
    private static boolean patchAllKnownBoundaries(ClassNode c) {
        if (c == null || c.methods == null || c.methods.isEmpty()) return false;
        boolean changed = false;
        // The exact Minecraft and MinecraftServer names count as hosts outright; other classes
        // must pass the host heuristics.
        final boolean clientHost = TARGET_MC.equals(c.name) || looksLikeClientHostClass(c);
        final boolean serverHost = TARGET_MS.equals(c.name) || looksLikeServerHostClass(c);
        if (clientHost) {
            changed |= patchByDeclaredName(c, "client", "org/evrivel/EvriVel", "ao2_onClientLoopBoundary",
                    "runTick", "tick", "run", "loop", "gameLoop", "renderTick", "tickGame", "runGameLoop");
            // For general host classes the ranked fallback needs a score of 34 (client) or 30
            // (server), four points stricter than in the dedicated Minecraft and MinecraftServer
            // patches, and tries at most 8 entries.
            changed |= patchRankedCandidates(c, "client", "org/evrivel/EvriVel", "ao2_onClientLoopBoundary", 8, 34);
        }
        if (serverHost) {
            changed |= patchByDeclaredName(c, "server", "org/evrivel/EvriVel", "ao2_onServerLoopBoundary",
                    "tickServer", "runServer", "tickChildren", "run", "loop", "serverLoop", "tick", "spin");
            changed |= patchRankedCandidates(c, "server", "org/evrivel/EvriVel", "ao2_onServerLoopBoundary", 8, 30);
        }
        return changed;
    }

    /**
     * Hooks the single highest-scoring method whose name is exactly one of the given names or
     * contains tick, loop, run, cycle or process in any case. Ties keep the first method in
     * declaration order, since only a strictly higher score replaces the current best.
     */
    private static boolean patchByDeclaredName(ClassNode c, String side, String owner, String hookName, String... names) {
        if (c == null || c.methods == null) return false;
        MethodNode best = null;
        int bestScore = 0;
        for (MethodNode m : c.methods) {
            if (m == null || m.name == null || m.desc == null || !isUsableLoopMethod(m)) continue;
            // A method hooked earlier in this same transform, such as by patchMinecraftClientLoop
            // before patchAllKnownBoundaries, still counts as changed so COMPUTE_FRAMES is
            // requested, and no second method is hooked
            if (hasInjectedStaticCall(m, owner, hookName, "()V")) return true;
            if (!hasNameToken(m.name, names) && !isLikelyMainLoopName(m.name)) continue;
            final int score = "client".equals(side) ? scoreClientLoop(c, m) : scoreServerLoop(c, m);
            // The floor of 20 drops name matches with almost no loop traits; by client scoring, an
            // instance void run() already has 8+16+10+12+18=64 before its body is counted.
            if (score < 20) continue;
            // Only the highest-scoring match is hooked, so nested loop methods do not fire twice
            if (best == null || score > bestScore) {
                best = m;
                bestScore = score;
            }
        }
        if (best != null && injectHeadStaticVoid(best, owner, hookName)) {
            bootstrapMark("ao2.launchplugin.hookNs");
            return true;
        }
        return false;
    }

    /**
     * Fallback that hooks the first of the top maxAttempts ranked methods still scoring at least
     * minScore; it returns true without changing anything when the class already calls the hook
     * anywhere.
     */
    private static boolean patchRankedCandidates(ClassNode c, String side, String owner, String hookName, int maxAttempts, int minScore) {
        // A class that already holds the hook keeps it in a single method
        if (c != null && c.methods != null) {
            for (MethodNode h : c.methods) {
                if (h != null && hasInjectedStaticCall(h, owner, hookName, "()V")) return true;
            }
        }
        final ArrayList<MethodNode> ranked = "client".equals(side) ? rankClientCandidates(c) : rankServerCandidates(c);
        if (ranked.isEmpty()) return false;
        boolean changed = false;
        // The list is sorted by the same score that is rechecked below, so once one entry falls
        // under minScore the rest do as well.
        final int attempts = Math.min(maxAttempts, ranked.size());
        for (int i = 0; i < attempts; i++) {
            MethodNode m = ranked.get(i);
            if (m == null || !isUsableLoopMethod(m)) continue;
            final int score = "client".equals(side) ? scoreClientLoop(c, m) : scoreServerLoop(c, m);
            if (score < minScore) continue;
            if (injectHeadStaticVoid(m, owner, hookName)) {
                bootstrapMark("ao2.launchplugin.hookNs");
                changed = true;
                break;
            }
        }
        return changed;
    }

    /**
     * Dedicated client patch for the Minecraft class; it uses the same name list as the general
     * path but a ranked fallback with up to 10 attempts and a lower floor of 30.
     */
    private static boolean patchMinecraftClientLoop(ClassNode c) {
        boolean changed = false;
        changed |= patchByDeclaredName(c, "client", "org/evrivel/EvriVel", "ao2_onClientLoopBoundary", "runTick", "tick", "run", "loop", "gameLoop", "renderTick", "tickGame", "runGameLoop");
        changed |= patchRankedCandidates(c, "client", "org/evrivel/EvriVel", "ao2_onClientLoopBoundary", 10, 30);
        return changed;
    }

    /**
     * Server counterpart for MinecraftServer, with a ranked floor of 26 and up to 10 attempts.
     */
    private static boolean patchMinecraftServerLoop(ClassNode c) {
        boolean changed = false;
        changed |= patchByDeclaredName(c, "server", "org/evrivel/EvriVel", "ao2_onServerLoopBoundary", "tickServer", "runServer", "tickChildren", "run", "loop", "serverLoop", "tick", "spin");
        changed |= patchRankedCandidates(c, "server", "org/evrivel/EvriVel", "ao2_onServerLoopBoundary", 10, 26);
        return changed;
    }

    /**
     * Rejects methods that cannot take a head call or look too small for a loop: no body, native
     * or abstract, constructors and static initialisers, more than six parameters, or fewer than
     * four real instructions.
     */
    private static boolean isUsableLoopMethod(MethodNode m) {
        if (m == null || m.name == null || m.desc == null) return false;
        if (m.instructions == null || m.instructions.size() == 0) return false;
        if ((m.access & Opcodes.ACC_NATIVE) != 0) return false;
        if ((m.access & Opcodes.ACC_ABSTRACT) != 0) return false;
        if ("<init>".equals(m.name) || "<clinit>".equals(m.name)) return false;
        final org.objectweb.asm.Type[] args = org.objectweb.asm.Type.getArgumentTypes(m.desc);
        // The parameter count excludes the receiver, so an instance method with six declared
        // parameters still passes.
        if (args.length > 6) return false;
        // Count real instructions (ignoring labels, line numbers and frames), capped at 8
        int realInsn = 0;
        for (AbstractInsnNode n = m.instructions.getFirst(); n != null; n = n.getNext()) {
            final int t = n.getType();
            if (t == AbstractInsnNode.LINE || t == AbstractInsnNode.FRAME || t == AbstractInsnNode.LABEL) continue;
            realInsn++;
            if (realInsn >= 8) break;
        }
        // For example a getter compiled as ALOAD 0, GETFIELD, IRETURN has three real instructions
        // and is rejected.
        return realInsn >= 4;
    }

    /**
     * Exact, case-sensitive match against the token list; unlike isLikelyMainLoopName it finds no
     * substrings.
     */
    private static boolean hasNameToken(String name, String... tokens) {
        if (name == null || name.isEmpty() || tokens == null || tokens.length == 0) return false;
        for (String t : tokens) {
            if (t != null && t.equals(name)) return true;
        }
        return false;
    }

    /**
     * Case-insensitive substring test, so names such as preTick, runnable or processInput count as
     * loop-like.
     */
    private static boolean isLikelyMainLoopName(String name) {
        if (name == null || name.isEmpty()) return false;
        final String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("tick") || lower.contains("loop") || lower.contains("run") || lower.contains("cycle") || lower.contains("process");
    }

    /**
     * Collects every usable method with a positive client score and orders them highest first;
     * ties keep declaration order because List.sort is stable.
     */
    private static ArrayList<MethodNode> rankClientCandidates(ClassNode c) {
        final ArrayList<MethodNode> all = new ArrayList<>();
        if (c == null || c.methods == null) return all;
        final HashMap<MethodNode, Integer> scores = new HashMap<>();
        for (MethodNode m : c.methods) {
            if (m == null || !isUsableLoopMethod(m)) continue;
            final int score = scoreClientLoop(c, m);
            if (score <= 0) continue;
            scores.put(m, score);
            all.add(m);
        }
        // Scores come from the map filled above, so each method is scored once per ranking.
        all.sort((a, b) -> Integer.compare(scores.getOrDefault(b, 0), scores.getOrDefault(a, 0)));
        return all;
    }

    /**
     * Same ranking driven by scoreServerLoop; the -1000 penalty for an already hooked method keeps
     * it out unless its other points exceed 1000.
     */
    private static ArrayList<MethodNode> rankServerCandidates(ClassNode c) {
        final ArrayList<MethodNode> all = new ArrayList<>();
        if (c == null || c.methods == null) return all;
        final HashMap<MethodNode, Integer> scores = new HashMap<>();
        for (MethodNode m : c.methods) {
            if (m == null || !isUsableLoopMethod(m)) continue;
            final int score = scoreServerLoop(c, m);
            if (score <= 0) continue;
            scores.put(m, score);
            all.add(m);
        }
        all.sort((a, b) -> Integer.compare(scores.getOrDefault(b, 0), scores.getOrDefault(a, 0)));
        return all;
    }

    /**
     * Decides whether a class other than Minecraft hosts the client loop by adding name points
     * (client directory 16, ending in /minecraft 40, renderer 10, main 8) to per-method points
     * from loop scores and from methods named runTick, tick or run, passing at 38. For example a
     * class in a client directory with one method named tick whose client score is 45 to 74 gets
     * 16+10+18=44.
     */
    private static boolean looksLikeClientHostClass(ClassNode c) {
        if (c == null || c.name == null || c.methods == null || c.methods.isEmpty()) return false;
        if (TARGET_MC.equals(c.name)) return true;
        int score = 0;
        final String cn = c.name.toLowerCase(Locale.ROOT);
        if (cn.contains("/client/")) score += 16;
        if (cn.endsWith("/minecraft")) score += 40;
        if (cn.contains("renderer")) score += 10;
        if (cn.contains("main")) score += 8;
        for (MethodNode m : c.methods) {
            // Unlike the candidate ranking, this counts every method with instructions, including
            // constructors, static initialisers and small ones that isUsableLoopMethod rejects.
            if (m == null || m.instructions == null || m.instructions.size() == 0) continue;
            final int ms = scoreClientLoop(c, m);
            if (ms >= 100) score += 32;
            else if (ms >= 75) score += 20;
            else if (ms >= 45) score += 10;
            if ("runTick".equals(m.name)) { score += 40; continue; }
            if ("tick".equals(m.name)) { score += 18; continue; }
            if ("run".equals(m.name)) score += 10;
        }
        return score >= 38;
    }

    /**
     * Server counterpart with its own weights and a pass mark of 34; name points are 16 for a
     * server directory, 40 for ending in /minecraftserver and 8 each for dedicated or integrated.
     */
    private static boolean looksLikeServerHostClass(ClassNode c) {
        if (c == null || c.name == null || c.methods == null || c.methods.isEmpty()) return false;
        if (TARGET_MS.equals(c.name)) return true;
        int score = 0;
        final String cn = c.name.toLowerCase(Locale.ROOT);
        // Per-level and per-player classes under /server/ also tick, once each per server tick,
        // so only a class named as a server hosts the loop
        if (!cn.endsWith("server")) return false;
        if (cn.contains("/server/")) score += 16;
        if (cn.endsWith("/minecraftserver")) score += 40;
        if (cn.contains("dedicated")) score += 8;
        if (cn.contains("integrated")) score += 8;
        for (MethodNode m : c.methods) {
            if (m == null || m.instructions == null || m.instructions.size() == 0) continue;
            final int ms = scoreServerLoop(c, m);
            if (ms >= 95) score += 32;
            else if (ms >= 70) score += 20;
            else if (ms >= 40) score += 10;
            if ("tickServer".equals(m.name)) { score += 40; continue; }
            if ("runServer".equals(m.name)) { score += 24; continue; }
            if ("tickChildren".equals(m.name)) { score += 12; continue; }
            if ("run".equals(m.name)) score += 8;
        }
        // A server class under /server/ (16) plus one method scoring at least 70 (+20) gives 36,
        // which passes 34
        return score >= 34;
    }

    /**
     * Heuristic client loop score built from shape (instance, void, few parameters, (Z)V or ()V),
     * body size, call counts and owners, jumps, field accesses, calls back into the same class and
     * the method name. For example an instance runTick with descriptor (Z)V starts at
     * 8+16+10+25+60=119 before its body adds anything.
     */
    private static int scoreClientLoop(ClassNode c, MethodNode m) {
        int s = 0;
        if ((m.access & Opcodes.ACC_STATIC) == 0) s += 8;
        final org.objectweb.asm.Type ret = org.objectweb.asm.Type.getReturnType(m.desc);
        if (ret.getSort() == org.objectweb.asm.Type.VOID) s += 16;
        else if (ret.getSort() == org.objectweb.asm.Type.BOOLEAN || ret.getSort() == org.objectweb.asm.Type.INT) s += 6;
        final org.objectweb.asm.Type[] args = org.objectweb.asm.Type.getArgumentTypes(m.desc);
        if (args.length <= 2) s += 10;
        else if (args.length <= 4) s += 5;
        if ("(Z)V".equals(m.desc)) s += 25;
        if ("()V".equals(m.desc)) s += 12;
        // InsnList.size also counts labels, line numbers and frames, and the thresholds stack, so
        // a 400-node body adds 8+10+12=30.
        final int insn = m.instructions.size();
        if (insn > 80) s += 8;
        if (insn > 160) s += 10;
        if (insn > 320) s += 12;
        if (insn > 700) s += 10;
        if (insn > 1400) s += 6;
        int invokes = 0;
        int jumps = 0;
        int fields = 0;
        int selfRefs = 0;
        for (AbstractInsnNode n = m.instructions.getFirst(); n != null; n = n.getNext()) {
            // Owner tests run per call and are substring matches, so points accumulate with
            // repetition: five calls into a client/renderer owner add 60, and one owner can match
            // several tests at once.
            if (n instanceof MethodInsnNode mi) {
                invokes++;
                final String o = mi.owner == null ? "" : mi.owner;
                final String mn = mi.name == null ? "" : mi.name;
                // Each call whose owner is this class adds 2, and the bonus below is capped at 14,
                // which seven such calls reach.
                if (o.equals(c.name)) selfRefs += 2;
                if (o.contains("client/gui")) s += 6;
                if (o.contains("client/renderer")) s += 12;
                if (o.contains("client/multiplayer")) s += 8;
                if (o.contains("level")) s += 6;
                if (o.contains("sound")) s += 3;
                if (o.contains("options")) s += 3;
                if (o.contains("window")) s += 4;
                if (o.contains("util/profiling")) s += 6;
                if ("pollEvents".equals(mn) || "runAllTasks".equals(mn) || "render".equals(mn) || "tick".equals(mn)) s += 8;
            } else if (n instanceof JumpInsnNode) {
                jumps++;
            } else if (n instanceof FieldInsnNode) {
                fields++;
            }
        }
        if (invokes > 10) s += 6;
        if (invokes > 20) s += 8;
        if (invokes > 50) s += 8;
        if (jumps > 4) s += 6;
        if (jumps > 10) s += 8;
        if (fields > 8) s += 3;
        if (fields > 20) s += 5;
        if (selfRefs > 0) s += Math.min(14, selfRefs);
        // Only the first matching name bonus applies, so runTick gets 60 and not also the
        // substring bonus for tick.
        if ("runTick".equals(m.name)) s += 60;
        else if ("tick".equals(m.name)) s += 26;
        else if ("run".equals(m.name)) s += 18;
        else if (isLikelyMainLoopName(m.name)) s += 10;
        // Already-hooked methods are pushed out of the ranking
        if (hasInjectedStaticCall(m, "org/evrivel/EvriVel", "ao2_onClientLoopBoundary", "()V")) s -= 1000;
        return s;
    }

    /**
     * Server scoring follows the same pattern with its own weights; a BooleanSupplier parameter is
     * the strongest shape signal, so an instance void tickServer(BooleanSupplier) starts at
     * 8+16+8+45+34+60=171.
     */
    private static int scoreServerLoop(ClassNode c, MethodNode m) {
        int s = 0;
        if ((m.access & Opcodes.ACC_STATIC) == 0) s += 8;
        final org.objectweb.asm.Type ret = org.objectweb.asm.Type.getReturnType(m.desc);
        if (ret.getSort() == org.objectweb.asm.Type.VOID) s += 16;
        else if (ret.getSort() == org.objectweb.asm.Type.BOOLEAN || ret.getSort() == org.objectweb.asm.Type.INT) s += 6;
        final org.objectweb.asm.Type[] args = org.objectweb.asm.Type.getArgumentTypes(m.desc);
        if (args.length <= 2) s += 8;
        else if (args.length <= 4) s += 4;
        // Each BooleanSupplier parameter adds 45, so two of them add 90.
        for (org.objectweb.asm.Type t : args) {
            if ("Ljava/util/function/BooleanSupplier;".equals(t.getDescriptor())) s += 45;
        }
        if ("(Ljava/util/function/BooleanSupplier;)V".equals(m.desc)) s += 34;
        if ("()V".equals(m.desc)) s += 10;
        final int insn = m.instructions.size();
        // Size thresholds stack as in scoreClientLoop, so 300 nodes add 6+10+12=28.
        if (insn > 80) s += 6;
        if (insn > 140) s += 10;
        if (insn > 280) s += 12;
        if (insn > 600) s += 12;
        if (insn > 1200) s += 6;
        int invokes = 0;
        int jumps = 0;
        int selfRefs = 0;
        for (AbstractInsnNode n = m.instructions.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof MethodInsnNode mi) {
                invokes++;
                final String o = mi.owner == null ? "" : mi.owner;
                final String mn = mi.name == null ? "" : mi.name;
                if (o.equals(c.name)) selfRefs += 2;
                if (o.contains("server/level")) s += 10;
                if (o.contains("server/players")) s += 8;
                if (o.contains("network")) s += 5;
                if (o.contains("commands")) s += 3;
                if (o.contains("level/storage")) s += 3;
                if (o.contains("util/profiling")) s += 6;
                if ("runAllTasks".equals(mn) || "tickChildren".equals(mn) || "tickServer".equals(mn) || "waitUntilNextTick".equals(mn)) s += 8;
            } else if (n instanceof JumpInsnNode) {
                jumps++;
            }
        }
        if (invokes > 8) s += 6;
        if (invokes > 16) s += 8;
        if (invokes > 36) s += 8;
        if (jumps > 4) s += 4;
        if (jumps > 8) s += 6;
        if (selfRefs > 0) s += Math.min(14, selfRefs);
        // Only the first matching name bonus applies; tickChildren gets 18 and not also the
        // substring bonus for tick.
        if ("tickServer".equals(m.name)) s += 60;
        else if ("runServer".equals(m.name)) s += 34;
        else if ("tickChildren".equals(m.name)) s += 18;
        else if ("run".equals(m.name)) s += 14;
        else if (isLikelyMainLoopName(m.name)) s += 8;
        // Already-hooked methods are pushed out of the ranking
        if (hasInjectedStaticCall(m, "org/evrivel/EvriVel", "ao2_onServerLoopBoundary", "()V")) s -= 1000;
        return s;
    }

    /**
     * Inserts an INVOKESTATIC of owner.name()V before the first instruction that is not a label,
     * line number or frame, so the call sits inside the method's first label and line; it takes
     * and leaves nothing on the stack. It refuses constructors, static initialisers, empty bodies,
     * bodies with no real instruction and methods already calling the hook.
     */
    private static boolean injectHeadStaticVoid(MethodNode m, String owner, String name) {
        if (m == null || m.instructions == null || m.instructions.size() == 0) return false;
        if ("<init>".equals(m.name) || "<clinit>".equals(m.name)) return false;
        if (hasInjectedStaticCall(m, owner, name, "()V")) return false;
        AbstractInsnNode firstReal = m.instructions.getFirst();
        while (firstReal != null && (firstReal.getType() == AbstractInsnNode.LINE || firstReal.getType() == AbstractInsnNode.FRAME || firstReal.getType() == AbstractInsnNode.LABEL)) {
            firstReal = firstReal.getNext();
        }
        if (firstReal == null) return false;
        InsnList head = new InsnList();
        head.add(new MethodInsnNode(Opcodes.INVOKESTATIC, owner, name, "()V", false));
        m.instructions.insertBefore(firstReal, head);
        return true;
    }

    /**
     * Matches any INVOKESTATIC with the exact owner, name and descriptor anywhere in the body, not
     * only at the head, so a method already calling the hook counts as hooked; owner, name and
     * desc must be non-null.
     */
    private static boolean hasInjectedStaticCall(MethodNode m, String owner, String name, String desc) {
        if (m == null || m.instructions == null) return false;
        for (AbstractInsnNode ins = m.instructions.getFirst(); ins != null; ins = ins.getNext()) {
            if (ins instanceof MethodInsnNode mi) {
                if (mi.getOpcode() == Opcodes.INVOKESTATIC && owner.equals(mi.owner) && name.equals(mi.name) && desc.equals(mi.desc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For static NbtIo methods whose first parameter is an InputStream and whose name is one of
     * the two read names, or an OutputStream and named writeCompressed, prepends code that
     * replaces that parameter with the stream the matching hook returns, so the body reads from or
     * writes to the hook's stream.
     */
    private static boolean patchNbtIo(ClassNode c) {
        if (c.methods == null || c.methods.isEmpty()) return false;
        boolean changed = false;
        for (MethodNode m : c.methods) {
            if (m == null || m.name == null || m.desc == null || m.instructions == null) continue;
            // Only static methods qualify because there the first parameter is local 0; in an
            // instance method local 0 would be this.
            if ((m.access & Opcodes.ACC_STATIC) == 0) continue;
            final org.objectweb.asm.Type[] args = org.objectweb.asm.Type.getArgumentTypes(m.desc);
            if (args == null || args.length == 0) continue;
            final String a0 = args[0].getDescriptor();
            final boolean firstIsIn = "Ljava/io/InputStream;".equals(a0);
            final boolean firstIsOut = "Ljava/io/OutputStream;".equals(a0);
            final boolean wantRead = firstIsIn && ("readCompressed".equals(m.name) || "m_128939_".equals(m.name));
            final boolean wantWrite = firstIsOut && "writeCompressed".equals(m.name);
            if (!wantRead && !wantWrite) continue;
            // Wrap the stream argument (local 0) at method entry
            final InsnList pre = new InsnList();
            if (wantRead) {
                pre.add(new VarInsnNode(Opcodes.ALOAD, 0));
                pre.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/evrivel/EvriVel$Hooks", "ao2_nbt_in", "(Ljava/io/InputStream;)Ljava/io/InputStream;", false));
                pre.add(new VarInsnNode(Opcodes.ASTORE, 0));
            } else {
                pre.add(new VarInsnNode(Opcodes.ALOAD, 0));
                pre.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/evrivel/EvriVel$Hooks", "ao2_nbt_out", "(Ljava/io/OutputStream;)Ljava/io/OutputStream;", false));
                pre.add(new VarInsnNode(Opcodes.ASTORE, 0));
            }
            // insert with no anchor places the code before everything, including any leading label
            // and line number.
            m.instructions.insert(pre);
            changed = true;
        }
        return changed;
    }

    /**
     * Adds a reload-begin hook call at the very start of each constructor, and passes each
     * returned CompletableFuture through the tracking hook, whose result is what the method
     * returns.
     */
    private static boolean patchSimpleReloadInstance(ClassNode c) {
        if (c.methods == null || c.methods.isEmpty()) return false;
        boolean changed = false;
        for (MethodNode m : c.methods) {
            if (m == null || m.name == null || m.desc == null || m.instructions == null) continue;
            // Prepending puts the call before the constructor's super call; it takes no arguments,
            // so it does not use the uninitialised this.
            if ("<init>".equals(m.name)) {
                final InsnList pre = new InsnList();
                pre.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/evrivel/EvriVel", "ao2_onReloadBegin", "()V", false));
                m.instructions.insert(pre);
                changed = true;
                continue;
            }
            // Selection is by return type only, so every method returning CompletableFuture is
            // wrapped, static or not.
            final boolean returnsCf = m.desc.endsWith(")Ljava/util/concurrent/CompletableFuture;");
            if (!returnsCf) continue;
            // Pass every returned future through the tracking hook
            for (AbstractInsnNode ins = m.instructions.getFirst(); ins != null; ins = ins.getNext()) {
                if (ins.getOpcode() != Opcodes.ARETURN) continue;
                final InsnList preRet = new InsnList();
                // Each ARETURN gets a fresh slot from maxLocals, so a method with maxLocals 3 and
                // two returns uses slots 3 and 4 and ends at 5; the new nodes go before the
                // ARETURN, so the forward walk never revisits them.
                final int cfLocal = m.maxLocals;
                m.maxLocals = cfLocal + 1;
                preRet.add(new VarInsnNode(Opcodes.ASTORE, cfLocal));
                preRet.add(new VarInsnNode(Opcodes.ALOAD, cfLocal));
                preRet.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/evrivel/EvriVel$Hooks", "ao2_track_reload_future", "(Ljava/util/concurrent/CompletableFuture;)Ljava/util/concurrent/CompletableFuture;", false));
                m.instructions.insertBefore(ins, preRet);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * In instance methods, rewrites each new ResourceLocation(String) built from NEW, DUP, one
     * string-pushing instruction and the constructor call into a static factory hook, and turns
     * each Map.put interface call into a static hook that takes the map as its first argument.
     */
    private static boolean patchSimpleJsonReloadListener(ClassNode c) {
        if (c.methods == null || c.methods.isEmpty()) return false;
        boolean changed = false;
        for (MethodNode m : c.methods) {
            if (m == null || m.name == null || m.desc == null || m.instructions == null) continue;
            if ((m.access & Opcodes.ACC_STATIC) != 0) continue;
            AbstractInsnNode ins = m.instructions.getFirst();
            while (ins != null) {
                // next is taken before any replacement so the walk continues from the original
                // successor however the current node is changed.
                final AbstractInsnNode next = ins.getNext();
                if (!(ins instanceof MethodInsnNode mi)) {
                    ins = next;
                    continue;
                }
                final boolean rlCtor = mi.getOpcode() == Opcodes.INVOKESPECIAL &&
                        "net/minecraft/resources/ResourceLocation".equals(mi.owner) &&
                        "<init>".equals(mi.name) &&
                        "(Ljava/lang/String;)V".equals(mi.desc);
                if (rlCtor) {
                    // Turn NEW/DUP/<string>/INVOKESPECIAL into a static factory call
                    final AbstractInsnNode p1 = mi.getPrevious();
                    final AbstractInsnNode p2 = p1 == null ? null : p1.getPrevious();
                    final AbstractInsnNode p3 = p2 == null ? null : p2.getPrevious();
                    // Exactly one instruction must sit between DUP and the constructor call, such
                    // as an LDC or ALOAD pushing the string; when the string takes several
                    // instructions, NEW is not three back and the call is left as is.
                    if (p2 != null && p3 instanceof TypeInsnNode tn && p2.getOpcode() == Opcodes.DUP && p3.getOpcode() == Opcodes.NEW && "net/minecraft/resources/ResourceLocation".equals(tn.desc)) {
                        m.instructions.remove(p3);
                        m.instructions.remove(p2);
                        // The stack effect matches: NEW and DUP pushed two references, the
                        // constructor consumed one with the string and left one; the factory takes
                        // the string and pushes one ResourceLocation, so later code sees the same
                        // stack.
                        m.instructions.set(mi, new MethodInsnNode(Opcodes.INVOKESTATIC, "org/evrivel/EvriVel$Hooks", "ao2_rl_fromString", "(Ljava/lang/String;)Lnet/minecraft/resources/ResourceLocation;", false));
                        changed = true;
                    }
                }
                final boolean mapPut = mi.getOpcode() == Opcodes.INVOKEINTERFACE &&
                        "java/util/Map".equals(mi.owner) &&
                        "put".equals(mi.name) &&
                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;".equals(mi.desc);
                if (mapPut) {
                    // The interface call consumed map, key and value and pushed an Object; the
                    // static hook takes the same operands in the same order and returns the same
                    // type, so no other instruction changes.
                    m.instructions.set(mi, new MethodInsnNode(Opcodes.INVOKESTATIC, "org/evrivel/EvriVel$Hooks", "ao2_map_put", "(Ljava/util/Map;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false));
                    changed = true;
                }
                ins = next;
            }
        }
        return changed;
    }

    /**
     * Passes each returned stream of every method with descriptor ()InputStream, static or
     * instance and whatever its name, through the wrapping hook, which takes the stream from the
     * stack and leaves the one actually returned.
     */
    private static boolean patchResourceOpen(ClassNode c) {
        if (c.methods == null || c.methods.isEmpty()) return false;
        boolean changed = false;
        for (MethodNode m : c.methods) {
            if (m == null || m.name == null || m.desc == null || m.instructions == null) continue;
            if (!"()Ljava/io/InputStream;".equals(m.desc)) continue;
            for (AbstractInsnNode ins = m.instructions.getFirst(); ins != null; ins = ins.getNext()) {
                if (ins.getOpcode() != Opcodes.ARETURN) continue;
                final InsnList preRet = new InsnList();
                preRet.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/evrivel/EvriVel$Hooks", "ao2_wrap_resource_in", "(Ljava/io/InputStream;)Ljava/io/InputStream;", false));
                m.instructions.insertBefore(ins, preRet);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Takes over the two varint methods, matched by either of their names plus exact descriptor,
     * by prepending a hook call followed by a return, so the hook alone produces the result.
     */
    private static boolean patchFriendlyByteBuf(ClassNode c) {
        if (c.methods == null || c.methods.isEmpty()) return false;
        boolean changed = false;
        for (MethodNode m : c.methods) {
            if (m == null || m.name == null || m.desc == null || m.instructions == null) continue;
            final boolean isReadVarInt = ("readVarInt".equals(m.name) || "m_130242_".equals(m.name)) && "()I".equals(m.desc);
            final boolean isWriteVarInt = ("writeVarInt".equals(m.name) || "m_130130_".equals(m.name)) && "(I)Lnet/minecraft/network/FriendlyByteBuf;".equals(m.desc);
            if (!isReadVarInt && !isWriteVarInt) continue;
            // Delegate to the hook and return immediately, bypassing the original body
            final InsnList pre = new InsnList();
            if (isReadVarInt) {
                pre.add(new VarInsnNode(Opcodes.ALOAD, 0));
                pre.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/evrivel/EvriVel$Hooks", "ao2_readVarInt", "(Lnet/minecraft/network/FriendlyByteBuf;)I", false));
                // The int from the hook is the method's result; this is passed as the buffer to
                // read from.
                pre.add(new InsnNode(Opcodes.IRETURN));
            } else {
                pre.add(new VarInsnNode(Opcodes.ALOAD, 0));
                pre.add(new VarInsnNode(Opcodes.ILOAD, 1));
                pre.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "org/evrivel/EvriVel$Hooks", "ao2_writeVarInt", "(Lnet/minecraft/network/FriendlyByteBuf;I)V", false));
                // The write hook returns nothing, so this is reloaded and returned to keep the
                // method's result of the buffer itself.
                pre.add(new VarInsnNode(Opcodes.ALOAD, 0));
                pre.add(new InsnNode(Opcodes.ARETURN));
            }
            m.instructions.insert(pre);
            changed = true;
        }
        return changed;
    }
}
