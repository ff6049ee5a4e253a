// The example that plays the host (a stand-in): Forge's and Minecraft's part. It holds no logic of
// the mod: every result it prints is computed by the mod's classes or the patched host classes.
package org.evrivel.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.netty.buffer.Unpooled;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.server.packs.resources.SimpleReloadInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.language.ModFileScanData;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/** Loaded by {@link Launch}'s transforming class loader, so it sees the patched host classes. */
public final class Host {
    /**
     * Each tick is 50,000,000 ns, which is 50 ms, so 20 ticks a second. Both the server loop and
     * the client loop add this to a running deadline.
     */
    private static final long TICK_NS = 50_000_000L;
    /** The mod's Lua cycle on the client: nine steps, one each 40 client ticks. */
    private static final int LUA_CYCLE_TICKS = 9 * 40;
    /**
     * These are type descriptors, compared with AnnotationNode.desc during the scan. The nested
     * annotation is written with '$' because that is how class files name it.
     */
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /**
     * A separate bus for subscribers whose bus value is MOD. All other subscribers go to
     * MinecraftForge.EVENT_BUS.
     */
    private static final IEventBus MOD_BUS = new EventBus();
    /** Class name -> its @Mod.EventBusSubscriber values, by class name. */
    private static final Map<String, Map<String, Object>> SUBSCRIBERS = new TreeMap<>();
    /**
     * Holds the subscriber classes already registered. A class that lists both sides is registered
     * by the first subscribe call and skipped by the second.
     */
    private static final Set<String> REGISTERED = new HashSet<>();
    /**
     * Set by loadMod from mods.toml and read by subscribe. It is null until loadMod runs, so
     * loadMod must come first.
     */
    private static String modId;
    /**
     * Written on the session threads and read by run at the end. Any failed step turns the exit
     * status to 1.
     */
    private static volatile boolean failed;

    private Host() {}

    public static int run(Path world, int ticks) throws Exception {
        final Path gameDir = FMLPaths.GAMEDIR.get();
        System.out.println("[host] game folder " + gameDir + ", working folder " + Path.of("").toAbsolutePath() + ", world " + world
                + ", " + ticks + " ticks a server session");
        loadMod();
        subscribe(Dist.DEDICATED_SERVER);
        onThread("Server thread", () -> serverSession(1, world, ticks));
        onThread("Server thread", () -> serverSession(2, world, ticks));
        subscribe(Dist.CLIENT);
        onThread("Render thread", () -> clientSession(gameDir, Math.max(ticks, LUA_CYCLE_TICKS)));
        // Files.readAllLines throws if metrics.txt is missing. step catches that, prints it and
        // sets failed.
        step("Lua modules and the metrics they read", () -> listing(gameDir.resolve("adaptive_lua_modules")) + "\n    metrics.txt: "
                + String.join(", ", Files.readAllLines(gameDir.resolve("adaptive_lua_modules/metrics.txt"))));
        step("game folder left for a reader", () -> listing(gameDir));
        return failed ? 1 : 0;
    }

    // ---- Forge ------------------------------------------------------------------------------

    /** Reads mods.toml, scans the mod file, builds the mod list and constructs the @Mod class. */
    private static void loadMod() throws Exception {
        final ClassLoader loader = Host.class.getClassLoader();
        final URL toml = loader.getResource("META-INF/mods.toml");
        if (toml == null) throw new IllegalStateException("no META-INF/mods.toml on the class path");
        final String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // tomlValue throws when a key is missing, so a mods.toml without modId or version stops
        // loadMod before any class is scanned.
        modId = tomlValue(text, "modId");
        final String version = tomlValue(text, "version");
        final String url = toml.toString();
        // Turns the resource URL into the mod's location. For a jar,
        // "jar:file:/m/mod.jar!/META-INF/mods.toml" becomes "file:/m/mod.jar". For a folder,
        // "file:/m/classes/META-INF/mods.toml" becomes "file:/m/classes/".
        final Path file = Path.of(URI.create(url.startsWith("jar:") ? url.substring(4, url.indexOf("!/"))
                : url.substring(0, url.length() - "META-INF/mods.toml".length())));
        // A jar is opened as a zip file system, so that the same Files.walk below covers both a
        // jar and a folder.
        final Path root = Files.isDirectory(file) ? file : FileSystems.newFileSystem(file).getPath("/");
        System.out.println("[forge] mods.toml: modId=" + modId + ", version=" + version + ", in " + file);

        final ModFileScanData scan = new ModFileScanData();
        final Set<String> packages = new TreeSet<>();
        String modClass = null;
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                final ClassNode node = new ClassNode();
                // Code, debug info and frames are skipped: only the header, the interfaces and the
                // visible annotations are needed here.
                new ClassReader(Files.readAllBytes(p)).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                final Set<Type> interfaces = new HashSet<>();
                node.interfaces.forEach(i -> interfaces.add(Type.getObjectType(i)));
                // Each class enters the scan data with its type, its super type and its
                // interfaces. The super type is null only when the class file names none.
                scan.getClasses().add(new ModFileScanData.ClassData(Type.getObjectType(node.name),
                        node.superName == null ? null : Type.getObjectType(node.superName), interfaces));
                // The package is taken from the internal name, e.g. "a/b/C" gives "a.b". A class
                // with no slash in its name adds no package.
                if (node.name.lastIndexOf('/') > 0) packages.add(node.name.substring(0, node.name.lastIndexOf('/')).replace('/', '.'));
                if (node.visibleAnnotations == null) continue;
                for (AnnotationNode a : node.visibleAnnotations) {
                    final Map<String, Object> values = values(a);
                    // Only an @Mod whose value equals the modId from mods.toml is taken as the
                    // entry class. If several match, the last one the walk reaches wins.
                    if (MOD.equals(a.desc) && modId.equals(values.get("value"))) modClass = node.name.replace('/', '.');
                    // The key is the dotted class name. SUBSCRIBERS is a TreeMap, so subscribe
                    // registers classes in alphabetical order.
                    if (SUBSCRIBER.equals(a.desc)) SUBSCRIBERS.put(node.name.replace('/', '.'), values);
                }
            }
        }
        System.out.println("[forge] scanned " + scan.getClasses().size() + " classes in " + packages.size() + " packages");

        // The mod list holds one mod, with the id and version read from mods.toml. Its jar reports
        // the packages collected during the scan.
        final IModInfo mod = new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public Object getVersion() { return version; }
        };
        final IModFile modFile = new IModFile() {
            @Override public cpw.mods.jarhandling.SecureJar getSecureJar() { return () -> packages; }
            @Override public Path getFilePath() { return file; }
            @Override public ModFileScanData getScanResult() { return scan; }
        };
        // The mod list is built before the @Mod class is constructed, so it already exists when
        // that constructor runs.
        ModList.of(List.of(new IModFileInfo() {
            @Override public IModFile getFile() { return modFile; }
            @Override public List<IModInfo> getMods() { return List.of(mod); }
            @Override public String moduleName() { return modId; }
        }), List.of(mod));

        final String entry = modClass;
        // When no class matches, failed is set so run returns 1, but the sessions still run.
        if (entry == null) {
            failed = true;
            System.out.println("[forge] no class of " + file.getFileName() + " has @Mod(\"" + modId + "\"): nothing to construct");
        } else {
            // The class is loaded and initialized through Host's own loader, so it passes through
            // the launch plugins like every other game class. It needs a no-argument constructor;
            // anything it throws is reported by step.
            step("construct @Mod(\"" + modId + "\") " + entry,
                    () -> Class.forName(entry, true, loader).getDeclaredConstructor().newInstance());
        }
    }

    /** The simple key = "value" lines of mods.toml are all the example needs. */
    private static String tomlValue(String toml, String key) {
        // The pattern is multiline, with the key at the start of a line after optional spaces and
        // a double-quoted value containing no quotes. For example, '  version = "1.0"' gives 1.0.
        // The first matching line wins, and an unquoted or single-quoted value does not match, so
        // it throws.
        final Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        if (!m.find()) throw new IllegalStateException("mods.toml has no " + key);
        return m.group(1);
    }

    private static Map<String, Object> values(AnnotationNode a) {
        final Map<String, Object> out = new LinkedHashMap<>();
        // AnnotationNode.values alternates element names and their values, so the loop steps by
        // two. values is null when the annotation sets no elements, which gives an empty map.
        for (int i = 0; a.values != null && i < a.values.size(); i += 2) out.put((String) a.values.get(i), a.values.get(i + 1));
        return out;
    }

    /** Registers the static subscribers for this side that are not registered yet, on the bus they name. */
    private static void subscribe(Dist side) throws ClassNotFoundException {
        for (Map.Entry<String, Map<String, Object>> s : SUBSCRIBERS.entrySet()) {
            final Map<String, Object> v = s.getValue();
            final Object dists = v.get("value");
            // With no value, the subscriber counts for both sides. Otherwise each entry is an enum
            // held as a String[] whose [1] is the constant's name. For example, value = {CLIENT}
            // is skipped by subscribe(DEDICATED_SERVER) and registered by subscribe(CLIENT).
            final boolean onSide = dists == null || ((List<?>) dists).stream().anyMatch(d -> side.name().equals(((String[]) d)[1]));
            final String owner = (String) v.getOrDefault("modid", "");
            // REGISTERED.add is the last test, so a class is only recorded once it has passed the
            // side check and the modid check.
            if (!onSide || !(owner.isEmpty() || owner.equals(modId)) || !REGISTERED.add(s.getKey())) continue;
            // A missing bus value means the FORGE bus.
            final boolean modBus = v.get("bus") != null && "MOD".equals(((String[]) v.get("bus"))[1]);
            (modBus ? MOD_BUS : MinecraftForge.EVENT_BUS).register(Class.forName(s.getKey(), true, Host.class.getClassLoader()));
            System.out.println("[forge] " + side + ": registered " + s.getKey() + " on the " + (modBus ? "MOD" : "FORGE") + " bus");
        }
    }

    // ---- Minecraft: a dedicated server ---------------------------------------------------------

    private static Object serverSession(int session, Path world, int ticks) throws IOException {
        // The order is fixed: level.dat is read, then about-to-start is posted, then the data
        // packs are reloaded and the commands registered, then server started. After that come the
        // operator lines, the ticks, the journal, the later lines, the level.dat write and
        // stopped. The method returns null only because Step must return a value.
        System.out.println("== dedicated server, session " + session + " in " + world);
        Files.createDirectories(world);
        final MinecraftServer server = new MinecraftServer(world, true);
        final String levelName = world.getFileName().toString();
        // The level name is the world folder's own name.
        server.worldData = () -> levelName;
        server.overworld = new ServerLevel(new ResourceKey<>(new ResourceLocation("minecraft:overworld")));
        // The first session prints "none, a new world"; the second reads what the first one wrote.
        step("level.dat read", () -> readLevel(world));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        step("data pack reload", () -> reload(world));
        // The server builds its command tree before it starts; the console is an operator.
        final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        step("commands registered", () -> {
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
            return "RegisterCommandsEvent posted";
        });
        step("server started", () -> {
            ServerLifecycleHooks.handleServerStarted(server);
            return "ServerStartedEvent posted";
        });
        // The console source gets permission level 4.
        final CommandSourceStack console = new CommandSourceStack(server, 4);
        // The player count is 1 only while ticking. It is set back to 0 before the journal is read
        // and before the later operator lines.
        server.playerCount = 1;
        operator(commands, console, session, false);
        step(ticks + " ticks, each with a packet to the player", () -> tick(server, ticks));
        server.playerCount = 0;
        // The journal is read from the game folder after the ticks.
        step("experiment journal", () -> experimentJournal(FMLPaths.GAMEDIR.get()));
        operator(commands, console, session, true);
        step("level.dat written", () -> writeLevel(world, levelName, session));
        step("server stopped", () -> {
            ServerLifecycleHooks.handleServerStopped(server);
            return "ServerStoppedEvent posted";
        });
        return null;
    }

    // ---- Minecraft: the operator at the server console ------------------------------------------

    /** A command whose result the mod sends later, when its background work ends. */
    private static final String ANSWERED_LATER = "ao2 diagnostics export";
    /** How long the console waits for a later reply. */
    private static final long LATER_REPLY_NS = 30_000_000_000L;

    /**
     * The lines an operator types in each session, before and after its ticks: arm the FBB pilot
     * before the first session's ticks; then run the trusted-evidence campaign, ask its status and
     * export diagnostics; in the second session ask the campaign's status again.
     */
    private static List<String> operatorLines(int session, boolean afterTicks) {
        // Session 1 arms before its ticks and runs three lines after them. Any other session runs
        // nothing before its ticks and one status line after them.
        if (session == 1) {
            return afterTicks ? List.of("ao2 trusted-evidence run", "ao2 trusted-evidence status", ANSWERED_LATER)
                    : List.of("ao2 fbb-pilot arm");
        }
        return afterTicks ? List.of("ao2 trusted-evidence status") : List.of();
    }

    private static void operator(CommandDispatcher<CommandSourceStack> commands, CommandSourceStack console,
                                 int session, boolean afterTicks) {
        for (String line : operatorLines(session, afterTicks)) {
            step("> " + line, () -> dispatch(commands, console, line));
            // The export line first prints the replies it gave at once; this step then waits for
            // one more message.
            if (line.equals(ANSWERED_LATER)) step("console, later", () -> laterReply(console));
        }
    }

    /** Runs the line as the console does and gives what the command sent back, or why it failed. */
    private static Object dispatch(CommandDispatcher<CommandSourceStack> commands, CommandSourceStack console, String line) {
        // Only messages added after this index belong to this command. For example, 3 messages
        // before and 2 added gives subList(3, 5). A syntax error comes back as text, so it does
        // not set failed; other exceptions reach step.
        final int before = console.messages().size();
        try {
            commands.execute(line, console);
        } catch (CommandSyntaxException e) {
            return "error: " + e.getMessage();
        }
        final List<String> replies = console.messages();
        return String.join("\n    ", replies.subList(before, replies.size()));
    }

    /** Waits, bounded, for the next message the console shows; a zip path it names is listed. */
    private static Object laterReply(CommandSourceStack console) throws Exception {
        // Polls every 50 ms for up to 30 s. A timeout throws, so step marks the run failed. Only
        // the first new message is returned.
        final int before = console.messages().size();
        final long end = System.nanoTime() + LATER_REPLY_NS;
        while (console.messages().size() == before) {
            if (System.nanoTime() > end) throw new IllegalStateException("no reply within " + LATER_REPLY_NS / 1_000_000_000L + " s");
            Thread.sleep(50);
        }
        final String reply = console.messages().get(before);
        // Matches a reply that ends in ": " followed by a path ending in .zip, such as "exported:
        // out/x.zip". That archive is then summarized.
        final Matcher zip = Pattern.compile(": (\\S+\\.zip)$").matcher(reply);
        return zip.find() ? reply + zipSummary(Path.of(zip.group(1))) : reply;
    }

    /** The server loop at 20 ticks a second; each tick the server sends the player a packet of VarInts. */
    private static Object tick(MinecraftServer server, int ticks) throws InterruptedException {
        // The deadline starts at the current time and moves 50 ms a tick, however long each tick
        // took. A slow tick therefore gets a shorter sleep, which keeps the average at 20 ticks a
        // second.
        long deadline = System.nanoTime();
        long bytes = 0;
        List<Integer> lastRead = List.of();
        for (int i = 0; i < ticks; i++) {
            deadline += TICK_NS;
            final long end = deadline;
            // tickServer is given a test that stays true until this tick's deadline.
            server.tickServer(() -> System.nanoTime() < end);
            final FriendlyByteBuf packet = new FriendlyByteBuf(Unpooled.buffer());
            // Only the first value changes from tick to tick; the other three are always the same.
            final int[] sent = {i, 300, 70_000, -1};
            for (int value : sent) packet.m_130130_(value);
            // The written size is added before the reads move the buffer's read position.
            bytes += packet.writerIndex();
            final List<Integer> read = new ArrayList<>();
            // As many m_130242_ reads are made as there were m_130130_ writes, in the same order.
            // lastRead keeps only the final tick's values.
            for (int ignored : sent) read.add(packet.m_130242_());
            packet.release();
            lastRead = read;
            sleepUntil(end);
        }
        // The array is indexed modulo its length, so the slot chosen for the last tick wraps
        // around.
        final long[] times = server.f_129748_;
        return "tick count " + server.m_129921_() + ", last tick " + times[server.m_129921_() % times.length] + " ns"
                + "; " + ticks + " packets, " + bytes + " bytes of VarInts, last read back " + lastRead;
    }

    private static Object reload(Path world) throws IOException {
        // The recipe files are written only when absent, so edits to them survive later runs.
        final Path dir = Files.createDirectories(world.resolve("datapacks/host/data/minecraft/recipes"));
        final Map<ResourceLocation, Resource> resources = new LinkedHashMap<>();
        for (String item : List.of("stick", "torch")) {
            final Path json = dir.resolve(item + ".json");
            if (!Files.exists(json)) Files.writeString(json, "{\"result\":{\"item\":\"minecraft:" + item + "\"}}");
            resources.put(new ResourceLocation("minecraft:recipes/" + item + ".json"), new Resource(json));
        }
        // A ConcurrentHashMap, because the reload uses a background executor besides the calling
        // thread.
        final Map<ResourceLocation, String> recipes = new ConcurrentHashMap<>();
        final SimpleJsonResourceReloadListener recipeManager = new SimpleJsonResourceReloadListener("recipes") {
            @Override
            protected void apply(Map<ResourceLocation, String> texts) {
                recipes.putAll(texts);
            }
        };
        final ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            // Runnable::run is passed as the second executor, so its tasks run on the thread that
            // hands them over. join blocks until the reload is done, and the finally block shuts
            // the background executor down even when the reload fails.
            new SimpleReloadInstance(List.of(recipeManager), resources, background, Runnable::run).done().join();
        } finally {
            background.shutdown();
        }
        // The keys are sorted through a TreeSet, so the printed order is stable.
        return "recipes applied: " + new TreeSet<>(recipes.keySet().stream().map(ResourceLocation::toString).toList());
    }

    private static Object readLevel(Path world) throws IOException {
        final Path file = world.resolve("level.dat");
        // A missing level.dat is reported, not thrown, so the first session still goes on.
        if (!Files.exists(file)) return "none, a new world";
        try (InputStream in = Files.newInputStream(file)) {
            final CompoundTag tag = NbtIo.m_128939_(in);
            return "LevelName=" + tag.getString("LevelName") + ", LastSession=" + tag.getString("LastSession");
        }
    }

    private static Object writeLevel(Path world, String levelName, int session) throws IOException {
        final CompoundTag tag = new CompoundTag();
        tag.putString("LevelName", levelName);
        // LastSession is stored as text, for example "2" after the second session, and is printed
        // back by readLevel.
        tag.putString("LastSession", Integer.toString(session));
        final Path file = world.resolve("level.dat");
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.m_128947_(tag, out);
        }
        return file + " (" + Files.size(file) + " bytes)";
    }

    // ---- Minecraft: a client -------------------------------------------------------------------

    private static Object clientSession(Path gameDir, int ticks) {
        System.out.println("== client, in a world with a player");
        final Minecraft mc = new Minecraft(gameDir.toFile());
        final ClientLevel level = new ClientLevel();
        // Adds a 5 by 5 square of chunks, x and z from -2 to 2, which is 25 chunks.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) level.m_7726_().add(x, z, new LevelChunk(24));
        }
        final ClientPacketListener connection = new ClientPacketListener();
        final LocalPlayer player = new LocalPlayer(UUID.randomUUID(), connection);
        // The player stands at x 8.5, z 8.5, inside the chunk at 0, 0.
        player.setPos(8.5, 64, 8.5);
        connection.addPlayerInfo(player.m_20148_(), new PlayerInfo(40));
        level.addEntity(player);
        for (int i = 0; i < 3; i++) {
            final Entity cow = new Entity(UUID.randomUUID(), 1.3F);
            // Three entities at x 4, 34 and 64, each at z 12, so they are 30 blocks apart along x.
            cow.setPos(4 + 30 * i, 64, 12);
            level.addEntity(cow);
        }
        // These fields are set before the ticks and set back to null afterwards, so nothing of
        // this session's level or player stays on mc.
        mc.f_91073_ = level;
        mc.f_91074_ = player;
        step(ticks + " client ticks", () -> {
            // The same running deadline as the server loop: 50 ms added each tick, with any time
            // left slept away.
            long deadline = System.nanoTime();
            for (int i = 0; i < ticks; i++) {
                deadline += TICK_NS;
                mc.runTick(true);
                sleepUntil(deadline);
            }
            return "game time " + level.m_46467_() + ", fps " + mc.m_260875_();
        });
        mc.f_91074_ = null;
        mc.f_91073_ = null;
        return null;
    }

    // ---- what the mod left on disk -------------------------------------------------------------

    /** The FBB experiment as the mod journals it: its id, state and verdict. */
    private static Object experimentJournal(Path gameDir) throws IOException {
        // text gives "" for a missing field. A missing verdict therefore reads "no verdict yet",
        // and an empty reason is left out.
        final Path file = gameDir.resolve("adaptive_optimization/experiment-journal.json");
        if (!Files.exists(file)) return "none yet";
        final JsonObject journal = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        final JsonObject evidence = journal.has("causalEvidence") ? journal.getAsJsonObject("causalEvidence") : new JsonObject();
        final String verdict = text(journal, "outcomeVerdict");
        return text(journal, "experimentId") + " " + text(journal, "state") + (verdict.isEmpty() ? ", no verdict yet" : ", verdict " + verdict)
                + (evidence.has("evaluation") ? " (" + text(evidence, "evaluation") + ")" : "")
                + (text(journal, "reason").isEmpty() ? "" : ", reason " + text(journal, "reason"));
    }

    /** The export's entries, and from its runtime snapshot the tick observation and the profiler's diagnosis. */
    private static String zipSummary(Path zip) throws IOException {
        final StringBuilder out = new StringBuilder();
        final JsonObject snapshot;
        // Every entry name is listed first, then the runtime snapshot is parsed while the archive
        // is still open.
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            archive.stream().forEach(e -> out.append("\n    ").append(e.getName()));
            try (InputStream in = archive.getInputStream(archive.getEntry("runtime/runtime-snapshot.json"))) {
                snapshot = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        if (snapshot.has("serverTickObservation")) {
            final JsonObject ticks = snapshot.getAsJsonObject("serverTickObservation");
            final JsonArray samples = ticks.getAsJsonArray("samples");
            // Only the newest sample, the last one in the array, is shown.
            final JsonObject last = samples.get(samples.size() - 1).getAsJsonObject();
            out.append("\n  tick snapshot: ticks ").append(text(ticks, "firstAvailableSequence")).append("..")
                    .append(text(ticks, "lastAvailableSequence")).append(" retained, last tick: Forge span ")
                    .append(text(last, "forgeServerTickEventSpanNs")).append(" ns, Minecraft recorded ")
                    .append(text(last, "minecraftRecordedServerTickDurationNs")).append(" ns");
        }
        if (snapshot.has("diagnostics")) {
            final JsonObject diagnostics = snapshot.getAsJsonObject("diagnostics");
            for (JsonElement r : diagnostics.getAsJsonArray("roles")) {
                final JsonObject role = r.getAsJsonObject();
                out.append("\n  profiler ").append(text(role, "threadRole")).append(": ").append(text(role, "samplesTotal"))
                        .append(" samples, mode ").append(text(role, "samplingMode"));
                final JsonArray groups = role.getAsJsonArray("groups");
                // At most three groups are shown per role. For example, 5 groups prints 3 and then
                // "2 more groups".
                for (int i = 0; i < Math.min(3, groups.size()); i++) {
                    final JsonObject group = groups.get(i).getAsJsonObject();
                    out.append("; ").append(text(group.getAsJsonObject("group"), "family")).append(" ")
                            .append(text(group, "diagnosis")).append(" (").append(text(group, "evidence")).append(")");
                }
                if (groups.size() > 3) out.append("; ").append(groups.size() - 3).append(" more groups");
            }
            out.append("\n  profiler global pressure:");
            for (JsonElement s : diagnostics.getAsJsonObject("globalPressure").getAsJsonArray("signals")) {
                final JsonObject signal = s.getAsJsonObject();
                // Only signals marked available are printed.
                if (signal.get("available").getAsBoolean()) {
                    out.append(" ").append(text(signal, "kind")).append("=").append(text(signal, "score01"));
                }
            }
        }
        return out.toString();
    }

    private static String text(JsonObject json, String key) {
        // Gives "" for a missing key or a JSON null, so the printed lines never show "null".
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    // ---- helpers -----------------------------------------------------------------------------

    private interface Step {
        /**
         * Lets lambdas throw checked exceptions and return a result that step prints.
         */
        Object run() throws Exception;
    }

    /** Runs one step and prints what it returned, or how it failed; the next steps still run. */
    private static void step(String what, Step body) {
        // Throwable is caught, Errors included. The step's failure is printed and failed is set,
        // but the caller goes on with its next step.
        Object result;
        try {
            result = body.run();
        } catch (Throwable t) {
            failed = true;
            result = "FAILED: " + t + (t.getCause() == null ? "" : ", caused by " + t.getCause());
        }
        System.out.println("[host] " + what + " -> " + result);
    }

    /** The game runs each side's loop on a thread of its own. */
    private static void onThread(String name, Step body) throws Exception {
        // A one-element array carries the thread's throwable out of the lambda. join makes the
        // write visible here. The crash is rethrown, so an exception outside step ends run and no
        // later session runs.
        final Throwable[] crash = new Throwable[1];
        final Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                crash[0] = t;
            }
        }, name);
        thread.start();
        thread.join();
        if (crash[0] != null) throw new IllegalStateException(name + " crashed", crash[0]);
    }

    private static void sleepUntil(long deadline) throws InterruptedException {
        final long wait = deadline - System.nanoTime();
        // The wait is split into milliseconds and leftover nanoseconds. For example, 12,345,678 ns
        // gives sleep(12, 345678). A deadline already passed gives no sleep.
        if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
    }

    private static Object listing(Path gameDir) throws IOException {
        final StringBuilder out = new StringBuilder();
        // Goes two levels deep and leaves out the folder itself. Paths are sorted, and folders get
        // a trailing "/".
        try (Stream<Path> paths = Files.walk(gameDir, 2)) {
            paths.filter(p -> !p.equals(gameDir)).sorted()
                    .forEach(p -> out.append("\n    ").append(gameDir.relativize(p)).append(Files.isDirectory(p) ? "/" : ""));
        }
        return out.toString();
    }
}
