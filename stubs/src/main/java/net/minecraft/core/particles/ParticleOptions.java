// Stand-in for net.minecraft.core.particles.ParticleOptions, which can't be had here.
package net.minecraft.core.particles;

public class ParticleOptions {
}
