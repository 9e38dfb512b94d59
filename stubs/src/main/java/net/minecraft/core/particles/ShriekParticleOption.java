// Stand-in for net.minecraft.core.particles.ShriekParticleOption, which can't be had here.
package net.minecraft.core.particles;

public class ShriekParticleOption {
}
