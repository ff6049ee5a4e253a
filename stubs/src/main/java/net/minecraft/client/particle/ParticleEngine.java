// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.client.particle;

public class ParticleEngine {
    public volatile int particleCount;

    /** Read by the mod through reflection. */
    public String countParticles() {
        return String.valueOf(particleCount);
    }
}
