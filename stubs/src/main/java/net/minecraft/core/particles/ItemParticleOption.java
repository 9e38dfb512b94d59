// Stand-in for net.minecraft.core.particles.ItemParticleOption, which can't be had here.
package net.minecraft.core.particles;

public class ItemParticleOption {
}
