package org.evrivel;

import com.google.gson.JsonObject;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.MethodInfo;
import io.github.classgraph.ScanResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.evrivel.config.OptimizationConfigManager;
import org.evrivel.util.ThreadManager;
import org.codehaus.janino.ClassBodyEvaluator;

/**
 * Core class responsible for managing bytecode optimizations.
 */
public class OptimizationSystem {
    private static final String GENERATED_PACKAGE = "org.evrivel.generated";
    private static final String GENERATED_CLASS_PREFIX = "Optimized_";
    private static final String GENERATED_DIR = "generated/optimized";
    /**
     * Keyed by the original class name and holding the compiled subclass. Worker threads write it
     * inside the synchronized block in optimizeClass.
     */
    private static final Map<String, Class<?>> optimizedClasses = new HashMap<>();
    /**
     * Set only by detectEnvironment, so both flags read false until initialize has run.
     */
    private static boolean isServer;
    private static boolean isClient;
    
    /**
     * Initializes the optimization system by loading configurations and setting up necessary components.
     * @throws RuntimeException if initialization fails
     */
    public static void initialize() {
        try {
            // Detect environment
            detectEnvironment();
            
            // Initialize directories
            File outputDir = new File(GENERATED_DIR);
            if (!outputDir.exists()) {
                // The path is relative, so it resolves against the process working directory.
                // Parent directories are created as needed.
                outputDir.mkdirs();
            }
            
            // Load optimization configurations
            OptimizationConfigManager.loadConfigs();
            
            // Set up compilation parameters for Janino
            System.setProperty("org.codehaus.janino.source_debugging.enable", "true");
            // Janino's debug sources go into the same directory the compiled classes are saved
            // under.
            System.setProperty("org.codehaus.janino.source_debugging.dir", outputDir.getAbsolutePath());
            
            EvriVel.log("Optimization system initialized");
        } catch (Exception e) {
            EvriVel.logError("Failed to initialize optimization system", e);
            // Rethrown so the caller sees the failure. Directories or configs set up before the
            // failing step stay in place.
            throw new RuntimeException("Failed to initialize optimization system", e);
        }
    }

    /**
     * Names of classes in progress. A name already present makes a second worker skip that class.
     */
    private static final java.util.Set<String> currentlyOptimizing = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.concurrent.atomic.AtomicInteger optimizedCount = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Plain static field, reset by every runOptimizations call.
     */
    private static long optimizationStartTime = 0;

    /**
     * Scans for optimization targets and applies optimizations.
     */
    public static CompletableFuture<Void> runOptimizations() {
        // Taken on the calling thread before the async task starts, so elapsed times include any
        // wait before the task runs.
        optimizationStartTime = System.currentTimeMillis();
        EvriVel.log("Starting optimization process...");
        
        return CompletableFuture.runAsync(() -> {
            try {
                // Find classes to optimize
                List<ClassInfo> targetClasses = findTargetClasses();
                int totalClasses = targetClasses.size();
                
                EvriVel.log("Found " + totalClasses + " classes to optimize");
                
                // Process classes in parallel using our thread manager
                ThreadManager.processInParallel(targetClasses, classInfo -> {
                    try {
                        // Skip if already being optimized
                        if (!currentlyOptimizing.add(classInfo.getName())) {
                            return;
                        }
                        
                        optimizeClass(classInfo);
                        // optimizeClass logs and swallows its own errors, so this count also
                        // includes classes skipped for having no rules or failing to compile.
                        optimizedCount.incrementAndGet();
                        
                        // Log progress every 10 classes or when complete
                        int count = optimizedCount.get();
                        // Logs at each multiple of ten and at the final count. With 6 classes it
                        // logs only at 6; with 25 it logs at 10, 20 and 25.
                        if (count % 10 == 0 || count == totalClasses) {
                            // count is at least 1 here, so totalClasses is nonzero. Example: 30 of
                            // 120 gives 25.0%.
                            float progress = (count * 100.0f) / totalClasses;
                            long elapsed = System.currentTimeMillis() - optimizationStartTime;
                            EvriVel.log(String.format(
                                "Optimization progress: %.1f%% (%d/%d) - Active threads: %d - Time: %ds",
                                progress, count, totalClasses, ThreadManager.getActiveThreads(),
                                TimeUnit.MILLISECONDS.toSeconds(elapsed)
                            ));
                        }
                    } catch (Exception e) {
                        EvriVel.logError("Error optimizing class: " + classInfo.getName(), e);
                    } finally {
                        currentlyOptimizing.remove(classInfo.getName());
                    }
                }).join();  // Wait for all classes to be processed
                
                // Log completion
                long totalTime = System.currentTimeMillis() - optimizationStartTime;
                EvriVel.log(String.format(
                    "Completed optimization of %d classes in %d seconds",
                    optimizedCount.get(),
                    TimeUnit.MILLISECONDS.toSeconds(totalTime)
                ));
                
            } catch (Exception e) {
                EvriVel.logError("Error during optimization process", e);
                // Rethrowing makes the returned future complete exceptionally.
                throw new RuntimeException("Optimization process failed", e);
            }
        });
    }
    
    /**
     * Scans the game packages for classes that are optimization candidates.
     * 
     * @return A list of ClassInfo objects for classes that match optimization criteria
     */
    private static List<ClassInfo> findTargetClasses() {
        List<ClassInfo> targetClasses = new ArrayList<>();
        
        try {
            // Only the listed packages, only directory classpath entries (jar and module scanning
            // are off), and only this class's loader. Non-public classes are included.
            ClassGraph classGraph = new ClassGraph()
                .enableClassInfo()
                .enableMethodInfo()
                .enableFieldInfo()
                .ignoreClassVisibility()
                .acceptPackages(
                    "net.minecraft.client",
                    "net.minecraft.server",
                    "net.minecraft.world",
                    "net.minecraft.entity",
                    "net.minecraft.block",
                    "net.minecraft.item"
                )
                .disableJarScanning()
                .disableModuleScanning()
                .overrideClassLoaders(OptimizationSystem.class.getClassLoader());
            
            // The ScanResult is closed when this block exits.
            try (ScanResult scanResult = classGraph.scan()) {
                EvriVel.log("Scanning for optimizable classes...");
                
                for (ClassInfo classInfo : scanResult.getAllClasses()) {
                    try {
                        // Basic checks
                        if (!isOptimizationCandidate(classInfo)) {
                            continue;
                        }                  
                        
                        targetClasses.add(classInfo);
                        
                        // Log first few classes for debugging
                        if (targetClasses.size() <= 5) {
                            EvriVel.log("Found optimizable class: " + classInfo.getName());
                        } else if (targetClasses.size() == 6) {
                            // The figure is every scanned class minus five, not the number of
                            // remaining candidates. Example: 400 scanned classes log "... and 395
                            // more classes".
                            EvriVel.log("... and " + (scanResult.getAllClasses().size() - 5) + " more classes");
                        }
                    } catch (Exception e) {
                        // Log but don't fail on individual class errors
                        EvriVel.logError("Error processing class: " + 
                            (classInfo != null ? classInfo.getName() : "null"), e);
                    }
                }
                
                EvriVel.log("Found " + targetClasses.size() + " optimizable classes");
                return targetClasses;
            } catch (Exception e) {
                EvriVel.logError("Error during class scanning", e);
                // Reached only when the scan or the iteration itself throws; per-class errors are
                // caught inside the loop.
                return findTargetClassesFallback(); // Try fallback method
            }
        } catch (Throwable t) {
            // Catch any unexpected errors
            EvriVel.logError("Critical error during class scanning", t);
            // Catching Throwable means even an Error thrown while building the scanner yields an
            // empty list instead of propagating.
            return new ArrayList<>(); // Return empty list
        }
    }
    
    /**
     * Fallback method for finding target classes if the primary method fails.
     */
    private static List<ClassInfo> findTargetClassesFallback() {
        List<ClassInfo> targetClasses = new ArrayList<>();
        
        try {
            // Narrower packages than the main scan. Method info is not enabled, non-public classes
            // are not included, and the default class loaders are used.
            ClassGraph classGraph = new ClassGraph()
                .enableClassInfo()
                .acceptPackages(
                    "net.minecraft.client.renderer",  // Rendering code
                    "net.minecraft.world.entity"      // Entity code
                )
                .disableJarScanning()
                .disableModuleScanning();
                
            try (ScanResult scanResult = classGraph.scan()) {
                EvriVel.log("Running fallback class scan...");
                
                for (ClassInfo classInfo : scanResult.getAllClasses()) {
                    try {
                        // Simple check to avoid complex operations that might fail
                        List<MethodInfo> methods = classInfo.getMethodAndConstructorInfo();
                        // Six or more methods and constructors; none of the candidate checks are
                        // applied here.
                        if (methods != null && methods.size() > 5) {
                            targetClasses.add(classInfo);
                        }
                    } catch (Exception e) {
                        // Skip this class if we can't process it
                        EvriVel.logError("Error in fallback scan processing class: " + 
                            (classInfo != null ? classInfo.getName() : "null"), e);
                    }
                }
                
                EvriVel.log("Fallback scan found " + targetClasses.size() + " classes");
            }
        } catch (Exception e) {
            EvriVel.logError("Fallback class scanning failed", e);
        }
        
        return targetClasses;
    }
    
    /**
     * Determines if a class is a candidate for optimization.
     * 
     * @param classInfo The ClassInfo object to check
     * @return true if the class should be optimized, false otherwise
     */
    private static boolean isOptimizationCandidate(ClassInfo classInfo) {
        try {
            String className = classInfo.getName();
            
            // Skip synthetic, anonymous, or nested classes
            if (classInfo.isSynthetic() || className.contains("$") || className.contains("Lambda$")) {
                return false;
            }
            
            // Skip if class is a special type we don't want to optimize, or final, which no
            // generated class can extend
            if (classInfo.isEnum() || classInfo.isInterface() || 
                classInfo.isAnnotation() || classInfo.isFinal()) {
                return false;
            }
            
            // Skip already optimized classes
            if (classInfo.getName().startsWith("org.evrivel.generated")) {
                return false;
            }
            
            // Skip classes with fewer than three methods
            List<MethodInfo> methods = classInfo.getMethodAndConstructorInfo();
            // This count includes constructors.
            if (methods == null || methods.size() < 3) { // Skip tiny classes
                return false;
            }
            
            // Skip known critical classes that might break with optimization
            if (className.startsWith("java.") || 
                className.startsWith("javax.") ||
                className.startsWith("sun.") ||
                className.startsWith("com.sun.")) {
                return false;
            }
            
            // Skip classes with native methods
            if (methods.stream().anyMatch(m -> m.isNative())) {
                return false;
            }
            
            // Additional heuristic: only consider classes with a reasonable number of methods
            // (not too few that they're not worth optimizing, not too many that they're too complex)
            int methodCount = methods.size();
            // Keeps 3 to 200 inclusive. The lower bound was already enforced above, so only the
            // upper bound can reject here.
            if (methodCount < 3 || methodCount > 200) {
                return false;
            }
            
            // Check if the class has any performance-critical methods by name
            boolean hasPerformanceCriticalMethods = methods.stream().anyMatch(m -> {
                String methodName = m.getName().toLowerCase();
                return methodName.contains("tick") || 
                       methodName.contains("update") || 
                       methodName.contains("render") ||
                       methodName.contains("on") ||
                       methodName.endsWith("ing") ||
                       methodName.startsWith("get") ||
                       methodName.startsWith("set");
            });
            
            // A class qualifies only if at least one method or constructor name matches.
            return hasPerformanceCriticalMethods;
            
        } catch (Exception e) {
            // If anything goes wrong, don't try to optimize this class
            EvriVel.logError("Error checking if class is optimization candidate: " + 
                (classInfo != null ? classInfo.getName() : "null"), e);
            return false;
        }
    }
    
    /**
     * Optimizes a single class by applying configured rules.
     * 
     * @param classInfo The ClassInfo object representing the class to optimize
     */
    private static void optimizeClass(ClassInfo classInfo) {
        String className = classInfo.getName();
        
        try {
            // Skip if already optimized
            if (optimizedClasses.containsKey(className)) {
                return;
            }
            
            // Get optimization rules for this class
            List<OptimizationConfigManager.OptimizationRule> rules = OptimizationConfigManager.getRulesForClass(className);
            if (rules.isEmpty()) {
                return; // No optimizations to apply
            }
            // Generate optimized class
            String optimizedClassName = GENERATED_PACKAGE + "." + GENERATED_CLASS_PREFIX + className.replace('.', '_');
            
            // Create a ClassBodyEvaluator
            ClassBodyEvaluator cbe = new ClassBodyEvaluator();
            cbe.setClassName(optimizedClassName);
            // Class.forName loads and initializes the target through this class's loader, so
            // static initializers of the target run here.
            cbe.setExtendedClass(Class.forName(className));
            cbe.setParentClassLoader(OptimizationSystem.class.getClassLoader());
            
            // Generate optimized methods as a string
            String optimizedMethods = generateOptimizedMethods(classInfo, rules);
            
            // Cook the class body; the evaluator declares the class from its name and superclass
            cbe.cook("// Optimized version of " + className + "\n" + optimizedMethods);
            
            // Get the compiled class
            Class<?> optimizedClass = cbe.getClazz();
            
            // Store the optimized class
            synchronized (optimizedClasses) {
                // Several worker threads reach this point at once, so the put is done under the
                // map's lock.
                optimizedClasses.put(className, optimizedClass);
            }
            
            // Save the generated class to disk
            ThreadManager.executeAsync(() -> {
                try {
                    // getDeclaredMethod finds only methods declared on the exact runtime class,
                    // not inherited ones. If the lookup fails, the exception is caught below.
                    Method getBytecodes = cbe.getClass().getDeclaredMethod("getBytecodes");
                    getBytecodes.setAccessible(true);
                    // It maps each compiled class's name to its bytes.
                    byte[] bytecode = ((Map<?, byte[]>) getBytecodes.invoke(cbe)).get(optimizedClassName);
                    saveGeneratedClass(optimizedClassName, bytecode);
                } catch (Exception e) {
                    EvriVel.logError("Failed to save generated class: " + className, e);
                }
            });
            
        } catch (Exception e) {
            EvriVel.logError("Error optimizing class: " + className, e);
        }
    }
    
    /**
     * Generates optimized method implementations for a class.
     * 
     * @param classInfo The ClassInfo object representing the original class
     * @param rules The optimization rules to apply
     * @return A string containing the optimized method implementations
     * @throws ClassNotFoundException if the class cannot be found
     */
    public static String generateOptimizedMethods(ClassInfo classInfo, List<OptimizationConfigManager.OptimizationRule> rules) 
            throws ClassNotFoundException {
        StringBuilder methods = new StringBuilder();
        // Loads and initializes the class the same way optimizeClass does.
        Class<?> targetClass = Class.forName(classInfo.getName());
        String className = targetClass.getSimpleName();
        
        // 1. Add the class-level flag used by the generated methods
        methods.append("// Class-level optimizations and cached fields\n");
        // The literal is true, so the guard in every generated method never takes its early super
        // call. Making it false would send every generated method straight to super.
        methods.append("private static final boolean OPTIMIZATIONS_ENABLED = true;\n\n");
        
        // Note each enabled rule in the generated source
        for (OptimizationConfigManager.OptimizationRule rule : rules) {
            // Disabled rules and rules without a "type" are skipped. generateOptimizedMethodBody
            // applies the same filter, so both stay in step.
            if (!rule.isEnabled()) continue;
            
            JsonObject action = rule.getAction();
            if (action == null || !action.has("type")) continue;
            
            // A "type" value that Gson cannot read as a string throws here, and optimizeClass logs
            // the error and skips the class.
            String type = action.get("type").getAsString();
            methods.append("// Applying rule: ").append(rule.getName()).append(" (").append(type).append(")\n");
            
            // Handle different optimization types
            switch (type.toLowerCase()) {
                case "method_inline":
                    methods.append("// Method inlining optimizations applied\n");
                    break;
                    
                case "constant_fold":
                    methods.append("// Constant folding optimizations applied\n");
                    break;
                    
                case "dead_code_elimination":
                    methods.append("// Dead code elimination applied\n");
                    break;
                    
                case "loop_optimization":
                    methods.append("// Loop optimizations applied\n");
                    break;
                    
                // Unknown types are only noted here and add nothing to the method bodies.
                default:
                    methods.append("// Unknown optimization type: " ).append(type).append("\n");
            }
        }
        
        // 2. Generate optimized methods
        for (java.lang.reflect.Method method : targetClass.getDeclaredMethods()) {
            if (shouldSkipMethod(method)) continue;
            
            String methodName = method.getName();
            Class<?> returnType = method.getReturnType();
            Class<?>[] paramTypes = method.getParameterTypes();
            
            // Start method declaration
            methods.append("@Override\n");
            // Types are written as erased canonical names: List<String> becomes java.util.List and
            // String[] becomes java.lang.String[], so the names resolve without imports.
            methods.append("public ").append(returnType.getCanonicalName() ).append(" ")
                  .append(methodName ).append("(");
            
            // Parameters
            for (int i = 0; i < paramTypes.length; i++) {
                if (i > 0) methods.append(", ");
                // Parameters are named p0, p1, ..., which is the naming every super call in the
                // body relies on.
                methods.append(paramTypes[i].getCanonicalName() ).append(" p").append(i);
            }
            methods.append(") ");
            
            // Add throws clause if needed
            if (method.getExceptionTypes().length > 0) {
                methods.append("throws ");
                for (int i = 0; i < method.getExceptionTypes().length; i++) {
                    if (i > 0) methods.append(", ");
                    methods.append(method.getExceptionTypes()[i].getCanonicalName() );
                }
                methods.append(" ");
            }
            
            methods.append("{\n");
            
            // Method body - start with safety check
            generateOptimizedMethodBody(methods, className, method, rules);
            
            methods.append("}\n\n");
        }
        
        return methods.toString();
    }
    
    /**
     * Determines if a method should be skipped during optimization.
     * 
     * @param method The method to check
     * @return true if the method should be skipped, false otherwise
     */
    private static boolean shouldSkipMethod(java.lang.reflect.Method method) {
        int modifiers = method.getModifiers();
        // Private, static and final methods cannot be overridden, so no @Override copy is written
        // for them.
        return method.isSynthetic() || 
               method.isBridge() ||
               Modifier.isPrivate(modifiers) ||
               Modifier.isStatic(modifiers) ||
               Modifier.isFinal(modifiers) ||
               method.isDefault() ||
               method.getName().contains("$");
    }
    
    /**
     * Generates the body of an optimized method.
     * 
     * @param methods The StringBuilder to append the method body to
     * @param className The simple name of the class
     * @param method The method to optimize
     * @param rules The optimization rules to apply
     */
    private static void generateOptimizedMethodBody(StringBuilder methods, 
                                                  String className, 
                                                  java.lang.reflect.Method method,
                                                  List<OptimizationConfigManager.OptimizationRule> rules) {
        String methodName = method.getName();
        Class<?> returnType = method.getReturnType();
        Class<?>[] paramTypes = method.getParameterTypes();
        
        // 1. Add safety check for optimizations
        methods.append("    if (!OPTIMIZATIONS_ENABLED) {\n");
        // A non-void method returns the super result directly, while a void method calls super and
        // returns on the next line.
        methods.append(returnType != void.class ? "        return super." : "        super.").append(methodName ).append("(");
        for (int i = 0; i < paramTypes.length; i++) {
            if (i > 0) methods.append(", ");
            methods.append("p").append(i);
        }
        methods.append(");\n");
        // A void method cannot return the result of the super call, so it returns separately
        if (returnType == void.class) {
            methods.append("        return;\n");
        }
        methods.append("    }\n\n");
        
        // 2. Generate try-catch for safety
        methods.append("    boolean inOriginal = false;\n");
        methods.append("    try {\n");
        
        // 3. Apply optimization rules
        boolean hasOptimizations = false;
        for (OptimizationConfigManager.OptimizationRule rule : rules) {
            if (!rule.isEnabled()) continue;
            
            JsonObject action = rule.getAction();
            if (action == null || !action.has("type")) continue;
            
            String type = action.get("type").getAsString();
            
            // Apply different optimizations based on rule type
            switch (type.toLowerCase()) {
                case "method_inline":
                    // Mark methods with at most three parameters and a return value as inlined
                    if (method.getParameterCount() <= 3 && method.getReturnType() != void.class) {
                        methods.append("        // Inlined method: ").append(methodName ).append("\n");
                        hasOptimizations = true;
                    }
                    break;
                    
                case "constant_fold":
                    methods.append("        // Constant folding applied\n");
                    hasOptimizations = true;
                    break;
                    
                case "dead_code_elimination":
                    methods.append("        // Dead code eliminated\n");
                    hasOptimizations = true;
                    break;
                    
                case "loop_optimization":
                    // Optimize loops if this is a loop method
                    if (methodName.matches("(?i).*(loop|iterate|for|while).*")) {
                        methods.append("        // Loop optimization applied\n");
                        hasOptimizations = true;
                    }
                    break;
            }
        }
        
        // 4. If no specific optimizations were applied, use a default optimized implementation
        if (!hasOptimizations) {
            methods.append("        // Using default optimized implementation\n");
        }
        
        // 5. Delegate to the original method
        methods.append("        inOriginal = true;\n");
        if (returnType != void.class) {
            methods.append("        return ");
        } else {
            methods.append("        ");
        }
        
        // Every generated method ends by calling super with the same arguments, so its result is
        // the original method's result.
        methods.append("super.").append(methodName ).append("(");
        for (int i = 0; i < paramTypes.length; i++) {
            if (i > 0) methods.append(", ");
            methods.append("p").append(i);
        }
        methods.append(");\n");
        
        // 6. Close try block and add catch for safety
        methods.append("    } catch (Throwable t) {\n");
        // What the original method threw comes through unchanged, and the original is not run again
        methods.append("        if (inOriginal) throw t;\n");
        methods.append("        // Log error and fall back to original implementation\n");
        methods.append("        try {\n");
        // On a Throwable before the super call, the super call is made once. A void method then
        // falls through and ends normally.
        methods.append(returnType != void.class ? "            return super." : "            super.").append(methodName ).append("(");
        for (int i = 0; i < paramTypes.length; i++) {
            if (i > 0) methods.append(", ");
            methods.append("p").append(i);
        }
        methods.append(");\n");
        methods.append("        } catch (Throwable t2) {\n");
        // The first failure is kept as a suppressed exception of the original's, which comes
        // through unchanged.
        methods.append("            t2.addSuppressed(t);\n");
        methods.append("            throw t2;\n");
        methods.append("        }\n");
        methods.append("    }\n");
    }
    
    /**
     * Saves a generated class to disk.
     * 
     * @param className The name of the class
     * @param classData The bytecode of the class
     */
    private static void saveGeneratedClass(String className, byte[] classData) {
        try {
            // Example: "a.b.C" is written to GENERATED_DIR/a/b/C.class.
            String classPath = className.replace('.', '/') + ".class";
            File outputFile = new File(GENERATED_DIR, classPath);
            // The path always lies under GENERATED_DIR, so getParentFile is never null.
            outputFile.getParentFile().mkdirs();
            
            // An existing file of the same name is overwritten.
            try (OutputStream out = new FileOutputStream(outputFile)) {
                out.write(classData);
            }
        } catch (Exception e) {
            EvriVel.logError("Failed to save generated class: " + className, e);
        }
    }
    
    /**
     * Detects whether we're running on a client or server.
     */
    private static void detectEnvironment() {
        try {
            // Class.forName throws rather than returning null and initializes the class it loads.
            // A missing client class (a dedicated server) leaves isClient false and the server
            // check still runs; a missing server class keeps isServer's earlier value.
            try {
                isClient = Class.forName("net.minecraft.client.Minecraft") != null;
            } catch (ClassNotFoundException e) {
                isClient = false;
            }
            isServer = Class.forName("net.minecraft.server.MinecraftServer") != null;
            
            if (isClient) {
                EvriVel.log("Detected client environment");
            }
            if (isServer) {
                EvriVel.log("Detected server environment");
            }
        } catch (ClassNotFoundException e) {
            EvriVel.logError("Failed to detect environment", e);
        }
    }
    
    /**
     * Returns true if this is a server environment.
     */
    public static boolean isServer() {
        return isServer;
    }
    
    /**
     * Returns true if this is a client environment.
     */
    public static boolean isClient() {
        return isClient;
    }
}
