// Stand-in for Minecraft's ParticleOptions: a particle kind plus its parameters (particles are not drawn here).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
