/*
 * Runs the launch plugin over real Minecraft class files from the test classpath, the way
 * ModLauncher would, and inspects the resulting bytecode. Target classes must come back marked
 * COMPUTE_FRAMES. Each patched method must start with a static call to its expected hook, and each
 * loop-boundary hook must sit only in its loop method. A method that merely shares the server
 * loop's descriptor, and a class outside the targets, must come back as NO_REWRITE and unchanged.
 * Helpers read classes with ASM, find methods by name and descriptor, and scan instruction lists
 * for calls.
 */
package org.evrivel.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService.ComputeFlags;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService.Phase;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

class AOBootstrapLaunchPluginTest {
    /**
     * JUnit builds a new test instance for each test method by default, so every test gets its own
     * plugin.
     */
    private final AOBootstrapLaunchPlugin plugin = new AOBootstrapLaunchPlugin();

    @Test
    void patchesTheSrgNamedVarIntAndNbtReadMethodsAndTheServerLoopOfTheHostClasses() throws IOException {
        ClassNode buf = read("net/minecraft/network/FriendlyByteBuf");
        // COMPUTE_FRAMES tells ModLauncher to recompute stack map frames, which is needed once
        // instructions have been inserted.
        assertEquals(ComputeFlags.COMPUTE_FRAMES, transform(buf));
        // Only the first call in the method counts, so the hook must run before any call the
        // method already made.
        assertFirstCall(method(buf, "m_130242_", "()I"), "org/evrivel/EvriVel$Hooks", "ao2_readVarInt");
        assertFirstCall(method(buf, "m_130130_", "(I)Lnet/minecraft/network/FriendlyByteBuf;"), "org/evrivel/EvriVel$Hooks", "ao2_writeVarInt");

        ClassNode nbt = read("net/minecraft/nbt/NbtIo");
        assertEquals(ComputeFlags.COMPUTE_FRAMES, transform(nbt));
        assertFirstCall(method(nbt, "m_128939_", "(Ljava/io/InputStream;)Lnet/minecraft/nbt/CompoundTag;"), "org/evrivel/EvriVel$Hooks", "ao2_nbt_in");

        ClassNode server = read("net/minecraft/server/MinecraftServer");
        assertEquals(ComputeFlags.COMPUTE_FRAMES, transform(server));
        // Unlike the SRG-named methods above, the server loop method is looked up by the name
        // tickServer.
        assertFirstCall(method(server, "tickServer", "(Ljava/util/function/BooleanSupplier;)V"), "org/evrivel/EvriVel", "ao2_onServerLoopBoundary");
    }

    @Test
    void putsEachLoopBoundaryIntoTheLoopMethodOnly() throws IOException {
        ClassNode client = read("net/minecraft/client/Minecraft");
        assertEquals(ComputeFlags.COMPUTE_FRAMES, transform(client));
        // Exactly one entry means no other method in the class got its own boundary call,
        // including methods that runTick calls.
        assertEquals(List.of("runTick"), callers(client, "org/evrivel/EvriVel", "ao2_onClientLoopBoundary"));

        ClassNode server = read("net/minecraft/server/MinecraftServer");
        assertEquals(ComputeFlags.COMPUTE_FRAMES, transform(server));
        assertEquals(List.of("tickServer"), callers(server, "org/evrivel/EvriVel", "ao2_onServerLoopBoundary"));
    }

    @Test
    void leavesALevelWhoseTickTakesTheServersBooleanSupplierAlone() throws IOException {
        ClassNode level = read("net/minecraft/server/level/ServerLevel");
        // The body loads the supplier from slot 1, calls getAsBoolean and drops the result. This
        // gives a valid method with the descriptor tickServer has.
        MethodNode tick = new MethodNode(Opcodes.ACC_PUBLIC, "tick", "(Ljava/util/function/BooleanSupplier;)V", null, null);
        tick.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
        tick.instructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/function/BooleanSupplier", "getAsBoolean", "()Z", true));
        tick.instructions.add(new InsnNode(Opcodes.POP));
        tick.instructions.add(new InsnNode(Opcodes.RETURN));
        level.methods.add(tick);
        // NO_REWRITE shows the plugin did not treat this method as a loop, even though its
        // descriptor matches tickServer's.
        assertEquals(ComputeFlags.NO_REWRITE, transform(level));
        assertEquals(List.of(), callers(level, "org/evrivel/EvriVel", "ao2_onServerLoopBoundary"));
    }

    @Test
    void leavesAClassOutsideTheTargetsAlone() throws IOException {
        ClassNode pos = read("net/minecraft/core/BlockPos");
        // An empty phase set means ModLauncher would never pass this class to
        // processClassWithFlags.
        assertEquals(EnumSet.noneOf(Phase.class), plugin.handlesClass(Type.getObjectType(pos.name), false));
        int before = pos.methods.stream().mapToInt(m -> m.instructions.size()).sum();
        // Calls processing directly anyway. Summing instruction counts over all methods before and
        // after catches an insertion in any method.
        assertEquals(ComputeFlags.NO_REWRITE, plugin.processClassWithFlags(Phase.BEFORE, pos, Type.getObjectType(pos.name), "classloading"));
        assertEquals(before, pos.methods.stream().mapToInt(m -> m.instructions.size()).sum());
    }

    /** As ModLauncher does: the phases the plugin asks for, then processing in each of them. */
    private int transform(ClassNode node) {
        Type type = Type.getObjectType(node.name);
        EnumSet<Phase> phases = plugin.handlesClass(type, false);
        // Every target in these tests is expected to ask for the BEFORE phase only.
        assertEquals(EnumSet.of(Phase.BEFORE), phases);
        // Starting from NO_REWRITE makes the result just the union of the flags each phase
        // returns.
        int flags = ComputeFlags.NO_REWRITE;
        for (Phase phase : phases) flags |= plugin.processClassWithFlags(phase, node, type, "classloading");
        return flags;
    }

    private static ClassNode read(String internalName) throws IOException {
        // Classes are loaded as resources, so the Minecraft classes must be on the test classpath;
        // a missing one fails with its name.
        try (InputStream in = AOBootstrapLaunchPluginTest.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            assertNotNull(in, internalName);
            ClassNode node = new ClassNode();
            // Flags 0 keeps frames and debug info as they are in the class file.
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }

    private static MethodNode method(ClassNode node, String name, String desc) {
        // Throws NoSuchElementException when no method has that name and descriptor.
        return node.methods.stream().filter(m -> m.name.equals(name) && m.desc.equals(desc)).findFirst().orElseThrow();
    }

    private static List<String> callers(ClassNode node, String owner, String name) {
        List<String> out = new ArrayList<>();
        for (MethodNode m : node.methods) {
            for (AbstractInsnNode n = m.instructions.getFirst(); n != null; n = n.getNext()) {
                // Neither descriptor nor opcode is checked, and the break records each method
                // once, in declaration order.
                if (n instanceof MethodInsnNode call && call.owner.equals(owner) && call.name.equals(name)) {
                    out.add(m.name);
                    break;
                }
            }
        }
        return out;
    }

    private static void assertFirstCall(MethodNode m, String owner, String name) {
        for (AbstractInsnNode n = m.instructions.getFirst(); n != null; n = n.getNext()) {
            // Labels, loads and other non-call instructions before the first call are skipped.
            if (n instanceof MethodInsnNode call) {
                assertTrue(call.getOpcode() == Opcodes.INVOKESTATIC && call.owner.equals(owner) && call.name.equals(name),
                        m.name + " first calls " + call.owner + "." + call.name);
                return;
            }
        }
        // Reached only when the method contains no method call at all.
        throw new AssertionError(m.name + " calls nothing");
    }
}
