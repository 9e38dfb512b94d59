// Stand-in for Minecraft's Particle: one client-side particle's position, size and lifetime.
package net.minecraft.client.particle;

public abstract class Particle {
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;

    public Particle scale(float scale) {
        // Minecraft sets both sizes to 0.2 times scale instead.
        bbWidth *= scale;
        bbHeight *= scale;
        return this;
    }
}
