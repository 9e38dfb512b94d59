// Stand-in for Minecraft's WorldBorder: a square border around a centre, whose size may move towards a target over time.
package net.minecraft.world.level.border;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;
    private final List<BorderChangeListener> listeners = new ArrayList<>();
    private double centerX;
    private double centerZ;
    private double fromSize = MAX_SIZE;
    private double toSize = MAX_SIZE;
    private long lerpTime;
    private long lerpRemaining;

    public void addListener(BorderChangeListener listener) {
        listeners.add(listener);
    }

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
        for (BorderChangeListener l : listeners) l.onBorderCenterSet(this, x, z);
    }

    // The size now: moving linearly from the old size to the target while a lerp runs.
    public double getSize() {
        if (lerpRemaining <= 0 || lerpTime <= 0) return toSize;
        double progress = 1.0 - (double) lerpRemaining / lerpTime;
        return fromSize + (toSize - fromSize) * progress;
    }

    public double getLerpTarget() { return toSize; }
    /**
     * Minecraft gives the time left until the clock reaches the lerp's end; here it is what tick()
     * has not yet counted down.
     */
    public long getLerpRemainingTime() { return lerpRemaining; }

    public void setSize(double size) {
        fromSize = toSize = size;
        lerpTime = lerpRemaining = 0;
        for (BorderChangeListener l : listeners) l.onBorderSizeSet(this, size);
    }

    // A move from one size to another over the given time in milliseconds (counted in 50 ms ticks).
    public void lerpSizeBetween(double from, double to, long millis) {
        fromSize = from;
        toSize = to;
        lerpTime = lerpRemaining = millis;
        if (millis <= 0 || from == to) {
            lerpTime = lerpRemaining = 0;
            fromSize = to;
        }
        for (BorderChangeListener l : listeners) l.onBorderSizeLerping(this, from, to, millis);
    }

    public void tick() {
        // The lerp advances only when tick() is called; Minecraft's border measures it against the
        // system clock instead, so its size moves between ticks too.
        if (lerpRemaining > 0) lerpRemaining = Math.max(0, lerpRemaining - 50);
    }

    public double getMinX() { return Math.max(centerX - getSize() / 2.0, -MAX_SIZE / 2); }
    public double getMinZ() { return Math.max(centerZ - getSize() / 2.0, -MAX_SIZE / 2); }
    public double getMaxX() { return Math.min(centerX + getSize() / 2.0, MAX_SIZE / 2); }
    public double getMaxZ() { return Math.min(centerZ + getSize() / 2.0, MAX_SIZE / 2); }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(net.minecraft.world.phys.AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }

    // Distance inside the border (negative outside).
    public double getDistanceToBorder(double x, double z) {
        double toMinZ = z - getMinZ(), toMaxZ = getMaxZ() - z, toMinX = x - getMinX(), toMaxX = getMaxX() - x;
        return Math.min(Math.min(toMinX, toMaxX), Math.min(toMinZ, toMaxZ));
    }

    public double getDistanceToBorder(Entity entity) {
        return getDistanceToBorder(entity.getX(), entity.getZ());
    }
}
