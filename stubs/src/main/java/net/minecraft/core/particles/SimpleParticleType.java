// Stand-in for net.minecraft.core.particles.SimpleParticleType, which can't be had here.
package net.minecraft.core.particles;

public class SimpleParticleType {
}
