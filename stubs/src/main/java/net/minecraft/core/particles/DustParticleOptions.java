// Stand-in for Minecraft's DustParticleOptions: coloured redstone-dust particles.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = Math.max(0.01F, Math.min(scale, 4.0F));
    }

    public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
