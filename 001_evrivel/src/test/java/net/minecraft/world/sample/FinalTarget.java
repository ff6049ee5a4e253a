package net.minecraft.world.sample;

/** A final game class for OptimizationSystemTest, which no generated class can extend. */
public final class FinalTarget {
    public int getA() {
        return 1;
    }

    public void setA(int a) {
    }
}
