// Stand-in for net.minecraft.core.particles.ColorParticleOption, which can't be had here.
package net.minecraft.core.particles;

public class ColorParticleOption {
}
