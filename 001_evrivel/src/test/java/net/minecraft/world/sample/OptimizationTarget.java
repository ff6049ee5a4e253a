/*
 * Sample game types for the optimization tests: a non-final class with a final getter, a path
 * method and a setter that changes state and then throws, plus six identical small classes that
 * each offer a getter, a setter and a tick method.
 */
package net.minecraft.world.sample;

import java.io.IOException;
import java.nio.file.Path;

/** A game class for OptimizationSystemTest; with the six below, seven candidates of its scan. */
public class OptimizationTarget {
    public int calls;

    public final int getCalls() {
        return calls;
    }

    public Path resolve(Path dir) {
        return dir.resolve("level.dat");
    }

    public void setCalls(int calls) throws IOException {
        // Adds rather than assigns, so getCalls shows how many times this body ran before the
        // throw.
        this.calls += calls;
        throw new IOException("disk full");
    }
}

class Candidate1 { public int getA() { return 1; } public void setA(int a) {} public void tick() {} }
class Candidate2 { public int getA() { return 1; } public void setA(int a) {} public void tick() {} }
class Candidate3 { public int getA() { return 1; } public void setA(int a) {} public void tick() {} }
class Candidate4 { public int getA() { return 1; } public void setA(int a) {} public void tick() {} }
class Candidate5 { public int getA() { return 1; } public void setA(int a) {} public void tick() {} }
class Candidate6 { public int getA() { return 1; } public void setA(int a) {} public void tick() {} }
