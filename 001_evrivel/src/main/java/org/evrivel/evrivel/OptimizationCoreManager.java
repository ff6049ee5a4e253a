/*
 * Keeps a self-rewriting set of Lua scripts under a folder in the game directory, driven by client
 * ticks. A nine-step cycle creates the folders and writes a key=value metrics file from the live
 * client. It then appends a particle count, seeds generated modules and appends random mutations
 * to them. It copies modules into and out of the principal folder, writes branch copies, and
 * finally runs every script with LuaJ. The steps share state only through the files on disk and a
 * few static counters, and no step waits for the one before it. Nested classes build a set of
 * visible chunks from the player's view, mark chunks outside it during rendering, and drive both
 * cycles from the client tick.
 */
package org.evrivel.evrivel;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.JsePlatform;

@Mod.EventBusSubscriber(modid = "evrivel", bus = Mod.EventBusSubscriber.Bus.MOD)
public class OptimizationCoreManager {

    /**
     * Four pool threads serve every step and the tasks those steps queue themselves, so work from
     * consecutive steps can run at the same time.
     */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

    /**
     * Resolved once at class load. The Lua scripts open "adaptive_lua_modules/metrics.txt" as a
     * relative path, so they reach this folder only when the process working directory is the game
     * directory.
     */
    private static final File baseDir = new File(FMLPaths.GAMEDIR.get().toFile(), "adaptive_lua_modules");
    private static final File coreDir = new File(baseDir, "core");
    private static final File generatedDir = new File(baseDir, "generated");
    private static final File principalDir = new File(baseDir, "principal");
    /**
     * Holds one key=value pair per line. It is read by parseMetric here and by string patterns in
     * the generated Lua.
     */
    private static final File metricsFile = new File(baseDir, "metrics.txt");

    /**
     * Index of the next step to dispatch, always kept in 0..8 by the modulo in progressiveCycle.
     */
    private static int progressiveStep = 0;

    // Starts the core optimization cycle from step 0.
    public static void runCoreCycle() {
        // Resetting to 0 makes the next dispatch folder creation, whatever step the cycle had
        // reached.
        progressiveStep = 0;
        progressiveCycle();
    }

    // Advances one step in the progressive cycle and schedules it on the executor.
    public static void progressiveCycle() {
        // Each call dispatches exactly one step and returns at once. Only step 1 goes to the
        // client's own executor, because it reads level and player state; the rest go to the pool.
        switch (progressiveStep) {
            case 0 -> executor.execute(OptimizationCoreManager::createAllDirs);
            case 1 -> Minecraft.m_91087_().execute(OptimizationCoreManager::writeMetrics);
            case 2 -> executor.execute(OptimizationCoreManager::detectParticleLoad);
            case 3 -> executor.execute(OptimizationCoreManager::ensureInitialModules);
            case 4 -> executor.execute(OptimizationCoreManager::mutateAllGeneratedModules);
            case 5 -> executor.execute(OptimizationCoreManager::promoteEffectiveModule);
            case 6 -> executor.execute(OptimizationCoreManager::generateBranchesFromPrincipal);
            case 7 -> executor.execute(OptimizationCoreManager::replaceIfSuperior);
            case 8 -> executor.execute(OptimizationCoreManager::executeAllModules);
        }
        // The counter advances whether or not the dispatched work succeeds. After step 8, (8 + 1)
        // % 9 = 0, so the tenth call creates the folders again.
        progressiveStep = (progressiveStep + 1) % 9;
    }


    // Generates lag-specific modules if no generated modules exist.
    private static void ensureInitialModules() {
        // Seeding happens only when the generated folder holds no .lua file at all, so a single
        // branch file is enough to skip it.
        if (getGeneratedModules().isEmpty()) {
            generateLagSpecificModule();
        }
    }

    // Creates all required directories for module storage.
    private static void createAllDirs() {
        // Results are not checked. If a folder is missing, later listFiles calls return null,
        // which callers treat as empty, and reads throw into their own catch blocks.
        baseDir.mkdirs();
        coreDir.mkdirs();
        generatedDir.mkdirs();
        principalDir.mkdirs();
    }

    // Writes content to a file with UTF-8 encoding, ignoring exceptions.
    private static void writeFile(File file, String content) {
        // FileWriter replaces any previous content. A failure is swallowed, so callers cannot tell
        // whether the file changed.
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            writer.write(content);
        } catch (Exception ignored) {}
    }

    // Returns a list of all generated .lua modules in the generated directory.
    public static List<File> getGeneratedModules() {
        // listFiles gives null for a missing or unreadable folder, which becomes an empty list so
        // callers only need isEmpty. Entries come in file system listing order, which is not
        // sorted.
        File[] files = generatedDir.listFiles((dir, name) -> name.endsWith(".lua"));
        return files != null ? Arrays.asList(files) : new ArrayList<>();
    }

    // Mutates all generated modules up to a limit if the mutation trigger file exists.
    private static void mutateAllGeneratedModules() {
        // Step 4 does nothing unless a file with this exact name exists in the principal folder.
        File triggerModule = new File(principalDir, "MainOptimization_mutate.lua");
        if (!triggerModule.exists()) return;

        List<File> modules = getGeneratedModules();
        // Capped at 20. With 35 modules, only the first 20 in listing order are mutated in a pass,
        // each on its own pool task.
        int maxMutations = Math.min(modules.size(), 20);
        for (int i = 0; i < maxMutations; i++) {
            File module = modules.get(i);
            executor.execute(() -> mutateModule(module));
        }
    }

    // Mutates a single module file by appending a randomly generated Lua mutation over metric names.
    private static void mutateModule(File module) {
        Minecraft mc = Minecraft.m_91087_();
        // Decides whether ping may appear in a condition. This is the same test writeMetrics uses
        // to decide whether a ping line is written at all.
        boolean isMultiplayer = mc.m_91403_() != null && !mc.m_257720_();

        try {
            String original = Files.readString(module.toPath(), StandardCharsets.UTF_8);

            // Drops every line carrying one of the four markers the mutation block writes, so a
            // module holds at most one mutation block. Any other line containing those markers is
            // dropped as well.
            String cleaned = Arrays.stream(original.split("\n"))
                    .filter(line -> !line.contains("-- Mutation step")
                            && !line.contains("-- Mutation: adaptive")
                            && !line.contains("print(\"[AO]")
                            && !line.contains("trigger(\""))
                    .collect(Collectors.joining("\n"));

            // Modules whose cleaned text is 50,000 characters or more are left unchanged.
            if (cleaned.length() >= 50000) return;

            List<String> metrics = new ArrayList<>(List.of(
                    "fps", "entities", "blocks", "events",
                    "chunkDensity", "playerSpeed", "cameraYaw", "memoryMB", "guiOpen"
            ));

            if (isMultiplayer) {
                metrics.add("ping");
            }

            List<String> operators = List.of(">", "<", "==");
            List<String> verbs = List.of("defer", "simplify", "throttle", "reduce", "collapse", "suppress", "limit", "optimize");
            List<String> targets = List.of("Lighting", "Models", "Spawn", "LOD", "Particles", "EntityDraw", "SoundLoad", "ChunkRender", "GuiRendering");

            Random rand = new Random();
            // About 70% of mutations wrap the call in a metric condition; the rest call trigger
            // unconditionally.
            boolean useCondition = rand.nextDouble() < 0.7;

            StringBuilder mutation = new StringBuilder();
            mutation.append("-- Mutation step\n");
            mutation.append("-- Mutation: adaptive\n");
            // The metrics and trigger the mutation uses, on one line that the next mutation cleans away
            mutation.append("local d, f = \"\", io.open(\"adaptive_lua_modules/metrics.txt\", \"r\"); if f then d = f:read(\"*a\"); f:close() end; ")
                    .append("local function trigger(action) print(\"[AO] \" .. action) end\n");

            if (useCondition) {
                // Either one or two conditions, joined with "and".
                int conditionCount = 1 + rand.nextInt(2);
                mutation.append("if ");

                for (int i = 0; i < conditionCount; i++) {
                    String metric = metrics.get(rand.nextInt(metrics.size()));
                    String op = operators.get(rand.nextInt(operators.size()));

                    // Threshold ranges: fps 30..89, ping 80..199, entities 150..349, blocks and
                    // events 100..1099, memoryMB 400..1599. Decimals use Locale.ROOT so the Lua
                    // literal always has a '.' separator.
                    String value = switch (metric) {
                        case "fps" -> String.valueOf(30 + rand.nextInt(60));
                        case "ping" -> String.valueOf(80 + rand.nextInt(120));
                        case "entities" -> String.valueOf(150 + rand.nextInt(200));
                        case "blocks", "events" -> String.valueOf(100 + rand.nextInt(1000));
                        case "chunkDensity" -> String.format(Locale.ROOT, "%.2f", 1.0 + rand.nextDouble() * 3.0);
                        case "playerSpeed" -> String.format(Locale.ROOT, "%.2f", rand.nextDouble() * 0.5);
                        case "cameraYaw" -> String.format(Locale.ROOT, "%.2f", rand.nextDouble() * 360.0);
                        case "memoryMB" -> String.valueOf(400 + rand.nextInt(1200));
                        case "guiOpen" -> "true";
                        default -> "0";
                    };

                    // The leading match guards against a missing key by short-circuiting to nil.
                    // Example: fps, "<", 45 becomes d:match("fps=(%d+%.?%d*)") and
                    // tonumber(d:match("fps=(%d+%.?%d*)")) < 45. For guiOpen the file holds
                    // "true", which the digit pattern cannot match, so that condition is never
                    // true.
                    mutation.append("d:match(\"").append(metric).append("=(%d+%.?%d*)\") and tonumber(d:match(\"")
                            .append(metric).append("=(%d+%.?%d*)\")) ").append(op).append(" ").append(value);

                    if (i < conditionCount - 1) mutation.append(" and ");
                }

                String verb = verbs.get(rand.nextInt(verbs.size()));
                String target = targets.get(rand.nextInt(targets.size()));
                // Names join verb and target, e.g. "throttle" + "Particles" gives
                // "throttleParticles". With 8 verbs and 9 targets there are 72 possible names.
                String action = verb + target;

                mutation.append(" then trigger(\"").append(action).append("\") end");
            } else {
                String verb = verbs.get(rand.nextInt(verbs.size()));
                String target = targets.get(rand.nextInt(targets.size()));
                String action = verb + target;
                mutation.append("trigger(\"").append(action).append("\")");
            }

            // The new block always goes after the cleaned original text.
            String mutated = cleaned + "\n" + mutation;
            writeFile(module, mutated);
        } catch (Exception ignored) {}
    }

    // Collects runtime metrics (FPS, entities, memory, ping, etc.) and writes them to a file.
    private static void writeMetrics() {
        Minecraft mc = Minecraft.m_91087_();
        // Both fields are dereferenced throughout, so the whole snapshot is skipped while either
        // is null.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        int fps = mc.m_260875_();
        // Counts by walking the entity iterable once; the cull loop below walks it a second time.
        int entities = (int) StreamSupport.stream(mc.f_91073_.m_104735_().spliterator(), false).count();
        // Used heap in whole MiB. For example, 1,610,612,736 − 536,870,912 bytes gives 1024.
        long memoryUsed = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024);

        // −1 means no ping, and then no ping line is written. The Lua ping tests then see nil, and
        // parseMetric yields 0, so the score check ping < 120 passes.
        int ping = -1;
        if (mc.m_91403_() != null && !mc.m_257720_()) {
            PlayerInfo info = mc.m_91403_().m_104949_(mc.f_91074_.m_20148_());
            if (info != null) {
                ping = info.m_105330_();
            }
        }

        int blocks = 0, chunkCount = 0;
        int r = 8;
        // Shifting right by 4 floors a block coordinate to its chunk coordinate, even for
        // negatives: −1 >> 4 = −1 and 31 >> 4 = 1.
        int px = mc.f_91074_.m_20183_().m_123341_() >> 4;
        int pz = mc.f_91074_.m_20183_().m_123343_() >> 4;

        // With r = 8 this visits 17 × 17 = 289 chunk slots, counting only non-null ones. blocks
        // sums the length of the array each loaded chunk returns from m_7103_.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                LevelChunk chunk = mc.f_91073_.m_7726_().m_62227_(px + dx, pz + dz, false);
                if (chunk != null) {
                    chunkCount++;
                    blocks += chunk.m_7103_().length;
                }
            }
        }
        // Average array length per loaded chunk, e.g. 600 over 200 chunks gives 3.0. The guard
        // yields 0 instead of dividing by zero when no chunk is loaded.
        double chunkDensity = chunkCount > 0 ? (double) blocks / chunkCount : 0;

        double playerSpeed = mc.f_91074_.m_20184_().m_165924_();
        float yaw = mc.f_91074_.m_146908_();
        boolean guiOpen = mc.f_91080_ != null;

        long events = mc.f_91073_.m_46467_();
        int cull = 0;
        if (mc.f_91073_ != null && mc.f_91074_ != null) {
            for (Entity entity : mc.f_91073_.m_104735_()) {
                // cull counts entities whose m_20270_ value against the player exceeds 64.
                if (entity.m_20270_(mc.f_91074_) > 64.0F) {
                    cull++;
                }
            }
        }

        int installedMods = 0;
        File modsDir = new File(mc.f_91069_, "mods");
        // Counts .jar names in the "mods" folder under f_91069_. A null listing leaves the count
        // at 0.
        File[] modFiles = modsDir.listFiles((f, n) -> n.endsWith(".jar"));
        if (modFiles != null) {
            installedMods = modFiles.length;
        }

        // Every value is a whole line starting with its key, which is what both parseMetric and
        // the Lua patterns search for. Decimals such as chunkDensity use Java's default double
        // text, e.g. "3.0".
        StringBuilder sb = new StringBuilder();
        sb.append("fps=").append(fps).append("\n");
        sb.append("entities=").append(entities).append("\n");
        sb.append("memoryMB=").append(memoryUsed).append("\n");
        sb.append("blocks=").append(blocks).append("\n");
        sb.append("chunkDensity=").append(chunkDensity).append("\n");
        sb.append("playerSpeed=").append(playerSpeed).append("\n");
        sb.append("cameraYaw=").append(yaw).append("\n");
        sb.append("guiOpen=").append(guiOpen).append("\n");
        sb.append("events=").append(events).append("\n");
        sb.append("cull=").append(cull).append("\n");
        sb.append("installedMods=").append(installedMods).append("\n");
        if (ping >= 0) {
            sb.append("ping=").append(ping).append("\n");
        }

        // The whole file is replaced, so any particles line from the previous pass is gone until
        // step 2 appends one again.
        writeFile(metricsFile, sb.toString());
    }


    // Generates lag-specific Lua modules if they do not already exist.
    private static void generateLagSpecificModule() {
        Minecraft mc = Minecraft.m_91087_();
        // The ping lines are baked into each seeded module when it is written. A module keeps them
        // even if the session changes later.
        boolean isMultiplayer = mc.m_91403_() != null && !mc.m_257720_();

        // Five fixed file names. An existing file is never overwritten, so only missing ones are
        // written.
        String[] types = {"network", "entities", "fps", "baseline", "chunk_visibility"};
        for (String lagType : types) {
            File target = new File(generatedDir, "MainOptimization_" + lagType + ".lua");
            if (!target.exists()) {
                String logic;
                // This module keeps itself only while blocks > 10. Otherwise it calls os.remove on
                // debug.getinfo(1).short_src, which for a chunk from runLua comes from the path
                // given to loadfile.
                if (lagType.equals("chunk_visibility")) {
                    logic = "-- Module type: chunk_visibility\n" +
                            "local function evaluate()\n" +
                            "  local f = io.open(\"adaptive_lua_modules/metrics.txt\", \"r\")\n" +
                            "  if not f then return false end\n" +
                            "  local d = f:read(\"*a\"); f:close()\n" +
                            "  local blocks = tonumber(d:match(\"blocks=(%d+)\")) or 0\n" +
                            "  return blocks > 10\n" +
                            "end\n" +
                            "local function optimize()\n" +
                            "  if evaluate() then\n" +
                            "    print(\"[AO] Simulating chunk LOD: disabling non-visible chunks\")\n" +
                            "  else\n" +
                            "    os.remove(debug.getinfo(1).short_src)\n" +
                            "  end\n" +
                            "end\n" +
                            "optimize()";
                } else {
                    // The other four types differ only in their label. evaluate needs fps > 60,
                    // entities < 200 and particles < 500, plus ping < 150 in multiplayer. Any
                    // missing key ends the "and" chain falsy, so with fps=75, entities=120 and no
                    // particles line the module deletes its own file.
                    logic = "-- Module type: " + lagType + "\n" +
                            "local function evaluate()\n" +
                            "  local f = io.open(\"adaptive_lua_modules/metrics.txt\", \"r\")\n" +
                            "  if not f then return false end\n" +
                            "  local d = f:read(\"*a\"); f:close()\n" +
                            "  local fps = tonumber(d:match(\"fps=(%d+)\"))\n" +
                            (isMultiplayer ? "  local ping = tonumber(d:match(\"ping=(%d+)\"))\n" : "") +
                            "  local entities = tonumber(d:match(\"entities=(%d+)\"))\n" +
                            "  local blocks = tonumber(d:match(\"blocks=(%d+)\"))\n" +
                            "  local events = tonumber(d:match(\"events=(%d+)\"))\n" +
                            "  local particles = tonumber(d:match(\"particles=(%d+)\"))\n" +
                            "  return fps and fps > 60" +
                            (isMultiplayer ? " and ping and ping < 150" : "") +
                            " and entities and entities < 200 and particles and particles < 500\n" +
                            "end\n" +
                            "local function optimize()\n" +
                            "  if evaluate() then print(\"Module active: " + lagType + "\")\n" +
                            "  else os.remove(debug.getinfo(1).short_src) end\n" +
                            "end\n" +
                            "optimize()";
                }
                writeFile(target, logic);
            }
        }
    }

    // Records the current particle count into the metrics file.
    private static void detectParticleLoad() {
        Minecraft mc = Minecraft.m_91087_();
        try {
            // Looks up countParticles reflectively on the runtime class of f_91061_. If that
            // lookup fails or the metrics file cannot be read, nothing is appended.
            Object count = mc.f_91061_.getClass().getMethod("countParticles").invoke(mc.f_91061_);
            String content = Files.readString(metricsFile.toPath(), StandardCharsets.UTF_8);
            // Appends rather than rewrites. If this runs twice between rewrites there are two
            // particles lines, and both findFirst and the Lua match take the first.
            writeFile(metricsFile, content + "particles=" + count + "\n");
        } catch (Exception ignored) {}
    }

    // Promotes a randomly chosen generated module as the main optimization module.
    private static void promoteEffectiveModule() {
        List<File> candidates = getGeneratedModules();
        if (candidates.isEmpty()) return;

        // The pick is uniform, not score-based. Flooring Math.random() × size gives an index in
        // 0..size−1, e.g. 0.73 × 5 → 3.
        File best = candidates.get((int) (Math.random() * candidates.size()));
        File promoted = new File(principalDir, "MainOptimization.lua");

        // The copy runs on another pool task, so later steps may read the principal file before or
        // after this write lands.
        executor.execute(() -> {
            try {
                String content = Files.readString(best.toPath(), StandardCharsets.UTF_8);
                writeFile(promoted, content);
            } catch (Exception ignored) {}
        });
    }
    /**
     * Wall-clock milliseconds of the last accepted branch run. It starts at 0, so the first call
     * always passes the time check.
     */
    private static long lastBranchGenerationTime = 0;

    // Copies the principal module into new branch modules, rate-limited and capped by existing branch count.
    private static void generateBranchesFromPrincipal() {
        File principal = new File(principalDir, "MainOptimization.lua");
        if (!principal.exists()) return;

        long now = System.currentTimeMillis();
        // At most one branch batch per 10 s. Step 6 itself comes round once every 360 client
        // ticks.
        if (now - lastBranchGenerationTime < 10_000) return;

        File[] existingBranches = generatedDir.listFiles((d, n) -> n.startsWith("Branch_MainOpt_") && n.endsWith(".lua"));
        // The cap is checked before three are written, so the count can reach 14, e.g. 11 existing
        // + 3.
        if (existingBranches != null && existingBranches.length >= 12) return;

        // Stamped before the asynchronous write, so a failed write still uses up the 10 s window.
        lastBranchGenerationTime = now;

        executor.execute(() -> {
            try {
                String base = Files.readString(principal.toPath(), StandardCharsets.UTF_8);
                for (int i = 0; i < 3; i++) {
                    // Suffixes fall in 0..99999. A repeated suffix overwrites an earlier branch
                    // rather than adding one. Branch files pass the .lua filter, so they are later
                    // mutated, promoted, scored and run like any generated module.
                    String branchName = "Branch_MainOpt_" + (int) (Math.random() * 100000);
                    // The two appended statements have empty bodies. Each copy is the principal
                    // text plus these fixed lines, so all three branches of a batch are identical.
                    String mutated = base + "\nif math.random()<0.3 then end\nif os.time()%2==0 then end";
                    writeFile(new File(generatedDir, branchName + ".lua"), mutated);
                }
            } catch (Exception ignored) {}
        });
    }

    // Replaces the principal module if a generated module has a higher score.
    private static void replaceIfSuperior() {
        File principal = new File(principalDir, "MainOptimization.lua");
        if (!principal.exists()) return;

        List<File> candidates = getGeneratedModules();
        if (candidates.isEmpty()) return;

        // Every metric term reads the same metrics file, so within one pass scores mostly differ
        // by the size bonus. A candidate under 5000 bytes outranks a principal of 5000 bytes or
        // more.
        int principalScore = scoreModule(principal);
        for (File candidate : candidates) {
            int candidateScore = scoreModule(candidate);
            // The first higher-scoring candidate in listing order wins, and the loop stops after
            // queuing one copy.
            if (candidateScore > principalScore) {
                executor.execute(() -> {
                    try {
                        String content = Files.readString(candidate.toPath(), StandardCharsets.UTF_8);
                        writeFile(principal, content);
                    } catch (Exception ignored) {}
                });
                break;
            }
        }
    }

    // Executes all generated, core and principal Lua modules.
    private static void executeAllModules() {
        // Collects generated, core and principal scripts, in that order. Each then runs on its own
        // pool task, so execution order and overlap are not fixed.
        List<File> allModules = new ArrayList<>();
        allModules.addAll(getGeneratedModules());
        Optional.ofNullable(coreDir.listFiles((d, n) -> n.endsWith(".lua")))
                .ifPresent(files -> allModules.addAll(Arrays.asList(files)));
        Optional.ofNullable(principalDir.listFiles((d, n) -> n.endsWith(".lua")))
                .ifPresent(files -> allModules.addAll(Arrays.asList(files)));
        allModules.forEach(f -> executor.execute(() -> runLua(f)));
    }

    // Loads and executes a Lua file using LuaJ, ignoring empty or broken files.
    private static void runLua(File luaFile) {
        // Null, missing and very small files (under 10 bytes) are skipped.
        if (luaFile == null || !luaFile.exists() || luaFile.length() < 10) return;
        try {
            // Fresh standard globals for each run, so no Lua state carries over between scripts.
            // These globals include the io and os libraries the scripts call.
            Globals globals = JsePlatform.standardGlobals();
            LuaValue chunk = globals.loadfile(luaFile.getAbsolutePath());
            if (!chunk.isnil()) {
                chunk.call();
            }
        } catch (Throwable ignored) {}
    }

    // Scores a Lua module based on runtime conditions derived from current metrics.
    public static int scoreModule(File luaFile) {
        try {
            // An unreadable metrics file or any parse failure makes the whole score 0.
            String content = Files.readString(metricsFile.toPath(), StandardCharsets.UTF_8);
            int fps = parseMetric(content, "fps");
            int ping = parseMetric(content, "ping");
            int entities = parseMetric(content, "entities");
            int blocks = parseMetric(content, "blocks");
            int events = parseMetric(content, "events");
            int particles = parseMetric(content, "particles");

            // The maximum is 11. Example: fps=90, no ping line (0), entities=200, blocks=4000,
            // events=500, particles=100 and a 3000-byte file give 3+2+0+1+0+1+1 = 8.
            int score = 0;
            if (fps > 80) score += 3;
            if (ping < 120) score += 2;
            if (entities < 180) score += 2;
            if (blocks > 10) score += 1;
            if (events > 1000) score += 1;
            if (particles < 500) score += 1;
            if (luaFile.length() < 5000) score += 1;

            return score;
        } catch (Exception ignored) {
            return 0;
        }
    }

    // Extracts a numeric metric value from the content string by key.
    private static int parseMetric(String content, String key) {
        // Takes the first line starting with key + "=", defaulting to key + "=0", then parses the
        // text after "=". A non-integer value throws, which the caller turns into a score of 0.
        return Integer.parseInt(content.lines()
                .filter(l -> l.startsWith(key + "="))
                .findFirst()
                .orElse(key + "=0")
                .split("=")[1]
                .trim());
    }


    /**
     * Keeps a static set of chunk positions judged visible, read by ChunkRenderLimiter through
     * shouldRenderChunk.
     */
    public static class DirectionalLightingCuller {
        private static final double FOV = 90.0;
        private static final int CHUNK_RADIUS = 8;
        /**
         * Empty until the first successful process call, so before then every chunk tests as not
         * visible.
         */
        private static final Set<ChunkPos> visibleChunks = new HashSet<>();
        private static BlockPos lastPlayerPos = BlockPos.f_121853_;
        private static float lastYaw = 0.0F;
        private static long lastUpdateTime = 0;

        // Processes the current player view and updates the set of visible chunks within FOV and a fixed chunk radius.
        public static void process(Minecraft mc) {
            if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91403_() == null) return;

            BlockPos currentPos = mc.f_91074_.m_20183_();
            float currentYaw = mc.f_91074_.m_146908_();
            long now = System.currentTimeMillis();

            // Recomputation is skipped only when all three hold: same block, yaw change under 5°,
            // and under 500 ms since the last update. The yaw difference is not wrapped, so
            // turning from 359° to 1° counts as a 358° change.
            if (currentPos.equals(lastPlayerPos)
                    && Math.abs(currentYaw - lastYaw) < 5.0F
                    && now - lastUpdateTime < 500) {
                return;
            }

            lastPlayerPos = currentPos;
            lastYaw = currentYaw;
            lastUpdateTime = now;

            // Cleared before rebuilding, so the set only ever reflects the latest view.
            visibleChunks.clear();

            double px = mc.f_91074_.m_20185_();
            double pz = mc.f_91074_.m_20189_();
            double yaw = mc.f_91074_.m_146908_();

            // 17 × 17 = 289 chunks around the player's chunk are tested; nothing beyond radius 8
            // is ever added.
            for (int dx = -CHUNK_RADIUS; dx <= CHUNK_RADIUS; dx++) {
                for (int dz = -CHUNK_RADIUS; dz <= CHUNK_RADIUS; dz++) {
                    int chunkX = (mc.f_91074_.m_20183_().m_123341_() >> 4) + dx;
                    int chunkZ = (mc.f_91074_.m_20183_().m_123343_() >> 4) + dz;

                    if (isChunkVisible(chunkX, chunkZ, px, pz, yaw, mc)) {
                        visibleChunks.add(new ChunkPos(chunkX, chunkZ));
                    }
                }
            }
        }

        // Determines whether a chunk is within the player's field of view and has unobstructed line of sight.
        private static boolean isChunkVisible(int chunkX, int chunkZ, double px, double pz, double yaw, Minecraft mc) {
            // Chunk center in block coordinates, e.g. chunk 3 → 48 + 8 = 56.
            double centerX = (chunkX << 4) + 8;
            double centerZ = (chunkZ << 4) + 8;

            double dx = centerX - px;
            double dz = centerZ - pz;
            // Facing straight along +z gives 0° and along −x gives 90°, and this angle is compared
            // with the player yaw below.
            double angleToChunk = Math.toDegrees(Math.atan2(-dx, dz));

            // Folds the difference into 0..180. Example: angle 170 and yaw −170 gives (520 % 360 +
            // 360) % 360 − 180 = −20, so delta 20 is inside the cone.
            double delta = Math.abs((((angleToChunk - yaw + 180) % 360 + 360) % 360) - 180);
            // The cone is 45° to either side of the view direction.
            if (delta > (FOV / 2)) return false;

            Vec3 eyeVec = mc.f_91074_.m_146892_();
            // The int cast truncates toward zero, e.g. −3.7 becomes −3.
            BlockPos eyePos = new BlockPos((int) eyeVec.f_82479_, (int) eyeVec.f_82480_, (int) eyeVec.f_82481_);
            // The target sits at eye height, so the sampled line is horizontal.
            BlockPos targetPos = new BlockPos((int) centerX, eyePos.m_123342_(), (int) centerZ);

            return hasLineOfSight(eyePos, targetPos, mc);
        }

        // Checks if there are no solid blocks blocking the line between start and end positions.
        private static boolean hasLineOfSight(BlockPos from, BlockPos to, Minecraft mc) {
            // Samples 16 points from 1/16 of the way up to the endpoint itself, never the start.
            // From x=0 to x=32 that is x=2, 4, …, 32. The first sample whose block state answers
            // true to m_60804_ makes the chunk hidden.
            int steps = 16;
            double fx = from.m_123341_(), fy = from.m_123342_(), fz = from.m_123343_();
            double tx = to.m_123341_(), ty = to.m_123342_(), tz = to.m_123343_();

            for (int i = 1; i <= steps; i++) {
                double ix = fx + (tx - fx) * i / steps;
                double iy = fy + (ty - fy) * i / steps;
                double iz = fz + (tz - fz) * i / steps;

                BlockPos pos = new BlockPos((int) ix, (int) iy, (int) iz);
                if (mc.f_91073_.m_8055_(pos).m_60804_(mc.f_91073_, pos)) {
                    return false;
                }
            }
            return true;
        }

        // Returns true if a chunk at the given position is in the visible chunk set.
        public static boolean shouldRenderChunk(ChunkPos pos) {
            // ChunkPos compares by its coordinates, so a freshly built position matches one stored
            // by process.
            return visibleChunks.contains(pos);
        }
    }

    @Mod.EventBusSubscriber(modid = "evrivel", value = Dist.CLIENT)
    public class ChunkRenderLimiter {

        // After the sky stage, marks loaded chunks outside the visible chunk set as unsaved.
        @SubscribeEvent
        public static void onRenderWorld(RenderLevelStageEvent event) {
            // Runs only at the AFTER_SKY stage, so the loop below runs once per stage pass rather
            // than once per event.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;

            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || mc.f_91074_ == null) return;

            // Covers (2r + 1)² chunks, e.g. r = 12 gives 625.
            int renderDistance = mc.f_91066_.m_193772_();
            BlockPos playerPos = mc.f_91074_.m_20183_();

            for (int dx = -renderDistance; dx <= renderDistance; dx++) {
                for (int dz = -renderDistance; dz <= renderDistance; dz++) {
                    int chunkX = (playerPos.m_123341_() >> 4) + dx;
                    int chunkZ = (playerPos.m_123343_() >> 4) + dz;

                    ChunkPos pos = new ChunkPos(chunkX, chunkZ);
                    // Every chunk outside the culler's radius of 8 fails this test, as does every
                    // chunk before the first process call.
                    if (!DirectionalLightingCuller.shouldRenderChunk(pos)) {
                        LevelChunk chunk = mc.f_91073_.m_7726_().m_62227_(chunkX, chunkZ, false);
                        if (chunk != null) {
                            chunk.m_8092_(true);
                        }
                    }
                }
            }
        }
    }
@Mod.EventBusSubscriber(modid = "evrivel", bus = Mod.EventBusSubscriber.Bus.FORGE)
public static class TickHandler {
    /**
     * Keeps runCoreCycle to the first qualifying tick only.
     */
    private static boolean coreInitialized = false;
    private static int tickCounter = 0;
    private static int evolutionCounter = 0;
    private static int evolutionStep = 0;

    // Manages the main client tick loop to initialize the core, run progressive cycles, and update visibility and evolution logic.
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Acts only in the END phase, and only while player, level and m_91403_ are all present.
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91403_() == null) return;

        if (!coreInitialized) {
            OptimizationCoreManager.runCoreCycle();
            coreInitialized = true;
        }

        tickCounter++;
        // One cycle step every 40 ticks, so the nine steps take 360 ticks. The visible-chunk set
        // is refreshed on the same beat.
        if (tickCounter >= 40) {
            OptimizationCoreManager.progressiveCycle();
            OptimizationCoreManager.DirectionalLightingCuller.process(mc);
            tickCounter = 0;
        }

        evolutionCounter++;
        if (evolutionCounter >= 200) {
            // This rotation is independent of progressiveStep. Each of its three actions runs
            // every 600 ticks, so metrics are rewritten and a random module promoted outside the
            // nine-step order as well.
            switch (evolutionStep) {
                case 0 -> mc.execute(OptimizationCoreManager::writeMetrics);
                case 1 -> OptimizationCoreManager.getGeneratedModules().forEach(OptimizationCoreManager::scoreModule);
                case 2 -> OptimizationCoreManager.promoteEffectiveModule();
            }
            evolutionStep = (evolutionStep + 1) % 3;
            evolutionCounter = 0;
        }
    }
}
}
