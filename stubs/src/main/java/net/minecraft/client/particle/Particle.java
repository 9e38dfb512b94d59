// Stand-in for Minecraft's Particle: one client-side particle's position, size and lifetime.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x;
    protected double y;
    protected double z;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected int lifetime;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Particle scale(float scale) {
        bbWidth *= scale;
        bbHeight *= scale;
        return this;
    }
}
