// Stand-in for net.minecraft.core.particles.BlockParticleOption, which can't be had here.
package net.minecraft.core.particles;

public class BlockParticleOption {
}
