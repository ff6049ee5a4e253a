package org.evrivel.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.evrivel.EvriVel;

public class OptimizationConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get().resolve("adaptive_optimization/optimizations");
    private static final Map<String, OptimizationRule> RULES = new HashMap<>();

    public static void loadConfigs() {
        try {
            Files.createDirectories(CONFIG_DIR);

            if (Files.list(CONFIG_DIR).findAny().isEmpty()) {
                createDefaultOptimizations();
            }

            try (Stream<Path> files = Files.walk(CONFIG_DIR)) {
                files.filter(Files::isRegularFile)
                        .filter(f -> f.toString().endsWith(".json"))
                        .forEach(OptimizationConfigManager::loadOptimizationFile);
            }

            EvriVel.log("Loaded " + RULES.size() + " optimization rules");
        } catch (IOException e) {
            EvriVel.logError("Failed to load optimization configs", e);
        }
    }

    private static void createDefaultOptimizations() {
        try {
            // Method Inlining
            JsonObject methodInlineConditions = createConditions();
            methodInlineConditions.addProperty("max_parameters", 3);
            methodInlineConditions.addProperty("max_bytecode_size", 50);
            methodInlineConditions.addProperty("exclude_native", true);

            JsonObject methodInlineAction = createAction("method_inline");
            methodInlineAction.addProperty("inline_small_methods", true);
            methodInlineAction.addProperty("inline_constants", true);
            methodInlineAction.addProperty("inline_getters", true);

            createDefaultOptimization("method_inline", true, 1, "net.minecraft.**",
                    methodInlineConditions, methodInlineAction);

            // Constant Folding
            JsonObject constantFoldConditions = createConditions();
            constantFoldConditions.addProperty("min_constant_count", 2);
            constantFoldConditions.addProperty("exclude_native", true);

            JsonObject constantFoldAction = createAction("constant_fold");
            constantFoldAction.addProperty("fold_arithmetic", true);
            constantFoldAction.addProperty("fold_conditions", true);
            constantFoldAction.addProperty("fold_strings", true);

            createDefaultOptimization("constant_fold", true, 2, "net.minecraft.**",
                    constantFoldConditions, constantFoldAction);

            // Dead Code Elimination
            JsonObject dceConditions = createConditions();
            dceConditions.addProperty("min_method_size", 20);
            dceConditions.addProperty("exclude_native", true);

            JsonObject dceAction = createAction("dead_code_elimination");
            dceAction.addProperty("remove_unused_locals", true);
            dceAction.addProperty("remove_unused_parameters", true);
            dceAction.addProperty("remove_dead_loops", true);

            createDefaultOptimization("dead_code_elimination", true, 3, "net.minecraft.**",
                    dceConditions, dceAction);

            // Loop Optimization
            JsonObject loopConditions = createConditions();
            loopConditions.addProperty("has_loops", true);
            loopConditions.addProperty("exclude_native", true);

            JsonObject loopAction = createAction("loop_optimization");
            loopAction.addProperty("unroll_small_loops", true);
            loopAction.addProperty("hoist_invariants", true);
            loopAction.addProperty("strength_reduction", true);

            createDefaultOptimization("loop_optimization", true, 4, "net.minecraft.**",
                    loopConditions, loopAction);

            // Field Access Optimization
            JsonObject fieldAccessConditions = createConditions();
            fieldAccessConditions.addProperty("has_field_access", true);
            fieldAccessConditions.addProperty("exclude_native", true);

            JsonObject fieldAccessAction = createAction("field_access");
            fieldAccessAction.addProperty("cache_field_values", true);
            fieldAccessAction.addProperty("hoist_field_loads", true);
            fieldAccessAction.addProperty("eliminate_redundant_loads", true);

            createDefaultOptimization("field_access", true, 5, "net.minecraft.**",
                    fieldAccessConditions, fieldAccessAction);

        } catch (Exception e) {
            EvriVel.logError("Failed to create default optimizations", e);
        }
    }

    private static JsonObject createConditions() {
        return new JsonObject();
    }

    private static JsonObject createAction(String type) {
        JsonObject action = new JsonObject();
        action.addProperty("type", type);
        return action;
    }

    private static void createDefaultOptimization(String name, boolean enabled, int priority,
                                                  String target, JsonObject conditions,
                                                  JsonObject action) {
        try {
            JsonObject rule = new JsonObject();
            rule.addProperty("enabled", enabled);
            rule.addProperty("priority", priority);
            rule.addProperty("target", target);
            rule.add("conditions", conditions);
            rule.add("action", action);

            saveOptimizationFile(name + ".json", rule);
        } catch (Exception e) {
            EvriVel.logError("Failed to create default optimization: " + name, e);
        }
    }

    private static void loadOptimizationFile(Path file) {
        try {
            if (!Files.isRegularFile(file) || !file.toString().endsWith(".json")) {
                return;
            }

            String content = Files.readString(file);
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();

            String[] requiredFields = {"enabled", "priority", "target", "conditions", "action"};
            for (String field : requiredFields) {
                if (!json.has(field)) {
                    throw new IllegalArgumentException("Missing required field: " + field);
                }
            }

            String ruleName = file.getFileName().toString().replace(".json", "");
            boolean enabled = json.get("enabled").getAsBoolean();
            int priority = json.get("priority").getAsInt();
            String target = json.get("target").getAsString();
            JsonObject conditions = json.get("conditions").getAsJsonObject();
            JsonObject action = json.get("action").getAsJsonObject();

            if (!action.has("type")) {
                throw new IllegalArgumentException("Action must have a 'type' field");
            }

            OptimizationRule rule = new OptimizationRule(
                    ruleName, enabled, priority, target, conditions, action
            );

            if (RULES.containsKey(ruleName)) {
                EvriVel.log("Warning: Overwriting existing rule: " + ruleName);
            }

            RULES.put(ruleName, rule);
            EvriVel.log("Loaded optimization rule: " + ruleName +
                    " (target: " + target + ", priority: " + priority + ")");

        } catch (JsonSyntaxException e) {
            EvriVel.logError("Invalid JSON syntax in file: " + file, new Exception(e));
        } catch (IllegalArgumentException e) {
            EvriVel.logError("Invalid rule format in file: " + file + " - " + e.getMessage(), new Exception(e));
        } catch (Exception e) {
            EvriVel.logError("Failed to load optimization file: " + file, e);
        }
    }

    private static void saveOptimizationFile(String filename, JsonObject content) throws IOException {
        Path file = CONFIG_DIR.resolve(filename);
        Files.writeString(file, GSON.toJson(content));
    }

    public static List<OptimizationRule> getRulesForClass(String className) {
        return RULES.values().stream()
                .filter(rule -> rule.isEnabled() && className.matches(rule.getTargetPattern()))
                .sorted(Comparator.comparingInt(OptimizationRule::getPriority).reversed())
                .collect(Collectors.toList());
    }

    public static class OptimizationRule {
        private final String name;
        private final boolean enabled;
        private final int priority;
        private final String targetPattern;
        private final JsonObject conditions;
        private final JsonObject action;

        public OptimizationRule(String name, boolean enabled, int priority,
                                String targetPattern, JsonObject conditions,
                                JsonObject action) {
            this.name = name;
            this.enabled = enabled;
            this.priority = priority;
            this.targetPattern = convertToRegex(targetPattern);
            this.conditions = conditions;
            this.action = action;
        }

        public String getName() { return name; }
        public boolean isEnabled() { return enabled; }
        public int getPriority() { return priority; }
        public String getTargetPattern() { return targetPattern; }
        public JsonObject getConditions() { return conditions; }
        public JsonObject getAction() { return action; }

        private String convertToRegex(String pattern) {
            // "**" is held in a placeholder so the single-"*" step does not rewrite its ".*"
            return pattern.replace(".", "\\.")
                    .replace("**", "\u0000")
                    .replace("*", "[^.]*")
                    .replace("\u0000", ".*");
        }
    }
}
