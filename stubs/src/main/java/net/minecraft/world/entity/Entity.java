// Stand-in for the host (Minecraft 1.20.1, SRG names): only what the project's code uses.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid;
    private final float eyeHeight;
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile float yRot;
    private volatile Vec3 deltaMovement = new Vec3(0, 0, 0);

    public Entity(UUID uuid, float eyeHeight) {
        this.uuid = uuid;
        this.eyeHeight = eyeHeight;
    }

    /**
     * Only stores the coordinates, unlike Minecraft's setPos, which also moves the bounding box
     * and the cached block and chunk positions.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** blockPosition: the block the entity stands in */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** getYRot, in degrees: 0 faces +Z, 90 faces -X */
    public float m_146908_() {
        return yRot;
    }

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return new Vec3(x, y + eyeHeight, z);
    }

    /** distanceTo */
    public float m_20270_(Entity other) {
        final double dx = x - other.x;
        final double dy = y - other.y;
        final double dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
