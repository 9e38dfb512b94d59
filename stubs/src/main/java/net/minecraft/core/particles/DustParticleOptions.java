// Stand-in for net.minecraft.core.particles.DustParticleOptions, which can't be had here.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
