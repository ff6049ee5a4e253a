package org.evrivel;

import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Contains various strategies for applying bytecode optimizations to classes.
 */
public class OptimizationStrategies {
    /**
     * HashMap gives no fixed order, so strategies run and appear in the output in hash order, not
     * in registration order. The keys become the names written into the output.
     */
    private static final Map<String, Function<ClassInfo, String>> OPTIMIZATION_STRATEGIES = new HashMap<>();
    
    static {
        // Register optimization strategies
        OPTIMIZATION_STRATEGIES.put("method_inlining", OptimizationStrategies::optimizeMethodInlining);
        OPTIMIZATION_STRATEGIES.put("constant_folding", OptimizationStrategies::optimizeConstantFolding);
        OPTIMIZATION_STRATEGIES.put("dead_code_elimination", OptimizationStrategies::optimizeDeadCodeElimination);
    }
    
    /**
     * Applies various optimizations to the given class.
     * @param classInfo The ClassInfo of the class to optimize.
     * @return The optimized class code as a string.
     */
    public static String applyOptimizations(ClassInfo classInfo) {
        StringBuilder optimizedCode = new StringBuilder();
        
        // Apply each optimization strategy
        for (Map.Entry<String, Function<ClassInfo, String>> entry : OPTIMIZATION_STRATEGIES.entrySet()) {
            // A strategy that throws is logged and skipped, and the remaining strategies still
            // run.
            try {
                String strategyName = entry.getKey();
                Function<ClassInfo, String> strategy = entry.getValue();
                String optimized = strategy.apply(classInfo);
                
                // A null or empty result adds nothing, not even the header line. If every strategy
                // yields nothing, the result is the empty string.
                if (optimized != null && !optimized.isEmpty()) {
                    optimizedCode.append("// Applied optimization: ").append(strategyName).append("\n");
                    optimizedCode.append(optimized).append("\n");
                }
            } catch (Exception e) {
                EvriVel.logError("Error applying optimization strategy: " + entry.getKey(), e);
            }
        }
        
        return optimizedCode.toString();
    }
    
    /**
     * Placeholder for method inlining; returns a marker comment.
     */
    private static String optimizeMethodInlining(ClassInfo classInfo) {
        return "// Method inlining optimization would be applied here\n";
    }
    
    /**
     * Placeholder for constant folding; returns a marker comment.
     */
    private static String optimizeConstantFolding(ClassInfo classInfo) {
        return "// Constant folding optimization would be applied here\n";
    }
    
    /**
     * Placeholder for dead code elimination; returns a marker comment.
     */
    private static String optimizeDeadCodeElimination(ClassInfo classInfo) {
        return "// Dead code elimination would be applied here\n";
    }
    
    /**
     * Finds optimization targets for the given optimization type.
     */
    public static ClassInfoList findOptimizationTargets(ScanResult scanResult, String optimizationType) {
        // Only "method_inlining" selects targets. Any other type, including null, gets an empty
        // list.
        if ("method_inlining".equals(optimizationType)) {
            return scanResult.getAllClasses()
                .filter(ci -> !ci.isAbstract() && !ci.isInterface())
                .filter(ci -> ci.getMethodInfo().size() > 10); // Only large classes
        }
        return new ClassInfoList();
    }
    
    /**
     * Checks if a class should be optimized based on its metadata.
     */
    public static boolean isOptimizationCandidate(ClassInfo classInfo) {
        // Skip enums, interfaces and annotations
        if (classInfo.isEnum() || classInfo.isInterface() || 
            classInfo.isAnnotation() ) {
            return false;
        }
        
        // Skip generated classes
        if (classInfo.getName().startsWith("org.evrivel.generated")) {
            return false;
        }

        return true;
    }
}
